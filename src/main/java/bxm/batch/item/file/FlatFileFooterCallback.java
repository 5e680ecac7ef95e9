package bxm.batch.item.file;

/**
 * An interface in which to broadcast a call to an action after writing a flat file.
 *
 */
public interface FlatFileFooterCallback extends FileFooterCallback {
}
