/*
 * XML marshalling through JAXB. One JAXBContext per record class is cached in a static map shared
 * by all instances, while a new Marshaller or Unmarshaller is made on every call.
 */
package bxm.omm.marshaller.support;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.transform.stream.StreamSource;

/**
 * XML records by JAXB. Properties named "jaxb.*" (e.g. "jaxb.fragment") are handed to the JAXB
 * marshaller only; reading ignores them.
 */
public class JaxbOmmMarshaller extends AbstractOmmMarshaller {

	/**
	 * JAXBContext is thread-safe, so one cached context serves all threads.
	 */
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private static JAXBContext context(Class<?> type) throws JAXBException {
		JAXBContext context = CONTEXTS.get(type);
		if (context == null) {
			context = JAXBContext.newInstance(type);
			CONTEXTS.put(type, context);
		}
		return context;
	}

	@Override
	public void marshal(Object item, OutputStream out, String encoding) throws Exception {
		// A fresh marshaller per call keeps the properties of one instance from leaking into
		// another.
		Marshaller marshaller = context(item.getClass()).createMarshaller();
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			if (property.getKey().startsWith("jaxb.")) {
				marshaller.setProperty(property.getKey(), property.getValue());
			}
		}
		// Set after the loop, so the encoding argument wins over any "jaxb.encoding" property.
		marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
		marshaller.marshal(item, out);
	}

	@Override
	public Object unmarshal(Class<?> type, byte[] src, String encoding) throws Exception {
		// The bytes are decoded with the given encoding through a Reader, so any encoding declared
		// inside the XML is not what is used.
		StreamSource source = new StreamSource(new InputStreamReader(new ByteArrayInputStream(src), encoding));
		// Unmarshalling by declared type returns a JAXBElement, and getValue unwraps the record,
		// so no @XmlRootElement is needed.
		return context(type).createUnmarshaller().unmarshal(source, type).getValue();
	}

	@Override
	public Object unmarshal(Class<?> type, XMLEventReader src) throws Exception {
		return context(type).createUnmarshaller().unmarshal(src, type).getValue();
	}
}
