/*
 * Builds a Spring Batch SimpleFlow from the name and transitions set on it and delegates state
 * lookup, start and resume to that flow, while also indexing the transitions by the name of their
 * source state. afterPropertiesSet must run after both setters; until it does, flow is null and
 * the delegating methods fail with NullPointerException.
 */
package bxm.batch.core.job.flow.support;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.batch.core.job.flow.FlowExecution;
import org.springframework.batch.core.job.flow.FlowExecutionException;
import org.springframework.batch.core.job.flow.FlowExecutor;
import org.springframework.batch.core.job.flow.State;
import org.springframework.batch.core.job.flow.support.SimpleFlow;
import org.springframework.batch.core.job.flow.support.StateTransition;

/**
 * 기본 {@link AbstractSimpleFlow}: 실행은 Spring Batch 의 {@link SimpleFlow} 에 맡기고 StateTransition 을 상태 이름별로 보관한다.
 * BatchApplicationContainer.getSimpleFlow() 가 인자 없는 생성자로 만든다.
 */
public class ManagedSimpleFlow extends AbstractSimpleFlow {

	private String name;

	private List<StateTransition> stateTransitions;

	private final Map<String, SortedSet<StateTransition>> transitionMap = new LinkedHashMap<String, SortedSet<StateTransition>>();

	private SimpleFlow flow;

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setStateTransitions(List<StateTransition> stateTransitions) {
		this.stateTransitions = stateTransitions;
	}

	@Override
	public Map<String, SortedSet<StateTransition>> getStateTransitions() {
		// Returns the live map itself, so callers see it refilled by any later afterPropertiesSet.
		return transitionMap;
	}

	public void afterPropertiesSet() throws Exception {
		SimpleFlow simpleFlow = new SimpleFlow(name);
		simpleFlow.setStateTransitions(stateTransitions);
		// The SimpleFlow validates the transitions first; if it throws, the index and the current
		// flow stay as they were.
		simpleFlow.afterPropertiesSet();
		// Clearing the map makes a repeated call rebuild the index instead of adding to the old
		// entries.
		transitionMap.clear();
		for (StateTransition stateTransition : stateTransitions) {
			String stateName = stateTransition.getState().getName();
			SortedSet<StateTransition> set = transitionMap.get(stateName);
			if (set == null) {
				// A TreeSet with no comparator orders each state's transitions by their natural
				// ordering and keeps only one of any transitions that compare equal.
				set = new TreeSet<StateTransition>();
				transitionMap.put(stateName, set);
			}
			set.add(stateTransition);
		}
		flow = simpleFlow;
	}

	public String getName() {
		return name;
	}

	public State getState(String stateName) {
		return flow.getState(stateName);
	}

	public Collection<State> getStates() {
		return flow.getStates();
	}

	public FlowExecution start(FlowExecutor executor) throws FlowExecutionException {
		return flow.start(executor);
	}

	public FlowExecution resume(String stateName, FlowExecutor executor) throws FlowExecutionException {
		return flow.resume(stateName, executor);
	}
}
