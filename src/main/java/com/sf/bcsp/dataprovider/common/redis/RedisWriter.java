package com.sf.bcsp.dataprovider.common.redis;

import com.sf.bcsp.dataprovider.common.taskengine.task.rwtask.IWriter;
import com.sf.bcsp.dataprovider.config.RedisConfig;
import com.sf.bcsp.dataprovider.exception.DataAcessException;
import com.sf.bcsp.dataprovider.exception.TimeOutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Appends each record to one Redis list. Prototype scope gives each task its own writer, since
 * the key and the connection are per-instance state.
 */
@Component
@Scope("prototype")
public class RedisWriter implements IWriter {
	private static final Logger logger = LoggerFactory.getLogger(RedisWriter.class);
	@Autowired
	private RedisConfig redisConfig;
	protected Jedis jedis;
	protected String listKey;

	/**
	 * Must be called before doStart; records are appended to the list under this key.
	 */
	public void setListKey(String listKey) {
		this.listKey = listKey;
	}

	/**
	 * Opens a new connection on every start, so call doFinal before starting again.
	 */
	@Override
	public boolean doStart() throws TimeOutException {
		logger.info("doStart, redis list: {}", listKey);
		try {
			// Any failure here, a refused connect included, becomes TimeOutException, which the
			// task start then reports.
			jedis = new Jedis(redisConfig.getHost(), redisConfig.getPort());
			jedis.connect();
			return true;
		} catch (Exception e) {
			logger.error("Error while getting redis connection.", e);
			throw new TimeOutException(" can't get redis connection");
		}
	}

	@Override
	public boolean write(Object data) throws DataAcessException {
		try {
			// Each record goes to the tail, so the list keeps write order; a null record is stored
			// as the text "null".
			jedis.rpush(listKey, String.valueOf(data));
			return true;
		} catch (JedisException e) {
			throw new DataAcessException("err occur while writing redis!", e);
		}
	}

	@Override
	public boolean doFinal() {
		try {
			jedis.close();
			logger.info("closing redis, list: {}", listKey);
		} catch (Exception e) {
			logger.error("Error on redis close:", e);
			return false;
		}
		return true;
	}
}
