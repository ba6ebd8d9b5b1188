/*
 * Maps each cell value class of a document table to a renderer, so numbers, dates, lists, links,
 * icons and documents each get their own text formatting. Every text-based renderer here extends
 * TextCellRenderer and overrides only formatValue, which writes the cell's text into the shared
 * label that the renderer returns. The Object entry is the fallback for classes with no closer
 * registration. All renderers return one reused label per instance, so formatValue must set the
 * text on every call.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Component;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class DocumentTableRenderers {
    /**
     * Each call installs fresh renderer instances on the given table. Boolean, String, URN and
     * Object all share TextCellRenderer's behaviour, and Double and Float share DoubleRenderer.
     */
    public static void registerRenderers(DocumentTable settableLayoutTable) {
        settableLayoutTable.setDefaultRenderer(AnnotatedDocument.class, new DocumentCellRenderer());
        settableLayoutTable.setDefaultRenderer(Icon.class, new IconCellRenderer());
        settableLayoutTable.setDefaultRenderer(IconValue.class, new IconCellRenderer());
        settableLayoutTable.setDefaultRenderer(String.class, new TextCellRenderer());
        settableLayoutTable.setDefaultRenderer(Boolean.class, new TextCellRenderer());
        settableLayoutTable.setDefaultRenderer(Double.class, new DoubleRenderer());
        settableLayoutTable.setDefaultRenderer(Float.class, new DoubleRenderer());
        settableLayoutTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
        settableLayoutTable.setDefaultRenderer(Long.class, new IntegerRenderer());
        settableLayoutTable.setDefaultRenderer(Date.class, new DateRenderer());
        settableLayoutTable.setDefaultRenderer(URN.class, new TextCellRenderer());
        settableLayoutTable.setDefaultRenderer(URL.class, new URLRenderer());
        // Number covers numeric classes without their own entry, so Integer, Long, Double and
        // Float keep their more specific renderers.
        settableLayoutTable.setDefaultRenderer(Number.class, new NumberRenderer());
        settableLayoutTable.setDefaultRenderer(ArrayList.class, new ArrayListRenderer());
        // Any class not matched more closely falls back to plain toString text, with "-" for null
        // or empty values.
        settableLayoutTable.setDefaultRenderer(Object.class, new TextCellRenderer());
        // A column typed as RuntimeException shows one fixed error message whatever the cell
        // holds, using a bare label that skips TextCellRenderer's setup.
        settableLayoutTable.setDefaultRenderer(RuntimeException.class, new TableCellRenderer(){
            private final JLabel label = new JLabel();
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The support address is read from Program on every paint rather than cached.
                label.setText("Error: GEN-9920 (Contact " + Program.supportEmail() + ")");
                return label;
            }
        });
    }


    static class NumberRenderer extends TextCellRenderer {
        public NumberRenderer() {
            super();
            label.setHorizontalAlignment(JLabel.CENTER);
        }
    }

    static class IntegerRenderer extends TextCellRenderer {
        public IntegerRenderer(){
            super();
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        void formatValue(Object object) {
            // Integer and Long go through StringUtilities.commaFormat. Any other value falls back
            // to the base rules: "-" for null or an empty string, otherwise toString.
            final String longString;
            if(object instanceof Integer) {
                longString = StringUtilities.commaFormat((Integer)object);
            }else if(object instanceof Long) {
                longString = StringUtilities.commaFormat((Long)object);
            }else {
                if(object == null || object.equals("")) {
                    longString = "-";
                }else {
                    longString = object.toString();
                }
            }
            label.setText(longString);
        }
    }

    static class ArrayListRenderer extends TextCellRenderer {
        @Override
        public void formatValue(Object object) {
            // The list's own toString is used, so a list holding "a" and "b" shows as "[a, b]". An
            // empty list shows "[]", not "-".
            String value = object == null ? "-" : object.toString();
            label.setText(value);
        }
    }

    static class DoubleRenderer extends TextCellRenderer {
        /**
         * The format is created on first use with the default locale and reused for later cells.
         */
        private NumberFormat nf;

        @Override
        public void formatValue(Object object) {
            if (nf == null) {
                nf = NumberFormat.getInstance();
            }
            if(object == null || object.equals("")) {
                label.setText("-");
            }else {
                // Only Double values are run through the NumberFormat. Float cells take the
                // toString branch, so 1.5f shows as "1.5" without grouping. With an English
                // locale, 1234.5678 becomes "1,234.568", because the default format keeps three
                // fraction digits.
                if (object instanceof Double) {
                    Double c = (Double) object;
                    label.setText(nf.format(c.doubleValue()));
                } else {
                    label.setText(object.toString());
                }
            }
        }
    }

    static class DateRenderer extends TextCellRenderer {

        private final DateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy h:mm a");
        private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

        /**
         * The date is read in the default time zone. Milliseconds are ignored, so a time with zero
         * hours, minutes and seconds counts as midnight.
         */
        private boolean isMidnight(Date date) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0;
        }

        @Override
        public void formatValue(Object object) {
            String dateString;
            // A date at midnight shows only day, abbreviated month and year. Any other date also
            // gets a 12-hour time with an AM/PM marker.
            if (object instanceof Date) {
                Date date = (Date) object;
                if(isMidnight(date)){
                    // SimpleDateFormat instances keep mutable state, so each shared format is
                    // locked while it formats.
                    synchronized (dateFormat) {
                        dateString = dateFormat.format(date);
                    }
                }else{
                    synchronized (dateTimeFormat) {
                        dateString = dateTimeFormat.format(date);
                    }
                }
            } else {
                // Unlike the base renderer, an empty string is shown as-is here, not as "-".
                if (object == null) {
                    dateString = "-";
                }else{
                    dateString = object.toString();
                }
            }
            label.setText(dateString);
        }
    }

    static class URLRenderer extends TextCellRenderer {
        @Override
        public void formatValue(Object object) {
            // A missing URL leaves the cell blank instead of showing "-".
            if(object == null) {
                label.setText("");
            }else {
                label.setText(object.toString());
            }
        }
    }
}
