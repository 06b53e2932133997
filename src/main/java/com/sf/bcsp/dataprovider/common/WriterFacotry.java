package com.sf.bcsp.dataprovider.common;

import com.sf.bcsp.dataprovider.common.redis.RedisWriter;
import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.IWriter;

public class WriterFacotry {

	public static enum WriterType{
		REDIS;
	}
	
	private WriterFacotry() {
		
	}
	
	/**
	 * REDIS is the only type, so every call gets a new Redis writer.
	 */
	public static IWriter getWriter(WriterType type) {
		return SpringBeanHelper.getBean(RedisWriter.class);
	}
}
