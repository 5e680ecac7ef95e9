package bxm.batch.item.file.transform;

import bxm.omm.root.IOmmObject;

import java.io.OutputStream;

/**
 * 
 * @param <T> Item Type
 */
public interface ItemAggregator<T> {

    /**
     * Aggerate the outer object to a record(bytes).
     * 
     * @param item item
     * @return byte[] record
     */
    byte[] aggerate(T item);

    /**
     * Aggerate the outer object to a record
     * 
     * @param item item
     * @param outStream OutputStream
     */
    void aggregate(OutputStream outStream, T item);

    /**
     * Aggregate header or footer outer object to a record
     * @param outStream OutputStream
     * @param headerOrFooter header or footer object.
     */
    void aggregateHeaderOrFooter(OutputStream outStream, IOmmObject headerOrFooter);

    void setLineSeparatorBytes(byte[] lineSeparatorBytes);

    void setEncoding(String encoding);
}
