package bxm.batch.core.job.flow.support;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.job.flow.support.StateTransition;
import org.springframework.beans.factory.InitializingBean;

/**
 * <code>AbstractSimpleFlow</code> for getting StateTransitions.
 *
 */
public abstract class AbstractSimpleFlow implements Flow, InitializingBean {

	/**
	 * Flow 이름 변경
	 * @param name Flow 이름
	 */
	public abstract void setName(String name);

	/**
	 * StateTransition 변경
	 * @param stateTransitions StateTransition
	 */
	public abstract void setStateTransitions(List<StateTransition> stateTransitions);
	
	/**
	 * StateTransitions 가져오기
	 * @return StateTransitions
	 */
	public abstract Map<String, SortedSet<StateTransition>> getStateTransitions();

}
