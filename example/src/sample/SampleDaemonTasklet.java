/*
 * Writes one progress line per call and tells the step's repeat loop whether to call again. The
 * number of lines so far comes from the step's write count, which each call raises by one, and the
 * run ends once that number reaches the loops parameter.
 */
package sample;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Daemon example step: each call appends one line "time job n/loops | job parameters" to the job parameter outFile,
 * sleeps sleepMs and repeats until loops lines are written (defaults: sample-daemon.out, 1 line, no sleep).
 */
public class SampleDaemonTasklet implements Tasklet {

	private static final Logger logger = LoggerFactory.getLogger(SampleDaemonTasklet.class);

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws IOException, InterruptedException {
		StepExecution stepExecution = chunkContext.getStepContext().getStepExecution();
		// Copying into a TreeMap lists the parameters in key order, so every line shows them in
		// the same order.
		Map<String, Object> params = new TreeMap<String, Object>(chunkContext.getStepContext().getJobParameters());
		int loops = params.containsKey("loops") ? Integer.parseInt((String) params.get("loops")) : 1;
		long sleepMs = params.containsKey("sleepMs") ? Long.parseLong((String) params.get("sleepMs")) : 0L;
		String outFile = params.containsKey("outFile") ? (String) params.get("outFile") : "sample-daemon.out";
		int n = stepExecution.getWriteCount() + 1;
		StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		line.append(' ').append(stepExecution.getJobExecution().getJobInstance().getJobName()).append(' ').append(n).append('/').append(loops).append(" |");
		for (Map.Entry<String, Object> param : params.entrySet()) {
			line.append(' ').append(param.getKey()).append('=').append(param.getValue());
		}
		// The file is opened in append mode, so earlier lines, including those from earlier runs,
		// stay in it.
		Writer writer = new FileWriter(outFile, true);
		try {
			writer.write(line.append('\n').toString());
		} finally {
			writer.close();
		}
		logger.info("{}", line.toString().trim());
		contribution.incrementWriteCount(1);
		Thread.sleep(sleepMs);
		// With loops=3 the calls write 1/3 and 2/3 and return CONTINUABLE, then write 3/3 and
		// return FINISHED; a loops value of 0 or less finishes after the first line.
		return n < loops ? RepeatStatus.CONTINUABLE : RepeatStatus.FINISHED;
	}
}
