package bxm.batch.core.step.item;

import bxm.common.util.StringUtils;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepListener;
import org.springframework.batch.core.listener.MulticasterBatchListener;
import org.springframework.batch.core.scope.context.StepContext;
import org.springframework.batch.core.scope.context.StepSynchronizationManager;
import org.springframework.batch.core.step.item.Chunk;
import org.springframework.batch.core.step.item.ChunkProvider;
import org.springframework.batch.core.step.item.SkipOverflowException;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.repeat.RepeatCallback;
import org.springframework.batch.repeat.RepeatContext;
import org.springframework.batch.repeat.RepeatOperations;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * {@link ChunkProvider} that reads items on a background thread into a bounded queue and hands them
 * out to the chunk loop. The queue size comes from the system property "async.batch.read.queue.size"
 * (default 1000).
 */
public class AsyncSimpleChunkProvider<I> implements ChunkProvider<I> {

	private static final Logger logger = LoggerFactory.getLogger(AsyncSimpleChunkProvider.class);

	protected final ItemReader<? extends I> itemReader;

	private final MulticasterBatchListener<I, ?> listener = new MulticasterBatchListener<I, Object>();

	private final RepeatOperations repeatOperations;

	private ResultQueue resultQueue;
	
	private boolean isFirst = true;
	
	/**
	 * Read once at class load. Only text made entirely of digits replaces 1000. "0" later makes
	 * ArrayBlockingQueue throw IllegalArgumentException, and a digit string beyond int range makes
	 * parseInt throw during class initialisation.
	 */
	private static int readAsyncQueueSize = 1000;
	
	static {
		String queusSize = System.getProperty("async.batch.read.queue.size");
		if(StringUtils.hasText(queusSize) && StringUtils.isDigit(queusSize)) {
			readAsyncQueueSize = Integer.parseInt(queusSize);
		}
	}
	
	public AsyncSimpleChunkProvider(ItemReader<? extends I> itemReader, final RepeatOperations repeatOperations) {
		super();
		this.itemReader = itemReader;
		this.repeatOperations = repeatOperations;
	}

	/**
	 * Register each of the objects as listeners.
	 *
	 * @param listeners an array of listeners of the right types
	 */
	public void setListeners(List<? extends StepListener> listeners) {
		for (StepListener listener : listeners) {
			registerListener(listener);
		}
	}

	/**
	 * Either register directly or wrap in a delegating listener, depending on the interfaces it implements.
	 *
	 * @param listener
	 */
	public void registerListener(StepListener listener) {
		this.listener.register(listener);
	}

	/**
	 * Get the listener that this method delegates to.
	 *
	 * @return the listener that this read uses
	 */
	protected MulticasterBatchListener<I, ?> getListener() {
		return listener;
	}

	/**
	 * Read failures go to onReadError listeners first and are then rethrown unchanged.
	 */
	protected final I doRead() throws Exception {
		try {
			return readItem();
		} catch (Exception e) {
			listener.onReadError(e);
			throw e;
		}
	}
	
	private I readItem() throws Exception {
		
		
		// On the first call of a run, the first item is read on the calling thread. The background
		// thread starts only if that item exists. With empty input no thread runs, and isFirst is
		// reset so the next call starts over.
		if(isFirst) {
			isFirst = false;
			StepContext stepContext = StepSynchronizationManager.getContext();
			resultQueue = new ResultQueue(stepContext, readAsyncQueueSize);
			
			boolean isExist;
			
			isExist = resultQueue.firstResultData();
			
			if(!isExist) {
				isFirst = true;
				return null;
			}
			resultQueue.start();
			final Thread reader = resultQueue;
			// The callback is registered under the reader thread's name.
			stepContext.registerDestructionCallback(reader.getName(), new Runnable() {
				public void run() { // the step has ended: a reader still blocked on the full queue stops, and the next run reads afresh
					reader.interrupt();
					isFirst = true;
				}
			});
		}
	
		// When data ends, isFirst is reset so the next provide builds a new ResultQueue. A reader
		// failure is rethrown here only after every queued item has been handed out.
		if(resultQueue.hasData()) {
			return resultQueue.getData();
		} else {
			isFirst = true;
			if(resultQueue.readError != null) throw resultQueue.readError;
			return null;
		}
	}

	/**
	 * Background reader thread that fills the queue and signals the waiting consumer.
	 */
	class ResultQueue extends Thread {

		private BlockingQueue<I> blockingQueue;
		private int maxQueueSize;
		private volatile boolean isLoop = true;
		private final ReentrantLock lock;
		private final Condition notEmpty;
		private volatile boolean isHasData = false;
		private volatile Exception readError;
		
		private StepContext stepContext;
		
		private ResultQueue(StepContext stepContext, int maxQueueSize) {
			super();
			this.maxQueueSize = maxQueueSize;
			this.stepContext = stepContext;
			
			lock = new ReentrantLock();
			notEmpty = lock.newCondition();
		}

		private boolean isEmpty() {
			return blockingQueue.isEmpty();
		}

		private void createBlockQueue() {
			// Fixed capacity. put blocks while the queue is full, which holds the reader back
			// until the consumer catches up.
			blockingQueue = new ArrayBlockingQueue<I>(this.maxQueueSize);
		}
		
		/**
		 * Only called after hasData returned true. Otherwise take would block with no reader left
		 * to fill the queue.
		 */
		public I getData() {
			I toReturn = null;
			try {
				toReturn = blockingQueue.take();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
			return toReturn;
		}
		
		/**
		 * Returns true if an item is queued. Otherwise it waits while the reader is still running.
		 * isHasData marks a waiting consumer so the reader's finally block keeps signalling.
		 */
		public boolean hasData() {
			boolean returnVal = false;
			
			if(!isEmpty()) {
				returnVal = true;
			} else {
				if(!isLoop() && !isEmpty()) { //for isLoop timing
					returnVal = true;
				} else if(isLoop()) {
					isHasData = true;
					// wait for the reader thread until an item arrives or reading has finished
					do {

						final ReentrantLock lock = this.lock;
						try {
							lock.lockInterruptibly();
							if(isEmpty() && isLoop()) { // under the lock, so the reader's last signal is not missed
								notEmpty.await();
							}

							if(!isEmpty()) {
								returnVal = true;
								break;
							}
						} catch (InterruptedException e) {
							throw new IllegalStateException(e.getMessage(), e);
						} finally {
							lock.unlock();
						}
					} while(isEmpty() && isLoop() && isHasData);
					
					if(returnVal == false) {
						isHasData = false;
					}
				}
			}
			
			// Clearing the flag lets the reader thread's finally loop end.
			isHasData = false;
			return returnVal;
		}
		
		private boolean isLoop() {
			return isLoop;
		}

		private boolean nextResultData() {
			try {
				I resultObject = getObject();
				
				if(resultObject==null) {
					return false;
				}
				
				blockingQueue.put(resultObject);
				
				return true;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		/**
		 * Runs on the calling thread before start(). A reader exception is wrapped in
		 * IllegalStateException.
		 */
		private boolean firstResultData() {
			boolean result = false;
			
			try {
				this.createBlockQueue();
				
				I resultObject = getObject();
				
				if(resultObject==null) {
					return false;
				}
				
				blockingQueue.put(resultObject);
				result = true;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
			return result;
		}

		/**
		 * The listener's read callbacks fire on whichever thread reads. After the first item, that
		 * is the background thread.
		 */
		private I getObject() throws Exception {
			listener.beforeRead();
			I item = itemReader.read();
			listener.afterRead(item);
			return item;
		}
		
		@Override
		public void run() {
			// Binds the step execution to this thread so step-scoped reading works here. It is
			// released in finally.
			StepSynchronizationManager.register(stepContext.getStepExecution());
			boolean isError = false;
			try {
				isLoop = true;
				for(;;) {
					// A null from the reader ends the loop. A signal follows every put so a
					// waiting consumer wakes.
					boolean isResult = nextResultData();
					if(!isResult) {
						isLoop = false;
						this.lockRelease();
						return;
					}

					this.lockRelease();
				}
			} catch (Exception e) {
				// readError is written before isLoop goes false, so a consumer that sees the loop
				// ended also sees the error.
				readError = e;
				isLoop = false;
				logger.error(e.getMessage(), e);
				throw new IllegalStateException(e.getMessage(), e);
			} finally {
				if(!isError) { // keep waking a consumer that is still waiting
					// Signals every 3 ms until the consumer clears isHasData, so a consumer that
					// began waiting just before the end is not left blocked.
					for(;isHasData;) {
						this.lockRelease();
						try {
							Thread.sleep(3);
						} catch (Exception e) {
						}
					}
				}
				StepSynchronizationManager.close();
			}
		}

		/**
		 * signal is only legal while holding the lock its Condition belongs to.
		 */
		private void lockRelease() {
			final ReentrantLock lock = this.lock;
			try {
				lock.lockInterruptibly();
		    	notEmpty.signal();
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			} finally {
				lock.unlock();
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.batch.core.step.item.ChunkProvider#provide(org.springframework.batch.core.StepContribution)
	 */
	public Chunk<I> provide(final StepContribution contribution) throws Exception {

		final Chunk<I> inputs = new Chunk<I>();
		// Each iteration adds one item. A null item marks the end of input and closes the chunk.
		repeatOperations.iterate(new RepeatCallback() {

			public RepeatStatus doInIteration(RepeatContext context) throws Exception {

				I item = null;
				try {
					item = read(contribution, inputs);
				}
				catch (SkipOverflowException e) {
					// read() tells us about an excess of skips by throwing an exception
					return RepeatStatus.FINISHED;
				}
				// null is the only end-of-input marker, so the reader never places nulls in the
				// queue.
				if (item == null) {
					inputs.setEnd();
					return RepeatStatus.FINISHED;
				}
				inputs.add(item);
				contribution.incrementReadCount();
				return RepeatStatus.CONTINUABLE;
			}

		});

		return inputs;

	}

	/**
	 * Hook for subclasses to inspect the chunk. Does nothing by default.
	 * @param contribution the current step contribution
	 * @param chunk the chunk
	 */
	public void postProcess(StepContribution contribution, Chunk<I> chunk) {
		// Do nothing...
	}

	/**
	 * Reads the next item from the background queue.
	 * 
	 * @param contribution the current step contribution
	 * @param chunk the chunk being populated
	 * @throws Exception
	 */
	protected I read(final StepContribution contribution, final Chunk<I> chunk)
			throws SkipOverflowException, Exception {

		return doRead();
	}
	
}
