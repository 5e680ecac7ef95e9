/*
 * Declares operations on a node's daemon batch jobs: checking, initializing, loading and querying
 * them, changing a job's status or schedule arguments, handling jobs marked not in use, and
 * opening or releasing JDBC connections, statements and result sets.
 */
package bxm.batch.core.daemon.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public interface DaemonBatchJob {

	public int checkDaemonBatch(int listCnt);
	public void initNodeDaemonBatch(boolean isStop);
	public void loadNodeDaemonBatch(int flag);
	public ResultSet getResultSetNodeDaemonBatch(int flag);
	public void modifyNodeDaemonBatch(String jobId,String status);
	public void modifyNodeDaemonBatch(String jobId,String status,String argCtnt,String cronTime,String intervalTime);
	public void removeNodeNotUseDaemonBatch(String jobId);
	public void modifyNodeNotUseDaemonBatch(String jobId);
	public boolean connect() ;
	public void disConnect(ResultSet rset);
	public void disConnect(final Connection con,PreparedStatement pstmt,ResultSet rset);
}
