package bxm.batch.item.file;

/**
 * The Interface FlatFileFooterItemWriter.
 */
public interface FlatFileFooterItemWriter<F> extends FooterItemWriter<F>{
    
}
