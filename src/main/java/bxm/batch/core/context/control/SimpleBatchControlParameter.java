/*
 * Loads one job's control settings from BXM_JOB_INFO for the current domain and exposes them
 * through the BatchControlParameters getters. loadBatchControlParameters first seeds defaults when
 * the system property batch.default.param is true, then reads the row matching the domain and job
 * ID. A found row overwrites the fields and may push its log level into the current trace context.
 * getBatchControlParameters returns this object once defaults were seeded or a row was found, and
 * null otherwise.
 */
package bxm.batch.core.context.control;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.constant.BatchJobControlType;
import bxm.common.ContextTrace;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.StringUtils;
import bxm.container.ServiceTraceContextImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 배치 관련 설정 테이블 데이터를 로딩하고 관리하기 위한 클래스.
 */
public class SimpleBatchControlParameter implements BatchControlParameters {

	private Logger logger = LoggerFactory.getLogger(SimpleBatchControlParameter.class);
	private final String DEFAULT_BATCH_PARM_CHECK = "batch.default.param";

	/**
	 * Points at this object only after defaults are seeded or a row is read; it stays null when
	 * neither happens.
	 */
	private BatchControlParameters batchControlParameters;

	private String domainId;
	private String jobId;
	private String jobNm;
	private BatchJobControlType batchJobControlType;
	private String bxmAppId;
	private boolean useYn;
	private ApplicationLogLevel applicationLogLevel;
	private String commitCfgList;
	private boolean dupExecUseYn;
	private String jobUseStartDt;
	private String jobUseEndDt;

	/**
	 * The column order must match the ++ix reads in loadBatchControlParameters, running from index
	 * 1 for JOB_NM to 9 for JOB_USE_END_DT.
	 */
	private String LOAD_JOB_PARAMETER = " SELECT JOB_NM, JOB_TYPE_CD, BXM_APP_ID, USE_YN, LOG_LV_NM, COMMIT_CFG_LIST, DUP_EXEC_USE_YN, JOB_USE_START_DT, JOB_USE_END_DT "
			+ "FROM BXM_JOB_INFO WHERE DOMAIN_ID = ? AND JOB_ID = ? ";

	@Override
	public String getJobId() {
		return jobId;
	}

	@Override
	public String getDomainId() {
		return domainId;
	}

	@Override
	public String getJobNm() {
		return jobNm;
	}

	@Override
	public String getBxmAppId() {
		return bxmAppId;
	}

	@Override
	public boolean isUseYn() {
		return useYn;
	}

	@Override
	public String getCommitCfgList() {
		return commitCfgList;
	}

	@Override
	public ApplicationLogLevel getLogLevel() {
		return applicationLogLevel;
	}

	@Override
	public boolean isDupExecUseYn() {
		return dupExecUseYn;
	}

	@Override
	public BatchJobControlType getJobTypeCd() {
		return batchJobControlType;
	}

	@Override
	public String getJobUseStartDt() {
		return jobUseStartDt;
	}

	@Override
	public String getJobUseEndDt() {
		return jobUseEndDt;
	}

	@Override
	public void loadBatchControlParameters(String jobId, DataSource dataSource){
		
		// Boolean.parseBoolean yields true only for "true" in any letter case, so an unset
		// property skips the defaults. With defaults seeded, a missing row still leaves a usable
		// object with useYn true and dupExecUseYn false.
		boolean isDefault = Boolean.parseBoolean(System.getProperty(DEFAULT_BATCH_PARM_CHECK));
		if (isDefault) {
			setDefaultParameter(jobId);
		}

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			pstmt = con.prepareStatement(LOAD_JOB_PARAMETER);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				int ix = 0;
				jobNm = rs.getString(++ix);

				String jobTypeCd = rs.getString(++ix);
				batchJobControlType = BatchJobControlType.ALL.getValue(jobTypeCd);

				bxmAppId = rs.getString(++ix);

				String useYn = rs.getString(++ix);
				// BatchCommYN.valueOf throws IllegalArgumentException for text that is not a
				// constant name and NullPointerException for a null column. Either is caught below
				// and rethrown.
				this.useYn = BatchCommYN.valueOf(useYn).getBoolean();

				String logLevel = rs.getString(++ix);
				setLogLevel(jobId, logLevel);

				commitCfgList = rs.getString(++ix);

				String dupExecUseYn = rs.getString(++ix);
				this.dupExecUseYn = BatchCommYN.valueOf(dupExecUseYn).getBoolean();

				jobUseStartDt = rs.getString(++ix);

				jobUseEndDt = rs.getString(++ix);

				domainId = BatchApplicationContext.getDomainId();
				this.jobId = jobId;
				batchControlParameters = this;
			}
		} catch (Throwable th) {
			logger.warn("load batch control parameters for [{}]is failed.", jobId, th);
			// Every failure, including connection and SQL errors, is logged and wrapped in an
			// unchecked IllegalStateException. Fields assigned before the failure keep their
			// values.
			throw new IllegalStateException(th);
		} finally {
			// Resources close in reverse order of opening, and close errors are swallowed so they
			// cannot replace the exception already being thrown.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public BatchControlParameters getBatchControlParameters() {
		return batchControlParameters;
	}

	/**
	 * "DEFAULT" in any case copies the trace context's current level, or null without a context.
	 * Any other text must name an ApplicationLogLevel constant after upper-casing and becomes the
	 * context's level. An unknown name is logged and leaves applicationLogLevel unchanged, and
	 * null or blank text does nothing. The casts assume the context is a ServiceTraceContextImpl.
	 */
	private void setLogLevel(String jobName, String logLevel) {
		try {
			if (StringUtils.hasText(logLevel)) {
				if (logLevel.toUpperCase().equals("DEFAULT")) {
					if (ContextTrace.getCurrentContext() != null) {
						this.applicationLogLevel = ((ServiceTraceContextImpl) (ContextTrace.getCurrentContext()))
								.getLoggingLevel();
					} else {
						this.applicationLogLevel = null;
					}
				} else {
					this.applicationLogLevel = ApplicationLogLevel.valueOf(logLevel.toUpperCase());
					// 디폴트 로그 레벨 변경.
					if (ContextTrace.getCurrentContext() != null) {
						((ServiceTraceContextImpl) (ContextTrace.getCurrentContext()))
								.setLoggingLevel(this.applicationLogLevel);
					}
				}
			}
		} catch (IllegalArgumentException ie) {
			logger.warn("can not apply registered batch [{}] loglevel. invalid value [{}]. set default loglevel",
					jobName, logLevel, ie);
		}
	}

	/**
	 * Sets only jobId, log level and the two flags; domain, application ID, type and dates stay
	 * null unless a row is later read. In TargetBatchPreProcessor, null dates leave the window
	 * open, while a null application ID fails the application check for jobs that are not
	 * on-demand.
	 */
	private void setDefaultParameter(String jobId) {
		this.jobId = jobId;
		if (ContextTrace.getCurrentContext() != null) {
			this.applicationLogLevel = ((ServiceTraceContextImpl) (ContextTrace.getCurrentContext())).getLoggingLevel();
		} else {
			this.applicationLogLevel = null;
		}
		this.useYn = true;
		this.dupExecUseYn = false;
		batchControlParameters = this;
	}
}
