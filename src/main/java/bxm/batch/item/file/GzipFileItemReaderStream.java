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
   * Reads {@code len} bytes, fewer only at the end of the stream: the item readers take one read for a whole record,
   * and an InflaterInputStream returns no more than it has inflated from its buffer.
   * @see GZIPInputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    int read = super.read(buf, off, len);
    for (int n; read > 0 && read < len && (n = super.read(buf, off + read, len - read)) > 0;) {
      read += n;
    }
    return read;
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
