/*
 * Demo run against the servers of LocalServers.main: it prints customer C001's billing documents
 * and HBase rows, then copies the same documents into a Redis list. Every reader goes through
 * doStart, read and doFinal in that order.
 */
package com.sf.bcsp.dataprovider;

import com.sf.bcsp.dataprovider.common.ReaderFactory;
import com.sf.bcsp.dataprovider.common.ReaderFactory.ReaderType;
import com.sf.bcsp.dataprovider.common.WriterFacotry;
import com.sf.bcsp.dataprovider.common.WriterFacotry.WriterType;
import com.sf.bcsp.dataprovider.common.constant.SystemConstant;
import com.sf.bcsp.dataprovider.common.es.EsQueryHelper;
import com.sf.bcsp.dataprovider.common.es.EsQueryReq;
import com.sf.bcsp.dataprovider.common.es.EsReader;
import com.sf.bcsp.dataprovider.common.hbase.HbaseConnectionFactory;
import com.sf.bcsp.dataprovider.common.hbase.HbaseReader;
import com.sf.bcsp.dataprovider.common.redis.RedisWriter;
import com.sf.bcsp.dataprovider.config.RedisConfig;

import java.util.Collections;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * Reads the sample records that LocalServers loads, then moves customer C001's billing documents
 * from Elasticsearch into a Redis list.
 */
public class Example {
	private static final String KEY = "example:billing";

	public static void main(String[] args) throws Exception {
		// Scanning the library package lets SpringBeanHelper receive the context that
		// ReaderFactory and WriterFacotry draw their beans from.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.sf.bcsp.dataprovider")) {
			EsReader es = c001Billing();
			es.doStart();
			es.read(data -> System.out.println("Elasticsearch: " + data));
			es.doFinal();

			HbaseReader hbase = (HbaseReader) ReaderFactory.getReader(ReaderType.HBASE);
			// Reads the customer table rows whose keys begin with "C001_".
			hbase.setScanCondition(SystemConstant.HBASE_TABLE_NAME_4CUSTOMER, "C001_");
			hbase.doStart();
			hbase.read(data -> System.out.println("HBase: " + data));
			hbase.doFinal();

			RedisConfig redis = context.getBean(RedisConfig.class);
			try (Jedis jedis = new Jedis(redis.getHost(), redis.getPort())) {
				// RedisWriter appends with rpush, so clearing the key first leaves the list
				// holding only this run's records.
				jedis.del(KEY);
				RedisWriter writer = (RedisWriter) WriterFacotry.getWriter(WriterType.REDIS);
				writer.setListKey(KEY);
				// A new reader is built because the first one has already run its doFinal.
				CopyTask task = new CopyTask(c001Billing(), writer);
				task.doStart();
				task.doTask();
				task.doFinal();
				// lrange from 0 to -1 returns the whole list.
				System.out.println("Redis " + KEY + ": " + jedis.lrange(KEY, 0, -1));
			}
			// Closes the Elasticsearch client and the shared HBase connection so the JVM can exit.
			context.getBean(EsQueryHelper.class).destroy();
			HbaseConnectionFactory.getConnection().close();
		}
	}

	private static EsReader c001Billing() {
		EsQueryReq request = new EsQueryReq(SystemConstant.ES_BILING_INDEX, SystemConstant.ES_BILING_TYPE);
		request.setMatchAllFieldValueMap(Collections.singletonMap("customerCode", "C001"));
		EsReader reader = (EsReader) ReaderFactory.getReader(ReaderType.ES);
		reader.setScanWithField(request);
		return reader;
	}
}
