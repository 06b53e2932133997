/*
 * Runs CopyTask end to end, from an Elasticsearch scan into a Redis list, and checks that a writer
 * with no reachable Redis makes the task's start fail.
 */
package com.sf.bcsp.dataprovider;

import static com.sf.bcsp.dataprovider.LocalServers.billingDoc;
import static com.sf.bcsp.dataprovider.common.constant.SystemConstant.ES_BILING_INDEX;
import static com.sf.bcsp.dataprovider.common.constant.SystemConstant.ES_BILING_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sf.bcsp.dataprovider.common.ReaderFactory;
import com.sf.bcsp.dataprovider.common.ReaderFactory.ReaderType;
import com.sf.bcsp.dataprovider.common.WriterFacotry;
import com.sf.bcsp.dataprovider.common.WriterFacotry.WriterType;
import com.sf.bcsp.dataprovider.common.es.EsQueryReq;
import com.sf.bcsp.dataprovider.common.es.EsReader;
import com.sf.bcsp.dataprovider.common.redis.RedisWriter;
import com.sf.bcsp.dataprovider.config.RedisConfig;
import com.sf.bcsp.dataprovider.exception.TimeOutException;

import java.util.Arrays;
import java.util.Collections;

import org.elasticsearch.search.sort.SortOrder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import redis.clients.jedis.Jedis;

public class ReaderWriterTaskTest {
	private static final String KEY = "task_test";

	@BeforeClass
	public static void startServers() throws Exception {
		LocalServers.start();
	}

	@Test
	public void esScanReachesRedisList() throws Exception {
		// The seq-ascending sort of esReader makes the expected list order equal the array order.
		String[] docs = { billingDoc(1, "C001", 10, 0.1, "2017-07-01"), billingDoc(2, "C002", 20, 0.2, "2017-07-02") };
		LocalServers.createIndex(ES_BILING_INDEX, ES_BILING_TYPE, docs);
		RedisWriter writer = (RedisWriter) WriterFacotry.getWriter(WriterType.REDIS);
		writer.setListKey(KEY);
		CopyTask task = new CopyTask(esReader(), writer);
		// Reads the list directly from Redis at localhost:6379, where LocalServers started it.
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			// Clears leftovers so the list holds only what this task writes.
			jedis.del(KEY);
			assertTrue(task.doStart());
			assertTrue(task.doTask());
			assertTrue(task.doFinal());
			// The list entries must equal the indexed JSON strings exactly, so the document source
			// reaches Redis unchanged.
			assertEquals(Arrays.asList(docs), jedis.lrange(KEY, 0, -1));
		}
	}

	@Test(expected = TimeOutException.class)
	public void writerWithoutRedisFailsTaskStart() throws Exception {
		// A separate context holding only RedisConfig and RedisWriter, so the port override
		// affects nothing else.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// The property source is added first, before refresh, so its port 1 wins over
			// dataprovider.properties; the host still comes from that file.
			context.getEnvironment().getPropertySources()
					.addFirst(new MapPropertySource("no redis", Collections.singletonMap("redis.port", "1")));
			context.register(RedisConfig.class, RedisWriter.class);
			context.refresh();
			RedisWriter writer = context.getBean(RedisWriter.class);
			writer.setListKey(KEY);
			// The writer's connect to port 1 fails, and the task's start surfaces it as
			// TimeOutException.
			new CopyTask(esReader(), writer).doStart();
		}
	}

	private static EsReader esReader() {
		EsQueryReq request = new EsQueryReq(ES_BILING_INDEX, ES_BILING_TYPE);
		// The ascending seq order fixes the order in which documents reach the writer.
		request.setOrderByMap(Collections.singletonMap("seq", SortOrder.ASC));
		EsReader reader = (EsReader) ReaderFactory.getReader(ReaderType.ES);
		reader.setScanWithField(request);
		return reader;
	}
}
