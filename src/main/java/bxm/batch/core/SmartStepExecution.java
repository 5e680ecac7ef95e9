/*
 * Step execution that keeps failure exceptions in a thread-safe list and adds a suspend flag and a
 * commit interval that other threads can change while the step runs. A thread calling
 * isTerminateOnly blocks while the step is suspended, until setSuspend notifies it. If that thread
 * is interrupted during the wait, the step is marked terminate-only. The constructor that takes an
 * id also registers the execution with a SmartJobExecution parent.
 */
package bxm.batch.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;

/**
 * {@link org.springframework.batch.core.StepExecution}を継承し 障害回復不十分な項目を拡張
 * 
 */
public class SmartStepExecution extends StepExecution {

	private static final long serialVersionUID = -2285500941939100838L;

	private Logger logger = LoggerFactory.getLogger(SmartStepExecution.class);

	/**
	 * Transient, so the list is not serialized, and readObject recreates it because
	 * deserialization leaves it null. Copy-on-write lets threads add exceptions while another
	 * thread iterates the list.
	 */
	private transient volatile List<Throwable> failureExceptions = new CopyOnWriteArrayList<Throwable>();

	private volatile boolean suspend;

	/**
	 * Starts at -1 until setCommitInterval is called.
	 */
	private volatile int commitInterval = -1;

	/**
	 * コンストラクタ
	 * 
	 * @param stepName
	 * @param jobExecution
	 */
	public SmartStepExecution(String stepName, JobExecution jobExecution) {
		super(stepName, jobExecution);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param stepName
	 * @param jobExecution
	 * @param id
	 */
	public SmartStepExecution(String stepName, JobExecution jobExecution, Long id) {
		// Registers with the job execution only when the parent is a SmartJobExecution; the
		// two-argument constructor skips this.
		super(stepName, jobExecution, id);
		setId(id);
		if (jobExecution instanceof SmartJobExecution) {
			((SmartJobExecution) jobExecution).addSmartStepExecution(this);
		}
	}

	@Override
	public List<Throwable> getFailureExceptions() {
		return failureExceptions;
	}

	@Override
	public void addFailureException(Throwable throwable) {
		failureExceptions.add(throwable);
	}

	public synchronized void setCommitInterval(int commitInterval) {
		this.commitInterval = commitInterval;
	}

	public synchronized int getCommitInterval() {
		return commitInterval;
	}

	public synchronized boolean isSuspend() {
		return suspend;
	}

	public synchronized void setSuspend(boolean suspend) {
		this.suspend = suspend;
		// Wakes every thread blocked in isTerminateOnly. Both true and false wake them, and each
		// waits only once per call, so it then returns the current terminate-only state.
		notifyAll();
	}

	@Override
	public synchronized boolean isTerminateOnly() {

		if (suspend) { // wait for resume
			try {
				logger.info("current step processing will wait for resume command.");
				// Releases this monitor while waiting, which lets setSuspend acquire it and resume
				// the step.
				this.wait();
			} catch (InterruptedException e) {
				logger.warn("step wait command execution failed.", e);
				Thread.currentThread().interrupt();
				setTerminateOnly(); // interrupted while suspended: the step stops
			}
		}
		return super.isTerminateOnly();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public String getSummary() {
		return super.getSummary();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		this.failureExceptions = new CopyOnWriteArrayList<Throwable>();
	}
}
