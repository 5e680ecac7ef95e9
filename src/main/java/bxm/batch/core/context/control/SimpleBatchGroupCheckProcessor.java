/*
 * Decides whether a batch job may start under the run limits of the job groups it belongs to.
 * loadBatchGroupInfo reads the in-use groups linked to the job in the current domain, then
 * batchGroupCheck applies each group's per-node and system-wide limits through jobGroupCountCheck.
 * When the count of other running instances reaches a limit, the matching instances are listed
 * again and those on this host are probed over JMX by sendCheck. Rows of unreachable instances are
 * deleted and they are left out of the recount. Each database method opens and closes its own
 * connection from the given DataSource.
 */
package bxm.batch.core.context.control;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.common.util.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 배치작업 그룹을 체크하기 위한 기본 구현 클래스.
 */
public class SimpleBatchGroupCheckProcessor implements BatchGroupCheckProcessor {
	
	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(SimpleBatchGroupCheckProcessor.class);
	/*
	 * 잡에 해당하는 그룹을 구하는 sql
	 */
	private static final String SELECT_BATCH_GROUP_SQL = new StringBuilder()
					.append(" SELECT A.JOB_GRP_ID, A.JOB_GRP_NM, A.NODE_MAX_EXEC_VALID_YN ")
					.append(" , A.NODE_MAX_EXEC_CNT, A.SYS_MAX_EXEC_VALID_YN, A.SYS_MAX_EXEC_CNT ")
					.append(" FROM BXM_JOB_GRP A, BXM_JOB_GRP_REL B ")
					.append(" WHERE B.DOMAIN_ID= ? AND B.JOB_ID = ? AND A.JOB_GRP_ID = B.JOB_GRP_ID ")
					.append(" AND A.DOMAIN_ID = B.DOMAIN_ID AND A.USE_YN = ? ")
					.toString(); 
	/**
	 * Joined with SELECT_BATCH_INFO_SQL, and with SUFFIX_BATCH_INFO_SQL for the node check, to
	 * count other running instances of the group.
	 */
	private static final String PREFIX_SELECT_COUNT_SQL = 
						  " SELECT COUNT(*) AS CNT ";

	/**
	 * Uses the same filter as the count query but returns each instance's management URL and PID
	 * so that they can be checked one by one.
	 */
	private static final String PREFIX_SELECT_INFO_SQL = 
						  " SELECT B.MNG_SVC_URL, B.BXM_INSTANCE_PID ";
	
	/*
	 * 배치작업 그룹에 실행가능한 노드갯수를 체크하기 위한 sql
	 * 3개 부분으로 나누어 져있다.
	 * 노드별이냐, 시스템전체냐에 따라서 변한다.
	 */
	private static final String SELECT_BATCH_INFO_SQL = new StringBuilder()
					.append(" FROM BXM_JOB_GRP_REL A, BXM_RUNTIME_INSTANCE B, F_BATCH_JOB_REGISTRY C ")
					.append(" WHERE A.DOMAIN_ID = B.DOMAIN_ID AND B.DOMAIN_ID = C.DOMAIN_ID ")
					.append(" AND A.JOB_ID = C.JOB_NAME AND B.BXM_INSTANCE_ID = C.FRM_INSTANCE_ID ")
					.append(" AND A.DOMAIN_ID = ? AND A.JOB_GRP_ID = ? AND B.BXM_INSTANCE_PID != ? ")
					.toString();
	/**
	 * Appended only for the node check; the bound host name keeps PIDs ending in "@" plus that
	 * host, e.g. host "node01" matches "1234@node01".
	 */
	private static final String SUFFIX_BATCH_INFO_SQL = 
						  " AND B.BXM_INSTANCE_PID like '%@' || ? "; 
	/**
	 * Deletes every runtime-instance row of the domain that has the given management URL.
	 */
	private static final String DELETE_BXM_RUNTIME_INSTANCE = 
			" DELETE FROM BXM_RUNTIME_INSTANCE WHERE DOMAIN_ID = ? AND MNG_SVC_URL = ? "; 
	
	/**
	 * 배치작업 그룹정보를 데이터베이스에서 로딩하는 메소드
     * @param jobId 기동하고자 하는 배치작업 ID(아규먼트에서 넘거어 받은 값)
     * @param dataSource 잡 그룹정보가 존재하는 데이터베이스 데이터 소스
     * @return 그룹정보 객체
	 * @throws Exception 
     */
	@Override
	public Map<String, BatchJobGroupInfo> loadBatchGroupInfo(String jobId, DataSource dataSource) throws Exception {

		// Stays null when no row matches, so callers get null rather than an empty map.
		Map<String, BatchJobGroupInfo> groupInfos = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			pstmt = con.prepareStatement(SELECT_BATCH_GROUP_SQL);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);
			pstmt.setString(3, BatchCommYN.Y.name());
			rs = pstmt.executeQuery();
			logger.debug("Load Batch Job Group Info.");
			while (rs.next()) {
				if(groupInfos == null){
					groupInfos = new HashMap<String, BatchJobGroupInfo>();
				}
				BatchJobGroupInfo batchGroupInfo = new BatchJobGroupInfo();
				int ix = 0;
				batchGroupInfo.setJobGrpId(rs.getString(++ix));
				batchGroupInfo.setJobGrpNm(rs.getString(++ix));
				// The query binds USE_YN to Y, so every loaded group is marked in use.
				batchGroupInfo.setUseYn(true);
				String nodeMaxExecValidYn = rs.getString(++ix); 
				// Enum.valueOf throws if the column holds null or a value that is not a
				// BatchCommYN constant name; the catch below logs and rethrows it.
				batchGroupInfo.setNodeMaxExecValidYn(BatchCommYN.valueOf(nodeMaxExecValidYn).getBoolean());
				batchGroupInfo.setNodeMaxExecCnt(rs.getInt(++ix));
				String sysMaxExecValidYn = rs.getString(++ix); 
				batchGroupInfo.setSysMaxExecValidYn(BatchCommYN.valueOf(sysMaxExecValidYn).getBoolean());
				batchGroupInfo.setSysMaxExecCnt(rs.getInt(++ix));
				// Keyed by group ID; a repeated ID replaces the earlier entry.
				groupInfos.put(batchGroupInfo.getJobGrpId(), batchGroupInfo); 
			}

        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        	throw e;
        } finally {
        	if (rs != null) {
    			try { rs.close(); } catch (Exception e) { }
    		}
            if (pstmt != null) { 
            	try {pstmt.close();} catch (Exception e) { }
            }
            if (con != null) { 
            	try { con.close();	} catch (Exception e) { }
            }
        }
    	return groupInfos; 
    }
 
	/**
	 * 배치그룹 정보 인스턴스를 전달받아서 각 잡들을 체크한다.
	 *
     * @param jobId 기동하고자 하는 배치작업 ID(아규먼트에서 넘거어 받은 값)
     * @param dataSource 잡 그룹정보가 존재하는 데이터베이스 데이터 소스
	 * @param jobGrpId 체크하고자 하는 배치작업 그룹ID
	 * @param batchGroupInfo 배치그룹 정보 인스턴스
	 * @return 배치내용 
	 * @throws Exception 
	 */
	@Override
	public boolean batchGroupCheck(String jobId, DataSource dataSource, String jobGrpId, BatchJobGroupInfo batchGroupInfo) throws Exception {
		// use_yn 체크
		if (!batchGroupInfo.isUseYn()) {
			logger.error("BXM_JOB_GRP USE_YN column value is false.");
			return false;
		}
		// 노드수 체크
		if (batchGroupInfo.isNodeMaxExecValidYn()) {
			logger.debug("Batch Job Group Node check.");
			// The node limit is checked first and a failure returns at once, so the system query
			// is skipped.
			boolean resultVal = jobGroupCountCheck(batchGroupInfo.getJobGrpId(), dataSource,
					true, false, batchGroupInfo.getNodeMaxExecCnt());
			if(!resultVal){
				return resultVal;
			}
		}
		// 시스템 수 체크
		if (batchGroupInfo.isSysMaxExecValidYn()) {
			logger.debug("Batch Job Group System check.");
			boolean resultVal = jobGroupCountCheck(batchGroupInfo.getJobGrpId(), dataSource,
					false, true, batchGroupInfo.getSysMaxExecCnt());
			if(!resultVal){
				return resultVal;
			}
		}
		// Also reached when both limit flags are off, so such a group never blocks the job.
		return true;
	}

	/*
	 * 각부분별 배치작업의 갯수를 체크하기 위한 부분
	 * 결과가 false이면 해당작업 수행이 가능하지 못하도록 한다.
	 */
	private boolean jobGroupCountCheck(String jobGrpId, DataSource dataSource, boolean isNode, boolean isSys, int execCnt) throws Exception {
		boolean checkVal = false;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			String suffixSql = null;

			// isNode wins when both flags are set; with neither set, the method returns true
			// without querying, and finally still closes the connection.
			if (isNode) {
				suffixSql = SELECT_BATCH_INFO_SQL + SUFFIX_BATCH_INFO_SQL;
			} else if (isSys) {
				suffixSql = SELECT_BATCH_INFO_SQL;
			} else {
				logger.info("Batch Job Group use_yn column is [N].");
				return true;
			}
			// Parameters are bound in placeholder order: domain, group, this process's
			// PID-and-host value, then the host name for the node check only.
			pstmt = con.prepareStatement(PREFIX_SELECT_COUNT_SQL + suffixSql);
			int ix = 0;
			pstmt.setString(++ix, BatchApplicationContext.getDomainId());
			pstmt.setString(++ix, jobGrpId);
			// Excludes this process's own instance row from the count.
			pstmt.setString(++ix, BatchCommonUtil.getPidNHostName());
			if (isNode) {
				pstmt.setString(++ix, getHostName());
			}
			rs = pstmt.executeQuery();
			int count = 0;
			if (rs.next()) {
				count = rs.getInt(1);
			}
			
			int reCount = 0;
			// Instances are verified only once the limit is reached; e.g. with execCnt 3, a count
			// of 2 passes directly and a count of 3 triggers the recheck.
			if (count >= execCnt) {
				// The first result set and statement are closed here because the variables are
				// reused for the second query, and finally closes only the last ones.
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
				pstmt = con.prepareStatement(PREFIX_SELECT_INFO_SQL+suffixSql);
				int iy = 0;
				pstmt.setString(++iy, BatchApplicationContext.getDomainId());
				pstmt.setString(++iy, jobGrpId);
				pstmt.setString(++iy, BatchCommonUtil.getPidNHostName());
				if (isNode) {
					pstmt.setString(++iy, getHostName());
				}
				rs = pstmt.executeQuery();
				while (rs.next()) {
					String url = rs.getString(1);
					String pid = rs.getString(2);
					// An instance is on this host when its PID ends with the local host name,
					// which getHostName cuts to 20 characters.
					boolean isSameNode = (StringUtils.hasText(pid) && pid.endsWith(getHostName()));

					if(isSameNode){
						// Only reachable instances are counted; sendCheck has already deleted the
						// rows of an unreachable one.
						if(sendCheck(url, dataSource)){
							reCount++;
						}
					}
					else {
						// Instances on other hosts are counted without probing.
						reCount++;
					}
				}
				
				// E.g. execCnt 3 with three listed instances, one of them on this host and
				// unreachable, gives reCount 2, so the job may run.
				if (reCount >= execCnt) {
					checkVal = false;
				} else {
					checkVal = true;
				}
			} else {
				checkVal = true;
			}

        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        	throw e;
        } finally {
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
    	return checkVal; 
	}
	
	/*
	 * 전송연결체크 메소드
	 * 해당 url의 JMX를 이용하여 connection이 잘되는지 체크한다.
	 * 연결에 실패하면 배치 실행 인스턴스 정보를 삭제한다.
	 */
	public boolean sendCheck(String url, DataSource dataSource) throws Exception {
		boolean isCheck = true;
		// Upper bound in milliseconds on the whole JMX connect attempt.
		int timeout = 2000;
		logger.debug("url check : {}", url);
		ExecutorService executorService = null;
		try {
			executorService = Executors.newSingleThreadExecutor();
			// Connecting on a separate thread lets future.get bound a connect call that could
			// block.
			Future<JMXConnector> future = executorService.submit(new Callable<JMXConnector>() {
				@Override
				public JMXConnector call() throws Exception {
					JMXServiceURL jmxServiceURL = new JMXServiceURL(url);
					JMXConnector jmxConnector = JMXConnectorFactory.connect(jmxServiceURL);
					jmxConnector.close();
					return jmxConnector;
				}
			});
			// A timeout, a failed connect or a bad URL all reach the catch and count as
			// unreachable.
			future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logger.error("batch srvice url check is failed. {}", e.getMessage());
			// If the delete throws, the exception propagates out of sendCheck instead of false
			// being returned.
			removeBatchFrmInstanceInfo(url, dataSource);
			isCheck = false;
		} finally {
			if (executorService != null) {
				try { 
					// shutdownNow interrupts a connect attempt that is still running after a
					// timeout.
					executorService.shutdownNow(); 
				} catch (Exception e) { 
				}
			}
		}
		return isCheck;
	}
	
	/*
	 * 배치 실행 인스턴스 정보 테이블에서 해당하는 정보를 삭제한다.
	 */
	private static void removeBatchFrmInstanceInfo(String svcUrl, DataSource dataSource) throws Exception {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = dataSource.getConnection();
			pstmt = con.prepareStatement(DELETE_BXM_RUNTIME_INSTANCE);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, svcUrl);
			// Affects all rows with this URL in the domain, or none if none match.
			pstmt.executeUpdate();
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        	throw e;
        } finally {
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
	
	/*
	 * 호스트이름 추출하는 메소드
	 */
	private static String getHostName() {
		String hostName = null;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Used when the local host name cannot be resolved, so PID matching then compares
			// against this literal.
			hostName = "unknownhost";
		}
		// Names longer than 20 characters are cut, e.g. a 25-character name keeps its first 20
		// characters.
		if (hostName.length() > 20) {
			hostName = hostName.substring(0, 20);
		}
		return hostName;
	}
	
}
