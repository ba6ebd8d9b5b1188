package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * The history viewer's component. It shows a loading message while {@link DocumentHistoryLoadThread}
 * reads the history, which then replaces the message with the entries.
 */
class DocumentHistoryViewerComponent extends JPanel {
    static final Border INDENT_BORDER = new EmptyBorder(0, 10, 20, 10);

    final AnnotatedPluginDocument annotatedPluginDocument;
    volatile DocumentHistory documentHistory;

    DocumentHistoryViewerComponent(AnnotatedPluginDocument annotatedPluginDocument) {
        super(new BorderLayout());
        this.annotatedPluginDocument = annotatedPluginDocument;
        setBackground(Color.white);
        JLabel label = new JLabel("Loading history...", SwingConstants.CENTER);
        add(label, BorderLayout.CENTER);
        new DocumentHistoryLoadThread(this, "Load document history", label).start();
    }

    /**
     * @return the history once loaded, otherwise null
     */
    DocumentHistory getDocumentHistory() {
        return documentHistory;
    }

    /**
     * A panel that takes the viewport's width in a scroll pane, so only vertical scrolling occurs.
     */
    static class NoHorizontalScrollPanel extends JPanel implements Scrollable {
        NoHorizontalScrollPanel(LayoutManager layout) {
            super(layout);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
