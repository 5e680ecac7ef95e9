package bxm.batch.item.file;

import bxm.batch.item.file.mapping.ItemOmmMapper;
import bxm.common.util.StringUtils;
import bxm.omm.root.IOmmObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.batch.support.PatternMatcher;
import org.springframework.util.Assert;

/**
 * Mapper which decides the structure in which the line is to be mapped based on the pattern of the
 * prefix of the record.
 * 
 */
public class PatternMatchingItemMapper<T extends IOmmObject> {
  private String pattern;

  private int matchLength;

  private ItemOmmMapper<T> itemMapper;

  private boolean isAster = false;

  /**
   * A default constructor.
   */
  public PatternMatchingItemMapper() {

  }

  /**
   * Constructor.
   * 
   * @param pattern Pattern by which the prefixes of the records are matched
   * @param matchLength Length to be taken to check for matching patterns
   */
  public PatternMatchingItemMapper(String pattern, int matchLength) {
    // A blank pattern or a non-positive length fails here; the setters do not check these.
    Assert.hasText(pattern);
    Assert.state(matchLength > 0);
    this.pattern = pattern;
    this.matchLength = matchLength;
    if(StringUtils.hasText(pattern) && "*".equals(pattern)) {
      this.isAster = true;
    }
  }

  /**
   * Set the pattern by which the prefixes of the records are matched.
   * 
   * @param pattern Pattern by which the prefixes of the records are matched
   */
  public void setPattern(String pattern) {
    this.pattern = pattern;
    if(StringUtils.hasText(pattern) && "*".equals(pattern)) {
      this.isAster = true;
    }
  }

  /**
   * Length to be taken to check for matching patterns
   * 
   * @return the matchLength
   */
  public int getMatchLength() {
    return this.matchLength;
  }

  /**
   * Set the length to be taken to check for matching patterns.
   * 
   * @param matchLength Length to be taken to check for matching patterns
   */
  public void setMatchLength(int matchLength) {
    this.matchLength = matchLength;
  }

  /**
   * Get the itemMapper that will be used to map the records matching this pattern.
   * 
   * @return the itemMapper
   */
  public ItemOmmMapper<T> getItemMapper() {
    return this.itemMapper;
  }

  /**
   * Set the itemMapper that will be used to map the records matching this pattern.
   * 
   * @param itemMapper the itemMapper to set
   */
  public void setItemMapper(ItemOmmMapper<T> itemMapper) {
    this.itemMapper = itemMapper;
  }

  /**
   * Try matching the line data against prefix in the input stream and calls the associated mapper
   * if a prefix matches, returns null otherwise
   * 
   * @param inStream input stream containing the data
   * @param buffer Contents of the byte stream which are read as and when the data is compared
   * @param lineNumber the line number of the record being matched
   * @return mapped item
   * @throws Exception if occurs exception
   */
  public IOmmObject tryItemMatching(InputStream inStream, final ByteArrayOutputStream buffer, int lineNumber) throws Exception {
    // Every byte taken from inStream is copied into buffer, so a later mapper or the final mapping
    // sees the same bytes. End of stream (-1) is not copied, which can leave the buffer short.
    InputStream decorated = new InputStream() {

      @Override
      public int read() throws IOException {
        int c = inStream.read();
        if (c != -1) {
          buffer.write(c);
        }
        return c;
      }

    };
    // The buffer is shared across mappers, so only the bytes still missing are read. If the buffer
    // already holds matchLength bytes or more, the count is zero or negative and the loop reads
    // nothing.
    int toReadLen = matchLength - buffer.size();
    while (toReadLen-- > 0) {
      decorated.read();
    }
    // The whole buffer is matched, not just matchLength bytes, so a longer buffer from an earlier
    // mapper changes what is compared. Decoding uses the platform default charset.
    if (PatternMatcher.match(pattern, new String(buffer.toByteArray()))) {
      // The record is read up to the mapper's max range. For example, with matchLength 2 and max
      // range 100, 98 more bytes are read.
      toReadLen = itemMapper.getMaxRange() - buffer.size();
      while (toReadLen-- > 0) {
        decorated.read();
      }
      return itemMapper.mapItemSource(buffer.toByteArray(), lineNumber);
    }
    return null;
  }

  /**
   * Check if the input string matches the prefix pattern defined.
   * 
   * @param prefix the prefix to be matched
   * @return a boolean value indicating whether the prefix pattern matches or not
   */
  public boolean isPatternMatching(String prefix) {
    return PatternMatcher.match(this.pattern, prefix);
  }
}
