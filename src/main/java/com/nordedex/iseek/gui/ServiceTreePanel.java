/*
 * A JTree panel that mirrors a ServiceHandle hierarchy. The constructor saves selection and
 * expansion to package Preferences, shows a context menu on popup triggers, and creates a
 * ServiceListener whose callbacks move all tree changes onto the event thread. populateModel
 * builds nodes recursively, passing that listener to getChildServices and restoring saved
 * expansion along the way. Display refreshes are batched: nodeChanged marks each node on the way
 * to a node holding the service, and addNodeChanged sends those model notifications about once a
 * second through CallSoon. Nodes are found by a depth-first identity search on the internal
 * service.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A panel which holds a tree of services.
 */
public class ServiceTreePanel extends DynamicTreePanel {

    /**
     * The same listener is passed to getChildServices for every service that gets populated, and
     * is removed recursively when a node is removed or renamed.
     */
    final ServiceListener serviceListener;

    /**
     * Construct a new tree
     *
     * @param rootService the service to be displayed at the root of the tree.
     * @param rootHidden   indicates the root node should not be displayed.
     */
    public ServiceTreePanel(ServiceHandle rootService, boolean rootHidden) {
        super(new ServiceTree(), rootService);

        //save selection to preferences
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Every selection change is written to preferences at once.
                GuiPreferences.saveSelectionPreferences(tree, PREFS);
            }
        });

        //save expansion to preferences
        tree.addTreeExpansionListener(new TreeExpansionListener() {

            public void treeExpanded(TreeExpansionEvent event) {
                saveExpansionPreferences();
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                saveExpansionPreferences();
            }
        });

        // right-click for popup menu
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handlePopupEvent(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handlePopupEvent(e);
            }

            private void handlePopupEvent(MouseEvent e) {
                // Both press and release are checked because platforms differ in which of them
                // reports isPopupTrigger; only clicks on a row open a menu.
                TreePath pathForLocation = tree.getPathForLocation(e.getX(), e.getY());
                if (pathForLocation != null && e.isPopupTrigger()) {
                    Object treeNode = pathForLocation.getLastPathComponent();
                    if ((treeNode instanceof DefaultMutableTreeNode)) {
                        doPopup((DefaultMutableTreeNode) treeNode, e.getX(), e.getY());
                    }
                }
            }
        };
        getTree().addMouseListener(mouseAdapter);

        serviceListener = new ServiceListener() {
            @Override
            public void serviceChanged(final ServiceHandle service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus status) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        // A status change refreshes the display of the node holding the service
                        // and of each ancestor above it, searching from the root.
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) ((DefaultTreeModel) tree.getModel()).getRoot();
                        nodeChanged(node, service);
                    }
                });
            }

            public void serviceAdded(final ServiceHandle parent, final ServiceHandle service) {
                // Services not shown in the tree are filtered out before anything is scheduled.
                if (!showServiceInServiceTree(service)) {
                    return;
                }
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        // A missing parent node means the parent was already removed, so the child
                        // is not added.
                        DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) tree.getModel().getRoot(), parent);
                        if (node == null) {
                            Logs.warning("An already removed service added its own child");
                            return;
                        }
                        int count = node.getChildCount();
                        // Adding the node and then populating it brings in the whole subtree of
                        // the new service and passes the listener for it.
                        DefaultMutableTreeNode child = addObject(node, service);

                        // count is the parent's child count before the add.
                        Logs.fine("restore preferences for node " + node + " count =" + count);
                        populateModel(child, service);
                        tree.repaint();
                    }
                });

            }

            public void serviceRemoved(final ServiceHandle parent, final ServiceHandle service) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        DefaultMutableTreeNode nodeToRemove = getNode((DefaultMutableTreeNode) tree.getModel().getRoot(), service);
                        // The warning is given only for services that would be shown, because
                        // hidden services never get nodes.
                        if (nodeToRemove == null) {
                            if (showServiceInServiceTree(service)) {
                                Logs.warning("An already removed service removed one of its children");
                            }
                            return;
                        }
                        removeNode(nodeToRemove);
                        assert service != null;
                        // Unsubscribing from the whole subtree keeps removed services from driving
                        // any further updates.
                        service.removeServiceListenerRecursive(serviceListener);
                        tree.repaint();
                    }
                });
            }

            public void serviceRenamed(final ServiceHandle parent, final ServiceHandle service) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        // A rename is handled as a removal followed by a fresh add and repopulate
                        // under the parent node.
                        DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) tree.getModel().getRoot(), service);
                        DefaultMutableTreeNode parentNode = getNode((DefaultMutableTreeNode) tree.getModel().getRoot(), parent);
                        removeNode(node);
                        service.removeServiceListenerRecursive(serviceListener);
                        DefaultMutableTreeNode child = addObject(parentNode, service);
                        populateModel(child, service);
                        tree.repaint();
                    }
                });

            }
        };
        Logs.fine("populate entire model");
        // The entire tree is built here; populateModel asserts the dispatch thread, so this
        // constructor must run on the event thread.
        populateModel((DefaultMutableTreeNode) tree.getModel().getRoot(), rootService);
        tree.setRowHeight(17);
        tree.setRootVisible(!rootHidden);
    }

    /**
     * True for a node with no mutable parent, as at the root, or when the parent's path is
     * expanded.
     */
    private boolean isParentExpanded(DefaultMutableTreeNode node) {
        return !(node.getParent() != null && node.getParent() instanceof DefaultMutableTreeNode) || tree.isExpanded(new TreePath(((DefaultMutableTreeNode) node.getParent()).getPath()));
    }

    /**
     * One Preferences node per package, shared by every instance.
     */
    private static Preferences PREFS = Preferences.userNodeForPackage(ServiceTreePanel.class);


    /**
     * Throttle: if more than 1000 ms have passed since the last flush, the flush is queued with no
     * delay, and otherwise it waits until 1000 ms after it. A call at 5300 after a flush at 5000
     * waits 700 ms.
     */
    private void addNodeChanged(DefaultMutableTreeNode node) {
        Utils.assertIsDispatchThread();
        nodesChanged.add(node);
        long now = System.currentTimeMillis();
        long next = lastNodeUpdate + 1000;
        if (now > next) {
            CallSoon.add(applyChangedNodesNow, 0, true);
        }
        else {
            CallSoon.add(applyChangedNodesNow, next - now, true);
        }
    }

    /**
     * The set collapses duplicate nodes; the timestamp is taken after the flush so that the next
     * throttle window starts from it.
     */
    private Runnable applyChangedNodesNow = new Runnable() {
        public void run() {
            DefaultTreeModel tm = (DefaultTreeModel) (tree).getModel();
            for (DefaultMutableTreeNode changed : nodesChanged) {
                tm.nodeChanged(changed);
            }

            lastNodeUpdate = System.currentTimeMillis();
            nodesChanged.clear();
        }
    };
    private long lastNodeUpdate = 0;
    private Set<DefaultMutableTreeNode> nodesChanged = new HashSet<DefaultMutableTreeNode>();

    /**
     * Depth-first; returns true when this node or any descendant holds the service, compared by
     * reference. For root, A, B with the service on B, all three nodes are queued.
     */
    private boolean nodeChanged(final DefaultMutableTreeNode node, ServiceHandle service) {
        boolean containsService = false;
        final Object user = node.getUserObject();
        if (service == user) {
            // found it
            containsService = true;
        }

        Enumeration children = node.children();
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            if (nodeChanged(child, service)) {
                containsService = true;
            }
        }

        if (containsService) {
            // Queued through invokeLater, so the node is queued only after the current
            // event-thread work finishes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addNodeChanged(node);
                }
            });

        }
        return containsService;
    }

    public void restorePreferences(final DefaultMutableTreeNode node, ServiceHandle service) {
        Utils.assertIsDispatchThread();
        boolean expanded = isParentExpanded(node);
        // For writable database services, expansion is allowed only within the top three levels (a
        // missing parent, grandparent or great-grandparent) and never for deleted items or
        // anything under them.
        if (expanded && service.getInternalService() instanceof WritableDatabaseService) {
            expanded = (service.getParentService() == null || service.getParentService().getParentService() == null || service.getParentService().getParentService().getParentService() == null) & !DeletedItemsManager.isDeletedItemsOrChildThereof(service.getInternalService());
        }
        GuiPreferences.restorePreferences(tree, PREFS, node, true, false, expanded);
    }

    public synchronized void saveExpansionPreferences() {
        Utils.assertIsDispatchThread();
        GuiPreferences.saveExpansionPreferences(tree, PREFS);
    }

    public JTree getTree() {
        return tree;
    }

    @Override
    int compareNodes(TreeNode n1, TreeNode n2) {
        // Both nodes must hold a ServiceHandle that is Comparable; getObject returns null
        // otherwise.
        return ((Comparable<ServiceHandle>) getObject(n1)).compareTo(getObject(n2));
    }

    private boolean showServiceInServiceTree(ServiceHandle service) {
        return service.getInternalService().showInServiceTree();
    }

    /**
     * Must run on the event thread. Synchronizing on the child list while iterating keeps out any
     * code that locks the same list. Preferences for parentNode are restored once, after its first
     * visible child exists, or at the end if it has none.
     */
    private void populateModel(DefaultMutableTreeNode parentNode, ServiceHandle service) {
        Logs.fine("populate model for " + service.getName());
        Utils.assertIsDispatchThread();
        List<ServiceHandle> childServices = service.getChildServices(serviceListener);
        synchronized (childServices) {
            boolean preferencesRestored = false;
            for (ServiceHandle childService : childServices) {
                if (!showServiceInServiceTree(childService)) {
                    continue;
                }
                DefaultMutableTreeNode childNode = addObject(parentNode, childService);
                if (!preferencesRestored) {
                    preferencesRestored = true;
                    restorePreferences(parentNode, service);
                }
                populateModel(childNode, childService);
            }
            if (!preferencesRestored)
                restorePreferences(parentNode, service);
        }
        // The parent's preferences are restored again now that this subtree is built, and then the
        // node and its ancestors are queued for a repaint.
        if (parentNode.getParent() instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode parentMutableNode = (DefaultMutableTreeNode) parentNode.getParent();
            restorePreferences(parentMutableNode, service.getParentService());
        }
        nodeChanged(parentNode, service);
    }


    private void doPopup(DefaultMutableTreeNode node, int x, int y) {
        ServiceHandle nodeObj = (ServiceHandle) node.getUserObject();
        // Actions from MenuHelper and ServiceTree are merged; when there are none, no menu
        // appears.
        List<GeneiousAction> actions = MenuHelper.getPopupActions(nodeObj.getInternalService());
        actions.addAll(ServiceTree.getPopupActions(nodeObj));
        if (actions.size() == 0) {
            return;
        }
        JPopupMenu menu = GuiUtils.makePopup(GeneiousAction.getActionsInPopupMenuOrder(actions), 5);
        menu.show(tree, x, y);
    }


    public ServiceHandle getSelectedService() {
        return ((ServiceTree) tree).getSelectedService();
    }

    private DefaultMutableTreeNode getNode(DefaultMutableTreeNode root, ServiceHandle service) {
        // Lookup is by the handle's internal service, matching the GeneiousService overload below.
        return getNode(root, service.getInternalService());
    }

    /**
     * Returns false when the service has no node; a successful selection also fires the listener
     * that saves selection preferences.
     */
    public boolean selectService(GeneiousService service) {
        ServiceTree tree = (ServiceTree) this.tree;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        DefaultMutableTreeNode node = getNode(root, service);
        if (node == null)
            return false;
        TreePath path = new TreePath(node.getPath());
        tree.getSelectionModel().setSelectionPath(path);
        return true;
    }

    public void expandService(final GeneiousService service) {
        // A background thread polls every 10 ms, for up to 5000 ms, until the node has children,
        // and then expands it on the event thread.
        Thread expandThread = new Thread("Expand service") {
            public void run() {
                final DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) tree.getModel().getRoot(), service);
                long ms = System.currentTimeMillis();
                while (node.getChildCount() == 0 && System.currentTimeMillis() - ms < 5000) {
                    ThreadUtilities.sleep(10);
                }
                final TreePath path = new TreePath(node.getPath());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        tree.expandPath(path);
                    }
                });
            }
        };
        expandThread.start();
    }

    /**
     * Returns null for nodes that are not DefaultMutableTreeNode or whose user object is not a
     * ServiceHandle.
     */
    private ServiceHandle getObject(TreeNode n) {
        if (n instanceof DefaultMutableTreeNode) {
            Object o = ((DefaultMutableTreeNode) n).getUserObject();
            if (o instanceof ServiceHandle) {
                return (ServiceHandle) o;
            }
        }
        return null;
    }

    /**
     * Returns the first match found depth-first, comparing by identity; every node visited must
     * hold a ServiceHandle.
     */
    private DefaultMutableTreeNode getNode(DefaultMutableTreeNode currentNode, GeneiousService service) {
        final Object nodeObj = ((ServiceHandle) currentNode.getUserObject()).getInternalService();
        if (nodeObj == service) {
            return currentNode;
        }

        Enumeration e = currentNode.children();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            DefaultMutableTreeNode subNode = getNode(n, service);
            if (subNode != null) {
                return subNode;
            }
        }

        return null;
    }
}
