package bxm.batch.item.file;

/**
 * Write a footer item at end of every single flat file.
 * 
 *
 * @param <F> the type of footer
 */
public interface FooterItemWriter<F> {
    /**
     * Gets a footer which will be written at end of every single file.
     * 
     * @return the footer item to write, or null if no footer-to-write.
     */
    F footerToWrite();
}
