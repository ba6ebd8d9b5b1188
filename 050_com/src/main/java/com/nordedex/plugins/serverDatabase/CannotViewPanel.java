/*
 * Shows a read-only error card. The constructor builds an HTML page with the 32-pixel
 * "noEntry32.png" icon beside the title as a heading, followed by the message, and renders it in a
 * non-editable, transparent editor pane. That pane sits in a white padded panel, which sits in a
 * container with a rounded shadow border, which is added to this panel's grid bag layout.
 * paintComponent only adds antialiasing before the normal painting.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;

/**
 * Class used to display an error message with a title and a "no entry" icon.
 *
 */
class CannotViewPanel extends GPanel {

    public CannotViewPanel(String title, String message) {
        // The 75-pixel top inset pushes the card down from the top edge of the panel.
        setBorder(new EmptyBorder(75, 0, 0, 0));
        setLayout(new GridBagLayout());
        // The icon is turned into a URL string so the HTML img tag can reference it.
        String url = IconUtilities.createIconUrl(IconUtilities.getIcons("noEntry32.png").getIcon32()).toString();
        StringBuilder sb = new StringBuilder();
        sb.append("<head>");
        sb.append("<style type=\"text/css\">");
        sb.append(GuiUtilities.getHtmlStylesheet());
        sb.append("</style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("<center><table><tbody><tr><td><img src=\"");
        sb.append(url).append("\"></td><td><h1>");
        sb.append(title);
        sb.append("</h1></td></tr></tbody></table><br>");
        sb.append("</h1>");
        sb.append(message);
        sb.append("</body>");
        JEditorPane editorPane = new GEditorPane("text/html", sb.toString());
        editorPane.setEditable(false);
        editorPane.setOpaque(false);
        GPanel topPanel = new GPanel(new BorderLayout(10, 10));
        topPanel.setOpaque(true);
        topPanel.setBackground(Color.white);
        topPanel.setBorder(new EmptyBorder(30, 0, 30, 0));
        topPanel.add(editorPane, BorderLayout.NORTH);
        GPanel topPanelContainer = new GPanel(new BorderLayout());
        topPanelContainer.setBorder(new RoundedShadowBorder());
        topPanelContainer.add(topPanel, BorderLayout.CENTER);
        GridBagConstraints constraints = new GridBagConstraints();
        // Weights of 1 with fill NONE give this single cell all the spare space but keep the card
        // at its preferred size, and NORTH pins it to the top centre.
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTH;
        add(topPanelContainer, constraints);
    }

    @Override
    public void paintComponent(Graphics g) {
        // Antialiasing is switched on only when the java.version property starts with "1.5";
        // otherwise painting is left to the superclass unchanged.
        if (System.getProperty("java.version").startsWith("1.5")) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        super.paintComponent(g);
    }
}
