package com.sf.bcsp.dataprovider.common;

import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.IWriter;

public class WriterFacotry {

	public static enum WriterType{
		REDIS;
	}
	
	private WriterFacotry() {
		
	}
	
	/**
	 * Always returns null for every type, so callers get no writer from this factory.
	 */
	public static IWriter getWriter(WriterType type) {
		return null;
	}
}
