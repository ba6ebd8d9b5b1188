/*
 * Loads only the history plugin, finds the factory it offers for a plain nucleotide document, and
 * checks that the factory is Pro only while the license is not Pro. A ViewersPanel is then built
 * on the event thread around a proxy frame and a menu helper whose refresh does nothing. The panel
 * is given the document and awaited through a latch that is counted down once it shows it. The
 * component the panel made for the History factory must be the upgrade notice, with no history
 * component anywhere beneath it.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.ViewersPanel;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plugin adds the "History" viewer for one document; it is Pro only, so in the free mode the
 * program's viewers panel shows the upgrade notice in its place rather than the history.
 */
class DocumentHistoryViewerTest {

    @Test
    void historyViewIsOfferedButReplacedInFreeMode() throws Exception {
        TestGeneious.initializePlugins("com.nordedex.plugins.documentHistory.DocumentHistoryViewerPlugin");
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("seq1", "ACGT"));
        DocumentViewerFactory found = null;
        // The last factory named History wins; if there is none, the next assertion fails.
        for (DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(document)) {
            if (factory.getName().equals("History")) {
                found = factory;
            }
        }
        // An effectively final copy, so the lambdas below can compare against it.
        final DocumentViewerFactory history = found;
        assertNotNull(history);
        assertTrue(history.isProOnly());
        assertFalse(License.isProVersion());

        final CountDownLatch shown = new CountDownLatch(1);
        // A one-element array lets the lambda hand the panel back to the test thread.
        final ViewersPanel[] panel = new ViewersPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            // Stand-in for the main frame around the panel: help text and menu refreshes go nowhere.
            ServicePanelProvider frame = (ServicePanelProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {ServicePanelProvider.class}, (proxy, method, args) -> null);
            MenuHelper menus = new MenuHelper(frame, null) {
                @Override
                public void refreshMenu() {
                }
            };
            panel[0] = new ViewersPanel(new ArrayList<AnnotatedDocument>(), menus,
                    ViewersPanelUtilities.ViewerLocation.MAIN_FRAME, ViewersPanelUtilities.ROOT_LOCATION);
            // The callback counts the latch down, which releases the wait below.
            panel[0].setDocuments(Collections.singletonList((AnnotatedDocument) document), shown::countDown);
        });
        // Waits up to 60 seconds; a timeout returns false and fails the test.
        assertTrue(shown.await(60, TimeUnit.SECONDS));
        final List<Component> shownForHistory = new ArrayList<Component>();
        SwingUtilities.invokeAndWait(() -> {
            for (DocumentViewerWrapper wrapper : panel[0].getViewerWrappersWithSelectedFirst()) {
                // Wrappers are matched by identity with the factory found above, so another
                // factory that is only named History would not count.
                if (wrapper.getViewerFactory() == history) {
                    shownForHistory.add(wrapper.getDocumentViewer().getComponent());
                }
            }
        });
        assertEquals(1, shownForHistory.size(), "the History tab is made");
        assertTrue(shownForHistory.get(0) instanceof SpecialDocumentPreview, "the upgrade notice shows: " + shownForHistory.get(0));
        List<Component> components = new ArrayList<Component>();
        // Gathers the notice and every descendant, so a history component nested at any depth
        // would be caught.
        collect(shownForHistory.get(0), components);
        assertFalse(components.stream().anyMatch(c -> c instanceof DocumentHistoryViewerComponent), "the history is not shown");
    }

    private static void collect(Component component, List<Component> found) {
        found.add(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, found);
            }
        }
    }
}
