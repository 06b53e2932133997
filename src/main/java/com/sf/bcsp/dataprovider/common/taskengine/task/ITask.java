package com.sf.bcsp.dataprovider.common.taskengine.task;

import com.sf.bcsp.dataprovider.exception.TimeOutException;

/**
 * Lifecycle is doStart, then doTask, then doFinal.
 */
public interface ITask {
	String getName();
	int getTimeOut();
	/**
	 * May throw TimeOutException, as CopyTask does when its Redis writer cannot connect.
	 */
	boolean doStart() throws TimeOutException;
	boolean doTask() throws TimeOutException;
	boolean doFinal();
}
