/*
 * Checks EsQueryHelper's lookups, term, collection and range filters, compound queries and
 * scrolling against three billing documents that get ids 0, 1 and 2. The first is C001 with amount
 * 100, rate 0.1 on 2017-07-01; the second is C001 with 300, 0.5 on 2017-07-27; the third is C002
 * with 500, 0.9 on 2017-08-01. List results are reduced to sorted seq numbers, while scroll
 * results keep hit order.
 */
package com.sf.bcsp.dataprovider;

import static com.sf.bcsp.dataprovider.LocalServers.billingDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sf.bcsp.dataprovider.common.es.EsQueryHelper;
import com.sf.bcsp.dataprovider.common.es.EsQueryReq;
import com.sf.bcsp.dataprovider.common.es.RangeQuery;
import com.sf.bcsp.dataprovider.common.es.RangeQuery.DataType;
import com.sf.bcsp.dataprovider.common.es.RangeQuery.Operator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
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
		// Id "1" is the second document, amount 300, because createIndex uses each document's
		// position as its id; id "9" is absent and gives null.
		JSONObject doc = helper.getById(new EsQueryReq(INDEX, TYPE, "1"), JSONObject.class);
		assertEquals(300, doc.getIntValue("amount"));
		assertNull(helper.getById(new EsQueryReq(INDEX, TYPE, "9"), JSONObject.class));
	}

	@Test
	public void termMapsMatchAllOrOne() {
		EsQueryReq request = new EsQueryReq(INDEX, TYPE);
		request.setMatchAllFieldValueMap(terms("C001", "300"));
		// Both terms must hold: only seq 1 is C001 with amount 300.
		assertEquals(Arrays.asList(1), seqs(helper.getListByMatchAllMap(request, JSONObject.class)));
		request.setMatchOneFieldValueMap(terms("C002", "100"));
		// Either term may hold: seq 2 is C002 and seq 0 has amount 100. Seq 0 fails the earlier
		// match-all map, so listing by the match-one map ignores that map.
		assertEquals(Arrays.asList(0, 2), seqs(helper.getListByMatchOneMap(request, JSONObject.class)));
	}

	@Test
	public void fieldsCollectionsLimitListsAndAndScans() throws Exception {
		EsQueryReq request = new EsQueryReq(INDEX, TYPE);
		request.setFieldsCollectionMap(Collections.singletonMap("amount", Arrays.asList("100", "500")));
		// Amount 100 or 500 matches seq 0 and seq 2.
		assertEquals(Arrays.asList(0, 2), seqs(helper.getListByFiledsCollection(request, JSONObject.class)));
		request.setMatchAllFieldValueMap(Collections.singletonMap("customerCode", "C001"));
		// The AND query joins the collection filter with customer C001: seq 0 fits both, seq 2 has
		// the wrong customer and seq 1 the wrong amount.
		assertEquals(Arrays.asList(0), scan(request, helper.getCompoundQueryWithAnd(request)));
	}

	@Test
	public void rangeBoundsReachTheQuery() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing in UTC keeps the date bound at the start of the stored day whatever the JVM's
		// time zone is.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Amounts 300 and 500 are above 200; 100 is not.
		assertEquals(Arrays.asList(1, 2), ranged(new RangeQuery("amount", Operator.GT, DataType.LONG, 200L)));
		// Rates 0.1 and 0.5 pass the inclusive bound of 0.5; 0.9 fails it.
		assertEquals(Arrays.asList(0, 1), ranged(new RangeQuery("rate", Operator.LTE, DataType.DOUBLE, 0.5)));
		assertEquals(Arrays.asList(1, 2),
				ranged(new RangeQuery("billDate", Operator.GTE, DataType.DATE, format.parse("2017-07-27"))));
		// With no range at all, the list is empty rather than every document.
		assertEquals(Arrays.asList(), ranged());
	}

	@Test
	public void nullQueryListsNothing() {
		assertTrue(helper.getListByQuery(new EsQueryReq(INDEX, TYPE), null, JSONObject.class).isEmpty());
	}

	@Test
	public void orScanFollowsOrder() throws Exception {
		EsQueryReq request = new EsQueryReq(INDEX, TYPE);
		request.setMatchAllFieldValueMap(Collections.singletonMap("customerCode", "C002"));
		request.setMatchAllRangeList(Arrays.asList(new RangeQuery("amount", Operator.LT, DataType.LONG, 200L)));
		request.setOrderByMap(Collections.singletonMap("seq", SortOrder.DESC));
		// Seq 2 matches by customer C002 and seq 0 by amount 100 below 200; the descending seq
		// sort puts 2 before 0, and scan keeps that order.
		assertEquals(Arrays.asList(2, 0), scan(request, helper.getCompoundQueryWithOr(request)));
	}

	@Test
	public void queryAfterDestroyGetsNewClient() {
		// After destroy the helper still answers getById, so it must open a new client on demand.
		helper.destroy();
		assertEquals(300, helper.getById(new EsQueryReq(INDEX, TYPE, "1"), JSONObject.class).getIntValue("amount"));
	}

	private static Map<String, String> terms(String customerCode, String amount) {
		Map<String, String> terms = new HashMap<>();
		terms.put("customerCode", customerCode);
		terms.put("amount", amount);
		return terms;
	}

	/**
	 * Puts every given bound into one request; with no arguments the range list is empty.
	 */
	private static List<Integer> ranged(RangeQuery... ranges) {
		EsQueryReq request = new EsQueryReq(INDEX, TYPE);
		request.setMatchAllRangeList(Arrays.asList(ranges));
		return seqs(helper.getListByRange(request, JSONObject.class));
	}

	private static List<Integer> scan(EsQueryReq request, QueryBuilder query) throws Exception {
		List<Integer> seqs = new ArrayList<>();
		// The callback gets the hits in batches as JSON source strings, and each is parsed for its
		// seq in arrival order.
		helper.doScanWithScroll(request, query, hits -> hits.forEach(hit -> seqs.add(JSON.parseObject(hit).getIntValue("seq"))));
		return seqs;
	}

	private static List<Integer> seqs(List<JSONObject> docs) {
		List<Integer> seqs = new ArrayList<>();
		docs.forEach(doc -> seqs.add(doc.getIntValue("seq")));
		// Sorting makes list assertions independent of hit order.
		Collections.sort(seqs);
		return seqs;
	}
}
