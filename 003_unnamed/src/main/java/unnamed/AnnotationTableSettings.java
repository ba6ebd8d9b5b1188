/*
 * Exposes annotation table settings (visible columns, column order, sort and column widths) as
 * string entries under fixed keys in a SettingsStore built from the selection, the editor and the
 * extension. Raw getters and setters pass straight to the store. The typed list and map forms
 * convert through SettingsCodec, using the Guava functions declared at the end. Nothing is cached,
 * so every read goes back to the store.
 */
package unnamed;

import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.annotationTableInSequenceViewer.AnnotationSelection;
import com.nordedex.plugins.annotationTableShared.TableSettings;
import com.google.common.base.Function;

import java.util.List;
import java.util.Map;

public class AnnotationTableSettings implements TableSettings {

    /**
     * Each setting is one string entry in the node that SettingsStore picks; the sort direction is
     * a separate key beside the sort column, not a child of it.
     */
    private static final String VISIBLE_COLUMNS_KEY = "VisibleColumns";
    private static final String COLUMN_ORDER_KEY = "ColumnOrder";
    private static final String SORT_COLUMN_KEY = "SortColumn";
    private static final String SORT_REVERSED_KEY = "SortColumn.Reversed";
    private static final String COLUMN_WIDTHS_KEY = "ColumnWidths";

    private SettingsStore store;

    public AnnotationTableSettings(AnnotationSelection selectedAnnotations,
                                   SequenceViewerExtension.PropertyRetrieverAndEditor editor,
                                   SequenceViewerExtension extension) {
        // The store chooses its node from the selection only once, here, so this object keeps the
        // selection it was built with.
        store = new SettingsStore(selectedAnnotations, editor, extension);
    }

    @Override
    public String get(String key) {
        return store.get(key);
    }

    @Override
    public void put(String key, String value) {
        store.put(key, value);
    }

    @Override
    public String getVisibleColumnsRaw() {
        return store.get(VISIBLE_COLUMNS_KEY);
    }

    public List<String> getVisibleColumns() {
        String raw = getVisibleColumnsRaw();
        // An unset key gives null rather than a list, so callers can tell that nothing was ever
        // saved.
        return raw == null ? null : SettingsCodec.parseList(raw);
    }

    @Override
    public void setVisibleColumnsRaw(String rawVisibleColumns) {
        store.put(VISIBLE_COLUMNS_KEY, rawVisibleColumns);
    }

    public void setVisibleColumns(List<String> visibleColumns) {
        // Stores the codec's string form; getVisibleColumns turns it back through parseList.
        setVisibleColumnsRaw(SettingsCodec.formatList(visibleColumns));
    }

    @Override
    public String getColumnOrderRaw() {
        return store.get(COLUMN_ORDER_KEY);
    }

    public List<String> getColumnOrder() {
        String raw = getColumnOrderRaw();
        // Same null-when-unset rule as getVisibleColumns.
        return raw == null ? null : SettingsCodec.parseList(raw);
    }

    @Override
    public void setColumnOrderRaw(String rawColumnOrder) {
        store.put(COLUMN_ORDER_KEY, rawColumnOrder);
    }

    public void setColumnOrder(List<String> columnOrder) {
        setColumnOrderRaw(SettingsCodec.formatList(columnOrder));
    }

    @Override
    public String getSortColumn() {
        return store.get(SORT_COLUMN_KEY);
    }

    @Override
    public Boolean getSortReversed() {
        // Boolean.valueOf is true only for "true", ignoring case, so a missing or other value
        // gives false, never null.
        return Boolean.valueOf(store.get(SORT_REVERSED_KEY));
    }

    @Override
    public void setSort(String column, boolean reversed) {
        // Column and direction are written as two separate entries, in this order.
        store.put(SORT_COLUMN_KEY, column);
        store.put(SORT_REVERSED_KEY, Boolean.toString(reversed));    
    }

    @Override
    public Map<String, Integer> getColumnWidths() {
        // The stored string is null when no widths were saved, and it is handed to parseMap as it
        // is. Keys are kept unchanged and values are parsed as integers.
        return SettingsCodec.parseMap(store.get(COLUMN_WIDTHS_KEY), STRING_IDENTITY, PARSE_INT);
    }

    @Override
    public void setColumnWidths(Map<String, Integer> columnWidths) {
        store.put(COLUMN_WIDTHS_KEY, SettingsCodec.formatMap(columnWidths, STRING_IDENTITY, TO_STRING));
    }

    /**
     * These functions tell SettingsCodec how to turn map keys and values to and from strings.
     * PARSE_INT throws NumberFormatException on a non-numeric width.
     */
    private static final Function<String, String> STRING_IDENTITY = new Function<String, String>() {
        public String apply(String from) {
            return from;
        }
    };

    private static final Function<String, Integer> PARSE_INT = new Function<String, Integer>() {
        public Integer apply(String from) {
            return Integer.valueOf(from);
        }
    };

    private static final Function<Integer, String> TO_STRING = new Function<Integer, String>() {
        public String apply(Integer from) {
            return from.toString();
        }
    };
}
