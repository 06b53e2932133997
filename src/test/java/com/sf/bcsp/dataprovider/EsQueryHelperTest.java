package com.sf.bcsp.dataprovider;

import static com.sf.bcsp.dataprovider.LocalServers.billingDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.sf.bcsp.dataprovider.common.es.EsQueryHelper;
import com.sf.bcsp.dataprovider.common.es.EsQueryReq;

import org.junit.BeforeClass;
import org.junit.Test;

public class EsQueryHelperTest {
	private static final String INDEX = "helper_test";
	private static final String TYPE = "bill";
	private static EsQueryHelper helper;

	@BeforeClass
	public static void startServers() throws Exception {
		helper = LocalServers.start().getBean(EsQueryHelper.class);
		LocalServers.createIndex(INDEX, TYPE, billingDoc(0, "C001", 100, 0.1, "2017-07-01"),
				billingDoc(1, "C001", 300, 0.5, "2017-07-27"), billingDoc(2, "C002", 500, 0.9, "2017-08-01"));
	}

	@Test
	public void getByIdGivesStoredDocumentOrNull() {
		JSONObject doc = helper.getById(new EsQueryReq(INDEX, TYPE, "1"), JSONObject.class);
		assertEquals(300, doc.getIntValue("amount"));
		assertNull(helper.getById(new EsQueryReq(INDEX, TYPE, "9"), JSONObject.class));
	}
}
