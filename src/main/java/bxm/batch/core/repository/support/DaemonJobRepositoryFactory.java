/*
 * Builds a JobRepository kept entirely in memory. afterPropertiesSet creates four map-backed DAOs,
 * and each createJobRepository call wraps a SmartJobRepository over those shared DAOs in a dynamic
 * proxy. That proxy is exposed through an anonymous DataSourceAwareJobRepository, which forwards
 * most calls but returns null from getLastJobExecution and getLastStepExecution, so launchers
 * never see an earlier execution. clear empties the map DAOs and drops stored state for every
 * repository this factory has built. afterPropertiesSet must run before createJobRepository, since
 * the interceptor's constructor reads the DAO fields.
 */
package bxm.batch.core.repository.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sql.DataSource;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.core.repository.dao.ExecutionContextDao;
import org.springframework.batch.core.repository.dao.JobExecutionDao;
import org.springframework.batch.core.repository.dao.JobInstanceDao;
import org.springframework.batch.core.repository.dao.MapExecutionContextDao;
import org.springframework.batch.core.repository.dao.MapJobExecutionDao;
import org.springframework.batch.core.repository.dao.MapJobInstanceDao;
import org.springframework.batch.core.repository.dao.MapStepExecutionDao;
import org.springframework.batch.core.repository.dao.StepExecutionDao;

public class DaemonJobRepositoryFactory extends JobRepositoryFactory{
	private DataSource dataSource;
	private JobInstanceDao jobInstanceDao;
	private JobExecutionDao jobExecutionDao;
	private StepExecutionDao stepExecutionDao;
	private ExecutionContextDao executionContextDao;

	public DaemonJobRepositoryFactory() {
		super();
	}
	

	@Override
	public void afterPropertiesSet() throws Exception {
		jobInstanceDao = createJobInstanceDao();
		jobExecutionDao = createJobExecutionDao();
		stepExecutionDao = createStepExecutionDao();
		executionContextDao = createExecutionContextDao();
	}


	/**
	 * Each call builds a new wrapper, proxy and SmartJobRepository, but all of them share the same
	 * DAO instances, so data is shared across the returned repositories.
	 */
	public JobRepository getObject() throws Exception {
		return createJobRepository();
	}

	
	public Class<JobRepository> getObjectType() {
		return JobRepository.class;
	}


	public boolean isSingleton() {
		return true;
	}
	
	/**
	 * The instanceof checks skip any DAO that is not map-backed; with the DAOs created in
	 * afterPropertiesSet, all four are cleared.
	 */
	public void clear(){
		if (jobInstanceDao instanceof MapJobInstanceDao)
			((MapJobInstanceDao)jobInstanceDao).clear();
		if (jobExecutionDao instanceof MapJobExecutionDao)
			((MapJobExecutionDao)jobExecutionDao).clear();
		if (stepExecutionDao instanceof MapStepExecutionDao)
			((MapStepExecutionDao)stepExecutionDao).clear();
		if (executionContextDao instanceof MapExecutionContextDao)
			((MapExecutionContextDao)executionContextDao).clear();
	}
	
	public JobRepository createJobRepository() throws Exception {
		// The proxy routes every JobRepository method through RepositoryAccessInterceptor, which
		// invokes the same method on its SmartJobRepository target.
		final JobRepository proxy = (JobRepository)Proxy.newProxyInstance(DaemonJobRepositoryFactory.class.getClassLoader(),
				new Class<?>[]{ JobRepository.class},new RepositoryAccessInterceptor());
		return new DataSourceAwareJobRepository() {
			public void updateExecutionContext(JobExecution jobExecution) {
				proxy.updateExecutionContext(jobExecution);
			}
			public void updateExecutionContext(StepExecution stepExecution) {
				proxy.updateExecutionContext(stepExecution);
				
			}
			public void update(StepExecution stepExecution) {
				proxy.update(stepExecution);
			}
			public void update(JobExecution jobExecution) {
				proxy.update(jobExecution);
			}
			public boolean isJobInstanceExists(String jobName,
					JobParameters jobParameters) {
				return proxy.isJobInstanceExists(jobName, jobParameters);
			}
			public int getStepExecutionCount(JobInstance jobInstance,
					String stepName) {
				return proxy.getStepExecutionCount(jobInstance, stepName);
			}
			public StepExecution getLastStepExecution(JobInstance jobInstance,
					String stepName) {
				// Always null, so step-level restart lookups find no earlier step execution.
				return null;
			}
			public JobExecution getLastJobExecution(String jobName,
					JobParameters jobParameters) {
				// Always null; SyncJobLauncher therefore treats every launch as new and never
				// checks restartability for repositories from this factory.
				return null;
			}
			public JobExecution createJobExecution(String jobName,
					JobParameters jobParameters)
					throws JobExecutionAlreadyRunningException, JobRestartException,
					JobInstanceAlreadyCompleteException {
				return proxy.createJobExecution(jobName, jobParameters);
			}
			public void add(StepExecution stepExecution) {
				proxy.add(stepExecution);
			}
			public DataSource getDataSource() {
				// Returns the factory's dataSource field, the same value for every repository this
				// factory creates.
				return dataSource;
			}
		};
	}

	private JobInstanceDao createJobInstanceDao() throws Exception {
		return new MapJobInstanceDao();
	}

	private JobExecutionDao createJobExecutionDao() throws Exception {
		return new MapJobExecutionDao();
	}

	private StepExecutionDao createStepExecutionDao() throws Exception {
		return new MapStepExecutionDao();
	}

	private ExecutionContextDao createExecutionContextDao() throws Exception {
		return new MapExecutionContextDao();
	}
	
	private class RepositoryAccessInterceptor implements InvocationHandler{
		private final JobRepository target;
		/**
		 * Reads the outer DAO fields at construction; before afterPropertiesSet has run they are
		 * still null.
		 */
		public RepositoryAccessInterceptor() throws Exception {
			target = new SmartJobRepository(jobInstanceDao, jobExecutionDao,stepExecutionDao, executionContextDao);
		}
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Unwrapping the reflective wrapper lets callers catch the repository's own
				// exceptions, such as JobRestartException, directly.
				throw e.getTargetException();
			}
		}
	}
}
