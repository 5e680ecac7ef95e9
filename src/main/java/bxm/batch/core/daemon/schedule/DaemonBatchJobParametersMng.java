package bxm.batch.core.daemon.schedule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.batch.core.JobParameters;

/**
 * 데몬배치 Job Id 별로 JobParameters를 관리하기 위한 클래스
 * 이 클래스에서는 스프링 배치의 특성상 JobId별로 Running 상태인 JobExecution은 하나이상 가질 수 없으기 때문에
 * Job Id별로 Running 상태인 JobExecution의 Identifier를 가진 JobParameters 관리함.
 * 
 */
public class DaemonBatchJobParametersMng {

	/** Job Id 별로 JobParameters를 담기 위한 Map */
	private static Map<String, JobParameters> jobParametersMng = 
			Collections.synchronizedMap(new HashMap<String, JobParameters>());
	
	/**
	 * 현재 수행중인 JobExecution의 JobParameters를 설정.
	 * 
	 * @param jobId
	 *        Job Id
	 * @param jobParameters
	 *        JobParameters
	 */
	public static void setCurrentJobParameters(String jobId, JobParameters jobParameters){
		jobParametersMng.put(jobId, jobParameters);
	}

	/**
	 * 현재 수행중인 JobExecution의 JobParameters를 반환.
	 * 
	 * @param jobId
	 *        Job Id
	 *        
	 * @return 현재 수행중인 JobExecution의 JobParameters
	 */
	public static JobParameters getCurrentJobParameters(String jobId){
		return jobParametersMng.get(jobId);
	}

	/**
	 * 현재 수행중인 JobExecution Id를 가진 JobParameters가 존재하는지 여부를 반환.
	 * 
	 * @param jobId
	 *        Job Id
	 *        
	 * @return 현재 수행중인 JobExecution Id를 가진 JobParameters가 존재하는지 여부
	 */
	public static boolean containsKey(String jobId){
		return jobParametersMng.containsKey(jobId);
	}

	/**
	 * 현재 수행중인 JobExecution Id를 가진 JobParameters를 삭제.
	 * 
	 * @param jobId
	 *        Job Id
	 */
	public static void removeJobParameters(String jobId){
		if(jobParametersMng.containsKey(jobId)){
			jobParametersMng.remove(jobId);
		}
	}

}
