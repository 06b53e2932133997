/*
 * Spring bean giving the host and port that RedisWriter connects to and LocalServers starts
 * redis-server on.
 */
package com.sf.bcsp.dataprovider.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

/**
 * Redis address, read from dataprovider.properties.
 */
@Component
@PropertySource("classpath:dataprovider.properties")
public class RedisConfig {
	@Value("${redis.host}")
	private String host;
	/**
	 * ReaderWriterTaskTest overrides this to 1 so that connecting fails.
	 */
	@Value("${redis.port}")
	private int port;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
