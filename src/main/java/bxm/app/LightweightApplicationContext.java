/*
 * Looks up an application's beans by name, by type, or all beans of a type.
 */
package bxm.app;

import java.util.Map;

/**
 * 어플리케이션의 Bean 컨테이너
 */
public interface LightweightApplicationContext {

	Object getBean(String name);

	<T> T getBean(Class<T> requiredType);

	<T> Map<String, T> getBeansOfType(Class<T> type);
}
