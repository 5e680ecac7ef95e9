/*
 * Command-line runner that boots a daemon batch application, or with -stop or -stat only signals
 * or inspects instances already recorded for the job. main splits the arguments and hands them to
 * start, which first calls initializeContext to build a standalone container. For -stop and -stat
 * that method returns early; otherwise it starts management, reads the job XML to choose component
 * packages, swaps in a daemon job repository and registers every Job bean. start then probes
 * instances on this node, launches a DaemonStandAloneExecutor and polls until a stop flag is set
 * and no scheduled task remains. runBatchCommand marks the current execution STOPPING and, for
 * "stop", sets isStopFlag so that polling loop can end.
 */
package bxm.batch.core.launch.daemon;

import bxm.app.Application;
import bxm.app.LightweightApplicationContext;
import bxm.batch.core.configuration.support.ManagedJobRegistry;
import bxm.batch.core.configuration.support.ReferenceApplicationJobFactory;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.daemon.dao.BatchBxmBatchInstanceInfo;
import bxm.batch.core.daemon.schedule.DaemonBatchJobParametersMng;
import bxm.batch.core.daemon.schedule.DaemonStandAloneExecutor;
import bxm.batch.core.launch.support.CommandLineJobRunner;
import bxm.batch.core.launch.support.JobRunnerUtils;
import bxm.batch.core.launch.support.SyncJobLauncher;
import bxm.batch.core.repository.support.DaemonJobRepositoryFactory;
import bxm.batch.core.repository.support.JobRepositoryFactory;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.container.FrameworkInstanceApplicationContainer;
import bxm.container.JobRunner;
import bxm.context.SpringLightweightApplicationContext;
import bxm.instance.InvalidCommandException;
import bxm.instance.support.BasePackageFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.naming.ServiceUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.configuration.JobLocator;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.configuration.support.ReferenceJobFactory;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.launch.support.ExitCodeMapper;
import org.springframework.batch.core.launch.support.JvmSystemExiter;
import org.springframework.batch.core.launch.support.SimpleJvmExitCodeMapper;
import org.springframework.batch.core.launch.support.SystemExiter;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.DefaultDocumentLoader;
import org.springframework.beans.factory.xml.DocumentLoader;
import org.springframework.beans.factory.xml.PluggableSchemaResolver;
import org.springframework.util.xml.XmlValidationModeDetector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** 
 * Daemon Batch Job을 기동, 중지(-stop, -all), 상태 확인(-stat) 하는 Command Line 실행기.
 * <p/>
 * 인자 : Application Home, Application Name, Job Identifier
 * <p/>
 * DaemonBatch BXM Application용.
 * <p/>
 */
public class DaemonBatchJobRunner implements JobRunner {

	private static final Logger logger = LoggerFactory.getLogger(DaemonBatchJobRunner.class);

	protected static final String FS = File.separator;

	protected static final String JOBS_PATH = "jobs";

	protected static final String JOBS_SUFFIX_NAME = ".xml";

	public static final String BATCH_SCHEMA_MAPPINGS_LOCATION = "META-INF/batch.schemas";
	
	/**
	 * System property key that main sets to "true" to mark the JVM as running a daemon batch.
	 */
	public static String DAEMON_BATCH = "bxm.daemon.batch"; 

	/**
	 * Chunk size used when copying a job XML entry out of an archive into memory.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Turns ExitStatus codes such as COMPLETED and FAILED into the integer exit status that start
	 * returns.
	 */
	private ExitCodeMapper exitCodeMapper = new SimpleJvmExitCodeMapper();

	/**
	 * Built in initializeContext as a SyncJobLauncher wired to the daemon job repository.
	 */
	private JobLauncher launcher;

	/**
	 * Names of jobs registered in initializeContext, kept so clear can unregister each one; being
	 * a set, a repeated name is held once.
	 */
	private Collection<String> jobNames = new HashSet<String>();

	/**
	 * Taken from the application context and cast to JobRegistry for register and unregister, so
	 * the bean must implement both interfaces.
	 */
	private JobLocator jobLocator;

	/**
	 * Static, so every runner in the JVM shares the same exiter.
	 */
	private static SystemExiter systemExiter = new JvmSystemExiter();

	/**
	 * Repository produced by the DaemonJobRepositoryFactory that initializeContext installs under
	 * the name jobRepository.
	 */
	private JobRepository jobRepository;

	// BXM Application Container
	private ApplicationContainer container;
	
	// JMX ObjectName Properties 지정을 위한...
	private Hashtable<String, String> objectNameProps = new Hashtable<String, String>();

	// Daemon Job Launch, Batch Job Exec Thread
	private DaemonStandAloneExecutor standAloneExecutor;

	// Daemon Job Stop Flag
	private volatile boolean isStopFlag = false;

	/**
	 * Any token starting with "-" is an option; the first three other tokens are application home,
	 * application name and job identifier, and the rest are job parameters. For example "app.par
	 * MyApp job01 -stop" gives location app.par, name MyApp, identifier job01 and options {-stop}.
	 * The JVM exits with the code start returns.
	 */
	public static void main(String[] args) throws Exception {
		List<String> newargs = new ArrayList<String>(Arrays.asList(args));
		Set<String> opts = new HashSet<String>();
		List<String> params = new ArrayList<String>();

		// Set before the runner does any work, so code loaded afterwards sees daemon mode.
		System.setProperty(DAEMON_BATCH, "true");
		
		DaemonBatchJobRunner daemonBatchJobRunner = new DaemonBatchJobRunner();

		
		int count = 0;
		String applicationLocation = null;
		String applicationName = null;
		String jobIdentifier = null;
		
		boolean setProp = false;
		
		for (String arg : newargs) {
			if (arg.startsWith("-")) {
				opts.add(arg);
				// Any option beginning with -set turns on setProp, which is passed through to
				// initializeContext.
				if (arg.startsWith("-set")) {
					setProp = true;
				}
			} else {
				switch (count) {
					case 0:
						applicationLocation = arg;
						break;
					case 1:
						applicationName = arg;
						break;
					case 2:
						jobIdentifier = arg;
						break;
					default:
						params.add(arg);
						break;
				}
				// count advances only on positional tokens, so options may appear anywhere on the
				// line.
				count++;
			}
		}
		// Only name and identifier are checked, since a present name implies the first positional,
		// the location, was given too; failure exits with status 1.
		if(applicationName == null || jobIdentifier == null) {
			String message = "At least 3 argements are required : Application Home, Application Name, Job Identifier.";
			logger.error(message);
			daemonBatchJobRunner.exit(1);
		}
		
		System.setProperty("other.job.repos", "true");

		// Holds the positional tokens beyond the third.
		String[] parameters = params.toArray(new String[params.size()]);

		int result = daemonBatchJobRunner.start(applicationLocation, applicationName, jobIdentifier, parameters, opts, setProp);

		daemonBatchJobRunner.exit(result);
	}

	/**
	 * Returns COMPLETED's code after a stop request, a positive stat or a normal shutdown, and
	 * FAILED's code on a negative stat, a live duplicate instance or any Throwable.
	 */
	int start(String applicationLocation, String applicationName, String jobIdentifier, String[] parameters, Set<String> opts, boolean setProps) {
		try {
			// 현재 Node No.와 동일한 배치가 실행되고 있는경우 실행 중지.
			List<String> bxmInstanceIds = new ArrayList<String>();

			// Must run first: it creates the container whose data source every query below uses.
			// For -stop and -stat it returns without starting management or registering jobs.
			initializeContext(applicationLocation, applicationName, jobIdentifier, opts, setProps, this);
			
			// The node number scopes the instance queries to this host; an empty value falls into
			// the catch and returns FAILED.
			if(StringUtils.isEmpty(BxmBatchConstants.PROP_EXEC_NODE_NO)){
				throw new IllegalStateException("Node No is null or empty.");
			}
			
			if (opts.contains("-stop")) {
				// 모든 Node Stop
				if (opts.contains("-all")) {
					// With -all, every instance id recorded for the job is collected; without it,
					// only the one on this node.
					List<String> values = BatchBxmBatchInstanceInfo.getBatchBxmInstanceId(container.getDataSoruce(), jobIdentifier);
					if (values != null && !values.isEmpty()) {
						bxmInstanceIds.addAll(values);
					}
				// 현재 Node만 Stop
				} else {
					String value = BatchBxmBatchInstanceInfo.getBatchBxmInstanceId(container.getDataSoruce(), jobIdentifier, BxmBatchConstants.PROP_EXEC_NODE_NO);
					if (StringUtils.hasText(value)) {
						bxmInstanceIds.add(value);
					}
				}
				
				// Having nothing to stop still counts as success.
				if (bxmInstanceIds.isEmpty()) {
					System.out.println("================================================================================");
					System.out.println("Daemon Batch Job is not running.");
					System.out.println("================================================================================");
					return exitCodeMapper.intValue(ExitStatus.COMPLETED.getExitCode());
				}
				
				
				System.out.println("================================================================================");
				System.out.println("Daemon Batch stop request.");
				System.out.println("--------------------------------------------------------------------------------");
				// Each instance receives a "stop" command; a failure for one is logged and printed
				// and the loop moves on, so the result stays COMPLETED.
				for (String bxmInstanceId : bxmInstanceIds) {
					System.out.println(String.format("BXM Instance ID : %s, Daemon Job Id : %s", bxmInstanceId, jobIdentifier));
					
					try {
						commandMBean("stop", jobIdentifier, bxmInstanceId);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						System.out.println(e.getMessage());
					}
				}
				System.out.println("================================================================================");
				
				
				return exitCodeMapper.intValue(ExitStatus.COMPLETED.getExitCode());
				
			} else if (opts.contains("-stat")) {
				// -stat succeeds only when the query returns at least one entry for this node; the
				// last argument is false here and true in the boot check below.
				List<String> values = BatchBxmBatchInstanceInfo.getDaemonBatchStat(container.getDataSoruce(), jobIdentifier, BxmBatchConstants.PROP_EXEC_NODE_NO, false);
				if (values != null && !values.isEmpty()) {
					return exitCodeMapper.intValue(ExitStatus.COMPLETED.getExitCode());
				} else {
					return exitCodeMapper.intValue(ExitStatus.FAILED.getExitCode());
				}
			} 
			
			// Each instance found is probed with "check". A probe that returns normally means the
			// batch is alive on this node, so the run fails. A TimeoutException, or a cause chain
			// of IOException then ServiceUnavailableException, is treated as unreachable and
			// skipped; any other error fails the run. For example two stale entries that both time
			// out let the boot continue.
			List<String> values = BatchBxmBatchInstanceInfo.getDaemonBatchStat(container.getDataSoruce(), jobIdentifier, BxmBatchConstants.PROP_EXEC_NODE_NO, true);
			// 현재 node에서 응답하는 동일 배치 인스턴스가 있으면 실행하지 않음. (JMX 연결 Timeout / ServiceUnavailable 은 무시)
			
			if (values != null && !values.isEmpty()) {
				bxmInstanceIds.addAll(values);
				for (String frmInstanceId : bxmInstanceIds) {
					boolean isCheck = false;
					try {
						commandMBean("check", jobIdentifier, frmInstanceId);
					} catch (Throwable th) {
						if(th instanceof TimeoutException) {
							logger.warn("JMX Connection Check.. Timeout..! Skip..!");
							logger.warn(th.getMessage());
							isCheck = true;
						} else if(th.getCause() instanceof IOException && th.getCause().getCause() instanceof ServiceUnavailableException) {
							logger.warn("JMX Connection Check.. ServiceUnavailableException..! Skip..!");
							logger.warn(th.getMessage());
							isCheck = true;
						} else{
							logger.error(th.getMessage(), th);
							return exitCodeMapper.intValue(ExitStatus.FAILED.getExitCode());
						}
					}
					if(!isCheck) {
						logger.error("Batch is Already running.");
						return exitCodeMapper.intValue(ExitStatus.FAILED.getExitCode());
					}
				}
			}
			
			// setDaemon and afterPropertiesSet must both come before start.
			standAloneExecutor = new DaemonStandAloneExecutor();
			standAloneExecutor.setDaemon(true);
			standAloneExecutor.afterPropertiesSet();
			standAloneExecutor.start(container, jobIdentifier);
			
			// Waits in 10 ms steps until the executor reports started, so the stop checks below
			// never read an executor that has not started.
			while(!standAloneExecutor.isStarted()) {
				Thread.sleep(10);
			}
			
			// Polls once a second and leaves when either runBatchCommand's isStopFlag or the
			// executor's own stop flag is set, in both cases only once the scheduled task count is
			// zero.
			while (true) {
				// From Stop, Stop Flag, 
				if(isStopFlag && standAloneExecutor.getScheduledTaskCount() == 0) {
					break;
				}
				// By Bootstrap, StandAloneExecutor Stop Flag,
				else if (standAloneExecutor.isStopFlag () && standAloneExecutor.getScheduledTaskCount() == 0) {
					break;
				}
				Thread.sleep(1000);
			}
			
			logger.info("================================================================================");
			logger.info("Daemon Batch Task is 0. Daemon Batch Down !!");
			logger.info("================================================================================");
			
			// The finally block calls clear again; by then jobNames is empty, so the second call
			// unregisters nothing.
			clear();
			
		} catch (Throwable th) {
			// Catching Throwable means errors from initialization, the queries and the wait loop
			// all map to FAILED.
			String message = "Job Terminated in error: " + th.getMessage();
			logger.error(message, th);
			return exitCodeMapper.intValue(ExitStatus.FAILED.getExitCode());

		} finally {
			// the instance leaves F_BATCH_JOB_REGISTRY and BXM_RUNTIME_INSTANCE while the database is open, before the JVM (and H2) shut down
			clear();
			// container stays null when creating it failed, so the release is guarded.
			if (container != null) {
				new ApplicationContainerLoader().releaseApplicationContainer(container.getName());
			}
		}
		return exitCodeMapper.intValue(ExitStatus.COMPLETED.getExitCode());
	}

	/**
	 * Main 실행, 1. bxm-batch shell Command 실행, 2. Daemon Batch 실행 (-stop :
	 * Daemon Batch 중지), (-stat : Daemon Batch 실행 상태 확인) 이렇게 3가지 작업이
	 * 있고 Application Context를 모두 실행한다.
	 * 
	 * @param applicationLocation
	 *            Application Location
	 * @param applicationName
	 *            Application Name
	 * @param jobIdentifier
	 *            Batch Job Identifier
	 * @param opts
	 *            Option List
	 * @param setProps
	 *            -set 옵션 지정 여부
	 * @param jobRunner
	 *            JobRunner
	 * @return Application Context
	 * @throws Exception
	 *             Command Line Application 실행 Error
	 */
	protected LightweightApplicationContext initializeContext(String applicationLocation, String applicationName, String jobIdentifier, Set<String> opts, boolean setProps, JobRunner jobRunner) throws Exception {
		LightweightApplicationContext context = null;
		
		// Command Line BXM Batch Application..
		URL configLocation = null;
		
		// ContainerLoader에게 Batch 용도 임을 알림..
		System.setProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH, "true");

		// ContainerLoader에게 Batch Identifier를 넘김.
		System.setProperty(ApplicationContainerLoader.BATCH_JOB_IDENTIFIER, jobIdentifier);

		// The config-location system property wins, otherwise the default classpath resource is
		// used. A value containing "classpath:" has that prefix length cut off and is resolved by
		// the class loader, so "classpath:config/bxm-batch.xml" becomes the resource
		// "config/bxm-batch.xml"; any other value must parse as a URL.
		String configLoc = System.getProperty("config-location");
		
		configLoc = StringUtils.hasText(configLoc) ? configLoc : "classpath:config/bxm-batch.xml";

		if (configLoc.contains("classpath:")) {
			configLocation = CommandLineJobRunner.class.getClassLoader().getResource(configLoc.substring("classpath:".length()));
		} else {
			configLocation = new URL(configLoc);
		}
		
		logger.debug("batch config location : [{}].", configLocation);

		// Stored in the field, so start, commandMBean and start's finally block all use this
		// container.
		container = ApplicationContainerLoader.createStandAloneApplicationContainer(configLocation, null, jobIdentifier);

		Set<BasePackageFilter> basePackages = null;
		boolean withDependon = false;
		// Stop and stat need only the container's data source and management domain, so deployment
		// uses one filter whose package and include pattern are fixed in code instead of the job's
		// own component packages.
		if (jobRunner instanceof DaemonBatchJobRunner && ( opts.contains("-stop") || opts.contains("-stat"))  ) {

			File appRoot = ((FrameworkInstanceApplicationContainer) container).getApplicationHome();

			// appRoot가 null 이면 Standalone 모드, Work Directory를 Application Home으로 설정하면됨..
			if (appRoot == null) {
				appRoot = new File(applicationLocation).getParentFile();
			}
			Set<BasePackageFilter> basePackagess = new HashSet<BasePackageFilter>();
			
			BasePackageFilter basePackage = new BasePackageFilter("bxm.test.package.temp");
			
			basePackage.addIncludeClassNamePattern("TEST_DUMMY*");
			basePackagess.add(basePackage);
			
			((FrameworkInstanceApplicationContainer) container).deployApplicationCandicates(appRoot, new File(applicationLocation), basePackagess, true);
			
			// applicationName must match an application deployed just above.
			Application application = container.lookupApplication(applicationName);

			context = application.getLightweightApplicationContext();
			
			ApplicationContextTrace.setCurrentApplication(application);

			// -stop / -stat 은 Management 기동, Job 등록 없이 반환..
			return context;
		}

		// 정상 프로세스(Daemon Boot,)
		// JMX Client Listen 설정
		Map<String, String> infos = new HashMap<String, String>();
		
		// Hands this runner to management together with an empty property map.
		container.startManagement(infos, jobRunner);

		// findJobConfiguration returns null on any failure, which ends in the NoSuchJobException
		// at the bottom.
		InputStream jobConf = findJobConfiguration(new File(applicationLocation), jobIdentifier);

		if (jobConf != null) {

			DocumentLoader documentLoader = new DefaultDocumentLoader();
			
			// Parses with XSD validation and namespace awareness, resolving schemas through
			// META-INF/batch.schemas on the context class loader. Warnings are only logged; errors
			// and fatal errors are rethrown, so an invalid job file aborts startup.
			Document document = documentLoader.loadDocument(new InputSource(jobConf), new PluggableSchemaResolver(Thread.currentThread().getContextClassLoader(), BATCH_SCHEMA_MAPPINGS_LOCATION), new ErrorHandler() {
				@Override
				public void warning(SAXParseException exception) throws SAXException {
					logger.warn(exception.getMessage(), exception);
				}
				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}
				@Override
				public void error(SAXParseException exception) throws SAXException {
					throw exception;
				}
			}
			, XmlValidationModeDetector.VALIDATION_XSD
			, true);
			
			Element beansElement = document.getDocumentElement();
			
			// Only the first job-component element found is used.
			NodeList components = beansElement.getElementsByTagNameNS("http://www.es-code.com/schema/batchex", "job-component");
			
			if (components == null) {
				components =  beansElement.getElementsByTagName("job-component");
			}
			
			if (components != null && components.getLength() > 0) {
				Element component = (Element) components.item(0);
				// with-dependon is on only when the attribute parses as true, ignoring case.
				String depAttr = component.getAttribute("with-dependon");
				if (StringUtils.hasText(depAttr) && Boolean.valueOf(depAttr)) {
					withDependon = true;
				}
				// Each base-package becomes a filter named by its name attribute, with include and
				// exclude names added as class name patterns; getElementsByTagName searches all
				// descendants. For example a base-package named a.b with one include X* gives one
				// filter for a.b including X*.
				NodeList packages = component.getElementsByTagName("base-package");
				
				if (packages != null && packages.getLength() > 0) {
					basePackages = new HashSet<BasePackageFilter>();
					int leng = packages.getLength();
					for (int i = 0; i < leng; i++) {
						Element basep = (Element) packages.item(i);
						BasePackageFilter basePackage = new BasePackageFilter(basep.getAttribute("name"));
						NodeList includes = basep.getElementsByTagName("include");
						if (includes != null && includes.getLength() > 0) {
							int incL = includes.getLength();
							for (int j = 0; j < incL; j++) {
								Element include = (Element) includes.item(j);
								basePackage.addIncludeClassNamePattern(include.getAttribute("name"));
							}
						}
						NodeList excludes = basep.getElementsByTagName("exclude");
						if (excludes != null && excludes.getLength() > 0) {
							int excL = excludes.getLength();
							for (int j = 0; j < excL; j++) {
								Element exclude = (Element) excludes.item(j);
								basePackage.addExcludeClassNamePattern(exclude.getAttribute("name"));
							}
						}
						basePackages.add(basePackage);
					}
				}
			}
			logger.info("component packages is [{}/{}].", basePackages, withDependon);

			File appRoot = ((FrameworkInstanceApplicationContainer) container).getApplicationHome();

			// appRoot가 null 이면 Standalone 모드, Work Directory를 Application Home으로 설정하면됨..
			if (appRoot == null) {
				appRoot = new File(applicationLocation).getParentFile();
			}
			// With no base-package the whole application is deployed through the two-argument
			// overload.
			if (basePackages != null && basePackages.size() > 0) {
				((FrameworkInstanceApplicationContainer) container).deployApplicationCandicates(appRoot, new File(applicationLocation), basePackages, withDependon);
			} else {
				((FrameworkInstanceApplicationContainer) container).deployApplicationCandicates(appRoot, new File(applicationLocation));
			}

			Application application = container.lookupApplication(applicationName);

			context = application.getLightweightApplicationContext();
			
			DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) ((SpringLightweightApplicationContext) context).getBeanFactory();
			// The jobRepository definition from the application config is removed and a
			// DaemonJobRepositoryFactory registered as a singleton under the same name, so later
			// lookups of jobRepository reach the daemon factory. Spring throws if no such
			// definition exists.
			beanFactory.removeBeanDefinition("jobRepository");
			
			DaemonJobRepositoryFactory daemonJobRepositoryFactory = beanFactory.createBean(DaemonJobRepositoryFactory.class);
			((SpringLightweightApplicationContext) context).getBeanFactory().registerSingleton("jobRepository", daemonJobRepositoryFactory);
			
			ApplicationContextTrace.setCurrentApplication(application);

			// To get Job Repository
			JobRepositoryFactory repositoryFactory = (JobRepositoryFactory) context.getBean("&jobRepository");
			
			// The container is set before getObject builds the repository.
			repositoryFactory.setApplicationContainer(container);
			
			jobRepository = repositoryFactory.getObject();
			
			jobLocator = context.getBean(JobLocator.class);
			
			launcher = new SyncJobLauncher();
			
			((SyncJobLauncher) launcher).setJobRepository(jobRepository);
			
			// Only a ManagedJobRegistry receives the container.
			if (jobLocator instanceof ManagedJobRegistry){
				((ManagedJobRegistry) jobLocator).setApplicationContainer(container);
			}

			// Each Job bean is wrapped in a ReferenceApplicationJobFactory tied to the application
			// name and registered. A FatalBeanException skips that job with a warning and leaves
			// it out of jobNames, so clear never tries to unregister it.
			Map<String, Job> jobs = context.getBeansOfType(Job.class);
			
			for (Map.Entry<String, Job> jobEntry : jobs.entrySet()) {
				ReferenceJobFactory jobFactory = new ReferenceApplicationJobFactory(applicationName, jobEntry.getValue());
				String name = jobFactory.getJobName();
				logger.debug("Registering Job : [{}]", name);
				try {
					((JobRegistry) jobLocator).register(jobFactory);
					jobNames.add(name);
				} catch (FatalBeanException fe) {
					logger.warn("Cannot register Job : [{}] configuration.", name, fe);
				}
			}
			return context;

		} else {
			// No Job configuration found
			throw new NoSuchJobException("No Job configuration with the name [" + jobIdentifier + "] was registered.");
		}
	}

	/**
	 * Unregisters the JobFactories for all the jobs registered in {@link #initializeContext}.
	 */
	public void clear() {
		// jobNames is filled only together with jobLocator in initializeContext, so a non-empty
		// set implies jobLocator is set; emptying it afterwards makes repeated calls do nothing.
		for (String jobName : jobNames) {
			logger.debug("Unregistering Job [{}].", jobName);
			((JobRegistry) jobLocator).unregister(jobName);
		}
		jobNames.clear();
	}

	/**
	 * Exits the JVM with the given status through the {@link SystemExiter}.
	 * 
	 * @param status exit status
	 * @throws InterruptedException
	 */
	public void exit(int status) throws InterruptedException {
		systemExiter.exit(status);
	}

	/**
	 * Sends the command and job identifier to instance frmInstanceId through JobRunnerUtils, using
	 * the instance manager's domain and objectNameProps; the container must be a
	 * FrameworkInstanceApplicationContainer. Exceptions reach the caller, which in start
	 * classifies timeouts.
	 */
	private void commandMBean(String command, String jobIdentifier, String frmInstanceId) throws Exception {
		JobRunnerUtils.commandMbeanRegistry(container, frmInstanceId, ((FrameworkInstanceApplicationContainer) container).getInstanceManager().getDomain(), objectNameProps, command, jobIdentifier, null);
	}

	@Override
	public void runBatchCommand(String command, String... args) throws InvalidCommandException {
		logger.info("run batch command start..");
		try {
			List<String> params = new ArrayList<String>();
			String jobIdentifier = null;
			int count = 0;

			for (String arg : args) {
				switch (count) {
					case 0:
						jobIdentifier = arg;
						break;
					default:
						params.add(arg);
						break;
				}
				count++;
			}

			// null when the executor is missing, no current parameters exist for the job, or no
			// running execution matches them.
			JobExecution currentJobExecution = getCurrentJobExecution(jobIdentifier);
			if (currentJobExecution != null) {
				currentJobExecution.setStatus(BatchStatus.STOPPING);
				standAloneExecutor.getJobRepository().update(currentJobExecution);
			}
			
			
			if ("stop".equals(command)) {
				int currentCnt = 0;
				// Polls once a second for at most 10 rounds, ending early once no running
				// execution remains; a job that finishes after 3 s ends the loop on the third
				// check, and one that never finishes is left after about 10 s. Interrupts are
				// ignored. Setting isStopFlag and destroying the scheduled task then lets start's
				// loop end once the task count reaches zero.
				while (currentJobExecution != null) {
					currentCnt++;
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
					currentJobExecution = getCurrentJobExecution(jobIdentifier);
					if (currentCnt == 10) {
						break;
					}
				}
				isStopFlag = true;
				standAloneExecutor.destroyScheduledTask();
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so this method does not throw
			// InvalidCommandException itself.
			logger.error(e.getMessage(), e);
		}
		logger.info("run batch command end..");
	}

	/**
	 * Looks up the current parameters for the job, then asks the executor's launcher for the last
	 * running execution with those parameters; a warning is logged when parameters exist but no
	 * execution is found.
	 */
	private JobExecution getCurrentJobExecution(String jobIdentifier) {

		JobExecution currentJobExecution = null;

		if (standAloneExecutor == null) {
			logger.error("standAloneExecuter is null");
		} else {
			JobLauncher launcher = standAloneExecutor.getDaemonBatchJobLauncher();
			JobParameters jobParameters = DaemonBatchJobParametersMng.getCurrentJobParameters(jobIdentifier);

			if (jobParameters != null) {
				// Short-circuit evaluation means the assignment runs only when the launcher is a
				// DaemonBatchJobLauncher.
				if (!(launcher instanceof DaemonBatchJobLauncher) || (currentJobExecution = ((DaemonBatchJobLauncher) launcher).getLastRunningJobExecution(jobIdentifier, jobParameters)) == null) {
					logger.warn("JobExecution is not found.");
				}
			}

		}

		return currentJobExecution;
	}

	/**
	 * A directory is searched recursively for the identifier's .xml file and a file ending in .par
	 * is searched as an archive; anything else, or any exception, yields null.
	 */
	private InputStream findJobConfiguration(File root, String jobIdentifier) {
		try {
			if (root.isDirectory()) {
				return findJobConfigurationFromDir(root, jobIdentifier);
			} else if (root.isFile()) {
				if (root.getName().endsWith(".par")) {
					return findJobConfigurationFromArchive(root, jobIdentifier);
				}
			}
		} catch (Exception e) {
			// 설정을 찾지 못한 것으로 처리
		}
		return null;
	}

	/**
	 * Walks the archive entries in order and returns the first non-directory entry whose name ends
	 * with "/" plus the identifier and ".xml", copied fully into memory so the archive can be
	 * closed before returning. For identifier job01 it matches "jobs/job01.xml" but not a
	 * top-level "job01.xml".
	 */
	private InputStream findJobConfigurationFromArchive(File root, String jobIdentifier) throws Exception {
		FileInputStream fin = null;
		JarInputStream in = null;
		JarEntry je = null;
		try {
			fin = new FileInputStream(root);
			in = new JarInputStream(fin);
			while (true) {
				if ((je = in.getNextJarEntry()) == null) {
					break;
				}

				if (je.isDirectory()) {
					continue;
				}
				if (je.getName().endsWith("/" + jobIdentifier + JOBS_SUFFIX_NAME)) {
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					int bLen = 0;
					byte[] buf = new byte[BUFFER_SIZE];
					do {
						// read returns -1 at the end of the current entry, so only that entry's
						// bytes are copied.
						bLen = in.read(buf);
						if (bLen > 0) {
							bout.write(buf, 0, bLen);
						}
					} while (bLen != -1);
					bout.flush();
					bout.close();
					return new ByteArrayInputStream(bout.toByteArray());
				}
			}
		} finally {
			// Closing the JarInputStream also closes the file stream it wraps; fin is closed
			// directly only when wrapping it failed.
			if (in != null) {
				in.close();
			} else if (fin != null) {
				fin.close();
			}
		}
		return null;
	}

	/**
	 * Checks root for the identifier's .xml file first; if it is absent or unreadable, recurses
	 * depth-first into subdirectories in listFiles order and returns the first match, read fully
	 * into memory.
	 */
	private InputStream findJobConfigurationFromDir(File root, String jobIdentifier) throws Exception {
		File jobConf = null;
		if ((jobConf = new File(root, jobIdentifier + JOBS_SUFFIX_NAME)).exists() && jobConf.canRead()) {
			return new ByteArrayInputStream(Files.readAllBytes(jobConf.toPath()));
		} else {
			File[] entries = root.listFiles();
			// 읽을 수 없는 디렉토리는 건너뜀
			if (entries == null) {
				return null;
			}
			InputStream fin = null;
			for (File entry : entries) {
				if (entry.isDirectory()) {
					if ((fin = findJobConfigurationFromDir(entry, jobIdentifier)) != null) {
						return fin;
					}
				}
			}
		}
		return null;
	}
}
