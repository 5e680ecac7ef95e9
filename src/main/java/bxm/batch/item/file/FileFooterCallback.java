package bxm.batch.item.file;

import java.io.IOException;
import java.io.OutputStream;

public interface FileFooterCallback {

    /**
     * Writes the footer to the file. The file passed as argument is already
     * opened to write items in the file. The writer is not expected to close
     * the stream (unless it opens it himself).
     *
     * @param os The output stream passed to the writer.
     */
    void writeFooter(OutputStream os) throws IOException;

}
