package bxm.batch.item.file;

/**
 * Process the header item of each flat file.
 * 
 */
public interface HeaderItemProcessor<H> {
    /**
     * Process the header which was read from a flat file.
     * 
     * @param headerItem the header structure
     */
    void headerProcess(H headerItem);
}
