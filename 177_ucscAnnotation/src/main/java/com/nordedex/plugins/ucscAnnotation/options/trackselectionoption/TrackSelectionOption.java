/*
 * Presents the tracks of a TrackSource as a checkbox tree and keeps the option's value equal to
 * the TrackInfo list built from the ticked leaves. loadTracks swaps in a new source and rebuilds
 * the shared root node, starting a background thread that fills in track sizes. createPanel wraps
 * that same root in a JTree whose editor writes the selection back after each edit. Setting a
 * value works the other way, asking the source which names to tick. The value is never saved as
 * text: formatting yields an empty string and parsing yields an empty list.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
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

public class TrackSelectionOption extends Options.Option<List<TrackInfo>, JPanel> {
    /**
     * Starts empty so that the constructor's first rebuild can run before any source has been
     * loaded.
     */
    private TrackSource trackSource = new EmptyTrackSource();
    /**
     * Created once and emptied on later rebuilds, so a tree built earlier keeps showing the same
     * root object.
     */
    private MutableTreeNode rootNode;

    /**
     * Package-visible so the size thread can notify its model. It stays null until createPanel
     * runs.
     */
    JTree tree;

    public TrackSelectionOption(String name, String label) {
        super(name, label, Collections.<TrackInfo>emptyList());

        // Fills the root from the empty source before any panel exists, so createPanel always has
        // a root to wrap.
        rebuildTree(ProgressListener.EMPTY);
        
        setSpanningComponent(true);
        setRestorePreferenceApplies(false);
    }

    public List<TrackInfo> parseValue(String value) {
        return Collections.emptyList();
    }

    protected void setValueOnPanel(JPanel panel, List<TrackInfo> tracks) {
        // Ticks the leaves whose names are in the source's answer for these tracks' name fields,
        // and unticks every other leaf.
        selectTracks(trackNames(tracks));
    }

    private List<String> trackNames(List<TrackInfo> tracks) {
        // Lists.transform returns a live view rather than a copy, so each name is read only when
        // the source looks at it.
        return Lists.transform(tracks, new Function<TrackInfo, String>() {
            @Override
            public String apply(TrackInfo trackInfo) {
                return trackInfo.name;
            }
        });
    }

    public String formatValue(List<TrackInfo> value) {
        return "";
    }

    protected JPanel createPanel() {
        tree = new JTree(new DefaultTreeModel(rootNode));
        tree.setRootVisible(false);
        tree.setBorder(new EmptyBorder(5, 5, 5, 5));


        CheckboxTreeRenderer renderer = new CheckboxTreeRenderer();

        CheckboxTreeEditor editor = new CheckboxTreeEditor(tree);
        // Both a finished and an abandoned edit recompute the value from the checkboxes, so the
        // value matches the tree either way.
        editor.addCellEditorListener(new CellEditorListener() {
            public void editingStopped(ChangeEvent e) {
                setValue(getSelectedTracks());
            }

            public void editingCanceled(ChangeEvent e) {
                setValue(getSelectedTracks());
            }
        });

        tree.setCellEditor(editor);
        tree.setCellRenderer(renderer);
        tree.setEditable(true);

        JPanel panel =new GPanel(new BorderLayout());
        JScrollPane c = new JScrollPane(tree);
        c.setPreferredSize(new Dimension(320,240));
        panel.add(c,BorderLayout.CENTER);

        return panel;
    }



    /**
     * Returns false when the new source yields no node-to-URL entries, and in that case the value
     * is left as it was rather than recomputed.
     */
    public boolean loadTracks(TrackSource source, Cancelable cancelable) {
        this.trackSource = source;
        if(rebuildTree(cancelable)) {
            setValue(getSelectedTracks());
            return true;
        }
        return false;
    }


    private boolean rebuildTree(Cancelable cancelable) {
        if(rootNode == null) {
            rootNode = new DefaultMutableTreeNode();
        }
        else {
            // Children are removed one by one from the front, so the root object itself stays
            // shared with any existing tree model.
            while(rootNode.getChildCount() > 0) {
                rootNode.remove(0);
            }
        }


        Map<SelectableTreeNode, String> urls = trackSource.populateTree(rootNode);
        // A size thread is started on every rebuild, including the one in the constructor, and it
        // edits these same node objects.
        populateTrackSizes(urls, cancelable);
        // When a panel exists, the model is told that the whole structure changed, and each direct
        // child of the root is expanded so the second level becomes visible.
        if(tree != null) {
            ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(rootNode);
            for(int i = 0; i < rootNode.getChildCount(); i++) {
                TreeNode child = rootNode.getChildAt(i);
                if(child instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)child;
                    if(mutableTreeNode.getLevel() == 1) {
                        tree.expandPath(new TreePath(mutableTreeNode.getPath()));
                    }
                }
            }
            tree.invalidate();
            tree.revalidate();
        }

        // Success means the source produced at least one node-to-URL entry.
        return !urls.isEmpty();
    }

    private List<TrackInfo> getSelectedTracks() {
        return trackSource.toTracks(collectSelected(rootNode, new ArrayList<String>()));
    }

    private void selectTracks(List<String> selection) {
        List<String> select = trackSource.selectNames(selection);
        // A null answer from the source leaves every checkbox as it is.
        if(select != null) {
            selectNodes(rootNode, select);
        }
    }

    private void selectNodes(TreeNode node, List<String> selectNames) {
        for(int i=0; i<node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            // Any node with children is treated as a group and only searched. Ticking applies to
            // childless selectable nodes, which are matched by getName.
            if(child.getChildCount() > 0) {
                selectNodes(child, selectNames);
            }
            else if(child instanceof SelectableTreeNode) {
                SelectableTreeNode selectableTreeNode = (SelectableTreeNode)child;
                selectableTreeNode.setSelected(selectNames.contains(selectableTreeNode.getName()));
            }
        }
    }

    private List<String> collectSelected(TreeNode node, List<String> selected) {
        for(int i=0; i<node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            // Walks depth first, so names are added in tree order, each turned into a string.
            if(child.getChildCount() > 0) {
                collectSelected(child, selected);
            }
            else if(child instanceof SelectableTreeNode) {
                SelectableTreeNode selectableTreeNode = (SelectableTreeNode)child;
                if(selectableTreeNode.isSelected()) {
                    selected.add(selectableTreeNode.getName() + "");
                }
            }
        }
        return selected;
    }


    private void populateTrackSizes(Map urls, Cancelable cancelable) {
        new PopulateTrackSizesThread(this, "Populate track sizes", urls, cancelable).start();
    }


    /**
     * Relies on the scroll pane being the panel's first component, as createPanel builds it, and
     * disables the tree inside its viewport so the renderer greys out the checkboxes.
     */
    protected void setPanelEnabled(JPanel panel, boolean enabled) {
        ((JScrollPane)panel.getComponent(0)).getViewport().getView().setEnabled(enabled);
        // Calls the base handler directly, because this class's own handleSetEnabled override
        // would lead back here.
        super.handleSetEnabled(panel, enabled);
    }


    @Override
    protected JComponent createComponent() {
        return createPanel();
    }

    @Override
    protected void setValueOnComponent(JComponent component, Object o) {
        setValueOnPanel((JPanel)component, (List<TrackInfo>)o);
    }

    @Override
    protected void handleSetEnabled(JComponent component, boolean enabled) {
        setPanelEnabled((JPanel)component, enabled);
    }

    @Override
    public Object getValueFromString(String s) {
        return parseValue(s);
    }

    @Override
    public String getValueAsString(Object o) {
        return formatValue((List<TrackInfo>)o);
    }
}
