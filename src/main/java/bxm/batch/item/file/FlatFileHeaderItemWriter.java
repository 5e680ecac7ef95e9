package bxm.batch.item.file;

/**
 * The Interface FlatFileHeaderItemWriter.
 */
public interface FlatFileHeaderItemWriter<H> extends HeaderItemWriter<H>{
}
