/*
 * Builds the Spring Batch JobRepository from a configured data source. setDataSource creates the
 * JDBC template and sequence incrementer factory, detects the database type and, for Oracle,
 * installs a LOB handler; afterPropertiesSet then builds the four JDBC DAOs from the current
 * settings, so every setter must run before it. Each getObject call wraps a new SmartJobRepository
 * over those shared DAOs in a dynamic proxy whose handler runs each call inside a JDBC transaction
 * context on the same data source. It returns an anonymous ExtendDataSourceAwareJobRepository that
 * forwards the JobRepository methods to that proxy.
 */
package bxm.batch.core.repository.support;

import bxm.batch.core.launch.support.ApplicationContainerAware;
import bxm.batch.support.DatabaseType;
import bxm.batch.support.database.ManagedDataFieldMaxValueIncrementerFactory;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.context.das.jdbc.ManagedJdbcTemplate;
import bxm.instance.NestedRuntimeException;
import bxm.transaction.Isolation;
import bxm.transaction.Propagation;
import bxm.transaction.TransactionContext;
import bxm.transaction.TransactionContextFactory;
import bxm.transaction.TransactionStatus;
import bxm.transaction.interceptor.TransactionalProcessor;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Types;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.batch.core.repository.dao.StepExecutionDao;
import org.springframework.batch.item.database.support.DataFieldMaxValueIncrementerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.core.simple.SimpleJdbcOperations;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.jdbc.support.lob.OracleLobHandler;
import org.springframework.jdbc.support.nativejdbc.CommonsDbcpNativeJdbcExtractor;

public class JobRepositoryFactory implements FactoryBean<JobRepository>,
		ApplicationContainerAware, InitializingBean {

	/**
	 * Kept as text; setIsolationLevelForCreate parses the same format into isolationLevel.
	 */
	public static final String DEFAULT_ISOLATION_LEVEL = "ISOLATION_READ_COMMITTED";

	/**
	 * Prepended to table and sequence names, e.g. F_BATCH_JOB_SEQ.
	 */
	public static final String DEFAULT_TABLE_PREFIX = "F_BATCH_";

	/**
	 * Used both as the exit message length and as the short context length of the DAOs.
	 */
	public static final int DEFAULT_EXIT_MESSAGE_LENGTH = 2500;

	private Logger logger = LoggerFactory.getLogger(JobRepositoryFactory.class);

	private DataSource dataSource;

	private SimpleJdbcOperations jdbcTemplate;

	private String databaseType = DatabaseType.ORACLE.name();

	private String tablePrefix = DEFAULT_TABLE_PREFIX;

	private DataFieldMaxValueIncrementerFactory incrementerFactory;

	private int maxVarCharLength = DEFAULT_EXIT_MESSAGE_LENGTH;

	private LobHandler lobHandler;

	private String isolationLevelForCreate = DEFAULT_ISOLATION_LEVEL;

	/**
	 * The isolation actually applied to REQUIRES_NEW transactions; only setIsolationLevelForCreate
	 * changes it.
	 */
	private Isolation isolationLevel = Isolation.READ_COMMITTED;

	private ApplicationContainer container;

	private JobInstanceDao jobInstanceDao;

	private JobExecutionDao jobExecutionDao;

	private StepExecutionDao stepExecutionDao;

	private ExecutionContextDao executionContextDao;

	/**
	 * Each DAO copies jdbcTemplate, incrementers, databaseType and tablePrefix when it is created,
	 * so changing those settings after this call does not affect the DAOs already built.
	 */
	public void afterPropertiesSet() throws Exception {
		jobInstanceDao = createJobInstanceDao();
		jobExecutionDao = createJobExecutionDao();
		stepExecutionDao = createStepExecutionDao();
		executionContextDao = createExecutionContextDao();
	}

	@Override
	public void setApplicationContainer(ApplicationContainer container) {
		this.container = container;
		// Before afterPropertiesSet, jobExecutionDao is still null, so this only forwards a
		// container set later; one set earlier reaches the DAO through createJobExecutionDao.
		if (jobExecutionDao instanceof ApplicationContainerAware) {
			((ApplicationContainerAware) jobExecutionDao)
					.setApplicationContainer(container);
		}
	}

	public ApplicationContainer getApplicationContainer() {
		return container;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// Replaces the template and incrementer factory on every call, so a factory given earlier
		// through setIncrementerFactory is overwritten.
		this.jdbcTemplate = new SimpleJdbcTemplate(new ManagedJdbcTemplate(
				dataSource));
		this.incrementerFactory = new ManagedDataFieldMaxValueIncrementerFactory(
				dataSource);

		try {
			// The detected type overrides any value from setDatabaseType; when metadata cannot be
			// read, the previous value is kept.
			this.databaseType = DatabaseType.fromMetaData(dataSource).name();
		} catch (MetaDataAccessException e) {
			logger.warn(
					"can not determine database type using datasource meta data. use default [{}]",
					DatabaseType.ORACLE.name(), e);
		}
		// Only Oracle gets a LOB handler here; other types keep whatever setLobHandler supplied.
		if (databaseType.equalsIgnoreCase(DatabaseType.ORACLE.toString())) {
			OracleLobHandler lobHandler = new OracleLobHandler();
			lobHandler.setNativeJdbcExtractor(new CommonsDbcpNativeJdbcExtractor());
			this.lobHandler = lobHandler;
		}

		// Fails at configuration time when the incrementer factory has no incrementer for the
		// detected type.
		Assert.isTrue(incrementerFactory.isSupportedIncrementerType(databaseType),
				"[" + databaseType + "] is an unsupported database type. The supported database types are "
						+ StringUtils.arrayToCommaDelimitedString(incrementerFactory.getSupportedIncrementerTypes()));
	}

	/**
	 * database type setter
	 */
	public void setDatabaseType(String databaseType) {
		// A later setDataSource call replaces this value with the detected type.
		this.databaseType = databaseType;
	}

	/**
	 * System table prefix setter. the all system tables has concurrent prefix.
	 * 
	 */
	public void setTablePrefix(String tablePrefix) {
		this.tablePrefix = tablePrefix;
	}

	/** {@link DataFieldMaxValueIncrementerFactory} setter */
	public void setIncrementerFactory(
			DataFieldMaxValueIncrementerFactory incrementerFactory) {
		this.incrementerFactory = incrementerFactory;
	}

	/**
	 * Set the maximum length for variable character data in the database. The
	 * default is 2500.
	 * 
	 */
	public void setMaxVarCharLength(int maxVarCharLength) {
		this.maxVarCharLength = maxVarCharLength;
	}

	public void setLobHandler(LobHandler lobHandler) {
		this.lobHandler = lobHandler;
	}

	/**
	 * Blank or unchanged input is ignored. Otherwise the ISOLATION_ prefix is stripped and the
	 * rest upper-cased, e.g. "ISOLATION_SERIALIZABLE" becomes SERIALIZABLE. The string field is
	 * stored before parsing, so a name Isolation.valueOf rejects leaves isolationLevel unchanged
	 * while the string has already moved.
	 */
	public void setIsolationLevelForCreate(String isolationLevelForCreate) {
		if (!StringUtils.hasText(isolationLevelForCreate)) {
			return;
		}
		if (this.isolationLevelForCreate.equals(isolationLevelForCreate)) {
			return;
		}
		this.isolationLevelForCreate = isolationLevelForCreate;
		if (isolationLevelForCreate.startsWith("ISOLATION_")) {
			isolationLevelForCreate = isolationLevelForCreate
					.substring("ISOLATION_".length());
		}
		this.isolationLevel = Isolation.valueOf(isolationLevelForCreate
				.toUpperCase());
	}

	/**
	 * Each call builds a new proxy and SmartJobRepository over the shared DAOs; getDataSource and
	 * updateExt do not go through the proxy, so they get no transaction context from the
	 * interceptor.
	 */
	public JobRepository createJobRepository() throws Exception {
		final JobRepository proxy = (JobRepository) Proxy.newProxyInstance(
				JobRepositoryFactory.class.getClassLoader(),
				new Class[] { JobRepository.class },
				new RepositoryAccessInterceptor());

		return new ExtendDataSourceAwareJobRepository() {

			@Override
			public void updateExecutionContext(JobExecution jobExecution) {
				proxy.updateExecutionContext(jobExecution);
			}

			@Override
			public void updateExecutionContext(StepExecution stepExecution) {
				proxy.updateExecutionContext(stepExecution);
			}

			@Override
			public void update(StepExecution stepExecution) {
				proxy.update(stepExecution);
			}

			@Override
			public void update(JobExecution jobExecution) {
				proxy.update(jobExecution);
			}

			@Override
			public boolean isJobInstanceExists(String jobName,
					JobParameters jobParameters) {
				return proxy.isJobInstanceExists(jobName, jobParameters);
			}

			@Override
			public int getStepExecutionCount(JobInstance jobInstance,
					String stepName) {
				return proxy.getStepExecutionCount(jobInstance, stepName);
			}

			@Override
			public StepExecution getLastStepExecution(JobInstance jobInstance,
					String stepName) {
				return proxy.getLastStepExecution(jobInstance, stepName);
			}

			@Override
			public JobExecution getLastJobExecution(String jobName,
					JobParameters jobParameters) {
				return proxy.getLastJobExecution(jobName, jobParameters);
			}

			@Override
			public JobExecution createJobExecution(String jobName,
					JobParameters jobParameters)
					throws JobExecutionAlreadyRunningException,
					JobRestartException, JobInstanceAlreadyCompleteException {
				return proxy.createJobExecution(jobName, jobParameters);
			}

			@Override
			public void add(StepExecution stepExecution) {
				proxy.add(stepExecution);
			}

			@Override
			public DataSource getDataSource() {
				return dataSource;
			}

			@Override
			public void updateExt(JobExecution jobExecution, String logFileName, String scheduleId) {
				// Does nothing when the DAO is not a JdbcContainerJobExecutionDao.
				if (jobExecutionDao instanceof JdbcContainerJobExecutionDao) {
					((JdbcContainerJobExecutionDao) jobExecutionDao).updateJobExecutionExt(jobExecution, logFileName, scheduleId);
				}
			}
		};
	}

	/**
	 * JobInstanceDao creator
	 */
	private JobInstanceDao createJobInstanceDao() throws Exception {
		JdbcContainerJobInstanceDao dao = new JdbcContainerJobInstanceDao();
		dao.setJdbcTemplate(jdbcTemplate);
		// Sequence name is the prefix plus JOB_SEQ; the same pattern gives JOB_EXECUTION_SEQ and
		// STEP_EXECUTION_SEQ below.
		dao.setJobIncrementer(incrementerFactory.getIncrementer(databaseType,
				tablePrefix + "JOB_SEQ"));
		dao.setTablePrefix(tablePrefix);
		dao.afterPropertiesSet();
		return dao;
	}

	/**
	 * JobExecutionDao creator
	 */
	private JobExecutionDao createJobExecutionDao() throws Exception {
		JdbcContainerJobExecutionDao dao = new JdbcContainerJobExecutionDao();
		dao.setApplicationContainer(this.container);
		dao.setJdbcTemplate(jdbcTemplate);
		dao.setJobExecutionIncrementer(incrementerFactory.getIncrementer(
				databaseType, tablePrefix + "JOB_EXECUTION_SEQ"));
		dao.setTablePrefix(tablePrefix);
		dao.setClobTypeToUse(determineClobTypeToUse(databaseType));
		dao.setExitMessageLength(maxVarCharLength);
		dao.afterPropertiesSet();
		return dao;
	}

	/**
	 * StepExecutionDao creator
	 */
	private StepExecutionDao createStepExecutionDao() throws Exception {
		JdbcContainerStepExecutionDao dao = new JdbcContainerStepExecutionDao();
		dao.setJdbcTemplate(jdbcTemplate);
		dao.setStepExecutionIncrementer(incrementerFactory
				.getIncrementer(databaseType, tablePrefix
						+ "STEP_EXECUTION_SEQ"));
		dao.setTablePrefix(tablePrefix);
		dao.setClobTypeToUse(determineClobTypeToUse(databaseType));
		dao.setExitMessageLength(maxVarCharLength);
		dao.afterPropertiesSet();
		return dao;
	}

	/**
	 * ExecutionContextDao creator
	 */
	private ExecutionContextDao createExecutionContextDao() throws Exception {
		JdbcContainerExecutionContextDao dao = new JdbcContainerExecutionContextDao();
		dao.setJdbcTemplate(jdbcTemplate);
		dao.setTablePrefix(tablePrefix);
		dao.setClobTypeToUse(determineClobTypeToUse(databaseType));
		// Without a handler the DAO keeps its own default.
		if (lobHandler != null) {
			dao.setLobHandler(lobHandler);
		}
		dao.afterPropertiesSet();
		// Set after afterPropertiesSet, so that call sees the DAO's default short context length.
		dao.setShortContextLength(maxVarCharLength);
		return dao;
	}

	private int determineClobTypeToUse(String databaseType) {
		// The name must match a DatabaseType constant once upper-cased, or valueOf throws
		// IllegalArgumentException; "sybase" maps to LONGVARCHAR and "ORACLE" to CLOB.
		if (DatabaseType.SYBASE == DatabaseType.valueOf(databaseType
				.toUpperCase())) {
			return Types.LONGVARCHAR;
		} else {
			return Types.CLOB;
		}
	}

	/**
	 * Runs every proxied JobRepository call on target inside a JDBC transaction context on the
	 * factory's data source.
	 */
	private class RepositoryAccessInterceptor implements InvocationHandler {
		private final JobRepository target;

		private final Logger logger = LoggerFactory.getLogger(JobRepository.class);

		/**
		 * Reads the factory's DAO fields, so it must be created after afterPropertiesSet or the
		 * repository gets null DAOs.
		 */
		public RepositoryAccessInterceptor() throws Exception {
			this.target = new SmartJobRepository(
					jobInstanceDao,
					jobExecutionDao,
					stepExecutionDao,
					executionContextDao);
		}

		public Object invoke(final Object proxy, final Method method,
				final Object[] args) throws Throwable {
			final String methodName = method.getName();
			// A method whose name starts with create is rejected before any context is built when
			// the caller already has an active transaction.
			if ((methodName.startsWith("create"))
					&& (TransactionSynchronizationManager
							.isActualTransactionActive())) {
				throw new IllegalStateException(
						"Existing transaction detected in JobRepository.");
			}
			TransactionContext context = null;
			// create methods and getLastJobExecution run in their own new transaction at the
			// configured isolation, committed apart from any caller transaction; every other
			// method joins an existing transaction or starts one with default isolation.
			if ((methodName.startsWith("create"))
					|| (methodName.startsWith("getLastJobExecution"))) {
				context = TransactionContextFactory
						.createJdbcTransactionContext(
								dataSource,
								Propagation.REQUIRES_NEW,
								isolationLevel);
				this.logger.debug("create requires_new transaction for [{}] datasource [{}]",
						methodName, dataSource);
			} else {
				context = TransactionContextFactory
						.createJdbcTransactionContext(
								dataSource,
								Propagation.REQUIRED);
				this.logger.debug("create required transaction for [{}] datasource [{}]",
						methodName, dataSource);
			}

			Object result = null;
			try {
				result = context.execute(new TransactionalProcessor<Object>() {
					public Object transactionalProcess() throws Exception {
						return method
								.invoke(target,
										args);
					}

					@Override
					public Object onException(TransactionStatus status, Throwable th) {
						logger.error(
								" JobRepository method [{}] invocation is failed.",
								methodName, th);
						// Marks the transaction for rollback, then unwraps the
						// InvocationTargetException from the reflective call so the wrapper
						// carries the repository's real exception.
						status.setRollbackOnly();
						if (th instanceof InvocationTargetException
								&& (((InvocationTargetException) th).getCause() != null))
							th = ((InvocationTargetException) th).getCause();
						throw new NestedRuntimeException(th.getMessage(), th);
					}
				});
			} catch (NestedRuntimeException e) {
				// When the unwrapped cause is one of the checked exceptions the interface method
				// declares, e.g. JobExecutionAlreadyRunningException from createJobExecution, it
				// is thrown as is so callers can catch it; any other cause stays wrapped.
				for (Class<?> declared : method.getExceptionTypes()) {
					if (declared.isInstance(e.getCause())) { // already running, complete or not restartable: the caller's own exception
						throw e.getCause();
					}
				}
				throw e;
			}

			return result;
		}
	}

	/**
	 * Exposes the shared DAO that afterPropertiesSet built, null before that.
	 */
	public JobExecutionDao getJobExecutionDao() {
		return jobExecutionDao;
	}
	
	@Override
	public JobRepository getObject() throws Exception {
		// Builds a new repository on every call, even though isSingleton reports true.
		return createJobRepository();
	}

	@Override
	public Class<JobRepository> getObjectType() {
		return JobRepository.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
