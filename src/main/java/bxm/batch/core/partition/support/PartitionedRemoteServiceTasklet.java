/*
 * Runs a chunk-oriented step whose processor must be a RemoteServiceChunkProcessor: before each
 * chunk it copies job and step names, ids, the running read count and any shared HTTP connection
 * manager or client from the chunk context onto that processor. It then runs the normal chunk
 * cycle and ends the repeat loop once the processor reports terminate-only.
 */
package bxm.batch.core.partition.support;

import bxm.batch.core.step.item.RemoteServiceChunkProcessor;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.item.ChunkOrientedTasklet;
import org.springframework.batch.core.step.item.ChunkProcessor;
import org.springframework.batch.core.step.item.ChunkProvider;
import org.springframework.batch.repeat.RepeatStatus;

public class PartitionedRemoteServiceTasklet <T,S> extends ChunkOrientedTasklet<T> {
	private Logger logger = LoggerFactory.getLogger(PartitionedRemoteServiceTasklet.class);
	private final RemoteServiceChunkProcessor<T,S> remoteChunkProcessor;

	public PartitionedRemoteServiceTasklet(ChunkProvider<T> chunkProvider,
			ChunkProcessor<T> chunkProcessor) {
		super(chunkProvider, chunkProcessor);
		// Any other processor type fails here with a ClassCastException, so a misconfigured step
		// fails when it is built.
		remoteChunkProcessor = (RemoteServiceChunkProcessor<T, S>)chunkProcessor;
	}

	/**
	 * Hands the step context and any shared HTTP resources to the remote chunk processor before each chunk.
	 */
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		remoteChunkProcessor.setJobName(chunkContext.getStepContext().getJobName());
		remoteChunkProcessor.setStepName(chunkContext.getStepContext().getStepName());
		remoteChunkProcessor.setJobId(chunkContext.getStepContext().getStepExecution().getJobExecution().getId());
		remoteChunkProcessor.setStepId(chunkContext.getStepContext().getStepExecution().getId());
		// Read before super.execute, so this counts only items read by earlier chunks.
		remoteChunkProcessor.setReadCount(chunkContext.getStepContext().getStepExecution().getReadCount());
		// When an attribute is absent its setter is skipped, so the processor keeps any value set
		// earlier.
		if (chunkContext.hasAttribute("httpConnectionManager")){
			remoteChunkProcessor.setThreadSafeClientConnManager((ThreadSafeClientConnManager)chunkContext.getAttribute("httpConnectionManager"));
		}
		if (chunkContext.hasAttribute("httpClient")){
			remoteChunkProcessor.setHttpClient((HttpClient)chunkContext.getAttribute("httpClient"));
		}
		
		RepeatStatus rs = super.execute(contribution, chunkContext);
		logger.debug("remotechunk process is terminate only [{}].",remoteChunkProcessor.isTerminateOnly());
		// CONTINUABLE.and(false) gives FINISHED, so terminate-only stops the step even with input
		// remaining.
		return rs.and(!remoteChunkProcessor.isTerminateOnly());//如果是最后一次 则控制不再继续执行
	}
}
