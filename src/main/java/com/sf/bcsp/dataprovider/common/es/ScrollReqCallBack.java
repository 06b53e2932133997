/*
 * Receives each scroll batch as JSON source strings; throwing stops the scan.
 */
package com.sf.bcsp.dataprovider.common.es;

import com.sf.bcsp.dataprovider.exception.DataAcessException;

import java.util.List;

public interface ScrollReqCallBack {
	void doInScroll(List<String> hitsList) throws DataAcessException;
}
