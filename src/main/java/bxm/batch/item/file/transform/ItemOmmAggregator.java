/*
 * Writes items and header or footer objects as fixed-layout records through an OMM_FLD marshaller.
 * setTargetType records the type and creates the marshaller the first time it is called, and
 * afterPropertiesSet requires both. aggerate returns one record's bytes with no line separator.
 * aggregate and aggregateHeaderOrFooter marshal straight into the caller's stream and follow each
 * record with lineSeparatorBytes. Every marshalling or write failure is logged and rethrown as
 * IllegalStateException.
 */
package bxm.batch.item.file.transform;

import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * 
 * @param <T> Item Type
 */
public class ItemOmmAggregator<T> implements ItemAggregator<T>, InitializingBean {

    private static final String DEFAULT_LINE_SEPARATOR = System.getProperty("line.separator");

    private Logger logger = LoggerFactory.getLogger(ItemOmmAggregator.class);

    /**
     * Separator bytes come from the line.separator system property encoded with the platform
     * default charset, not with the encoding field; if that property is absent a single newline
     * byte is used. These bytes are written unchanged after every streamed record.
     */
    private byte[] lineSeparatorBytes = DEFAULT_LINE_SEPARATOR != null ? DEFAULT_LINE_SEPARATOR.getBytes() : new byte[] { '\n' };

    private Class<T> type;

    private String encoding = Charset.defaultCharset().name();

    private IBxmMarshaller marshaller;

    /**
     * 
     * @param lineSeparatorBytes lineSeparatorBytes
     */
    public void setLineSeparatorBytes(byte[] lineSeparatorBytes) {
        this.lineSeparatorBytes = lineSeparatorBytes;
    }

    /**
     * @param type
     */
    public void setTargetType(Class<T> type) {
        this.type = type;
        // A later call only changes the type and keeps the existing marshaller.
        if (marshaller != null) {
            return;
        }
        marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
    }

    /**
     * @return a type.
     */
    public Class<T> getTargetType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.batch.item.file.transform.ItemAggregator#setEncoding(java.lang.String)
     */
    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.state(this.type != null, "type can not be null.");
        Assert.notNull(this.marshaller, "marshaller can not be null.");
    }

    /* (non-Javadoc)
     * @see bxm.batch.item.file.transform.ItemAggregator#aggerate(java.lang.Object)
     */
    @Override
    public byte[] aggerate(T item) {
        Assert.notNull(item);

        // Buffering in memory limits the result to the bytes of this one item; nothing is written
        // to any stream.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            this.marshaller.marshal(item, bout, encoding);
        } catch (Exception e) {
            logger.warn("item [{}] marshalling is failed.", item, e);
            throw new IllegalStateException("item marshalling is failed.", e);
        }
        return bout.toByteArray();
    }

    /* (non-Javadoc)
     * @see bxm.batch.item.file.transform.ItemAggregator#aggregate(java.io.OutputStream, java.lang.Object)
     */
    @Override
    public void aggregate(OutputStream outStream, T item) {
        Assert.notNull(item);
        Assert.notNull(outStream);

        try {
            this.marshaller.marshal(item, outStream, encoding);
            // The separator goes after the record so consecutive calls give one record per line;
            // the stream is left open for the caller, since this method never closes it.
            outStream.write(this.lineSeparatorBytes);
        } catch (Exception e) {
            logger.warn("item [{}] marshalling is failed.", item, e);
            throw new IllegalStateException("item marshalling is failed.", e);
        }
    }

    /* (non-Javadoc)
     * @see bxm.batch.item.file.transform.ItemAggregator#aggregateHeaderOrFooter(java.io.OutputStream, IOmmObject)
     */
    @Override
    public void aggregateHeaderOrFooter(OutputStream outStream, IOmmObject headerOrFooter) {
        Assert.notNull(headerOrFooter);
        Assert.notNull(outStream);

        try {
            // Header and footer can be any IOmmObject, not necessarily of the target type, yet
            // they use the same marshaller and encoding as the items.
            this.marshaller.marshal(headerOrFooter, outStream, encoding);
            outStream.write(this.lineSeparatorBytes);
        } catch (Exception e) {
            logger.warn("item [{}] marshalling is failed.", headerOrFooter, e);
            throw new IllegalStateException("item marshalling is failed.", e);
        }
    }
}
