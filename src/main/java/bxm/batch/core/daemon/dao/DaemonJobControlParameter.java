/*
 * Reads one daemon job's control settings for the current domain and the given job id, and returns
 * them as a BxmJobDaemonInfo with the Y/N flags and log level turned into typed values. The single
 * static method borrows a connection from the supplied DataSource, runs one query with bound
 * parameters, maps the columns by position and closes the result set, statement and connection in
 * that order. Any failure, including a missing row, reaches the caller as an
 * IllegalArgumentException wrapping the cause.
 */
package bxm.batch.core.daemon.dao;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.context.BatchNotFoundException;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 1. 클래스명 : DaemonJobControlParameter.java
 * 2. 설명 : 데몬 배치 작업의 제어 파라미터(BXM_JOB_DAEMON_INFO)를 조회하는 DAO(Data access object)클래스
 * </pre>
 */
public class DaemonJobControlParameter {

	private static final Logger logger = LoggerFactory.getLogger(DaemonJobControlParameter.class);
	
	/**
	 * Columns are read by index 1 to 11 below, so their order here must match those
	 * getString/getInt calls.
	 */
	private static final String LOAD_DAEMON_JOB_INFO_SQL = new StringBuilder()
			.append("SELECT JOB_ID, JOB_NM, BXM_APP_ID, USE_YN, LOG_LV_NM ").append(", COMMIT_CFG_LIST, EXEC_ARGS, EXEC_INTERVAL_SEC, CRON_EXEC_CFG_VAL ")
			.append(", PARLL_EXEC_YN, ERR_STOP_YN ")
			.append("FROM BXM_JOB_DAEMON_INFO WHERE DOMAIN_ID = ? AND JOB_ID = ? ").toString();

	
	/**
	 * <pre>
	 * 1. 기능 : 데몬 배치 활성 정보 조회 
	 * 2. 처리내용 : 배치 작업 구동에 필요한 제어정보 조회
	 * </pre>
	 * @method  : loadSimpleControlParameters
	 * @param dataSource
	 * @param jobId 배치 작업 아이디
	 * @return 배치 컨트롤 파라미어 DTO {@link BxmJobDaemonInfo} 
	 */
	public static BxmJobDaemonInfo loadSimpleControlParameters(DataSource dataSource, String jobId) {

		Assert.notNull(dataSource, "DataSource can not be null.");
		Assert.hasText(jobId, "jobId can not be null or empty.");
		
		BxmJobDaemonInfo daemonJobControlDto = null;

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		try {

			con = dataSource.getConnection();

			pstmt = con.prepareStatement(LOAD_DAEMON_JOB_INFO_SQL);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);

			logger.debug("Executing prepared SQL statement : {}", LOAD_DAEMON_JOB_INFO_SQL);

			rset = pstmt.executeQuery();

			// Only the first row is mapped; any further rows for the same domain and job are
			// ignored.
			if (rset.next()) {
				daemonJobControlDto = new BxmJobDaemonInfo();
				daemonJobControlDto.setJobId(rset.getString(1));
				daemonJobControlDto.setJobName(rset.getString(2));
				daemonJobControlDto.setBxmAppId(rset.getString(3));
				String useYn = rset.getString(4);
				
				// A blank USE_YN leaves the DTO's default value, while a text that names no
				// BatchCommYN constant makes valueOf throw, and the outer catch wraps that.
				if(StringUtils.hasText(useYn)) {
					daemonJobControlDto.setUseYn(BatchCommYN.valueOf(useYn).getBoolean());
				}
				
				String logLevel = rset.getString(5);
				if(StringUtils.hasText(logLevel)) {
					
					try {
						// The level is matched case-insensitively, so "default" or "Default" also
						// selects the configured default property; if that property is null or
						// empty, no level is set.
						if (!"DEFAULT".equals(logLevel.toUpperCase())) {
							daemonJobControlDto.setLogLevel(Enum.valueOf(ApplicationLogLevel.class, logLevel.toUpperCase()));
						} else {
							if (BxmBatchConstants.PROP_DEFAULT_LOGLEVEL != null && !(BxmBatchConstants.PROP_DEFAULT_LOGLEVEL.isEmpty())) {
								daemonJobControlDto.setLogLevel(Enum.valueOf(ApplicationLogLevel.class, BxmBatchConstants.PROP_DEFAULT_LOGLEVEL.toUpperCase()));
							}
						}
						
					} catch(IllegalArgumentException ie) {
						// An unknown level name falls back to the configured default; if that
						// default is also invalid, only an error is logged and the load carries on
						// without a level.
						logger.warn("can not apply registered batch [{}] default loglevel. invalid value [{}]", jobId, logLevel, ie);
						
						try {
							if (BxmBatchConstants.PROP_DEFAULT_LOGLEVEL != null && !(BxmBatchConstants.PROP_DEFAULT_LOGLEVEL.isEmpty())) {
								daemonJobControlDto.setLogLevel(Enum.valueOf(ApplicationLogLevel.class, BxmBatchConstants.PROP_DEFAULT_LOGLEVEL.toUpperCase()));
							}
						} catch(Exception e) {
							logger.error(e.getMessage());
						}
					}
				}
				daemonJobControlDto.setCommitCfgList(rset.getString(6));
				daemonJobControlDto.setExecArgs(rset.getString(7));
				// getInt returns 0 when EXEC_INTERVAL_SEC is SQL NULL, so a missing interval reads
				// as zero.
				daemonJobControlDto.setExecIntervalSec(rset.getInt(8));
				daemonJobControlDto.setCronExecCfgVal(rset.getString(9));
				String execParallelFalg = rset.getString(10);
				if(StringUtils.hasText(execParallelFalg)) {
					daemonJobControlDto.setParllExecYn(BatchCommYN.valueOf(execParallelFalg).getBoolean());
				}
				String errStopYn = rset.getString(11);
				if(StringUtils.hasText(errStopYn)) {
					daemonJobControlDto.setErrStopYn(BatchCommYN.valueOf(errStopYn).getBoolean());
				}

			} else {
				// Thrown inside the try, so the catch below wraps it and callers see an
				// IllegalArgumentException, not BatchNotFoundException.
				throw new BatchNotFoundException(BatchApplicationContext.getDomainId(), jobId);
			}

		} catch (Throwable th) {
			logger.warn("load batch control parameters for [{}]is failed.", jobId, th);
			// Catching Throwable wraps Errors as well as checked SQL exceptions.
			throw new IllegalArgumentException(th);
		} finally {
			// Close failures are swallowed so they cannot replace an exception already in flight
			// or the result.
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

		// Never null here, because the no-row case throws before this point.
		return daemonJobControlDto;
	}

}
