package bxm.container.support;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;

/**
 * 현재 컨테이너 조회
 */
public abstract class ApplicationContainerUtils {

	/**
	 * 현재 컨테이너 (없으면 null)
	 */
	public static ApplicationContainer getApplicationContainer() {
		return ApplicationContainerLoader.getCurrentApplicationContainer();
	}
}
