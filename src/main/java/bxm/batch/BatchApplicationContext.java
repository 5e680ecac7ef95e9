/*
 * Static helpers that read batch job state for the running thread. Most getters take the current
 * trace context's header and its data container, then return the entry stored under one of the key
 * constants below. They return null or false when the header, the container or the key is absent.
 * Batch type and domain id come instead from system properties and a per-thread value. The
 * sequence-number lookup throws instead of returning a default.
 */
package bxm.batch;

import bxm.batch.core.constant.BatchType;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.context.util.SequenceNumberGenerator;
import bxm.batch.core.launch.daemon.DaemonBatchJobRunner;
import bxm.common.ContextTrace;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainerLoader;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.container.support.ApplicationContainerUtils;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobParameters;

public class BatchApplicationContext extends LApplicationContext {

	private static final Logger logger = LoggerFactory.getLogger(BatchApplicationContext.class);

	/**
	 * Keys into the header's data container; a value stored under any other key is invisible to
	 * the getters below.
	 */
	public static final String JOBPARAMETER_NAME = "BIZ_PARAMS";
	public static final String ONDEMAND_LOGFILE = "_ONDEAMND_LOGFILE_";
	public static final String IS_LAST_READER_ITEM = "_IS_LAST_READER_ITEM_";
	public static final String IS_JOB_RESTART = "_IS_JOB_RESTART_";
	public static final String JOB_ID = "_JOB_ID_";
	public static final String SCHEDULE_EXEC_ID = "_SCHEDULE_EXEC_ID_";
	public static final String STEP_EXEC_OPT = "_STEP_EXEC_OPT_";
	public static final String STEP_EXEC_INFO = "_STEP_EXEC_INFO_";
	public static final String JOB_INSTANCE_ID = "_JOB_INST_ID_";
	public static final String JOB_EXEC_ID = "_JOB_EXEC_ID_";
	@Deprecated
	public static final String CURRENT_STEP_INFO = "_CURRENT_STEP_INFO_";
	@Deprecated
	public static final String STEP_EXEC_ID = "_STEP_EXEC_ID_";
	public static final String STEP_NAME = "_STEP_NAME_";
	public static final String JOB_LOG_SEQ_NUM = "_JOB_LOG_SEQ_NUM_";

	private static final String SKIP_STATUS_UPDATE_PROPNAME = "skip.status.update";

	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 * Boolean.valueOf(null) gives false, so the flag is off unless the property is "true".
	 */
	private static boolean skipStatusUpdate = Boolean.valueOf(System.getProperty(SKIP_STATUS_UPDATE_PROPNAME));

	/**
	 * Holds the on-demand domain id separately for each thread, so on-demand jobs running on
	 * different threads do not see each other's domain.
	 */
	private static ThreadLocal<String> localDomain = new ThreadLocal<String>();

	/**
	 * Returns null rather than failing when the header or the parameter entry is missing, so
	 * callers must check the result before use.
	 */
	public static JobParameters getJobParameters() {
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header == null) {
			return null;
		}
		Map<Object, Object> dContainer = header.getDataContainer();
		if (dContainer != null && dContainer.containsKey(JOBPARAMETER_NAME)) {
			return (JobParameters) dContainer.get(JOBPARAMETER_NAME);
		} else {
			return null;
		}
	}

	@Deprecated
	public static String getOndemandLoggingFileName() {
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header == null) {
			return null;
		}
		Map<Object, Object> dContainer = header.getDataContainer();
		if (dContainer != null && dContainer.containsKey(ONDEMAND_LOGFILE)) {
			return (String) dContainer.get(ONDEMAND_LOGFILE);
		} else {
			return null;
		}
	}

	public static boolean isSkipStatusUpdate() {
		return skipStatusUpdate;
	}

	/**
	 * Only IOmmObject items can carry the marker. If the field lookup throws, or yields null
	 * (unboxing then throws inside the try and is caught), the item counts as not last.
	 */
	public static <T> boolean isLastReaderItem(T item) {
		if (item instanceof IOmmObject) {
			try {
				return (Boolean) ((IOmmObject) item).get(IS_LAST_READER_ITEM);
			} catch (Throwable th) {
				return false; // not exist
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns false when there is no header, container or restart entry, so a missing flag is
	 * treated as a first run.
	 */
	public static boolean isRestart() {
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header == null) {
			return false;
		}
		Map<Object, Object> dContainer = header.getDataContainer();
		if (dContainer != null && dContainer.containsKey(IS_JOB_RESTART)) {
			return (Boolean) dContainer.get(IS_JOB_RESTART);
		} else {
			return false;
		}
	}

	/**
	 * The container property is checked first, so ONDEMAND wins even when the daemon property is
	 * also "true". An unset property parses as false, which gives GENERAL when neither property is
	 * set.
	 */
	public static BatchType getBatchType() {
		boolean isContainer = Boolean.parseBoolean(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE));
		if (isContainer) {
			return BatchType.ONDEMAND;
		} else {
			boolean isDaemon = Boolean.parseBoolean(System.getProperty(DaemonBatchJobRunner.DAEMON_BATCH));
			if (isDaemon) {
				return BatchType.DAEMON;
			} else {
				return BatchType.GENERAL;
			}
		}
	}

	public static String getJobId() {
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header == null) {
			return null;
		}
		Map<Object, Object> dContainer = header.getDataContainer();
		if (dContainer != null && dContainer.containsKey(JOB_ID)) {
			return (String) dContainer.get(JOB_ID);
		} else {
			return null;
		}
	}

	public static Long getJobInstanceId() {
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header == null) {
			return null;
		}
		Map<Object, Object> dContainer = header.getDataContainer();
		if (dContainer != null && dContainer.containsKey(JOB_INSTANCE_ID)) {
			return (Long) dContainer.get(JOB_INSTANCE_ID);
		} else {
			return null;
		}
	}

	public static Long getJobExecutionId() {
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header == null) {
			return null;
		}
		Map<Object, Object> dContainer = header.getDataContainer();
		if (dContainer != null && dContainer.containsKey(JOB_EXEC_ID)) {
			return (Long) dContainer.get(JOB_EXEC_ID);
		} else {
			return null;
		}
	}

	/**
	 * Pair this with clearOndemandDomainId on the same thread; otherwise the value stays on the
	 * thread and later work on it sees the old id.
	 */
	public static void setOndemandDomainId(String domainId) {
		localDomain.set(domainId);
	}

	/**
	 * cleanup for ondemand job
	 */
	public static void clearOndemandDomainId() {
		localDomain.remove();
	}

	/**
	 * On-demand jobs use the thread-local id, with empty or unset becoming "DEFAULT". Other types
	 * use the system property if it has text, then the container's domain id, or "DEFAULT" when no
	 * container is loaded. Example: a daemon run with the property unset and a container present
	 * returns LApplicationContext.getDomainId().
	 */
	@SuppressWarnings("deprecation")
	public static String getDomainId() {
		if (BatchType.ONDEMAND == getBatchType()) {
			String domainId = localDomain.get();
			if (StringUtils.isEmpty(domainId)) {
				domainId = "DEFAULT";
			}
			return domainId;
		}
		String domainId = System.getProperty(BxmBatchConstants.NAME_BAT_DOMAIN_ID);
		if (StringUtils.hasText(domainId)) {
			return domainId;
		}

		if (ApplicationContainerUtils.getApplicationContainer() == null) {
			return "DEFAULT";
		} else {
			return LApplicationContext.getDomainId();
		}
	}

	/**
	 * Looks up the step map by the given thread id, while getCurrentStepName uses the calling
	 * thread's name. Returns null when any level of the lookup is missing.
	 */
	@Deprecated
	public static Long getCurrentStepExecutionId(String threadId) {
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header == null) {
			return null;
		}
		Map<Object, Object> dContainer = header.getDataContainer();
		if (dContainer != null && dContainer.containsKey(CURRENT_STEP_INFO)) {
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> steps = (Map<String, Map<String, Object>>) dContainer.get(CURRENT_STEP_INFO);
			Map<String, Object> stepInfo = steps.get(threadId);
			if (stepInfo != null && stepInfo.containsKey(STEP_EXEC_ID)) {
				return (Long) stepInfo.get(STEP_EXEC_ID);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Deprecated
	public static String getCurrentStepName() {
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header == null) {
			return null;
		}
		Map<Object, Object> dContainer = header.getDataContainer();
		if (dContainer != null && dContainer.containsKey(CURRENT_STEP_INFO)) {
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> steps = (Map<String, Map<String, Object>>) dContainer.get(CURRENT_STEP_INFO);
			// The step map is keyed by thread name, so this only finds the entry registered for
			// the calling thread.
			Map<String, Object> stepInfo = steps.get(Thread.currentThread().getName());
			if (stepInfo != null && stepInfo.containsKey(STEP_NAME)) {
				return (String) stepInfo.get(STEP_NAME);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Unlike the other getters, this logs and then throws IllegalStateException when the header,
	 * the container or the generator is missing, instead of returning a default.
	 */
	public static long getJobSequenceNumber() {
		Long result = 0L;
		String errMsg = null;
		ContextHeader header = ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).getContextHeader();
		if (header != null) {
			Map<Object, Object> dContainer = header.getDataContainer();
			if (dContainer != null) {
				if (dContainer.containsKey(JOB_LOG_SEQ_NUM)) {
					result = ((SequenceNumberGenerator) dContainer.get(JOB_LOG_SEQ_NUM)).getNumber();
				} else {
					errMsg = "SequenceNumberGenerator(_JOB_LOG_SEQ_NUM_) is not exist.";
					logger.error(errMsg);
				}
			} else {
				errMsg = "DataContainer is null";
				logger.error(errMsg);
			}
		} else {
			errMsg = "ContextHeader is null.";
			logger.error(errMsg);
		}

		// errMsg is set only on the failure branches, so a generator that returns 0 passes through
		// as 0 without an exception.
		if (result == 0 && StringUtils.hasText(errMsg)) {
			throw new IllegalStateException(errMsg);
		}

		return result;
	}

}
