/*
 * Turns fixed-layout byte records into IOmmObject instances of one target type using an OMM_FLD
 * marshaller. setTargetType must be called before afterPropertiesSet. It creates the marshaller
 * when none exists and measures the record length (maxRange) by marshalling a freshly constructed
 * instance. afterPropertiesSet rejects the bean unless type, a positive maxRange and the
 * marshaller are all present. mapItemSource then unmarshals each record's bytes with the
 * configured encoding.
 */
package bxm.batch.item.file.mapping;

import bxm.batch.item.file.ItemMapper;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.support.DefaultPropertyEditorRegistrar;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Mapper for the records of many kinds, based on java-object-tree (omm) marshaller and unmarshaller.
 * <p>
 * 
 * @param <T> a domain object type
 */
public class ItemOmmMapper<T extends IOmmObject> extends DefaultPropertyEditorRegistrar implements ItemMapper<T>,
        InitializingBean {

    private Logger logger = LoggerFactory.getLogger(ItemOmmMapper.class);

    private Class<T> type;

    private String encoding = Charset.defaultCharset().name();

    private IBxmMarshaller marshaller;

    /**
     * Byte length of one marshalled record of the target type, for example 120 if an empty
     * instance marshals to 120 bytes; stays 0 when measuring fails.
     */
    private int maxRange;

    /**
     * @param type
     */
    public void setTargetType(Class<T> type) {
        this.type = type;

        if (marshaller == null) {
            marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
        }

        // fix maxRange
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            marshaller.marshal(type.newInstance(), bout);
            maxRange = bout.toByteArray().length;
        } catch (Exception e) {
            logger.warn("can not fix maxRange for omm item mapper because of [{}].", e.getMessage(), e);
        } finally {
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                    // ignore.
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.batch.item.file.ItemMapper#setEncoding(java .lang.String)
     */
    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.batch.item.file.ItemMapper#getMaxRange()
     */
    @Override
    public int getMaxRange() {
        return maxRange;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.batch.item.file.ItemMapper#getMarshaller()
     */
    @Override
    public IBxmMarshaller getMarshaller() {
        return marshaller;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.state(this.type != null, "type can not be null.");
        Assert.state(this.maxRange > 0, "maxRange not provided.");
        Assert.notNull(this.marshaller, "marshaller can not be null.");
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.batch.item.file.ItemMapper#mapItemSource(byte[], int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public T mapItemSource(byte[] itemSource, int lineNumber) throws Exception {
        // lineNumber is not used; the whole byte array is handed to the marshaller together with
        // the current encoding.
        return (T) this.marshaller.unmarshal(this.type, itemSource, encoding);
    }
}
