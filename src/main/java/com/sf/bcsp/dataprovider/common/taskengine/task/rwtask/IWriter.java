/*
 * Lifecycle of a data sink: doStart opens it, write takes one record and reports success, and
 * doFinal releases it.
 */
package com.sf.bcsp.dataprovider.common.taskengine.task.rwtask;

import com.sf.bcsp.dataprovider.exception.DataAcessException;
import com.sf.bcsp.dataprovider.exception.TimeOutException;

public interface IWriter {
	boolean doStart() throws TimeOutException;
	boolean write(Object data) throws DataAcessException ;
	boolean doFinal();
}
