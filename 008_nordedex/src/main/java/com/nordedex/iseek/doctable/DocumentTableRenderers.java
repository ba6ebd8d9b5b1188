/*
 * Registers a cell renderer on a DocumentTable for each value class its columns show. Documents
 * get a summary renderer and icons an icon renderer; other values get a DocumentRenderer. Some are
 * anonymous subclasses that center their label or override setDisplayValue to choose the text.
 * Each registration builds its own renderer instance, so the date formats of one anonymous
 * subclass are created lazily on its first value and kept for later cells.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.core.URN;

import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DocumentTableRenderers {

    /**
     * Registers the renderers used in the table.
     *
     * @param table the table set up renderers for.
     */
    public static void registerRenderers(DocumentTable table) {
        table.setDefaultRenderer(AnnotatedDocument.class, new DocumentSummaryCellRenderer());
        table.setDefaultRenderer(Icon.class, new IconCellRenderer());
        // DocumentIcon values use the icon renderer too
        table.setDefaultRenderer(DocumentIcon.class, new IconCellRenderer());

        // add generic renderers
        table.setDefaultRenderer(String.class, new DocumentRenderer());
        table.setDefaultRenderer(Boolean.class, new DocumentRenderer());
        table.setDefaultRenderer(Double.class, new DocumentRenderer() {
            public NumberFormat numberFormat;

            public void setDisplayValue(Object value) {
                if (numberFormat == null) {
                    numberFormat = NumberFormat.getInstance();
                }
                // Null or an empty string shows as "-"; any other value shows its toString text.
                label.setText(value == null ||
                        value.equals("") ? "-" : value.toString());
            }
        });
        table.setDefaultRenderer(Float.class, new DocumentRenderer() {
            public NumberFormat numberFormat;

            public void setDisplayValue(Object value) {
                if (numberFormat == null) {
                    numberFormat = NumberFormat.getInstance();
                }
                label.setText(value == null ||
                        value.equals("") ? "-" : value.toString());
            }
        });
        table.setDefaultRenderer(Integer.class, new DocumentRenderer() {
            {
                // Instance initializer, so the centering is set once when the renderer is built
                // rather than on every cell.
                label.setHorizontalAlignment(SwingConstants.CENTER);
            }
        });
        table.setDefaultRenderer(Date.class, new DocumentRenderer() {
            public DateFormat dateFormat;
            public DateFormat dateTimeFormat;

            // Reads the time in the default time zone and ignores milliseconds, so 00:00:00.500
            // counts as midnight while 00:00:30 does not.
            private boolean isMidnight(Date date) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                if (calendar.get(GregorianCalendar.HOUR_OF_DAY) == 0 &&
                        calendar.get(GregorianCalendar.MINUTE) == 0 &&
                        calendar.get(GregorianCalendar.SECOND) == 0) {
                    return true;
                } else {
                    return false;
                }
            }

            public void setDisplayValue(Object value) {
                if (dateFormat == null) {
                    dateFormat = new SimpleDateFormat("dd MMM yyyy");
                }
                if (dateTimeFormat == null) {
                    dateTimeFormat = new SimpleDateFormat("dd MMM yyyy h:mm a");
                }
                String text = null;
                if (value instanceof Date) {
                    boolean midnight = isMidnight((Date) value);
                    // A date at exactly midnight is taken to carry no time of day and shows as "dd
                    // MMM yyyy"; any other time also shows hours and minutes with AM/PM.
                    DateFormat format = midnight ? dateFormat : dateTimeFormat;
                    text = format.format(value);

                } else {
                    // A value of another type still renders: null shows as "-" and anything else
                    // as its toString text.
                    text = (value == null) ? "-" : value.toString();
                }
                label.setText(text);
            }
        });
        table.setDefaultRenderer(URN.class, new DocumentRenderer());
        table.setDefaultRenderer(URL.class, new DocumentRenderer() {
            public void setDisplayValue(Object value) {
                // A missing URL leaves the cell blank instead of showing "-".
                label.setText(value == null ? "" : value.toString());
            }
        });
        table.setDefaultRenderer(Number.class, new DocumentRenderer() {
            {
                label.setHorizontalAlignment(SwingConstants.CENTER);
            }
        });
        // list values
        table.setDefaultRenderer(ArrayList.class, new DocumentRenderer() {
            public void setDisplayValue(Object value) {
                // A list shows as its toString text, for example "[a, b]" for two elements, and
                // null shows as "-".
                String s = (value == null) ? "-" : value.toString();
                label.setText(s);
            }
        });
    }
}
