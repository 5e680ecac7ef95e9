package bxm.batch.item.file;

import bxm.omm.marshaller.IBxmMarshaller;

/**
 * Interface mapping an object on bxm.
 *
 * @param <T> contains type information.
 */
public interface ItemMapper<T> {
    /**
     * Gets item after mapping physical line data.
     *
     * @param fileSource the physical line data
     * @param lineNumber the line number
     * @return mapped object
     * @throws Exception if occurs exception
     */
    T mapItemSource(byte[] fileSource, int lineNumber) throws Exception;

    /**
     * Gets a max range(bytes) when this item process.
     * 
     * @return the max range(bytes)
     */
    int getMaxRange();

    /**
     * Set file encoding.
     * @param encoding encoding of target file
     */
    void setEncoding(String encoding);

    /**
     * Returns marshaller provided by this item mapper.
     * 
     * @return an object which supports marshalling and unmarshalling operations.
     */
    IBxmMarshaller getMarshaller();
}
