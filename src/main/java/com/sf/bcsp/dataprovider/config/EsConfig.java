/*
 * Spring bean carrying the cluster name, host and transport port that the Elasticsearch client and
 * LocalServers' embedded node must share.
 */
package com.sf.bcsp.dataprovider.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

/**
 * Elasticsearch transport address, read from dataprovider.properties.
 */
@Component
@PropertySource("classpath:dataprovider.properties")
public class EsConfig {
	@Value("${es.cluster.name}")
	private String clusterName;
	@Value("${es.host}")
	private String host;
	/**
	 * LocalServers binds its node's transport TCP port to this value, so client and node meet on
	 * the same port.
	 */
	@Value("${es.port}")
	private int port;

	public String getClusterName() {
		return clusterName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
