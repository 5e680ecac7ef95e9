/*
 * Starts an on-demand batch job on a remote container by trying candidate URLs in order until one
 * reports EXECUTING. OnDemandBatchUrlImpl supplies the candidate count and each URL, using
 * connections from the current application's container data source, and
 * RemoteContainerServiceExecutor makes the remote call.
 */
package bxm.batch.core.context.util;

import bxm.batch.BatchApplicationContext;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.OnDemandCommandOption;
import bxm.container.OnDemandStatus;
import bxm.container.RemoteContainerServiceExecutor;
import bxm.request.ContextHeader;

import java.net.URL;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BxmOnDemandUtils {

	private static final Logger logger = LoggerFactory.getLogger(BxmOnDemandUtils.class);
	
	/**
	 * 온디멘드 배치를 호출한다.
	 * 
	 * 등록된 온디멘드 배치 URL을 순서대로 호출하며, 실행 상태가 되면 완료된다. 
	 * 호출할 URL이 없거나 모든 URL이 실행에 실패한 경우 IllegalStateException이 발생한다.
	 * 
	 * @param batJobId    배치잡ID
	 * @param parameters  파라미터 목록("key1=value1", "key2=value2")
	 * @param opts        옵션목록(알림, 로그 설정) 
	 * @throws Exception
	 * 
	 */
	public static void startBatch(String batJobId, String[] parameters, Set<OnDemandCommandOption> opts) throws Exception
	{
		ContextHeader cheader = BatchApplicationContext.getCurrentApplicationHeader();
		if(cheader == null) {
			throw new IllegalStateException("current system header not found.");
		}
		
		// The random guid is added once, so every URL attempt in this call sends the same id.
		String[] addedParams = StringUtils.addStringToArray(parameters, "guid=" + UUID.randomUUID());
		
		OnDemandStatus onDemandStatus = null;
		
		URL url = null;
		
		DataSource dataSource = ApplicationContextTrace.getCurrentApplication().getContainerDataSource();
		// A count of 0 skips the loop, leaves the status null and ends in IllegalStateException.
		int totCnt = OnDemandBatchUrlImpl.getOnDemandBatchUrlCount(dataSource.getConnection());
		
		for(int curCnt = 1 ; curCnt <= totCnt ; curCnt++) {
			try {
				// Each attempt asks for the curCnt-th of totCnt URLs on a fresh connection.
				url = OnDemandBatchUrlImpl.getOnDemandBatchUrl(dataSource.getConnection(), totCnt, curCnt);
				
				logger.debug("Ondemand batch start.. batch job id : [{}], call url : [{}:{}{}]", batJobId, url.getHost(), url.getPort(), url.getPath());
				
				onDemandStatus = RemoteContainerServiceExecutor.startBatch(url, batJobId, addedParams, opts);

				if(OnDemandStatus.EXECUTING.getCode().equals(onDemandStatus.getCode())) {
					break;
				}
			} catch (Exception e) {
				// A failed attempt leaves onDemandStatus holding the previous attempt's status.
				// With three URLs where the first throws, the second returns a non-EXECUTING
				// status and the third returns EXECUTING, the loop stops after the third and the
				// method returns.
				logger.error("Ondemand batch call is failed. {}", e.getMessage(), e);
			}
		}
		
		// Success requires the final status to be the EXECUTING constant itself; anything else,
		// including null, throws.
		if(onDemandStatus != null && OnDemandStatus.EXECUTING.compareTo(onDemandStatus) == 0) {
			return;
		} else {
			if(onDemandStatus != null) {
				logger.error("OnDemand Status : {}", onDemandStatus);
			}
			throw new IllegalStateException("could not execute ondemand batch");
		}
	}
}
