/*
 * Creates the batch runtime's pluggable parts by class name. Each getter picks a class name from
 * the shared container's batch context, or for the executor and simple flow from a system
 * property. When that name is empty it falls back to a fixed default class, then builds a new
 * instance through the current thread's context class loader. Only getApplicationContainer fills
 * the static container lazily. The other getters that need the container therefore return null, or
 * 100 for the commit interval, unless that method or setApplicationContainer ran first.
 */
package bxm.batch.core.container;

import bxm.batch.core.context.BatchContextPostProcessor;
import bxm.batch.core.context.BatchContextPreProcessor;
import bxm.batch.core.context.BatchPostProcessor;
import bxm.batch.core.context.BatchPreProcessor;
import bxm.batch.core.context.JobExecutor;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.context.control.BatchGroupCheckProcessor;
import bxm.batch.core.job.flow.support.AbstractSimpleFlow;
import bxm.batch.core.job.flow.support.ManagedSimpleFlow;
import bxm.common.instance.config.BatchContextType;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.StepExecutionListener;

public class BatchApplicationContainer {
	
	private static final Logger logger = LoggerFactory.getLogger(BatchApplicationContainer.class);
	/**
	 * System property whose non-empty value replaces the default job executor class named below.
	 */
	private static final String JOB_EXECUTOR_PROP_NAME = "batch.context.executor";
	private static final String JOB_EXECUTOR_CLASS_NAME = "bxm.batch.core.context.BatchJobExecutor";
	private static final String BATCH_PRE_PTOCESSOR_CLASS_NAME = "bxm.batch.core.context.SimpleBatchPreProcessor";
	private static final String BATCH_CTX_PRE_PROCESSOR_CLASS_NAME = "bxm.batch.core.context.SimpleBatchContextPreProcessor";
	private static final String BATCH_POST_PTOCESSOR_CLASS_NAME = "bxm.batch.core.context.SimpleBatchPostProcessor";
	private static final String BATCH_CTX_POST_PROCESSOR_CLASS_NAME = "bxm.batch.core.context.SimpleBatchContextPostProcessor";
	private static final String BATCH_CONTROL_PARAMETER_CLASS_NAME = "bxm.batch.core.context.control.SimpleBatchControlParameter";
	private static final String DAEMON_CONTROL_PARAMETER_CLASS_NAME = "bxm.batch.core.context.control.SimpleDaemonControlParameters";
	private static final String BATCH_GROUP_CHECK_CLASS_NAME = "bxm.batch.core.context.control.SimpleBatchGroupCheckProcessor";
	/**
	 * System property read by getSimpleFlow; unlike most other names here, it does not come from
	 * the batch context.
	 */
	private static final String BATCH_SIMPLE_FLOW_PROP_NAME = "batch.simple.flow";
	private static final String BATCH_SIMPLE_FLOW_CLASS_NAME = ManagedSimpleFlow.class.getName();

    /**
     * Shared by all static getters; it stays null until getApplicationContainer loads it or
     * setApplicationContainer assigns it.
     */
    private static ApplicationContainer container;

    /**
     * On the first call this fetches the current container from the loader and caches it. Later
     * calls return the cached object until setApplicationContainer replaces it.
     */
    public static ApplicationContainer getApplicationContainer() {
    	if(container == null) {
    		container = ApplicationContainerLoader.getCurrentApplicationContainer();
    	}
        return container;
    }
    
    /**
     * Replaces the cached container; assigning null makes the next getApplicationContainer call
     * fetch from the loader again.
     */
    public static void setApplicationContainer(ApplicationContainer container) {
    	BatchApplicationContainer.container = container;
    }
    
    public static JobExecutor getJobExecutor() 
    		throws	InstantiationException, 
    				IllegalAccessException, 
    				ClassNotFoundException {
    	
    	// With no batch.context.executor value, BatchJobExecutor is chosen; any other value is
    	// used as the class name.
    	String jobExecutorClassName = (StringUtils.isEmpty(System.getProperty(JOB_EXECUTOR_PROP_NAME))) ? JOB_EXECUTOR_CLASS_NAME : System.getProperty(JOB_EXECUTOR_PROP_NAME);
    	// No container is needed here. A new instance is made on every call, the class needs an
    	// accessible no-argument constructor, and a class that is not a JobExecutor fails the cast
    	// with ClassCastException.
    	return (JobExecutor) Thread.currentThread().getContextClassLoader().loadClass(jobExecutorClassName).newInstance();
    }

    public static BatchPreProcessor getPreProcessor() 
    		throws	InstantiationException, 
    				IllegalAccessException, 
    				ClassNotFoundException {
    	// This reads the static field directly instead of calling getApplicationContainer, so it
    	// logs and returns null unless the container was loaded or set earlier.
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		return null;
    	}

    	// The pre-processor configured in the batch context wins; an empty name selects
    	// SimpleBatchPreProcessor.
    	String preProcessorName = (StringUtils.isEmpty(container.getBatchContext().getBatchPreProcessorName())) ? BATCH_PRE_PTOCESSOR_CLASS_NAME : container.getBatchContext().getBatchPreProcessorName();
    	return (BatchPreProcessor) Thread.currentThread().getContextClassLoader().loadClass(preProcessorName).newInstance();
    }

    public static BatchContextPreProcessor getContextPreProcessor() 
    		throws	InstantiationException, 
    				IllegalAccessException, 
    				ClassNotFoundException {
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		return null;
    	}
    	
    	// Same pattern as getPreProcessor, but for the context-level pre-processor, defaulting to
    	// SimpleBatchContextPreProcessor.
    	String contextPreProcessorName = (StringUtils.isEmpty(container.getBatchContext().getBatchContextPreProcessorName())) ? 
    			BATCH_CTX_PRE_PROCESSOR_CLASS_NAME : container.getBatchContext().getBatchContextPreProcessorName();
    	return (BatchContextPreProcessor) Thread.currentThread().getContextClassLoader().loadClass(contextPreProcessorName).newInstance();
    }

    public static BatchPostProcessor getPostProcessor() 
    		throws	InstantiationException, 
    				IllegalAccessException, 
    				ClassNotFoundException {
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		return null;
    	}
    	
    	String postProcessorName = (StringUtils.isEmpty(container.getBatchContext().getBatchPostProcessorName())) ? 
    			BATCH_POST_PTOCESSOR_CLASS_NAME : container.getBatchContext().getBatchPostProcessorName();
    	return (BatchPostProcessor) Thread.currentThread().getContextClassLoader().loadClass(postProcessorName).newInstance();
    }

    public static BatchContextPostProcessor getContextPostProcessor() 
    		throws	InstantiationException, 
    				IllegalAccessException, 
    				ClassNotFoundException {
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		return null;
    	}
    	
    	// The context post-processor name comes from the batch context, with
    	// SimpleBatchContextPostProcessor as the fallback.
    	String contextPostProcessorName = (StringUtils.isEmpty(container.getBatchContext().getBatchContextPostProcessprName())) ? 
    			BATCH_CTX_POST_PROCESSOR_CLASS_NAME : container.getBatchContext().getBatchContextPostProcessprName();
    	return (BatchContextPostProcessor) Thread.currentThread().getContextClassLoader().loadClass(contextPostProcessorName).newInstance();
    }
    
    public static BasicBatchControlParameters getBatchControlParameters() 
    		throws	InstantiationException,
    				IllegalAccessException,
    				ClassNotFoundException {
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		return null;
    	}

    	// Control parameters for ordinary jobs come from getBatchControlParamName, defaulting to
    	// SimpleBatchControlParameter.
    	String controlParameter = (StringUtils.isEmpty(container.getBatchContext().getBatchControlParamName())) ? 
    			BATCH_CONTROL_PARAMETER_CLASS_NAME : container.getBatchContext().getBatchControlParamName();
    	return (BasicBatchControlParameters) Thread.currentThread().getContextClassLoader().loadClass(controlParameter).newInstance();
    }
    
    public static BasicBatchControlParameters getDaemonControlParameters() 
    		throws	InstantiationException,
    				IllegalAccessException,
    				ClassNotFoundException {
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		return null;
    	}

    	// Daemon jobs use their own configured class, but the result has the same
    	// BasicBatchControlParameters type as the ordinary job parameters.
    	String controlParameter = (StringUtils.isEmpty(container.getBatchContext().getDaemonControlParamName())) ? 
    			DAEMON_CONTROL_PARAMETER_CLASS_NAME : container.getBatchContext().getDaemonControlParamName();
    	return (BasicBatchControlParameters) Thread.currentThread().getContextClassLoader().loadClass(controlParameter).newInstance();
    }
    
    public static BatchGroupCheckProcessor getBatchGroupCheckProcessor() 
			throws	InstantiationException,
    				IllegalAccessException,
    				ClassNotFoundException {
		if(container == null) {
			logger.error("ApplicationContainer is null.");
    		return null;
    	}
		
		// The group check class name is taken from getBatchGroupName, falling back to
		// SimpleBatchGroupCheckProcessor.
		String batchGroupCheckName = (StringUtils.isEmpty(container.getBatchContext().getBatchGroupName())) ? 
				BATCH_GROUP_CHECK_CLASS_NAME : container.getBatchContext().getBatchGroupName();
		return (BatchGroupCheckProcessor) Thread.currentThread().getContextClassLoader().loadClass(batchGroupCheckName).newInstance();
    }
    
    public static AbstractSimpleFlow getSimpleFlow()
    		throws	InstantiationException,
    				IllegalAccessException,
    				ClassNotFoundException {
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		return null;
    	}
    	
    	// It still requires a container, yet the flow class comes from the batch.simple.flow
    	// system property and defaults to ManagedSimpleFlow.
    	String batchSimpleFlow = (StringUtils.isEmpty(System.getProperty(BATCH_SIMPLE_FLOW_PROP_NAME))) ? 
    			BATCH_SIMPLE_FLOW_CLASS_NAME : System.getProperty(BATCH_SIMPLE_FLOW_PROP_NAME);
    	return (AbstractSimpleFlow) Thread.currentThread().getContextClassLoader().loadClass(batchSimpleFlow).newInstance();
    }
    
    public static List<JobExecutionListener> getBatchJobListener() 
    		throws	InstantiationException,
    				IllegalAccessException,
    				ClassNotFoundException {
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		return null;
    	}
    	
    	// When no job listeners are configured, the result is null rather than an empty list, so
    	// callers must handle null.
    	if(container.getBatchContext().getJobListeners() == null)
    		return null;

		List<JobExecutionListener> jobExecutionListeners = new ArrayList<JobExecutionListener>();

		// Listeners are created in configured order. The first class that fails to load,
		// instantiate or cast throws, and no partial list is returned.
		for (BatchContextType.JobListener jobListener : container.getBatchContext().getJobListeners()) {
			JobExecutionListener jobExecutionListener = (JobExecutionListener) Thread.currentThread().getContextClassLoader().loadClass(jobListener.getClassname()).newInstance();
			jobExecutionListeners.add(jobExecutionListener);
		}
		return jobExecutionListeners;
    }
    
    public static List<StepExecutionListener> getBatchStepListener() 
    		throws	InstantiationException,
    				IllegalAccessException,
    				ClassNotFoundException {
    	// Unlike getBatchJobListener, this returns null without logging when the container is
    	// absent.
    	if(container == null) 
    		return null;

    	// As with job listeners, an absent step listener configuration yields null, not an empty
    	// list.
    	if(container.getBatchContext().getStepListeners() == null)
    		return null;

		List<StepExecutionListener> stepExecutionListeners = new ArrayList<StepExecutionListener>();

		for (BatchContextType.StepListener stepListener : container.getBatchContext().getStepListeners()) {
			StepExecutionListener stepExecutionListener = (StepExecutionListener) Thread.currentThread().getContextClassLoader().loadClass(stepListener.getClassname()).newInstance();
			stepExecutionListeners.add(stepExecutionListener);
		}
		return stepExecutionListeners;
    }
    
    public static int getDefaultCommitInterval() {
    	if(container == null) {
    		logger.error("ApplicationContainer is null.");
    		// Without a container the interval is a fixed 100. Otherwise the batch context's
    		// configured value is returned unchanged.
    		return 100;
    	}
    	
    	return 	container.getBatchContext().getCommitInterval();
    }

}
