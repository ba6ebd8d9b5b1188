/*
 * A RenameOption that can also write a value and check whether an item has the field.
 */
package unnamed;

import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;

public class ValueOption <F extends Exception> extends RenameOption<F> {

    protected ValueSetter<F> valueSetter;
    protected FieldChecker<F> existenceChecker;

    public ValueOption(String name, String label, String description, String prefix, ValueGetter<F> valueGetter, ValueSetter<F> valueSetter, FieldChecker<F> existenceChecker) {
        super(name, label, description, valueGetter, prefix);
        this.valueSetter = valueSetter;
        this.existenceChecker = existenceChecker;
    }

    /**
     * The narrower return type lets callers holding the wrapped option reach the setter and
     * checker without a cast.
     */
    @Override
    public OptionWithAssociatedValue<ValueOption<F>> toOption() {
        return new OptionWithAssociatedValue<ValueOption<F>>(name, label, description, this);
    }

    public ValueSetter<F> getValueSetter() {
        return valueSetter;
    }

    public FieldChecker<F> getExistenceChecker()
    {
        return existenceChecker;
    }
}
