package bxm.batch.item.file;

/**
 * Process the footer item of each flat file.
 * 
 */
public interface FooterItemProcessor<F> {
    /**
     * Process the footer which was read from a flat file.
     * 
     * @param footerItem the footer structure
     */
    void footerProcess(F footerItem);
}
