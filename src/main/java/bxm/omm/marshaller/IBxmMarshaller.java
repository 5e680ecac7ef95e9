package bxm.omm.marshaller;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLEventReader;

/**
 * Turns record objects into bytes and back. Instances are made by
 * {@link bxm.omm.marshaller.factory.BxmMarshallerFactory}, one per call, and may keep properties.
 */
public interface IBxmMarshaller {

	/**
	 * Property names of the delimited marshallers.
	 */
	interface DelimiterProperties {
		/** the field delimiter (a String, "," if not set) */
		String DELIMITER = "delimiter";
	}

	/**
	 * @param name a property name, e.g. {@link DelimiterProperties#DELIMITER} or "jaxb.fragment"
	 * @param value the value; null restores the default
	 */
	void setProperty(String name, Object value);

	/**
	 * Writes the record (without line separator) in the platform's default encoding.
	 */
	void marshal(Object item, OutputStream out) throws Exception;

	/**
	 * Writes the record (without line separator) in the given encoding.
	 */
	void marshal(Object item, OutputStream out, String encoding) throws Exception;

	/**
	 * @return a new instance of the type read from the record bytes
	 */
	Object unmarshal(Class<?> type, byte[] src, String encoding) throws Exception;

	/**
	 * @return a new instance of the type read from all bytes of the stream
	 */
	Object unmarshal(Class<?> type, InputStream src, String encoding) throws Exception;

	/**
	 * @return a new instance of the type read from the XML fragment the reader is positioned on
	 */
	Object unmarshal(Class<?> type, XMLEventReader src) throws Exception;
}
