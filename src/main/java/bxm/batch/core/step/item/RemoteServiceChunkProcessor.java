package bxm.batch.core.step.item;

import bxm.batch.core.repository.support.DistributedRemoteServiceRepositorySupport;
import bxm.batch.core.repository.support.RemoteServiceInfo;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.step.item.Chunk;
import org.springframework.batch.core.step.item.ChunkProcessor;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.Assert;

/**
 * {@link ChunkProcessor} that sends each item of a chunk to the remote online services registered under a distributed
 * service name (F_BATCH_DISTD_SERVICE / F_BATCH_DISTD_SERVICEINFO), spreading them over the endpoints by their
 * distribute ratio. Each item is POSTed as the fixed-length (OMM_FLD) record of the service's system header followed by
 * the item's record, in the platform's default encoding (named in the Content-Type). An item whose call fails is
 * stored through saveRemoteServiceRecovery (F_BATCH_DISTD_SERVICE_RECOVERY) and counted as a write skip; when even that
 * fails, {@link #isTerminateOnly()} turns true and the step ends after the chunk.
 * Keeps per-step state (PartitionedRemoteServiceTasklet sets it before each chunk), so give each step its own: declare it
 * as an inner bean (constructor argument) of a step-scoped PartitionedRemoteServiceTasklet. Do not declare it step-scoped
 * itself: the tasklet casts its processor to this class, and a step-scoped bean is a proxy (ClassCastException).
 *
 * @param <T> the item sent
 * @param <S> the type the service answers with (not read here)
 */
public class RemoteServiceChunkProcessor<T, S> implements ChunkProcessor<T>, DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(RemoteServiceChunkProcessor.class);

	private final IBxmMarshaller marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);

	private DistributedRemoteServiceRepositorySupport repositorySupport;
	private String distributedServiceName;

	private HttpClient httpClient;
	private ThreadSafeClientConnManager threadSafeClientConnManager;
	/** the client this processor made itself (no connection manager given), closed at destroy */
	private CloseableHttpClient defaultHttpClient;

	private String jobName;
	private String stepName;
	private long jobId;
	private long stepId;
	private int readCount;

	private volatile boolean terminateOnly = false;

	/** the endpoints in the order of their distribute ratio: endpoint i appears ratio(i) times */
	private List<RemoteServiceInfo> slots;
	private long sequence = 0L;

	public void setRepositorySupport(DistributedRemoteServiceRepositorySupport repositorySupport) {
		this.repositorySupport = repositorySupport;
	}

	public void setDistributedServiceName(String distributedServiceName) {
		this.distributedServiceName = distributedServiceName;
	}

	public void process(StepContribution contribution, Chunk<T> chunk) throws Exception {
		int index = 0;
		for (T item : chunk.getItems()) {
			// 1-based number of the item within the step: with readCount 100, the third item of
			// the chunk is 103.
			long inputSeq = readCount + (++index);
			RemoteServiceInfo info = nextService();
			// A failed send counts as a write skip and is stored for recovery. If storing fails
			// too, the remaining items of the chunk are still tried.
			if (send(info, item, inputSeq)) {
				contribution.incrementWriteCount(1);
				continue;
			}
			contribution.incrementWriteSkipCount();
			if (!repositorySupport.saveRemoteServiceRecovery(jobId, jobName, stepId, stepName, inputSeq,
					info.getApplication(), info.getService(), info.getOperation(), item)) {
				logger.error("item [{}] of step [{}] is neither sent nor stored for recovery.", inputSeq, stepName);
				terminateOnly = true;
			}
		}
	}

	/**
	 * Synchronized because the slot list is built once and sequence is shared.
	 */
	private synchronized RemoteServiceInfo nextService() throws Exception {
		if (slots == null) {
			Assert.notNull(repositorySupport, "repositorySupport is required.");
			RemoteServiceInfo[] infos = repositorySupport.findDistributedServiceInfo(distributedServiceName);
			List<RemoteServiceInfo> list = new ArrayList<RemoteServiceInfo>();
			for (RemoteServiceInfo info : infos) {
				// Each endpoint fills as many slots as its ratio: ratios A=2, B=1 give [A, A, B],
				// so items go A, A, B, A, and so on. An endpoint with a ratio of zero or less
				// never receives items.
				for (int i = 0; i < info.getDistributeRatio(); i++) {
					list.add(info);
				}
			}
			// slots stays null, so the lookup is retried on the next call. The exception leaves
			// process without a recovery record.
			if (list.isEmpty()) {
				throw new IllegalStateException("no remote service with a distribute ratio is registered for [" + distributedServiceName + "].");
			}
			slots = list;
			logger.info("remote service [{}]: {} endpoint(s), {} slot(s).", distributedServiceName, infos.length, list.size());
		}
		return slots.get((int) (sequence++ % slots.size()));
	}

	private boolean send(RemoteServiceInfo info, T item, long inputSeq) {
		try {
			// A new header is made for each item, loaded through the context class loader.
			IOmmObject header = (IOmmObject) Thread.currentThread().getContextClassLoader().loadClass(info.getHeaderClassName()).newInstance();
			header.set("applicationName", info.getApplication());
			header.set("serviceName", info.getService());
			header.set("operationName", info.getOperation());
			header.set("jobName", jobName);
			header.set("stepName", stepName);
			header.set("inputSeq", inputSeq);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The header record comes first, then the item record, in one body.
			marshaller.marshal(header, bout);
			marshaller.marshal(item, bout);

			HttpPost post = new HttpPost(info.getServiceUrl());
			post.setEntity(new ByteArrayEntity(bout.toByteArray(), ContentType.create("application/octet-stream", Charset.defaultCharset())));
			HttpResponse response = getHttpClient().execute(post);
			int status = response.getStatusLine().getStatusCode();
			// Consumed so the connection is released for reuse.
			EntityUtils.consume(response.getEntity());
			// Only a 2xx status counts as sent; any exception also returns false.
			if (status / 100 == 2) {
				return true;
			}
			logger.error("remote service [{}] answered item [{}] with HTTP {}.", info.getServiceUrl(), inputSeq, status);
		} catch (Exception e) {
			logger.error("remote service [" + info.getServiceUrl() + "] call of item [" + inputSeq + "] failed.", e);
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			// A client given by setHttpClient is used as is. Otherwise one is made on the given
			// connection manager. Only when neither is given is a default client made, and only
			// that one is closed in destroy.
			httpClient = threadSafeClientConnManager != null ? new DefaultHttpClient(threadSafeClientConnManager) : (defaultHttpClient = HttpClients.createDefault());
		}
		return httpClient;
	}

	public void destroy() throws Exception {
		if (defaultHttpClient != null) {
			defaultHttpClient.close();
		}
	}

	public boolean isTerminateOnly() {
		return terminateOnly;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public void setStepId(long stepId) {
		this.stepId = stepId;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public void setThreadSafeClientConnManager(ThreadSafeClientConnManager threadSafeClientConnManager) {
		this.threadSafeClientConnManager = threadSafeClientConnManager;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
}
