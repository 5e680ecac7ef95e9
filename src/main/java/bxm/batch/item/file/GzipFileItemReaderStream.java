package bxm.batch.item.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Utility class.
 * 
 * @see GZIPInputStream
 */
public class GzipFileItemReaderStream extends GZIPInputStream {
  public static final String GZIPFILE_SUFFIX = ";compressed";
  
  private static final int BUFF = 4 * 1024;

  /**
   * default constructor.
   * @param in the stream
   * @throws IOException if an I/O error has occurred.
   */
  public GzipFileItemReaderStream(InputStream in) throws IOException {
    super(in, BUFF);
  }

  /**
   * Gets compressed (read) size.
   * @return compressed (read) size
   */
  public long getCompressedRead() {
    return inf.getBytesRead();
  }

  /**
   * Gets uncompressed (written) size.
   * @return uncompressed (written) size
   */
  public long getUncompressedWriten() {
    return inf.getBytesWritten();
  }
}
