package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Selects the documents a clicked link names. The href is a comma-separated list of entries, each
 * a URN optionally followed by '@' and further text. Links whose protocol has a registered
 * {@link HyperlinkHandler} go to that handler instead.
 */
public class DocumentOpeningHyperlinkListener extends DefaultHyperlinkListener {

    /**
     * Handles clicks on links of one protocol, such as "showOptions:".
     */
    public interface HyperlinkHandler {
        void hyperlinkClicked(String hyperlink);
    }

    private final Map<String, HyperlinkHandler> protocolHandlers = new HashMap<String, HyperlinkHandler>();
    private final AtomicBoolean hyperlinkClickBeingProcessed = new AtomicBoolean(false);

    public void setProtocolHandler(String protocol, HyperlinkHandler handler) {
        protocolHandlers.put(protocol, handler);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || e instanceof HTMLFrameHyperlinkEvent) {
            super.hyperlinkUpdate(e);
            return;
        }
        // The description is the raw href; URN links have no URL form.
        final String href = e.getDescription();
        int colon = href.indexOf(':');
        HyperlinkHandler handler = colon < 0 ? null : protocolHandlers.get(href.substring(0, colon));
        if(handler != null) {
            handler.hyperlinkClicked(href);
            return;
        }

        // Selection runs off the event thread; clicks arriving meanwhile are dropped.
        new Thread("Document opening hyperlink listener") {
            @Override
            public void run() {
                if(hyperlinkClickBeingProcessed.getAndSet(true)) {
                    return;
                }
                try {
                    List<URN> urns = new ArrayList<URN>();
                    for(String entry : href.split(",")) {
                        try {
                            urns.add(new URN(entry.trim().split("@")[0]));
                        } catch (MalformedURNException ex) {
                            // entries that are not URNs are skipped
                        }
                    }
                    if(urns.isEmpty() || !DocumentUtilities.selectDocuments(urns)) {
                        Dialogs.showMessageDialog("Document could not be found", "Document not found",
                                null, Dialogs.DialogIcon.INFORMATION);
                    }
                } finally {
                    hyperlinkClickBeingProcessed.set(false);
                }
            }
        }.start();
    }
}
