package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTable;

/**
 * Listener that scrolls the enzyme table to a row whose enzyme name starts with the pressed letter key.
 */
public abstract class EnzymeTableKeyListener implements KeyListener {
    private final JTable table;

    public EnzymeTableKeyListener(JTable table) {
        this.table = table;
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Called for each inspected row below getRowCount(); the result must be non-null because its
     * name is read.
     */
    protected abstract RestrictionEnzyme getEnzyme(final int row);

    public void keyPressed(KeyEvent e) {
        // Non-letter keys are ignored.
        if (!Character.isLetter(e.getKeyChar())) {
            return;
        }
        // only check every second row
        for (int i = 0; i < table.getRowCount(); i++, i++) {
            RestrictionEnzyme enzyme = getEnzyme(i);
            // Case-sensitive: the key is upper-cased but the name is not, so names starting with a
            // lower-case letter never match.
            if (!enzyme.getName().startsWith(("" + e.getKeyChar()).toUpperCase())) {
                continue;
            }
            scrollToRow(i);
            break;
        }
    }

    /**
     * Helper method to scroll to a row in the table. Ensures the whole row is scrolled into view.
     *
     * @param row The row to scroll, 0 based.
     */
    private void scrollToRow(int row) {
        // The last column's rectangle gives the row's vertical extent. x and width are replaced
        // with the visible ones so that only vertical scrolling happens.
        Rectangle r = table.getCellRect(row, table.getColumnCount() - 1, true);
        r.x = table.getVisibleRect().x;
        r.width = table.getVisibleRect().width;
        table.scrollRectToVisible(r);
    }

    public void keyReleased(KeyEvent e) {
    }
}
