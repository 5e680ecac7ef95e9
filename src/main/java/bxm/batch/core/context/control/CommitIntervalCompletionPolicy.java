/*
 * Fixes a chunk's size when the chunk starts. start asks getCommitInterval for the current value
 * and stores it in a new context, and isComplete ends the chunk once that many items have been
 * counted in that context.
 */
package bxm.batch.core.context.control;

import bxm.batch.core.SmartStepExecution;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.step.BxmDefaultStepListener;
import bxm.container.LApplicationContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.StepContext;
import org.springframework.batch.core.scope.context.StepSynchronizationManager;
import org.springframework.batch.repeat.RepeatContext;
import org.springframework.batch.repeat.context.RepeatContextSupport;
import org.springframework.batch.repeat.policy.CompletionPolicySupport;

/**
 * chunk 의 commit interval 을 chunk 시작마다 정하는 CompletionPolicy (job XML 의 chunk-completion-policy 로 지정).
 * 순서: step 의 commitInterval 명령 값(SmartStepExecution, 0 보다 클 때), 배치 제어 파라미터 COMMIT_CFG_LIST 의 step 값
 * (_CMMT_INTRVL_DC_NM_), 설정 batch-context 의 commit-interval.
 */
public class CommitIntervalCompletionPolicy extends CompletionPolicySupport {

	private static final Logger logger = LoggerFactory.getLogger(CommitIntervalCompletionPolicy.class);

	@Override
	public RepeatContext start(RepeatContext parent) {
		return new CommitIntervalContext(parent, getCommitInterval());
	}

	@Override
	public boolean isComplete(RepeatContext context) {
		CommitIntervalContext commitIntervalContext = (CommitIntervalContext) context;
		// CompletionPolicySupport.update raises the started count after each item, so with an
		// interval of 100 the chunk completes after its 100th item.
		return commitIntervalContext.getStartedCount() >= commitIntervalContext.commitInterval;
	}

	@SuppressWarnings("unchecked")
	private int getCommitInterval() {
		StepContext stepContext = StepSynchronizationManager.getContext();
		// Outside a step scope there is no step context, so both step-based sources are skipped
		// and the configured default is used.
		StepExecution stepExecution = (stepContext == null) ? null : stepContext.getStepExecution();
		// A step commit interval of 0 or less means there is no command value, and the lookup
		// falls through to the next source.
		if (stepExecution instanceof SmartStepExecution && ((SmartStepExecution) stepExecution).getCommitInterval() > 0) {
			return ((SmartStepExecution) stepExecution).getCommitInterval();
		}
		Map<Object, Object> dataContainer = LApplicationContext.getDataContainer();
		Map<String, Integer> commitIntervals = (dataContainer == null) ? null
				: (Map<String, Integer>) dataContainer.get(BxmDefaultStepListener.COMMIT_INTERVAL_DATACONTAINER_NAME);
		// A step name that is missing from the COMMIT_CFG_LIST map falls through to the
		// batch-context default.
		if (stepExecution != null && commitIntervals != null && commitIntervals.containsKey(stepExecution.getStepName())) {
			return commitIntervals.get(stepExecution.getStepName());
		}
		return BatchApplicationContainer.getDefaultCommitInterval();
	}

	/**
	 * Holding the interval in each context keeps it fixed for the whole chunk; a new value takes
	 * effect when the next chunk starts.
	 */
	private static class CommitIntervalContext extends RepeatContextSupport {

		private final int commitInterval;

		CommitIntervalContext(RepeatContext parent, int commitInterval) {
			super(parent);
			this.commitInterval = commitInterval;
			logger.debug("commit interval : [{}]", commitInterval);
		}
	}
}
