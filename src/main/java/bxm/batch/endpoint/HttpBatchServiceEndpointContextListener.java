/*
 * Creates the batch framework instance when the web application starts and releases it when it
 * stops. On startup it marks the container as a batch and online-batch container through system
 * properties. It then loads the configuration named by the "config-location" init parameter,
 * builds and deploys a standalone framework instance, and publishes the wrapping container, its
 * context info map and an on-demand job runner as the servlet context attributes
 * "framework-instance", "objectNameProps" and "jobRunner". A failure at any step is only logged,
 * so attributes for later steps are never set. On shutdown it prefers those attributes over its
 * own fields, clears the runner, stops management and releases the container by name.
 */
package bxm.batch.endpoint;

import bxm.batch.core.launch.support.OnDemandJobRunner;
import bxm.common.instance.config.BxmInstance;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.FrameworkInstanceApplicationContainer;
import bxm.instance.FrameworkInstance;
import bxm.instance.config.FrameworkInstanceConfigurationManager;
import bxm.service.endpoint.EndpointContextListener;

import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpBatchServiceEndpointContextListener extends EndpointContextListener implements ServletContextListener {
	
	private Logger logger = LoggerFactory.getLogger(HttpBatchServiceEndpointContextListener.class);
	
	private ApplicationContainer appContainer;
	
	private OnDemandJobRunner jobRunner;
	
	public HttpBatchServiceEndpointContextListener() {
		super();
	}
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {		
		
		//framework instance 생성 및 구성을 리스너에서 수행한다.
		
		//batch용 container로서 생성되었음을 설정.
		System.setProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH, "true");
		//online batch용 container로서 생성되었음을 설정.
		System.setProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE, "true");
	
		ServletContext servletContext = sce.getServletContext();
		
		String rootPath = servletContext.getRealPath("/");
		String configLocation = servletContext.getInitParameter("config-location");
			
		// Without this parameter nothing is created, so the servlet finds no container or runner,
		// and contextDestroyed has nothing to release.
		if(StringUtils.hasText(configLocation)) {
			try {
				//uri(path)를 이용해 configuration resource를 입력으로 처리하기 위해 URL객체 생성이 필요하다.
				URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(configLocation);
				// getResource returns null when the classpath has no such resource; the value is
				// then used as a plain file path, so a relative path resolves against the process
				// working directory.
				if(resourceUrl == null) {
					//classpath에서 resource를 찾을 수 없는 경우 file system을 경로로 간주한다.
					resourceUrl = new URL("file", "", configLocation);
				}
				
				// The server name becomes the deploy home suffix: a root path "/app" with name
				// "srv1" gives "/app/_deploy_home_srv1", and an empty name gives
				// "/app/_deploy_home_". Without a root path, System.nanoTime() makes a new
				// directory under the working directory on each start.
				String containerName = this.getServerName();

				
				//root path가 없으면 현재 디렉터리 아래에 고유한 deploy home을 사용한다.
				String deployHome = StringUtils.hasText(rootPath) ? (new File(new File(rootPath), "_deploy_home_" + (StringUtils.hasText(containerName) ? containerName : ""))).getAbsolutePath() : (new File(new File("."), "_deploy_home_" + System.nanoTime())).getAbsolutePath();
				
				BxmInstance conf = ApplicationContainerLoader.createConfigurationBindingObject(resourceUrl);
				
				//autodeploy를 사용하지 않는다.
				conf.getEnvironment().getLoader().setAutodeploy(false);
				// With autodeploy off, applications under the application home are deployed by the
				// explicit call below.
				conf.getEnvironment().getLoader().setMode("tepid");
				
				logger.debug("configuration apphome is [{}]." , conf.getEnvironment().getLoader().getApplicationHome());
				
				FrameworkInstance instance = FrameworkInstanceConfigurationManager.configure(servletContext, conf, deployHome, true);
				
				//standlone 설정
				instance.setStandalone(true);
							
				logger.debug("deployApplicationCandidates");
				
				instance.deployApplicationCandicates(new File(conf.getEnvironment().getLoader().getApplicationHome()));
				
				//framework instance를 wrapping하여 container로서 제공하기 위함.
				ApplicationContainer container = new FrameworkInstanceApplicationContainer(instance);
				
				// These attribute names must match the ones HttpBatchServiceEndpoint.init reads.
				servletContext.setAttribute("framework-instance", container);	
				
				//context 정보를 로그로 남기고 servlet context에 등록한다.
				Map<String, String> infos = this.getContextInfos(servletContext, container.getName(), containerName);
				
				for(Map.Entry<String, String> entry : infos.entrySet()) {
					servletContext.log(entry.getKey() + " : " + entry.getValue());
				}				
				servletContext.setAttribute("objectNameProps", infos);
								
				
				// Kept as a fallback for contextDestroyed in case the attribute is removed.
				appContainer = container;
				
				servletContext.log("framework instance with resource [" + configLocation + "] is created.");
				
				jobRunner = new OnDemandJobRunner();
				
				jobRunner.setApplicationContainer(container);
			
				// afterPropertiesSet runs after the container is set. The runner is published
				// last, so any earlier failure leaves "jobRunner" absent.
				jobRunner.afterPropertiesSet();
				servletContext.setAttribute("jobRunner", jobRunner);	
			} catch (Throwable th) {
				servletContext.log("framework instance with resource [" + configLocation + "] creation is failed." , th);
			}
		} else {
			servletContext.log("insufficient servlet init parameter for create framework instance");
		}		
	}
 
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		
		ServletContext servletContext = sce.getServletContext();
		
		OnDemandJobRunner runner = null;
		// A runner found in the context takes precedence; the field covers the case where the
		// attribute was removed.
		if((runner = (OnDemandJobRunner)servletContext.getAttribute("jobRunner")) == null)
			runner = jobRunner;
		
		if(runner != null)
			runner.clear();	
		
		ApplicationContainer container = null;
		
		ApplicationContainerLoader loader = new ApplicationContainerLoader();
		if((container = (ApplicationContainer) servletContext.getAttribute("framework-instance")) == null)
			container = appContainer;
		
		if(container != null) {
			
			//container management를 종료
			container.stopManagement();
			
			// The container is released by its name after management has stopped.
			loader.releaseApplicationContainer(container.getName());
			
			servletContext.log("framework instance [" + container.getName() + "] is release.");
		}		
	}
}
