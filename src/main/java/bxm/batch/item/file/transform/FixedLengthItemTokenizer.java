package bxm.batch.item.file.transform;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.file.transform.IncorrectLineLengthException;
import org.springframework.batch.item.file.transform.Range;

/**
 * <p>
 * An implementation of {@link ItemTokenizer} for use in the case of fixed
 * length tokens. Fixed length tokens are used to extract information from
 * strings with known start and end indices. Important properties and methods
 * are:
 * </p>
 * 
 * <ul>
 * <li>{@link #setColumns(Range[])}: This property represents the contracts
 * between the caller of {@link #tokenize(byte[])} and the
 * FixedLengthItemTokenizer and is the key input for parsing strings. Users of
 * this class must pass in an array of Range objects to indicate where the
 * columns lie in the expected input string <br/>
 * <br/>
 * 
 * <li>{@link #setStrict(boolean)}: There are times when ItemSource can't be
 * trusted to be properly formed. If the user wishes to ensure that the inputs
 * passed in to {@link #tokenize(byte[])} are of the expected length (determined
 * by looking at the {@link Range}s passed in) then strict should be set to true
 * (true by default).</li>
 * <br/>
 * <br/>
 * 
 * <li>{@link #tokenize(byte[])}: This method performs the parsing and will
 * return a {@link FieldSet} containing all of the tokens which were parsed. If
 * strict has been set to true, then it is necessary that the length of the
 * input line matches the maximum value of the {@link Range}s passed in. If the
 * length is beyond the maximum value a {@link IncorrectLineLengthException}
 * will be thrown. Otherwise, if a range is passed in which goes beyond the
 * length of the line, but strict was not set to true, the token is cut off at
 * the end of the line, or empty if the range starts after it.</li>
 * </ul>
 * 
 * <p>
 * Note that the ranges configured via
 * {@link #setColumns(org.springframework.batch.item.file.transform.Range[])}
 * must be specified with 1 based inclusive indexing, as is customary when
 * dealing with fixed length input.
 * </p>
 * 
 */
public class FixedLengthItemTokenizer extends AbstractItemTokenizer {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private Range[] ranges;

    private int maxRange = 0;

    private String encoding = DEFAULT_CHARSET;

    /*
     * Is the last range open ended?
     */
    boolean open = false;

    /**
     * Setter for column ranges.
     * 
     * @param ranges the ranges to set
     */
    public void setColumns(Range[] ranges) {
        this.ranges = Arrays.asList(ranges).toArray(new Range[ranges.length]);
        calculateMaxRange(ranges);
    }

    /**
     * Set encoding configuration(by default value is UTF-8)
     * @param encoding
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bxm.batch.item.file.transform.ItemTokenizer#getMaxRange()
     */
    @Override
    public int getMaxRange() {
        return maxRange;
    }

    /* (non-Javadoc)
     * @see bxm.batch.item.file.transform.AbstractItemTokenizer#doTokenize(byte[])
     */
    @Override
    protected List<String> doTokenize(byte[] itemSource) {
        List<String> tokens = new ArrayList<String>(ranges.length);

        if (itemSource.length < maxRange && isStrict()) {
            throw new IncorrectLineLengthException("Line is shorter than max range " + maxRange, maxRange, itemSource.length);
        }

        if (!open && itemSource.length > maxRange && isStrict()) {
            throw new IncorrectLineLengthException("Line is longer than max range " + maxRange, maxRange, itemSource.length);
        }

        String token;
        for (Range range : ranges) {
            int startPos = range.getMin() - 1;
            int endPos = range.getMax();

            int subLen = itemSource.length >= endPos ? endPos - startPos : itemSource.length >= startPos ? itemSource.length - startPos : 0;
            if (subLen == 0) {
                token = "";
            } else {
                try {
                    token = new String(itemSource, startPos, subLen, encoding);
                } catch (UnsupportedEncodingException e) {
                    throw new ItemStreamException("Bad encoding configuration for item source ", e);
                }
            }
            tokens.add(token);
        }

        return tokens;
    }

    /**
     * Calculates the max range from the given ranges. A range without an
     * upper limit whose lower limit lies beyond the current max range makes
     * the ranges open ended, in which case items may be longer than the
     * maxRange.
     */
    private void calculateMaxRange(Range[] ranges) {
        if (ranges == null || ranges.length == 0) {
            this.maxRange = 0;
            return;
        }
        open = false;

        // open is set when a range without upper limit starts beyond the max range so far
        maxRange = ranges[0].getMin();
        for (Range range : ranges) {
            int upperBound;
            if (range.hasMaxValue()) {
                upperBound = range.getMax();
            } else {
                upperBound = range.getMin();
                if (upperBound > maxRange) {
                    open = true;
                }
            }
            if (upperBound > maxRange) {
                maxRange = upperBound;
            }
        }
    }
}
