/*
 * Checks a list of item writers and rejects any two transactional flat-file writers that are the
 * same object or that share a name, file descriptor, file channel, output stream or transaction
 * buffer. Every pair is compared once, so the work grows with the square of the list size. Writers
 * of other types are ignored. On the first clash, errorTrace logs details from every transactional
 * writer and the transaction resource keys, then an IllegalStateException stops the caller.
 */
package bxm.batch.item.file;

import bxm.omm.root.IOmmObject;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemWriter;

/**
 * The Class FileWriterUtils.
 */
public class FileWriterUtils {

	/**
	 * The Constant logger.
	 */
	final static Logger logger = LoggerFactory.getLogger(FileWriterUtils.class);

	/**
	 * Check file writers.
	 *
	 * @param delegates the delegates
	 */
	public static void checkFileWriters(List<ItemWriter<? super IOmmObject>> delegates) {

		// Timing is used only for the debug log at the end.
		long startTime = System.currentTimeMillis();

		for (int ix = 0; ix < delegates.size(); ix++) {
			ItemWriter<? super IOmmObject> writer1 = delegates.get(ix);

			// The inner loop starts after ix, so each unordered pair is compared once; with three
			// writers the pairs are (0,1), (0,2) and (1,2).
			int jx = ix + 1;
			
			FileChannel fileChannel1 = null;
			FileChannel fileChannel2 = null;
			String name1 = null;
			String name2 = null;
			FileDescriptor fd1 = null;
			FileDescriptor fd2 = null;
			OutputStream outputStream1 = null;
			OutputStream outputStream2 = null;
			ByteArrayOutputStream tranBOut1 = null;
			ByteArrayOutputStream tranBOut2 = null;
			
			// Only transactional flat-file writers take part, as either member of a pair.
			if (writer1 instanceof ITransactionalFlatFileItemWriter) {

				ITransactionalFlatFileItemWriter<?> transactionalWriter1 = (ITransactionalFlatFileItemWriter<?>) writer1;

				name1 = transactionalWriter1.getName();
				fileChannel1 = transactionalWriter1.getFileChannel();
				fd1 = transactionalWriter1.getFileDescriptor();
				outputStream1 = transactionalWriter1.getOutputStream();
				tranBOut1 = transactionalWriter1.getByteArrayOutputStream();
				
				for (; jx < delegates.size(); jx++) {

					ItemWriter<? super IOmmObject> writer2 = delegates.get(jx);

					if (writer2 instanceof ITransactionalFlatFileItemWriter) {
						ITransactionalFlatFileItemWriter<?> transactionalWriter2 = (ITransactionalFlatFileItemWriter<?>) writer2;

						fileChannel2 = transactionalWriter2.getFileChannel();
						name2 = transactionalWriter2.getName();
						fd2 = transactionalWriter2.getFileDescriptor();
						outputStream2 = transactionalWriter2.getOutputStream();
						tranBOut2 =  transactionalWriter2.getByteArrayOutputStream();
						
						// Identity is tested first, then equals, which also catches distinct
						// objects whose class defines them as equal.
						if (writer1 == writer2) {
							logger.error("writer1[{}] == writer2[{}]....", writer1, writer2);
							errorTrace(delegates);
							throw new IllegalStateException("Writer Check Error!!!! ");
						}

						if (writer1.equals(writer2)) {
							logger.error("Writer1[{}] and Writer2[{}] are the same object.", writer1, writer2);
							errorTrace(delegates);
							throw new IllegalStateException("Writer Check Error!!!! ");
						}
						
						// Each remaining check needs both values non-null; a null on either side
						// skips that check.
						if (name1 != null && name2 != null && name1.equals(name2)) {
							logger.error("Writer1 name[{}] and Writer2 name[{}] are the same object.", name1, name2);
							errorTrace(delegates);
							throw new IllegalStateException("Writer Name Check Error!!!! ");
						}
						
						// Two writers on one file descriptor, channel or stream would interleave
						// their output, so any shared handle fails the check.
						if (fd1 != null && fd2 != null && fd1.equals(fd2)) {
							logger.error("Writer1 FileDescriptor[{}] and Writer2 FileDescriptor[{}] are the same object.", fd1, fd2);
							errorTrace(delegates);
							throw new IllegalStateException("Writer FileDescriptor Check Error!!!! ");
						}
						
						if (fileChannel1 != null && fileChannel2 != null && fileChannel1.equals(fileChannel2)) {
							logger.error("Writer1 FileChannel[{}] and Writer2 FileChannel[{}] are the same object.", fileChannel1, fileChannel2);
							errorTrace(delegates);
							throw new IllegalStateException("Writer FileChannel Check Error!!!! ");
						}
						
						if (outputStream1 != null && outputStream2 != null && outputStream1.equals(outputStream2)) {
							logger.error("Writer1 OutputStream[{}] and Writer2 OutputStream[{}] are the same object.", outputStream1, outputStream2);
							errorTrace(delegates);
							throw new IllegalStateException("Writer OutputStream Check Error!!!! ");
						}
						
						if (tranBOut1 != null && tranBOut2 != null && tranBOut1.equals(tranBOut2)) {
							logger.error("Writer1 TranOutStream[{}] and Writer2 TranOutStream[{}] are the same object.", tranBOut1, tranBOut2);
							errorTrace(delegates);
							throw new IllegalStateException("Writer Transaction OutputStream Check Error!!!! ");
						}
					}
				}
			}
		}

		long endTime = System.currentTimeMillis();
		// Logged only when no clash was found, since every clash throws before this point.
		logger.debug("writer check time : {}", endTime - startTime);

	}

	/**
	 * Error trace.
	 *
	 * @param delegates the delegates
	 */
	private static void errorTrace(
		List<ItemWriter<? super IOmmObject>> delegates) {
		
		// Three passes: each writer's own trace, then each writer's buffer key and name, then the
		// keys of the transaction resource map.
		for (ItemWriter<? super IOmmObject> writer : delegates) {
			if (writer instanceof ITransactionalFlatFileItemWriter) {
				((ITransactionalFlatFileItemWriter<?>) writer).printErrorWriterTrace();
			}
		}
		
		for (ItemWriter<? super IOmmObject> writer : delegates) {
			if (writer instanceof ITransactionalFlatFileItemWriter) {
				String bufferKey = ((ITransactionalFlatFileItemWriter<?>) writer).getBufferKey();
				String name = ((ITransactionalFlatFileItemWriter<?>) writer).getName();
				logger.error("## buffer key : {} , writer name : {}", bufferKey, name);
			}
		}
		
		// Lists every key that TransactionSynchronizationManager holds, to help match buffer keys
		// against registered resources.
		for(Object key : TransactionSynchronizationManager.getResourceMap().keySet()) {
			logger.error("## TranSysncMng key : {} ", key);
		}
		
	}

}
