/*
 * Holds the static glue for document viewer panels: an unsaved-changes prompt, two listener
 * registries, a one-slot pending sequence selection and the split-layout model. Documents stored
 * by setPendingDocuments wait in static fields until dispatchPending hands them to a ViewersPanel
 * and clears them. ViewerSplits is a binary tree that mirrors nested JSplitPanes: leaves hold a
 * ViewersPanel, inner nodes hold a split pane, and split, remove and collapseInto keep the tree
 * and the Swing containers in step. ViewerSplitLocation gives each leaf a row and column position.
 * The tree can be written to a JDOM element and rebuilt from one by restore.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class ViewersPanelUtilities {

    /**
     * Notified through fireViewersChanged with the current factory-to-wrapper map and whether the
     * viewers live in the main frame or a document frame.
     */
    public static interface ViewerListener {
        public void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewerLocation viewerLocation);
    }

    /**
     * Returns true when the caller may go ahead and drop its edits. That happens at once if there
     * is no save action or it is disabled, after Don't Save, or after a Save that leaves the
     * action disabled. Cancel returns false, and so does declining the warning when the save
     * action is still enabled after running it.
     */
    public static boolean confirmDiscardChanges(GeneiousAction saveAction, String windowTitle, String displayName, Component parent) {
        if(saveAction != null && saveAction.isEnabled()) {
            String SAV_IT = "Save";
            String[] optionsArray;
            // Button order differs on macOS, but the choice is matched by label, so the order does
            // not change the result.
            if(SystemUtilities.isMac()) {
                optionsArray = new String[]{SAV_IT,"Cancel","Don't Save"};
            }
            else {
                optionsArray = new String[]{SAV_IT,"Don't Save","Cancel"};
            }

            Dialogs.DialogOptions options = new Dialogs.DialogOptions(optionsArray, "Unsaved changes", parent, Dialogs.DialogIcon.INFORMATION);
            options.setCancelButton("Cancel");
            Object choice = Dialogs.showDialog(options, windowTitle);
            if(choice.equals("Cancel")) {
                return false;
            }
            else if(choice.equals(SAV_IT)) {
                // The action runs synchronously with a null event; if it is still enabled
                // afterwards, the save is treated as having failed.
                saveAction.actionPerformed(null);
                if(saveAction.isEnabled()) {
                    if(!Dialogs.showYesNoDialog(displayName, " Changes could not be saved", parent, Dialogs.DialogIcon.WARNING)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Static and shared by every viewers panel; fireViewersChanged calls them in the order they
     * were added.
     */
    private static List<ViewerListener> listeners = new ArrayList<ViewerListener>();

    /**
     * Separate from listeners: fired with no arguments on every setPendingDocuments call.
     */
    private static SimpleListenerManager listenerManager = new SimpleListenerManager();

    public static void addViewerListener(ViewerListener listener) {
        listeners.add(listener);
    }

    public static void addListener(SimpleListener listener) {
        listenerManager.add(listener);
    }

    /**
     * A single pending slot, so a later setPendingDocuments call replaces an earlier one that was
     * not yet delivered.
     */
    private static List<AnnotatedDocument> pendingDocuments;
    private static SequenceSelection pendingSelection;

    /**
     * The documents are copied into a new list. A null selection clears the pending documents so
     * dispatchPending does nothing, but the simple listeners are fired in both cases.
     */
    public static void setPendingDocuments(DocumentList documents, SequenceSelection selectedSequences) {
        pendingDocuments = new ArrayList<AnnotatedDocument>(documents);
        pendingSelection = selectedSequences;
        if (pendingSelection == null)
            pendingDocuments = null;

        listenerManager.fire();
    }
    public static enum ViewerLocation {
        MAIN_FRAME,
        DOCUMENT_FRAME
    }

    /**
     * Delivers the pending selection to the given panel once; clearing both fields afterwards
     * means a later call finds nothing to deliver.
     */
    static void dispatchPending(ViewersPanel viewersPanel) {
        if (pendingDocuments != null) {
            DocumentViewerSynchronizer.setSequenceSelection2(pendingDocuments, pendingSelection, viewersPanel);
            pendingSelection = null;
            pendingDocuments = null;
        }
    }

    public static void removeListener(SimpleListener listener) {
        listenerManager.remove(listener);
    }

    /**
     * Delivers synchronously on the calling thread.
     */
    static void fireViewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewerLocation viewerLocation) {
        for (ViewerListener listener : listeners) {
            listener.viewersChanged(viewers, viewerLocation);
        }
    }

    /**
     * Location of an unsplit panel: it has no parent and is not a split location, so its position
     * key is empty.
     */
    public static final ViewerSplitLocation ROOT_LOCATION = new ViewerSplitLocation(false, false, false, false, null);

    /**
     * Row and column start at 1 and are set only by the child factories right after construction.
     * They grow only through rightChild (column + 1) and bottomChild (row + 1). Example:
     * ROOT_LOCATION.rightChild().bottomChild() has row 2, column 2 and key "r2c2".
     */
    public static class ViewerSplitLocation {
        private final boolean topSide;
        private final boolean leftSide;
        private final boolean rightSide;
        private final boolean isSplit;
        private final ViewerSplitLocation parent;
        private int row = 1;
        private int column = 1;

        /**
         * Argument order is top, right, left, which differs from the field order; callers must
         * match it.
         */
        private ViewerSplitLocation(boolean topSide, boolean rightSide, boolean leftSide, boolean split, ViewerSplitLocation parent) {
            this.topSide = topSide;
            this.rightSide = rightSide;
            this.leftSide = leftSide;
            this.isSplit = split;
            this.parent = parent;
        }

        public ViewerSplitLocation leftChild() {
            // Same row and column as this location, with the left flag set.
            ViewerSplitLocation newChild = new ViewerSplitLocation(topSide, rightSide, true, true, this);
            newChild.column = column;
            newChild.row = row;
            return newChild;
        }

        public ViewerSplitLocation rightChild() {
            // One column to the right; sets both the right and left flags.
            ViewerSplitLocation newChild = new ViewerSplitLocation(topSide, true, true, true, this);
            newChild.column = column + 1;
            newChild.row = row;
            return newChild;
        }

        public ViewerSplitLocation topChild() {
            ViewerSplitLocation newChild = new ViewerSplitLocation(topSide, rightSide, leftSide, true, this);
            newChild.column = column;
            newChild.row = row;
            return newChild;
        }

        public ViewerSplitLocation bottomChild() {
            // One row down; sets the top and right flags and keeps the left flag.
            ViewerSplitLocation newChild = new ViewerSplitLocation(true, true, leftSide, true, this);
            newChild.column = column;
            newChild.row = row + 1;
            return newChild;
        }

        public ViewerSplitLocation getParent() {
            return parent;
        }

        public boolean isTopSide() {
            return topSide;
        }

        public boolean isRightSide() {
            return rightSide;
        }

        public boolean isLeftSide() {
            return leftSide;
        }

        public boolean isSplitLocation() {
            return isSplit;
        }

        public String getPositionKey() {
            // A non-split location gives ""; a split location at row 1, column 2 gives "r1c2".
            return isSplit ? "r" +  row + "c" + column : "";
        }

    }

    /**
     * A node is a leaf when panel is non-null, and component is then the panel. Otherwise it is an
     * inner node: component is the JSplitPane, and first and second are the top/left and
     * bottom/right subtrees. container stays the same for the node's life and shows component at
     * its centre; topBottom matters only for inner nodes.
     */
    public static class ViewerSplits {
        private ViewerSplits first;
        private ViewerSplits second;
        private ViewersPanel panel;
        private JComponent component;
        private final JPanel container;
        private boolean topBottom;

        public ViewerSplits(ViewersPanel panel, JPanel container) {
            // container must use BorderLayout because content is always added at CENTER.
            assert container.getLayout() instanceof BorderLayout;
            this.panel = panel;
            this.component = panel;
            this.container = container;
            this.first = null;
            this.second = null;
            container.add(panel, BorderLayout.CENTER);

        }

        /**
         * Searches depth-first, top/left before bottom/right, for the leaf holding viewersPanel.
         * That leaf becomes an inner node whose first leaf keeps viewersPanel and whose second
         * leaf holds newDocViewerPanel. Returns the new split pane, or null when no leaf holds
         * viewersPanel.
         */
        public JSplitPane split(final ViewersPanel viewersPanel, ViewersPanel newDocViewerPanel, boolean topBottom, double dividerLocation) {
            if(this.panel == viewersPanel) {
                this.topBottom = topBottom;
                panel = null;
                // A vertical split stacks the panels top and bottom; continuous layout is on.
                final JSplitPane splitPane = new JSplitPane(topBottom ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true);
                JPanel left = new JPanel(new BorderLayout());
                JPanel right = new JPanel(new BorderLayout());
                splitPane.setTopComponent(left);
                splitPane.setBottomComponent(right);
                splitPane.setResizeWeight(0.50);
                splitPane.setBorder(null);

                first = new ViewerSplits(viewersPanel, left);
                second = new ViewerSplits(newDocViewerPanel, right);
                
                // Adding viewersPanel to the left container above already detached it from this
                // container in Swing; removeAll clears what remains before the split pane takes
                // its place.
                container.removeAll();
                component = splitPane;
                container.add(splitPane, BorderLayout.CENTER);
                container.revalidate();
                // A proportional divider location only takes effect once the pane has a size, so
                // it is applied on a later event-queue pass, after the revalidated layout.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        splitPane.setDividerLocation(dividerLocation);
                    }
                });
                return splitPane;
            }
            else if (first != null) {
                JSplitPane result = first.split(viewersPanel, newDocViewerPanel, topBottom, dividerLocation);
                if (result != null) {
                    return result;
                }
                result = second.split(viewersPanel, newDocViewerPanel, topBottom, dividerLocation);
                return result;

            }
            return null;

        }

        /**
         * Only inner nodes act. If a direct child leaf holds viewersPanel, this node takes over
         * the sibling subtree; otherwise both subtrees are searched. Removing from a tree that is
         * a single leaf does nothing.
         */
        public void remove(ViewersPanel viewersPanel) {
            if(panel == null) {
                if(first.panel == viewersPanel) {
                    // The removed leaf's location has this node's location as its parent, which
                    // collapseInto uses to renumber the promoted subtree.
                    this.collapseInto(second, first.panel.getSplitLocation());
                }
                else if(second.panel == viewersPanel){
                    this.collapseInto(first, second.panel.getSplitLocation());
                }
                else {
                    first.remove(viewersPanel);
                    second.remove(viewersPanel);
                }
            }
        }

        /**
         * Copies the sibling's fields into this node, so this node's container, held by the parent
         * split pane, now shows the sibling's component; the sibling object itself is dropped.
         */
        private void collapseInto(ViewerSplits collapsedSplits, ViewerSplitLocation myLocation) {
            panel = collapsedSplits.panel;
            first = collapsedSplits.first;
            second = collapsedSplits.second;
            component = collapsedSplits.component;
            topBottom = collapsedSplits.topBottom;
            // myLocation.getParent() is this node's own location; every leaf under it gets a fresh
            // location derived from there.
            applyLocation(myLocation.getParent());
            container.removeAll();
            container.add(component, BorderLayout.CENTER);
            container.revalidate();
        }

        /**
         * Walks the subtree and gives each leaf a location derived from parent: top/bottom
         * children for vertical splits, left/right children otherwise. Example: a side-by-side
         * split under ROOT_LOCATION gives its leaves the keys "r1c1" and "r1c2".
         */
        private void applyLocation(ViewerSplitLocation parent) {
            if(panel != null) {
                panel.setSplitLocation(parent);
            }
            else {
                first.applyLocation(topBottom ? parent.topChild() : parent.leftChild());
                second.applyLocation(topBottom ? parent.bottomChild() : parent.rightChild());
            }
        }

        /**
         * A leaf gives a panel element, with a viewer attribute naming the selected viewer's
         * factory when one is selected. An inner node gives a split element with dividerLocation,
         * isTopBottom="true" for vertical splits, and topLeft and bottomRight elements that each
         * hold one subtree. restoreSplits reads this shape back.
         */
        public Element toElement() {
            if(panel != null) {
                Element panelElement = new Element("panel");
                DocumentViewerWrapper selectedViewerWrapper = panel.getSelectedViewerWrapper();
                if(selectedViewerWrapper != null) {
                    panelElement.setAttribute("viewer", selectedViewerWrapper.getViewerFactory().getName());
                }
                return panelElement;
            }
            Element topLeft = new Element("topLeft");
            topLeft.addContent(first.toElement());
            Element bottomRight = new Element("bottomRight");
            bottomRight.addContent(second.toElement());

            Element split = new Element("split");
            split.setAttribute("dividerLocation", "" + getDividerProportion((JSplitPane)component));
            if(topBottom) {
                split.setAttribute("isTopBottom", "true");
            }
            split.addContent(topLeft);
            split.addContent(bottomRight);
            return split;
        }

        /**
         * Divider position as a fraction of the space not taken by the divider, measured along the
         * split axis. Example: width 810, divider size 10 and divider at 400 give 400 / 800 = 0.5.
         */
        private static double getDividerProportion(JSplitPane component) {
            int size = component.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? component.getWidth() : component.getHeight();
            return component.getDividerLocation() / (double)(size - component.getDividerSize());
        }

        /**
         * Rebuilds the splits saved by toElement, starting from viewersPanel; only this outermost
         * call passes changeTab as true.
         */
        public static void restore(Element element, SplittableViewersPanel splittableViewersPanel, ViewersPanel viewersPanel) {
            restoreSplits(element, splittableViewersPanel, viewersPanel, true);
        }

        private static void restoreSplits(Element element, final SplittableViewersPanel splittabePanel, final ViewersPanel viewersPanel, boolean changeTab) {
            if(element.getName().equals("panel")) {
                String viewerName = element.getAttributeValue("viewer");
                if(viewerName != null) {
                    // changeTab is true only when the saved layout is a single panel. In that case
                    // the saved viewer tab is applied only if per-document viewer preferences are
                    // in use, while panels inside splits always get their saved tab.
                    if(changeTab && !GuiUtils.isUsePerDocPrefsInViewers()) {
                        return;
                    }
                    selectViewerWithRetry(viewersPanel, viewerName);
                }
            }
            else {
                // The attribute's presence alone marks a vertical split; its value is not read.
                boolean isTopBottom = element.getAttribute("isTopBottom") != null;
                // 0.5 is kept when the attribute is missing or cannot be parsed.
                double dividerLocation = 0.5;
                String dividerLocationString = element.getAttributeValue("dividerLocation");
                if(dividerLocationString != null) {
                    try {
                        dividerLocation = Double.parseDouble(dividerLocationString);
                    }
                    catch(NumberFormatException e) {
                        System.err.println("Failed to parse divider location: " + dividerLocationString);
                        e.printStackTrace();
                    }
                }
                final AtomicReference<ViewersPanel> newReference = new AtomicReference<ViewersPanel>(null);
                final double finalProportion = dividerLocation;
                // The split runs through ThreadUtilities.invokeNowOrWait, and its result is read
                // back from the AtomicReference once that call returns, so the recursion below can
                // use the new panel.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        newReference.set(splittabePanel.split(viewersPanel, isTopBottom, finalProportion));
                    }
                });
                ViewersPanel newViewerPanel = newReference.get();
                // A null result means no split was made, so the saved subtrees are skipped.
                if(newViewerPanel == null) {
                    return;
                }
                // Only the first child element of topLeft and bottomRight is read. The top/left
                // subtree goes to the existing panel and the bottom/right one to the panel just
                // created, matching where split placed them.
                List children = element.getChild("topLeft").getChildren();
                restoreSplits((Element)children.get(0), splittabePanel, viewersPanel, false);
                List children1 = element.getChild("bottomRight").getChildren();
                restoreSplits((Element)children1.get(0), splittabePanel, newViewerPanel, false);
            }
        }

        /**
         * Runs on its own thread so the caller is not blocked. It makes up to 5 attempts, each
         * asking the panel to select the tab through ThreadUtilities.invokeNowOrWait and then
         * sleeping 100 ms, and stops once selectViewerTab returns non-null. After 5 misses, about
         * half a second, only an error line is printed.
         */
        private static void selectViewerWithRetry(final ViewersPanel panel, final String viewerName) {
            if(viewerName == null) {
                return;
            }
            new Thread("selectViewerTabWithRetry") {
                @Override
                public void run() {
                    final AtomicReference<JComponent> selectedViewer = new AtomicReference<JComponent>(null);
                    int tries = 0;
                    while(tries < 5 && selectedViewer.get() == null) {
                        tries++;
                        ThreadUtilities.invokeNowOrWait(new Runnable() {
                            @Override
                            public void run() {
                                selectedViewer.set(panel.selectViewerTab(viewerName)); 
                            }
                        });
                        // The sleep also follows a successful attempt, before the loop check ends
                        // the retries.
                        ThreadUtilities.sleep(100);
                    }
                    if(selectedViewer.get() == null) {
                        System.err.println("FAILED TO SELECT VIEWER: " + viewerName);
                    }
                }
            }.start();
        }


    }
}
