/*
 * Maps a reader type to a Spring bean: ES gives the EsReader bean, and HBASE, null or any other
 * value gives the HbaseReader bean.
 */
package com.sf.bcsp.dataprovider.common;

import com.sf.bcsp.dataprovider.common.es.EsReader;
import com.sf.bcsp.dataprovider.common.hbase.HbaseReader;
import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.IReader;

public class ReaderFactory {

	public static enum ReaderType{
		HBASE,ES;
	}
	
	private ReaderFactory() {
		
	}
	
	public static IReader getReader(ReaderType type) {
		if (type == ReaderType.ES) {
			return SpringBeanHelper.getBean(EsReader.class);	
		}
		return SpringBeanHelper.getBean(HbaseReader.class);
	}
}
