package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Opens clicked links in the user's web browser; links to frames within the page are followed in
 * the page itself.
 */
public class DefaultHyperlinkListener implements HyperlinkListener {

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        if (e instanceof HTMLFrameHyperlinkEvent && e.getSource() instanceof JEditorPane) {
            JEditorPane pane = (JEditorPane) e.getSource();
            ((HTMLDocument) pane.getDocument()).processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) e);
            return;
        }
        if (e.getURL() != null) {
            SystemUtilities.openUrl(e.getURL());
        }
    }
}
