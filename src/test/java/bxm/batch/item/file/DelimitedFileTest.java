/*
 * Reads a pipe-delimited file of header, body and trailer lines into the three record types below,
 * both plain and gzipped, and writes them back through a wrapper object to check the output is
 * byte for byte the same. The reader also gets checked for closing midway and for a missing file,
 * using the shared helpers in FixedLengthFileTest. A second case reads a CSV file in MS949 through
 * the asynchronous reader and writes it with the transactional writer inside a transaction, again
 * comparing bytes.
 */
package bxm.batch.item.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bxm.batch.item.file.mapping.LineOmmMapper;
import bxm.batch.item.file.transform.LineOmmAggregator;
import bxm.batch.util.BatchUtils;
import bxm.omm.root.AbstractOmmObject;
import bxm.omm.root.IOmmObject;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.annotation.XmlType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.file.BufferedReaderFactory;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.core.io.FileSystemResource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Delimited and CSV files read into records and written back byte for byte.
 */
public class DelimitedFileTest {

	/**
	 * propOrder sets the column order: in "H|20240101", H goes to recType and 20240101 to date.
	 */
	@XmlType(propOrder = { "recType", "date" })
	public static class Head extends AbstractOmmObject {
		String recType;
		String date;
	}

	@XmlType(propOrder = { "recType", "id", "name", "amount" })
	public static class Body extends AbstractOmmObject {
		String recType;
		int id;
		String name;
		BigDecimal amount;
	}

	@XmlType(propOrder = { "recType", "count" })
	public static class Tail extends AbstractOmmObject {
		String recType;
		int count;
	}

	/** one whole file: MultiRecordFlatFileItmeWriter writes each record of it */
	@XmlType(propOrder = { "head", "bodies", "tail" })
	public static class Whole extends AbstractOmmObject {
		// The writer turns this one item into lines in order: the head, each body, then the tail.
		Head head;
		List<Body> bodies = new ArrayList<Body>();
		Tail tail;
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File input() throws Exception {
		File input = temp.newFile("in.txt");
		// The Hangul name, the name with spaces on both sides and the negative amount must all
		// come back unchanged when the file is written out again.
		Files.write(input.toPath(), "H|20240101\nD|1|김철수|1250.50\nD|2| Lee |-30\nT|2\n".getBytes("UTF-8"));
		return input;
	}

	@Test
	public void multiRecordDelimitedFileIsReadAndWrittenBack() throws Exception {
		File input = input();
		// The expected bytes are the input file itself.
		readAndWriteBack(input, input, new DefaultBufferedReaderFactory());
		File gz = temp.newFile("in.txt.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(Files.readAllBytes(input.toPath()));
		}
		// The gzipped copy must decompress into the same records and write back to the plain
		// input's bytes.
		readAndWriteBack(gz, input, new CompressedBufferedReaderFactory());
	}

	@Test(timeout = 20000)
	public void multiRecordReaderClosedMidwayStopsItsThreadAndReopens() throws Exception {
		MultiRecordFlatFileDelimitedReader<IOmmObject> reader = reader(input(), new DefaultBufferedReaderFactory());
		// reader::setQueueSize lets the shared helper read again with a queue of one item.
		assertItems(FixedLengthFileTest.readReopened(reader, reader::setQueueSize));
	}

	@Test
	public void multiRecordReaderOfAMissingFileReadsNothingWhenNotStrict() throws Exception {
		MultiRecordFlatFileDelimitedReader<IOmmObject> reader = reader(new File(temp.getRoot(), "missing.txt"), new DefaultBufferedReaderFactory());
		// Non-strict mode treats a missing resource as an empty file instead of failing on open.
		reader.setStrict(false);
		assertEquals(0, FixedLengthFileTest.readAll(reader).size());
	}

	private static MultiRecordFlatFileDelimitedReader<IOmmObject> reader(File file, BufferedReaderFactory factory) {
		MultiRecordFlatFileDelimitedReader<IOmmObject> reader = new MultiRecordFlatFileDelimitedReader<IOmmObject>();
		reader.setName("delimitedReader");
		reader.setResource(new FileSystemResource(file));
		reader.setBufferedReaderFactory(factory);
		reader.setEncoding("UTF-8");
		// One header line and one footer line: the first line maps to Head, the last to Tail, and
		// every line between to Body.
		reader.setHeaderLine(1);
		reader.setHeaderTargetType(Head.class);
		reader.setBodyTargetType(Body.class);
		reader.setFooterLine(1);
		reader.setFooterTargetType(Tail.class);
		reader.setDelimiter("|");
		return reader;
	}

	private static void assertItems(List<IOmmObject> items) {
		assertEquals(4, items.size());
		assertEquals("20240101", ((Head) items.get(0)).date);
		assertEquals("김철수", ((Body) items.get(1)).name);
		// BigDecimal.equals also compares scale, so "1250.50" must keep its two decimal places.
		assertEquals(new BigDecimal("1250.50"), ((Body) items.get(1)).amount);
		assertEquals(" Lee ", ((Body) items.get(2)).name);
		assertEquals(2, ((Tail) items.get(3)).count);
		// Only the trailer is flagged as the last item the reader gave.
		assertTrue(BatchUtils.isLastReaderItem(items.get(3)));
	}

	private void readAndWriteBack(File file, File input, BufferedReaderFactory factory) throws Exception {
		List<IOmmObject> items = FixedLengthFileTest.readAll(reader(file, factory));
		assertItems(items);

		Whole whole = new Whole();
		whole.head = (Head) items.get(0);
		whole.bodies.add((Body) items.get(1));
		whole.bodies.add((Body) items.get(2));
		whole.tail = (Tail) items.get(3);
		LineOmmAggregator<IOmmObject> aggregator = new LineOmmAggregator<IOmmObject>();
		aggregator.setDelimiter("|");
		aggregator.setEncoding("UTF-8");
		File out = new File(temp.getRoot(), "out.txt");
		MultiRecordFlatFileItmeWriter<IOmmObject> writer = new MultiRecordFlatFileItmeWriter<IOmmObject>();
		writer.setResource(new FileSystemResource(out));
		writer.setEncoding("UTF-8");
		writer.setLineSeparator("\n");
		writer.setLineAggregator(aggregator);
		writer.open(new ExecutionContext());
		writer.write(Collections.<IOmmObject> singletonList(whole));
		writer.close();
		// The equality covers the final "\n", so the writer ends the last line with the line
		// separator as well.
		assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void csvFieldsAreQuotedAsNeeded() throws Exception {
		File input = temp.newFile("in.csv");
		// Written in MS949; the quoted field with a comma and doubled quotes has to decode to Kim,
		// "Jr".
		Files.write(input.toPath(), "D,1,\"Kim, \"\"Jr\"\"\",10\nD,2,박,-0.5\n".getBytes("MS949"));
		LineOmmMapper<Body> mapper = new LineOmmMapper<Body>();
		mapper.setMarshaller("CSV");
		mapper.setTargetType(Body.class);
		AsynchronousFlatFileItemReader<Body> reader = new AsynchronousFlatFileItemReader<Body>();
		reader.setResource(new FileSystemResource(input));
		reader.setLineMapper(mapper);
		reader.setEncoding("MS949");
		final List<Body> items = FixedLengthFileTest.readAll(reader);
		assertEquals("Kim, \"Jr\"", items.get(0).name);
		assertEquals("박", items.get(1).name);

		LineOmmAggregator<Body> aggregator = new LineOmmAggregator<Body>();
		aggregator.setMarshaller("CSV");
		aggregator.setEncoding("ISO-8859-1"); // like a platform default without Hangul: the writer's MS949 wins
		File out = new File(temp.getRoot(), "out.csv");
		final TransactionalFlatFileItemWriter<Body> writer = new TransactionalFlatFileItemWriter<Body>();
		writer.setResource(new FileSystemResource(out));
		writer.setEncoding("MS949");
		writer.setLineSeparator("\n");
		writer.setLineAggregator(aggregator);
		writer.open(new ExecutionContext());
		// The transactional writer's output reaches the file on commit, so the write runs inside a
		// transaction; the checked exception is wrapped because the callback cannot throw it.
		new TransactionTemplate(new ResourcelessTransactionManager()).execute(status -> {
			try {
				writer.write(items);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return null;
		});
		writer.close();
		// Equal bytes mean only the field that needs quotes is quoted on output, and that Hangul
		// was encoded in the writer's MS949.
		assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(out.toPath()));
	}
}
