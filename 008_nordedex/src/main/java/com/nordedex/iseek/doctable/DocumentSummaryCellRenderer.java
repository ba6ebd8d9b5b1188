/*
 * Shows a cell value as HTML text in one reused, top-aligned label with a 1-pixel vertical and
 * 4-pixel horizontal empty border, using "-" for null.
 */
package com.nordedex.iseek.doctable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DocumentSummaryCellRenderer extends DocumentTableCellRenderer {
    public final JComponent renderValue(Object value) throws IllegalArgumentException {
        if (value == null) {
            value = "-";
        }
        return renderSummary(value.toString());
    }

    public JLabel summaryLabel = new JLabel();
    private JComponent renderSummary(String string) {
        // Wrapping the value in html tags makes the JLabel render it as HTML, so "<b>x</b>" shows
        // a bold x.
        String html = "<html><body>"+string+"</body></html>";
        summaryLabel.setVerticalAlignment(SwingConstants.TOP);
        summaryLabel.setText(html);
        summaryLabel.setOpaque(true);
        summaryLabel.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        return summaryLabel;
    }
}
