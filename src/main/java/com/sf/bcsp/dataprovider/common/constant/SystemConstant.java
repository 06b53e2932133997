/*
 * Holds the HBase table names and the Elasticsearch index and type names as shared constants; the
 * private constructor stops the class from being instantiated.
 */
package com.sf.bcsp.dataprovider.common.constant;

public class SystemConstant {

	public static final String HBASE_TABLE_NAME_4BILING = "bcsp:tt_ebil_month_rpt_data";
	public static final String HBASE_TABLE_NAME_4CUSTOMER = "bcsp:tt_ebil_rebate";
	public static final String HBASE_TABLE_NAME_4CUSTOMER_TOTAL = "bcsp:tt_ebil_month_rpt_cust_data";

	public static final String ES_BILING_INDEX = "bdp_tt_ebil_month_rpt_data_es201707";
	public static final String ES_BILING_TYPE = "bdp_tt_ebil_month_rpt_data";
	private SystemConstant() {
		//do nothing
	}
}
