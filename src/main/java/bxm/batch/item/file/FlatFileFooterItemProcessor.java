package bxm.batch.item.file;

/**
 * The Interface FlatFileFooterItemProcessor.
 */
public interface FlatFileFooterItemProcessor <F> extends FooterItemProcessor<F>{
}
