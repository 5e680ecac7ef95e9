package bxm.batch.core.constant;

import bxm.common.util.StringUtils;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BxmBatchConstants {
	
	private static final Logger logger = LoggerFactory.getLogger(BxmBatchConstants.class);
	public static final String PROP_EXEC_NODE_NO;						//배치 서버 노드 번호
	public static int PROP_MONITOR_SCHEDULE 					 = 0;			//데몬배치 스케줄러 모니터링 시간
	public static final String PROP_DEFAULT_LOGLEVEL;			//기본 로그 레벨 설정 값
	public static final boolean PROP_BATCH_DAEMON_EXECUTE;
	public static final String DEFAULT_ENCODING = Charset.defaultCharset().name();
	public static final int S_DAEMON_BATCH_FLAG_RUN				= 0;
	public static final int S_DAEMON_BATCH_FLAG_RUN_STOP					= 1;
	public static final int S_DAEMON_BATCH_FLAG_USE_STOP					= 2;
	public static final int L_DAEMON_BATCH_FLAG_FIRST_START				= 0;
	public static final int L_DAEMON_BATCH_FLAG_ADD_OR_UPDATE				= 1;
	public static final int DAEMON_BATCH_TYPE_STANDALONE	= 1;
	public static final String BAT_DEFAULT_LOG_LEVEL = "DEFAULT";

	private static String NAME_DEFAULT_LOGLEVEL 						= "batch.default.loglevel";							// 기본 로그 레벨 시스템 프로퍼티명	
	private static String NAME_MONITOR_SCHEDULE 						= "batch.monitor.schedule";							// 데몬 배치 스케줄러 모니터링 시간
	private static String NAME_DAEMON_NODE_NO 								= "batch.node.no";							// 노드 번호
	
	private static String NAME_BAT_DAEMON_EXECUTE						= "batDaemon";
	public static String NAME_STEP_EXEC_OPT                     = "step.exec.opt";									// 스텝 파라미터 명
	public static String NAME_STEP_EXEC_INFO                     = "step.exec.info";									// 스텝 파라미터 명
	public static String NAME_BAT_DOMAIN_ID                     = "batch.domain.id";   
	

	
	public static final int DEFAULT_COMMIT_INTERVAL_VALUE 			    = 1;		//기본 커밋주기 설정 값
	public static final int DEFAULT_SCHEDULER_MONITORING_TIME		= 2000;	//기본 스케줄러 모니터링 시간 설정 값
	
	
	static {
		// 프로퍼티명 필드가 초기화된 뒤에 시스템 프로퍼티를 읽는다
		PROP_EXEC_NODE_NO = System.getProperty(NAME_DAEMON_NODE_NO);
		try {
			//데몬배치 스케줄러 모니터링 시간
			PROP_MONITOR_SCHEDULE = (StringUtils.hasText(System.getProperty(NAME_MONITOR_SCHEDULE)) && StringUtils.isDigit(System.getProperty(NAME_MONITOR_SCHEDULE))) ? Integer.parseInt(System.getProperty(NAME_MONITOR_SCHEDULE)) : BxmBatchConstants.DEFAULT_SCHEDULER_MONITORING_TIME;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			PROP_MONITOR_SCHEDULE = BxmBatchConstants.DEFAULT_SCHEDULER_MONITORING_TIME;
		}
		PROP_DEFAULT_LOGLEVEL = System.getProperty(NAME_DEFAULT_LOGLEVEL);
		PROP_BATCH_DAEMON_EXECUTE = Boolean.parseBoolean(System.getProperty(NAME_BAT_DAEMON_EXECUTE));
	}
	
	
}
