/*
 * Tracks, during one import, how many times each name is seen, alongside the set of names the
 * import requires. Callbacks call addName as documents arrive, and renameName keeps the required
 * set in step with renames. Afterwards checkDuplicates cancels the import if any name was seen
 * more than once, and getMissingNames reports required names never seen.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SequenceNameTracker {
    private final Set<String> names;
    /**
     * Size of the initial collection before duplicates merge in the set, so ["a", "a", "b"] gives
     * 3 here but only two tracked names.
     */
    private final int originalCount;

    public SequenceNameTracker(Collection<String> initialNames) {
        names = new HashSet<String>(initialNames);
        originalCount = initialNames.size();
    }

    /**
     * Occurrences per name; a TreeMap keeps keys sorted, so duplicates are reported
     * alphabetically.
     */
    private final Map<String, Integer> counts = new TreeMap<String, Integer>();

    void addName(String name) {
        if (!counts.containsKey(name)) {
            counts.put(name, 1);
        } else {
            counts.put(name, counts.get(name) + 1);
        }
    }

    /**
     * Replaces a name only if it is still in the required set; unknown old names are ignored.
     */
    void renameName(String oldName, String newName){
        if (names.remove(oldName)) {
            names.add(newName);
        }
    }

    private List<String> getDuplicates() {
        List<String> duplicates = new ArrayList<String>();
        for (Map.Entry<String, Integer> stringIntegerEntry : counts.entrySet()) {
            if (stringIntegerEntry.getValue() > 1) {
                duplicates.add(stringIntegerEntry.getKey());
            }
        }
        return duplicates;
    }

    /**
     * When duplicates exist the dialog always ends by throwing Canceled, so this returns normally
     * only if there are none.
     */
    public void checkDuplicates() throws DocumentImportException.Canceled {
        List<String> duplicates = getDuplicates();
        if (!duplicates.isEmpty()) {
            showDuplicatesDialog(duplicates);
        }
    }

    static void showDuplicatesDialog(List<String> duplicates) throws DocumentImportException.Canceled {
        String detail = (duplicates.size() == 1 ? "Name which matches multiple sequence is " : "Names which match multiple sequences are: ") + StringUtilities.humanJoin(duplicates);
        // Falls back to a bare count when the joined list would exceed 100 characters.
        if (detail.length() > 100) {
            detail = "" + duplicates.size() + " names are duplicated.";
        }
        Dialogs.showMessageDialog("<html><b>Some sequence names required by the file match multiple sequences.</b><br><br>Select a set of sequences which contains the intended sequences or rename sequences to avoid duplicate names.<br><br>" + detail + "</html>");
        throw new DocumentImportException.Canceled();
    }

    /**
     * Sequence names which were supposed to be in the file but couldn't be found on import
     */
    public Set<String> getMissingNames() {
        Set<String> missing = new HashSet<String>();
        for (String name : names) {
            if (!counts.containsKey(name)) {
                missing.add(name);
            }
        }
        return missing;
    }

    public int getOriginalSize() {
        return originalCount;
    }
}
