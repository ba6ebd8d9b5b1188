package unnamed;

/**
 * Writes a new value into the item at the given index. The index runs from 0 to the source's count
 * minus 1.
 */
public interface ValueSetter<F extends Exception> {

    /**
     * @param index of item whose value should be set
     * @param optionCode specifying the internal code relating to this option
     * @param newValue the value to set the option to
     * @throws F if an error occurs
     */
    void setValue(int index, String optionCode, String newValue) throws F;

}
