package unnamed;

/**
 * F matches the sibling getter and setter types. hasField itself declares no checked exception.
 */
public interface FieldChecker<F extends Exception> {

    /**
     * @param index of item whose field status should be checked
     * @param optionCode specifying the internal code relating to this option
     * @return true if the item has the field, false otherwise
     */
    boolean hasField(int index, String optionCode);
}
