package unnamed;

/**
 * Reads the value for one option from the item at the given index, using 0-based indices.
 */
public interface ValueGetter<F extends Exception> {

    /**
     * @param index of item whose value should be returned
     * @param optionCode specifying the internal code relating to this option
     * @return the value associated with the option or the empty string ''
     * @throws F if an error occurs gathering this value
     */
    String getValue(int index, String optionCode) throws F;
}
