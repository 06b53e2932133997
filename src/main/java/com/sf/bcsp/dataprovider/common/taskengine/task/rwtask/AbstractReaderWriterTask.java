/*
 * Base for tasks that move data from an IReader to an IWriter. It starts and finishes both as a
 * pair and leaves the name, the timeout and the transfer in doTask to subclasses.
 */
package com.sf.bcsp.dataprovider.common.taskengine.task.rwtask;

import com.sf.bcsp.dataprovider.exception.TimeOutException;

public abstract class AbstractReaderWriterTask implements IReaderWriterTask {
	protected IReader reader;
    protected IWriter writer;
    
 
	public AbstractReaderWriterTask(IReader reader, IWriter writer) {
		super();
		this.reader = reader;
		this.writer = writer;
	}

	@Override
	public abstract String getName();
	
	@Override
	public abstract int getTimeOut();

	@Override
	public boolean doStart() throws TimeOutException{
		// Both calls run before the results are combined, so the writer starts even when the
		// reader returns false, and only an exception skips it; doFinal follows the same pattern.
		boolean rb = reader.doStart();
		boolean wb = writer.doStart();
		if(rb&&wb){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public abstract boolean doTask() throws TimeOutException;

	@Override
	public boolean doFinal() {
		boolean rb = reader.doFinal();
		boolean wb = writer.doFinal();
		if(rb&&wb){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public IReader getReader() {
		return reader;
	}

	@Override
	public IWriter getWriter() {
		return writer;
	}

}
