package bxm.batch.core.daemon.dao;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.constant.DaemonControl;
import bxm.batch.core.constant.DaemonStatus;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.common.util.Assert;
import bxm.common.util.DateUtils;
import bxm.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;

/**
 * <pre>
 * 1. 클래스명 : ResultDaemonBatchJobRun.java
 * 2. 설명 : 데몬 배치 작업의 실행 상태를 조회하고 갱신하기 위한 클래스
 *          작업이 시작되면 시작 정보(시작시간, 상태)를, 작업이 끝나면 종료 정보(종료시간, 오류여부, 상태)를
 *          최신 정보관리 테이블(BXM_JOB_DAEMON_MON)에 업데이트한다.
 * </pre>
 */
public class ResultDaemonBatchJobRun {

	private static final Logger logger = LoggerFactory.getLogger(ResultDaemonBatchJobRun.class);
	
	private static final String SELECT_START_CONNT_DAEMON_JOB_SQL = new StringBuilder()
			.append("SELECT EXEC_NODE_NO ").append("FROM BXM_JOB_DAEMON_MON ")
			.append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND JOB_STATUS_CD = ? ").toString();

	/**
	 * NOWAIT makes the query fail at once if another session holds a lock on a matching row,
	 * instead of blocking. The exception is caught below, so that caller simply does not flip its
	 * row to RUN_PROC.
	 */
	private static final String SELECT_START_DAEMON_JOB_LOCK_SQL = new StringBuilder()
			.append("SELECT EXEC_NODE_NO ").append("FROM BXM_JOB_DAEMON_MON ")
			.append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND JOB_STATUS_CD = ? FOR UPDATE NOWAIT ").toString();
	
	private static final String SELECT_PARALLEL_YN_DAEMON_JOB_SQL = 
			"SELECT PARLL_EXEC_YN FROM BXM_JOB_DAEMON_INFO WHERE DOMAIN_ID = ? AND JOB_ID = ? ";
	

	private static final String MODIFY_START_TIME_DAEMON_BATCH_JOB_SQL = new StringBuilder()
			.append("UPDATE BXM_JOB_DAEMON_MON ").append("SET CURR_PROC_START_DTTM = ? ")
			.append(", JOB_STATUS_CD = ? ").append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ").toString();
	
	/**
	 * The right-hand side of SET reads the values from before the update. So PREV_PROC_START_DTTM
	 * gets the start time that CURR_PROC_START_DTTM is being cleared from.
	 */
	private static final String MODIFY_RESULT_DAEMON_BATCH_JOB_SQL = new StringBuilder()
			.append("UPDATE BXM_JOB_DAEMON_MON ").append("SET PREV_PROC_START_DTTM = CURR_PROC_START_DTTM, CURR_PROC_START_DTTM = NULL")
			.append(", PREV_PROC_END_DTTM = ? ").append(", PREV_PROC_ERR_YN = ? ")
			.append(", JOB_STATUS_CD = ? ")
			.append(", PROC_EXEC_CNT = PROC_EXEC_CNT + 1 ")
			.append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ").toString();

	/**
	 * The status row is keyed by domain, job and node, so each node has its own row.
	 */
	private static final String SELECT_STOP_DAEMON_JOB_SQL = new StringBuilder()
			.append("SELECT JOB_ID, EXEC_PID, JOB_STATUS_CD, JOB_CTRL_CD FROM BXM_JOB_DAEMON_MON  ")
			.append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ").toString();
	
	
	/**
	 * <pre>
	 * 1. 기능 : 데몬 배치 작업의 병렬 실행 여부 조회
	 * 2. 처리 내용 : BXM_JOB_DAEMON_INFO 의 PARLL_EXEC_YN 값을 조회
	 * </pre>
	 * @method  : selectParallelYnDaemonBatchJob
	 * @param dataSource
	 * @param jobId
	 * @return 병렬 실행 여부, 작업이 없거나 오류가 발생하면 null
	 */
	public static Boolean selectParallelYnDaemonBatchJob(DataSource dataSource, String jobId) {

		Assert.notNull(dataSource, "DataSource can not be null.");
		Assert.hasText(jobId, "jobId can not be null or empty.");

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Boolean isParallel = null;
		
		try {

			con = dataSource.getConnection();

			pstmt = con.prepareStatement(SELECT_PARALLEL_YN_DAEMON_JOB_SQL);

			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);

			rset = pstmt.executeQuery();

			if(rset.next()) {
				// An unknown or null PARLL_EXEC_YN value makes valueOf throw. The method then
				// returns null, the same as for a missing job or a database error.
				isParallel = BatchCommYN.valueOf(rset.getString(1)).getBoolean();
			} else {
				logger.error("Job id[{}]. Not exist job id.", jobId);
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			isParallel = null;
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
					/*ignore exception*/
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					/*ignore exception*/
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					/*ignore exception*/
				}
			}
		}
		
		return isParallel;
	}

	/**
	 * <pre>
	 * 1. 기능 : 배치 작업이 수행되고 있는지 조회
	 * 2. 처리내용 : 하나의 작업이 여러 노드에서 동시에 수행되는 것을 막기 위해 RUN_PROC 상태인 작업이 있는지 조회
	 * </pre>
	 * @method  : selectStartCountYnDaemonBatchJob
	 * @param dataSource
	 * @param jobId 배치 작업 아이디
	 * @return true이면 수행 중인 작업이 있거나 조회에 실패함, false이면 수행 중인 작업이 없음.
	 */
	public static boolean selectStartCountYnDaemonBatchJob(DataSource dataSource, String jobId) {

		Assert.notNull(dataSource, "DataSource can not be null.");
		Assert.hasText(jobId, "job id can not be null or empty.");

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		int count = 0;
		try {

			con = dataSource.getConnection();

			pstmt = con.prepareStatement(SELECT_START_CONNT_DAEMON_JOB_SQL);

			pstmt.setString(1, BatchApplicationContext.getDomainId());

			pstmt.setString(2, jobId);

			pstmt.setString(3, DaemonStatus.RUN_PROC.name());

			rset = pstmt.executeQuery();

			// Only existence is checked, so count ends as 0 or 1.
			if (rset.next()) {
				count++;
				logger.info("Already running batch. Daemon Job id : [{}], exec node : [{}]", jobId, rset.getString(1));
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A query failure counts as "already running", so the caller will not start a second
			// copy.
			count++;
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
		}

		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * <pre>
	 * 1. 기능 : 데몬 기동시간 등록 처리
	 * 2. 처리내용 :  데몬 작업의 실행 상세 정보를 최신정보 조회용 테이블(BXM_JOB_DAEMON_MON)에 등록
	 *  1) 데몬배치 작업에 대한 실행정보를 업데이트 한다
	 * </pre>
	 * @method  : modifyStartDaemonBatchJob
	 * @param dataSource
	 * @param jobId
	 * @param nodeNo
	 */
	public static void modifyStartDaemonBatchJob(DataSource dataSource, String jobId, String nodeNo) {

		Assert.notNull(dataSource,"DataSource can not be null.");
		Assert.hasText(jobId, "job id can not be null or empty.");
		Assert.hasText(nodeNo, "nodeNo can not be null or empty.");

		Connection con = null;
		PreparedStatement sPstmt = null;
		PreparedStatement uPstmt = null;

		ResultSet rset = null;

		try {

			con = dataSource.getConnection();
			// Auto-commit is off so the row locks taken by the SELECT FOR UPDATE last until the
			// commit. Every RUN_WAIT row of this job stays locked for the whole loop.
			con.setAutoCommit(false);

			/***************** SELECT FOR UPDATE ****************************/
			sPstmt = con.prepareStatement(SELECT_START_DAEMON_JOB_LOCK_SQL);

			sPstmt.setString(1, BatchApplicationContext.getDomainId());
			sPstmt.setString(2, jobId);
			sPstmt.setString(3, DaemonStatus.RUN_WAIT.name());
			logger.debug("Executing prepared SQL statement : {}", SELECT_START_DAEMON_JOB_LOCK_SQL);
			rset = sPstmt.executeQuery();

			while (rset.next()) {
				
				String node = rset.getString(1);
				logger.debug("exec node : {}, result node : {}", nodeNo, node);
				
				// Only this node's row is moved to RUN_PROC. Rows of other nodes are locked but
				// left unchanged, and their locks are released by the commit.
				if(nodeNo.equals(node)) {

					/*****************
					 * UPDATE BXM_JOB_DAEMON_MON
					 ***********************/
					uPstmt = con.prepareStatement(MODIFY_START_TIME_DAEMON_BATCH_JOB_SQL);
					uPstmt.setString(1, BatchCommonUtil.getCurrentDttm());
					uPstmt.setString(2, DaemonStatus.RUN_PROC.name());
					uPstmt.setString(3, BatchApplicationContext.getDomainId());
					uPstmt.setString(4, jobId);
					uPstmt.setString(5, nodeNo);
					
					logger.debug("Executing prepared SQL statement : {}", MODIFY_START_TIME_DAEMON_BATCH_JOB_SQL);

					uPstmt.executeUpdate();
				}
			}

			// The commit runs even when no row matched, such as when this node's row is not in
			// RUN_WAIT. Nothing is changed then, but the locks are still released.
			con.commit();

		} catch (Exception e) {
			logger.error("Daemon Job Id : [{}]/{}", jobId, e.getMessage(), e);
		} finally {

			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
			if (uPstmt != null) {
				try {
					uPstmt.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
			if (sPstmt != null) {
				try {
					sPstmt.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
		}
	}

	/**
	 * <pre>
	 * 1. 기능 : 데몬 배치 작업의 종료에 따른 정보 업데이트
	 * 2. 처리내용 :  실행 중 배치 작업의 결과(종료시간, 오류여부, 상태)를 최신정보 관리 테이블(BXM_JOB_DAEMON_MON)에 업데이트한다
	 *  1) 오류로 끝났고 오류 시 중지 설정이면 END_ERR, 그 외에는 RUN_WAIT 상태로 변경한다
	 * </pre>
	 * @method  : modifyEndDaemonBatchJob
	 * @param dataSource
	 * @param jobId
	 * @param nodeNo
	 * @param exitStatus
	 * @param isErrStopYn 
	 */
	public static void modifyEndDaemonBatchJob(DataSource dataSource, String jobId, String nodeNo,ExitStatus exitStatus, boolean isErrStopYn) {

		Assert.notNull(dataSource, "DataSource can not be null.");
		Assert.hasText(jobId, "jobId can not be null or empty.");
		Assert.hasText(nodeNo, "nodeNo can not be null or empty.");
		Assert.notNull(exitStatus, "ExitStatus can not be null.");

		Connection con = null;
		PreparedStatement pstmt = null;

		try {

			con = dataSource.getConnection();

			/*****************
			 * UPDATE BXM_JOB_DAEMON_MON
			 ***********************/
			pstmt = con.prepareStatement(MODIFY_RESULT_DAEMON_BATCH_JOB_SQL);

			pstmt.setString(1, BatchCommonUtil.getCurrentDttm());
			// Only the exit code is compared. Any code other than COMPLETED, such as FAILED or
			// STOPPED, is recorded as an error with PREV_PROC_ERR_YN = Y.
			if (ExitStatus.COMPLETED.getExitCode().equals(exitStatus.getExitCode())) {
				pstmt.setString(2, BatchCommYN.N.name());
			} else {
				pstmt.setString(2, BatchCommYN.Y.name());
			}

			String status = null;
			if (ExitStatus.COMPLETED.getExitCode().equals(exitStatus.getExitCode())) {
				status = DaemonStatus.RUN_WAIT.name();
			} else {
				// The error-stop flag matters only on failure. A successful run always returns the
				// row to RUN_WAIT.
				if (isErrStopYn) {
					status = DaemonStatus.END_ERR.name();
				} else {
					status = DaemonStatus.RUN_WAIT.name();
				}
			}
			
			
			pstmt.setString(3, status);
			pstmt.setString(4, BatchApplicationContext.getDomainId());
			
			pstmt.setString(5, jobId);
			pstmt.setString(6, nodeNo);

			pstmt.executeUpdate();

		} catch (Exception e) {
			// Failures are only logged. The caller gets no signal, and the row keeps whatever
			// status it had before.
			logger.error(e.getMessage(), e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
		}
	}

	/**
	 * <pre>
	 * 1. 기능 : 실행 중 데몬 배치 작업이 중지되어야 하는지 확인
	 * 2. 처리내용 : 데이터베이스의 데몬 작업 상태를 확인하고 결과를 반환한다.
	 *  1) 기동중인 자기 자신의 pid 를 비교하여 다른경우 다른 프로세스의 정보이므로 중단한다.
	 *  2) 재기동 제어코드(RESTART)가 설정된 경우 중단한다.
	 * </pre>
	 * @method  : isDaemonBatchStop
	 * @param dataSource
	 * @param jobId
	 * @param nodeNo
	 * @param pid
	 * @param forceStop
	 * @return 중지해야 하면 true
	 */
	public static boolean isDaemonBatchStop(DataSource dataSource, String jobId, String nodeNo, String pid, boolean forceStop) {

		Assert.notNull(dataSource, "DataSource can not be null.");
		Assert.hasText(jobId, "jobId can not be null or empty.");
		Assert.hasText(nodeNo, "nodeNo can not be null or empty.");
		Assert.hasText(pid, "pid can not be null or empty.");

		boolean isStop = false;

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		try {

			con = dataSource.getConnection();

			pstmt = con.prepareStatement(SELECT_STOP_DAEMON_JOB_SQL);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);
			pstmt.setString(3, nodeNo);

			logger.trace("Executing prepared SQL statement : {} / {}/{}", SELECT_STOP_DAEMON_JOB_SQL, jobId, nodeNo);
			rset = pstmt.executeQuery();

			if (rset.next()) {
				
				/*처리 중(RUN_PROC)이고 강제 중지가 아니면 중단하지 않음*/
				String status = rset.getString(3);
				// While the job is in RUN_PROC and no force stop is asked for, the pid and control
				// code are not checked. The daemon keeps running. An unknown or null status makes
				// valueOf throw, which leads to a stop.
				if (DaemonStatus.RUN_PROC == DaemonStatus.valueOf(status) && !forceStop) {
					isStop = false;
				} else {

					int checkCount = 0;
					/*등록된 pid 가 현재 프로세스와 다르면 데몬 프로세스 종료*/
					String jobPid = rset.getString(2);
					// A null pid in the table also counts as different, so the daemon stops.
					if (!pid.equals(jobPid)) {
						logger.warn("current pid [{}] is different from database pid [{}]", pid, jobPid);
						checkCount++;
					}
					/* restart check  **/
					String jobCtrlCd = rset.getString(4);
					if (StringUtils.hasText(jobCtrlCd)) {
						// An unrecognised control code makes valueOf throw, so the daemon stops.
						if (DaemonControl.RESTART == DaemonControl.valueOf(jobCtrlCd)) {
							logger.info("Daemon Batch[{}] - Restart status is true.", jobId);
							checkCount ++;
						}
					}
					
					if(checkCount > 0) {
						isStop = true;
					}
				} 
			} else {
				// Having no row for this domain, job and node means the daemon must stop.
				isStop = true;
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any query error is treated as a stop request.
			isStop = true;
		} finally {

			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					/* ignore exception on close */
				}
			}
		}

		return isStop;
	}

	/**
	 * <pre>
	 * 1. 기능 : 데몬 배치 작업을 실행할 수 있는 시간인지 확인
	 * 2. 처리내용 : 설정된 실행 가능 시작/종료 시간(HHmmss) 사이에 현재 시간이 포함되는지 확인
	 *              시작 시간이 종료 시간보다 크면 자정을 넘는 구간으로 판단한다.
	 * </pre>
	 * @method  : isExecPsbBatch
	 * @param startTime
	 * @param endTime
	 * @return 실행 가능하면 true
	 */
	public static boolean isExecPsbBatch(String startTime, String endTime) {

		boolean isExecPsb = true;

		try {
					
			boolean isChkYn = true;
			
			// If either bound is missing, no window applies and the run is always allowed.
			if(StringUtils.isEmpty(startTime) || StringUtils.isEmpty(endTime)) {
				isChkYn = false;
			} else {
				
				// Only the length is checked. Non-digit text is still compared as a plain string.
				if(startTime.length() != 6 || endTime.length() != 6) {
				
					logger.warn("Daemon Batch [{}]. invalid possible time value [{}/{}]", startTime, endTime);
					isChkYn = false;
				}
			}
	
			if(isChkYn) {

				// The times are compared as fixed-width strings. With six digits each, string
				// order matches clock order.
				String currentTime = DateUtils.getCurrentTime(6);
				int startChk = currentTime.compareTo(startTime);
				int endChk = currentTime.compareTo(endTime);
				
				// In a same-day window both ends are inclusive. For 090000~180000, 120000 and
				// 180000 are allowed, and 190000 is not.
				if(startTime.compareTo(endTime) <= 0) {
					
					if (startChk >= 0 && endChk <= 0) {
						isExecPsb = true;
					} else {
						isExecPsb = false;
					}
				}else {
					// In a window that crosses midnight, only times strictly between the end and
					// the start are blocked. For 220000~060000, 120000 is blocked, while 230000,
					// 030000 and 060000 are allowed.
					if( startChk < 0 && endChk > 0) {
						isExecPsb = false;
					} else {
						isExecPsb = true;						
					}
				}
				
				if(!isExecPsb) {
					logger.warn("Daemon Batch is not possible time. possible time [{} ~ {}]", startTime, endTime);	
				}
			}
			
		} catch (Exception e) {
			// An exception leaves the result true, so the run is allowed.
			logger.error(e.getMessage(), e);
		}

		return isExecPsb;
	}

}
