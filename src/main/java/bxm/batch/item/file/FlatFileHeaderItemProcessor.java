package bxm.batch.item.file;

/**
 * The Interface FlatFileHeaderItemProcessor.
 */
public interface FlatFileHeaderItemProcessor <H> extends HeaderItemProcessor<H>{
}
