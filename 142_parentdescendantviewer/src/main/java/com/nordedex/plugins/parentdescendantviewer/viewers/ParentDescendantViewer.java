/*
 * Builds a Swing panel for one document: an options bar along the top, a horizontal split in the
 * middle and an indicator label along the bottom. The parent sub-viewer sits on the left of the
 * split and the descendant sub-viewer on the right. Both share the same options object and go-to
 * action, and each is handed a value taken from the other. The divider position is saved to
 * package-wide user preferences whenever it moves and read back when the next viewer is built.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.SystemColor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * A Geneious {@link com.nordedex.geneious.publicapi.plugin.DocumentViewer}
 * that displays the parents and children of a document.
 */
public class ParentDescendantViewer extends DocumentViewer {

    private final AnnotatedPluginDocument document;
    private final JComponent component;

    /**
     * This preferences node is static and per package, so a divider position saved by one viewer
     * instance is read by every viewer built later.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(ParentDescendantViewer.class);
    private static final String DIVIDER_POSITION_PREF_KEY = "absoluteDividerPosition";

    /**
     * The same key is passed both to the options constructor and to restorePreferences.
     */
    private static final String PARENT_PREF_KEY = "parentPrefKey";

    /**
     * A single go-to action is given to the options bar and to both sub-viewers, so every one of
     * them drives the same action.
     */
    private LineageAction goToAction = new LineageAction("Go to", "Goes to the currently selected document",
            IconUtilities.getIcons("goto16.png"), "gotoButton");

    private LineageAction exportAction = new ExportAction(this);
    private ParentOrDescendantSubViewer parentViewer;
    private ParentOrDescendantSubViewer descendantViewer;

    /**
     * Creates a new ParentDescendantViewer
     * @param document the document to view lineages for.
     */
    public ParentDescendantViewer(AnnotatedPluginDocument document) {
        this.document = document;
        // Building the panel here relies on the field initializers for goToAction and exportAction
        // having already run, which Java guarantees before the constructor body. document must
        // also be assigned first, because createSplitPane passes it to both sub-viewers.
        this.component = createPanel();
    }

    AnnotatedPluginDocument getDocument() {
        return document;
    }

    private JPanel createPanel() {
        JPanel toReturn = new JPanel(new BorderLayout());
        ParentDescendantOptions options = createOptions();
        JSplitPane split = createSplitPane(options);
        toReturn.add(options.getPanel(), BorderLayout.NORTH);
        if(split != null) {
            toReturn.add(split, BorderLayout.CENTER);
        }
        // On Mac the label is given a smaller font attribute and only padding. Elsewhere a 1-pixel
        // top line in the control-shadow colour separates it from the split pane.
        JLabel partialIndicator = ParentOrDescendantSubViewer.a(SystemUtilities.isMac() ? " size=-2" : "");
        if (SystemUtilities.isMac()) {
            partialIndicator.setBorder(new EmptyBorder(3, 3, 3, 3));
        }
        else {
            partialIndicator.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, SystemColor.controlShadow),
                new EmptyBorder(3, 3, 3, 3)));
        }
        toReturn.add(partialIndicator, BorderLayout.SOUTH);
        
        return toReturn;

    }

    private ParentDescendantOptions createOptions() {

        ParentDescendantOptions toReturn = new ParentDescendantOptions(PARENT_PREF_KEY,
                Arrays.asList(goToAction, exportAction));
        toReturn.restorePreferences(PARENT_PREF_KEY, true);
        return toReturn;
    }

    private JSplitPane createSplitPane(ParentDescendantOptions options) {
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setContinuousLayout(true);

        // The boolean argument is the only difference between the two sides: false builds the
        // parent side and true builds the descendant side.
        parentViewer = new ParentOrDescendantSubViewer(document, false, options, goToAction);
        descendantViewer = new ParentOrDescendantSubViewer(document, true, options, goToAction);
        /* each side is given a value from the other once both exist */
        parentViewer.a(descendantViewer.a());
        descendantViewer.a(parentViewer.a());

        final JComponent left = parentViewer.b();
        final JComponent right = descendantViewer.b();
        // On Mac each side gets a 1-pixel line on the edge that faces the divider.
        if(SystemUtilities.isMac()) {
            left.setBorder(new MatteBorder(0, 0, 0, 1, SystemColor.controlShadow));
            right.setBorder(new MatteBorder(0, 1, 0, 0, SystemColor.controlShadow));
        }
        splitPane.add(left);
        splitPane.add(right);
        // -1 means no position has been stored yet. getInt returns this default when the key is
        // missing or cannot be parsed.
        int divPos = preferences.getInt(DIVIDER_POSITION_PREF_KEY, -1);
        if(divPos != -1) {
            splitPane.setDividerLocation(divPos);
        }
        setDividerLocationWhenShowing(splitPane, 0.5);
        // A weight of 0.5 shares any extra width equally between the two sides when the pane is
        // resized.
        splitPane.setResizeWeight(0.5);
        splitPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                JSplitPane splitPane = (JSplitPane)event.getSource();
                // Only this property is acted on, and the absolute pixel location is stored. For
                // example, dragging the divider to 300 saves 300, and the next viewer starts with
                // setDividerLocation(300).
                if(event.getPropertyName().equals("lastDividerLocation")) {

                    preferences.putInt(DIVIDER_POSITION_PREF_KEY, splitPane.getDividerLocation());
                }

            }
        });
        return splitPane;
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * The divider can only be placed by fraction once the pane is showing and has a size. Without
     * a size the call would have nothing to measure against, so the method defers itself. If the
     * pane is showing but has zero size, it waits for the first resize. If the pane is not
     * showing, it waits for a hierarchy event that turns showing on. Each listener removes itself
     * before retrying, so it fires only once. For example, with a width of 810 and a 10-pixel
     * divider, a fraction of 0.5 places the divider at 400.
     */
    private static JSplitPane setDividerLocationWhenShowing(final JSplitPane splitPane, final double relativeLocation) {
        if (splitPane.isShowing()) {
            if(splitPane.getWidth() > 0 && splitPane.getHeight() > 0) {
                splitPane.setDividerLocation(relativeLocation);
            }
            else {
                splitPane.addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent e) {
                        splitPane.removeComponentListener(this);
                        setDividerLocationWhenShowing(splitPane, relativeLocation);
                    }
                });
            }
        } else {
            splitPane.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && splitPane.isShowing()) {
                        splitPane.removeHierarchyListener(this);
                        setDividerLocationWhenShowing(splitPane, relativeLocation);
                    }
                }
            });
        }

        return splitPane;
    }

    List<URN> getAllUrns() {
        
        // The URN lists from the parent side and the descendant side are both gathered through
        // urnsOf before being combined.
        return j.a(urnsOf(parentViewer), urnsOf(descendantViewer));
        
    }

    private static List<URN> urnsOf(ParentOrDescendantSubViewer parentOrDescendantSubViewer) {
        // When this check fails, the side contributes an immutable empty list rather than null, so
        // the combining step always receives two lists.
        if(!parentOrDescendantSubViewer.a()) {
            return Collections.emptyList();
        }
        return parentOrDescendantSubViewer.a();
    }

}
