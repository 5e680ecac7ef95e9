/*
 * Runs one batch job from the command line in a new stand-alone container. main splits the
 * arguments into options (leading "-") and positionals, and start builds the container, deploys
 * the application found at appLocation and runs the job through the container's job executor under
 * a trace context that carries the job parameters. initializeContext fills the fields container,
 * jobRepository, jobLocator and launcher, which start, runBatchCommand and clear then use, so it
 * has to run first. The finally of start unregisters the jobs, restores the thread's class loader
 * and releases the container.
 */
package bxm.batch.core.launch.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.configuration.JobLocator;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.converter.DefaultJobParametersConverter;
import org.springframework.batch.core.converter.JobParametersConverter;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.launch.support.ExitCodeMapper;
import org.springframework.batch.core.launch.support.JvmSystemExiter;
import org.springframework.batch.core.launch.support.SimpleJvmExitCodeMapper;
import org.springframework.batch.core.launch.support.SystemExiter;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.beans.factory.xml.DefaultDocumentLoader;
import org.springframework.beans.factory.xml.PluggableSchemaResolver;
import org.springframework.util.xml.SimpleSaxErrorHandler;
import org.springframework.util.xml.XmlValidationModeDetector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import bxm.app.Application;
import bxm.app.LightweightApplicationContext;
import bxm.batch.BatchApplicationContext;
import bxm.batch.core.SmartStepExecution;
import bxm.batch.core.configuration.support.ReferenceApplicationJobFactory;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.util.BatchContextUtil;
import bxm.batch.core.context.util.JobParametersUtil;
import bxm.batch.core.repository.support.JobRepositoryFactory;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.container.FrameworkInstanceApplicationContainer;
import bxm.container.JobRunner;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.SpringLightweightApplicationContext;
import bxm.instance.CommandResponse;
import bxm.instance.InvalidCommandException;
import bxm.instance.support.BasePackageFilter;
import bxm.request.ContextHeader;

/**
 * 일반(일회성) 배치 실행기.
 * <pre>
 * java [-Dconfig-location=...] bxm.batch.core.launch.support.CommandLineJobRunner appLocation applicationName jobIdentifier [name=value ...]
 * </pre>
 * 종료 코드: 0 COMPLETED, 1 실패, 2 Job 없음.
 */
public class CommandLineJobRunner implements JobRunner {

	private static final Logger logger = LoggerFactory.getLogger(CommandLineJobRunner.class);

	public static final String JOBS_SUFFIX_NAME = ".xml";

	public static final String BATCH_SCHEMA_MAPPINGS_LOCATION = "META-INF/batch.schemas";

	private static final String BATCHEX_NAMESPACE = "http://www.es-code.com/schema/batchex";

	/**
	 * Static, so presetSystemExiter changes the exiter for every runner in the JVM; the default
	 * JvmSystemExiter ends the JVM.
	 */
	private static SystemExiter systemExiter = new JvmSystemExiter();

	private ExitCodeMapper exitCodeMapper = new SimpleJvmExitCodeMapper();

	private JobParametersConverter jobParametersConverter = new DefaultJobParametersConverter();

	private ApplicationContainer container;

	private SyncJobLauncher launcher;

	private JobLocator jobLocator;

	private JobRepository jobRepository;

	/**
	 * Names registered into the JobRegistry by initializeContext; clear unregisters exactly these.
	 */
	private List<String> jobNames = new ArrayList<String>();

	public static void main(String[] args) {
		// Any argument starting with "-" is taken as an option wherever it stands; the rest keep
		// their order as positionals.
		Set<String> opts = new LinkedHashSet<String>();
		List<String> positionals = new ArrayList<String>();
		for (String arg : args) {
			if (arg.startsWith("-")) {
				opts.add(arg);
			} else {
				positionals.add(arg);
			}
		}
		CommandLineJobRunner runner = new CommandLineJobRunner();
		// Fewer than three positionals, e.g. "/apps/batch myApp", exits with 1 before any
		// container is built.
		if (positionals.size() < 3) {
			logger.error("At least 3 arguments are required : Application Home, Application Name, Job Identifier.");
			System.err.println("Usage: CommandLineJobRunner appLocation applicationName jobIdentifier [name=value ...]");
			runner.exit(1);
			return;
		}
		// Everything after the third positional is a job parameter: "/apps/batch myApp jobA
		// count=10 mode=A" gives [count=10, mode=A].
		List<String> params = positionals.subList(3, positionals.size());
		int result = runner.start(positionals.get(0), positionals.get(1), positionals.get(2), params.toArray(new String[params.size()]), opts);
		runner.exit(result);
	}

	/**
	 * 테스트에서 JVM 종료 대신 쓸 SystemExiter
	 */
	public static void presetSystemExiter(SystemExiter exiter) {
		systemExiter = exiter;
	}

	public void exit(int status) {
		systemExiter.exit(status);
	}

	int start(String applicationLocation, String applicationName, String jobIdentifier, String[] parameters, Set<String> opts) {
		// initializeContext switches the thread to the application's class loader, so the caller's
		// loader is kept here and put back in finally.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			Application application = initializeContext(applicationLocation, applicationName, jobIdentifier);

			Properties paramProperties = StringUtils.splitArrayElementsIntoProperties(parameters, "=");
			// paramProperties may be null, so it is checked before @TargetStep is read; a
			// non-blank @TargetStep adds a fresh random generatedUUID property.
			if (paramProperties != null && StringUtils.hasText(paramProperties.getProperty("@TargetStep"))) {
				paramProperties.put("generatedUUID", SystemUtils.generateRandomUUID());
			}
			// Entry 0 of the list becomes the job parameters; entry 1 holds the excepted ones that
			// go to the header under BIZ_EXCEPT_PARAMS.
			List<String> exceptKeys = JobParametersUtil.getExceptKyes(paramProperties);
			List<JobParameters> jobParametersList = JobParametersUtil.loadJobParameters(paramProperties, exceptKeys, jobParametersConverter);
			JobParameters jobParameters = jobParametersList.get(0);
			// Parameters were given but neither list got any, so none parsed as name=value; this
			// exits with FAILED (1), and the container already built is still released in finally.
			if (parameters.length != 0 && jobParameters.isEmpty() && jobParametersList.get(1).isEmpty()) {
				logger.error("Invalid Job Parameters {}, If parameters are provided they should be in the form name = value (no whitespace).", Arrays.asList(parameters));
				return exitCodeMapper.intValue(ExitStatus.FAILED.getExitCode());
			}

			// Only jobs whose name equals jobIdentifier were registered, so any other identifier
			// throws NoSuchJobException and ends with exit code 2.
			Job job = jobLocator.getJob(jobIdentifier);

			// Loaded through the context class loader, which initializeContext has set to the
			// application's loader.
			ContextHeader header = (ContextHeader) Thread.currentThread().getContextClassLoader().loadClass(container.getRequestHeaderClassName()).newInstance();
			header.getDataContainer().put(BatchApplicationContext.JOBPARAMETER_NAME, jobParameters);
			header.getDataContainer().put(JobParametersUtil.BIZ_EXCEPT_PARAMS, jobParametersList.get(1));
			ServiceTraceContextImpl traceContext = new ServiceTraceContextImpl(SystemUtils.generateGUID(), applicationName, job.getName(), job.getName(),
					application.getLogLevel(), "batch", "localhost", ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L, container.getNodeName(),
					container.getContainerName(), container.getContextName(), container.getSystemMode());
			traceContext.setContextHeader(header);
			traceContext.setMessageSource(container.getMessageSource());
			// The trace context is set on this thread before jobExecute so that the job runs with
			// the header carrying its parameters.
			ContextTrace.setLocalContext(traceContext);

			// SCHEDULE_EXEC_ID comes from the environment and is null when unset; the exit status
			// of the finished execution is mapped, so COMPLETED gives 0 and FAILED gives 1.
			JobExecution jobExecution = BatchApplicationContainer.getJobExecutor().jobExecute(launcher, container, application, job, jobParameters,
					BatchType.GENERAL, true, null, System.getenv("SCHEDULE_EXEC_ID"));
			return exitCodeMapper.intValue(jobExecution.getExitStatus().getExitCode());
		} catch (NoSuchJobException e) {
			logger.error("Job Terminated in error: " + e.getMessage(), e);
			return exitCodeMapper.intValue(ExitCodeMapper.NO_SUCH_JOB);
		} catch (Throwable th) {
			logger.error("Job Terminated in error: " + th.getMessage(), th);
			return exitCodeMapper.intValue(ExitStatus.FAILED.getExitCode());
		} finally {
			// clear runs first and does nothing when initializeContext failed before registering a
			// job, so jobLocator is never touched while still null.
			clear();
			BatchContextUtil.destoryContext();
			Thread.currentThread().setContextClassLoader(classLoader);
			// container stays null when the container could not be created, and then there is
			// nothing to release.
			if (container != null) {
				new ApplicationContainerLoader().releaseApplicationContainer(container.getName());
			}
		}
	}

	/**
	 * 컨테이너를 만들고 어플리케이션을 배포한 뒤, 그 어플리케이션의 Job 을 JobLocator 에 등록한다.
	 */
	private Application initializeContext(String applicationLocation, String applicationName, String jobIdentifier) throws Exception {
		// Set before the container is created, which happens below.
		System.setProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH, "true");
		System.setProperty(ApplicationContainerLoader.BATCH_JOB_IDENTIFIER, jobIdentifier);

		String configLoc = System.getProperty("config-location");
		// Without -Dconfig-location the default is classpath:config/bxm-batch.xml; a "classpath:"
		// value is resolved by the class loader, anything else must parse as a URL (for example
		// file:/opt/conf/bxm-batch.xml), and a plain path throws MalformedURLException and exits
		// with 1.
		configLoc = StringUtils.hasText(configLoc) ? configLoc : "classpath:config/bxm-batch.xml";
		URL configLocation = configLoc.startsWith("classpath:") ? CommandLineJobRunner.class.getClassLoader().getResource(configLoc.substring("classpath:".length()))
				: new URL(configLoc);
		logger.debug("batch config location : [{}].", configLocation);

		container = ApplicationContainerLoader.createStandAloneApplicationContainer(configLocation, null, jobIdentifier);
		BatchApplicationContainer.setApplicationContainer(container);
		// The runner passes itself to the container's management; runBatchCommand is how this
		// runner acts on its running execution.
		container.startManagement(new HashMap<String, String>(), this);

		File appLocation = new File(applicationLocation);
		// A missing configuration is reported as NoSuchJobException, giving exit code 2 rather
		// than 1.
		InputStream jobConf = findJobConfiguration(appLocation, jobIdentifier);
		if (jobConf == null) {
			throw new NoSuchJobException("No Job configuration with the name [" + jobIdentifier + "] was registered.");
		}
		Set<BasePackageFilter> basePackages = null;
		boolean withDependon = false;
		try {
			// Parsed namespace-aware with XSD validation, resolving schemas through
			// META-INF/batch.schemas.
			Element beans = new DefaultDocumentLoader().loadDocument(new InputSource(jobConf),
					new PluggableSchemaResolver(Thread.currentThread().getContextClassLoader(), BATCH_SCHEMA_MAPPINGS_LOCATION), new SimpleSaxErrorHandler(LogFactory.getLog(CommandLineJobRunner.class)),
					XmlValidationModeDetector.VALIDATION_XSD, true).getDocumentElement();
			NodeList components = beans.getElementsByTagNameNS(BATCHEX_NAMESPACE, "job-component");
			// Only the first job-component is read; with-dependon is true only for the text "true"
			// in any case, and basePackages stays null when the element is absent.
			if (components.getLength() > 0) {
				Element component = (Element) components.item(0);
				withDependon = Boolean.valueOf(component.getAttribute("with-dependon"));
				NodeList packages = component.getElementsByTagNameNS(BATCHEX_NAMESPACE, "base-package");
				basePackages = new LinkedHashSet<BasePackageFilter>();
				for (int i = 0; i < packages.getLength(); i++) {
					Element basePackageElement = (Element) packages.item(i);
					// Each base-package becomes one filter holding the name patterns of its
					// include and exclude children.
					BasePackageFilter basePackage = new BasePackageFilter(basePackageElement.getAttribute("name"));
					NodeList includes = basePackageElement.getElementsByTagNameNS(BATCHEX_NAMESPACE, "include");
					for (int j = 0; j < includes.getLength(); j++) {
						basePackage.addIncludeClassNamePattern(((Element) includes.item(j)).getAttribute("name"));
					}
					NodeList excludes = basePackageElement.getElementsByTagNameNS(BATCHEX_NAMESPACE, "exclude");
					for (int j = 0; j < excludes.getLength(); j++) {
						basePackage.addExcludeClassNamePattern(((Element) excludes.item(j)).getAttribute("name"));
					}
					basePackages.add(basePackage);
				}
			}
		} finally {
			// Closes the file stream or, for a .par, the whole JarInputStream.
			jobConf.close();
		}
		logger.info("component packages is [{}/{}].", basePackages, withDependon);

		FrameworkInstanceApplicationContainer frameworkContainer = (FrameworkInstanceApplicationContainer) container;
		File appRoot = frameworkContainer.getApplicationHome();
		// Without an application home the parent directory of appLocation is used, e.g.
		// /apps/batch for /apps/batch/myApp.par.
		if (appRoot == null) {
			appRoot = appLocation.getAbsoluteFile().getParentFile();
		}
		frameworkContainer.deployApplicationCandicates(appRoot, appLocation, basePackages, withDependon);

		Application application = container.lookupApplication(applicationName);
		ApplicationContextTrace.setCurrentApplication(application);
		LightweightApplicationContext context = application.getLightweightApplicationContext();
		// From here on, classes such as the request header class are loaded through the
		// application's loader.
		Thread.currentThread().setContextClassLoader(((SpringLightweightApplicationContext) context).getClassLoader());

		// The "&" prefix returns the JobRepositoryFactory itself rather than its product, so the
		// container can be set before getObject builds the repository.
		JobRepositoryFactory repositoryFactory = (JobRepositoryFactory) context.getBean("&jobRepository");
		repositoryFactory.setApplicationContainer(container);
		jobRepository = repositoryFactory.getObject();
		jobLocator = context.getBean(JobLocator.class);
		launcher = new SyncJobLauncher();
		launcher.setJobRepository(jobRepository);

		for (Map.Entry<String, Job> jobEntry : context.getBeansOfType(Job.class).entrySet()) {
			if (!jobIdentifier.equals(jobEntry.getValue().getName())) {
				continue; // the instance records the job that it runs, which group limits count
			}
			ReferenceApplicationJobFactory jobFactory = new ReferenceApplicationJobFactory(applicationName, jobEntry.getValue());
			logger.debug("Registering Job : [{}]", jobFactory.getJobName());
			((JobRegistry) jobLocator).register(jobFactory);
			jobNames.add(jobFactory.getJobName());
		}
		return application;
	}

	/**
	 * 등록한 Job 을 해제한다.
	 */
	public void clear() {
		for (String jobName : jobNames) {
			((JobRegistry) jobLocator).unregister(jobName);
		}
		jobNames.clear();
	}

	/**
	 * 실행 중인 Job 에 대한 관리 명령: stop, suspend, resume
	 */
	@Override
	public void runBatchCommand(String command, String... args) throws InvalidCommandException {
		// launcher is null until initializeContext has run; a command before the job starts or
		// after it ends is rejected, and args appear only in the message.
		JobExecution jobExecution = launcher == null ? null : launcher.getCurrentJobExecution();
		if (jobExecution == null || !jobExecution.isRunning()) {
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "No running execution found for job " + Arrays.asList(args));
		}
		if ("stop".equals(command)) {
			// Stop only records STOPPING in the execution and its row; the running job has to see
			// that status to halt.
			jobExecution.setStatus(BatchStatus.STOPPING);
			jobRepository.update(jobExecution);
		} else if ("suspend".equals(command) || "resume".equals(command)) {
			// Suspend and resume flip a flag on each SmartStepExecution only; other step
			// executions are left as they are and nothing is written to the repository.
			boolean suspend = "suspend".equals(command);
			for (StepExecution stepExecution : jobExecution.getStepExecutions()) {
				if (stepExecution instanceof SmartStepExecution) {
					((SmartStepExecution) stepExecution).setSuspend(suspend);
				}
			}
		} else {
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "control command[stop, suspend, resume] is supported.");
		}
		logger.info("{} command issued for [{}].", command, jobExecution.getJobInstance().getJobName());
	}

	private InputStream findJobConfiguration(File root, String jobIdentifier) throws Exception {
		// A directory is searched recursively, a .par file is scanned as a jar, and anything else
		// yields null.
		if (root.isDirectory()) {
			return findJobConfigurationFromDir(root, jobIdentifier);
		} else if (root.isFile() && root.getName().endsWith(".par")) {
			JarInputStream in = new JarInputStream(new FileInputStream(root));
			try {
				for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
					// Prefixing "/" makes "jobA.xml" and "jobs/jobA.xml" match jobA while
					// "xjobA.xml" does not; the first match wins.
					if (!entry.isDirectory() && ("/" + entry.getName()).endsWith("/" + jobIdentifier + JOBS_SUFFIX_NAME)) {
						// The stream is left positioned at the matching entry, so reading it
						// yields only that entry, and the caller must close it.
						return in;
					}
				}
			} catch (IOException e) {
				// Closed on a read error here; when no entry matches it is closed below.
				in.close();
				throw e;
			}
			in.close();
		}
		return null;
	}

	private InputStream findJobConfigurationFromDir(File root, String jobIdentifier) throws Exception {
		// A file directly in the directory is preferred; subdirectories are then searched
		// depth-first in listFiles order.
		File jobConf = new File(root, jobIdentifier + JOBS_SUFFIX_NAME);
		if (jobConf.isFile()) {
			return new FileInputStream(jobConf);
		}
		File[] entries = root.listFiles();
		// listFiles returns null on an I/O error, which is treated like an empty directory.
		if (entries != null) {
			for (File entry : entries) {
				InputStream in = entry.isDirectory() ? findJobConfigurationFromDir(entry, jobIdentifier) : null;
				if (in != null) {
					return in;
				}
			}
		}
		return null;
	}
}
