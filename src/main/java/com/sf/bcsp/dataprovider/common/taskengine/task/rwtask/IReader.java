/*
 * Lifecycle of a data source: doStart opens it, read pushes each record to the callback, and
 * doFinal releases it.
 */
package com.sf.bcsp.dataprovider.common.taskengine.task.rwtask;

import com.sf.bcsp.dataprovider.exception.DataAcessException;
import com.sf.bcsp.dataprovider.exception.TimeOutException;

public interface IReader{
	boolean doStart() throws TimeOutException;
	void read(ReaderCallback callback) throws DataAcessException;
	boolean doFinal();
}
