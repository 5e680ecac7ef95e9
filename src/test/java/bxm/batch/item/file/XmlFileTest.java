/*
 * Tests an asynchronous StAX reader that turns each rec fragment of an XML file into a Rec while
 * the head and tail fragments go to their own processors. The reader helper writes one small UTF-8
 * file into a temporary folder and configures the reader, and both tests check the same two
 * records through assertRecs. The tail sits between the two recs, so reading the second rec shows
 * that the trailer fragment does not consume the record after it.
 */
package bxm.batch.item.file;

import static org.junit.Assert.assertEquals;

import bxm.omm.root.AbstractOmmObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;

/**
 * An XML file read fragment by fragment, header and trailer handed to their processors.
 */
public class XmlFileTest {

	/**
	 * JAXB field access binds the package-private fields directly, so these classes need no
	 * getters or setters.
	 */
	@XmlRootElement(name = "head")
	@XmlType(propOrder = { "date" })
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Head extends AbstractOmmObject {
		String date;
	}

	@XmlRootElement(name = "rec")
	@XmlType(propOrder = { "id", "name" })
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Rec extends AbstractOmmObject {
		// Filled from the rec's id and name child elements, in the propOrder given above.
		int id;
		String name;
	}

	@XmlRootElement(name = "tail")
	@XmlType(propOrder = { "count" })
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Tail extends AbstractOmmObject {
		int count;
	}

	/**
	 * Gives each test a fresh folder, so the single newFile call in reader does not collide with
	 * an in.xml left by another test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private AsynchronousStaxEventItemReader<Rec> reader(List<Object> processed) throws Exception {
		File input = temp.newFile("in.xml");
		// The first name is non-ASCII, so the bytes are encoded as UTF-8 to match the encoding the
		// XML declaration states.
		Files.write(input.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><file><head><date>20240101</date></head>"
				+ "<rec><id>1</id><name>홍길동</name></rec><tail><count>1</count></tail><rec><id>2</id><name>Lee</name></rec></file>").getBytes("UTF-8"));
		AsynchronousStaxEventItemReader<Rec> reader = new AsynchronousStaxEventItemReader<Rec>();
		reader.setResource(new FileSystemResource(input));
		reader.setTargetType(Rec.class);
		reader.setHeaderType(Head.class);
		// Header and footer share one list, so the head is expected at index 0 and the tail at
		// index 1, in reading order.
		reader.setHeaderItemProcessor(processed::add);
		reader.setFooterType(Tail.class);
		reader.setFooterItemProcessor(processed::add);
		reader.afterPropertiesSet();
		return reader;
	}

	private static void assertRecs(List<Rec> items) {
		assertEquals(2, items.size());
		assertEquals("홍길동", items.get(0).name);
		assertEquals(2, items.get(1).id);
	}

	@Test
	public void fragmentsBecomeRecordsAndTheTrailerDoesNotSwallowTheNextOne() throws Exception {
		List<Object> processed = new ArrayList<Object>();
		assertRecs(FixedLengthFileTest.readAll(reader(processed)));
		assertEquals("20240101", ((Head) processed.get(0)).date);
		assertEquals(1, ((Tail) processed.get(1)).count);
	}

	@Test(timeout = 20000)
	public void readerClosedMidwayStopsItsThreadAndReopens() throws Exception {
		AsynchronousStaxEventItemReader<Rec> reader = reader(new ArrayList<Object>());
		// The setQueueSize reference lets the helper set the queue size itself; the 20 s timeout
		// turns a reader thread that blocks into a test failure instead of a hang.
		assertRecs(FixedLengthFileTest.readReopened(reader, reader::setQueueSize));
	}
}
