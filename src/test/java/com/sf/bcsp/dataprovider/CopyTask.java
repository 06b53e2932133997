/*
 * Test task that pipes its reader straight into its writer, one record at a time, inside the ITask
 * lifecycle.
 */
package com.sf.bcsp.dataprovider;

import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.AbstractReaderWriterTask;
import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.IReader;
import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.IWriter;
import com.sf.bcsp.dataprovider.exception.DataAcessException;

/**
 * Moves every record its reader reads to its writer.
 */
public class CopyTask extends AbstractReaderWriterTask {

	public CopyTask(IReader reader, IWriter writer) {
		super(reader, writer);
	}

	@Override
	public String getName() {
		return "copy";
	}

	@Override
	public int getTimeOut() {
		return 60;
	}

	@Override
	public boolean doTask() {
		try {
			// A DataAcessException from the read or from any write ends the copy, and doTask then
			// reports false instead of throwing.
			reader.read(writer::write);
			return true;
		} catch (DataAcessException e) {
			return false;
		}
	}
}
