/*
 * Builds a JTextPane that, at construction, gets edit-menu, popup-menu and undo support from
 * GuiUtilities. setEditable enables or disables the cut, paste, delete, undo and redo actions to
 * match the pane's editable state. createHtmlPane builds a read-only, transparent HTML pane with a
 * hyperlink listener.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;

/**
 * A JTextPane which supports Undo and Clipboard edit menu items
 */
public class GTextPane extends JTextPane {
    public GTextPane(StyledDocument doc) {
        super(doc);
        init();
    }

    public GTextPane() {
        init();
    }

    private void init() {
        GuiUtilities.addEditMenuSupport(this);
        GuiUtilities.addPopupEditMenu(this);
        GuiUtilities.addUndoSupport(this);
    }

    @Override
    public void setText(String t) {
        super.setText(t);
        // The assertion runs after the text is already set and is checked only when assertions are
        // enabled.
        assert SwingUtilities.isEventDispatchThread() : "setText is not safe to call from outside the swing thread. Use ThreadUtilities.invoke... or make the method calling this use the swing thread.";
    }

    @Override
    public void setEditable(boolean b) {
        super.setEditable(b);
        // Each action is looked up by name and may be absent from the action map, hence the null
        // checks before enabling or disabling it.
        if(getActionMap().get("cut-to-clipboard") != null) {
            getActionMap().get("cut-to-clipboard").setEnabled(b);
        }
        if(getActionMap().get("Undo") != null) {
            getActionMap().get("Undo").setEnabled(b);
        }
        if(getActionMap().get("Redo") != null) {
            getActionMap().get("Redo").setEnabled(b);
        }
        if(getActionMap().get("paste-from-clipboard") != null) {
            getActionMap().get("paste-from-clipboard").setEnabled(b);
        }
        if(getActionMap().get("delete") != null) {
            getActionMap().get("delete").setEnabled(b);
        }
    }

    @Override
    public void paint(Graphics g){
        try {
            // Antialiasing is forced only when the specification version parses below 1.6; for
            // example, "1.5" qualifies, while "1.8" and "11" do not.
            if(Double.parseDouble(System.getProperty("java.specification.version")) < 1.6) {
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
            }
        } catch(NumberFormatException e) {
            // ignore, if we can't parse it we can't change rendering hints
        }

        super.paint(g);
    }

    public static GTextPane createHtmlPane(String htmlText){
        GTextPane infoPanel = new GTextPane();
        // The content type must be set before setText so the text is parsed as HTML rather than
        // plain text.
        infoPanel.setContentType("text/html");
        infoPanel.setText("<html>" + GuiUtilities.getDialogHtmlHead() + htmlText + "</html>");
        // Setting the pane non-editable also disables its editing actions through the override
        // above.
        infoPanel.setEditable(false);
        infoPanel.setOpaque(false);
        infoPanel.addHyperlinkListener(new DefaultHyperlinkListener());
        return infoPanel;
    }

}
