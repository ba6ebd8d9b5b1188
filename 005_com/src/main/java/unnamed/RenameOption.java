package unnamed;

import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;

/**
 * A read-only renaming option that pairs display text with a getter and the prefix placed between
 * braces.
 */
public class RenameOption <F extends Exception> {

    protected String name;
    protected String label;
    protected String description;
    protected ValueGetter<F> valueGetter;
    protected String prefix;

    /**
     *
     * @param name Internal name of this option
     * @param label Label to display to the user
     * @param description Description of this option for display in a tooltip, etc
     * @param prefix Prefix to include between the braces
     */
    public RenameOption(String name, String label, String description, ValueGetter<F> valueGetter, String prefix) {
        this.name = name;
        this.label = label;
        this.description = description;
        this.valueGetter = valueGetter;
        this.prefix = prefix;
    }

    /**
     * @return Converts this <code>RenameOption</code> to an <code>Option</code> with an associated value
     */
    public OptionWithAssociatedValue<? extends RenameOption<F>> toOption() {
        // Wraps this option as its own associated value, so selecting the option gives back this
        // object.
        return new OptionWithAssociatedValue<RenameOption<F>>(name, label, description, this);
    }

    /**
     * @return This <code>RenameOption</code>'s associated <code>ValueGetter</code>
     */
    public ValueGetter<F> getValueGetter() {
        return valueGetter;
    }

    /**
     * Passed unchanged from the constructor, e.g. the result of RenameUtils.createPrefix for a
     * source.
     */
    public String getPrefix() {
        return prefix;
    }
}
