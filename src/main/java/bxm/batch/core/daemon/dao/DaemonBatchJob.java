package bxm.batch.core.daemon.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public interface DaemonBatchJob {

	public int checkDaemonBatch(int listCnt);
	public void initNodeDaemonBatch(boolean ContinueYN);
	public void loadNodeDaemonBatch(int dbCnt);
	public ResultSet getResultSetNodeDaemonBatch(int nodeNo);
	public void modifyNodeDaemonBatch(String nodeNo,String jobNm);
	public void modifyNodeDaemonBatch(String nodeNo,String jobNm,String pId,String jobStartDTTM,String bxmInsPID);
	public void removeNodeNotUseDaemonBatch(String nodeNo);
	public void modifyNodeNotUseDaemonBatch(String nodeNo);
	public boolean connect() ;
	public void disConnect(ResultSet rset);
	public void disConnect(final Connection con,PreparedStatement pstmt,ResultSet rset);
}
