/*
 * Checks fixed-length records in MS949, where field lengths count bytes, so a Hangul character
 * takes two. The cases cover the asynchronous reader telling records apart by their first
 * character, the same reader mapping only bodies while header and trailer go to processors, and
 * the multi-record fixed reader, on plain and gzipped files. Restart, closing midway, the
 * byte-fitting of the aggregator and the commit, rollback and restart behaviour of the
 * transactional writer are tested too. readAll and readReopened are package-level so
 * DelimitedFileTest can share them.
 */
package bxm.batch.item.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bxm.batch.item.file.mapping.ItemOmmMapper;
import bxm.batch.item.file.transform.ItemOmmAggregator;
import bxm.batch.util.BatchUtils;
import bxm.omm.root.AbstractOmmObject;
import bxm.omm.root.IOmmObject;
import bxm.omm.root.OmmField;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.annotation.XmlType;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.file.FlatFileParseException;
import org.springframework.batch.item.support.AbstractItemCountingItemStreamItemReader;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.core.io.FileSystemResource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A fixed-length MS949 file with header, body and trailer records, lengths counted in bytes.
 */
public class FixedLengthFileTest {

	static final String ENCODING = "MS949";

	/**
	 * H + 8-byte date + 20-byte title: "거래내역" is 8 bytes and 12 spaces make 20, for 29 bytes plus
	 * the newline.
	 */
	static final String HEAD = "H20240101거래내역            \n";
	/**
	 * D + 5-digit seq + 10-byte name ("홍길동" is 6 bytes plus 4 spaces) + 12-digit amount, 28 bytes
	 * with the newline.
	 */
	static final String BODY1 = "D00001홍길동    000000012500\n";
	static final String BODY2 = "D00002김영희    -00000000300\n";
	/**
	 * T + count 00002 + 15-digit total; 12500 - 300 = 12200 matches the two bodies.
	 */
	static final String TAIL = "T00002000000000012200\n";

	@XmlType(propOrder = { "recType", "fileDate", "title" })
	public static class Head extends AbstractOmmObject {
		@OmmField(length = 1) String recType;
		@OmmField(length = 8) String fileDate;
		@OmmField(length = 20) String title;
	}

	@XmlType(propOrder = { "recType", "seq", "name", "amount" })
	public static class Body extends AbstractOmmObject {
		@OmmField(length = 1) String recType;
		@OmmField(length = 5) int seq;
		@OmmField(length = 10) String name;
		@OmmField(length = 12) long amount;
	}

	@XmlType(propOrder = { "recType", "count", "total" })
	public static class Tail extends AbstractOmmObject {
		@OmmField(length = 1) String recType;
		@OmmField(length = 5) int count;
		@OmmField(length = 15) long total;
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File input;

	@Before
	public void writeInput() throws Exception {
		input = temp.newFile("in.dat");
		Files.write(input.toPath(), (HEAD + BODY1 + BODY2 + TAIL).getBytes(ENCODING));
	}

	/** The header, {@code count} records of amounts that compress poorly, and the trailer. */
	private void writeInput(int count) throws Exception {
		StringBuilder records = new StringBuilder(HEAD);
		for (int i = 1; i <= count; i++) {
			// For i = 1 the amount is 2654435761, written as 002654435761; the trailer is kept as
			// it is, so readers still report count 2 and total 12200 however many records there
			// are.
			records.append(String.format("D%05d%-10s%012d\n", i, "Kim", i * 2654435761L % 1000000000000L));
		}
		Files.write(input.toPath(), records.append(TAIL).toString().getBytes(ENCODING));
	}

	private static void assertBodies(int count, List<?> items) {
		assertEquals(count, items.size());
		for (int i = 0; i < count; i++) {
			assertEquals(i + 1, ((Body) items.get(i)).seq);
		}
	}

	/**
	 * Every call opens with a fresh ExecutionContext, so the reader starts again at the top of the
	 * file.
	 */
	static <T> List<T> readAll(AbstractItemCountingItemStreamItemReader<T> reader) throws Exception {
		List<T> items = new ArrayList<T>();
		reader.open(new ExecutionContext());
		for (T item; (item = reader.read()) != null;) {
			items.add(item);
		}
		reader.close();
		return items;
	}

	/**
	 * Closed after one item, its read-ahead queue full, a reader leaves no read thread behind; opened again, as a delegate of
	 * a MultiResourceItemReader is, it reads every item again (the items returned), and as many with a queue of one item,
	 * where it reads ahead none.
	 */
	static <T> List<T> readReopened(AbstractItemCountingItemStreamItemReader<T> reader, IntConsumer queueSize) throws Exception {
		// Threads that exist before open are taken out of the check, so only read threads this
		// reader starts count.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		reader.open(new ExecutionContext());
		reader.read();
		reader.close();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// A "readProcessor" thread that was not there before would mean close left the read
			// thread running.
			assertTrue("close ends the read thread", before.contains(thread) || !thread.getName().startsWith("readProcessor"));
		}
		List<T> items = readAll(reader);
		queueSize.accept(1);
		// With a queue of one item the reader must still give every item.
		assertEquals(items.size(), readAll(reader).size());
		return items;
	}

	/** Reads {@code count} items and closes the reader, as a failed step does; its restart reads the rest with {@code restarted}. */
	private static <T> List<T> readRestarted(AbstractItemCountingItemStreamItemReader<T> reader, int count, AbstractItemCountingItemStreamItemReader<T> restarted)
			throws Exception {
		List<T> items = new ArrayList<T>();
		ExecutionContext context = new ExecutionContext();
		reader.open(context);
		while (items.size() < count) {
			items.add(reader.read());
		}
		// update writes the read position into the context, which the restarted reader's open
		// continues from.
		reader.update(context);
		reader.close();
		restarted.open(context);
		for (T item; (item = restarted.read()) != null;) {
			items.add(item);
		}
		restarted.close();
		return items;
	}

	/** Whether this process still has the file open (on Linux, whose /proc/self/fd links to each file it has open). */
	private static boolean held(File file) throws Exception {
		File[] fds = new File("/proc/self/fd").listFiles();
		// On a system without /proc/self/fd the test is skipped instead of failed.
		Assume.assumeTrue(fds != null);
		for (File fd : fds) {
			// Canonical paths resolve the fd symbolic links to the files they point at.
			if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	private static void assertRecords(List<?> items) {
		assertEquals(4, items.size());
		assertEquals("거래내역", ((Head) items.get(0)).title);
		Body body = (Body) items.get(1);
		assertEquals(1, body.seq);
		assertEquals("홍길동", body.name);
		assertEquals(12500L, body.amount);
		assertEquals(-300L, ((Body) items.get(2)).amount);
		assertEquals(12200L, ((Tail) items.get(3)).total);
		// The last body is not flagged as the last item; the trailer is.
		assertFalse(BatchUtils.isLastReaderItem((IOmmObject) items.get(2)));
		assertTrue(BatchUtils.isLastReaderItem((IOmmObject) items.get(3)));
	}

	private static <T extends IOmmObject> PatternMatchingItemMapper<T> pattern(String pattern, Class<T> type) {
		ItemOmmMapper<T> mapper = new ItemOmmMapper<T>();
		mapper.setTargetType(type);
		PatternMatchingItemMapper<T> patternMapper = new PatternMatchingItemMapper<T>(pattern, 1);
		patternMapper.setItemMapper(mapper);
		return patternMapper;
	}

	private static AsynchronousFlatFileItemReader<IOmmObject> patternReader(File file) throws Exception {
		AsynchronousFlatFileItemReader<IOmmObject> reader = new AsynchronousFlatFileItemReader<IOmmObject>();
		reader.setResource(new FileSystemResource(file));
		reader.setLineSeparator("\n");
		// Each line goes to the mapper whose pattern matches its record type: H, D or T.
		reader.setPatternItemMapper(new ArrayList<PatternMatchingItemMapper<?>>(Arrays.asList(pattern("H", Head.class), pattern("D", Body.class),
				pattern("T", Tail.class))));
		reader.setEncoding(ENCODING);
		reader.afterPropertiesSet();
		return reader;
	}

	@Test
	public void asynchronousReaderTellsRecordsApartByExactPattern() throws Exception {
		assertRecords(readAll(patternReader(input)));
	}

	@Test
	public void patternReaderRestartSkipsTheItemsReadBefore() throws Exception {
		assertRecords(readRestarted(patternReader(input), 2, patternReader(input)));
	}

	@Test
	public void patternReaderRefusesAShortLastRecordOfAGzipFile() throws Exception {
		// "H2024" is 5 bytes with no newline where a Head needs 29.
		Files.write(input.toPath(), (BODY1 + "H2024").getBytes(ENCODING));
		AsynchronousFlatFileItemReader<IOmmObject> reader = patternReader(gzip());
		reader.setBufferedReaderFactory(new CompressedBufferedReaderFactory());
		reader.open(new ExecutionContext());
		assertEquals(1, ((Body) reader.read()).seq);
		try {
			// The short record must be refused with a parse error and not turned into a partly
			// filled Head.
			reader.read();
			fail("the end of the file gives no bytes to the record");
		} catch (FlatFileParseException expected) {
		}
		reader.close();
	}

	private File gzip() throws Exception {
		File gz = temp.newFile("in.dat.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(Files.readAllBytes(input.toPath()));
		}
		return gz;
	}

	@Test
	public void gzipFilesPastTheInflaterBufferGiveTheItemsOfThePlainFile() throws Exception {
		writeInput(1000);
		File gz = gzip();
		// Keeps the compressed file above 8 KiB, so it is not read in one go.
		assertTrue(gz.length() > 8 * 1024);
		AsynchronousFlatFileItemReader<IOmmObject> pattern = patternReader(gz);
		pattern.setBufferedReaderFactory(new CompressedBufferedReaderFactory());
		List<IOmmObject> items = readAll(pattern);
		// Index 0 is the header and 1001 the trailer, so subList(1, 1001) is exactly the 1000
		// bodies.
		assertBodies(1000, items.subList(1, 1001));
		assertEquals(12200L, ((Tail) items.get(1001)).total);

		List<Object> seen = new ArrayList<Object>();
		// Here the header and trailer go to seen, seen.get(0) and seen.get(1), and only bodies are
		// returned as items.
		AsynchronousFlatFileItemReader<Body> fixed = withTrailer(fixedReader(gz, seen), seen);
		fixed.setBufferedReaderFactory(new CompressedBufferedReaderFactory());
		assertBodies(1000, readAll(fixed));
		assertEquals(12200L, ((Tail) seen.get(1)).total);

		items = readMultiRecord(gz);
		assertBodies(1000, items.subList(1, 1001));
		assertEquals(12200L, ((Tail) items.get(1001)).total);
		// Checked after all three readers have closed.
		assertFalse("the closed readers hold no handle on the file", held(gz));
	}

	private AsynchronousFlatFileItemReader<Body> fixedReader(List<Object> seen) throws Exception {
		return fixedReader(input, seen);
	}

	private static AsynchronousFlatFileItemReader<Body> fixedReader(File file, List<Object> seen) throws Exception {
		ItemOmmMapper<Body> mapper = new ItemOmmMapper<Body>();
		mapper.setTargetType(Body.class);
		AsynchronousFlatFileItemReader<Body> reader = new AsynchronousFlatFileItemReader<Body>();
		reader.setResource(new FileSystemResource(file));
		reader.setLineSeparator("\n");
		reader.setEncoding(ENCODING);
		reader.setItemMapper(mapper);
		return withHeader(reader, seen);
	}

	private static <R extends AsynchronousFlatFileItemReader<?>> R withHeader(R reader, List<Object> seen) throws Exception {
		reader.setHeaderType(Head.class);
		// A range of 29 bytes: the header record without its newline.
		reader.setHeaderRange(HEAD.getBytes(ENCODING).length - 1);
		reader.setHeaderItemProcessor(seen::add);
		return reader;
	}

	private static <R extends AsynchronousFlatFileItemReader<?>> R withTrailer(R reader, List<Object> seen) throws Exception {
		reader.setFooterType(Tail.class);
		// A range of 21 bytes: 1 + 5 + 15, the trailer without its newline.
		reader.setFooterRange(TAIL.getBytes(ENCODING).length - 1);
		reader.setFooterItemProcessor(seen::add);
		return reader;
	}

	@Test
	public void asynchronousReaderHandsHeaderAndTrailerToTheirProcessors() throws Exception {
		List<Object> seen = new ArrayList<Object>();
		// Both readers share seen, which is cleared before each one; each returns only the two
		// bodies.
		for (AsynchronousFlatFileItemReader<?> reader : Arrays.asList(fixedReader(seen), withHeader(patternReader(input), seen))) {
			seen.clear();
			withTrailer(reader, seen);
			List<?> items = readAll(reader);
			assertEquals(2, items.size());
			assertEquals(-300L, ((Body) items.get(1)).amount);
			assertEquals("거래내역", ((Head) seen.get(0)).title);
			assertEquals(12200L, ((Tail) seen.get(1)).total);
		}
	}

	@Test
	public void asynchronousReaderRestartsAfterHeaderPastTheStreamBuffer() throws Exception {
		writeInput(400);
		List<Object> seen = new ArrayList<Object>();
		AsynchronousFlatFileItemReader<Body> restarted = withTrailer(fixedReader(seen), seen);
		// The first reader stops after 300 bodies, 30 + 300 × 28 = 8430 bytes into the file; the
		// restarted one must give bodies 301 to 400, so seqs run 1 to 400.
		assertBodies(400, readRestarted(fixedReader(new ArrayList<Object>()), 300, restarted));
		assertEquals("the restart hands the trailer on", 12200L, ((Tail) seen.get(1)).total);
	}

	@Test(timeout = 20000)
	public void asynchronousReaderClosedMidwayStopsItsThreadAndReopens() throws Exception {
		List<Object> seen = new ArrayList<Object>();
		AsynchronousFlatFileItemReader<Body> reader = withTrailer(fixedReader(seen), seen);
		// The trailer is set so it goes to its processor instead of being read as a body.
		assertBodies(2, readReopened(reader, reader::setQueueSize));
	}

	@Test
	public void fixedFieldsCountBytesOfTheEncoding() throws Exception {
		Body body = new Body();
		body.name = "A가나다라마";
		body.amount = -5;
		ItemOmmAggregator<Body> aggregator = new ItemOmmAggregator<Body>();
		aggregator.setTargetType(Body.class);
		aggregator.setEncoding(ENCODING);
		// "A가나다라마" is 11 bytes for a 10-byte field; "마" would cross the limit, so it is dropped
		// and a space fills byte 10. The null recType becomes one space and -5 becomes
		// -00000000005.
		assertEquals("too long text is cut at a character", " 00000A가나다라 -00000000005",
				new String(aggregator.aggerate(body), ENCODING));
		// 13 digits cannot fit the 12-byte amount field.
		body.amount = 1234567890123L;
		try {
			aggregator.aggerate(body);
			fail("a number longer than its field is refused");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void multiRecordFixedReaderReadsHeaderBodyAndTrailer() throws Exception {
		assertRecords(readMultiRecord(input));
	}

	private static List<IOmmObject> readMultiRecord(File file) throws Exception {
		MultiRecordFlatFileFixedReader<IOmmObject> reader = new MultiRecordFlatFileFixedReader<IOmmObject>();
		reader.setName("fixedReader");
		reader.setResource(new FileSystemResource(file));
		// Only a file name ending in .gz gets the gzip reader factory.
		if (file.getName().endsWith(".gz")) {
			reader.setBufferedReaderFactory(new CompressedBufferedReaderFactory());
		}
		reader.setLineSeparator("\n");
		reader.setHeaderLine(1);
		reader.setHeaderTargetType(Head.class);
		reader.setBodyTargetType(Body.class);
		reader.setFooterLine(1);
		reader.setFooterTargetType(Tail.class);
		reader.setEncoding(ENCODING);
		return readAll(reader);
	}

	private TransactionalFlatFileItemWriter<Body> writer(File out, final List<IOmmObject> records) {
		ItemOmmAggregator<Body> aggregator = new ItemOmmAggregator<Body>();
		aggregator.setTargetType(Body.class);
		TransactionalFlatFileItemWriter<Body> writer = new TransactionalFlatFileItemWriter<Body>();
		writer.setName("fixedWriter");
		writer.setResource(new FileSystemResource(out));
		writer.setEncoding(ENCODING);
		writer.setLineSeparator("\n");
		writer.setItemAggregator(aggregator);
		// The header and footer come from the records read from the input, so a full write
		// reproduces the input file.
		writer.setHeaderItemWriter(() -> (Head) records.get(0));
		writer.setFooterItemWriter(() -> (Tail) records.get(3));
		return writer;
	}

	private static void chunk(final TransactionalFlatFileItemWriter<Body> writer, final IOmmObject item, final boolean rollback, final Runnable inside) {
		// rollback marks the transaction rollback-only after the write; inside runs before the
		// commit.
		new TransactionTemplate(new ResourcelessTransactionManager()).execute(status -> {
			try {
				writer.write(Collections.singletonList((Body) item));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			inside.run();
			if (rollback) {
				status.setRollbackOnly();
			}
			return null;
		});
	}

	@Test
	public void writerWritesOnCommitOnlyAndTruncatesOnRestart() throws Exception {
		final List<IOmmObject> records = readMultiRecord(input);
		final File out = new File(temp.getRoot(), "out.dat");
		final int headLength = HEAD.getBytes(ENCODING).length;
		final int bodyLength = BODY1.getBytes(ENCODING).length;
		final ExecutionContext context = new ExecutionContext();

		final TransactionalFlatFileItemWriter<Body> writer = writer(out, records);
		writer.open(context);
		// open writes the 30-byte header at once.
		assertEquals(headLength, out.length());
		chunk(writer, records.get(1), false, () -> {
			assertEquals("nothing reaches the file before commit", headLength, out.length());
			// Called inside the chunk, before commit, as a step does; the restart below opens with
			// this context.
			writer.update(context);
		});
		// The committed chunk adds one 28-byte body: 58 bytes.
		assertEquals(headLength + bodyLength, out.length());
		chunk(writer, records.get(2), true, () -> { });
		assertEquals("a rolled back chunk leaves nothing", headLength + bodyLength, out.length());
		writer.close();

		TransactionalFlatFileItemWriter<Body> restarted = writer(out, records);
		// Opening with the saved context has to truncate whatever the first writer left past its
		// saved position; the final comparison needs 30 + 28 + 28 + 22 = 108 bytes, exactly the
		// input.
		restarted.open(context);
		chunk(restarted, records.get(2), false, () -> { });
		restarted.close();
		assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(out.toPath()));
	}
}
