/*
 * Static helpers that add or remove singleton beans in a lightweight application context and tear
 * down the batch context bound to the current thread. The bean methods cast the context to
 * SpringLightweightApplicationContext, so another implementation fails with ClassCastException.
 * destoryContext reads the exclusive logging appender before clearing the thread's application and
 * context, then closes it afterwards.
 */
package bxm.batch.core.context.util;

import bxm.app.LightweightApplicationContext;
import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.container.ApplicationContextTrace;
import bxm.context.SpringLightweightApplicationContext;

import org.apache.log4j.Appender;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class BatchContextUtil {
	public static void registerBean(LightweightApplicationContext context, String beanName, String className) {
		Class<?> clazz = null;
		
		try {
			// The class is instantiated once through its no-arg constructor only to obtain its
			// Class; that instance is discarded, and any load or construction failure becomes an
			// IllegalStateException.
			clazz = Thread.currentThread().getContextClassLoader().loadClass(className).newInstance().getClass();
		} catch (Throwable th) {
			throw new IllegalStateException(th);
		}
		
		registerBean(context, beanName, clazz);
	}
	
	public static void registerBean(LightweightApplicationContext context, String beanName, Class<?> clazz) {
		SpringLightweightApplicationContext springLightweightApplicationContext = (SpringLightweightApplicationContext)context;
		// createBean lets the factory build the instance, and registerSingleton then stores it
		// under beanName.
		springLightweightApplicationContext.getBeanFactory().registerSingleton(beanName, springLightweightApplicationContext.getBeanFactory().createBean(clazz));
	}
	
	public static void unregisterBean(LightweightApplicationContext context, String beanName, Object obj) {
		SpringLightweightApplicationContext springLightweightApplicationContext = (SpringLightweightApplicationContext)context;
		((DefaultListableBeanFactory)springLightweightApplicationContext.getBeanFactory()).destroySingleton(beanName);
	}
	
	public static void destoryContext() {
		Context context = ContextTrace.getCurrentContext();
		
		Appender exclusiveLoggingAppender = null;
		
		if(context != null) {
			exclusiveLoggingAppender = context.getExclusiveLoggingAppender();
		}

		ApplicationContextTrace.removeCurrentApplication();
		ContextTrace.removeLocalContext();

		if(exclusiveLoggingAppender != null) {
			exclusiveLoggingAppender.close();
		}
	}
}
