package com.nordedex.iseek.application;

import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.ServiceTree;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The program's start, as ISeekMain.main runs it, up to the main window (under Xvfb).
 */
class StartTest {

    @Test
    void startOpensMainWindowWithLocalDocumentsAndDocumentTable() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        // The hosts the start contacts are pointed at a closed port of this machine.
        System.setProperty("propertiesLocation", "http://localhost:1/properties.txt");
        System.setProperty("splashImageLocation", "http://localhost:1/");
        ISeekMain.main(new String[0]);
        ISeekFrame frame = ISeekFrame.getInstance();
        assertNotNull(frame);
        final List<String> sources = new ArrayList<String>();
        final List<Component> tables = new ArrayList<Component>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                collect(frame.getContentPane(), sources, tables);
            }
        });
        assertTrue(frame.isShowing());
        assertTrue(sources.contains("Local Documents"), "sources: " + sources);
        assertFalse(tables.isEmpty());
    }

    private static void collect(Component component, List<String> sources, List<Component> tables) {
        if (component instanceof ServiceTree) {
            TreeModel model = ((JTree) component).getModel();
            Object root = model.getRoot();
            sources.add(String.valueOf(root));
            for (int i = 0; i < model.getChildCount(root); i++) {
                sources.add(String.valueOf(model.getChild(root, i)));
            }
        }
        if (component instanceof DocumentTable) {
            tables.add(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, sources, tables);
            }
        }
    }
}
