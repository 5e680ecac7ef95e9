package bxm.batch.item.file;

import bxm.batch.item.file.mapping.LineOmmMapper;
import bxm.common.util.concurrent.NamedExecutors;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.root.IOmmObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ReaderNotOpenException;
import org.springframework.batch.item.UnexpectedInputException;
import org.springframework.batch.item.file.BufferedReaderFactory;
import org.springframework.batch.item.file.FlatFileParseException;
import org.springframework.batch.item.file.LineCallbackHandler;
import org.springframework.batch.item.file.LineMapper;
import org.springframework.batch.item.file.NonTransientFlatFileException;
import org.springframework.batch.item.file.ResourceAwareItemReaderItemStream;
import org.springframework.batch.item.file.separator.RecordSeparatorPolicy;
import org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader;
import org.springframework.batch.item.util.ExecutionContextUserSupport;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 별도의 읽기 스레드로 파일의 레코드를 미리 읽어 큐에 쌓아두고 아이템으로 돌려주는 ItemReader 입니다.<br>
 * 라인 단위 파일은 {@link LineMapper}를 이용하여 아이템으로 매핑됩니다.<br>
 * <br>
 * 한글문자를 포함하는 파일을 올바르게 처리하기 위해서는 인코딩 설정이 필요합니다.<br>
 * 라인 단위 파일에서는 {@link #setLineMapper(LineMapper lineMapper)} lineMapper 가 필요합니다.<br>
 * 고정길이 파일에서는 {@link #setItemMapper(ItemMapper itemMapper)} itemMapper 가 필요합니다.<br>
 *
 * 이 클래스는 {@link ResourceAwareItemReaderItemStream}을 구현하고 있기 때문에
 * {@link org.springframework.batch.item.file.MultiResourceItemReader}
 * 의 {@link org.springframework.batch.item.file.MultiResourceItemReader#setDelegate(ResourceAwareItemReaderItemStream delegate)}에
 * 전달할 수 있습니다. <br>
 */
public class AsynchronousFlatFileItemReader<T> extends AbstractItemCountingItemStreamItemReader<T> implements ResourceAwareItemReaderItemStream<T>, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(AsynchronousFlatFileItemReader.class);

	public static final int DEFAULT_QUEUE_SIZE = 20;

	private static final String READ_COUNT = "read.count";
	private static final String READ_COUNT_MAX = "read.count.max";

	private static final String DEFAULT_LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * 시스템의 기본 문자 인코딩인 Charset.defaultCharset().name()이 사용됩니다.<br>
	 */
	public static final String DEFAULT_CHARSET = Charset.defaultCharset().name();

	private String lineSeparator = DEFAULT_LINE_SEPARATOR;
	private byte[] lineSeparatorB = DEFAULT_LINE_SEPARATOR.getBytes(); // Line separator byte[]

	private RecordSeparatorPolicy recordSeparatorPolicy;
	private Resource resource;
	private BufferedReader reader;
	private BufferedInputStream inStream;

	private boolean compressed; // gz파일 여부..
	private long isize; // size of input data mod 2^32
	private long uncompressedLen; // gz파일의 readLen..
	private long compressedRead; // 전체 gz파일의 readLen..
	private GzipFileItemReaderStream gstream;

	private int lineCount = 0; // line 숫자 처리를 위한 변수..

	private int queueSize = DEFAULT_QUEUE_SIZE; // reader thread 속도가 빨라 queue쌓이는 문제 처리..
	private boolean astarted;
	private volatile boolean awaited;
	private Thread readThread;

	private String[] comments = new String[] { "#" }; // Default to hash in Unix
	private boolean noInput = false; // resources exists..?
	private boolean jumpToItems = false; // Job Step 재시작시 read Count값을 이용하여 item을 건너뛰는 flag..

	private String encoding = DEFAULT_CHARSET;
	private LineMapper<T> lineMapper;
	private ItemMapper<T> itemMapper;
	private List<PatternMatchingItemMapper<?>> patternItemMapper;
	private boolean EOF = false;
	private int linesToSkip = 0;
	private LineCallbackHandler skippedLinesCallback;
	private boolean strict = true;
	private long toReadLen; // 남은 읽기 바이트 수

	private int maxRange;

	private boolean isLineCheck = false; // 라인 구분자 검사 여부

	// 헤더/푸터 처리
	private HeaderItemProcessor headerItemProcessor;
	private Class<? extends IOmmObject> headerType;
	private int headerRange;
	private FooterItemProcessor footerItemProcessor;
	private Class<? extends IOmmObject> footerType;
	private int footerRange;

	private BufferedReaderFactory bufferedReaderFactory = new DefaultBufferedReaderFactory();
	private final LinkedList<ItemHolder<T>> items = new LinkedList<ItemHolder<T>>();
	private IOmmObject footerItem;
	private volatile Object queueMonitor = new Object();
	private int count = 0;

	private boolean isFileSplit = false;

	private Integer startPoint;
	private Integer endPoint;

	/**
	 * Creates a new instance of {@link AsynchronousFlatFileItemReader}.
	 */
	public AsynchronousFlatFileItemReader() {
		setName(ClassUtils.getShortName(AsynchronousFlatFileItemReader.class));
	}

	/**
	 * Creates a new instance of {@link AsynchronousFlatFileItemReader}.
	 */
	public AsynchronousFlatFileItemReader(String name) {
		this.setName(name);
	}

	/**
	 * Setter for parameter strict. In strict mode the reader will throw an
	 * exception on {@link #open(org.springframework.batch.item.ExecutionContext)}
	 * if the input resource does not exist.
	 *
	 * @param strict true by default
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * Public setter for the {@link LineCallbackHandler} called when skipped
	 * lines are found. Only used if {@link #setLinesToSkip(int)} is set.
	 *
	 * @param skippedLinesCallback the skippedLinesCallback to set
	 */
	public void setSkippedLinesCallback(LineCallbackHandler skippedLinesCallback) {
		this.skippedLinesCallback = skippedLinesCallback;
	}

	/**
	 * Setter for linesToSkip. Can be used to set the number of lines to be
	 * skipped when reading from a resource, for instance to skip a header.
	 *
	 * @param linesToSkip
	 */
	public void setLinesToSkip(int linesToSkip) {
		this.linesToSkip = linesToSkip;
	}

	/**
	 * Setter for line mapper. This property <em>must</em> be set otherwise only
	 * null objects will be returned from the read method.
	 *
	 * @param lineMapper maps line to item.
	 */
	public void setLineMapper(LineMapper<T> lineMapper) {
		this.lineMapper = lineMapper;
		if (this.lineMapper instanceof LineOmmMapper) {
			((LineOmmMapper)this.lineMapper).setEncoding(encoding);
		}
	}

	/**
	 * Setter for item mapper. This property <em>must</em> be set instead of
	 * {@link LineMapper}  otherwise only null objects will be returned from the read method.
	 *
	 * @param itemMapper maps item.
	 */
	public void setItemMapper(ItemMapper<T> itemMapper) {
		this.itemMapper = itemMapper;
		// maxRange is captured now, so later changes to the mapper's range are not seen.
		this.maxRange = this.itemMapper.getMaxRange();
		this.itemMapper.setEncoding(encoding);
	}

	/**
	 * Setter for PatternItemMappingItemReader. This property <em>must</em> be set instead of
	 * {@link LineMapper} otherwise only null objects will be returned from the read method.
	 * The mappers are sorted by their match length.
	 *
	 * @param patternItemMapper maps line to pattern item.
	 */
	public void setPatternItemMapper(List<PatternMatchingItemMapper<?>> patternItemMapper) {
		// Sorts the caller's list in place, shortest match length first, which is the order
		// readPatternItem tries them.
		Collections.sort(patternItemMapper,  new Comparator<PatternMatchingItemMapper<?>>() {
			@Override
			public int compare(PatternMatchingItemMapper<?> m1, PatternMatchingItemMapper<?> m2) {
				return m1.getMatchLength() - m2.getMatchLength();
			}});
		this.patternItemMapper = patternItemMapper;
	}

	/**
	 * Public setter for the encoding to use when reading strings from the
	 * input. Defaults to {@link #DEFAULT_CHARSET}.
	 *
	 * @param encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Set the factory for creating {@link BufferedReader} instances based on a
	 * {@link Resource}. The default should be fine for most situations, but
	 * some encodings are not supported by the {@link InputStreamReader}.
	 * Specifying a custom factory can also be useful if you want to control the
	 * end of line markers (e.g. if you are going to tokenize later by line).
	 *
	 * @param bufferedReaderFactory the bufferedReaderFactory to set
	 */
	public void setBufferedReaderFactory(BufferedReaderFactory bufferedReaderFactory) {
		this.bufferedReaderFactory = bufferedReaderFactory;
	}

	/**
	 * Setter for comment prefixes. Can be used to ignore header lines as well
	 * by using e.g. the first couple of column names as a prefix.
	 *
	 * @param comments an array of comment line prefixes.
	 */
	public void setComments(String[] comments) {
		// Copied, so later changes to the caller's array have no effect. Comment prefixes only
		// apply to line reading.
		this.comments = new String[comments.length];
		System.arraycopy(comments, 0, this.comments, 0, comments.length);
	}

	/**
	 * A value of 1 or less disables the read processor thread.
	 */
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	@Override
	public void setResource(Resource resource) {
		this.resource = resource;
	}

	/**
	 * Public setter for the lineSeparator. This will be used to override the
	 * default system line separator.
	 *
	 * @param lineSeparator the line separator to set
	 */
	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
		// Converted with the platform default charset, not the encoding property. The byte length
		// drives all remaining-length accounting; for example, "\r\n" counts as 2.
		this.lineSeparatorB = this.lineSeparator.getBytes();
	}

	/**
	 * Line separator check setting
	 * @param isLineCheck
	 */
	public void setLineCheck(boolean isLineCheck) {
		this.isLineCheck = isLineCheck;
	}

	/**
	 * Sets the policy for assembling complete records from a set of lines.
	 * Only used together with a {@link LineMapper}.
	 *
	 * @param recordSeparatorPolicy strategy for assembling complete records
	 * from a set of lines.
	 */
	public void setRecordSeparatorPolicy(RecordSeparatorPolicy recordSeparatorPolicy) {
		this.recordSeparatorPolicy = recordSeparatorPolicy;
	}

	public HeaderItemProcessor getHeaderItemProcessor() {
		return headerItemProcessor;
	}

	/**
	 * Sets the HeaderItemProcessor.<br>
	 * @param headerItemProcessor
	 */
	public void setHeaderItemProcessor(HeaderItemProcessor headerItemProcessor) {
		Assert.notNull(headerItemProcessor);
		this.headerItemProcessor = headerItemProcessor;
	}

	public Class<? extends IOmmObject> getHeaderType() {
		return headerType;
	}

	public void setHeaderType(Class<? extends IOmmObject> headerType) {
		this.headerType = headerType;
	}

	public int getHeaderRange() {
		return headerRange;
	}

	public void setHeaderRange(int headerRange) {
		this.headerRange = headerRange;
	}

	public FooterItemProcessor getFooterItemProcessor() {
		return footerItemProcessor;
	}

	/**
	 * Sets the FooterItemProcessor.<br>
	 * @param footerItemProcessor
	 */
	public void setFooterItemProcessor(FooterItemProcessor footerItemProcessor) {
		Assert.notNull(footerItemProcessor);
		this.footerItemProcessor = footerItemProcessor;
	}

	public Class<? extends IOmmObject> getFooterType() {
		return footerType;
	}

	public void setFooterType(Class<? extends IOmmObject> footerType) {
		this.footerType = footerType;
	}

	public int getFooterRange() {
		return footerRange;
	}

	public void setFooterRange(int footerRange) {
		this.footerRange = footerRange;
	}

	public void setStartPoint(int startPoint) {
		this.startPoint = startPoint;
	}

	public void setEndPoint(int endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * Returns the next item, or null if the end of the input has been reached.
	 * When the read processor thread has been started, the item is taken from its queue,
	 * and an exception recorded by that thread is rethrown here.
	 *
	 * @throws FlatFileParseException if there is a problem parsing the current line.
	 * @throws ReaderNotOpenException if the reader has not been opened.
	 */
	@Override
	protected T doRead() throws Exception {
		// Until open() starts the read processor, including when queueSize is 1 or less, items are
		// read on the caller's thread.
		if (!astarted) return doReadInternal();
		if (noInput) return null;

		synchronized (queueMonitor) {
			ItemHolder<T> itemHolder = null;
			// Wait while the queue is empty, or while it holds only one real item. The sole item
			// stays queued so the read processor can still flag it as the last one when the next
			// read returns null. A holder with a null item (end marker or error) is taken at once.
			while (items.size() == 0 || (items.size() == 1 && (itemHolder = items.peekFirst()) != null && itemHolder.item != null)) {
				awaited = true;
				queueMonitor.wait();
			}

			itemHolder = items.pollFirst();
			try {
				if (itemHolder == null) {
					noInput = true;
					return null;
				}

				// Errors from the read processor come back in their holder and are rethrown here,
				// in the order they were read. Checked throwables are wrapped in Exception.
				if (itemHolder.getThrowable() != null) {
					if (itemHolder.getThrowable() instanceof FlatFileParseException)
						throw (FlatFileParseException)itemHolder.getThrowable();
					else if (itemHolder.getThrowable() instanceof RuntimeException)
						throw (RuntimeException)itemHolder.getThrowable();
					else if (itemHolder.getThrowable() instanceof Error)
						throw (Error)itemHolder.getThrowable();
					else
						throw new Exception(itemHolder.getThrowable().getMessage(), itemHolder.getThrowable());
				}
				else {
					// A holder with neither item nor throwable marks end of input. Setting noInput
					// also ends the read processor's loop and makes later calls return null
					// without waiting.
					if (itemHolder.getItem() == null) {
						noInput = true;
						return null;
					}
					else
						return itemHolder.getItem();
				}
			}
			finally {
				// awaited is set by whichever side is waiting. Only the side that waited is woken,
				// since the consumer waits on an empty queue and the producer on a full one.
				if (awaited) {
					queueMonitor.notify();
					awaited = false;
				}
			}
		}
	}

	/**
	 * Reads one item straight from the stream. Used by the read processor thread, or by doRead
	 * when no thread runs. The mapper order is itemMapper, then lineMapper, then
	 * patternItemMapper.
	 */
	protected T doReadInternal() throws Exception {
		if (noInput)
			return null;

		byte[] itemSource;

		if (itemMapper != null) {			
			// In split mode the reader covers only the byte range startPoint to endPoint, so no
			// footer is read here.
			if (isFileSplit) {
				itemSource = readItemSource(maxRange, false);
				if (itemSource == null) return null;
				try {
					return itemMapper.mapItemSource(itemSource,lineCount);
				} catch (Exception ex) {
					String line = "";
					try {
						line = new String(itemSource, encoding);
					} catch (UnsupportedEncodingException ue) {
						line = new String(itemSource);
					}
					throw new FlatFileParseException("Parsing error at line: " + lineCount + " in resource=[" + resource.getDescription()
						+ "], intput=[" + line + "].", ex, line, lineCount);
				}
			}
			else {			
				itemSource = readItemSource(maxRange, false);

				// 더 읽을 아이템이 없으면 푸터아이템 처리..
				if (itemSource == null) {
					if (footerRange > 0) {
						toReadLen += footerRange; // doOpen has taken the footer off already
						// isHeaderOrFooter=true skips the remaining-length check, because the
						// footer bytes are outside toReadLen. The unmarshalled footer is held
						// until doClose passes it to the footerItemProcessor.
						byte[] footerItemSource = readItemSource(footerRange, true);
						if (footerType != null) {
							footerItem = (IOmmObject)itemMapper.getMarshaller().unmarshal(footerType, footerItemSource, encoding);
						}
					}
					return null;
				}
	
				try {
					return itemMapper.mapItemSource(itemSource, lineCount);
				} catch (Exception ex) {
					String line = "";
					try {
						line = new String(itemSource, encoding);
					} catch (UnsupportedEncodingException ue) {
						line = new String(itemSource);
					}
					throw new FlatFileParseException("Parsing error at line: " + lineCount + " in resource=[" + resource.getDescription()
						+ "], intput=[" + line + "].", ex, line, lineCount);
				}
			}
		}
		else if (lineMapper != null) {
			String line = readLine();
			if (line == null) {
					return null;					
				}
			try {
				return lineMapper.mapLine(line, lineCount);
			} catch (Exception ex) {
				throw new FlatFileParseException("Parsing error at line: " + lineCount + " in resource=[" + resource.getDescription() + "], input=[" + line + "]", ex, line, lineCount);
			}
		}
		else if (patternItemMapper != null) {
			IOmmObject pitem = null;
			try {
				pitem = readPatternItem();
			} catch (PatternMatchingItemNotFoundException ex) {
				throw ex;
			} catch (Exception ex) {
				String line = "";
				throw new FlatFileParseException("Parsing error at line: " + lineCount + " in resource=[" + resource.getDescription() + "], input=[" + line + "]", ex, line, lineCount);				
			}			
			if (pitem != null) {
				return (T)pitem;
			}
			// The footer is read only when the stream has not yet returned -1.
			if (pitem == null && (!EOF)) {
				if (footerRange > 0) {
					toReadLen += footerRange; // doOpen has taken the footer off already
					byte[] footerItemSource = readItemSource(footerRange, true);
					if (footerType != null) {
						IBxmMarshaller marshller = itemMapper != null ? itemMapper.getMarshaller() : patternItemMapper != null && patternItemMapper.size() > 0 ? patternItemMapper.get(0).getItemMapper().getMarshaller() : null;
						footerItem = (IOmmObject)marshller.unmarshal(footerType, footerItemSource, encoding);
					}
				}
				return null;				
			}
		}
		return null;
	}

	/**
	 * Read a line from the underlying line reader and do any post processing
	 * (skipping comments, recovering partial lines and so on).
	 * @return the line or null if at EOF
	 * @throws Exception if there is a problem reading from the line reader
	 */
	private String readLine() {
		if (reader == null) {
			throw new ReaderNotOpenException("Reader must be open before it can be read.");
		}

		String line = null;

		try {
			if (isFileSplit) {	
				// Only a separator or less is left in the slice, so the range is finished.
				if (toReadLen <= lineSeparatorB.length)
					return null;

				line = this.reader.readLine();
				if (line == null)
					return null;

				this.lineCount++;
				// Remaining slice bytes drop by the encoded line plus one separator. For example,
				// "ABC" in a single-byte encoding with "\r\n" removes 3 + 2 = 5. This assumes
				// every line ends with the configured separator.
				this.toReadLen = this.toReadLen - line.getBytes(encoding).length - lineSeparatorB.length;
	
				while (isComment(line)) {
					line = this.reader.readLine();
					if (line == null)
						return null;
					this.lineCount++;

					this.toReadLen = this.toReadLen - line.getBytes(encoding).length - lineSeparatorB.length;
				}
	
				if (recordSeparatorPolicy != null)
					line = applyRecordSeparatorPolicy(line);
	
				return line;
			}
			else {			
				line = this.reader.readLine();
				if (line == null)
					return null;
	
				this.lineCount++;
	
				while (isComment(line)) {
					line = this.reader.readLine();
					if (line == null)
						return null;
					this.lineCount++;
				}
	
				if (recordSeparatorPolicy != null)
					line = applyRecordSeparatorPolicy(line);
	
				return line;
			}			
		} catch (IOException e) {
			// Prevent IOException from recurring indefinitely,
			// if the same exception is thrown on the next read attempt.
			this.noInput = true;
			throw new NonTransientFlatFileException("Unable to read from resource: [" + this.resource + "]", e, line, lineCount);
		}
	}

	/**
	 * Reads one fixed-length record of readRange bytes, then consumes the trailing separator.
	 * Returns null at end of input, or at the footer boundary for normal records.
	 */
	private byte[] readItemSource(int readRange, boolean isHeaderOrFooter) {
		if (inStream == null && gstream == null)
			throw new ReaderNotOpenException("Reader must be open before it can be read.");

		if (readRange <= 0)
			throw new UnexpectedInputException("readRange from ItemMapper is smaller than 0.");

		byte[] itemSource = new byte[readRange];

		try {
			while(true) { 
				if (EOF) {
					return null;
				}

				if (compressed) {
					// isize is the gzip trailer length mod 2^32, so the sum is masked the same
					// way. For example, 5368709120 bytes compares as 1073741824. If the bytes left
					// equal the footer, with or without a separator, the next record is the
					// footer.
					if (!isHeaderOrFooter && footerRange > 0 && (isize == ((uncompressedLen + footerRange) & 0xFFFFFFFFL) || isize == ((uncompressedLen + footerRange + lineSeparatorB.length) & 0xFFFFFFFFL))) {
						if ((this.toReadLen - this.compressedRead) < footerRange) {
							return null;						
						}
					}
	
					int readLen = gstream.read(itemSource, 0, readRange);
					if (readLen == -1) {
						EOF = true;
						return null;
					}
					// A short read is treated as a truncated record rather than retried.
					if (readLen != readRange)
						throw new ItemStreamException("read insufficient data line from resource.");
					uncompressedLen += readLen;
	
					int readLineSepCount = 0;
					int ch;
					int i = 0;
					// Matches the separator byte by byte. A mismatching byte has already been
					// consumed and is not pushed back. (byte) -1 is 0xFF, so end of stream is
					// detected in the else branch.
					while (i < lineSeparatorB.length) {
						ch = gstream.read();
						if (lineSeparatorB[i] == (byte) ch) {
							readLineSepCount++;
							uncompressedLen += 1; //lineSeparator count..
							i++;
						}
						else { // \n까지 끝나야 한다...
							if (ch == -1)
								EOF = true;
							break;
		 				}
					}
					compressedRead += gstream.getCompressedRead();
	
					if (!isHeaderOrFooter)
						lineCount++;
	
					// Only checked when isLineCheck is on and the stream has not ended, so a last
					// record without a trailing separator is accepted.
					if (isLineCheck && lineSeparatorB.length > 0 && (readLineSepCount != lineSeparatorB.length) && lineCount > 0 && !EOF)
						throw new ItemStreamException("Invalid line separator character. Line number : " + lineCount);
	
					// The record ran past the end of the slice or file.
					if (this.toReadLen < 0)
						throw new ItemStreamException("read insufficient data line from resource. Line number : " + lineCount);
				}
				else {
					if (!isHeaderOrFooter) {
						// Header and footer reads bypass this, because doOpen removed the footer
						// bytes from toReadLen and the header is read before any item.
						if (this.toReadLen <= lineSeparatorB.length)
							return null;
					}
		
					int readLen = inStream.read(itemSource, 0, readRange);
					if (readLen == -1) {
						EOF = true;
						return null;
					}
					if (readLen != readRange) {
						String line = "";
						try {
							line = new String(itemSource, encoding);
						} catch (UnsupportedEncodingException ue) {
							line = new String(itemSource);
						}
						logger.error("readLen=[{}] readRange=[{}] line=[{}] isHeaderOrFooter=[{}]", readLen, readRange, line, isHeaderOrFooter);
						throw new ItemStreamException("read insufficient data line from resource.");
					}
					this.toReadLen = this.toReadLen - readLen;
		
					int readLineSepCount = 0;
					int ch;
					int i = 0;
					while (i < lineSeparatorB.length) {
						ch = inStream.read();
						if (lineSeparatorB[i] == (byte) ch) {
							readLineSepCount++;
							this.toReadLen = this.toReadLen - 1;
							i++;
						}
						else { // \n까지 끝나야 한다...
							if (ch == -1) {
								EOF = true;
							}
							break;
		 				}
					}
		
					if (!isHeaderOrFooter) {
						lineCount++;
					}
		
					if (isLineCheck && lineSeparatorB.length > 0 && (readLineSepCount != lineSeparatorB.length) && lineCount > 0 && !EOF) {
						throw new ItemStreamException("Invalid line separator character. Line number : " + lineCount);
					}
		
					if (this.toReadLen < 0) {
						throw new ItemStreamException("read insufficient data line from resource. Line number : " + lineCount);
					}
				}

				// isComment(byte[]) always returns false, so this loop runs once per call.
				if (!isComment(itemSource)) {
					break;
				}
			}

			return itemSource;
		} catch (IOException e) {
			String line = "";
			try {
				line = new String(itemSource, encoding);
			} catch (UnsupportedEncodingException ue) {
				line = new String(itemSource);
			}
			throw new NonTransientFlatFileException("Unable to read from resource: [" + this.resource + "]", e, line, lineCount);
		}
	}

	/**
	 * Tries each pattern mapper in ascending match-length order, as sorted by
	 * setPatternItemMapper. streamBuffer collects the bytes consumed so they can appear in an
	 * error message.
	 */
	private IOmmObject readPatternItem() throws Exception {
		if (inStream == null && gstream == null)
			throw new ReaderNotOpenException("Reader must be open before it can be read.");

		IOmmObject pitem = null;
		ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();
		try {
			if (compressed) {
				// Every uncompressed byte counted by the trailer has been read.
				if (isize == (uncompressedLen & 0xFFFFFFFFL)) return null;
				if (footerRange > 0 && (isize == ((uncompressedLen + footerRange) & 0xFFFFFFFFL) || isize == ((uncompressedLen + footerRange + lineSeparatorB.length) & 0xFFFFFFFFL))) {
					if ((this.toReadLen - this.compressedRead) < footerRange) {
						return null;
					}
				}
	
				int readLen = -1;
				for (int i = 0; i < patternItemMapper.size() && pitem == null; i++) { 
					PatternMatchingItemMapper<?> patternMapper = patternItemMapper.get(i);
					pitem = patternMapper.tryItemMatching(gstream, streamBuffer, lineCount);
					// The item length is the matched mapper's maxRange, so the byte accounting
					// below matches the fixed-length path.
					if (pitem != null) readLen = patternMapper.getItemMapper().getMaxRange();
				}
				if (pitem == null) {
					// The reported line is lineCount + 1, the line that failed to match.
					throw new PatternMatchingItemNotFoundException("can not read pattern matched data line from resource.", "", lineCount + 1);
				}
				if (readLen == -1) {
					EOF = true;
					return null;
				}
				uncompressedLen += readLen;
	
				int readLineSepCount = 0;
				int ch;
				int i = 0;
				while (i < lineSeparatorB.length) {
					ch = gstream.read();
					if (lineSeparatorB[i] == (byte) ch) {
						readLineSepCount++;
						uncompressedLen += 1; //lineSeparator count..
						i++;
					}
					else { // \n까지 끝나야 한다...
						if (ch == -1) {
							EOF = true;
						}
						break;
	 				}
				}
				compressedRead += gstream.getCompressedRead();
	
				lineCount++;
	
				if (isLineCheck && lineSeparatorB.length > 0 && (readLineSepCount != lineSeparatorB.length) && lineCount > 0 && !EOF) {
					throw new ItemStreamException("Invalid line separator character. Line number : " + lineCount);
				}
	
				if (this.toReadLen < 0) {
					throw new ItemStreamException("read insufficient data line from resource. Line number : " + lineCount);
				}

				return pitem;
			}
			else {
				if (this.toReadLen <= lineSeparatorB.length) {
					return null;
				}
				
				int readLen = -1;
				for (int i = 0; i < patternItemMapper.size() && pitem == null; i++) { 
					PatternMatchingItemMapper<?> patternMapper = patternItemMapper.get(i);
					pitem = patternMapper.tryItemMatching(inStream, streamBuffer, lineCount);
					if (pitem != null) readLen = patternMapper.getItemMapper().getMaxRange();
				}
				if (pitem == null) {
					throw new PatternMatchingItemNotFoundException("can not read pattern matched data line from resource.", "", lineCount + 1);
				}
				if (readLen == -1) {
					EOF = true;
					return null;
				}

				this.toReadLen = this.toReadLen - readLen;
		
				int readLineSepCount = 0;
				int ch;
				int i = 0;
				while (i < lineSeparatorB.length) {
					ch = inStream.read();
					if (lineSeparatorB[i] == (byte) ch) {
						readLineSepCount++;
						this.toReadLen = this.toReadLen - 1;
						i++;
					}
					else { // \n까지 끝나야 한다...
						if (ch == -1) {
							EOF = true;
						}
						break;
	 				}
				}
	
				lineCount++;
	
				if (isLineCheck && lineSeparatorB.length > 0 && (readLineSepCount != lineSeparatorB.length) && lineCount > 0 && !EOF) {
					throw new ItemStreamException("Invalid line separator character. Line number : " + lineCount);
				}
	
				if (this.toReadLen < 0) {
					throw new ItemStreamException("read insufficient data line from resource. Line number : " + lineCount);
				}
				
				return pitem;
			}
		} catch (IOException e) {
			String line = "";
			try {
				line = new String(streamBuffer.toByteArray(), encoding);
			} catch (UnsupportedEncodingException ue) {
				line = new String(streamBuffer.toByteArray());
			}
			throw new NonTransientFlatFileException("Unable to read from resource: [" + this.resource + "]", e, line, lineCount);
		}
	}

	/**
	 * Test if a byte[] is a comment line.
	 * @todo support comment bytes[].
	 * @param itemSource
	 * @return true if Item is a comment line.
	 */
	private boolean isComment(byte[] itemSource) {
		return false;
	}

	/**
	 * Test if the string is a comment line.
	 * @param line the line to check
	 * @return true if the line is a comment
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
	 * Process the footer item, then close the underlying streams.
	 */
	protected void doClose() throws Exception {
		// stop the read processor before its streams close; a reopen starts it again on an empty queue
		synchronized (queueMonitor) {
			noInput = true;
			queueMonitor.notifyAll();
		}
		if (readThread != null)
			readThread.join();
		items.clear();
		// Resetting these lets the same instance reopen on another resource, for example under
		// MultiResourceItemReader.
		astarted = EOF = jumpToItems = false;
		uncompressedLen = compressedRead = 0;

		// footer Item Processing..
		if (footerItem != null && footerItemProcessor != null) {
			footerItemProcessor.footerProcess(footerItem);
		}
		footerItem = null;

		lineCount = 0; //line new start..
		if (inStream != null)
			inStream.close();
		if (gstream != null)
			gstream.close();
		if (reader != null)
			reader.close();
	}

	@Override
	public void open(ExecutionContext executionContext) throws ItemStreamException {
		int maxItemCount = Integer.MAX_VALUE;
		ExecutionContextUserSupport ecSupport = getExecutionContextUserSupport();

		// The keys carry the reader's name prefix, so two readers in one step need distinct names.
		if (executionContext.containsKey(ecSupport.getKey(READ_COUNT_MAX))) {
				maxItemCount = executionContext.getInt(ecSupport.getKey(READ_COUNT_MAX));
		}

		if (executionContext.containsKey(ecSupport.getKey(READ_COUNT))) {
			int itemCount = executionContext.getInt(ecSupport.getKey(READ_COUNT));

			// On restart the read processor is not started in doOpen. jumpToItem starts it after
			// the skip, so the thread never reads the stream while it is being positioned.
			if (itemCount < maxItemCount) {
				jumpToItems = true;
			}
		}

		// Split mode needs both points. The slice length is endPoint - startPoint, so startPoint
		// 1000 and endPoint 2000 give 1000 bytes.
		if (startPoint != null && startPoint >= 0 && endPoint != null && endPoint > 0) {
			this.isFileSplit = true;
		}

		super.open(executionContext);
	}

	/**
	 * Open the underlying file using the {@link BufferedReaderFactory} supplied.
	 *
	 * @throws Exception if opening the file fails (it must already exist)
	 * @throws IllegalArgumentException if the encoding specified is not recognized
	 */
	@Override
	@SuppressWarnings("resource")
	protected void doOpen() throws Exception {
		Assert.notNull(resource, "Input resource must be set");
		// Fixed-length reading needs a byte stream, not a character reader.
		Assert.state(itemMapper != null ? bufferedReaderFactory instanceof BufferedInputStreamFactory : true, "bufferedReaderFactory must be a BufferedInputStreamFactory in using itemMapper");

		// Stays true if the resource is missing or unreadable in non-strict mode, so read returns
		// null.
		noInput = true;
		// Encoding is pushed to the mappers again here, because setEncoding may have been called
		// after the mapper setters.
		if (itemMapper != null) itemMapper.setEncoding(encoding);
		if (lineMapper instanceof LineOmmMapper) ((LineOmmMapper<T>) lineMapper).setEncoding(encoding);
		if (patternItemMapper != null) for (PatternMatchingItemMapper<?> m : patternItemMapper) m.getItemMapper().setEncoding(encoding);

		if (!resource.exists()) {
			if (strict) {
				throw new IllegalStateException("Input resource must exist (reader is in 'strict' mode): " + resource);
			}
			logger.warn("Input resource does not exist [{}].", this.resource.getDescription());
			return;
		}

		if (!resource.isReadable()) {
			if (strict) {
				throw new IllegalStateException("Input resource must be readable (reader is in 'strict' mode): " + resource);
			}
			logger.warn("Input resource is not readable [{}].", this.resource.getDescription());
			return;
		}

		if (itemMapper == null && patternItemMapper == null) {
			if (lineMapper != null) {
				if (isFileSplit) {
					RandomAccessFile raSeek = null;
					try {
						raSeek = new RandomAccessFile(resource.getFile(), "r");
						// Position the file descriptor at startPoint, then build the reader on
						// that same descriptor so reading starts in the slice.
						raSeek.seek(startPoint);
						reader = new BufferedReader(new InputStreamReader(new FileInputStream(raSeek.getFD()), encoding));	
						this.toReadLen = (endPoint - startPoint);
					} catch (Exception e) {
						throw e;
					}					
				}
				else {
					reader = bufferedReaderFactory.create(resource, encoding);
				}
				// linesToSkip also applies to each slice in split mode.
				for (int i = 0; i < linesToSkip; i++) {
					String line = readLine();
					if (skippedLinesCallback != null) {
						skippedLinesCallback.handleLine(line);
					}
				}
			}
		}
		else {
			if (bufferedReaderFactory instanceof CompressedBufferedReaderFactory) {
				compressed = true;
				// In compressed mode toReadLen is the compressed file length.
				toReadLen = resource.getFile().length();

				long skipOffset = resource.getFile().length() - 4;
				InputStream chStream = null;
				try {
					// gzip 트레일러의 ISIZE(마지막 4바이트) 읽기..
					chStream = new DataInputStream(resource.getInputStream());
					chStream.skip(skipOffset);
					// The last 4 bytes of a gzip file hold the uncompressed length mod 2^32.
					isize = readUInt(chStream);
					chStream.close();
					chStream = null;
	
					this.gstream = ((CompressedBufferedReaderFactory)bufferedReaderFactory).createGzipStream(resource);

					// 헤더아이템 처리..
					if (headerItemProcessor != null && headerType != null && headerRange > 0) {
						byte[] itemSource = readItemSource(headerRange, true);
						IBxmMarshaller marshller = itemMapper != null ? itemMapper.getMarshaller() : patternItemMapper != null && patternItemMapper.size() > 0 ? patternItemMapper.get(0).getItemMapper().getMarshaller() : null;
						Object headerItem = marshller.unmarshal(headerType, itemSource, encoding);
						headerItemProcessor.headerProcess(headerItem);
					}
				}
				finally {
					if (chStream != null)
						chStream.close();
				}
			}
			else {
				if (isFileSplit) {
					this.inStream = ((BufferedInputStreamFactory)bufferedReaderFactory).create(resource);
					this.toReadLen = (endPoint - startPoint);
					// No header is processed in split mode. The slice is assumed to start on a
					// record boundary.
					inStream.skip(startPoint);
				}
				else {
					this.inStream = ((BufferedInputStreamFactory)bufferedReaderFactory).create(resource);

					toReadLen = resource.getFile().length();

					// 헤더아이템 처리..
					if (headerItemProcessor != null && headerType != null && headerRange > 0) {
						byte[] itemSource = readItemSource(headerRange, true);
	
						IBxmMarshaller marshller = itemMapper != null ? itemMapper.getMarshaller() : patternItemMapper != null && patternItemMapper.size() > 0 ? patternItemMapper.get(0).getItemMapper().getMarshaller() : null;
						Object headerItem = marshller.unmarshal(headerType, itemSource, encoding);
						headerItemProcessor.headerProcess(headerItem);
					}

					if (footerItemProcessor != null && footerType != null && footerRange > 0) {
						// The footer is removed from the readable length here so normal reads stop
						// before it. doReadInternal adds it back to read the footer.
						toReadLen = toReadLen - footerRange;
					}
				}
			}
		}

		noInput = false;

		// On restart, jumpToItem starts the read processor instead.
		if (!jumpToItems) {
			logger.debug("startReadProcessor............................................................");
			startReadProcessor();
		}
	}

	/**
	 * Ensures that all required dependencies for the ItemReader to run are set.
	 * Additional validation checks the external configuration properties of the
	 * class.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.state(lineMapper != null || itemMapper != null || patternItemMapper != null, "LineMapper or itemMapper or pattermItemMapper is required");
		// patternItemMapper may be set alongside the others, but doReadInternal uses it only when
		// both other mappers are null.
		Assert.state(lineMapper == null || itemMapper == null, "Only one Mapper(lineMapper or ItemMapper) is required");
		Assert.state(itemMapper != null ? recordSeparatorPolicy == null : true, "RecordSeparatorPolicy not supported using ItemMapper");
	}

	/**
	 * Skips the given number of items of the input, then starts the read processor
	 * when a restart has been detected on open.
	 *
	 * @param itemIndex the number of items to skip
	 * @throws Exception if there is a problem or if the requested item is
	 * beyond the end of the file
	 */
	@Override
	protected void jumpToItem(int itemIndex) throws Exception {
		// 고정길이 아이템은 (maxRange + 라인구분자 길이) 단위로 건너뜀
		if (itemMapper != null) {
			if (compressed) {
				// A gzip stream cannot seek, so the records are read and discarded.
				for (int i = 0; i < itemIndex; i++) {
					readItemSource(maxRange, false);
				}
			}
			else {
				// Each fixed-length item takes maxRange plus the separator. For example, maxRange
				// 100, "\r\n" and itemIndex 3 give 306 bytes, counted after any header read in
				// doOpen. lineCount is not advanced by this skip.
				long toJumpLen = (long) (maxRange + lineSeparatorB.length) * itemIndex;
				long jumpedLen = 0;
				for (int i = 0; i < itemIndex; i++) {
					long skipped = 0, n; // a BufferedInputStream skips no more than it holds
					while (skipped < (maxRange + lineSeparatorB.length) && (n = inStream.skip(maxRange + lineSeparatorB.length - skipped)) > 0)
						skipped += n;
					if (skipped != (maxRange + lineSeparatorB.length))
						throw new ItemStreamException("can not jumpToIndex to previous read count ["+ itemIndex +"].");
					jumpedLen += skipped;
				}
				if (jumpedLen != toJumpLen)
					throw new ItemStreamException("can not jumpToIndex to previous read count ["+ itemIndex +"].");
				this.toReadLen = this.toReadLen - jumpedLen;
			}
		} else if (lineMapper != null) {
			for (int i = 0; i < itemIndex; i++) {
				readLine();
			}
		} else if (patternItemMapper != null) {
			for (int i = 0; i < itemIndex; i++) {
				readPatternItem();
			}
		}

		if (jumpToItems) {
			logger.debug("startReadProcessor............................................................");
			startReadProcessor();
		}
	}	

	/**
	 * Appends following lines until the policy ends the record. preProcess is applied to the text
	 * so far before each append. End of file with only blank text ends quietly; with text, it is a
	 * parse error.
	 */
	private String applyRecordSeparatorPolicy(String line) throws IOException {

		String record = line;

		while (line != null && !recordSeparatorPolicy.isEndOfRecord(record)) {
			line = reader.readLine();
			if (line != null) {
				this.lineCount++;

				if (this.isFileSplit) {
					// Continuation lines also use up slice bytes.
					this.toReadLen = this.toReadLen - line.getBytes(encoding).length - lineSeparatorB.length;
				}

				record = recordSeparatorPolicy.preProcess(record) + line;
			}
			else if (StringUtils.hasText(record)) {
				throw new FlatFileParseException("Unexpected end of file before record complete", record, lineCount);
			}
			else {
				break;
			}
		}

		return recordSeparatorPolicy.postProcess(record);

	}

	private void startReadProcessor() {
		// Only one read processor is started per open. astarted is cleared in doClose.
		if (astarted || queueSize <= 1) { // the read processor needs a queue of two or more; below that doRead reads itself
			return;
		}
		(readThread = NamedExecutors.namedPrivilegedThreadFactory("readProcessor").newThread(new Runnable() {
			boolean interrupted = false;

			public void run() {
				T beforeItem = null;

				if (interrupted) {
					return;
				}

				while(!noInput && queueSize > 1) {
					synchronized (queueMonitor) {
						// The size is checked once per item, not in a loop. After any wake-up the
						// producer reads one more item.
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

					if (interrupted) {
						return;
					}

					T item = null;
					Throwable th = null;
					try {
						// Errors are queued rather than ending the thread, so reading continues
						// after, for example, a parse error. The one exception is an unmatched
						// pattern, which stops the thread after it is queued.
						item = doReadInternal();
					}
					catch (Throwable e) {
						if (e instanceof PatternMatchingItemNotFoundException) {
							interrupted = true;
						}
						th = e;
					}
					finally {
						synchronized (queueMonitor) {		
							// Item types without this field make set throw. That is swallowed, so
							// the flag is best effort.
							if (item instanceof IOmmObject) {
								// reset is last item flag..
								try {((IOmmObject)item).set("_IS_LAST_READER_ITEM_", false);} catch (Throwable xe) {};
							}

							T lastItem = null;
							// When end of input arrives, the newest queued item is flagged as
							// last. If the queue is empty, the previously produced item is flagged
							// instead.
							if (item == null && items.size() > 0 && (lastItem = items.getLast().getItem()) != null && lastItem instanceof IOmmObject) {
								// set is last item flag..
								try {((IOmmObject)lastItem).set("_IS_LAST_READER_ITEM_", true);} catch (Throwable xe) {};
							}
							else if (item == null && beforeItem != null) {
								// set is last item flag..
								try {((IOmmObject)beforeItem).set("_IS_LAST_READER_ITEM_", true);} catch (Throwable xe) {};
								beforeItem = null;
							}

							beforeItem = item;							
							items.addLast(new ItemHolder<T>(item, th));
							if (awaited) {
								queueMonitor.notify();
								awaited = false;
							}
							count++;
						}
					}
				}
			}
		})).start();
		astarted = true;
	}	

	/*
	 * gzip 트레일러의 little-endian 부호없는 값 읽기
	 */

	private long readUInt(InputStream in) throws IOException {
		long s = readUShort(in);
		return ((long)readUShort(in) << 16) | s;
	}

	private int readUShort(InputStream in) throws IOException {
		int b = readUByte(in);
		return (readUByte(in) << 8) | b;
	}

	private int readUByte(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}	

	/**
	 * Holds an item or the throwable raised while reading it, queued by the read processor.
	 */
	class ItemHolder<I> {
		private I item;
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

		@Override
		public String toString() {
			return "ItemHolder [item=" + item + ", throwable=" + throwable + "]";
		}
	}

	/**
	 * Splits a file into gridSize ranges that end on line boundaries. Each range seeks to start +
	 * size and reads to the end of that line. The end is inclusive and capped at the file length.
	 * For example, length 1000 and gridSize 5 give size 200.
	 */
	public static void main(String[] args) throws IOException {
		int gridSize = 5;

		File file = new File("E:\\temp\\temp\\filetest2.txt");
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		long fileLength = file.length();
		long size = fileLength / gridSize;
		long fisrtPointer = 0;
		long lastPointer = 0;
		long nextStartPointer = 0;

		System.out.println(fileLength);

		for (int ix = 0; ix < gridSize; ix++) {
			fisrtPointer = nextStartPointer;
			randomAccessFile.seek(fisrtPointer + size);
			randomAccessFile.readLine();
			nextStartPointer = randomAccessFile.getFilePointer();

			if (nextStartPointer > fileLength) {
				lastPointer = fileLength;
			} else {
				lastPointer = nextStartPointer - 1;
			}

			System.out.println("S : " + fisrtPointer + " E : " + lastPointer);
		}
	}
}
