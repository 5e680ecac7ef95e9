package bxm.batch.item.file;

/**
 * Reader used for delimited files with multi record formats.
 *
 * @param <T> the type of item
 */
public class MuliRecordFlatFileDelimitedReader<T> extends MultiRecordFlatFileItemReader<T> {
    public MuliRecordFlatFileDelimitedReader() {
        super.setFixed(false);
        super.setDelimited(true);
    }
}
