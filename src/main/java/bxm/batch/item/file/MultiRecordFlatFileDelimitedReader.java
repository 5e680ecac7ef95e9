package bxm.batch.item.file;

/**
 * Reader used for delimited files with multi record formats.
 *
 * @param <T> the type of item
 */
public class MultiRecordFlatFileDelimitedReader<T> extends MultiRecordFlatFileItemReader<T> {
    /**
     * default constructor.
     */
    public MultiRecordFlatFileDelimitedReader() {
        super.setFixed(false);
        super.setDelimited(true);
    }
}
