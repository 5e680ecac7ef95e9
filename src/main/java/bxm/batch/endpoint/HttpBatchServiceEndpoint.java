package bxm.batch.endpoint;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.launch.support.OnDemandJobRunner;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.OnDemandJobCommand;
import bxm.container.OnDemandStatus;
import bxm.request.OmmDeserializer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpBatchServiceEndpoint extends HttpServlet {
	
	private static final long serialVersionUID = -8958318363335833340L;

	private Logger logger = LoggerFactory.getLogger(HttpBatchServiceEndpoint.class);
	
	private ApplicationContainer container;
	
	private OnDemandJobRunner jobRunner;	
		
	public static String DUMMY_BATCH_JOB = "_dummy_batch_job_";
	
	public HttpBatchServiceEndpoint() {		
	}
	
 /**
  * Initialization of the servlet. <br>
  *
  * @throws ServletException if an error occurs
  */
 public void init() throws ServletException {
		super.init();	
		
		try {					
			container = (ApplicationContainer) this.getServletContext().getAttribute("framework-instance");
			jobRunner = (OnDemandJobRunner)this.getServletContext().getAttribute("jobRunner");
			
			//객체명의 접미부분으로 붙일 property를 추출한다. 객체명의 접미부는 객체명의 구별자 성격을 갖는다.
			Map<String, String> infos = (Map<String, String>) this.getServletContext().getAttribute("objectNameProps");
			infos = infos != null ? infos : new HashMap<>();
									
			container.startManagement(infos, jobRunner);
			
			//application container의 singleton object 설정
			BatchApplicationContainer.setApplicationContainer(container);
		} catch(Throwable e) {	
			
			this.getServletContext().log("framework instance preparation is failed.", e);
			
			logger.warn("framework instance preparation is failed." , e);
		}
		
		if(container == null || jobRunner == null) {
			
			this.getServletContext().log("framework instance preparation is failed.");
			
			logger.warn("framework instance preparation is failed.");		
		}		
 }
 
	 /**
	  * Handles an on-demand job command sent by the client. <br>
	  *
	  * The command is read from the request body, executed, and written back
	  * to the response with its result status.
	  * 
	  * @param request the request send by the client to the server
	  * @param response the response send by the server to the client
	  * @throws ServletException if an error occurred
	  * @throws IOException if an error occurred
	  */
	 protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		 ObjectOutputStream out = null;	
			OmmDeserializer deserializer = null;
			OnDemandJobCommand command = null;
			
			try {					
				deserializer = new OmmDeserializer(request.getInputStream(), OnDemandJobCommand.class.getClassLoader());
				command = (OnDemandJobCommand)deserializer.deserialize();
				
				OnDemandStatus resultStatus = null;
				
				//시스템 부팅절차를 위한 dummy job에 대해서는 초기화가 성공적으로 이루어진 것(?)을 알리기 위해 COMPLETED를 반환한다.
				if(DUMMY_BATCH_JOB.equals(command.getJobName())) {
					resultStatus = OnDemandStatus.COMPLETED;
				} else {	
					if(StringUtils.hasText(command.getDomain()))
						BatchApplicationContext.setOndemandDomainId(command.getDomain());
					
					//NOTE: Job실행의 경우 요청에 따라 동기, 비동기 두가지 형태로 구분하여 처리한다.
					resultStatus = jobRunner.start(command.getJobName(), command.getParameters(), command.getOptions(), command.isSync(), command.getScheduleId());
				}
				
				command.setResultStatus(resultStatus);
			
				out = new ObjectOutputStream(response.getOutputStream());
				out.writeObject(command);			

				out.flush();		
				out.reset();
				
				logger.debug("service for request [{}] is ended." , request);
			} catch(Throwable e) {
				
				logger.error("service for request [{}] is failed." , request , e);
				
				try {		
					if(command == null)
						command = new OnDemandJobCommand("na", new String[0], new HashSet<>());
					
					command.setResultStatus(new OnDemandStatus(OnDemandStatus.FAILED.getCode() , e.getMessage()));
					
					out = new ObjectOutputStream(response.getOutputStream());
					out.writeObject(command);			
		
					out.flush();		
					out.reset();
		
					out.close();
				} catch(Throwable rethrow) {
					logger.error(e.getMessage() , rethrow);
				}
				
				if(e instanceof ThreadDeath) {
					throw (ThreadDeath)e;
				}
			} finally {	
				try {
					BatchApplicationContext.clearOndemandDomainId();
				} catch(Exception e) {}
				
				if(out != null) {
					try {
						out.close();
					} catch(Exception e) {}
				}
				
				if(deserializer != null) {
					try {
						deserializer.close();
					} catch(Exception e) {}
				}
			}
	 }

}
