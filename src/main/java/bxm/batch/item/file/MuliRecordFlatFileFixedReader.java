package bxm.batch.item.file;

/**
 * Reader used for fixed files with multi record formats.
 *
 * @param <T> the type of item
 */
public class MuliRecordFlatFileFixedReader<T> extends MultiRecordFlatFileItemReader<T> {
    public MuliRecordFlatFileFixedReader() {
        super.setFixed(true);
        super.setDelimited(false);
    }
}
