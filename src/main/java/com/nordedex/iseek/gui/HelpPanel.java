/*
 * Builds a titled help panel around a tabbed pane: tab 0 pages through HTML tutorial files from
 * resources/tutorial, tab 1 shows HTML help text, and one extra tab can hold a document viewer.
 * The shown tab, or a hidden panel, is kept in a shared Preferences node under "helpType": closing
 * writes an empty string, tab changes and showHelp or showTutorial write the tab's value, and the
 * constructor reads it back. Tutorial files are listed once, on first use, and savePreferences and
 * loadPreferences keep the current page.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class for showing a tutorial and help pane.
 */
public class HelpPanel extends CloseButtonTitledPanel {
    private JTextPane tutorialTextPane;
    public JTextPane helpTextPane;
    private JPanel tutorialPanel;
    /**
     * Reads "0 of 0" until the first tutorial page is shown.
     */
    private JLabel pageLabel = new JLabel("0 of 0");
    private JTabbedPane tabbedPane;
    /**
     * Relative, so it resolves against the process's working directory.
     */
    private static final File tutorialDirectory = new File("resources" + File.separator + "tutorial");
    private int currentTutorialPage = 0;
    private JButton prevButton;
    private JButton nextButton;

    /**
     * Static, so every HelpPanel shares one node and the same helpType and tutorialPage keys.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(HelpPanel.class);
    public File[] tutorialFiles;
    /**
     * Guards loadTutorialFiles so the directory is listed and page 0 shown only once.
     */
    private boolean hasLoadedTutorial = false;

    /** The viewer tab opened from the help, its documents and viewer; null while there is none. */
    private JComponent viewerComponent = null;
    private AnnotatedDocument[] viewerDocuments = null;
    private DocumentViewer viewer = null;

    public HelpPanel(MenuHelper menuHelper) {
        setCloseAction(new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
                setVisible(false);
                // An empty helpType makes the next constructor start with the panel hidden.
                getPreferences().put("helpType", "");
            }
        });
        helpTextPane = new JTextPane();
        helpTextPane.setEditable(false);
        helpTextPane.setContentType("text/html");
        JScrollPane helpScrollPane = new JScrollPane(helpTextPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        helpScrollPane.setBorder(new CompoundBorder(new EmptyBorder(3,5,5,5), GuiUtils.panelBorder));
        helpScrollPane.setOpaque(false);
        createTutorialPanel();
        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Tutorial", tutorialPanel);
        tabbedPane.addTab("Help", helpScrollPane);
        // Registered after both tabs are added, so the first tab's selection during construction
        // writes no helpType.
        tabbedPane.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                if(getTabbedPane(HelpPanel.this).getSelectedIndex() == 0){
                    getPreferences().put("helpType", "tutorialVisible");
                } else {
                    getPreferences().put("helpType", "helpVisible");
                }
            }
        });
        insideComponent = tabbedPane;
        title = "Help";
        setOpaque(false);

        // Fills the Help tab with the welcome text until a caller supplies content.
        setHelpContent("", "");

        buildLayout();

        // A missing key defaults to the tutorial; the empty string from the close action, or any
        // other value, keeps the panel hidden.
        String visibility = preferences.get("helpType", "tutorialVisible");
        if(visibility.equals("helpVisible")){
            showHelp();
        } else if(visibility.equals("tutorialVisible")) {
            showTutorial();
        } else {
            setVisible(false);
        }
    }

    private void createTutorialPanel() {
        tutorialPanel = new JPanel(new BorderLayout());
        tutorialPanel.setOpaque(false);
        tutorialPanel.setBorder(new CompoundBorder(new EmptyBorder(3,5,5,5), GuiUtils.panelBorder));
        tutorialPanel.setBackground(Color.white);

        JPanel header = new JPanel(new GridBagLayout());
        header.setBackground(Color.white);
        nextButton = new JButton(new AbstractAction("Next") {
            public final void actionPerformed(ActionEvent e) {
                setTutorialPage(HelpPanel.this, getCurrentTutorialPage(HelpPanel.this) + 1);
            }
        });
        prevButton = new JButton(new AbstractAction("Previous") {
            public final void actionPerformed(ActionEvent e) {
                setTutorialPage(HelpPanel.this, getCurrentTutorialPage(HelpPanel.this) - 1);
            }
        });
        nextButton.setOpaque(false);
        prevButton.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.weighty = 0;
        c.weightx = 1;
        c.insets = new Insets(3, 3, 3, 3);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        header.add(prevButton, c);
        c.weightx = 0;
        c.anchor = GridBagConstraints.CENTER;
        header.add(pageLabel, c);
        // Equal weights on both buttons and none on the label split spare width evenly, keeping
        // the label centered; REMAINDER ends the row.
        c.weightx = 1;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        header.add(nextButton, c);
        tutorialPanel.add(header, BorderLayout.NORTH);

        tutorialTextPane = new JTextPane();
        tutorialTextPane.setEditable(false);
        tutorialTextPane.setContentType("text/html");
        JScrollPane tutorialScrollPane = new JScrollPane(tutorialTextPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        tutorialScrollPane.setBorder(null);
        tutorialPanel.add(tutorialScrollPane, BorderLayout.CENTER);
    }

    @Override
    public final Dimension getPreferredSize() {
        // Fixed at 275 by 800 whatever the content.
        return new Dimension(275, 800);
    }

    public final void setHelpContent(String title, String body){
        // An empty body, whatever the title, is replaced by a welcome heading and text.
        if(body.length() == 0){
            title = "Welcome to " + Program.getProgramName();
            body = "Click on one of the services listed on the left-hand side of this window for help on that particular service.";
        }
        StringBuilder helpHTML = new StringBuilder();
        helpHTML.append("<head>");
        helpHTML.append("<style type=\"text/css\">");
        helpHTML.append(AnnotatedDocument.Utilities.getHTMLStylesheet());
        helpHTML.append("</style>");
        helpHTML.append("</head>");
        // title and body are inserted as HTML without escaping, so callers may pass markup.
        helpHTML.append("<body> <h2 class=\"orange\">" + title + "</h2>" + body + "</body>");
        helpTextPane.setText(helpHTML.toString());    
    }

    public final void showHelp() {
        loadTutorialFiles();
        tabbedPane.setSelectedIndex(1);
        setVisible(true);
        getPreferences().put("helpType", "helpVisible");
    }

    public final void showTutorial() {
        loadTutorialFiles();
        tabbedPane.setSelectedIndex(0);
        setVisible(true);
        getPreferences().put("helpType", "tutorialVisible");
    }

    private void loadTutorialFiles() {
        if (hasLoadedTutorial) return;
        hasLoadedTutorial = true;
        // listFiles returns null for a missing or unreadable directory; the one placeholder file
        // then keeps the array non-empty, so page indexing and the page label still work.
        tutorialFiles = tutorialDirectory.listFiles(new FilenameFilter() {
            public final boolean accept(File dir, String name) {
                return name.endsWith(".html");
            }
        });
        if(tutorialFiles == null || tutorialFiles.length == 0){
            tutorialFiles = new File[]{new File("failed")};
        }

        // Sorted by name, since listFiles gives no order, e.g. 01-start.html before
        // 02-search.html.
        Arrays.sort(tutorialFiles, new Comparator() {
            public final int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;
                return f1.getName().compareTo(f2.getName());
            }
        });
        showTutorialPage(0);
    }

    /**
     * pageNumber must lie in 0 to tutorialFiles.length-1; Previous is disabled on the first page
     * and Next on the last, keeping the buttons in range. Example: page 0 of 3 shows "1 of 3" with
     * only Next enabled. Buttons and label update even if loading fails.
     */
    private void showTutorialPage(int pageNumber) {
        try {
            tutorialTextPane.setPage(tutorialFiles[pageNumber].toURL());
        } catch (IOException e) {
            e.printStackTrace();
        }

        prevButton.setEnabled(pageNumber > 0);
        nextButton.setEnabled(pageNumber < tutorialFiles.length - 1);
        pageLabel.setText((pageNumber+1) + " of " + tutorialFiles.length);
        currentTutorialPage = pageNumber;
    }

    public void setHelpText(String title, String body) {
        setHelpContent(title, body);
    }

    public boolean isTutorialShowing() {
        // A hidden panel with tab 0 selected reports false.
        return isVisible() && tabbedPane.getSelectedIndex() == 0;
    }

    /**
     * Shows a viewer of documents, chosen from the help, in its own tab, in place of any viewer
     * shown before.
     */
    public void helpPanelViewerSelected(String pathName, Icon icon, JComponent component, AnnotatedDocument[] documents, DocumentViewer viewer) {
        // If clear() returns false, the existing viewer tab and its changes stay.
        if (!clear()) {
            return;
        }
        viewerComponent = component;
        viewerDocuments = documents;
        this.viewer = viewer;
        // Appended after Tutorial and Help at index 2 and selected; the tab listener then writes
        // helpVisible because the index is not 0.
        tabbedPane.addTab(pathName, icon, component);
        tabbedPane.setSelectedComponent(component);
        setVisible(true);
    }

    /**
     * Closes the viewer tab once one of its documents has been deleted.
     */
    public void checkViewerDocumentsExist() {
        if (viewerDocuments == null) {
            return;
        }
        for (AnnotatedDocument document : viewerDocuments) {
            // Only a document once in the local repository and now gone counts as deleted;
            // documents never stored keep the tab open. The tab closes without any offer to save.
            if (document.hasEverBeenInLocalRepository() && !document.isInLocalRepository()) {
                tabbedPane.remove(viewerComponent);
                viewerComponent = null;
                viewerDocuments = null;
                viewer = null;
                return;
            }
        }
    }

    /**
     * Closes the viewer tab, first offering to save changes made in it.
     *
     * @return false if the user chose to keep the viewer and its unsaved changes.
     */
    public boolean clear() {
        if (viewerComponent == null) {
            return true;
        }
        // saveAction is null when there is no viewer or it has no action provider.
        GeneiousAction saveAction = viewer == null || viewer.getActionProvider() == null ? null : viewer.getActionProvider().getSaveAction();
        if (!ViewersPanelUtilities.confirmDiscardChanges(saveAction, "The viewer in the help panel has unsaved changes. Do you want to save them?",
                "Changes could not be saved. Do you want to continue anyway (the unsaved changes will be discarded)?", this)) {
            return false;
        }
        tabbedPane.remove(viewerComponent);
        viewerComponent = null;
        viewerDocuments = null;
        viewer = null;
        return true;
    }

    /**
     * The component on the selected tab, e.g. to print it.
     */
    public JComponent getCurrentComponent() {
        return (JComponent) tabbedPane.getSelectedComponent();
    }

    public void savePreferences() {
        // Read back by loadPreferences.
        preferences.putInt("tutorialPage", currentTutorialPage);
    }

    /**
     * Reopens the tutorial at the page it was left on.
     */
    public void loadPreferences() {
        loadTutorialFiles();
        // Clamps the stored page to the last one, e.g. stored 7 with 5 files shows page index 4
        // ("5 of 5"); on first use loadTutorialFiles has just shown page 0.
        showTutorialPage(Math.min(preferences.getInt("tutorialPage", 0), tutorialFiles.length - 1));
    }

    public static Preferences getPreferences() {
        return preferences;
    }

    public static JTabbedPane getTabbedPane(HelpPanel helpPanel) {
        return helpPanel.tabbedPane;
    }

    /**
     * Used by the Next and Previous actions, which add or subtract one from this page.
     */
    public static int getCurrentTutorialPage(HelpPanel helpPanel) {
        return helpPanel.currentTutorialPage;
    }

    public static void setTutorialPage(HelpPanel helpPanel, int i) {
        helpPanel.showTutorialPage(i);
    }
}
