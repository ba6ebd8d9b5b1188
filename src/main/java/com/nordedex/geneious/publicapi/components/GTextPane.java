package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

/**
 * A standard stylized JTextPane with formatting options and undo support.
 */
public class GTextPane extends JTextPane {

    public GTextPane(StyledDocument doc) {
        super(doc);
        init();
    }

    public GTextPane() {
        init();
    }

    /**
     * Shared by both constructors: adds the edit menu, the popup menu and undo support.
     */
    private void init() {
        // add cut, copy and select all menu items
        GuiUtilities.addEditMenuSupport(this);

        // add cut, copy and select all popup items
        GuiUtilities.addPopupEditMenu(this);

        // add Undo support to this text pane
        GuiUtilities.addUndoSupport(this);
    }

    @Override
    public void setEditable(boolean editable) {
        // The editable flag is set before the actions are toggled; an action key absent from the
        // map is skipped.
        super.setEditable(editable);

        // ensure these actions aren't active if we can't modify the text
        if (getActionMap().get("cut-to-clipboard") != null) {
            getActionMap().get("cut-to-clipboard").setEnabled(editable);
        }
        if (getActionMap().get("Undo") != null) {
            getActionMap().get("Undo").setEnabled(editable);
        }
        if (getActionMap().get("Redo") != null) {
            getActionMap().get("Redo").setEnabled(editable);
        }
        if (getActionMap().get("paste-from-clipboard") != null) {
            getActionMap().get("paste-from-clipboard").setEnabled(editable);
        }
        if (getActionMap().get("delete") != null) {
            getActionMap().get("delete").setEnabled(editable);
        }
    }

    @Override
    public void paint(Graphics g) {
        try {
            // The version is parsed as a double: "1.5" turns antialiasing on, while "1.8" or "11"
            // leave it unchanged; a version that will not parse is ignored and painting goes on.
            if (Double.parseDouble(System.getProperty("java.specification.version")) < 1.6) {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
        } catch (NumberFormatException nfe) {
        }

        super.paint(g);
    }

    /**
     * @param text the html text to display inside your GTextPane. Do not enclose it with "&lt;html&gt;" tags, they
     * will be added automatically. This is useful if you just want to pass some simple html text to the pane.
     * @return a newly created GTextPane which is formatted for html content.
     */
    public static GTextPane createHtmlPane(String text) {
        GTextPane editorPane2 = new GTextPane();
        editorPane2.setContentType("text/html");
        // For text "Hi" the pane holds "<html>" + the dialog head + "Hi</html>".
        editorPane2.setText("<html>" + GuiUtilities.getDialogHtmlHead() + text + "</html>");
        editorPane2.setEditable(false);
        // Not opaque, so the parent's background shows through.
        editorPane2.setOpaque(false);
        editorPane2.addHyperlinkListener(new DefaultHyperlinkListener());
        return editorPane2;
    }
}
