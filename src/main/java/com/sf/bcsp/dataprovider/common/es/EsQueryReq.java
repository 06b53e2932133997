/*
 * Carries the target index, type and id plus the condition groups that EsQueryHelper turns into
 * bool queries; any field may stay null, and a null or empty group adds no condition.
 */
package com.sf.bcsp.dataprovider.common.es;

import java.util.List;
import java.util.Map;

import org.elasticsearch.search.sort.SortOrder;

/**
 * es查询参数
 * 所有的查询属性均为同一层级
 */
public class EsQueryReq {
	private String index;  //索引
	private String type ; //类型
	private String id; //主键

	private Map<String, String> matchAllFieldValueMap;  //es all
	private Map<String, String> matchOneFieldValueMap;  //es or
	/**
	 * Every range must hold, and each entry sets one bound on one field.
	 */
	private List<RangeQuery> matchAllRangeList;
	/**
	 * Maps a field to the values it may take; every listed field must match one of its values.
	 */
	private Map<String, List<String>> fieldsCollectionMap;
	/**
	 * Maps a field to its sort direction, read by getOrderBy for the scroll scan; map iteration
	 * order sets sort priority.
	 */
	private Map<String, SortOrder> orderByMap;

	public EsQueryReq() {
		super();
	}

	public EsQueryReq(String index, String type) {
		init(index,type,null);
	}

	public EsQueryReq(String index, String type, String id) {
		init(index,type,id);
	}

	/**
	 * Sets index, type and id together; the two-argument constructor passes null for id, and of
	 * the shown code only getById reads it.
	 */
	public void init(String index,String type,String id){
		this.index = index;
		this.type = type;
		this.id = id;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, String> getMatchAllFieldValueMap() {
		return matchAllFieldValueMap;
	}

	public void setMatchAllFieldValueMap(Map<String, String> fieldValueMap) {
		this.matchAllFieldValueMap = fieldValueMap;
	}

	public Map<String, String> getMatchOneFieldValueMap() {
		return matchOneFieldValueMap;
	}

	public void setMatchOneFieldValueMap(Map<String, String> matchOneFieldValueMap) {
		this.matchOneFieldValueMap = matchOneFieldValueMap;
	}

	public List<RangeQuery> getMatchAllRangeList() {
		return matchAllRangeList;
	}

	public void setMatchAllRangeList(List<RangeQuery> rangeList) {
		this.matchAllRangeList = rangeList;
	}

	public Map<String, List<String>> getFieldsCollectionMap() {
		return fieldsCollectionMap;
	}

	public void setFieldsCollectionMap(
			Map<String, List<String>> collectionFieldValueMap) {
		this.fieldsCollectionMap = collectionFieldValueMap;
	}

	public Map<String, SortOrder> getOrderByMap() {
		return orderByMap;
	}

	public void setOrderByMap(Map<String, SortOrder> orderByMap) {
		this.orderByMap = orderByMap;
	}
}
