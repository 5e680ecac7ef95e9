package bxm.batch.item.file;

/**
 * An interface in which to broadcast a call to write the header of a flat file.
 *
 */
public interface FlatFileHeaderCallback extends FileHeaderCallback {
}
