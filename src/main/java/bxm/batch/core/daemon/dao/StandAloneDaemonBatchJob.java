/*
 * Keeps one node's row in BXM_JOB_DAEMON_MON in step with a stand-alone daemon batch job over
 * plain JDBC. A single lazily created instance holds the DataSource and the job id. Every row is
 * found by the domain id from BatchApplicationContext, a job id and
 * BxmBatchConstants.PROP_EXEC_NODE_NO. The update and delete methods each open, use and close
 * their own connection. The query method instead uses the shared connection from connect() and
 * returns a live ResultSet that the caller must hand back to disConnect(ResultSet). SQL failures
 * are logged and not rethrown.
 */
package bxm.batch.core.daemon.dao;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.constant.DaemonControl;
import bxm.batch.core.constant.DaemonStatus;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SA형 데몬 배치 작업 정보를 관리하는 클래스.
 */
public class StandAloneDaemonBatchJob implements DaemonBatchJob {

    /** Logger */
	private static final Logger logger = LoggerFactory.getLogger(StandAloneDaemonBatchJob.class);
    
	
	/** Job Id */
	private String jobId;
	
	/** Daemon Batch Job */
	private static DaemonBatchJob loadDaemonBatch;
	

	/** 데몬 배치 job 스케줄 실행을 위한 노드 정보 로딩 SQL */
	private static final String LOAD_NODE_RESIDENT_JOB_SQL = new StringBuilder()
	.append("UPDATE BXM_JOB_DAEMON_MON ")
	.append("SET JOB_CTRL_CD = NULL, CURR_PROC_START_DTTM = NULL, PROC_EXEC_CNT = 0, EXEC_NODE_NM = ? , EXEC_PID = ? ")
            .append(", PREV_PROC_START_DTTM = NULL, PREV_PROC_END_DTTM = NULL, PREV_PROC_ERR_YN = NULL, JOB_START_DTTM = ? ")
	.append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ")
	.toString();	
	
	/** 데몬 배치 job 스케줄 실행 조회 SQL */
	private static final String SELECT_START_DAEMON_JOB_ALONE_EXECUTE_SQL = new StringBuilder()
	.append("SELECT MON.JOB_ID, INFO.EXEC_ARGS, MON.JOB_CTRL_CD, INFO.CRON_EXEC_CFG_VAL, INFO.EXEC_INTERVAL_SEC, INFO.USE_YN ")
	.append("FROM BXM_JOB_DAEMON_MON MON, BXM_JOB_DAEMON_INFO INFO ")
	.append("WHERE MON.DOMAIN_ID = INFO.DOMAIN_ID AND MON.JOB_ID = INFO.JOB_ID ")
	.append("AND MON.DOMAIN_ID = ? AND MON.EXEC_NODE_NO = ? AND MON.JOB_ID = ? ") // 시작할 작업
	.toString();	

	/** 데몬 배치 job 중지/재시작 요청 또는 오류 종료 상태 조회 SQL */
	private static final String SELECT_UNREGISTER_DAEMON_JOB_SQL = new StringBuilder()
	.append("SELECT MON.JOB_ID, MON.JOB_STATUS_CD, MON.JOB_CTRL_CD, INFO.EXEC_ARGS, INFO.CRON_EXEC_CFG_VAL, INFO.EXEC_INTERVAL_SEC ")
	.append("FROM BXM_JOB_DAEMON_MON MON, BXM_JOB_DAEMON_INFO INFO ")
        .append("WHERE MON.DOMAIN_ID = INFO.DOMAIN_ID AND MON.JOB_ID = INFO.JOB_ID AND (MON.JOB_CTRL_CD = ? OR MON.JOB_CTRL_CD = ? OR MON.JOB_STATUS_CD = ? ) ")
	.append("AND MON.DOMAIN_ID = ? AND MON.EXEC_NODE_NO = ? AND MON.JOB_ID = ? ") // 시작할 작업
	.toString();	
	
    /** 데몬 배치 job 전체 할당 노드 확인 조회 SQL (설정에서 미사용인데 모니터링 정보가 있거나, 모니터링 정보는 있으나 설정이 없는 경우) */
	private static final String SELECT_NOT_USE_DAEMON_JOB_SQL = new StringBuilder()
	.append("SELECT MON.JOB_ID, MON.JOB_STATUS_CD, MON.JOB_CTRL_CD ")
	.append("FROM BXM_JOB_DAEMON_MON MON, BXM_JOB_DAEMON_INFO INFO ")
	.append("WHERE MON.DOMAIN_ID = INFO.DOMAIN_ID AND MON.JOB_ID = INFO.JOB_ID AND MON.EXEC_NODE_NO = ? ")
	.append("AND MON.DOMAIN_ID = ? AND MON.JOB_ID = ? AND INFO.USE_YN != ? ") 
        .append("UNION ")
        .append("SELECT MON.JOB_ID, MON.JOB_STATUS_CD, MON.JOB_CTRL_CD ")
        .append("FROM BXM_JOB_DAEMON_MON MON LEFT OUTER JOIN BXM_JOB_DAEMON_INFO INFO ON MON.DOMAIN_ID = INFO.DOMAIN_ID AND MON.JOB_ID = INFO.JOB_ID ")        
        .append("WHERE INFO.JOB_ID IS NULL AND MON.DOMAIN_ID = ? AND MON.JOB_ID = ? ")
	.toString();	
	
	/** 데몬 배치 job 상태 수정 SQL (during batch running) */
	private static final String MODIFY_RUNNING_DAEMON_JOB_SQL = new StringBuilder()
	.append("UPDATE BXM_JOB_DAEMON_MON ")
	.append("SET JOB_STATUS_CD = ? ")
	.append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ")
	.toString();
	
    /** 데몬 배치 job 상태 수정 SQL (during batch operations - batch on, batch off, batch faint-error) */
    private static final String MODIFY_OPERATION_DAEMON_JOB_SQL = new StringBuilder()
    .append("UPDATE BXM_JOB_DAEMON_MON ")
    .append("SET JOB_STATUS_CD = ? ")
    .append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ")
    .toString();
    
    /** 데몬 배치 job 상태 수정 SQL (after batch start request) */
	private static final String MODIFY_START_REQUEST_DAEMON_JOB_SQL = new StringBuilder()
	.append("UPDATE BXM_JOB_DAEMON_MON ")
	.append("SET JOB_STATUS_CD = ? ")
	.append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ")
	.toString();	
	
	/** after terminate daemon batch, initialize daemon batch SQL update */
	private static final String MODIFY_DAEMON_JOB_INIT_SQL = new StringBuilder()
	.append("UPDATE BXM_JOB_DAEMON_MON ")
	.append("SET JOB_STATUS_CD = ? , JOB_CTRL_CD = %s, CURR_PROC_START_DTTM = NULL, PROC_EXEC_CNT = NULL ")
            .append(", EXEC_NODE_NM = NULL, EXEC_PID = NULL, PREV_PROC_START_DTTM = NULL, PREV_PROC_END_DTTM = NULL, PREV_PROC_ERR_YN = NULL ")
            .append(", JOB_START_DTTM = NULL ")
	.append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? AND JOB_STATUS_CD NOT IN ( %s ) ")
	.toString();	
	
    /** not use daemon batch, reset daemon batch SQL update */
    private static final String MODIFY_DAEMON_JOB_NOT_USE_SQL = new StringBuilder()
    .append("UPDATE BXM_JOB_DAEMON_MON ")
    .append("SET JOB_STATUS_CD = ? , CURR_PROC_START_DTTM = NULL, PROC_EXEC_CNT = NULL ")
    .append(", EXEC_NODE_NM = NULL, EXEC_PID = NULL, PREV_PROC_START_DTTM = NULL, PREV_PROC_END_DTTM = NULL, PREV_PROC_ERR_YN = NULL ")
    .append(", JOB_START_DTTM = NULL ")
    .append("WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ")
    .toString();    
    
    /** remove data SQL (not use node daemon batch) */
    private static final String REMOVE_NOT_USE_DAEMON_BATCH_JOB_SQL = "DELETE FROM BXM_JOB_DAEMON_MON WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ";    
	
	/** Database DataSource */
	private DataSource dataSource;

	/** 조회위해 DB connection(resultset return용) */
	private Connection connection;
	
	/** 조회위해 pstmt(resultset return용) */
	private PreparedStatement pstmt;
	
	
	/**
	 * Singleton 사용 시 호출
	 * 
	 * @param dataSource	{@link DataSource}
	 * @param daemonJobId	{@link String}
	 */
	public static DaemonBatchJob getInstance(DataSource dataSource, String daemonJobId) {
		// A null DataSource is logged and returns null without caching anything, so a later call
		// with a real DataSource can still create the instance.
		if ( dataSource == null ) {
			logger.error("dataSource can not be null");
			return null;
		}

		// Double-checked locking: the outer test avoids taking the lock once the instance exists,
		// and the inner test stops two threads that both saw null from building two instances.
		// Only the first creating call's DataSource and job id are kept; later calls get that same
		// instance whatever arguments they pass.
		if (loadDaemonBatch == null) {
			 synchronized (StandAloneDaemonBatchJob.class) {
				 if (loadDaemonBatch == null) {
					 loadDaemonBatch = new StandAloneDaemonBatchJob(dataSource, daemonJobId);
				 }
			 }
		}
		return loadDaemonBatch;
	}
	
	/**
	 * 이미 생성된 singleton instance를 반환한다.
	 */
	public static DaemonBatchJob getInstance() {
		// Returns null until the two-argument getInstance has created the instance.
		return loadDaemonBatch;
	}
	
	
	/**
	 * @param dataSource {@link DataSource}
	 * @param jobId		 {@link String}
	 */
	private StandAloneDaemonBatchJob(DataSource dataSource, String jobId) {
		this.dataSource = dataSource;
		this.jobId = jobId;
	}

    /**
     * Stand-alone mode does no check here: daemonGb is ignored and the result is 0.
     */
    @Override
    public int checkDaemonBatch(int daemonGb) {
        return 0;
    }

    /**
     * Resets this node's row when the daemon ends: status becomes NULL, and node name, pid, count,
     * previous-run fields and start time are cleared. The WHERE clause excludes rows whose status
     * is END_ERR or END_DONE, so a job that already finished keeps its final status and details.
     */
    @Override
	public void initNodeDaemonBatch(boolean isStop) {
		Connection 		con 		= null;
		PreparedStatement	initPsmt 	= null;
		
		try {
			con 		= this.dataSource.getConnection();
			String executeSql = null;

			// The SQL has two %s slots. With isStop it becomes "JOB_CTRL_CD = JOB_CTRL_CD ... NOT
			// IN ( 'END_ERR','END_DONE' )", which keeps any pending control code such as STOP or
			// RESTART; otherwise the first slot is NULL and the control code is cleared.
			if(isStop){//프로세스 중지 일때
				executeSql = String.format(MODIFY_DAEMON_JOB_INIT_SQL, 
				        "JOB_CTRL_CD" , "'"+DaemonStatus.END_ERR.name()+"','"+DaemonStatus.END_DONE.name()+"'");
			}else{ // 프로세스 실행 및 초기화
				executeSql = String.format(MODIFY_DAEMON_JOB_INIT_SQL, "NULL","'"+DaemonStatus.END_ERR.name()+"','"+DaemonStatus.END_DONE.name()+"'");
			}
			initPsmt 	= con.prepareStatement(executeSql);
			
			int ix = 0;
			
			// The first placeholder is JOB_STATUS_CD, bound as SQL NULL; the bind order must stay
			// status, domain, job, node to match the statement.
			ix++; initPsmt.setNull(ix, java.sql.Types.VARCHAR);
			ix++; initPsmt.setString(ix, BatchApplicationContext.getDomainId());
			ix++; initPsmt.setString(ix, jobId);
			ix++; initPsmt.setString(ix, BxmBatchConstants.PROP_EXEC_NODE_NO);
			
			logger.debug("Executing prepared SQL statement : {}", executeSql);
			
			int rslt = initPsmt.executeUpdate();

			logger.debug("[BXM_DAEMON_BATCH] Init Result : {}, Job Id : {} , Node No : {}", new Object[] { rslt, jobId, BxmBatchConstants.PROP_EXEC_NODE_NO });
			
		} catch ( SQLException e ) {
			logger.error(e.getMessage(), e);
		} finally {
			disConnect(con, initPsmt, null);
		}
	}



	/**
	 * Only FIRST_START writes: it claims the existing row for this host and pid, stamps the job
	 * start time, zeroes PROC_EXEC_CNT and clears the control code and previous-run fields. The
	 * UPDATE never inserts, so with no matching row it affects 0 rows. ADD_OR_UPDATE returns at
	 * once, and the finally block still closes the connection opened above.
	 */
	@Override
	public void loadNodeDaemonBatch(int flag) {
		Connection 			con 		= null;
		PreparedStatement	loadPsmt 	= null;
		
		try {
			con 		= this.dataSource.getConnection();
			
			if ( flag == BxmBatchConstants.L_DAEMON_BATCH_FLAG_FIRST_START ) {
				loadPsmt 	= con.prepareStatement(LOAD_NODE_RESIDENT_JOB_SQL);
				
				int ix = 0;
				ix++; loadPsmt.setString(ix, BatchCommonUtil.getHostName());
				ix++; loadPsmt.setString(ix, BatchCommonUtil.getPid());
				ix++; loadPsmt.setString(ix, BatchCommonUtil.getCurrentDttm());
				ix++; loadPsmt.setString(ix, BatchApplicationContext.getDomainId());
				ix++; loadPsmt.setString(ix, jobId);
				ix++; loadPsmt.setString(ix, BxmBatchConstants.PROP_EXEC_NODE_NO);

				logger.debug("Executing prepared SQL statement : {}", LOAD_NODE_RESIDENT_JOB_SQL);
				
			} else if ( flag != BxmBatchConstants.L_DAEMON_BATCH_FLAG_ADD_OR_UPDATE ) {
				// IllegalArgumentException is not a SQLException, so it reaches the caller after
				// the finally block has closed the connection.
				throw new IllegalArgumentException("[Load Daemon Batch] Invaild Falg : " + flag);
			} else {
				return;
			}

			int rslt = loadPsmt.executeUpdate();
			
			logger.trace("[BXM_RESIDENT_BATCH] load result value : {}, node no : {}", new Object[] { rslt, BxmBatchConstants.PROP_EXEC_NODE_NO });
			
		} catch ( SQLException e ) {
			logger.error(e.getMessage(), e);
		} finally {
			disConnect(con, loadPsmt, null);
		}

	}

	
	
	/**
	 * Runs one of three selects on the shared connection opened by connect() and stores the
	 * statement in pstmt. The caller reads the live ResultSet and passes it to
	 * disConnect(ResultSet), which closes it together with pstmt and the connection. Every
	 * exception is logged and turned into a null result, including an invalid flag or a call made
	 * while connection is still null. Each call overwrites pstmt, so disConnect closes only the
	 * latest statement.
	 */
	@Override
	public ResultSet getResultSetNodeDaemonBatch(int flag) {
		try {
			if (flag == BxmBatchConstants.S_DAEMON_BATCH_FLAG_RUN ){
				pstmt = connection.prepareStatement(SELECT_START_DAEMON_JOB_ALONE_EXECUTE_SQL);	// 데몬 batch job 시작
				
				int ix = 0;
				ix++; pstmt.setString(ix, BatchApplicationContext.getDomainId());
				ix++; pstmt.setString(ix, BxmBatchConstants.PROP_EXEC_NODE_NO);
				ix++; pstmt.setString(ix, jobId);

				if (logger.isTraceEnabled()) logger.trace("Executing prepared SQL statement : {}", SELECT_START_DAEMON_JOB_ALONE_EXECUTE_SQL);
				
			} else if (flag == BxmBatchConstants.S_DAEMON_BATCH_FLAG_RUN_STOP) {
				// Matches this job's row when its control code is STOP or RESTART or its status is
				// END_ERR. The bind order is the three condition values, then domain, node and
				// job.
				pstmt = connection.prepareStatement(SELECT_UNREGISTER_DAEMON_JOB_SQL);	// 중지/재시작 요청 또는 오류 종료 업무
				
				int ix = 0;
				ix++; pstmt.setString(ix, DaemonControl.STOP.name());
				ix++; pstmt.setString(ix, DaemonControl.RESTART.name());
				ix++; pstmt.setString(ix, DaemonStatus.END_ERR.name());
				ix++; pstmt.setString(ix, BatchApplicationContext.getDomainId());
				ix++; pstmt.setString(ix, BxmBatchConstants.PROP_EXEC_NODE_NO);
				ix++; pstmt.setString(ix, jobId);
				
				if (logger.isTraceEnabled()) logger.trace("Executing prepared SQL statement : {}", SELECT_UNREGISTER_DAEMON_JOB_SQL);
				
			} else if (flag == BxmBatchConstants.S_DAEMON_BATCH_FLAG_USE_STOP) {
				// The union covers two cases: this node's row when INFO.USE_YN is not 'Y', and any
				// monitoring row for the job in this domain that has no INFO row at all. The
				// second branch has no node condition, so the six parameters are node, domain,
				// job, 'Y', domain, job.
				pstmt = connection.prepareStatement(SELECT_NOT_USE_DAEMON_JOB_SQL);		// 사용안하는 업무
				
				int ix = 0;
				ix++; pstmt.setString(ix, BxmBatchConstants.PROP_EXEC_NODE_NO);
				ix++; pstmt.setString(ix, BatchApplicationContext.getDomainId());
				ix++; pstmt.setString(ix, jobId);
				ix++; pstmt.setString(ix, BatchCommYN.Y.name());
				ix++; pstmt.setString(ix, BatchApplicationContext.getDomainId());
				ix++; pstmt.setString(ix, jobId);
				
				if (logger.isTraceEnabled()) logger.trace("Executing prepared SQL statement : {}", SELECT_NOT_USE_DAEMON_JOB_SQL);

			} else {
				throw new IllegalArgumentException("[Select Daemon Batch] Invalid Flag : " + flag);
			}
			
			// Fetch size is a driver hint for rows per round trip; it does not limit the result.
			pstmt.setFetchSize(100);
			
			return pstmt.executeQuery();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Status-only form; the three extra arguments are passed as null.
	 */
	@Override
	public void modifyNodeDaemonBatch(String jobId, String status) {
		this.modifyNodeDaemonBatch(jobId, status, null, null, null);
	}
	
	/**
	 * Changes only JOB_STATUS_CD of the row found by the jobId argument (not the instance's job
	 * id), the current domain and this node. Before setting the status it opens its own connection
	 * and closes it in finally.
	 */
	@Override
	public void modifyNodeDaemonBatch(String jobId, String status, String argCtnt, String cronTime, String intervalTime) {
		Connection 			con 		= null;
		PreparedStatement	loadPsmt 	= null;
		
		try {
			con 		= this.dataSource.getConnection();
			
			int ix = 0;
			
			// RUN_WAIT binds that constant; any other status goes through the second statement,
			// whose SQL text is the same.
			if ( DaemonStatus.RUN_WAIT.name().equals(status) ) {
				loadPsmt 	= con.prepareStatement(MODIFY_RUNNING_DAEMON_JOB_SQL);
				
				ix++; loadPsmt.setString(ix, DaemonStatus.RUN_WAIT.name());
			
                logger.debug("Executing prepared SQL statement : {}", MODIFY_RUNNING_DAEMON_JOB_SQL);

            } else {                
                loadPsmt    = con.prepareStatement(MODIFY_OPERATION_DAEMON_JOB_SQL);

                // A status that fails hasText is stored as SQL NULL instead of being bound as a
                // string.
                if (StringUtils.hasText(status)) {
                    ix++; loadPsmt.setString(ix, status);
                } else {
                    ix++; loadPsmt.setNull(ix, java.sql.Types.VARCHAR);
                }

                logger.debug("Executing prepared SQL statement : {}", MODIFY_OPERATION_DAEMON_JOB_SQL);

			}
			
			// The remaining placeholders are bound after the status, so ix continues from 1 to 4
			// in either branch.
			ix++; loadPsmt.setString(ix, BatchApplicationContext.getDomainId());
			ix++; loadPsmt.setString(ix, jobId);
			ix++; loadPsmt.setString(ix, BxmBatchConstants.PROP_EXEC_NODE_NO);

	        int rslt = loadPsmt.executeUpdate();
			
			logger.debug("[BXM_DAEMON_BATCH] Update Result Value : {}, Job Id : {}, Node No : {}", new Object[] { rslt, jobId, BxmBatchConstants.PROP_EXEC_NODE_NO });

		} catch ( SQLException e ) {
			logger.error(e.getMessage(), e);
		} finally {
			disConnect(con, loadPsmt, null);
		}
	}

		
	
	/**
	 * Deletes this node's monitoring row for the given job id in the current domain; when no row
	 * matches, 0 rows are deleted and nothing is reported as an error.
	 */
	@Override
	public void removeNodeNotUseDaemonBatch(String jobId) {
		Connection 			con 		= null;
		PreparedStatement	removePsmt 	= null;
		
		try {
			con 		= this.dataSource.getConnection();
			
			removePsmt 	= con.prepareStatement(REMOVE_NOT_USE_DAEMON_BATCH_JOB_SQL);
			
			removePsmt.setString(1, BatchApplicationContext.getDomainId());
			removePsmt.setString(2, jobId);
			removePsmt.setString(3, BxmBatchConstants.PROP_EXEC_NODE_NO);

			logger.debug("Executing prepared SQL statement : {}", REMOVE_NOT_USE_DAEMON_BATCH_JOB_SQL);
			
			int rslt = removePsmt.executeUpdate();

			logger.debug("[BXM_DAEMON_BATCH] Delete Result : {}, Job Id : {} , Node No : {}", new Object[] { rslt, jobId, BxmBatchConstants.PROP_EXEC_NODE_NO });
			
		} catch ( SQLException e ) {
			logger.error(e.getMessage(), e);
		} finally {
			disConnect(con, removePsmt, null);
		}

	}


	/**
	 * Opens the shared connection that getResultSetNodeDaemonBatch needs. On failure it logs and
	 * returns false, and the connection field is not assigned.
	 */
	@Override
	public boolean connect() {
		try {
			connection = dataSource.getConnection();
			return true;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			
			return false;
		}
	}

	
	/**
	 * Closes the result set, then the shared statement, then the shared connection, and swallows
	 * each failure so that one failed close does not skip the rest. The fields are not reset to
	 * null afterwards.
	 */
	@Override
	public void disConnect(ResultSet rset) {
		if (rset != null) try { rset.close(); } catch (Exception e) { }
		if (pstmt != null) try { pstmt.close(); } catch (Exception e) { }
		if (connection != null) try { connection.close(); } catch (Exception e) { }
	}
	

	/**
	 * Used by the finally block of every update and delete method, all of which pass null for the
	 * result set. Any null argument is skipped.
	 */
	@Override
	public void disConnect(Connection dcon, PreparedStatement dpstmt, ResultSet drset) {
		if (drset != null) try { drset.close(); } catch (Exception e) { }
		if (dpstmt != null) try { dpstmt.close(); } catch (Exception e) { }
		if (dcon != null) try { dcon.close(); } catch (Exception e) { }
	}

    /**
     * Marks this node's row END_DONE and clears node name, pid, counters, previous-run fields and
     * start time. Unlike initNodeDaemonBatch it leaves JOB_CTRL_CD as it is and has no status
     * filter. The row is found by the job id the instance was created with.
     */
    @Override
    public void modifyNodeNotUseDaemonBatch(String daemonJobId) {
        
        Connection          con         = null;
        PreparedStatement   initPsmt    = null;
        
        try {
            con         = this.dataSource.getConnection();

            initPsmt    = con.prepareStatement(MODIFY_DAEMON_JOB_NOT_USE_SQL);
            

            // Bind order matches the statement: status, domain, job, node.
            initPsmt.setString(1, DaemonStatus.END_DONE.name());
            initPsmt.setString(2, BatchApplicationContext.getDomainId());
            initPsmt.setString(3, jobId);
            initPsmt.setString(4, BxmBatchConstants.PROP_EXEC_NODE_NO);
            
            logger.debug("Executing prepared SQL statement : {}", MODIFY_DAEMON_JOB_NOT_USE_SQL);
            
            int rslt = initPsmt.executeUpdate();

            logger.debug("[BXM_DAEMON_BATCH] Modify Result : {}, Job Id : {} , Node No : {}", new Object[] { rslt, jobId, BxmBatchConstants.PROP_EXEC_NODE_NO });
            
        } catch ( SQLException e ) {
            logger.error(e.getMessage(), e);
        } finally {
            disConnect(con, initPsmt, null);
        }    
    }
}
