package bxm.batch.item.file.transform;

import org.springframework.batch.item.file.transform.FieldSet;

/**
 * tokenize the item source(a record in file) for consuming.
 */
public interface ItemTokenizer {

    /**
     * Parses the <code>itemSource</code> into a(n) {@link FieldSet}, depending on
     * the mode in the tokenizer
     * 
     * @param itemSource some input data
     * @return a {@link FieldSet} in strategy format.
     */
    FieldSet tokenize(byte[] itemSource);

    /**
     * return the max range of the mapping part of the line.
     * @return max range
     */
    int getMaxRange();
}
