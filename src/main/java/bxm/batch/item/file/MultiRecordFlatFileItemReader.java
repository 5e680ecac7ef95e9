/*
 * Reads a flat file made of optional header records, body records and optional footer records, and
 * maps each record to an item. It works in one of two modes: fixed-length byte records read from a
 * plain or gzip stream through ItemMapper, or text lines read through LineMapper. open checks the
 * saved read counts to decide whether a restart must skip records first. doOpen validates the
 * configuration, measures the file and starts a background read processor, unless a skip is
 * pending, in which case jumpToItem starts it after skipping. The processor calls doReadInternal
 * and appends ItemHolder entries to a bounded queue guarded by queueMonitor, doRead takes them
 * off, and doClose stops the processor and resets state so the reader can be reopened.
 */
package bxm.batch.item.file;

import bxm.batch.item.file.mapping.ItemOmmMapper;
import bxm.batch.item.file.mapping.LineOmmMapper;
import bxm.common.util.concurrent.NamedExecutors;
import bxm.omm.root.IOmmObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ReaderNotOpenException;
import org.springframework.batch.item.UnexpectedInputException;
import org.springframework.batch.item.file.BufferedReaderFactory;
import org.springframework.batch.item.file.FlatFileParseException;
import org.springframework.batch.item.file.LineMapper;
import org.springframework.batch.item.file.NonTransientFlatFileException;
import org.springframework.batch.item.file.ResourceAwareItemReaderItemStream;
import org.springframework.batch.item.file.separator.RecordSeparatorPolicy;
import org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader;
import org.springframework.batch.item.util.ExecutionContextUserSupport;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 
 * <pre>
 * 1. 개요 : MultiRecordFlatFileItemReader
 * 2. 처리내용 : Multi Record Item Reader: 1 text file with 1 or more(diff) record types
 * </pre>
 */
public class MultiRecordFlatFileItemReader<T> extends AbstractItemCountingItemStreamItemReader<T>
		implements ResourceAwareItemReaderItemStream<T>, InitializingBean {
	private static final Logger logger = LoggerFactory.getLogger(MultiRecordFlatFileItemReader.class);

	/** Read count 총 count */
	private static final String READ_COUNT_MAX = "read.count.max";

	/** Read count */
	private static final String READ_COUNT = "read.count";

	/** 시스템의 line separator */
	private static final String DEFAULT_LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Separator bytes come from String.getBytes() in the platform default charset. These bytes,
	 * not the string, drive record reading and the footer length arithmetic.
	 */
	private byte lineSeparatorB[] = DEFAULT_LINE_SEPARATOR.getBytes();
	private String lineSeparator = DEFAULT_LINE_SEPARATOR;

	/**
	 * The set*TargetType setters read isFixed when they run, so this must be set before them. It
	 * also enables the fixed-mode checks and stream set-up in doOpen.
	 */
	public void setFixed(boolean isFixed) {
		this.isFixed = isFixed;
	}

	/**
	 * isDelimited defaults to true like isFixed, and doOpen runs the delimited checks whenever it
	 * is true. If both stay true, the target type setters build only fixed mappers and the
	 * delimited bodyLineMapper check then fails, so one of the two must be switched off.
	 */
	public void setDelimited(boolean isDelimited) {
		this.isDelimited = isDelimited;
	}

	/**
	 * When true, a missing or unreadable resource makes doOpen throw. When false, doOpen logs a
	 * warning and the first read returns null.
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Number of leading header records or lines; zero means none. doOpen rejects a non-zero count
	 * without a header target type, and a header target type with a zero count.
	 */
	public void setHeaderLine(int headerLine) {
		this.headerLine = headerLine;
	}

	/**
	 * Number of trailing footer records. In fixed mode it also sets how many footer bytes doOpen
	 * removes from the readable length.
	 */
	public void setFooterLine(int footerLine) {
		this.footerLine = footerLine;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * Keeps the string and its byte form in step.
	 */
	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
		lineSeparatorB = this.lineSeparator.getBytes();
	}

	/**
	 * When true, a fixed-length record that is not followed by the full separator, away from end
	 * of file, makes the read fail instead of going on.
	 */
	public void setLineCheck(boolean isLineCheck) {
		this.isLineCheck = isLineCheck;
	}

	/**
	 * A CompressedBufferedReaderFactory switches fixed mode to gzip reading. When a body item
	 * mapper is used, doOpen asserts that the factory is a BufferedInputStreamFactory.
	 */
	public void setBufferedReaderFactory(BufferedReaderFactory bufferedReaderFactory) {
		this.bufferedReaderFactory = bufferedReaderFactory;
	}

	/**
	 * A value of one or less leaves the read processor off, and doRead then reads on the calling
	 * thread.
	 */
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	/**
	 * In fixed mode the mapper's max range becomes the byte length of every header record read.
	 */
	@SuppressWarnings("unchecked")
	public void setHeaderTargetType(Class<? extends IOmmObject> headerType) {
		if (isFixed) {
			ItemOmmMapper<IOmmObject> itemMapper = new ItemOmmMapper<IOmmObject>();
			itemMapper.setTargetType((Class<IOmmObject>) headerType);
			headerItemMapper = (ItemMapper<T>) itemMapper;
			headerMaxRange = itemMapper.getMaxRange();
		} else {
			LineOmmMapper<IOmmObject> lineMapper = new LineOmmMapper<IOmmObject>();
			lineMapper.setTargetType((Class<IOmmObject>) headerType);
			lineMapper.setDelimiter(delimiter);
			headerLineMapper = (LineMapper<T>) lineMapper;
		}
	}

	/**
	 * bodyMaxRange is the fixed record length. A non-null bodyItemMapper is what makes
	 * doReadInternal and jumpToItem read bytes instead of lines.
	 */
	@SuppressWarnings("unchecked")
	public void setBodyTargetType(Class<? extends IOmmObject> bodyType) {
		if (isFixed) {
			ItemOmmMapper<IOmmObject> itemMapper = new ItemOmmMapper<IOmmObject>();
			itemMapper.setTargetType((Class<IOmmObject>) bodyType);
			bodyItemMapper = (ItemMapper<T>) itemMapper;
			bodyMaxRange = itemMapper.getMaxRange();
		} else {
			LineOmmMapper<IOmmObject> lineMapper = new LineOmmMapper<IOmmObject>();
			lineMapper.setTargetType((Class<IOmmObject>) bodyType);
			lineMapper.setDelimiter(delimiter);
			bodyLineMapper = (LineMapper<T>) lineMapper;
		}
	}

	/**
	 * footerMaxRange is the footer record length and also part of the bytes doOpen subtracts from
	 * the readable length. Zero means no footer is read after the body ends.
	 */
	@SuppressWarnings("unchecked")
	public void setFooterTargetType(Class<? extends IOmmObject> footerType) {
		if (isFixed) {
			ItemOmmMapper<IOmmObject> itemMapper = new ItemOmmMapper<IOmmObject>();
			itemMapper.setTargetType((Class<IOmmObject>) footerType);
			footerItemMapper = (ItemMapper<T>) itemMapper;
			footerMaxRange = itemMapper.getMaxRange();
		} else {
			LineOmmMapper<IOmmObject> lineMapper = new LineOmmMapper<IOmmObject>();
			lineMapper.setTargetType((Class<IOmmObject>) footerType);
			lineMapper.setDelimiter(delimiter);
			footerLineMapper = (LineMapper<T>) lineMapper;
		}
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	/**
	 * Nothing is validated here; all configuration checks happen in doOpen once the resource is
	 * known.
	 */
	public void afterPropertiesSet() throws Exception {
	}

	private boolean isFixed = true;
	private boolean isDelimited = true;
	public static final String DEFAULT_CHARSET = Charset.defaultCharset().name();
	private String encoding = DEFAULT_CHARSET;
	private boolean strict = true;
	private int headerLine;
	private int footerLine;
	private ItemMapper<T> headerItemMapper;
	private int headerMaxRange;
	private ItemMapper<T> bodyItemMapper;
	private int bodyMaxRange;
	private ItemMapper<T> footerItemMapper;
	private int footerMaxRange;
	private Resource resource;
	private BufferedReader reader;
	private LineMapper<T> headerLineMapper;
	private LineMapper<T> bodyLineMapper;
	private LineMapper<T> footerLineMapper;
	private String delimiter;
	private BufferedReaderFactory bufferedReaderFactory = new DefaultBufferedReaderFactory();
	private BufferedInputStream inStream;
	private GzipFileItemReaderStream gstream;
	private boolean compressed;
	/**
	 * Decompressed bytes consumed so far, separators included; compared with isize to spot where
	 * the footer starts.
	 */
	private long uncompressedLen;
	private long compressedRead;
	/**
	 * Uncompressed size from the gzip trailer. By the gzip format this is the length modulo 2^32,
	 * hence the 32-bit masks in readItemSource.
	 */
	private long isize;

	/**
	 * In fixed mode, bytes left before the footer. Every record and separator byte read is
	 * subtracted from it, header and footer reads included.
	 */
	private long toReadLen = 0;
	private long totalReadLen = 0;
	/**
	 * Set when a record or separator read hits end of stream; from then on readItemSource returns
	 * null.
	 */
	private boolean EOF = false;
	/**
	 * In fixed mode this counts body records only. In line mode it counts every physical line
	 * read, comment and continuation lines included, and is compared with totalFileLine.
	 */
	private int lineCount = 0;
	private int currentHeaderCount = 0;
	/**
	 * Once set, body reads return null without touching the stream, so only footer reads continue.
	 */
	private boolean isFooter = false;
	private long totalFileLine = 0L;

	private boolean jumpToItems = false;
	private boolean isLineCheck = false;

	/**
	 * True while a read processor exists for this open; doRead uses it to choose between the queue
	 * and direct reading.
	 */
	private boolean astarted;
	/**
	 * Set by whichever thread is about to wait, so that the other thread notifies after changing
	 * the queue. Both threads share this one flag.
	 */
	private volatile boolean awaited;
	private Thread readThread;
	/**
	 * True before doOpen finishes, after end of data, after a line read error and after close; it
	 * ends the processor loop.
	 */
	private boolean noInput = false;
	private volatile Object queueMonitor = new Object();
	private int queueSize = AsynchronousFlatFileItemReader.DEFAULT_QUEUE_SIZE;
	/**
	 * Touched only inside synchronized(queueMonitor) blocks, except for the clear in doClose,
	 * which runs after the processor thread has been joined.
	 */
	private final LinkedList<ItemHolder<T>> items = new LinkedList<ItemHolder<T>>();

	private RecordSeparatorPolicy recordSeparatorPolicy;

	/** Comments Prefixes */
	private String[] comments = new String[] { "#" };

	/**
	 * READ_COUNT_MAX 와 비교하여 READ_COUNT가 작으면 jumpToItems설정하여 일단 첫 read처리되게 변경
	 */
	@Override
	public void open(ExecutionContext executionContext) throws ItemStreamException {
		// With no saved maximum, any saved count counts as below it.
		int maxItemCount = Integer.MAX_VALUE;
		ExecutionContextUserSupport ecSupport = getExecutionContextUserSupport();

		if (executionContext.containsKey(ecSupport.getKey(READ_COUNT_MAX))) {
			maxItemCount = executionContext.getInt(ecSupport.getKey(READ_COUNT_MAX));
		}

		// Uses the same keys and comparison as the Spring Batch base class uses before it calls
		// jumpToItem, so jumpToItems marks that a skip follows doOpen.
		if (executionContext.containsKey(ecSupport.getKey(READ_COUNT))) {
			int itemCount = executionContext.getInt(ecSupport.getKey(READ_COUNT));
			if (itemCount < maxItemCount) {
				jumpToItems = true;
			}
		}

		// super.open calls doOpen and then, on restart, jumpToItem. The flag must be set before
		// that call so doOpen does not start the processor before the skip.
		super.open(executionContext);
	}

	/**
	 * BufferFactory 적용 - unzip, unmarshal(itemMapper)의 경우는 BufferedInputStream으로 진행 <br>
	 * - 1회 Open시 readProcesser 기동 <br> - InputStream : IFM <br> -
	 * Reader(LineNumberReader) : LFM <br>
	 */
	@Override
	protected void doOpen() throws Exception {
		Assert.notNull(resource, "Input resource must be set");
		// Fixed-length reading needs a byte stream. The gzip branch below casts to
		// CompressedBufferedReaderFactory, so that factory must also pass this check.
		Assert.state((bodyItemMapper == null ? true : bufferedReaderFactory instanceof BufferedInputStreamFactory),
				"bufferedReaderFactory must be a BufferedInputStreamFactory in using bodyItemMapper");

		// Stays true until set-up succeeds. An early return for a missing or unreadable resource
		// in non-strict mode therefore leaves doRead returning null at once.
		noInput = true;
		if (!resource.exists()) {
			if (strict) {
				throw new IllegalStateException("Input resource must exist (reader is in 'strict' mode): " + resource);
			}
			logger.warn("Input resource does not exist [{}].", resource.getDescription());
			return;
		}
		if (!resource.isReadable()) {
			if (strict) {
				throw new IllegalStateException(
						"Input resource must be readable (reader is in 'strict' mode): " + resource);
			}
			logger.warn("Input resource is not readable [{}].", resource.getDescription());
			return;
		}

		/** fixed type인 경우 conf설정 체크 */
		if (isFixed) {
			// The checks form one else-if chain, so only the first broken rule is reported. Header
			// or footer count and target type must be set together or not at all, and a body type
			// is always required.
			if (headerLine != 0 && headerItemMapper == null) {
				logger.error("Header Target Type is not set.");
				throw new IllegalArgumentException("Header Target Type is not set.");
			} else if (headerLine == 0 && headerItemMapper != null) {
				logger.error("Header Line is not set.");
				throw new IllegalArgumentException("Header Line is not set.");
			} else if (bodyItemMapper == null) {
				logger.error("Body Target Type is not set.");
				throw new IllegalArgumentException("Body Target Type is not set.");
			} else if (footerLine != 0 && footerItemMapper == null) {
				logger.error("Footer Target Type is not set.");
				throw new IllegalArgumentException("Footer Target Type is not set.");
			} else if (footerLine == 0 && footerItemMapper != null) {
				logger.error("Footer Line is not set.");
				throw new IllegalArgumentException("Footer Line is not set.");
			}
		}

		/** delimited type인 경우 conf설정 체크 */
		if (isDelimited) {
			// Reached whenever isDelimited is true, even when the fixed checks have already
			// passed.
			if (headerLine != 0 && headerLineMapper == null) {
				logger.error("Header Target Type is not set.");
				throw new IllegalArgumentException("Header Target Type is not set.");
			} else if (headerLine == 0 && headerLineMapper != null) {
				logger.error("Header Line is not set.");
				throw new IllegalArgumentException("Header Line is not set.");
			} else if (bodyLineMapper == null) {
				logger.error("Body Target Type is not set.");
				throw new IllegalArgumentException("Body Target Type is not set.");
			} else if (footerLine != 0 && footerLineMapper == null) {
				logger.error("Footer Target Type is not set.");
				throw new IllegalArgumentException("Footer Target Type is not set.");
			} else if (footerLine == 0 && footerLineMapper != null) {
				logger.error("Footer Line is not set.");
				throw new IllegalArgumentException("Footer Line is not set.");
			}
		}

		// Encoding is pushed into the mappers here rather than in the setters, so setEncoding can
		// be called in any order; the delimiter is reapplied for the same reason. The cast holds
		// for line mappers built by the target type setters.
		for (ItemMapper<T> m : Arrays.asList(headerItemMapper, bodyItemMapper, footerItemMapper)) if (m != null) m.setEncoding(encoding);
		for (LineMapper<T> m : Arrays.asList(headerLineMapper, bodyLineMapper, footerLineMapper)) if (m != null) { ((LineOmmMapper<T>) m).setEncoding(encoding); if (delimiter != null) ((LineOmmMapper<T>) m).setDelimiter(delimiter); }

		/** isFixed일 경우 총 읽을 길이 구하기 */
		if (isFixed) {
			// getFile requires a file-backed resource. When gzip is used, this length is the
			// compressed size.
			toReadLen = resource.getFile().length();
			logger.debug("file total ReadLen : {}", toReadLen);
			if (bufferedReaderFactory instanceof CompressedBufferedReaderFactory) {
				compressed = true;
				// The last four bytes of a gzip file hold the uncompressed size, so a throwaway
				// stream skips to them before the real gzip stream is opened.
				long skipOffset = toReadLen - 4;
				InputStream chStream = null;
				try {
					chStream = new DataInputStream(resource.getInputStream());
					chStream.skip(skipOffset);
					isize = readUncompressedSize(chStream);
					chStream.close();
					chStream = null;
					// Opened after the trailer read, so it starts at the beginning of the file.
					gstream = ((CompressedBufferedReaderFactory) bufferedReaderFactory).createGzipStream(resource);
				} finally {
					if (chStream != null)
						chStream.close();
				}
			} else {
				inStream = ((BufferedInputStreamFactory) bufferedReaderFactory).create(resource);
			}
		}

		/** isDelimited일 경우 총 읽을 라인수 구하기 */
		if (isDelimited) {
			// reader does the actual reading. A second reader, closed right after, only counts
			// lines, which leaves reader at the start of the file.
			reader = bufferedReaderFactory.create(resource, encoding);

			LineNumberReader lineNumberReader = new LineNumberReader(bufferedReaderFactory.create(resource, encoding));
			while (lineNumberReader.readLine() != null); // counts a last line without a line separator too
			totalFileLine = lineNumberReader.getLineNumber();
			logger.debug("file total line : {}", totalFileLine);
			lineNumberReader.close();
		}

		/** footer Count 끝과 라인구분자를 뺀값으로 처리한다. */
		/** 주의 : 마지막 라인에 라인구분자가 붙어있으면 라인구분자도 구하여 동일 처리함 */
		if (footerItemMapper != null && footerLine != 0 && footerMaxRange != 0) {
			// Example: a 50-byte header record, nine 100-byte body records and a footer of 48
			// bytes plus a 2-byte separator make 1000 bytes, so toReadLen becomes 1000 - (48 + 2)
			// = 950 and drops to 0 after the body. Without the final separator, 998 gives 948 and
			// ends at -2; both values are at most the separator length, so the next body read
			// returns null.
			toReadLen = toReadLen - (footerMaxRange * footerLine + footerLine * lineSeparatorB.length);
		}

		/** 모두 다 읽었는가 start Flag */
		noInput = false;

		/** READ_COUNT_MAX가 현재 read count보다 크면 skip 처리 */
		/** 그렇지 않으면 readProcesser 동작 */
		if (!jumpToItems) {
			// With a skip pending, jumpToItem starts the processor after skipping, so skipping and
			// the processor never read the stream together.
			startReadProcessor();
		}
	}

	/**
	 * readProcessor가 기동되지 않았으면 직접 읽고, 기동되었으면 readProcessor가 채운 queue에서 item을
	 * 꺼낸다.
	 */
	@Override
	protected T doRead() throws Exception {
		// Before a processor exists, because the queue size is one or less or a skip is not yet
		// done, items come straight from doReadInternal on the caller's thread.
		if (!astarted) {
			return doReadInternal();
		} else if (noInput) {
			return null;
		} else {
			synchronized (queueMonitor) {
				ItemHolder<T> itemHolder = null;
				// Waits while the queue is empty, and also while it holds a single real item. That
				// item cannot be handed out until the processor appends the next entry, because
				// only then does the processor know whether to mark it as last. Error and end
				// entries carry no item and pass at once.
				while (items.size() == 0
						|| (items.size() == 1 && (itemHolder = items.peekFirst()) != null && itemHolder.item != null)) {
					awaited = true;
					queueMonitor.wait();
				}

				itemHolder = items.pollFirst();
				try {
					if (itemHolder == null) {
						noInput = true;
						return null;
					}
					// Errors caught on the processor thread are rethrown here, in queue order, on
					// the caller's read. Checked exceptions are wrapped, keeping their message.
					if (itemHolder.getThrowable() != null) {
						if (itemHolder.getThrowable() instanceof FlatFileParseException) {
							throw (FlatFileParseException) itemHolder.getThrowable();
						} else if (itemHolder.getThrowable() instanceof RuntimeException) {
							throw (RuntimeException) itemHolder.getThrowable();
						} else if (itemHolder.getThrowable() instanceof Error) {
							throw (Error) itemHolder.getThrowable();
						} else {
							throw new Exception(itemHolder.getThrowable().getMessage(), itemHolder.getThrowable());
						}
					}
					// An entry with neither item nor error means end of data. noInput then makes
					// later calls return null and lets the processor loop end.
					if (itemHolder.getItem() == null) {
						noInput = true;
						return null;
					}
					return itemHolder.getItem();
				} finally {
					// Wakes a processor waiting on a full queue, now that one entry has been
					// removed.
					if (awaited) {
						queueMonitor.notify();
						awaited = false;
					}
				}
			}
		}
	}

	/**
	 * In fixed mode this returns header records until headerLine have been read, then body
	 * records, then one footer record per call once body reads return null; it returns null when
	 * nothing is left. In line mode the record kind follows the line position. It runs on either
	 * the processor thread or the caller's thread.
	 */
	protected T doReadInternal() throws Exception {
		if (noInput) {
			return null;
		}
		T item = null;

		if (bodyItemMapper != null) {
			byte[] itemSource = null;
			// A missing header is an error rather than end of data, since the header count is
			// fixed by configuration.
			if (currentHeaderCount < headerLine) {
				currentHeaderCount++;
				itemSource = readItemSource(headerMaxRange, true);
				if (itemSource == null) {
					logger.error("header read data is null or empty");
					throw new ItemStreamException("read insufficient data line from resource.");
				} else {
					item = headerItemMapper.mapItemSource(itemSource, lineCount);
				}
			} else {
				itemSource = readItemSource(bodyMaxRange, false);
				if (itemSource != null) {
					item = bodyItemMapper.mapItemSource(itemSource, lineCount);
				} else if (footerMaxRange > 0) {
					itemSource = readItemSource(footerMaxRange, true);
					if (itemSource != null) {
						item = footerItemMapper.mapItemSource(itemSource, lineCount);
					}
				}
			}
		} else {
			String line = readLine();

			if (line == null) {
				return null;
			}

			try {
				if (currentHeaderCount < headerLine) {
					currentHeaderCount++;
					item = headerLineMapper.mapLine(line, lineCount);
				} else if (lineCount + footerLine <= totalFileLine) {
					item = bodyLineMapper.mapLine(line, lineCount);
				} else {
					item = footerLineMapper.mapLine(line, lineCount);
				}
			} catch (Exception ex) {
				// Any mapper failure is reported with the raw line and its physical line number.
				throw new FlatFileParseException(
						"Parsing error at line: " + lineCount + " in resource=[" + resource.getDescription()
								+ "], input=[" + line + "]",
						ex, line, lineCount);
			}
		}
		return item;
	}

	/**
	 * Close the {@link BufferedReader}.
	 */
	@Override
	protected void doClose() throws Exception {
		// stop the read processor before its streams close; a reopen starts it again on an empty queue
		synchronized (queueMonitor) {
			noInput = true;
			// notifyAll wakes a processor waiting on a full queue; it then sees noInput and leaves
			// its loop, so join can return.
			queueMonitor.notifyAll();
		}
		if (readThread != null) {
			readThread.join();
		}
		items.clear();
		// Reset so a reopen starts from the first record; doOpen recomputes toReadLen and noInput.
		astarted = EOF = isFooter = jumpToItems = false;
		uncompressedLen = compressedRead = 0;
		lineCount = currentHeaderCount = 0;
		if (inStream != null) {
			inStream.close();
		}
		if (gstream != null) {
			gstream.close();
		}
		if (reader != null) {
			reader.close();
		}
	}

	/***************************************************************************
	 * Private Methods
	 **************************************************************************/

	/**
	 * <pre>
	 * 1. 개요 : readItemSource
	 * 2. 처리내용 : item read (EOF, Comment, isLineCheck 포함)
	 * </pre>
	 *
	 * @param readRange
	 * @return
	 */
	private byte[] readItemSource(int readRange, boolean isHeaderOrFooter) {
		// Reads one fixed-length record of readRange bytes plus its separator. isHeaderOrFooter
		// exempts the read from the body-end checks and from lineCount, and null is returned at
		// end of data or once the body part is over.
		if (inStream == null && gstream == null) {
			throw new ReaderNotOpenException("Reader must be open before it can be read.");
		}

		// Ranges come from the mappers' max ranges. A header or footer range stays 0 when no
		// target type was set for that kind.
		if (readRange <= 0) {
			throw new UnexpectedInputException("readRange from ItemMapper is smaller than 0.");
		}

		byte[] itemSource = new byte[readRange];

		try {
			// The loop would repeat for comment records, but isComment(byte[]) returns false, so
			// each call reads one record.
			do {
				if (EOF) {
					return null;
				}

				if (compressed) {
					/**
					 * footer 한 길이 +footer만큼 라인구분자길이 더한 uncompressed 길이가 isize와
					 * 동일하고 readLen이 bodyRange보다 작으면 footer
					 */
					if (!isHeaderOrFooter && footerMaxRange > 0
							&& (isize == (uncompressedLen + (footerMaxRange * footerLine) & 0xffffffffL)
									|| isize == (uncompressedLen
											+ ((footerMaxRange + lineSeparatorB.length) * footerLine) & 0xffffffffL))
							&& (toReadLen - compressedRead < footerMaxRange)) {
						// The footer is found before reading. isize, modulo 2^32, must equal the
						// bytes consumed so far plus footerLine footers with or without
						// separators, and fewer than footerMaxRange compressed bytes may remain.
						// Example: footerMaxRange 48, footerLine 1, separator "\r\n", 1000 bytes
						// consumed and isize 1050 match the with-separator form.
						isFooter = true;
						return null;
					}

					if (!isHeaderOrFooter && isFooter) {
						return null;
					}

					int readLen = gstream.read(itemSource, 0, readRange);

					/** EOF */
					if (readLen == -1) {
						EOF = true;
						return null;
					}

					// A short read means a truncated record and is treated as an error, not as end
					// of data.
					if (readLen != readRange) {
						throw new ItemStreamException("read insufficient data line from resource.");
					}

					// Counts record bytes here and separator bytes below, matching what isize
					// measures.
					uncompressedLen += readLen;

					// Reads up to the separator's length, counting matching bytes. A non-matching
					// byte ends the loop and is not put back, so records are expected to be
					// followed by the full separator; a -1 marks end of file for the next call.
					int readLineSepCount = 0;
					for (int i = 0; i < lineSeparatorB.length; i++) {
						int ch = gstream.read();
						if (lineSeparatorB[i] == (byte) ch) {
							readLineSepCount++;
							uncompressedLen += 1;
							continue;
						}

						if (ch == -1) {
							EOF = true;
						}
						break;
					}

					// Adds what the gzip stream reports as compressed bytes read; the footer test
					// compares this total with toReadLen.
					compressedRead = compressedRead + gstream.getCompressedRead();
					if (!isHeaderOrFooter)
						lineCount++;

					/** isLineCheck true이면 라인구분자 길이검증 */
					if (isLineCheck && lineSeparatorB.length > 0 && readLineSepCount != lineSeparatorB.length
							&& lineCount > 0 && !EOF) {
						// Header records read before any body record skip this check, because
						// lineCount is still 0. A missing separator at end of file is allowed.
						throw new ItemStreamException("Invalid line separator character. Line number : " + lineCount);
					}
				} else {

					// toReadLen already excludes footer bytes, so the body ends when at most a
					// separator's worth remains. This allowance covers a final record without a
					// trailing separator, as in the doOpen example.
					if (!isHeaderOrFooter && toReadLen <= lineSeparatorB.length)
						return null;

					int readLen = inStream.read(itemSource, 0, readRange);
					/** EOF */
					if (readLen == -1) {
						EOF = true;
						return null;
					}

					if (readLen != readRange) {
						String line = "";
						try {
							// Decoded only for the log message, falling back to the platform
							// charset if the configured one is unknown.
							line = new String(itemSource, encoding);
						} catch (UnsupportedEncodingException ue) {
							line = new String(itemSource);
						}
						logger.error("readLen=[{}] readRange=[{}] line=[{}] isHeaderOrFooter=[{}]", readLen, readRange,
								line, isHeaderOrFooter);
						throw new ItemStreamException("read insufficient data line from resource.");
					}

					toReadLen -= readLen;
					totalReadLen += readLen;

					int readLineSepCount = 0;
					for (int i = 0; i < lineSeparatorB.length; i++) {
						int ch = inStream.read();
						if (lineSeparatorB[i] == (byte) ch) {
							readLineSepCount++;
							toReadLen -= 1;
							totalReadLen += 1;
							continue;
						}

						if (ch == -1) {
							EOF = true;
						}
						break;
					}

					if (!isHeaderOrFooter)
						lineCount++;

					/** isLineCheck true이면 라인구분자 길이검증 */
					if (isLineCheck && lineSeparatorB.length > 0 && readLineSepCount != lineSeparatorB.length
							&& lineCount > 0 && !EOF) {
						throw new ItemStreamException("Invalid line separator character. Line number : " + lineCount);
					}
				}
			} while (isComment(itemSource)); // comment 처리 내용 먼저 체크하여
												// ItemSource넘긴다.

			return itemSource;
		} catch (IOException e) {
			// The partly filled buffer is attached to the exception as text to help diagnosis.
			String line = "";
			try {
				line = new String(itemSource, encoding);
			} catch (UnsupportedEncodingException ue) {
				line = new String(itemSource);
			}
			throw new NonTransientFlatFileException("Unable to read from resource: [" + resource + "]", e, line,
					lineCount);
		}
	}

	/**
	 * Assembles the four trailer bytes little-endian, as the gzip format stores them. Example:
	 * 0x10 0x27 0x00 0x00 gives 0x2710 = 10000.
	 */
	private long readUncompressedSize(InputStream in) throws IOException {
		long byte0 = in.read();
		long byte1 = in.read();
		long byte2 = in.read();
		long byte3 = in.read();
		return ((byte3 << 24) | (byte2 << 16) | (byte1 << 8) | byte0);
	}

	/**
	 * 
	 * <pre>
	 * 1. 개요 : isComment
	 * 2. 처리내용 : byte 단위 read에는 comment 처리를 하지 않으므로 항상 false
	 * </pre>
	 *
	 * @param itemSource
	 * @return
	 */
	private boolean isComment(byte[] itemSource) {
		return false;
	}

	/**
	 * Tests the line against each prefix in comments, "#" by default. Only line-mode reading uses
	 * this.
	 */
	private boolean isComment(String line) {
		for (String prefix : comments) {
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * <pre>
	 * 1. 개요 : reader로부터 line val를 처리한다.
	 * 2. 처리내용 : 
	 * </pre>
	 *
	 * @return val
	 */
	private String readLine() {
		if (reader == null) {
			throw new ReaderNotOpenException("Reader must be open before it can be read.");
		}

		String line = null;

		try {

			line = reader.readLine();
			if (line == null) {
				return null;
			}
			// Every physical line is counted, skipped comments included, so lineCount stays
			// comparable with totalFileLine.
			lineCount++;

			while (isComment(line)) {
				line = reader.readLine();
				if (line == null) {
					return null;
				}
				lineCount++;
			}

			if (recordSeparatorPolicy != null) {
				line = applyRecordSeparatorPolicy(line);
			}

			return line;
		}

		catch (IOException e) {
			// After a read failure, noInput makes later reads return null.
			noInput = true;
			throw new NonTransientFlatFileException("Unable to read from resource: [" + resource + "]", e, line,
					lineCount);
		}
	}

	/**
	 * Apply the {@link RecordSeparatorPolicy} to the current line (if
	 * provided). If the line is not at an end point according to the policy,
	 * then more input is fetched from the reader.
	 * 
	 * @param line
	 *            the current line read in from the input resource
	 * @throws IOException
	 *             if there is an error reading from the resource
	 */
	private String applyRecordSeparatorPolicy(String line) throws IOException {

		// While the policy reports the record as incomplete, the next line is appended to the
		// preprocessed record and lineCount grows, so one item can span several lines. Running out
		// of input with text pending is an error; a blank pending record just ends the loop.
		String record = line;

		while (line != null && !recordSeparatorPolicy.isEndOfRecord(record)) {
			line = reader.readLine();
			if (line != null) {
				lineCount++;
				record = recordSeparatorPolicy.preProcess(record) + line;
			} else {
				if (StringUtils.hasText(record)) {
					// A record was started but it wasn't finished before the
					// file ran out
					throw new FlatFileParseException("Unexpected end of file before record complete", record, lineCount);
				} else {
					// Record has no text but it might have line endings...
					break;
				}
			}
		}

		return recordSeparatorPolicy.postProcess(record);
	}

	/**
	 * astarted stays true until doClose, so there is at most one processor per open.
	 */
	private void startReadProcessor() {
		if (astarted || queueSize <= 1) { // the read processor needs a queue of two or more; below that doRead reads itself
			return;
		}

		(readThread = NamedExecutors.namedPrivilegedThreadFactory("readProcessor").newThread(new Runnable() {
			// Set when waiting is interrupted or a PatternMatchingItemNotFoundException is caught;
			// the thread then returns without reading further.
			boolean interrupted = false;

			@Override
			public void run() {
				if (interrupted)
					return;

				// A queue of one would deadlock: the processor would wait on a full queue while
				// doRead waits for a second entry.
				while (!noInput && queueSize > 1) {
					synchronized (queueMonitor) {
						// After waking, the processor reads one entry without rechecking the size,
						// since doRead notifies only after removing an entry.
						if (items.size() >= queueSize && !noInput) {
							try {
								awaited = true;
								queueMonitor.wait();
							} catch (InterruptedException e) {
								logger.warn("read buffer waiting interrupted.", e);
								interrupted = true;
							}
						}
					}

					if (interrupted)
						return;

					T item = null;
					Throwable throwable = null;
					try {
						// Every outcome, whether item, null or error, is queued, so doRead sees
						// them in read order.
						item = doReadInternal();
					} catch (Throwable e) {
						throwable = e;
						if (throwable instanceof PatternMatchingItemNotFoundException) {
							interrupted = true;
						}
					} finally {
						synchronized (queueMonitor) {
							// Each item is first marked as not last. Failures of set are ignored,
							// so items without that field still pass.
							if (item instanceof IOmmObject) {
								try {
									((IOmmObject) item).set("_IS_LAST_READER_ITEM_", false);
								} catch (Throwable xe) {
								}
							}

							T lastItem = null;
							// When an entry without an item arrives, the newest queued real item
							// is marked as last; this is why doRead holds back a lone item.
							if (item == null && items.size() > 0 && (lastItem = items.getLast().getItem()) != null
									&& lastItem instanceof IOmmObject) {
								try {
									((IOmmObject) lastItem).set("_IS_LAST_READER_ITEM_", true);
								} catch (Throwable xe) {
								}
							}

							items.addLast(new ItemHolder<T>(item, throwable));
							// Wakes doRead if it was waiting for an entry.
							if (awaited) {
								queueMonitor.notify();
								awaited = false;
							}
						}
					}
				}
			}
		})).start();

		astarted = true;
	}

	/**
	 * Skips itemIndex items on restart by reading and discarding them, in the same header, body,
	 * footer order as doReadInternal. Example: with headerLine 1 and itemIndex 4, one header and
	 * three bodies are skipped.
	 */
	protected void jumpToItem(int itemIndex) throws Exception {
		if (bodyItemMapper != null) {

			for (int i = 0; i < itemIndex; i++) {
				if (i < headerLine) {
					currentHeaderCount++;
					readItemSource(headerMaxRange, true);
				} else {
					byte[] readData = readItemSource(bodyMaxRange, false);
					if (readData == null) {
						// When bodies run out, the skip goes on through footers. Running out
						// entirely is allowed only on the last skipped index.
						readData = readItemSource(footerMaxRange, true);
						if (readData == null && i != itemIndex - 1)
							throw new ItemStreamException(
									"can not jumpToIndex to previous read count [" + itemIndex + "].");
					}
				}
			}
		} else if (bodyLineMapper != null) {
			for (int i = 0; i < itemIndex; i++) {
				if (i < headerLine) {
					currentHeaderCount++;
				}
				// Each readLine skips comments and joins continued lines, so one iteration skips
				// one item.
				readLine();
			}
		}

		// The processor starts here because doOpen deferred it for the skip.
		if (jumpToItems) {
			logger.debug("startReadProcessor............................................................");
			startReadProcessor();
		}
	}

	@Override
	public void update(ExecutionContext executionContext) throws ItemStreamException {
		// Only the base class count is saved; on restart it reaches jumpToItem as the number of
		// items to skip.
		super.update(executionContext);
	}

	/**
	 * Pairs a queued item with the error thrown while reading it. A null item with no error marks
	 * end of data, and doRead reads the item field directly in its wait test.
	 */
	class ItemHolder<I> {
		I item;
		private Throwable throwable;

		public ItemHolder(I item, Throwable throwable) {
			this.item = item;
			this.throwable = throwable;
		}

		public I getItem() {
			return item;
		}

		public Throwable getThrowable() {
			return throwable;
		}

		public String toString() {
			return "ItemHolder [item=" + item + ", throwable=" + throwable + "]";
		}
	}
}
