/*
 * Turns an item into a one-line String through a delimiter-based or CSV OMM marshaller. The
 * marshaller is chosen by setMarshaller, created on demand by setDelimiter, or defaulted to the
 * delimiter kind in afterPropertiesSet, which also requires the target type. aggregate marshals
 * into a memory buffer and decodes the bytes with the same encoding, so the returned text carries
 * no line separator.
 */
package bxm.batch.item.file.transform;

import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.springframework.batch.item.WriteFailedException;
import org.springframework.batch.item.file.transform.LineAggregator;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * A {@link org.springframework.batch.item.file.transform.LineAggregator} implementation that uses omm marshallers/unmarshallers.
 */
public class LineOmmAggregator<T> implements LineAggregator<T>, InitializingBean {

    public static String LINEOMM_DELIMITER_MARSHALLER_TYPE = "DELIMITER";
    public static String LINEOMM_CSV_MARSHALLER_TYPE = "CSV";

    private Class<T> type;

    /**
     * Kept so that setMarshaller can apply it to a newly chosen marshaller; a comma unless
     * setDelimiter changes it.
     */
    private String delimiter = ",";

    private String encoding = Charset.defaultCharset().name();

    private IBxmMarshaller marshaller;

    /**
     * @param type
     */
    public void setMarshaller(String type) {
        // Unmatched values, null included, yield the delimiter marshaller.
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

    /**
     * @return a type.
     */
    public Class<T> getTargetType() {
        return type;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;

        if (marshaller == null) {
            marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_DELIMITER);
        }

        // A Throwable from the marshaller, including an Error, is rethrown as
        // IllegalArgumentException naming the delimiter.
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

    /* (non-Javadoc)
     * @see org.springframework.batch.item.file.transform.LineAggregator#aggregate(java.lang.Object)
     */
    @Override
    public String aggregate(T item) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            marshaller.marshal(item, bout, encoding);
            // Decoding with the encoding used for marshalling keeps multi-byte characters intact;
            // for example a character written as two UTF-8 bytes reads back as one character.
            return new String(bout.toByteArray(), encoding);
        } catch (Exception e) {
            // Any exception, including UnsupportedEncodingException from the String constructor,
            // is wrapped as Spring Batch's WriteFailedException.
            throw new WriteFailedException("Could not aggregate data..", e);
        }
    }

}
