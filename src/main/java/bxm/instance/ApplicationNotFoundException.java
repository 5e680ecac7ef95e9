/*
 * Checked exception FrameworkInstance.lookupApplication throws when no application is deployed
 * under the requested name.
 */
package bxm.instance;

/**
 * 배포되지 않은 어플리케이션을 찾을 때
 */
public class ApplicationNotFoundException extends NestedCheckedException {

	private static final long serialVersionUID = 1L;

	public ApplicationNotFoundException(String applicationName) {
		super("Application [" + applicationName + "] is not deployed.");
	}
}
