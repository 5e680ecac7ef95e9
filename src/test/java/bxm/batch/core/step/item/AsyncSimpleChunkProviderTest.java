/*
 * Runs AsyncSimpleChunkProvider in a ChunkOrientedTasklet step of ten items per chunk, with a
 * pass-through processor and a writer that records each chunk. The tests read a file twice, read
 * an empty file, use a reader that throws, and make a run whose writes fail while its reader never
 * ends. They check counts, chunk contents and that the reading thread stops. Each run gets a new
 * in-memory map repository, and every test has a timeout, so a reader thread left waiting fails
 * the test instead of hanging it.
 */
package bxm.batch.core.step.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.SimpleJob;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.MapJobRepositoryFactoryBean;
import org.springframework.batch.core.step.item.ChunkOrientedTasklet;
import org.springframework.batch.core.step.item.SimpleChunkProcessor;
import org.springframework.batch.core.step.tasklet.TaskletStep;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemWriter;
import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.batch.item.file.mapping.PassThroughLineMapper;
import org.springframework.batch.item.support.PassThroughItemProcessor;
import org.springframework.batch.repeat.policy.SimpleCompletionPolicy;
import org.springframework.batch.repeat.support.RepeatTemplate;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.core.io.FileSystemResource;

public class AsyncSimpleChunkProviderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * One copied list for each written chunk, in write order.
	 */
	private final List<List<String>> chunks = new ArrayList<List<String>>();

	/**
	 * Checked at each write; when true, every chunk's write throws.
	 */
	private boolean failWrites;

	private final ItemWriter<String> writer = new ItemWriter<String>() {
		public void write(List<? extends String> items) {
			if (failWrites) {
				throw new IllegalStateException("write failed");
			}
			// Copied so the record keeps the items as they were when written.
			chunks.add(new ArrayList<String>(items));
		}
	};

	@Test(timeout = 10000)
	public void readsEveryItemOfFileInChunksAndAgainOnNextRun() throws Exception {
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 25; i++) {
			lines.append("line").append(i).append('\n');
		}
		// The same step and reader run twice; run() passes run numbers 1 and 2, so each run is a
		// new job instance.
		TaskletStep step = step(fileReader(lines.toString()));

		// The second pass must again start at line1, so the reader is reopened from the start
		// rather than continuing past the end.
		for (int run = 1; run <= 2; run++) {
			chunks.clear();
			StepExecution execution = run(step, run);
			assertEquals(BatchStatus.COMPLETED, execution.getStatus());
			assertEquals(25, execution.getReadCount());
			assertEquals(3, chunks.size());
			// 25 lines in chunks of 10 give sizes 10, 10 and 5; the last item, line25, is index 4
			// of the third chunk.
			assertEquals(Arrays.asList(10, 10, 5), Arrays.asList(chunks.get(0).size(), chunks.get(1).size(), chunks.get(2).size()));
			assertEquals("line1", chunks.get(0).get(0));
			assertEquals("line25", chunks.get(2).get(4));
		}
	}

	@Test(timeout = 10000)
	public void emptyFileCompletesWithNoItem() throws Exception {
		StepExecution execution = run(step(fileReader("")), 1);

		assertEquals(BatchStatus.COMPLETED, execution.getStatus());
		// No item read means no chunk was written, so the writer was never called.
		assertEquals(0, execution.getReadCount());
		assertEquals(0, chunks.size());
	}

	@Test(timeout = 10000)
	public void errorOnReaderThreadFailsStep() throws Exception {
		ItemReader<String> reader = new ItemReader<String>() {
			private int count;

			public String read() {
				// The 15th read throws, during the second chunk. Otherwise this reader never ends,
				// so the step can stop only through this error.
				if (++count == 15) {
					throw new IllegalStateException("bad record 15");
				}
				return "item" + count;
			}
		};
		StepExecution execution = run(step(reader), 1);

		assertEquals(BatchStatus.FAILED, execution.getStatus());
	}

	@Test(timeout = 10000)
	public void stepFailingMidReadStopsReaderThreadAndNextRunReadsAfresh() throws Exception {
		// Set from inside read, so it holds the thread that actually calls the reader.
		final AtomicReference<Thread> readerThread = new AtomicReference<Thread>();
		final AtomicReference<String> run = new AtomicReference<String>("run1-");
		final AtomicInteger count = new AtomicInteger();
		ItemReader<String> reader = new ItemReader<String>() {
			public String read() {
				readerThread.set(Thread.currentThread());
				// endless in the first run, 25 items in the second
				return run.get().equals("run1-") || count.get() < 25 ? run.get() + count.incrementAndGet() : null;
			}
		};
		TaskletStep step = step(reader);
		// The first chunk's write throws, failing the step while the endless reader keeps
		// producing.
		failWrites = true;
		assertEquals(BatchStatus.FAILED, run(step, 1).getStatus());
		// the reader thread had filled the queue and waited on it
		readerThread.get().join(5000);
		// The reading thread must have ended within the five-second join rather than be left
		// blocked.
		assertFalse(readerThread.get().isAlive());

		failWrites = false;
		run.set("run2-");
		// Resets state for a reader that returns run2-1 to run2-25 and then null.
		count.set(0);
		assertEquals(BatchStatus.COMPLETED, run(step, 2).getStatus());
		assertEquals(3, chunks.size());
		// The first item being run2-1 shows that no item read in the failed run was carried into
		// this one.
		assertEquals("run2-1", chunks.get(0).get(0));
		assertEquals("run2-25", chunks.get(2).get(4));
	}

	/**
	 * Writes the content as UTF-8 to a new temp file and maps each line to itself; the reader is
	 * not opened here.
	 */
	private FlatFileItemReader<String> fileReader(String content) throws Exception {
		File file = temp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		FlatFileItemReader<String> reader = new FlatFileItemReader<String>();
		reader.setResource(new FileSystemResource(file));
		reader.setLineMapper(new PassThroughLineMapper());
		return reader;
	}

	private TaskletStep step(ItemReader<String> reader) throws Exception {
		RepeatTemplate chunkTemplate = new RepeatTemplate();
		chunkTemplate.setCompletionPolicy(new SimpleCompletionPolicy(10));
		TaskletStep step = new TaskletStep("asyncStep");
		step.setTransactionManager(new ResourcelessTransactionManager());
		step.setTasklet(new ChunkOrientedTasklet<String>(new AsyncSimpleChunkProvider<String>(reader, chunkTemplate),
				new SimpleChunkProcessor<String, String>(new PassThroughItemProcessor<String>(), writer)));
		// Only the file reader is a stream; registering it lets the step open and close it around
		// each run.
		if (reader instanceof FlatFileItemReader) {
			step.registerStream((FlatFileItemReader<String>) reader);
		}
		return step;
	}

	private StepExecution run(TaskletStep step, long run) throws Exception {
		// A new map repository for each run keeps runs from sharing job instances or execution
		// history, and the step is pointed at it before each launch.
		JobRepository repository = new MapJobRepositoryFactoryBean(new ResourcelessTransactionManager()).getJobRepository();
		step.setJobRepository(repository);
		SimpleJob job = new SimpleJob("asyncJob");
		job.setJobRepository(repository);
		job.addStep(step);
		SimpleJobLauncher launcher = new SimpleJobLauncher();
		launcher.setJobRepository(repository);
		launcher.afterPropertiesSet();
		return launcher.run(job, new JobParametersBuilder().addLong("run", run).toJobParameters())
				.getStepExecutions().iterator().next();
	}
}
