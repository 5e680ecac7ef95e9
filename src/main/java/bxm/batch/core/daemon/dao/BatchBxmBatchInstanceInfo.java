/*
 * Looks up the runtime instance ids of batch jobs in the current domain by joining the runtime
 * instance, job registry, daemon info and daemon monitor tables. All three static methods share
 * one FROM/WHERE body and put either an id-only or a five-column status list in front of it,
 * optionally adding a node-number filter at the end. Each one opens a connection from the given
 * DataSource and binds the domain id from BatchApplicationContext, then the job id, then the node
 * number when that filter is used. Result set, statement and connection are closed quietly in
 * finally, and any failure is logged and rethrown as IllegalStateException.
 */
package bxm.batch.core.daemon.dao;

import bxm.batch.BatchApplicationContext;
import bxm.common.util.Assert;
import bxm.common.util.ThreadSafeSimpleDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchBxmBatchInstanceInfo {

	private static final Logger logger = LoggerFactory.getLogger(BatchBxmBatchInstanceInfo.class);

	private static final String SELECT_PREFIX_INST_ID_SQL = "SELECT DISTINCT INST.BXM_INSTANCE_ID ";
	/**
	 * getDaemonBatchStat reads these columns by position 1 to 5, so changing their order changes
	 * which value lands in each output field.
	 */
	private static final String SELECT_PREFIX_STAT_SQL = "SELECT DISTINCT INFO.JOB_ID, MON.EXEC_NODE_NO, MON.JOB_START_DTTM, INST.BXM_INSTANCE_PID, INST.BXM_INSTANCE_ID ";
	/**
	 * Shared body with two placeholders, domain id first and job name second; only instances whose
	 * ENV_PROPS is null match, and an instance matches a monitor row when, for example, EXEC_PID
	 * 1234 on EXEC_NODE_NM node1 gives BXM_INSTANCE_PID "1234@node1".
	 */
	private static final String SELECT_BATCH_FRAMEWORK_INSTANCE_ID_SQL = new StringBuilder()
			.append("FROM BXM_RUNTIME_INSTANCE INST, F_BATCH_JOB_REGISTRY JREG ")
			.append(", BXM_JOB_DAEMON_INFO INFO, BXM_JOB_DAEMON_MON MON ")
			.append("WHERE JREG.JOB_NAME = INFO.JOB_ID AND MON.JOB_ID = INFO.JOB_ID ")
			.append("AND INFO.DOMAIN_ID = MON.DOMAIN_ID AND INST.DOMAIN_ID = MON.DOMAIN_ID AND INFO.DOMAIN_ID = ? ")
			.append("AND INST.BXM_INSTANCE_ID = JREG.FRM_INSTANCE_ID AND INST.ENV_PROPS IS NULL ")
			// INST.BXM_INSTANCE_PID 의 PID 부분과 와 MON.EXEC_PID가 같다
			.append("AND INST.BXM_INSTANCE_PID = MON.EXEC_PID || '@' || MON.EXEC_NODE_NM AND JREG.JOB_NAME = ? ")
			.toString();

	/**
	 * Adds the third placeholder, so it must come after the shared body for the binding order to
	 * hold.
	 */
	private static final String SELECT_SUFFIX_NODE_NO_SQL = "AND MON.EXEC_NODE_NO = ? ";

	/**
	 * Upper bound on query passes in getDaemonBatchStat; with the one-second sleep, display mode
	 * waits at most about 30 seconds.
	 */
	private static final int CHECK_COUNT = 30;

	/**
	 * Returns the id from the first row only, or null when nothing matches; nodeNo is not checked,
	 * so a null is bound as is.
	 */
	public static String getBatchBxmInstanceId(final DataSource dataSource, final String jobId, String nodeNo) {

		Assert.notNull(dataSource, "DataSource can not be null.");
		Assert.hasText(jobId, "Job Id can not be null or empty.");

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String frameworkInstanceId = null;
		try {
			con = dataSource.getConnection();

			// Parameter indexes 1, 2 and 3 follow the placeholder order of body then suffix.
			pstmt = con.prepareStatement(SELECT_PREFIX_INST_ID_SQL + SELECT_BATCH_FRAMEWORK_INSTANCE_ID_SQL + SELECT_SUFFIX_NODE_NO_SQL);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);
			pstmt.setString(3, nodeNo);
			logger.debug("Executing prepared SQL statement : {}", new Object[] { SELECT_PREFIX_INST_ID_SQL + SELECT_BATCH_FRAMEWORK_INSTANCE_ID_SQL + SELECT_SUFFIX_NODE_NO_SQL });
			rset = pstmt.executeQuery();
			if (rset.next()) {
				frameworkInstanceId = rset.getString(1);
			}
		} catch (final Throwable th) {
			logger.warn("getting batch framework instance id [{}] is failed.", new Object[] { jobId, th });
			throw new IllegalStateException(th);
		} finally {
			// Close failures are swallowed so cleanup cannot replace the result or the original
			// exception.
			if (rset != null) {
				try {
					rset.close();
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

		return frameworkInstanceId;
	}

	/**
	 * Returns the ids from every matching row across all nodes; the list is created up front, so
	 * it is empty, never null, when nothing matches.
	 */
	public static List<String> getBatchBxmInstanceId(final DataSource dataSource, final String jobId) {

		Assert.notNull(dataSource, "DataSource can not be null.");
		Assert.hasText(jobId, "Job Id can not be null or empty.");

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		List<String> frameworkInstanceIds = new ArrayList<String>();
		try {
			con = dataSource.getConnection();

			pstmt = con.prepareStatement(SELECT_PREFIX_INST_ID_SQL + SELECT_BATCH_FRAMEWORK_INSTANCE_ID_SQL);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);
			logger.debug("Executing prepared SQL statement : {}", new Object[] { SELECT_PREFIX_INST_ID_SQL + SELECT_BATCH_FRAMEWORK_INSTANCE_ID_SQL });
			rset = pstmt.executeQuery();
			while (rset.next()) {
				frameworkInstanceIds.add(rset.getString(1));
			}
		} catch (final Throwable th) {
			logger.warn("Getting Batch BXM Instance Id [{}] is failed.", new Object[] { jobId, th });
			throw new IllegalStateException(th);
		} finally {
			if (rset != null) {
				try {
					rset.close();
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

		return frameworkInstanceIds;
	}

	/**
	 * With dupCheckFlag false, prints a table and polls until rows appear or CHECK_COUNT passes
	 * run out; with it true, runs the query once and reports each row as an already running job.
	 * In both modes it returns the instance ids from the last pass.
	 */
	public static List<String> getDaemonBatchStat(final DataSource dataSource, final String jobId, String nodeNo, boolean dupCheckFlag) {

		Assert.notNull(dataSource, "DataSource can not be null.");
		Assert.hasText(jobId, "Job Id can not be null or empty.");

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		List<String> frameworkInstanceIds = null;
		try {
			// The table header is printed only in display mode, before the connection is opened.
			if (!dupCheckFlag) {

				System.out.println(" ======================================================================================================================================= ");
				System.out.println(" NO   JOB_ID                                EXEC_NODE_NO  JOB_START_DTTM  PID                       BXM_INSTANCE_ID ");
				System.out.println(" ---  ------------------------------------  ------------  --------------  ------------------------  ------------------------------------ ");
			}
			con = dataSource.getConnection();

			pstmt = con.prepareStatement(SELECT_PREFIX_STAT_SQL + SELECT_BATCH_FRAMEWORK_INSTANCE_ID_SQL + SELECT_SUFFIX_NODE_NO_SQL);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);
			pstmt.setString(3, nodeNo);
			if (logger.isTraceEnabled()) {
				logger.trace("Executing prepared SQL statement : {}", new Object[] { SELECT_PREFIX_STAT_SQL + SELECT_BATCH_FRAMEWORK_INSTANCE_ID_SQL + SELECT_SUFFIX_NODE_NO_SQL });
				logger.trace("input parm : [{}]/[{}]", new Object[] { jobId, nodeNo });

			}

			int checkCount = 0;
			while (checkCount < CHECK_COUNT) {
				checkCount++;
				rset = pstmt.executeQuery();
				// A new list is made on every pass, so only the last pass's rows are returned;
				// because the loop always runs at least once, a normal return is never null.
				frameworkInstanceIds = new ArrayList<String>();
				boolean isCheck = false;
				int count = 0;
				while (rset.next()) {
					++count;
					String daemonJobId = rset.getString(1);
					String execNodeNo = rset.getString(2);
					String jobStartDttm = rset.getString(3);
					String pid = rset.getString(4);
					String bxmInstanceId = rset.getString(5);

					frameworkInstanceIds.add(bxmInstanceId);
					if (!dupCheckFlag) {
						// Pads each column to the header widths; row count 1 prints as "001".
						System.out.println(String.format(" %03d  %-36s  %-12s  %-14s  %-24s  %-36s ", count, daemonJobId, execNodeNo, jobStartDttm, pid, bxmInstanceId));
					} else {
						System.err.println("---------------------------------------------------------------------------------------");
						System.err.println(" Daemon Batch is Arleady Running. Current Time : " + ThreadSafeSimpleDateFormat.simpleFormatCurrentTime(ThreadSafeSimpleDateFormat.Format.yyyyMMddHHmmssTT));
						System.err.println(String.format("- Running Daemon Batch Info : Node No [%s], PID [%s] , Job Start Time [%s] ", execNodeNo, pid, jobStartDttm));

						System.err.println("---------------------------------------------------------------------------------------");
						logger.error(" Batch is Arleady Running. Current Time : " + ThreadSafeSimpleDateFormat.simpleFormatCurrentTime(ThreadSafeSimpleDateFormat.Format.yyyyMMddHHmmssTT));
						logger.error("- Running Batch Info : Node No [{}], PID [{}] , Job Start Time [{}]", new Object[] { execNodeNo, pid, jobStartDttm });
						// Setting checkCount to the limit ends the outer loop after this pass.
						checkCount = CHECK_COUNT;
					}
					isCheck = true;
				}
				// Display mode stops as soon as a pass found rows, otherwise sleeps one second and
				// queries again; dup-check mode always stops after a single pass.
				if (!dupCheckFlag) {
					if (isCheck == true) {
						break;
					}
					Thread.sleep(1000L);
				} else {
					checkCount = CHECK_COUNT;
				}
				// Closed on every pass because the next executeQuery opens a new result set; after
				// a break this is skipped and the finally block closes it.
				if (rset != null) {
					try {
						rset.close();
					} catch (Exception e) {
					}
				}
			}
			// The closing rule is printed only in display mode and only on normal completion.
			if (!dupCheckFlag) {
				System.out.println(" ======================================================================================================================================= ");
			}
		} catch (final Throwable th) {
			logger.warn("Getting Batch BXM Instance Id [{}] is failed.", new Object[] { jobId, th });
			throw new IllegalStateException(th);
		} finally {
			if (rset != null) {
				try {
					rset.close();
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

		return frameworkInstanceIds;
	}
}
