package bxm.batch.item.file;

import org.springframework.batch.item.file.FlatFileParseException;

/**
 * Exception thrown when no target classes are found to match the record patterns associated.
 * 
 */
public class PatternMatchingItemNotFoundException extends FlatFileParseException {

  private static final long serialVersionUID = 3085716754390137141L;

  /**
   * @param message exception message
   * @param input text to be parsed at the time of exception
   */
  public PatternMatchingItemNotFoundException(String message, String input) {
    super(message, input);
  }

  /**
   * @param message exception message
   * @param input text to be parsed at the time of exception
   * @param lineNumber line number currently parsed at the time of exception.
   */
  public PatternMatchingItemNotFoundException(String message, String input, int lineNumber) {
    super(message, input, lineNumber);
  }

  /**
   * @param message exception message
   * @param cause the original exception
   * @param input text to be parsed at the time of exception
   * @param lineNumber line number currently parsed at the time of exception.
   */
  public PatternMatchingItemNotFoundException(String message, Throwable cause, String input, int lineNumber) {
    super(message, cause, input, lineNumber);
  }

}
