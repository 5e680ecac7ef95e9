package bxm.batch.core.daemon.schedule;

import bxm.batch.core.constant.BxmBatchConstants;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 데몬 배치 모니터링<br>
 * Daemon Batch Monitoring Task
 * <p>
 * 데몬 배치 모니터링을 실행하는 클래스 입니다. 
 * 중지 배치 등록 해제 및 주기적으로 신규 데몬 배치를 실행합니다.
 * </p>
 * <br>
 */
public class MonitoringDaemonBatch implements Runnable {
	
	private static final Logger logger = LoggerFactory.getLogger(MonitoringDaemonBatch.class);
	
	/**
	 * 데몬 배치 실행 객체
	 */
	private ExecuteDaemonBatch executeDaemonBatch;
	/**
	 * 로딩 타입
	 */
	private int loadingType;
	
	/**
	 * 생성자.
	 * @param executeDaemonBatch 데몬 배치 실행 객체
	 * @param loadingType 로딩 타입
	 */
	public MonitoringDaemonBatch(ExecuteDaemonBatch executeDaemonBatch, int loadingType) {
		this.executeDaemonBatch = executeDaemonBatch;
		this.loadingType = loadingType;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		
		if(logger.isTraceEnabled()) {
			logger.trace("===============================================");
			logger.trace("Monitoring Daemon Batch Start.");
			logger.trace("===============================================");
		}
		
		int currentCount = 0;
		boolean isStop = false;
		
		try {
			
			// Once the stop flag is set, every later run returns here and also skips the scheduled
			// task count check below.
			if ( executeDaemonBatch.isMonitorStopFlag() ) {
				
				logger.trace("===============================================");
				logger.trace("Monitoring Stopped.");
				logger.trace("===============================================");
				
				return;
			}
			
			// The flag is set only after the stop check, so a stopped monitor never marks itself
			// as running. The finally block clears it on every exit path, including exceptions.
			executeDaemonBatch.setRunMonitoring(Boolean.TRUE);

			// 사용 중지 배치 등록 해제 (S_DAEMON_BATCH_FLAG_USE_STOP)
			if(logger.isTraceEnabled()) {
				logger.trace("== 1. unregisterDaemonBatch S_DAEMON_BATCH_FLAG_USE_STOP =");
			}
			executeDaemonBatch.unregisterDaemonBatch(BxmBatchConstants.S_DAEMON_BATCH_FLAG_USE_STOP);
			
			// 실행 중지 배치 등록 해제 (S_DAEMON_BATCH_FLAG_RUN_STOP)
			if(logger.isTraceEnabled()) {
				logger.trace("== 2. unregisterDaemonBatch S_DAEMON_BATCH_FLAG_RUN_STOP =");
			}
			// Only the RUN_STOP result is kept. It is passed to initDaemonBatch when no scheduled
			// task remains.
			isStop = executeDaemonBatch.unregisterDaemonBatch(BxmBatchConstants.S_DAEMON_BATCH_FLAG_RUN_STOP);
			
			// 신규 배치 실행
			if(logger.isTraceEnabled()) {
				logger.trace("== 3. checkDaemonBatch");
			}
			executeDaemonBatch.checkDaemonBatch(loadingType, false);
			
		} catch (SQLException e) {
			// SQLException is logged and swallowed so the task count check still runs. Other
			// exceptions propagate after the finally block and skip it.
			logger.error(e.getMessage(), e);
		} finally {
			executeDaemonBatch.setRunMonitoring(Boolean.FALSE);
		}
		
		// 현재 스케줄에 등록된 태스크 개수 체크
		currentCount = executeDaemonBatch.currentScheduledTaskCount();
		
		if(logger.isTraceEnabled()) {
			logger.trace("===============================================");
			logger.trace("Checking.. Current scheduled task : {}", currentCount);
			logger.trace("===============================================");
			logger.trace("Monitoring Daemon Batch end.");
			logger.trace("===============================================");
		}
		
		// No scheduled task is left, so the daemon batch is re-initialised, the scheduled check is
		// destroyed and the stop flag is set. That stop flag makes later runs return early at the
		// top.
		if(currentCount == 0 ) {
			
			// 데몬 배치 초기화 실행.
			executeDaemonBatch.initDaemonBatch(isStop);
			// 데몬 배치 스케줄 체크 중지 
			executeDaemonBatch.destroyCurrentScheduledTask();
			// Monitor 동작 중지
			executeDaemonBatch.setStopFlag(true);
		}
	}
}
