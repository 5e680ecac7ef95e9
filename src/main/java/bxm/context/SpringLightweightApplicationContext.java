/*
 * Spring generic context used as one application's bean container; the constructor sets the class
 * loader that bean classes and resources resolve through, so each application can keep its own
 * loader.
 */
package bxm.context;

import org.springframework.context.support.GenericApplicationContext;

import bxm.app.LightweightApplicationContext;

/**
 * Spring GenericApplicationContext 위의 어플리케이션 Bean 컨테이너
 */
public class SpringLightweightApplicationContext extends GenericApplicationContext implements LightweightApplicationContext {

	public SpringLightweightApplicationContext(ClassLoader classLoader) {
		setClassLoader(classLoader);
	}
}
