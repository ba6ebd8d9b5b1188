/*
 * Provides a plugin option whose value is the list of tracks ticked in a check box tree.
 * populateTree clears a shared root node, asks a TrackSource to add nodes, and starts a background
 * thread that looks up each track's download size and appends it to the node label. When an edit
 * ends, the value is rebuilt from the ticked leaves through the source; setting a value goes the
 * other way, matching leaf names. The value does not round-trip through a string: it is written as
 * an empty string and read back as an empty list.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public class TrackSelectionOption extends Options.Option<List<TrackSelection>, JPanel> {

    /**
     * Kept across rebuilds: populateTree creates it once and later only empties it, so the model
     * built in createComponent keeps pointing at the same root.
     */
    private MutableTreeNode rootNode;
    /**
     * Starts as a DefaultTrackSource and is replaced by loadTracks; every conversion between names
     * and selections goes through it.
     */
    private TrackSource trackSource = new DefaultTrackSource();
    /**
     * Null until createComponent runs; populateTree skips its view updates while it is null.
     */
    JTree tree;


    public TrackSelectionOption(String id, String label) {
        super(id, label, Collections.<TrackSelection>emptyList());
        // Fills the root before any component exists, so createComponent wraps an already
        // populated tree.
        populateTree(ProgressListener.EMPTY);
        setSpanningComponent(true);
        setRestorePreferenceApplies(false);
    }

    @Override
    public List<TrackSelection> getValueFromString(String value) {
        // Selections are not parsed from a string, so any stored value comes back as no tracks.
        return Collections.emptyList();
    }

    @Override
    protected void setValueOnComponent(JPanel panel, List<TrackSelection> trackSelections) {
        // Only names are passed on; the source decides which of them to tick before the tree is
        // updated.
        List<String> trackNames = trackNames(trackSelections);
        selectNames(trackNames);
    }

    private List<String> trackNames(List<TrackSelection> trackSelections) {
        // Lists.transform returns a view backed by trackSelections that maps each element on
        // access, not a copy.
        return Lists.transform(trackSelections, new Function<TrackSelection, String>() {
            public String apply(TrackSelection selection) {
                return selection.name;
            }
        });
    }

    @Override
    public String getValueAsString(List<TrackSelection> value) {
        return "";
    }

    @Override
    protected JPanel createComponent() {
        // Wraps the existing rootNode, so later rebuilds in populateTree appear after
        // nodeStructureChanged without a new model.
        tree = new JTree(new DefaultTreeModel(rootNode));
        // With the root hidden, its children show as top-level rows, which populateTree expands.
        tree.setRootVisible(false);
        tree.setBorder(new EmptyBorder(5, 5, 5, 5));
        CheckboxTreeRenderer cellRenderer = new CheckboxTreeRenderer();
        CheckboxTreeEditor cellEditor = new CheckboxTreeEditor(tree);
        // Stop and cancel both recompute the value from the whole tree, so the value follows the
        // ticked leaves however an edit ends.
        cellEditor.addCellEditorListener(new CellEditorListener() {
            public void editingStopped(ChangeEvent e) {
                setValue(getSelectedTracks());
            }

            public void editingCanceled(ChangeEvent e) {
                setValue(getSelectedTracks());
            }
        });
        tree.setCellEditor(cellEditor);
        tree.setCellRenderer(cellRenderer);
        // Without this the tree never consults the editor, and the check boxes could not be
        // toggled.
        tree.setEditable(true);
        JPanel panel = new GPanel(new BorderLayout());
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setPreferredSize(new Dimension(320, 240));
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Swaps in a new source and rebuilds the tree; if the source returned no URL entries, it
     * returns false and leaves the option value as it was.
     */
    public boolean loadTracks(TrackSource source, final Cancelable cancelable) {
        trackSource = source;
        if(!populateTree(cancelable)) {
            return false;
        }
        // Sets the value from what the rebuilt tree has ticked, replacing the selection made under
        // the previous source.
        setValue(getSelectedTracks());
        return true;
    }

    /**
     * Rebuilds the tree from the track source and starts looking up the track sizes in the background.
     *
     * @param cancelable stops the background size lookup when canceled
     * @return boolean True if the track source supplied any tracks.
     */
    private boolean populateTree(Cancelable cancelable) {
        // The first call creates the root; later calls empty it in place by removing index 0 until
        // no children remain, so the model and JTree keep the same root object.
        if (rootNode == null) {
            rootNode = new DefaultMutableTreeNode();
        }
        else {
            while (rootNode.getChildCount() > 0) {
                rootNode.remove(0);
            }
        }
        // The source adds its nodes and returns a map from each leaf whose size is looked up to
        // its URL; for example, a source that adds group nodes but an empty map makes this method
        // return false.
        Map<SelectableTreeNode, String> nodeUrls = trackSource.addTrackNodes(rootNode);
        fetchTrackSizes(nodeUrls, cancelable);

        if (tree != null) {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            // Needed because the root's children were changed directly rather than through the
            // model, so without it the JTree would show stale rows.
            model.nodeStructureChanged(rootNode);
            for (int i = 0; i < rootNode.getChildCount(); i++) {
                TreeNode childNode = rootNode.getChildAt(i);
                if (childNode instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode defaultNode = (DefaultMutableTreeNode)childNode;
                    // Children of the root sit at level 1, so each top-level group is expanded
                    // while deeper levels stay collapsed.
                    if (defaultNode.getLevel() == 1) {
                        tree.expandPath(new TreePath(defaultNode.getPath()));
                    }
                }
            }
            tree.invalidate();
            tree.revalidate();
        }

        return !nodeUrls.isEmpty();
    }


    private List<TrackSelection> getSelectedTracks() {
        // Leaves are gathered depth-first in tree order, and the source turns the names into
        // TrackSelection objects.
        List<String> names = collectSelectedNames(rootNode, new ArrayList<String>());
        return trackSource.toTrackSelections(names);
    }

    private void selectNames(List<String> names) {
        List<String> selectedNames = trackSource.resolveSelectedNames(names);
        // A null result from the source leaves the current ticks unchanged.
        if (selectedNames != null) {
            selectNodes(rootNode, selectedNames);
        }
    }

    private void selectNodes(TreeNode rootNode, List<String> selectedNames) {
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            TreeNode treeNode = rootNode.getChildAt(i);
            // A node with children is treated as a group and recursed into; only childless
            // SelectableTreeNodes change. With names [a] and leaves a and b, a is ticked and b is
            // unticked.
            if (treeNode.getChildCount() > 0) {
                selectNodes(treeNode, selectedNames);
            }
            else {
                if (treeNode instanceof SelectableTreeNode) {
                    ((SelectableTreeNode)treeNode).setSelected(selectedNames.contains(((SelectableTreeNode)treeNode).getName()));
                }
            }
        }
    }

    private List<String> collectSelectedNames(TreeNode rootNode, List<String> collectedNames) {
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            TreeNode treeNode = rootNode.getChildAt(i);
            if (treeNode.getChildCount() > 0) {
                collectSelectedNames(treeNode, collectedNames);
            }
            else {
                if (treeNode instanceof SelectableTreeNode && ((SelectableTreeNode)treeNode).isSelected()) {
                    // Concatenating an empty string makes a String of the name, giving "null" for
                    // a null name.
                    collectedNames.add(((SelectableTreeNode)treeNode).getName()+ "");
                }
            }
        }
        return collectedNames;
    }

    private void fetchTrackSizes(final Map<SelectableTreeNode, String> nodeUrls, final Cancelable cancelable) {
        // Starts one thread per rebuild; the cancelable is checked before each URL, so a cancel
        // stops the remaining lookups but not one already in progress.
        new Thread("Populate track sizes") {
            public void run() {
                for (final Map.Entry<SelectableTreeNode, String> urlEntry : nodeUrls.entrySet()) {
                    if (cancelable.isCanceled()) {
                        return;
                    }
                    try {
                        URLConnection uc = new URL(urlEntry.getValue()).openConnection();
                        // If the first response has a Location header, a second connection is
                        // opened to that address and its length is used instead; only one redirect
                        // is followed.
                        String host = uc.getHeaderField("Location");
                        if (host != null) {
                            uc = new URL(host).openConnection();
                        }
                        // getContentLength gives -1 when the length is unknown, and that value is
                        // passed to bytesToString unchanged.
                        long size = uc.getContentLength();
                        Object previousName = urlEntry.getKey().getUserObject();
                        // The label, the old name followed by the formatted size in parentheses,
                        // is set on this background thread; only the model notification runs on
                        // the event thread.
                        urlEntry.getKey().setUserObject(previousName + " (" + StringUtilities.bytesToString(size) + ")");
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                // Checked again on the event thread, so rows of a canceled load
                                // are not refreshed.
                                if (cancelable.isCanceled()) {
                                    return;
                                }
                                DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                                model.nodeChanged(urlEntry.getKey());
                            }
                        });
                    }
                    catch (MalformedURLException e) {
                        //ignore
                    }
                    catch (IOException e) {
                        //ignore
                    }

                }
            }
        }.start();
    }  

    @Override
    protected void handleSetEnabled(JPanel component, boolean enabled) {
        // Relies on the layout from createComponent: the scroll pane is the panel's first child
        // and its view is the tree, so the tree itself is enabled or disabled.
        JScrollPane scrollPane = (JScrollPane)component.getComponent(0);
        Component view = scrollPane.getViewport().getView();
        view.setEnabled(enabled);                
        super.handleSetEnabled(component, enabled);
    }
}
