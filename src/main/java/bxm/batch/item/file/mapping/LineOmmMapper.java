/*
 * Maps one text line to an object of the target type through a delimiter-based or CSV OMM
 * marshaller. The marshaller can be chosen by setMarshaller, created on demand by setDelimiter, or
 * defaulted to the delimiter kind in afterPropertiesSet, which also requires the target type. The
 * delimiter is kept in a field, so whichever of setMarshaller and setDelimiter runs last, the
 * marshaller ends up with the stored delimiter. mapLine encodes the line back to bytes and
 * unmarshals them with the same encoding.
 */
package bxm.batch.item.file.mapping;

import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.springframework.batch.item.file.LineMapper;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Mapper for the records of many kinds, based on java-object-tree (omm) marshaller and unmarshaller.
 * <p>
 * This class take a line as a parameter, and set it to one of {@link IOmmObject} <br/>
 * </p>
 * 
 * @param <T> a domain object type
 */
public class LineOmmMapper<T> implements LineMapper<T>, InitializingBean {

    public static String LINEOMM_DELIMITER_MARSHALLER_TYPE = "DELIMITER";
    public static String LINEOMM_CSV_MARSHALLER_TYPE = "CSV";

    private Class<T> type;

    private String encoding = Charset.defaultCharset().name();

    private String delimiter = ",";

    private IBxmMarshaller marshaller;

    /**
     * @param type
     */
    public void setMarshaller(String type) {
        // Any other value, including null, falls through to the delimiter marshaller, since equals
        // is called on the constant rather than on the argument.
        if (LINEOMM_DELIMITER_MARSHALLER_TYPE.equals(type)) {
            marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_DELIMITER);
        } else if (LINEOMM_CSV_MARSHALLER_TYPE.equals(type)) {
            marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_CSV);
        } else {
            marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_DELIMITER);
        }
        marshaller.setProperty(IBxmMarshaller.DelimiterProperties.DELIMITER, delimiter);
    }

    /**
     * @param type
     */
    public void setTargetType(Class<T> type) {
        this.type = type;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;

        if (marshaller == null) {
            marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_DELIMITER);
        }

        // A rejection of the delimiter by the marshaller is rethrown as IllegalArgumentException
        // naming the delimiter; setMarshaller applies the same property without this wrapping.
        try {
            marshaller.setProperty(IBxmMarshaller.DelimiterProperties.DELIMITER, this.delimiter);
        } catch (Throwable th) {
            throw new IllegalArgumentException("request delimiter character ['" + delimiter + "'] is not compatible .", th);
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        Assert.state(this.type != null, "type can not be null.");

        if (marshaller == null) {
            marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_DELIMITER);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.batch.item.file.LineMapper#mapLine(java.lang.String, int)
     */
    @SuppressWarnings("unchecked")
    public T mapLine(String line, int lineNumber) throws Exception {
        // String.getBytes throws UnsupportedEncodingException for an unknown encoding name, and a
        // null line fails here before the marshaller is reached.
        byte[] record = line.getBytes(this.encoding);
        ByteArrayInputStream bin = new ByteArrayInputStream(record);

        return (T) this.marshaller.unmarshal(this.type, bin, this.encoding);
    }
}
