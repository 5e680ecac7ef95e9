package bxm.batch.core.explorer.support;

import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.explore.support.JobExplorerFactoryBean;

import bxm.batch.core.repository.support.JobRepositoryFactory;

/**
 * {@link JobExplorer} over the job repository's tables (prefix F_BATCH_). Usable without Spring: getObject()
 * initializes it when afterPropertiesSet has not been called.
 */
public class JobExplorerFactory extends JobExplorerFactoryBean {

	private boolean initialized;

	public JobExplorerFactory() {
		setTablePrefix(JobRepositoryFactory.DEFAULT_TABLE_PREFIX);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		initialized = true;
	}

	@Override
	public JobExplorer getObject() throws Exception {
		if (!initialized) {
			afterPropertiesSet();
		}
		return (JobExplorer) super.getObject();
	}
}
