package bxm.batch.item.file;

/**
 * Reader used for fixed files with multi record formats.
 *
 * @param <T> the type of item
 */
public class MultiRecordFlatFileFixedReader<T> extends MultiRecordFlatFileItemReader<T> {
    /**
     * default constructor.
     */
    public MultiRecordFlatFileFixedReader() {
        super.setFixed(true);
        super.setDelimited(false);
    }
}
