/*
 * Runs the whole program start on a background thread and drives it from the test thread by
 * polling the open windows. Until the main frame shows, each pass looks for a showing dialog with
 * a button ending in Free and clicks it once. Swing components are then read on the event thread
 * to find the source tree and the document table, and the first source row is selected. A sequence
 * added to the primary local database must then appear in the table before a deadline.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.ServiceTree;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The program's start, as ISeekMain.main runs it, up to the main window (under Xvfb): the user
 * answers the welcome dialog, when it shows, with the free mode, then picks the Local Documents source.
 */
class StartTest {

    @Test
    void startOpensMainWindowWithLocalDocumentsAndDocumentTable() throws Exception {
        // A fresh temporary data directory keeps the run away from any existing data, so the table
        // later holds only the document added here.
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        // The hosts the start contacts are pointed at a closed port of this machine.
        System.setProperty("propertiesLocation", "http://localhost:1/properties.txt");
        System.setProperty("splashImageLocation", "http://localhost:1/");
        Thread start = new Thread(() -> ISeekMain.main(new String[0]), "start");
        // A daemon thread cannot keep the JVM alive if main never returns.
        start.setDaemon(true);
        start.start();

        // Deadline of 180000 ms, three minutes, for the main window to appear.
        long end = System.currentTimeMillis() + 180000;
        // Set after the first click, so the button is clicked only once even if the dialog stays
        // open over later passes.
        boolean answered = false;
        while (!isShowing(ISeekFrame.getInstance()) && System.currentTimeMillis() < end) {
            if (!answered) {
                for (Window window : Window.getWindows()) {
                    AbstractButton free = window instanceof JDialog && window.isShowing() ? findButtonEndingWith((JDialog) window, " Free") : null;
                    if (free != null) {
                        // The click is queued on the event thread, as Swing requires, instead of
                        // being run from the test thread.
                        SwingUtilities.invokeLater(free::doClick);
                        answered = true;
                    }
                }
            }
            Thread.sleep(200);
        }
        ISeekFrame frame = ISeekFrame.getInstance();
        assertTrue(isShowing(frame), "the main window shows");

        final List<String> sources = new ArrayList<String>();
        final List<ServiceTree> trees = new ArrayList<ServiceTree>();
        final List<DocumentTable> tables = new ArrayList<DocumentTable>();
        // Component lookup, tree model reads and selection all happen on the event thread;
        // invokeAndWait makes the filled lists visible here afterwards.
        SwingUtilities.invokeAndWait(() -> {
            collect(frame.getContentPane(), trees, tables);
            // The first ServiceTree found in depth-first order is taken as the source tree, and
            // its root's children are the listed sources.
            TreeModel model = trees.get(0).getModel();
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                sources.add(String.valueOf(model.getChild(model.getRoot(), i)));
            }
            trees.get(0).setSelectionRow(0);
        });
        assertTrue(sources.toString().contains("Local"), "sources: " + sources);

        // A document stored in the Local Documents source is listed by the document table showing it.
        CommonUtilities.getPrimaryLocalDatabaseService().addDocumentCopy(
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq1", "ACGT")), ProgressListener.EMPTY);
        // Polls every 500 ms for up to 30 seconds, collecting the tables afresh on each pass,
        // until a table exists and has a row.
        long listed = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> {
                // Cleared first, so only the tables present now are counted.
                tables.clear();
                collect(frame.getContentPane(), new ArrayList<ServiceTree>(), tables);
            });
        } while ((tables.isEmpty() || tables.get(0).getRowCount() == 0) && System.currentTimeMillis() < listed);
        assertEquals("seq1", tables.get(0).getValueAt(0, 0));
        assertFalse(tables.isEmpty(), "the document table is in the window");
        assertTrue(tables.get(0).isShowing(), "the document table shows the selected folder");
        assertEquals(1, tables.get(0).getRowCount(), "the folder's document is listed");
    }

    private static boolean isShowing(Window window) {
        return window != null && window.isShowing();
    }

    private static AbstractButton findButtonEndingWith(Container container, String suffix) {
        for (Component child : container.getComponents()) {
            // Buttons with null text are skipped, and the first match in depth-first order wins.
            if (child instanceof AbstractButton && ((AbstractButton) child).getText() != null && ((AbstractButton) child).getText().endsWith(suffix)) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = findButtonEndingWith((Container) child, suffix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Walks the component tree depth first; each component is checked against both types before
     * its children are visited.
     */
    private static void collect(Component component, List<ServiceTree> trees, List<DocumentTable> tables) {
        if (component instanceof ServiceTree) {
            trees.add((ServiceTree) component);
        }
        if (component instanceof DocumentTable) {
            tables.add((DocumentTable) component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, trees, tables);
            }
        }
    }
}
