/*
 * Stores a string-to-string map as a plugin option and converts it to and from text of the form
 * "key:value,key:value". parse and format do the typed conversions, and getValueAsString and
 * getValueFromString expose them to callers that work with Object. The option's component is a
 * plain label reading "MapOption".
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MapOption extends Options.Option<Map<String, String>, JLabel> {
    /**
     * Neither separator is escaped, so a key or value containing ":" or "," does not survive a
     * format-then-parse round trip.
     */
    private static final String KEY_VALUE_SEPARATOR = ":";
    private static final String ENTRY_SEPARATOR = ",";

    protected MapOption(String optionValueName, String valueLabel, Map<String,String> defaultValue) {
        super(optionValueName, valueLabel, defaultValue);
    }

    public Map<String, String> parse(String text) {
        // Blank or whitespace-only text yields the shared immutable empty map, so callers must not
        // add to the result in that case.
        if(text.trim().length() == 0) {      
            return Collections.emptyMap();
        }

        Map<String,String> result = new HashMap<String, String>();
        String[] entries = text.split(ENTRY_SEPARATOR);
        for (String entrie : entries) {
            String[] parts = entrie.split(KEY_VALUE_SEPARATOR);
            // String.split drops trailing empty strings, so "a:" gives one part and "a:b:c" gives
            // three. Such an entry prints its parts, then fails the assertion if assertions are
            // enabled and is skipped otherwise.
            if(parts.length != 2) {
                System.out.println("parts="+StringUtilities.join(",", Arrays.asList(parts)));
                assert (parts.length == 2);
            } else {
                // A repeated key keeps the value from its last occurrence, e.g. "k:1,k:2" gives
                // {k=2}.
                result.put(parts[0], parts[1]);
            }
        }
        return result;
    }

    public String format(Map<String, String> value) {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, String> e : getValue().entrySet()) {
            entries.add(e.getKey() + KEY_VALUE_SEPARATOR + e.getValue());
        }
        // Entries appear in the map's own iteration order, so the text need not list keys in the
        // order they were added.
        return StringUtilities.join(ENTRY_SEPARATOR, entries);
    }

    protected void updateLabel(JLabel label, Map<String, String> value) {
    }

    protected JLabel createLabel() {
        return new JLabel("MapOption");
    }

    protected JComponent createComponent() {
        return createLabel();
    }

    protected void setValueOnComponent(JComponent component, Object value) {
        updateLabel((JLabel) component, (Map<String, String>) value);
    }

    public String getValueAsString(Object value) {
        return format((Map)value);
    }

    public Object getValueFromString(String value) {
        return parse(value);
    }
}
