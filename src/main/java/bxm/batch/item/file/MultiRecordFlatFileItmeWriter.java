/*
 * Flattens each incoming item into its nested records and hands them to the parent writer. For
 * every item, the fields named in its XmlType propOrder are read in that order. Values that are
 * IOmmObject instances are collected directly, and lists contribute only their IOmmObject
 * elements, so all other values are dropped. Each item's records go to super.write as one batch,
 * in declaration order. An item that is not an IOmmObject, or any failure while flattening or
 * writing, ends the call with IllegalStateException, and items before it have already been passed
 * on.
 */
package bxm.batch.item.file;

import bxm.omm.root.IOmmObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer that can be used to write objects with multi record structure.
 *
 * @param <T> the type of item
 */
public class MultiRecordFlatFileItmeWriter<T> extends TransactionalFlatFileItemWriter<T> {
    private static final Logger logger = LoggerFactory.getLogger(MultiRecordFlatFileItmeWriter.class);

    @Override
    public void write(List<? extends T> items) throws Exception {
        for (T item : items) {
            if (item instanceof IOmmObject) {
                List<T> writeItems = new ArrayList<>();
                try {
                    IOmmObject omm = (IOmmObject) item;
                    XmlType xmlType = omm.getClass().getAnnotation(XmlType.class);
                    for (String prop : xmlType.propOrder()) {
                        Object writeObj = omm.get(prop);
                        if (writeObj instanceof IOmmObject) {
                            writeItems.add((T) writeObj);
                        } else if (writeObj instanceof List<?>) {
                            @SuppressWarnings("unchecked")
                            List<Object> listObj = (List<Object>) writeObj;
                            for (Object subObj : listObj) {
                                if (subObj instanceof IOmmObject) {
                                    writeItems.add((T) subObj);
                                }
                            }
                        }
                    }
                    super.write(writeItems);
                } catch (Exception e) {
                    logger.error("Invalid targetType.");
                    logger.error(e.getMessage(), e);
                    // The original exception stays attached as the cause, including one thrown by
                    // the parent write.
                    throw new IllegalStateException(e);
                }
            } else {
                throw new IllegalStateException("targetType is not IOmmObject.");
            }
        }
    }
}
