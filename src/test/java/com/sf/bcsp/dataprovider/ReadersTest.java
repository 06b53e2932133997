/*
 * Checks the Elasticsearch and HBase readers, and the HbaseGet scanner, against servers from
 * LocalServers. It covers filtering, order and the error for a missing table.
 */
package com.sf.bcsp.dataprovider;

import static com.sf.bcsp.dataprovider.LocalServers.billingDoc;
import static com.sf.bcsp.dataprovider.common.constant.SystemConstant.ES_BILING_INDEX;
import static com.sf.bcsp.dataprovider.common.constant.SystemConstant.ES_BILING_TYPE;
import static com.sf.bcsp.dataprovider.common.constant.SystemConstant.HBASE_TABLE_NAME_4CUSTOMER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sf.bcsp.dataprovider.common.ReaderFactory;
import com.sf.bcsp.dataprovider.common.ReaderFactory.ReaderType;
import com.sf.bcsp.dataprovider.common.es.EsQueryReq;
import com.sf.bcsp.dataprovider.common.es.EsReader;
import com.sf.bcsp.dataprovider.common.hbase.HbaseGet;
import com.sf.bcsp.dataprovider.common.hbase.HbaseReader;
import com.sf.bcsp.dataprovider.exception.DataAcessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReadersTest {

	@BeforeClass
	public static void startServers() throws Exception {
		LocalServers.start();
		// Rows are put in out of key order, and one of them, C002_1, falls outside the "C001_"
		// prefix that the scans use.
		LocalServers.createTable(HBASE_TABLE_NAME_4CUSTOMER, "C002_1", "other", "C001_2", "second", "C001_1", "first");
	}

	@Test
	public void esScanHandsOnMatchingDocumentsInOrder() throws Exception {
		// Seq and amount equal i; each i divisible by 4 is C002, so 120 of the 160 documents are
		// C001.
		String[] docs = new String[160];
		List<Object> expected = new ArrayList<>();
		for (int i = 0; i < docs.length; i++) {
			docs[i] = billingDoc(i, i % 4 == 0 ? "C002" : "C001", i, 0.5, "2017-07-01");
			if (i % 4 != 0) {
				// Inserting at the front builds the C001 documents in descending seq, which
				// matches the DESC sort requested below.
				expected.add(0, docs[i]);
			}
		}
		LocalServers.createIndex(ES_BILING_INDEX, ES_BILING_TYPE, docs);
		EsQueryReq request = new EsQueryReq(ES_BILING_INDEX, ES_BILING_TYPE);
		request.setMatchAllFieldValueMap(Collections.singletonMap("customerCode", "C001"));
		request.setOrderByMap(Collections.singletonMap("seq", SortOrder.DESC));
		EsReader reader = (EsReader) ReaderFactory.getReader(ReaderType.ES);
		reader.setScanWithField(request);
		List<Object> read = new ArrayList<>();
		assertTrue(reader.doStart());
		reader.read(read::add);
		assertTrue(reader.doFinal());
		assertEquals(expected, read);
	}

	@Test
	public void hbaseScanHandsOnPrefixRowsInKeyOrder() throws Exception {
		HbaseReader reader = (HbaseReader) ReaderFactory.getReader(ReaderType.HBASE);
		reader.setScanCondition(HBASE_TABLE_NAME_4CUSTOMER, "C001_");
		List<Object> read = new ArrayList<>();
		assertTrue(reader.doStart());
		reader.read(read::add);
		assertTrue(reader.doFinal());
		// HBase returns rows in byte order of key, so C001_1 ("first") comes before C001_2
		// ("second"), whatever order they were put in.
		assertEquals(Arrays.asList("first", "second"), read);
	}

	@Test(expected = DataAcessException.class)
	public void hbaseScanOfMissingTableFails() throws Exception {
		HbaseReader reader = (HbaseReader) ReaderFactory.getReader(ReaderType.HBASE);
		reader.setScanCondition("bcsp:no_such_table", "C001_");
		reader.doStart();
		// The missing table has surfaced as DataAcessException by the time read runs.
		reader.read(data -> { });
	}

	@Test
	public void hbaseGetGivesScannerOverPrefixRows() throws Exception {
		HbaseGet get = new HbaseGet();
		get.setScanCondition(HBASE_TABLE_NAME_4CUSTOMER, "C001_");
		assertTrue(get.doStart());
		List<String> keys = new ArrayList<>();
		// The caller owns the scanner and closes it before doFinal.
		try (ResultScanner scanner = get.result()) {
			for (Result row : scanner) {
				keys.add(Bytes.toString(row.getRow()));
			}
		}
		assertTrue(get.doFinal());
		// Only the prefix rows come back, in key order.
		assertEquals(Arrays.asList("C001_1", "C001_2"), keys);
	}
}
