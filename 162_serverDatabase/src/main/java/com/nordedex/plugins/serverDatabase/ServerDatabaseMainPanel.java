/*
 * Builds the landing panel for the connection service. An HTML header shows the database icon, the
 * service name and the description, above two buttons: one opens the new-connection dialog and the
 * other shows the setup instructions. Everything sits in a white padded panel inside a rounded
 * shadow border that the centering layout holds at its preferred size.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.components.CenteringLayout;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

final class ServerDatabaseMainPanel extends GPanel {
    public ServerDatabaseMainPanel(final ServerDatabaseConnectionService service) {
        setLayout(new CenteringLayout(10));
        // The icon is turned into a URL so the HTML img tag can reference it.
        String url = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();

        StringBuilder html = new StringBuilder();

        html.append(GuiUtilities.getHtmlHead());
        html.append("<body>");
        // A one-row table places the icon beside the service name heading.
        html.append("<center><table>" +
                "<tbody>" +
                "<tr><td><img src=\"").append(url).append("\"></td><td><h1>").append(service.getName()).append("</h1></td></tr>" +
                "</tbody></table><br>");
        html.append("</h1>");
        html.append(service.getDescription());
        html.append("</body>");

        // Making the pane non-editable and transparent lets the HTML read as a label on the white
        // background.
        JEditorPane description = new GEditorPane("text/html", html.toString());
        description.setEditable(false);
        description.setOpaque(false);

        GPanel main = new GPanel(new BorderLayout(10, 10));
        main.setOpaque(true);
        main.setBackground(Color.white);
        // Thirty pixels of padding above and below separate the text and buttons from the shadow
        // border.
        main.setBorder(new EmptyBorder(30, 0, 30, 0));

        JPanel buttonPanel = new GPanel();
        buttonPanel.add(new ProOnlyComponents.Button(new GeneiousAction("Connect to a database") {
            public void actionPerformed(ActionEvent e) {
                service.showNewConnectionDialog();
            }
        }), BorderLayout.CENTER);
        buttonPanel.add(new ProOnlyComponents.Button(new GeneiousAction("How to set up a database") {
            public void actionPerformed(ActionEvent e) {
                // With a null parent, the instructions dialog has no owner frame.
                Dialogs.showMessageDialog(service.getSetupInstructions(), "How to set up a database", null, Dialogs.DialogIcon.INFORMATION);
            }
        }));
        main.add(buttonPanel, BorderLayout.CENTER);
        main.add(description, BorderLayout.NORTH);

        // Returning the preferred size as the maximum keeps the centering layout from stretching
        // the shadow panel beyond its content.
        GPanel shadowPanel = new GPanel(new BorderLayout()) {
            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
        };
        shadowPanel.setBorder(new RoundedShadowBorder());
        shadowPanel.add(main, BorderLayout.CENTER);
        add(shadowPanel);
    }
}
