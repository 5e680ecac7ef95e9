/*
 * Streams items into a file through a FileChannel that open creates; on a restart open truncates
 * the file to the saved offset, otherwise it writes the header bytes. write turns a whole chunk
 * into bytes first, then either appends them to the transaction-bound buffer or writes them
 * straight to the channel. update stores the offset the file will have once that buffer is
 * flushed. close writes the footer and releases the stream, or waits for the end of the
 * transaction while a buffer is still bound. Calls go open, then write and update, then close; all
 * of them share the stream and channel fields, which close resets to null.
 */
package bxm.batch.item.file;

import bxm.batch.item.file.transform.ItemAggregator;
import bxm.batch.item.file.transform.LineOmmAggregator;
import bxm.omm.root.IOmmObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.WriterNotOpenException;
import org.springframework.batch.item.file.ResourceAwareItemWriterItemStream;
import org.springframework.batch.item.file.transform.LineAggregator;
import org.springframework.batch.support.transaction.FlushFailedException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * Writes items to a flat file as bytes: each item is made a record by the {@link ItemAggregator}
 * (fixed length) or by the {@link LineAggregator} (a line in the encoding), followed by the line separator.
 * <p>
 * While a transaction is active, what {@link #write(List)} makes is kept in a buffer bound to the
 * transaction under {@link #getBufferKey()}: it reaches the file when the transaction commits and is
 * dropped when it rolls back. Without a transaction it is written at once. A restarted step truncates
 * the file to the position saved at the last commit. Header and footer (optional) are written on open
 * (not on restart) and on close.
 *
 * @param <T> the type of item
 */
public class TransactionalFlatFileItemWriter<T> implements ITransactionalFlatFileItemWriter<T>, ResourceAwareItemWriterItemStream<T>, InitializingBean {

	/**
	 * Used only by printErrorWriterTrace.
	 */
	private static final Logger logger = LoggerFactory.getLogger(TransactionalFlatFileItemWriter.class);

	private static final String DEFAULT_LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Suffix of the execution context key that holds the committed file offset; if the key is
	 * present, open treats the run as a restart.
	 */
	private static final String RESTART_DATA_NAME = "current.count";

	/**
	 * Shared by all instances so that each writer gets its own resource keys and two writers in
	 * one transaction never share a buffer.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	/**
	 * Key of the byte buffer bound to the current transaction, unique per instance: the third
	 * writer created gets a key ending in BUFFER_KEY.3.
	 */
	private final String bufferKey;

	/**
	 * Marker bound when close is called while a buffer is pending; afterCompletion finds it and
	 * does the real close.
	 */
	private final String closeKey;

	/**
	 * Prefix of the execution context keys, so two writers in the same step need different names
	 * or they overwrite each other's offset.
	 */
	private String name = ClassUtils.getShortName(TransactionalFlatFileItemWriter.class);

	private Resource resource;

	/**
	 * Encodes both the line text and the separator bytes handed to the ItemAggregator; defaults to
	 * the platform charset.
	 */
	private String encoding = Charset.defaultCharset().name();

	private String lineSeparator = DEFAULT_LINE_SEPARATOR;

	/**
	 * When set, it is used for every record, header and footer included, and lineAggregator is
	 * ignored.
	 */
	private ItemAggregator<T> itemAggregator;

	private LineAggregator<T> lineAggregator;

	private HeaderItemWriter<?> headerItemWriter;

	private FooterItemWriter<?> footerItemWriter;

	private FileHeaderCallback headerCallback;

	private FileFooterCallback footerCallback;

	/**
	 * Set by open and reset to null by close; open, write, update and close test it to learn
	 * whether the writer is open.
	 */
	private FileOutputStream outputStream;

	private FileChannel fileChannel;

	public TransactionalFlatFileItemWriter() {
		long sequence = SEQUENCE.incrementAndGet();
		this.bufferKey = TransactionalFlatFileItemWriter.class.getName() + ".BUFFER_KEY." + sequence;
		this.closeKey = TransactionalFlatFileItemWriter.class.getName() + ".CLOSE_KEY." + sequence;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setResource(Resource resource) {
		this.resource = resource;
	}

	@Override
	public Resource getResource() {
		return resource;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	public void setItemAggregator(ItemAggregator<T> itemAggregator) {
		this.itemAggregator = itemAggregator;
	}

	public void setLineAggregator(LineAggregator<T> lineAggregator) {
		this.lineAggregator = lineAggregator;
	}

	/**
	 * @param headerItemWriter gives the record written first in a new file
	 */
	public void setHeaderItemWriter(HeaderItemWriter<?> headerItemWriter) {
		this.headerItemWriter = headerItemWriter;
	}

	/**
	 * @param footerItemWriter gives the record written last, on close
	 */
	public void setFooterItemWriter(FooterItemWriter<?> footerItemWriter) {
		this.footerItemWriter = footerItemWriter;
	}

	public void setHeaderCallback(FileHeaderCallback headerCallback) {
		this.headerCallback = headerCallback;
	}

	public void setFooterCallback(FileFooterCallback footerCallback) {
		this.footerCallback = footerCallback;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// writeRecord needs one of the two aggregators; with neither set, the first item would
		// fail.
		Assert.notNull(resource, "The resource must be set.");
		Assert.state(itemAggregator != null || lineAggregator != null, "An ItemAggregator or a LineAggregator must be set.");
	}

	@Override
	public void open(ExecutionContext executionContext) throws ItemStreamException {
		Assert.notNull(resource, "The resource must be set.");
		// Already open: a second open does nothing, so the header is not written twice.
		if (outputStream != null) {
			return;
		}
		// A saved offset means a restart; with the default name the key is
		// TransactionalFlatFileItemWriter.current.count.
		boolean restarted = executionContext.containsKey(getKey(RESTART_DATA_NAME));
		try {
			File file = resource.getFile();
			// A bare file name has no parent, so mkdirs runs only for paths that have a directory
			// part.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// Without a restart, append is false and the existing file is emptied; on a restart
			// the contents are kept so they can be cut back.
			outputStream = new FileOutputStream(file, restarted);
			fileChannel = outputStream.getChannel();
			if (restarted) {
				// Drops bytes written after the last saved offset: a 1500-byte file with 1200
				// saved is cut to 1200, and writing goes on from there.
				fileChannel.truncate(executionContext.getLong(getKey(RESTART_DATA_NAME)));
			}
			if (itemAggregator != null) {
				// The aggregators get the encoding and separator on each open, so setters called
				// before open take effect here.
				itemAggregator.setEncoding(encoding);
				itemAggregator.setLineSeparatorBytes(lineSeparator.getBytes(encoding));
			}
			if (lineAggregator instanceof LineOmmAggregator) ((LineOmmAggregator<T>) lineAggregator).setEncoding(encoding);
			// The header is collected in one buffer, callback output first and then the header
			// item record, and written in one go; a restart skips both because the file already
			// holds them.
			if (!restarted) {
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				if (headerCallback != null) {
					headerCallback.writeHeader(header);
				}
				Object headerItem = headerItemWriter == null ? null : headerItemWriter.headerToWrite();
				if (headerItem != null) {
					writeRecord(header, headerItem, true);
				}
				writeToFile(header.toByteArray());
			}
		} catch (IOException e) {
			throw new ItemStreamException("Failed to initialize writer for resource [" + resource + "].", e);
		}
	}

	@Override
	public void write(List<? extends T> items) throws Exception {
		if (outputStream == null) {
			throw new WriterNotOpenException("Writer must be open before it can be written to.");
		}
		// The whole list is aggregated before anything leaves, so an aggregator failure part way
		// through writes nothing from this call.
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (T item : items) {
			writeRecord(records, item, false);
		}
		// Inside a transaction the bytes reach the file only in beforeCommit; on rollback they are
		// dropped along with the buffer.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			currentBuffer().write(records.toByteArray());
		} else {
			writeToFile(records.toByteArray());
		}
	}

	@Override
	public void update(ExecutionContext executionContext) throws ItemStreamException {
		if (outputStream == null) {
			throw new ItemStreamException("ItemStream not open or already closed.");
		}
		try {
			ByteArrayOutputStream buffer = getByteArrayOutputStream();
			// Counts the bytes still buffered, because they are written before this transaction
			// commits: with the channel at 1000 and 240 bytes buffered, 1240 is saved.
			executionContext.putLong(getKey(RESTART_DATA_NAME), fileChannel.position() + (buffer == null ? 0 : buffer.size()));
		} catch (IOException e) {
			throw new ItemStreamException("Unable to get the position of resource [" + resource + "].", e);
		}
	}

	@Override
	public void close() throws ItemStreamException {
		if (outputStream == null) {
			return;
		}
		// A pending buffer will still be flushed to the channel, so the close is only marked here;
		// afterCompletion repeats it once the buffer is unbound.
		if (TransactionSynchronizationManager.isSynchronizationActive() && TransactionSynchronizationManager.hasResource(bufferKey)) {
			if (!TransactionSynchronizationManager.hasResource(closeKey)) {
				TransactionSynchronizationManager.bindResource(closeKey, Boolean.TRUE);
			}
			return;
		}
		try (FileOutputStream out = outputStream) { // closed also when the footer fails
			ByteArrayOutputStream footer = new ByteArrayOutputStream();
			// The footer runs in reverse of the header: the item record first, then the callback
			// output.
			Object footerItem = footerItemWriter == null ? null : footerItemWriter.footerToWrite();
			if (footerItem != null) {
				writeRecord(footer, footerItem, true);
			}
			if (footerCallback != null) {
				footerCallback.writeFooter(footer);
			}
			writeToFile(footer.toByteArray());
		} catch (IOException e) {
			throw new ItemStreamException("Unable to close the writer of resource [" + resource + "].", e);
		} finally {
			// Reset even when the footer fails, so later close calls return at once and write
			// throws WriterNotOpenException.
			outputStream = null;
			fileChannel = null;
		}
	}

	@SuppressWarnings("unchecked")
	private void writeRecord(OutputStream out, Object item, boolean headerOrFooter) throws IOException {
		// With no ItemAggregator, each record is the aggregated text plus lineSeparator in the
		// encoding; "A|1" with "\n" in UTF-8 gives 4 bytes.
		if (itemAggregator == null) {
			out.write((((LineAggregator<Object>) lineAggregator).aggregate(item) + lineSeparator).getBytes(encoding));
		} else if (headerOrFooter) {
			// Header and footer items must be IOmmObject here; anything else fails with
			// ClassCastException.
			itemAggregator.aggregateHeaderOrFooter(out, (IOmmObject) item);
		} else {
			itemAggregator.aggregate(out, (T) item);
		}
	}

	private void writeToFile(byte[] bytes) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		// FileChannel.write may write only part of the buffer, so the loop runs until every byte
		// is written.
		while (buffer.hasRemaining()) {
			fileChannel.write(buffer);
		}
	}

	/**
	 * The buffer of the current transaction, bound on first use together with the synchronization
	 * that writes it to the file before commit and unbinds it on completion.
	 */
	private ByteArrayOutputStream currentBuffer() {
		// The first use in a transaction binds a new buffer and registers the synchronization
		// once; later writes in the same transaction reuse both.
		if (!TransactionSynchronizationManager.hasResource(bufferKey)) {
			TransactionSynchronizationManager.bindResource(bufferKey, new ByteArrayOutputStream());
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				@Override
				public void beforeCommit(boolean readOnly) {
					try {
						// Runs just before commit, so the transaction's bytes reach the file only
						// when it is about to commit.
						writeToFile(getByteArrayOutputStream().toByteArray());
					} catch (IOException e) {
						// The exception is thrown out of beforeCommit, so the commit does not
						// complete normally.
						throw new FlushFailedException("Could not write to output buffer of resource [" + resource + "].", e);
					}
				}

				@Override
				public void afterCompletion(int status) {
					// Runs after commit and after rollback; unbinding drops the buffer, so after a
					// rollback its bytes are lost.
					TransactionSynchronizationManager.unbindResource(bufferKey);
					if (TransactionSynchronizationManager.hasResource(closeKey)) {
						TransactionSynchronizationManager.unbindResource(closeKey);
						// bufferKey is already unbound, so this close does not wait again and
						// writes the footer.
						close();
					}
				}
			});
		}
		return getByteArrayOutputStream();
	}

	private String getKey(String suffix) {
		return name + "." + suffix;
	}

	@Override
	public FileChannel getFileChannel() {
		return fileChannel;
	}

	@Override
	public FileDescriptor getFileDescriptor() {
		try {
			// Null when the writer is closed or the descriptor cannot be read.
			return outputStream == null ? null : outputStream.getFD();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public ByteArrayOutputStream getByteArrayOutputStream() {
		// Null outside a transaction, or before the first write inside one.
		return (ByteArrayOutputStream) TransactionSynchronizationManager.getResource(bufferKey);
	}

	@Override
	public String getBufferKey() {
		return bufferKey;
	}

	@Override
	public String getCloseKey() {
		return closeKey;
	}

	@Override
	public void printErrorWriterTrace() {
		// Logs the writer's whole state on one line to help trace errors.
		logger.error("writer [{}] resource [{}] fd [{}] channel [{}] stream [{}] buffer [{}] bufferKey [{}] closeKey [{}]", new Object[] { name, resource,
				getFileDescriptor(), fileChannel, outputStream, getByteArrayOutputStream(), bufferKey, closeKey });
	}
}
