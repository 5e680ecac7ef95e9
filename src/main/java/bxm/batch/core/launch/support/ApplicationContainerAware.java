package bxm.batch.core.launch.support;

import bxm.container.ApplicationContainer;

/**
 * Implemented by objects that are handed the application container they run in.
 */
public interface ApplicationContainerAware {

	void setApplicationContainer(ApplicationContainer container);
}
