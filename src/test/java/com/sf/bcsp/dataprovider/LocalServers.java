/*
 * Runs Redis, Elasticsearch and HBase for tests and demos and seeds them. start builds the
 * library's Spring context, reads the Elasticsearch and Redis addresses from it, launches all
 * three servers and waits until each one answers before caching the context. createIndex and
 * createTable rebuild a fixture from scratch on every call, and billingDoc produces the JSON
 * documents both tests and main index.
 */
package com.sf.bcsp.dataprovider;

import com.sf.bcsp.dataprovider.common.constant.SystemConstant;
import com.sf.bcsp.dataprovider.common.hbase.HbaseConnectionFactory;
import com.sf.bcsp.dataprovider.config.EsConfig;
import com.sf.bcsp.dataprovider.config.RedisConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.util.Bytes;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * Starts the servers the library talks to: in this JVM an Elasticsearch 5.6.16 node and a
 * standalone HBase 2.6.4 master, both from their Maven Central jars, and beside it Debian's
 * redis-server. Tests call start(); main starts them for a local run and loads the sample
 * records that Example reads.
 */
public class LocalServers {
	/**
	 * Column family of every table createTable makes; every value goes under qualifier "v".
	 */
	public static final String FAMILY = "f";
	/**
	 * Set only after all three servers have answered, and it doubles as the guard that makes start
	 * run once.
	 */
	private static AnnotationConfigApplicationContext context;
	private static Node esNode;

	/**
	 * Builds the node with the Netty4 transport plugin, which the transport.type setting in start
	 * names.
	 */
	static class EsNode extends Node {
		EsNode(Settings settings) {
			super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class));
		}
	}

	/**
	 * Starts the servers once and returns the Spring context that scans the library.
	 */
	public static synchronized AnnotationConfigApplicationContext start() throws Exception {
		// Later calls, from any test class, reuse the servers already started; the method is
		// synchronized so two callers cannot both start them.
		if (context != null) {
			return context;
		}
		AnnotationConfigApplicationContext started = new AnnotationConfigApplicationContext("com.sf.bcsp.dataprovider");
		EsConfig es = started.getBean(EsConfig.class);
		RedisConfig redis = started.getBean(RedisConfig.class);
		// Holds the Redis log and the Elasticsearch home directory.
		new File("target/local-servers").mkdirs();
		// The port comes from RedisConfig so the library's writer finds this server; an empty
		// --save turns off snapshots to disk.
		Process redisServer = new ProcessBuilder("redis-server", "--port", String.valueOf(redis.getPort()), "--save", "")
				.redirectErrorStream(true).redirectOutput(new File("target/local-servers/redis.log")).start();
		// Stops the child redis-server when the JVM exits, since it lives outside this process.
		Runtime.getRuntime().addShutdownHook(new Thread(redisServer::destroy));
		// The cluster name and transport port come from EsConfig so the library's client joins
		// this node; it listens only on loopback with HTTP off.
		esNode = new EsNode(Settings.builder().put("path.home", "target/local-servers/es")
				.put("cluster.name", es.getClusterName()).put("transport.type", "netty4")
				.put("http.enabled", false).put("network.host", "127.0.0.1")
				.put("transport.tcp.port", es.getPort()).build()).start();
		// The daemon thread does not keep the JVM alive once tests end.
		Thread master = new Thread(() -> HMaster.main(new String[] { "start" }), "hbase-master");
		master.setDaemon(true);
		master.start();
		// Blocks until the cluster reaches yellow health, so indexing can follow at once.
		esClient().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		// This admin call only succeeds once the HBase master serves requests, and it also opens
		// the shared connection the readers use.
		HbaseConnectionFactory.getConnection().getAdmin().listNamespaceDescriptors();
		try (Jedis jedis = new Jedis(redis.getHost(), redis.getPort())) {
			// Confirms redis-server accepts connections before start returns.
			jedis.ping();
		}
		// Set only after every check has passed, so a failed start leaves context null.
		context = started;
		return context;
	}

	/**
	 * Valid only after start, since esNode is null before then.
	 */
	public static Client esClient() {
		return esNode.client();
	}

	/**
	 * Makes the index anew with one shard and string fields as keywords, then indexes the
	 * documents with their position as id.
	 */
	public static void createIndex(String index, String type, String... docs) {
		// Dropping an existing index makes each run hold exactly the given documents.
		if (esClient().admin().indices().prepareExists(index).get().isExists()) {
			esClient().admin().indices().prepareDelete(index).get();
		}
		// One shard and no replicas suit a single node; the dynamic template maps every JSON
		// string as a keyword, so term queries such as customerCode C001 match whole values.
		esClient().admin().indices().prepareCreate(index)
				.setSettings(Settings.builder().put("number_of_shards", 1).put("number_of_replicas", 0))
				.addMapping(type, "{\"dynamic_templates\":[{\"strings\":{\"match_mapping_type\":\"string\","
						+ "\"mapping\":{\"type\":\"keyword\"}}}]}", XContentType.JSON)
				.get();
		// Immediate refresh makes the documents searchable as soon as the bulk returns, so tests
		// can query right away.
		BulkRequestBuilder bulk = esClient().prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		for (int i = 0; i < docs.length; i++) {
			// The id is the array position: the second document gets id "1".
			bulk.add(esClient().prepareIndex(index, type, String.valueOf(i)).setSource(docs[i], XContentType.JSON));
		}
		bulk.get();
	}

	/**
	 * Makes the table anew, in its namespace, with one family; rows are key, value pairs.
	 */
	public static void createTable(String name, String... rows) throws Exception {
		// A name of the form namespace:table gets its namespace created first if it is missing, as
		// the admin code below does.
		TableName tableName = TableName.valueOf(name);
		try (Admin admin = HbaseConnectionFactory.getConnection().getAdmin()) {
			String namespace = tableName.getNamespaceAsString();
			if (!Arrays.asList(admin.listNamespaces()).contains(namespace)) {
				admin.createNamespace(NamespaceDescriptor.create(namespace).build());
			}
			if (admin.tableExists(tableName)) {
				// HBase deletes only disabled tables, so the disable has to come first.
				admin.disableTable(tableName);
				admin.deleteTable(tableName);
			}
			admin.createTable(TableDescriptorBuilder.newBuilder(tableName)
					.setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build());
		}
		try (Table table = HbaseConnectionFactory.getConnection().getTable(tableName)) {
			// Arguments are read in pairs of row key and value, so an odd count fails on its last
			// key. Each value is stored as UTF-8 bytes in column f:v.
			for (int i = 0; i < rows.length; i += 2) {
				table.put(new Put(Bytes.toBytes(rows[i])).addColumn(Bytes.toBytes(FAMILY), Bytes.toBytes("v"), Bytes.toBytes(rows[i + 1])));
			}
		}
	}

	/**
	 * Strings are inserted without escaping. For example billingDoc(1, "C001", 120, 0.1,
	 * "2017-07-01") gives
	 * {"seq":1,"customerCode":"C001","amount":120,"rate":0.1,"billDate":"2017-07-01"}, and tests
	 * compare Redis list entries against such strings.
	 */
	public static String billingDoc(int seq, String customerCode, long amount, double rate, String billDate) {
		return String.format("{\"seq\":%d,\"customerCode\":\"%s\",\"amount\":%d,\"rate\":%s,\"billDate\":\"%s\"}",
				seq, customerCode, amount, rate, billDate);
	}

	public static void main(String[] args) throws Exception {
		start();
		createIndex(SystemConstant.ES_BILING_INDEX, SystemConstant.ES_BILING_TYPE,
				billingDoc(1, "C001", 120, 0.1, "2017-07-01"), billingDoc(2, "C001", 340, 0.2, "2017-07-15"),
				billingDoc(3, "C002", 560, 0.3, "2017-07-27"));
		// Two rows fall under the "C001_" prefix that Example scans; the C002 row lies outside it.
		createTable(SystemConstant.HBASE_TABLE_NAME_4CUSTOMER, "C001_201707", "{\"rebate\":12}",
				"C001_201708", "{\"rebate\":34}", "C002_201707", "{\"rebate\":56}");
		System.out.println("Elasticsearch, HBase and Redis are up with the sample records; Ctrl-C stops them.");
		// Joining its own thread blocks forever and keeps the servers up until the process is
		// stopped, when the shutdown hook ends redis-server.
		Thread.currentThread().join();
	}
}
