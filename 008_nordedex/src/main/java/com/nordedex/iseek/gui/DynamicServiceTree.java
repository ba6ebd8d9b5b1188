/*
 * Shows a hierarchy of ServiceWrapper objects as a Swing tree and keeps it in step with service
 * events. The constructor builds serviceListener first, then populateModel walks the wrappers
 * depth first, adding a node per child and handing the listener to each getChildren call. Later
 * listener events are posted to the event thread, where they add, repopulate or remove nodes found
 * by their underlying GeneiousService. Node repaints are collected in nodesChanged and applied at
 * most about once a second, and selection and expansion are saved to and restored from the PREFS
 * node.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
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

public class DynamicServiceTree extends DynamicTree
    {
    /**
     * Preferences.userNodeForPackage gives one node per package, so every instance of this tree
     * reads and writes the same stored state.
     */
    private static Preferences PREFS = Preferences.userNodeForPackage(DynamicServiceTree.class);

    /**
     * Queues a node for repaint and schedules applyChangedNodesNow no sooner than one second after
     * the last apply. Example: with lastNodeUpdate 10000 and now 10400, nextRepaint is 11000, so
     * the apply runs in 600 ms; at now 11500 it runs with no delay. Must run on the event thread,
     * which it asserts, since nodesChanged is an unsynchronized set.
     */
    private void addNodeChanged( DefaultMutableTreeNode node )
    {
        Utils.assertEventDispatchThread();
        nodesChanged.add(node);

        long now = System.currentTimeMillis();
        long nextRepaint = lastNodeUpdate+1000;
        if( now > nextRepaint ) {
            CallSoon.callAfter(applyChangedNodesNow, 0 , true);
        }
        else {
            CallSoon.callAfter(applyChangedNodesNow, nextRepaint-now , true);
        }
    }

    /**
     * Sends a nodeChanged event for each queued node, then stamps the time and empties the set so
     * the one-second throttle in addNodeChanged starts over.
     */
    private Runnable applyChangedNodesNow = new Runnable() {
        public void run() {
            DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
            for( Iterator i = nodesChanged.iterator() ; i.hasNext() ; ) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)i.next();
                model.nodeChanged( node );
            }
            lastNodeUpdate = System.currentTimeMillis();
            nodesChanged.clear();
        }
    };

    /**
     * Starts at 0 so the first change is applied with no delay.
     */
    private long lastNodeUpdate = 0;
    /**
     * A set, so a node queued many times within one window is repainted once.
     */
    private Set nodesChanged = new HashSet();
    
    /**
     * Walks the whole subtree and returns true if this node or any descendant holds exactly this
     * wrapper, compared by identity. Each matching node and each ancestor of one inside the
     * subtree is queued for repaint, so labels along the path refresh too.
     */
    private boolean nodeChanged( DefaultMutableTreeNode node , ServiceWrapper service )
    {
        boolean changed = false;
        if(service==node.getUserObject()) {
            changed = true;
        }

        for( Enumeration e = node.children() ; e.hasMoreElements() ; ) {
            DefaultMutableTreeNode chnode = (DefaultMutableTreeNode)e.nextElement();
            if(nodeChanged( chnode , service )) {
                changed = true;
            }
        }

        if(changed) {
            final DefaultMutableTreeNode fnode = node;
            // Defers addNodeChanged to the event thread, which it requires.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addNodeChanged(fnode);
                }
            });
        }

        return changed;
    }

    public ServiceListener serviceListener;
    public DynamicServiceTree( ServiceWrapper root , boolean hideRoot )
        {
        super(new ServiceTree(), root);

        // Any selection, expansion or collapse writes the whole tree state to PREFS at once.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public final void valueChanged(TreeSelectionEvent event)
                {
                savePreferences();
                }
            });
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public final void treeExpanded( TreeExpansionEvent event )
                {
                savePreferences();
                }
            public final void treeCollapsed( TreeExpansionEvent event )
                {
                savePreferences();
                }
            });
        MouseAdapter mouseAdapter = new MouseAdapter()
        {
            // Forwards presses to the release handler because Swing reports the popup trigger on
            // press on some platforms and on release on others.
            @Override
            public final void mousePressed(MouseEvent mouseEvent) {
                mouseReleased(mouseEvent);
            }

            @Override
            public final void mouseReleased(MouseEvent mouseEvent) {
                // A click on empty tree space gives a null path and is ignored.
                TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
                if (path != null) {
                    if (mouseEvent.isPopupTrigger()) {
                        Object node = path.getLastPathComponent();

                        if (node instanceof DefaultMutableTreeNode) {
                            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
                            doPopup(treeNode, mouseEvent.getX(), mouseEvent.getY());
                        }
                    }
                }
            }
        };
        getTree().addMouseListener(mouseAdapter);
        getTree().addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent event) {
                // Delete acts only when the selected wrapper's service is a LocalDatabaseService;
                // for other services the key does nothing.
                if (event.getKeyCode() == KeyEvent.VK_DELETE) {
                    GeneiousService service = getSelectedService().getService();
                    if (service instanceof LocalDatabaseService) {
                        LocalDatabaseService cds = (LocalDatabaseService)service;
                        cds.deleteFolder();
                    }
                }
            }
        });


        // Must be assigned before populateModel runs below, because populateModel passes this
        // field to every getChildren call.
        serviceListener = new ServiceListener() {
            public final void serviceAdded( final ServiceWrapper service )
                {
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        // Searches from the root for nodes holding the added wrapper and queues
                        // them and their ancestors for repaint.
                        DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)model.getRoot();
                        nodeChanged( node , service );
                    }
                });
                }
            public final void serviceChanged( final ServiceWrapper oldService , final ServiceWrapper newService )
                {
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
                        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
                        // Finds the old node by its underlying GeneiousService and records its
                        // child count before the new wrapper is added under it; the new node's
                        // subtree is then filled in.
                        DefaultMutableTreeNode oldNode = getNode( root , oldService );
                        int size = oldNode.getChildCount();
                        DefaultMutableTreeNode node = addObject( oldNode , newService );
                        Logs.logFineSilently("restore preferences for node "+oldNode+" count ="+size);
                        populateModel( node , newService );
                        // Expands the old node only if it had no children before, so size 0 gives
                        // expand true, while a node that already had children keeps its saved
                        // state.
                        restorePreferences( oldNode , size==0 );
                        tree.repaint();
                    }
                });
                }
            public final void serviceRemoved( final ServiceWrapper service )
                {
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
                        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
                        // The node is found by the wrapper's underlying GeneiousService, not by
                        // wrapper identity.
                        DefaultMutableTreeNode treeNode = getNode( root , service );
                        removeNode( treeNode );
                        assert service != null;
                        service.addListener( serviceListener );
                        tree.repaint();
                    }
                });
                }
            };

        Logs.logFineSilently("populate entire model");
        // Builds the full tree from the root wrapper now that serviceListener is set.
        populateModel( (DefaultMutableTreeNode)tree.getModel().getRoot() , root );
        
        tree.setRowHeight( 17 );
        // With hideRoot true the root node is not drawn and its children show as top-level rows.
        tree.setRootVisible( ! hideRoot );
        }

    /**
     * Restores saved tree state from PREFS under the given node, passing expand on to
     * GuiPreferences; event thread only.
     */
    public void restorePreferences( DefaultMutableTreeNode parent , boolean expand )
        {
        Utils.assertEventDispatchThread();
        GuiPreferences.restoreTreeState( tree , PREFS , "" , parent , expand , false , true );
        }

    /**
     * Writes the current tree state to PREFS; event thread only.
     */
    public void savePreferences()
        {
        Utils.assertEventDispatchThread();
        GuiPreferences.saveTreeState( tree , PREFS , "" );
        }

    public JTree getTree() {
        return tree;
    }
    
    /**
     * Recursively adds a node for each child wrapper under parent, depth first. Saved state for
     * parent is restored with expand true as soon as its first child node exists, before the
     * grandchildren are built; a parent with no children is restored once with expand false.
     * Finally nodeChanged queues parent, and any of its nodes holding parentService, for repaint.
     */
    private void populateModel( DefaultMutableTreeNode parent , ServiceWrapper parentService )
        {
        Logs.logFineSilently("populate model for "+parentService.getName());
        Utils.assertEventDispatchThread();
        List children = parentService.getChildren( serviceListener );
        boolean expand = false;
        // Holds the list's lock for the whole walk, so other code that locks the list can't change
        // it mid-iteration.
        synchronized( children ) {
            int size = children.size();
            for( Iterator i = children.iterator() ; i.hasNext() ; ) {
                ServiceWrapper child = (ServiceWrapper)i.next();
                DefaultMutableTreeNode treeNode = addObject( parent , child );
                if(! expand) {
                    expand = true;
                    restorePreferences( parent , true );
                }
                populateModel( treeNode , child );
            }
            if(! expand) {
                restorePreferences( parent , size > 0 );
            }
        }
        tree.getModel();
        nodeChanged( parent , parentService );
        }

    /**
     * Shows the combined menus for the node's service at the click position; nothing appears when
     * MenuHelper returns null or an empty list.
     */
    private void doPopup( DefaultMutableTreeNode object , int xPos , int yPos )
        {
        ServiceWrapper wrapper = (ServiceWrapper)object.getUserObject();
        List menu = MenuHelper.getMenus(wrapper.getService());
        if( menu != null && menu.size() != 0 )
            {
            JPopupMenu jmenu = GuiUtils.createPopupMenu(MenuHelper.combineMenus(menu));
            jmenu.show( this , xPos , yPos );
            }
        }

    public ServiceWrapper getSelectedService() {
        return ((ServiceTree)tree).getSelectedService();
    }
    
    /**
     * Matches by underlying GeneiousService, so a new wrapper around the same service finds the
     * same node.
     */
    private DefaultMutableTreeNode getNode( DefaultMutableTreeNode selectedNode , ServiceWrapper service )
        {
        return getNode( selectedNode , service.getService() );
        }

    /**
     * Returns false when no node holds the service; otherwise selects its path, which also fires
     * the selection listener and so savePreferences.
     */
    public boolean selectService(GeneiousService service) {
        ServiceTree tree = (ServiceTree) this.tree;
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)tree.getModel().getRoot();
        DefaultMutableTreeNode serviceNode = getNode(rootNode, service);
        if (serviceNode== null) {
            return false;
        }
        TreePath selectionPath = new TreePath(serviceNode.getPath());
        tree.getSelectionModel().setSelectionPath(selectionPath);
        return true;
    }

    /**
     * Returns null for nodes that aren't DefaultMutableTreeNode or whose user object isn't a
     * ServiceWrapper.
     */
    private ServiceWrapper getObject( TreeNode node )
        {
        if( node instanceof DefaultMutableTreeNode )
            {
            DefaultMutableTreeNode pnode = (DefaultMutableTreeNode)node;
            Object userObject = pnode.getUserObject();
            if( userObject instanceof ServiceWrapper )
                {
                return (ServiceWrapper)userObject;
                }
            }
        return null;
        }

    /**
     * Preorder depth-first search comparing services by identity; returns the first match, or
     * null.
     */
    private DefaultMutableTreeNode getNode( DefaultMutableTreeNode selectedNode , GeneiousService service )
        {
        Object o = selectedNode.getUserObject();
        if( o instanceof ServiceWrapper )
            {
            ServiceWrapper swr = (ServiceWrapper)o;
            if( swr.getService() == service )
                {
                return selectedNode;
                }
            }
        for( Enumeration e = selectedNode.children() ; e.hasMoreElements() ; )
            {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
            DefaultMutableTreeNode got = getNode( node , service );
            if( got != null )
                {
                return got;
                }
            }
        return null;
        }

    @Override
    public int compareNodes( TreeNode o1 , TreeNode o2 ) {
        ServiceWrapper s1 = getObject(o1);
        ServiceWrapper s2 = getObject(o2);
        return s1.compareTo(s2);
    }
}
