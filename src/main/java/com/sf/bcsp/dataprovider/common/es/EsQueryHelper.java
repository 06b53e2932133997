/*
 * Builds Elasticsearch queries from an EsQueryReq and runs them over one lazily created transport
 * client. The private builders turn each condition group of the request into a bool query, or into
 * null when that group is empty. The public list methods run one such query.
 * getCompoundQueryWithAnd and getCompoundQueryWithOr join all the groups into one query for
 * doScanWithScroll, which streams every hit in batches to a callback. Hits are parsed from their
 * JSON source into the target class with fastjson. The client is built on first use, shared by all
 * calls, and dropped by destroy.
 */
package com.sf.bcsp.dataprovider.common.es;

import com.alibaba.fastjson.JSON;
import com.sf.bcsp.dataprovider.config.EsConfig;
import com.sf.bcsp.dataprovider.exception.DataAcessException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EsQueryHelper {
	private static final Logger logger = LoggerFactory.getLogger(EsQueryHelper.class);

	/**
	 * Time limit for the getById and getListByQuery responses; the scroll scan waits with no
	 * limit.
	 */
	private static final int DEFAULT_TIME_OUT_MILLS = 10_000;
	/**
	 * Ten minutes. Each scroll request renews it, so it only has to cover the gap between two
	 * batches, callback work included.
	 */
	private static final int SCROLL_KEEP_ALIVE_MILLS = 10*60*1000;
	/**
	 * Size given to the scroll search for each batch handed to the callback.
	 */
	private static final int  SCROLL_BATCH_SIZE_PER_SHARD= 100;

	@Autowired
	private EsConfig esConfig;

	/**
	 * Built on the first getEsClient call and shared by every method; destroy closes it and resets
	 * it to null.
	 */
	private Client client;

	/**
	 * Runs an ids query for the request's id and parses the first hit's source into targetClass.
	 * No hit (hits[0] then throws), a timeout after ten seconds or any other failure is logged and
	 * gives null.
	 */
	public <T> T getById(EsQueryReq request,Class<T> targetClass){
		try {
			Client client = getEsClient();
			SearchRequestBuilder srb =client.prepareSearch(request.getIndex()).setTypes(request.getType());
			QueryBuilder idsQueryBuilder = QueryBuilders.idsQuery().addIds(request.getId());
			srb.setQuery(idsQueryBuilder);
			SearchResponse searchResponse = srb.execute().actionGet(DEFAULT_TIME_OUT_MILLS);
			SearchHit[] hits = searchResponse.getHits().getHits();

			return JSON.parseObject(hits[0].getSourceAsString(), targetClass);
		} catch (Exception e) {
			logger.error("err in es getById",e);
			return null;
		}

	}
	
	/**
	 * Adds one exact term query per map entry as a must clause, so every field must equal its
	 * value; for example {a:"1", b:"2"} needs a=1 and b=2. A null or empty map gives null, meaning
	 * no condition.
	 */
	private QueryBuilder getQueryByMatchAllMap(EsQueryReq request){
		Map<String, String> fieldMap = request.getMatchAllFieldValueMap();
		if(fieldMap == null || fieldMap.isEmpty()){
			return null;
		}
		BoolQueryBuilder bqb= QueryBuilders.boolQuery();
		for (Iterator<String> it = fieldMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			bqb.must(QueryBuilders.termQuery(key, fieldMap.get(key)));
		}
		return bqb;
	}
	public <T> List<T> getListByMatchAllMap(EsQueryReq request, Class<T> targetClass) {
		QueryBuilder queryBuilder = getQueryByMatchAllMap(request);
		return getListByQuery(request, queryBuilder, targetClass);
	}
	
	/**
	 * Works like the match-all builder but uses should clauses. Because the bool query has no must
	 * clause, a document that matches any one entry is returned.
	 */
	private QueryBuilder getQueryByMatchOneMap(EsQueryReq request){
		Map<String, String> fieldMap = request.getMatchOneFieldValueMap();
		if(fieldMap == null || fieldMap.isEmpty()){
			return null;
		}
		BoolQueryBuilder bqb= QueryBuilders.boolQuery();
		for (Iterator<String> it = fieldMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			bqb.should(QueryBuilders.termQuery(key, fieldMap.get(key)));
		}
		return bqb;
	}
	public <T> List<T> getListByMatchOneMap(EsQueryReq request, Class<T> targetClass) {
		QueryBuilder queryBuilder = getQueryByMatchOneMap(request);
		return getListByQuery(request, queryBuilder, targetClass);
	}
	
	/**
	 * Each field gets a terms query as a must clause. The field may hold any value in its list,
	 * and every field must match; for example {a:[1,2], b:[3]} means a is 1 or 2, and b is 3.
	 */
	private QueryBuilder getQueryByFiledsCollection(EsQueryReq request){
		Map<String, List<String>> fieldMap = request.getFieldsCollectionMap();
		if(fieldMap == null || fieldMap.isEmpty()){
			return null;
		}
		BoolQueryBuilder bqb= QueryBuilders.boolQuery();
		for (Iterator<String> it = fieldMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			bqb.must(QueryBuilders.termsQuery(key, fieldMap.get(key)));
		}
		return bqb;
	}
	public <T> List<T> getListByFiledsCollection(EsQueryReq request, Class<T> targetClass) {
		QueryBuilder queryBuilder = getQueryByFiledsCollection(request);
		return getListByQuery(request, queryBuilder, targetClass);
	}
    
	/**
	 * A null or empty list returns null, which means no query.
	 */
	private QueryBuilder getQueryByRangeList(EsQueryReq request){
		List<RangeQuery> rangeList = request.getMatchAllRangeList();
		if(rangeList==null || rangeList.isEmpty()){
			return null;
		}
		BoolQueryBuilder bqb= QueryBuilders.boolQuery();
		for (RangeQuery query : rangeList) {
			// Each entry builds its own range query on the named field, with the single bound its
			// operator picks. Two bounds on one field need two entries; for example GTE 10 and LT
			// 20 give 10 <= x < 20.
			RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(query.getQueryName());
			setRangeValue(query, rangeQuery);
			//此处  bqb = 一句，主要针对于rangeQuery 均为must的情况，返回值bqb与原对象一致
			bqb = bqb.must(rangeQuery);
		}
		return bqb;
	}
	private void setRangeValue(RangeQuery query, RangeQueryBuilder rangeQueryBuilder) {
		try {
			// The bound setters take an Object, so the setter is found by name alone; a null
			// operator name is only logged and that bound is left unset.
			Method method = RangeQueryBuilder.class.getMethod(getMethodName(query), Object.class);
			method.setAccessible(true);
			method.invoke(rangeQueryBuilder, getParameter(query));
		} catch (NoSuchMethodException | SecurityException e) {
			logger.error("err in EsQueryUtils reflect :" , e);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			logger.error("err in EsQueryUtils reflect invocation :" , e);
		}
	}
	
	/**
	 * Gives the name of the RangeQueryBuilder setter for the operator; setRangeValue looks up that
	 * name as a public method that takes an Object.
	 */
	private String getMethodName(RangeQuery queryBean){
		switch(queryBean.getOperator()){
		case LT:return "lt";
		case LTE:return "lte";
		case GT:return "gt";
		case GTE:return "gte";
		default:return null;
		}
	}
	
	/**
	 * A DATE value goes as epoch millis, which a date field's default format reads; other values
	 * go as they are.
	 */
	private Object getParameter(RangeQuery queryBean){
		switch(queryBean.getDataType()){ 
		case DATE:return ((Date) queryBean.getValue()).getTime();
		default : return queryBean.getValue(); 
		}
	}

	public <T> List<T> getListByRange(EsQueryReq request, Class<T> targetClass) {
		QueryBuilder queryBuilder = getQueryByRangeList(request);
		return getListByQuery(request, queryBuilder, targetClass);
	}

	/**
	 * A null query gives an empty list and never touches the client. The constant_score wrapper
	 * means hits are not ranked by relevance. No size or scroll is set, so only the first page of
	 * hits, at the server's default size, is read. Any failure is logged, and the hits parsed up
	 * to that point are returned.
	 */
	public <T> List<T> getListByQuery(EsQueryReq request,QueryBuilder queryBuilder, Class<T> targetClass) {
		List<T> list = new ArrayList<>();
		try {
			if (queryBuilder!=null) {
				Client client = getEsClient();
				SearchRequestBuilder srb =client.prepareSearch(request.getIndex()).setTypes(request.getType());
				srb.setQuery(QueryBuilders.constantScoreQuery(queryBuilder));
				SearchResponse searchResponse = srb.execute().actionGet(DEFAULT_TIME_OUT_MILLS);
				SearchHit[] hits = searchResponse.getHits().getHits();

				for (SearchHit hit : hits) {
					list.add(JSON.parseObject(hit.getSourceAsString(), targetClass));
				}
			}
		} catch (Exception e) {
			logger.error("err in es getListByQuery:" , e);
		}

		return list;

	}

	/**
	 * 使用 scroll 分批遍历查询结果，每批结果交给 callBack 处理
	 * @param request
	 * @param queryBuilder
	 * @param callBack
	 * @throws DataAcessException
	 */
	public void doScanWithScroll(EsQueryReq request,QueryBuilder queryBuilder,ScrollReqCallBack callBack ) throws DataAcessException {
		// Declared outside the try so that the finally block can clear the scroll of the last
		// response.
		SearchResponse scrollResp = null; 
		try {
			Client client = getEsClient();
			SearchRequestBuilder srb =client.prepareSearch(request.getIndex()).setTypes(request.getType());
			// Sorts are added in the map's iteration order, and that order sets sort priority.
			List<SortBuilder> sbList = getOrderBy(request);
			for (SortBuilder sb : sbList) {
				srb.addSort(sb);	
			}
			
			// Opens the scroll with the ten-minute keep-alive and returns the first batch; this
			// actionGet has no time limit.
			scrollResp = srb.setScroll(new TimeValue(SCROLL_KEEP_ALIVE_MILLS))
					.setQuery(queryBuilder)
					.setSize(SCROLL_BATCH_SIZE_PER_SHARD)
					.execute().actionGet();
			// The first batch goes to the callback even when it is empty. After each callback the
			// next batch is fetched, which renews the keep-alive, and the loop stops at the first
			// empty batch. For example, with 250 hits in batches of 100, the callback gets 100,
			// 100 and 50, and then an empty fetch ends the loop.
			while (scrollResp != null){
				List<String> hitsList = new ArrayList<>();
				for (SearchHit hit : scrollResp.getHits().getHits()) {
					hitsList.add(hit.getSourceAsString());
				}
				callBack.doInScroll(hitsList);

				scrollResp = client.prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(SCROLL_KEEP_ALIVE_MILLS)).execute().actionGet();

				if (scrollResp.getHits().getHits().length == 0) {
					break;
				}
			}
		} catch (Exception e) {
			// Any failure is logged and rethrown wrapped in a new DataAcessException, and that
			// includes a DataAcessException thrown by the callback.
			logger.error("err in es doScanWithScroll:" , e);
			throw new DataAcessException("es search error!",e);
		} finally {
			// The scroll is released however the scan ends; a failed release is only logged, so
			// it hides no error of the scan.
			if (scrollResp != null) {
				try {
					getEsClient().prepareClearScroll().addScrollId(scrollResp.getScrollId()).execute().actionGet();
				} catch (Exception e) {
					logger.error("err in es clearScroll:" , e);
				}
			}
		}
	}

	
	/**
	 * The list always holds four entries, any of them null.
	 */
	public List<QueryBuilder> getAllQuery(EsQueryReq request){
		List<QueryBuilder> queryList = new ArrayList<>();
		queryList.add(getQueryByMatchAllMap(request));
		queryList.add(getQueryByMatchOneMap(request));
		queryList.add(getQueryByRangeList(request));
		queryList.add(getQueryByFiledsCollection(request));
		return queryList;
	}

	/**
	 * 支持多条件查询，暂不支持 must not 属性
	 * @param request
	 * @return
	 */
	public QueryBuilder getCompoundQueryWithAnd(EsQueryReq request){
		BoolQueryBuilder bqb = null;
		List<QueryBuilder> queryList = getAllQuery(request);
		// getAllQuery always returns four entries, so a bool query is always returned. Null groups
		// are skipped, so a request with no conditions gives a bool query with no clauses, and
		// that matches every document.
		if(!queryList.isEmpty()){
			 bqb= QueryBuilders.boolQuery();
			for (QueryBuilder query : queryList) {
				if(query!=null){
				bqb=bqb.must(query);
				}
			}
		}

		return bqb;
	}
	
	/**
	 * Turns each orderByMap entry into a field sort; a null map gives an empty list, so no sort is
	 * added.
	 */
	public List<SortBuilder> getOrderBy(EsQueryReq request){
		Map<String,SortOrder> orderByMap = request.getOrderByMap();
		List<SortBuilder> sbList = new ArrayList<>();
		if(orderByMap != null){
			for (Iterator<Map.Entry<String, SortOrder>> it = orderByMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, SortOrder> e = it.next();
				sbList.add(SortBuilders.fieldSort(e.getKey()).order(e.getValue()));
			}
		}
		return sbList;
	}

	/**
	 * 支持多条件查询，暂不支持 must not 属性
	 * @param request
	 * @return
	 */
	public QueryBuilder getCompoundQueryWithOr(EsQueryReq request){
		BoolQueryBuilder bqb = null;
		List<QueryBuilder> queryList = getAllQuery(request);
		// Each non-null group becomes a should clause, so a document that matches any one group is
		// returned. As with the AND form, a request with no conditions gives an empty bool query
		// that matches everything.
		if(!queryList.isEmpty()){
			bqb= QueryBuilders.boolQuery();
			for (QueryBuilder query : queryList) {
				if(query!=null){
					bqb=bqb.should(query);
				}
			}
		}

		return bqb;
	}

	/**
	 * 获取esClient
	 *
	 * @return
	 * @throws DataAcessException
	 */
	private synchronized Client getEsClient () throws DataAcessException {

		// Synchronized so that concurrent first calls build only one client. Sniffing lets the
		// client find the other cluster nodes through the configured host. An unknown host becomes
		// a DataAcessException and the field stays null, so the next call tries again.
		try {
			if (client == null) {
				Settings settings = Settings.builder()
						.put("cluster.name", esConfig.getClusterName())
						.put("client.transport.sniff", true).build();
				client = new PreBuiltTransportClient(settings)
						.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(esConfig.getHost()), esConfig.getPort()));
			}

		} catch (UnknownHostException e) {
			logger.error("err in es getEsClient:" , e);
			throw new DataAcessException("can't get es client , maybe it's not initialized  properly!");
		}
		return client;
	}

	/**
	 * Closes the client and drops it, so a later getEsClient call makes a new one.
	 */
	public void destroy(){
		if (client != null) {
			client.close();
			client = null;
		}
	}

}
