/*
 * Holds one bound of a range condition as four values that only the constructor sets and that
 * getters expose. EsQueryHelperTest builds these in lists that EsQueryHelper turns into range
 * clauses.
 */
package com.sf.bcsp.dataprovider.common.es;

/**
 * One bound of a range condition: field operator value.
 */
public class RangeQuery {
	public enum Operator {
		LT, LTE, GT, GTE;
	}

	/**
	 * Tags how value is to be read: the tests pair LONG with a Long, DOUBLE with a Double and DATE
	 * with a java.util.Date.
	 */
	public enum DataType {
		DATE, LONG, DOUBLE, STRING;
	}

	private String queryName;
	private Operator operator;
	private DataType dataType;
	private Object value;

	public RangeQuery(String queryName, Operator operator, DataType dataType, Object value) {
		this.queryName = queryName;
		this.operator = operator;
		this.dataType = dataType;
		this.value = value;
	}

	public String getQueryName() {
		return queryName;
	}

	public Operator getOperator() {
		return operator;
	}

	public DataType getDataType() {
		return dataType;
	}

	public Object getValue() {
		return value;
	}
}
