/*
 * Receives each record an IReader produces, one call per record.
 */
package com.sf.bcsp.dataprovider.common.taskengine.task.rwtask;

import com.sf.bcsp.dataprovider.exception.DataAcessException;

public interface ReaderCallback {

	void call(Object data) throws DataAcessException ;
	
}
