/*
 * Gives callers a deployed application's name, log level, bean context and DataSource;
 * OnDemandClient supplies one inline.
 */
package bxm.app;

import javax.sql.DataSource;

import bxm.common.logging.ApplicationLogLevel;

/**
 * 배포된 BXM 어플리케이션 하나
 */
public interface Application {

	String getApplicationName();

	ApplicationLogLevel getLogLevel();

	LightweightApplicationContext getLightweightApplicationContext();

	DataSource getContainerDataSource();
}
