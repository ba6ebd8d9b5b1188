/*
 * Builds and shows an About dialog: a logo and an HTML text pane sit over a background image, with
 * a button row at the bottom. The constructor only sets the owner frame; initialise must be called
 * to build, size, position and show the dialog. The license button switches the text pane between
 * the about HTML and a license agreement read from a file, using the logo's visibility as the
 * switch state. The Close button, the Escape key and closing the window all dispose of the dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class AboutFrame extends JDialog {
    public AboutFrame(Frame frame) throws HeadlessException {
        super(frame);
    }

    public void initialise() {
        setTitle("About " + Geneious.getName());
        final Image image = IconUtilities.getImage("about_background.png");
        // MediaTracker blocks until the background image has finished loading, so BackgroundPanel
        // receives a fully loaded image; if the wait is interrupted, the dialog is built anyway.
        MediaTracker mediaTracker = new MediaTracker(this);
        mediaTracker.addImage(image, 0);

        try {
            mediaTracker.waitForAll();
        } catch (InterruptedException e) {
        }

        getContentPane().setLayout(new BorderLayout());

        JPanel backgroundPanel = new BackgroundPanel(image, new BorderLayout(0, 15));

        // The background colour is white.
        backgroundPanel.setBackground(new Color(1.0f, 1.0f, 1.0f));
        backgroundPanel.setBorder(new EmptyBorder(10, 20, 10, 20));

        Icon geneiousIcon = IconUtilities.getIcons("geneious_withName.png").getOriginalIcon();
        final JLabel logoLabel = new JLabel(geneiousIcon);
        logoLabel.setOpaque(false);

        final JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");

        final String aboutString = AboutStrings.getAboutString();

        textPane.setText(aboutString);
        textPane.setOpaque(false);
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        textPane.setEditable(false);
        final SimpleAttributeSet centred = new SimpleAttributeSet();
        StyleConstants.setAlignment(centred, StyleConstants.ALIGN_CENTER);
        textPane.setParagraphAttributes(centred, true);

        JScrollPane textScrollPane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        textScrollPane.setBorder(null);
        textScrollPane.setOpaque(false);
        textScrollPane.getViewport().setOpaque(false);
        
        String licenseTextInit;
        // This fallback message, with a link to the license agreement, is kept only when reading
        // the file below fails.
        licenseTextInit = "<html>Failed to load license agreement, please see " + Program.URLs.asLink(Program.URLs.licenseAgreement()) + "<html>";

        try {
            // The path is relative, so it is resolved against the process's working directory.
            licenseTextInit = FileUtilities.getTextFromFile(new File("resources"+File.separator+ "GENEIOUS software license agreement for downloads.html"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        final GButton licenseButton = new GButton("License Agreements");
        final GButton closeButton = new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent arg0) {
                setVisible(false);
                dispose();
            }
        });

        licenseButton.setOpaque(false);
        closeButton.setOpaque(false);

        // The buttons are right-aligned; on Mac the license button comes before Close, and
        // elsewhere Close comes first.
        if (SystemUtilities.isMac()) {
            buttonPanel.add(licenseButton);
            buttonPanel.add(closeButton);
        } else {
            buttonPanel.add(closeButton);
            buttonPanel.add(licenseButton);
        }

        // The copy exists because licenseTextInit is reassigned, so it cannot be captured directly
        // by the anonymous listener below.
        final String licenseTextCopy = licenseTextInit;
        licenseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The logo's visibility is the switch state: visible means the about text is
                // shown, hidden means the license text is shown.
                logoLabel.setVisible(!logoLabel.isVisible());
                licenseButton.setText(logoLabel.isVisible() ? "License Agreements" : "About Geneious");
                textPane.setText(logoLabel.isVisible() ? aboutString : licenseTextCopy);
                if(logoLabel.isVisible()){
                    // Centring is applied again after setText only for the about text; the license
                    // text keeps the pane's default alignment.
                    textPane.setParagraphAttributes(centred, true);
                }
                // Moving the caret to 0 scrolls the newly set text back to its top.
                textPane.setCaretPosition(0);
            }
        });

        backgroundPanel.add(logoLabel, BorderLayout.NORTH);
        backgroundPanel.add(textScrollPane, BorderLayout.CENTER);
        backgroundPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(backgroundPanel, BorderLayout.CENTER);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Making Close the default button lets Enter close the dialog.
        getRootPane().setDefaultButton(closeButton);
        getRootPane().setOpaque(false);

        AbstractAction aa = new AbstractAction() {
            public void actionPerformed(ActionEvent arg0) {
                setVisible(false);
                dispose();
            }
        };

        textPane.getActionMap().put("closeAbout", aa);
        // Binding Escape with WHEN_IN_FOCUSED_WINDOW makes it close the dialog whichever component
        // inside the window has focus.
        textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAbout");
        pack();
        // The width is increased by 20 pixels after pack, and the height is left as pack set it.
        setSize(new Dimension(getSize().width + 20, getSize().height ));
        setLocationRelativeTo(GuiUtilities.getMainFrame());
        setVisible(true);
    }
}
