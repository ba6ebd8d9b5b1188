/*
 * Shows writable folders as a single-selection JTree under a hidden "Root" node. The model
 * recursively adds the child services of each root, keeping only services that pass isValid (and,
 * when a count map is given, only services present in it), sorted case-insensitively by folder
 * name. getSelectedService reads the user object of the selected node, and setSelectedService
 * rebuilds a node path by walking a service's parent chain. The renderer builds each label from
 * the service's tree label, an optional document count, and the service color as an HTML font tag.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * JTree of WritableDatabaseServices(folders).
 * Includes methods to facilitate setting and retrieving the selected folder.
 */
public class WritableDatabaseServiceTree extends JTree {


    /**
     * @param rootServices services to display as roots in the tree
     * @param showNumberOfDocumentsInFolder whether to show the number of documents beside the service names
     * @param documentCountsByService counts of documents to be shown beside the service names
     */
    public WritableDatabaseServiceTree(final List<WritableDatabaseService> rootServices,
                                       final boolean showNumberOfDocumentsInFolder,
                                       final Map<WritableDatabaseService, Integer> documentCountsByService) {
        super();
        setRowHeight(0); // makes it so that the height can vary row to row
        setRootVisible(false); // we don't want to show this 'fake' root in the tree
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new ServiceRenderer(documentCountsByService, showNumberOfDocumentsInFolder));
        // The same count map goes to both renderer and model. In the model, a non-null map also
        // filters which services appear.
        setModel(new ServiceTreeModel(rootServices, documentCountsByService));
    }

    /**
     * Gets the selected service.  This is the last item in the selection path.
     *
     * @return the selected service, or null if nothing is selected
     */
    public WritableDatabaseService getSelectedService() {
        TreePath selectionPath = getSelectionPath();
        if (selectionPath == null) return null;

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();

        // Every node except the hidden root holds a WritableDatabaseService. The root cannot be
        // selected because it is not shown.
        return (WritableDatabaseService)node.getUserObject();
    }

    /**
     * Sets the selected service (folder)
     *
     * @param selectedService service to be selected
     */
    public void setSelectedService(WritableDatabaseService selectedService) {
        TreePath path = getPath(selectedService);
        // A service not in the tree gives a null path, which clears the selection.
        setSelectionPath(path);

        // expand to view what has just been selected
        if (path != null) {
            // Expanding the parent makes the selected row visible. For a top-level service the
            // parent is not a WritableDatabaseService, so getPath returns null and nothing is
            // expanded.
            expandPath(getPath(selectedService.getParentService()));
        }
    }

    /**
     * Example: for a service Run1 under Projects under root Local, the walk collects [Run1,
     * Projects, Local] and reverses it to [Local, Projects, Run1]. The path array then becomes
     * [hidden root, Local node, Projects node, Run1 node], four entries.
     */
    private TreePath getPath(GeneiousService selectedService) {
        List<GeneiousService> servicePathList = new ArrayList<GeneiousService>();
        // The walk stops at the first ancestor that is not a WritableDatabaseService, so that
        // ancestor and those above it are not part of the path.
        while (selectedService instanceof WritableDatabaseService) {
            servicePathList.add(selectedService);
            selectedService = selectedService.getParentService();
        }

        // Reached for a null argument or any non-writable service.
        if (servicePathList.isEmpty()) return null;

        Collections.reverse(servicePathList);

        DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)getModel().getRoot();
        Object[] path = new Object[servicePathList.size() + 1];
        path[0] = currentNode;
        DefaultMutableTreeNode newNode;
        for (int i = 0; i < servicePathList.size(); i++) {
            selectedService = servicePathList.get(i);
            newNode = null;
            for (int j = 0; j < currentNode.getChildCount(); j++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)currentNode.getChildAt(j);
                // Nodes are matched by identity, so the caller must pass the same service
                // instances the model was built from.
                if (child.getUserObject() == selectedService) {
                    newNode = child;
                    break;
                }
            }
            if (newNode == null) {
                // Any step missing from the tree, for example because filtering dropped that
                // service or an ancestor, prints a message and returns null.
                System.out.println("Can't find child node for " + selectedService.getName());
                return null;
            }
            currentNode = newNode;
            path[i+1] = currentNode;
        }

        return new TreePath(path);
    }

    private static class ServiceRenderer extends DefaultTreeCellRenderer {
        private final Map<WritableDatabaseService, Integer> documentCountsByService;
        private final boolean showNumberOfDocumentsInFolder;

        public ServiceRenderer(Map<WritableDatabaseService, Integer> documentCountsByService, boolean showNumberOfDocumentsInFolder) {
            super();
            this.documentCountsByService = documentCountsByService;
            this.showNumberOfDocumentsInFolder = showNumberOfDocumentsInFolder;
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            Object nodeObj = ((DefaultMutableTreeNode) value).getUserObject();
            if(nodeObj instanceof WritableDatabaseService) {
                WritableDatabaseService service = (WritableDatabaseService)nodeObj;
                Color color = service.getColor(false);
                String label;
                // Precedence: no tree label uses the name; counts off uses the plain tree label; a
                // count map appends its entry in parentheses via StringUtilities.commaFormat;
                // otherwise the service's own label with counts (second argument true) is used.
                if(service.getServiceTreeLabel(expanded, false) == null) {
                    label = service.getName();
                } else if(!showNumberOfDocumentsInFolder){
                    label = service.getServiceTreeLabel(expanded, false);
                } else if(documentCountsByService != null) {
                    label = service.getServiceTreeLabel(expanded, false) + " (" + StringUtilities.commaFormat(documentCountsByService.get(service)) + ")";
                } else {
                    label = service.getServiceTreeLabel(expanded, true);
                }
                // Selected rows are not tinted, so they keep the renderer's selection colors.
                if(color != null && !selected) {
                    label = "<font color=\"" + formatColorAsHtml(color) + "\">" + label + "</font>";
                }
                // A '<' from the font tag, or one already in the label, makes the whole label
                // render as HTML.
                if(label.contains("<")) {
                    setText("<html>" + label + "</html>");
                } else {
                    setText(label);
                }

                Icons icons = service.getIcons();
                if (icons != null) {
                    // The icon is tinted the same way as in ServiceOption's button: tinted for a
                    // non-black color, plain otherwise.
                    if(color != null && !color.equals(Color.black)) {
                        // colorize the icon
                        setIcon(new ImageIcon(IconUtilities.getColoredImage((((ImageIcon)icons.getIcon16())).getImage(), color)));
                    }else{
                        setIcon(icons.getIcon16());
                    }
                }
            } else {
                // Only reached for nodes whose user object is not a service, such as the hidden
                // "Root" string node.
                Icons folderIcon = StandardIcons.folder.getIcons();
                setIcon(folderIcon.getIcon16());
                setText("");
            }
            return this;
        }

        protected WritableDatabaseService getService(Object value) {
            return (WritableDatabaseService)((DefaultMutableTreeNode)value).getUserObject();
        }
    }

    /**
     * Tree model for services
     */
    private static class ServiceTreeModel extends DefaultTreeModel {
        ServiceTreeModel(List<WritableDatabaseService> roots, Map<WritableDatabaseService, Integer> documentCountsByService) {
            // The root node holds the string "Root", not a service.
            super(new DefaultMutableTreeNode("Root"));
            addNodes((DefaultMutableTreeNode) getRoot(), roots, documentCountsByService);
        }
        
        private void addNodes(DefaultMutableTreeNode rootNode, List<? extends GeneiousService> childServices, Map<WritableDatabaseService, Integer> documentCountsByService) {
            // Filtering and sorting apply at every level. A service dropped here is never recursed
            // into, so its whole subtree is hidden too.
            for (GeneiousService service : getServicesToDisplay(childServices, documentCountsByService)) {
                DefaultMutableTreeNode child = new DefaultMutableTreeNode(service);
                rootNode.add(child);
                addNodes(child, service.getChildServices(), documentCountsByService);
            }
        }
    }
    
    private static List<WritableDatabaseService> getServicesToDisplay(List<? extends GeneiousService> allServices,
                                                      Map<WritableDatabaseService, Integer> documentCountsByService) {
        List<WritableDatabaseService> toDisplay = new ArrayList<WritableDatabaseService>();
        for (GeneiousService service : allServices) {
            if (!isValid(service)) continue;
            // With a count map, only services that are keys in it are shown, even ones whose count
            // would be zero.
            if (documentCountsByService != null && !documentCountsByService.containsKey(service)) continue;
            toDisplay.add((WritableDatabaseService)service);
        }
        Collections.sort(toDisplay, new Comparator<WritableDatabaseService>(){
            public int compare(WritableDatabaseService o1, WritableDatabaseService o2) {
                // Names are lower-cased before comparing, so "beta" sorts between "Alpha" and
                // "Gamma".
                return o1.getFolderName().toLowerCase().compareTo(o2.getFolderName().toLowerCase());
            }
        });
        return toDisplay;
    }

    static boolean isValid(GeneiousService service) {
        if (!(service instanceof WritableDatabaseService)) return false;
        // Excluded by exact, case-sensitive match on the tree label.
        if ("Deleted Items".equals(service.getServiceTreeLabel(false, false))) return false;
        if (service.getStatus(true) != GeneiousService.ServiceStatus.AVAILABLE) return false;
        if (!service.showInServiceTree()) return false;

        return true;
    }

    private static String formatColorAsHtml(Color c) {
        // Each channel is padded to two hex digits. Example: Color(10, 200, 5) becomes "0a", "c8"
        // and "05", giving "#0ac805".
        String r = c.getRed() < 16 ? "0" + Integer.toHexString(c.getRed()) : Integer.toHexString(c.getRed());
        String g = c.getGreen() < 16 ? "0" + Integer.toHexString(c.getGreen()) : Integer.toHexString(c.getGreen());
        String b = c.getBlue() < 16 ? "0" + Integer.toHexString(c.getBlue()) : Integer.toHexString(c.getBlue());
        return "#" + r + g + b;
    }
}
