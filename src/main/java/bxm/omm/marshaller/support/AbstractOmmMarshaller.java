/*
 * Base for the marshallers: it holds the property map that subclasses read and supplies the
 * shortcut overloads. Writing without an encoding uses the platform default charset, and reading
 * from a stream buffers the whole stream, then hands the bytes to the subclass's byte-array
 * unmarshal.
 */
package bxm.omm.marshaller.support;

import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.root.IOmmObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;

import org.springframework.util.StreamUtils;

/**
 * Properties and the default encoding shared by the marshallers.
 */
public abstract class AbstractOmmMarshaller implements IBxmMarshaller {

	protected final Map<String, Object> properties = new HashMap<String, Object>();

	@Override
	public void setProperty(String name, Object value) {
		// A null value removes the entry, so a subclass sees the property as unset and falls back
		// to its own default.
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	@Override
	public void marshal(Object item, OutputStream out) throws Exception {
		marshal(item, out, Charset.defaultCharset().name());
	}

	@Override
	public Object unmarshal(Class<?> type, InputStream src, String encoding) throws Exception {
		return unmarshal(type, StreamUtils.copyToByteArray(src), encoding);
	}

	@Override
	public Object unmarshal(Class<?> type, XMLEventReader src) throws Exception {
		// Only JAXB overrides this; the record formats have no XML form.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not read XML.");
	}

	protected static IOmmObject newRecord(Class<?> type) throws Exception {
		// Needs an accessible no-argument constructor, and the type must implement IOmmObject or
		// the cast fails.
		return (IOmmObject) type.newInstance();
	}
}
