/*
 * Supplies a count of indexed items, settable field options, read-only qualifier options and
 * optional settings, with F as the checked exception thrown.
 */
package unnamed;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.OptionGroup;

import java.util.List;

public interface RenameSource<F extends Exception> {

    public Options getOptions();
    public List<OptionGroup<List<ValueOption<F>>>> getFieldOptions() throws F;
    public int getCount();
    public String getDescription();

    public List<OptionGroup<List<RenameOption<F>>>> getQualifierOptions() throws F;
}
