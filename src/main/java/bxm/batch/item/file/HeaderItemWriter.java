package bxm.batch.item.file;

/**
 * Write a header item at head of every single flat file.
 * 
 *
 * @param <H> the type of header
 */
public interface HeaderItemWriter<H> {
    /**
     * Gets a header which will be written at head of every single file.
     * 
     * @return the header item to write, or null if no header-to-write.
     */
    H headerToWrite();
}
