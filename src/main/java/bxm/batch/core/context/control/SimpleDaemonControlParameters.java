package bxm.batch.core.context.control;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.context.BatchNotFoundException;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Daemon Job 매개변수<br/>
 */
public class SimpleDaemonControlParameters implements DaemonControlParameters {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(SimpleDaemonControlParameters.class);

	/**
	 * 배치제어 매개변수 인터페이스
	 */
	private DaemonControlParameters daemonControlParameters;
	
	/**
	 * 비지니스프레임워크 도메인 ID
	 */
	private String domainId;

	/**
	 * 잡 ID(로드하고자 하는 배치잡 매개변수)
	 */
	private String jobId;

	/**
	 * 잡명
	 */
	private String jobNm;

	/**
	 * 비지니스프레임워크 심볼릭 애플리케이션 ID
	 */
	private String bxmAppId;

	/**
	 * 사용여부
	 */
	private boolean useYn;
	
	/**
	 * 애플리케이션 로그레벨
	 */
	private ApplicationLogLevel applicationLogLevel;

	/**
	 * 커밋설정값
	 */
	private String commitCfgList;

	/**
	 * 수행Args
	 */
	private String execArgs;

	/**
	 * 수행주기(초)
	 */
	private int execIntervalSec;

	/**
	 * Cron표현식(00 00 03 * * ?)
	 */
	private String cronExecCfgVal;

	/**
	 * 병렬처리여부
	 */
	private boolean parllExecYn;

	/**
	 * 에러발생시 중지여부
	 */
	private boolean errStopYn;

	//BXM_JOB_DAEMON_INFO 에서 JOB_ID 매개변수와 일치하는 데이터 조회조건
	private static final String LOAD_DAEMON_JOB_INFO_SQL =
		new StringBuilder()
		.append("SELECT JOB_NM, BXM_APP_ID, USE_YN, LOG_LV_NM ")
		.append(", COMMIT_CFG_LIST, EXEC_ARGS, EXEC_INTERVAL_SEC, CRON_EXEC_CFG_VAL ")
		.append(", PARLL_EXEC_YN, ERR_STOP_YN ")
		.append("FROM BXM_JOB_DAEMON_INFO WHERE DOMAIN_ID = ? AND JOB_ID = ? ")
		.toString();

	/**
	 * 배치제어데이터를 데이터베이스에서 로딩하는 메소드<br/>
	 *
     * @param jobId 기동하고자 하는 배치작업 ID
     * @param dataSource 배치작업을 제어하기 위한 데이터베이스 데이터 소스
     */
	@Override
	public void loadBatchControlParameters(String jobId, DataSource dataSource) {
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
			// 데이터가 조회 되는지 확인
			if (!rset.next()) {
				throw new BatchNotFoundException(BatchApplicationContext.getDomainId(), jobId);
			}
			this.jobNm = rset.getString(1);
			this.bxmAppId = rset.getString(2);
			String useYn= rset.getString(3);
			if (StringUtils.hasText(useYn)) {
				this.useYn = BatchCommYN.valueOf(useYn).getBoolean();
			}
			String logLevel = rset.getString(4);
			if(StringUtils.hasText(logLevel)) {			//DB에 로그레벨설정이 되어 있는 경우는 그 설정값을 따른다.
				try {
					if (! "DEFAULT".equals(logLevel.toUpperCase())) {
						this.applicationLogLevel = Enum.valueOf(ApplicationLogLevel.class, logLevel.toUpperCase());
					}
					else {
						//등록된 애플리케이션의 로그레벨이 [DEFAULT]로 설정되었으면, 배치프로퍼티에서 설정한 로그레벨값을 따른다.
						if (BxmBatchConstants.PROP_DEFAULT_LOGLEVEL != null && !BxmBatchConstants.PROP_DEFAULT_LOGLEVEL.isEmpty()) {
							this.applicationLogLevel = Enum.valueOf(ApplicationLogLevel.class, BxmBatchConstants.PROP_DEFAULT_LOGLEVEL.toUpperCase());
						}
					}
				}
				catch (IllegalArgumentException ie) {
					logger.warn("can not apply registered batch [{}] default loglevel. invalid value [{}]", new Object[]{jobId, logLevel}, ie);
					try {	//등록된 로그레벨값으로 설정하지 못했으면, 배치프로퍼티의 속성값으로 설정한다.
						if (BxmBatchConstants.PROP_DEFAULT_LOGLEVEL != null && !BxmBatchConstants.PROP_DEFAULT_LOGLEVEL.isEmpty()) {
							this.applicationLogLevel = Enum.valueOf(ApplicationLogLevel.class, BxmBatchConstants.PROP_DEFAULT_LOGLEVEL.toUpperCase());
						}
					}catch (Exception e) {
						logger.error(e.getMessage());
					}
				}
			}
			this.commitCfgList = rset.getString(5);
			this.execArgs = rset.getString(6);
			this.execIntervalSec = rset.getInt(7);
			this.cronExecCfgVal = rset.getString(8);
			String execParallelFalg = rset.getString(9);
			if (StringUtils.hasText(execParallelFalg)) {
				this.parllExecYn = BatchCommYN.valueOf(execParallelFalg).getBoolean();
			}
			String errStopYn = rset.getString(10);
			if (StringUtils.hasText(errStopYn)) {
				this.errStopYn = BatchCommYN.valueOf(errStopYn).getBoolean();
			}

			//도메인 ID 설정
			this.domainId = BatchApplicationContext.getDomainId();
			//잡 ID 설정(매개변수 아규먼트 jobId)
			this.jobId = jobId;

			//현재 객체가 매개변수 인터페이스 구현객체
			this.daemonControlParameters = this;

        } catch (Throwable th) {
        	logger.warn("load batch control parameters for [{}]is failed.", new Object[]{jobId, th});
			throw new IllegalArgumentException(th);
		} finally {
			if (rset != null) {
				try { rset.close(); } catch (Exception e) { }
			}
			if (pstmt != null) {
				try { pstmt.close(); } catch (Exception e) { }
			}
			if (con != null) {
    			try { con.close(); } catch (Exception e) { }
    		}
        }
	}

	/**
	 * 배치제어 매개변수 인터페이스 반환
	 */
	@Override
	public DaemonControlParameters getDaemonControlParameters() {
    	return daemonControlParameters;
    }

	/**
	 * 도메인 ID 반환
	 */
	@Override
	public String getDomainId() {
		return domainId;
	}

	/**
	 * 배치잡 ID 가져오기
	 */
	@Override
	public String getJobId() {
		return jobId;
    }

	/**
	 * 배치잡 명 가져오기
	 */
	@Override
	public String getJobNm() {
		return jobNm;
    }

	/**
	 * 심볼릭 애플리케이션 ID 가져오기
	 */
	@Override
	public String getBxmAppId() {
		return bxmAppId;
    }


    /**
	 * 사용여부 가져오기
	 */
	@Override
	public boolean isUseYn() {
		return useYn;
    }

	/**
	 * 로그레벨 가져오기
	 */
	@Override
	public ApplicationLogLevel getLogLevel() {
		return applicationLogLevel;
    }

	/**
	 * 커밋설정값 가져오기
	 */
	@Override
	public String getCommitCfgList() {
		return commitCfgList;
    }

	/**
	 * 수행Args 가져오기
	 */
	@Override
	public String getExecArgs() {
		return execArgs;
    }

	/**
	 * 수행주기(초) 가져오기
	 */
	@Override
	public int getExecIntervalSec() {
		return execIntervalSec;
    }

	/**
	 * Cron표현식(00 00 03 * * ?) 가져오기
	 */
	@Override
	public String getCronExecCfgVal() {
		return cronExecCfgVal;
    }

	/**
	 * 병렬처리여부 가져오기
	 */
	@Override
	public boolean isParllExecYn() {
		return parllExecYn;
    }

	/**
	 * 에러발생시 중지여부 가져오기
	 */
	@Override
	public boolean isErrStopYn() {
		return errStopYn;
    }

}
