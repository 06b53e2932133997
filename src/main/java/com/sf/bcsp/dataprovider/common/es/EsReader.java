/*
 * Reads every document that matches an EsQueryReq and passes each hit's JSON source to the task
 * engine's callback. The bean is prototype-scoped, so each lookup gets its own request and query.
 * setScanWithField must run before doStart, read or doFinal, because all three read the request.
 * read drives EsQueryHelper.doScanWithScroll and feeds each batch to the callback one string at a
 * time.
 */
package com.sf.bcsp.dataprovider.common.es;

import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.IReader;
import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.ReaderCallback;
import com.sf.bcsp.dataprovider.exception.DataAcessException;
import com.sf.bcsp.dataprovider.exception.TimeOutException;

import java.util.List;

import org.elasticsearch.index.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * reader definition
 * 
 */
@Component
@Scope("prototype")
public class EsReader implements IReader {
	private static final Logger logger = LoggerFactory.getLogger(EsReader.class);
	// ES查询函数和查询属性
	private EsQueryReq request;// es query request
	private QueryBuilder queryBuilder;
    
	@Autowired
	private EsQueryHelper esQueryHelper;

	/**
	 * Joins all conditions of the request with AND; a request with none makes read scan the whole
	 * index and type.
	 */
	public void setScanWithField(EsQueryReq request){
		this.request = request;
		this.queryBuilder=esQueryHelper.getCompoundQueryWithAnd(request);
	}

	@Override
	public boolean doStart() throws TimeOutException {
		logger.info("start es read,index :{},type:{} ",request.getIndex(), request.getType());
		return true;
	}

	@Override
	public void read(ReaderCallback callback) throws DataAcessException {
	    logger.info("start es scan,index :{},type:{} ",request.getIndex(), request.getType());
	    esQueryHelper.doScanWithScroll(request, queryBuilder, new ScrollReqCallBack() {
			
			@Override
			public void doInScroll(List<String> hitsList) throws DataAcessException {
				// Checked once per batch, so an interrupt ends the scan at the next batch boundary
				// and the interrupt flag stays set. doScanWithScroll wraps the thrown exception
				// and clears the scroll.
				if(Thread.currentThread().isInterrupted()){
					throw new DataAcessException("elasticsearch scan Task is interrupted!");
				}
				for (String s : hitsList) {
					callback.call(s);
				}
				//hitsList.size() 为一批大小，默认为100
			}
		});
	}

	@Override
	public boolean doFinal() {
		logger.info("es read END,index :{},type:{} " ,request.getIndex(), request.getType());
		return true;
	}
	
}
