package com.sf.bcsp.dataprovider.common;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the Spring context so the static factories can hand out its beans.
 */
@Component
public class SpringBeanHelper implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/**
	 * Works only after Spring has called setApplicationContext; until then context is null and
	 * this throws NullPointerException.
	 */
	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}
}
