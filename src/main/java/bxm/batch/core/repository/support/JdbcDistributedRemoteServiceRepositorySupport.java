/*
 * Stores and reads distributed remote-service data through plain JDBC, against tables whose names
 * carry a configurable prefix. findDistributedServiceInfo joins the service and service-info
 * tables for the current domain and a distributed name, and builds one RemoteServiceInfo per row.
 * saveRemoteServiceRecovery marshals an OMM object with the field marshaller made in the
 * constructor and inserts it as a binary message beside the job and step identifiers. Both methods
 * take a new connection from the data source set beforehand and close it in a finally block; a
 * JDBC failure is logged and becomes an empty array or false.
 */
package bxm.batch.core.repository.support;

import bxm.batch.BatchApplicationContext;
import bxm.common.util.SystemUtils;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.request.ExtendedBxmSystemHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class JdbcDistributedRemoteServiceRepositorySupport implements DistributedRemoteServiceRepositorySupport {
	
	private static final Logger logger = LoggerFactory.getLogger(JdbcDistributedRemoteServiceRepositorySupport.class);
	
	/**
	 * Twelve placeholders in column order; MESSAGE_SEQ is always bound to 1 and UUID gets a new
	 * GUID on each insert.
	 */
	private static final String SAVE_REMOTESERVICE_RECOVERY = 
		"INSERT INTO " +
		"%PREFIX%DISTD_SERVICE_RECOVERY(" +
			" DOMAIN_ID, JOB_EXECUTION_ID, JOB_NAME, STEP_EXECUTION_ID, STEP_NAME, INPUT_SEQ, UUID, MESSAGE_SEQ, " +
			" APPLICATION_NAME, SERVICE_NAME,  OPERATION_NAME, MESSAGE) " +
		"  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * An inner join on domain and distributed name, so a service row with no matching info row
	 * yields nothing; columns 1 to 7 are read by position, so reordering the select list breaks
	 * the mapping.
	 */
	private static final String FIND_REMOTE_SERVICEINFO = "SELECT " 
		+ " SVC.APPLICATION_NAME, SVC.SERVICE_NAME,  SVC.OPERATION_NAME, INFO.SERVICE_URL, INFO.JNDI_ENV_PROPS, INFO.JNDI_NAME, INFO.DISTRIBUTE_RATIO "
		// BxM의 서비스 경로(인터페이스)
		// 서비스 접근 URL
		// 서비스 접근을 위한 JNDI Property 정보
		// 서비스 접근을 위한 JNDI Name
		// 분산배치를 위한 Remote Endpoint 분배 비율
		+ " FROM %PREFIX%DISTD_SERVICE SVC, %PREFIX%DISTD_SERVICEINFO INFO "
		+ " WHERE SVC.DOMAIN_ID = INFO.DOMAIN_ID AND SVC.DISTRIBUTED_NAME = INFO.DISTRIBUTED_NAME "
		+ " AND SVC.DOMAIN_ID = ? AND SVC.DISTRIBUTED_NAME = ?";

	private String tablePrefix = DEFAULT_TABLE_PREFIX;
	private DataSource dataSource;
	private IBxmMarshaller marshaller;
	/**
	 * Passed into every RemoteServiceInfo built by findDistributedServiceInfo.
	 */
	private String headerClassName = ExtendedBxmSystemHeader.class.getName();
	
	public JdbcDistributedRemoteServiceRepositorySupport() {
		// One marshaller per instance, shared by every save call.
		marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
	}
	@Override
	public String getQuery(String base){
		// Replaces every %PREFIX% token; with prefix "F_BATCH_", %PREFIX%DISTD_SERVICE becomes
		// F_BATCH_DISTD_SERVICE.
		return StringUtils.replace(base, "%PREFIX%", tablePrefix);
	}
	@Override
	public String getTablePrefix() {
		return tablePrefix;
	}

	@Override
	public void setTablePrefix(String tablePrefix) {
		this.tablePrefix = tablePrefix;
	}
	
	@Override
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Row order is whatever the database returns, since there is no ORDER BY; an empty result
	 * means either no matching rows or a failed query, because every exception is logged and
	 * swallowed.
	 */
	@Override
	public RemoteServiceInfo[] findDistributedServiceInfo(String distributedServiceId) throws Exception{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try{
			con = dataSource.getConnection();
			pstmt = con.prepareStatement(getQuery(FIND_REMOTE_SERVICEINFO));
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, distributedServiceId);
			
			rset = pstmt.executeQuery();
			List<RemoteServiceInfo> infos = new ArrayList<RemoteServiceInfo>();
			while(rset.next()){
				infos.add(new RemoteServiceInfo(headerClassName, distributedServiceId, 
					rset.getString(1), rset.getString(2), rset.getString(3), 
					rset.getString(4), rset.getString(5), rset.getString(6), rset.getInt(7)));
			}
			// The returned array is exactly as long as the number of rows read.
			return infos.toArray(new RemoteServiceInfo[infos.size()]);
		}catch(Exception e){
			logger.error("remote service recovery data store is failed." , e);
			return new RemoteServiceInfo[0];
		}finally{
			// Resources close in reverse order of opening, and a close failure is ignored so the
			// later closes still run.
			if(rset != null){
				try { rset.close();}catch(Exception ignore){};
			}
			if(pstmt != null){
				try { pstmt.close();}catch(Exception ignore){};
			}
			if(con != null){
				try { con.close();}catch(Exception ignore){};
			}
		}
	}
	
	/**
	 * Returns false without touching the database when item is not an IOmmObject, null included;
	 * marshalling runs before the try, so a marshalling exception reaches the caller instead of
	 * producing false.
	 */
	@Override
	public boolean saveRemoteServiceRecovery(long jobId, String jobName
			, long stepId, String stepName, long inputSeq
			, String application
			, String service
			, String operation
			, Object item) throws Exception{
		if(!(item instanceof IOmmObject)){
			logger.error("request data object [{}] is incompatiable with IOmmObject." , item != null? item.getClass(): item);
			return false;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		marshaller.marshal(item, bout);
		byte[] message = bout.toByteArray();
		
		Connection con = null;
		PreparedStatement pstmt = null;
		try{
			con = dataSource.getConnection();
			pstmt = con.prepareStatement(getQuery(SAVE_REMOTESERVICE_RECOVERY));
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setLong(2, jobId);
			pstmt.setString(3, jobName);
			pstmt.setLong(4, stepId);
			pstmt.setString(5, stepName);
			pstmt.setLong(6, inputSeq);
			pstmt.setString(7, SystemUtils.generateGUID());
			pstmt.setInt(8, 1);
			pstmt.setString(9, application);
			pstmt.setString(10, service);
			pstmt.setString(11, operation);
			// The marshalled bytes are streamed with their exact length.
			pstmt.setBinaryStream(12, new ByteArrayInputStream(message), message.length);
			pstmt.executeUpdate();
			
			// Commits explicitly on this connection, so the row is committed before true is
			// returned.
			con.commit();
			return true;
		}catch(Exception e){
			logger.error("remote service recovery data store is failed." , e);
			// Logs the marshalled message as text in the platform default charset, so the record
			// that failed to store can still be inspected.
			logger.info("[{}]" , new String(message));
			return false;
		}finally{
			if(pstmt != null){
				try { pstmt.close();}catch(Exception ignore){};
			}
			if(con != null){
				try { con.close();}catch(Exception ignore){};
			}
		}
	}

}
