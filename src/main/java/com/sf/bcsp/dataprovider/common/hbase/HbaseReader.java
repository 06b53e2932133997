/*
 * Streams the rows of one HBase table whose key starts with a prefix into a ReaderCallback, as the
 * IReader side of a reader-writer task. setScanCondition sets the table and prefix, doStart opens
 * the table, read passes each row's first cell value as a String, and doFinal closes the table. A
 * failed connect throws TimeOutException rather than returning false.
 */
package com.sf.bcsp.dataprovider.common.hbase;

import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.IReader;
import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.ReaderCallback;
import com.sf.bcsp.dataprovider.exception.DataAcessException;
import com.sf.bcsp.dataprovider.exception.TimeOutException;

import java.io.IOException;

import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own instance, which is needed because the table and
 * prefix are held in fields.
 */
@Component
@Scope("prototype")
public class HbaseReader implements IReader{
	private static final Logger logger = LoggerFactory.getLogger(HbaseReader.class);
	protected Connection connection;
	protected String tableName;
	protected Table table;
	protected String prefixKey;
	
	public void setScanCondition(String tableName, String prefixKey){
		this.tableName = tableName;
		this.prefixKey = prefixKey;
	}
	@Override
	public boolean doStart() throws TimeOutException {
		logger.info("doStart, table:{}, rowkey: {}", tableName, prefixKey);
		try {
			this.connection = HbaseConnectionFactory.getConnection();
			this.table = connection.getTable(TableName.valueOf(tableName));
			return true;
		} catch (Exception e) {
			logger.error("Error while getting  Hbase connection.", e);
			throw new TimeOutException(" can't get hbase connection");
		} 
	}

	@Override
	public void read(ReaderCallback callback) throws DataAcessException {
		ResultScanner result = null;
		try {
			Scan scan = new Scan();
			scan.setCacheBlocks(true);
			scan.setCaching(200);
			scan.setRowPrefixFilter(Bytes.toBytes(prefixKey));
			// Closed in the finally block, however the read ends.
			result = table.getScanner(scan);
			logger.info("start to read hbase, table:{}, rowkey: {}", tableName, prefixKey);
			// Ends at the first null from next(), which means the scanner is exhausted, or at the
			// first row with no cells.
			while (true) {
				Result rr = result.next();
				if (rr == null) {
					logger.error("rr is null!!!");
					break;
				}
				// Checked once per row after it is fetched, so a cancelled task stops before
				// passing on another value.
				if (Thread.currentThread().isInterrupted()) {
					logger.error("Hbase scan Task is interrupted!!!");
					throw new DataAcessException("Hbase scan Task is interrupted!");
				}

				if (rr.rawCells() == null || rr.rawCells().length == 0) {
					logger.error("err occur while scan hbase and rawCells length is 0!!!");
					break;
				}
				// Only the first cell of each row is used, decoded as UTF-8; any further columns
				// are ignored.
				callback.call(Bytes.toString(CellUtil.cloneValue(rr.rawCells()[0])));
			}
			logger.info("finish reading hbase, table:{}, rowkey: {}", tableName, prefixKey);
		} catch (Exception e) {
			logger.error("Hbase scan err:", e);
			throw new DataAcessException("err occur while scan hbase!");
		} finally {
			if (result != null) {
				result.close();
			}
		}

	}

	@Override
	public boolean doFinal() {
		try {
			table.close();
			logger.info("closing hbase, table:{}, rowkey: {}",tableName, prefixKey);
		} catch (IOException e) {
			logger.error("Error on Hbase table close:", e);
			return false;
		}
		return true;
	}

}
