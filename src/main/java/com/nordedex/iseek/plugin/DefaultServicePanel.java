/*
 * Builds a plain HTML information panel for a service: its name, its description and optional
 * extra text, styled with the shared stylesheet. The panel does no searching or filtering and
 * reports its input as invalid.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.virion.jam.html.SimpleLinkListener;
import org.virion.jam.panels.StatusProvider;

public class DefaultServicePanel extends ServicePanel {
    
    public DefaultServicePanel(GeneiousService service) {
        this(service, "");
    }


    /**
     * A null service leaves the panel empty. A non-empty extraText gives a scrolling text pane
     * with a heading and two paragraphs. Otherwise the name is shown large and centred, with the
     * description used both as link target and as link text, and SimpleLinkListener handles
     * clicks.
     */
    public DefaultServicePanel(GeneiousService service, String extraText) {
        if(service != null) {

            StringBuilder html = new StringBuilder();

            html.append("<head>");
            html.append("<style type=\"text/css\">");
            html.append(GuiUtilities.getHtmlStylesheet());
            html.append("</style>");
            html.append("</head>");
            html.append("<body>");

            if(extraText != null && extraText.length() != 0) {
                JTextPane infoPanel = new JTextPane();
                infoPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
                infoPanel.setContentType("text/html");
                html.append("<h1>").append(service.getName()).append("</h1>");
                html.append("<p>").append(service.getDescription()).append("</p>");
                if(!extraText.equals("")) {
                    html.append("<p>").append(extraText).append("</p>");
                }
                html.append("</body>");

                infoPanel.setText(html.toString());
                JScrollPane scroller = new JScrollPane(infoPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                this.setLayout(new BorderLayout());
                this.add(scroller, BorderLayout.CENTER);
            } else {
                html.append("<center><font size=\"48\"><h1>").append(service.getName()).append("</h1></font>");
                html.append("<br>");
                html.append("<font color=\"#00000\"><a href=\"").append(service.getDescription()).append("\">").append(service.getDescription()).append("</a></font>");
                html.append("</body>");

                JEditorPane centerPanel = new JEditorPane("text/html", html.toString());
                centerPanel.setEditable(false);
                centerPanel.setOpaque(false);
                add(centerPanel);

                centerPanel.addHyperlinkListener(new SimpleLinkListener());
            }
        }
    }

    /**
     * Always false, and filterBy, clearFilter and getStatusProvider do nothing or return null, so
     * the panel only ever displays text.
     */
    @Override
    public final boolean isInputValid() {
        return false;
    }

    public final void filterBy(SearchQuery query) {

    }

    @Override
    public final StatusProvider getStatusProvider() {
        return null;
    }

    public final void clearFilter() {

    }
}
