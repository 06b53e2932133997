/*
 * Opens an HBase table and returns a raw row-prefix scanner over it, leaving iteration to the
 * caller. Calls must go setScanCondition, doStart, result, doFinal, and a failed connect makes
 * doStart return false rather than throw.
 */
package com.sf.bcsp.dataprovider.common.hbase;

import com.sf.bcsp.dataprovider.exception.DataAcessException;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbaseGet{
	private static final Logger logger = LoggerFactory.getLogger(HbaseReader.class);
	protected Connection connection;
	protected String tableName;
	protected Table table;
	protected String prefixKey;
	
	/**
	 * Only stores the values; they are first used by doStart and result.
	 */
	public void setScanCondition(String tableName, String prefixKey){
		this.tableName = tableName;
		this.prefixKey = prefixKey;
	}
	
	public boolean doStart() {
		logger.info("doStart, table:{}, rowkey: {}", tableName, prefixKey);
		try {
			this.connection = HbaseConnectionFactory.getConnection();
			this.table = connection.getTable(TableName.valueOf(tableName));
			return true;
		} catch (Exception e) {
			logger.error("Error while getting  Hbase connection.", e);
			return false;
		} 
	}
	/**
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}

	public ResultScanner result() throws DataAcessException {
		try {
			Scan scan = new Scan();
			scan.setCacheBlocks(true);
			// 300 rows are fetched per round trip, trading client memory for fewer calls.
			scan.setCaching(300);
			scan.setRowPrefixFilter(Bytes.toBytes(prefixKey));
			// The caller owns this scanner and must close it; doFinal closes only the table.
			return table.getScanner(scan);

		} catch (Exception e) {
			logger.error("Hbase scan err:", e);
			throw new DataAcessException("err occur while scan hbase!");

		}
	}

	public boolean doFinal() {
		try {
			// Needs the table opened by doStart; a close failure is logged and reported as false.
			table.close();
			logger.info("closing hbase, table:{}, rowkey: {}",tableName, prefixKey);
		} catch (IOException e) {
			logger.error("Error on Hbase table close:", e);
			return false;
		}
		return true;
	}
}
