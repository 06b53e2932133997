/*
 * Lazily opens one process-wide HBase connection and hands the same instance to every caller until
 * it is found closed.
 */
package com.sf.bcsp.dataprovider.common.hbase;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

/**
 * One shared HBase connection, configured by hbase-site.xml on the classpath.
 */
public class HbaseConnectionFactory {
	private static Connection connection;

	private HbaseConnectionFactory() {
	}

	public static synchronized Connection getConnection() throws IOException {
		// A closed connection is replaced on the next call, so Example can close the shared one at
		// shutdown without breaking later callers.
		if (connection == null || connection.isClosed()) {
			connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
		}
		return connection;
	}
}
