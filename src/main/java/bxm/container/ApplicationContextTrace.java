/*
 * Keeps the current thread's Application in an InheritableThreadLocal, so a new thread gets the
 * value its creator held when it was created, not later changes.
 */
package bxm.container;

import bxm.app.Application;

/**
 * 쓰레드의 현재 어플리케이션. 자식 쓰레드는 만든 쓰레드의 어플리케이션을 물려받는다.
 */
public abstract class ApplicationContextTrace {

	private static final ThreadLocal<Application> currentApplication = new InheritableThreadLocal<Application>();

	public static Application getCurrentApplication() {
		return currentApplication.get();
	}

	public static void setCurrentApplication(Application application) {
		currentApplication.set(application);
	}

	public static void removeCurrentApplication() {
		currentApplication.remove();
	}
}
