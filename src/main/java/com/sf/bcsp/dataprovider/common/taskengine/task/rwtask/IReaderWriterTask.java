/*
 * A task that also exposes the reader and writer it pairs.
 */
package com.sf.bcsp.dataprovider.common.taskengine.task.rwtask;

import com.sf.bcsp.dataprovider.common.taskengine.task.ITask;

public interface IReaderWriterTask extends ITask{
	IReader getReader();
	IWriter getWriter();
}
