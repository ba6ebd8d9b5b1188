/*
 * A Swing combo box that flattens a service hierarchy into one indented list. init walks the root
 * services, sorted by name when requested, and addChildren recurses depth-first, always sorting
 * children by name. Each visible service becomes a ComboBoxService that records its depth and
 * whether it is enabled, and on the first build the first enabled item becomes the selection. The
 * renderer draws the indentation and the disabled colouring, records the widest cell and finds the
 * popup, which a popup listener then widens to that width except on macOS. ComboListener undoes
 * any selection of a disabled item.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A combo box containing a tree structure.
 */
public class ServiceTreeComboBox extends GComboBox {
    /**
     * When sorting is on, init sorts this array in place, so the array given to the array
     * constructor is reordered as well.
     */
    private GeneiousService[] rootServices;
    /**
     * A hidden service drops its whole subtree, because addChildren is never called for it.
     */
    private final BooleanGetter visibilityDeterminator;
    private boolean sortChildrenAlphabetically = true;
    /**
     * Found lazily by the renderer as the list's great-grandparent, and read by the popup listener
     * to resize the popup.
     */
    private BasicComboPopup popup;
    /**
     * Widest preferred cell width, in pixels, that the renderer has measured so far; it only ever
     * grows.
     */
    private int largestCell;
    private BooleanGetter enablenator;
    /**
     * Set once the first enabled service is selected, so that later enabled items do not replace
     * that selection.
     */
    private boolean initialSelected = false;
    /**
     * Integer.MAX_VALUE means no cap.
     */
    private int maxWidth = Integer.MAX_VALUE;

    /**
     * Construct a tree combobox.
     *
     * @param rootServices  a list of root services.
     * @param enablenator   determines whether each item should be enabled in this combo box.  May be null.
     * @param visibilityDeterminator  Determines whether or not a service is visible.  May be null.
     * @param sortChildrenAlphabetically whether the root services should be alphabetically sorted.
     */
    public ServiceTreeComboBox(List<? extends GeneiousService> rootServices, BooleanGetter enablenator, BooleanGetter visibilityDeterminator, boolean sortChildrenAlphabetically)
    {
        // The list is copied into a new array, so sorting in init reorders the copy and never the
        // caller's list.
        this(rootServices.toArray(new GeneiousService[rootServices.size()]),enablenator,visibilityDeterminator,sortChildrenAlphabetically);
    }

    /**
     * Construct a tree combobox.
     *
     * @param rootServices  an array of root services.
     * @param enablenator   determines whether each item should be enabled in this combo box.  May be null.
     * @param visibilityDeterminator  Determines whether or not a service is visible.  May be null.
     * @param sortChildrenAlphabetically whether the root services should be alphabetically sorted.
     */
    public ServiceTreeComboBox(GeneiousService[] rootServices, BooleanGetter enablenator, BooleanGetter visibilityDeterminator, boolean sortChildrenAlphabetically) {
        this.sortChildrenAlphabetically = sortChildrenAlphabetically;
        // Null getters are replaced by ones that always return true, so later code never needs
        // null checks and every service counts as enabled or visible.
        if(enablenator == null) {
            enablenator = new ServiceTreeComboBox.BooleanGetter() {
                @Override
                public boolean isTrue(GeneiousService service) {
                    return true;
                }
            };
        }
        if(visibilityDeterminator == null){
            visibilityDeterminator = new BooleanGetter() {
                @Override
                public boolean isTrue(GeneiousService service) {
                    return true;
                }
            };
        }
        this.visibilityDeterminator = visibilityDeterminator;
        this.enablenator = enablenator;

        this.rootServices = rootServices;

        // A new JLabel is built on every call, so no styling from one row carries over into the
        // next.
        setRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel rendererComponent = new JLabel();
                rendererComponent.setMinimumSize(new Dimension(10, 10));
                int indent;
                boolean enabled;
                Icons icons;
                // A null value, as in an empty box, renders blank with the folder icon and is
                // treated as disabled.
                if (value == null) {
                    rendererComponent.setText("");
                    indent = 0;
                    icons = StandardIcons.folder.getIcons();
                    enabled = false;
                } else {

                    GeneiousService serviceVal = (( ComboBoxService)value).getService();
                    indent = ((ComboBoxService)value).getIndent();
                    rendererComponent.setOpaque(true);


                    String text = serviceVal.getServiceTreeLabel(true, true);

                    // Falls back to the plain name when there is no tree label; the html wrapper
                    // lets the label text carry markup.
                    if(text == null) {
                        text = serviceVal.getName();
                    }
                    rendererComponent.setText("<html>" + text + "</html>" );
                    icons = serviceVal.getIcons();
                    // Any service without a 16-pixel icon is shown with the folder icon.
                    if (icons == null || icons.getIcon16() == null) {
                        icons = StandardIcons.folder.getIcons();
                    }
                    enabled = ((ComboBoxService)value).isEnabled();
                }
                rendererComponent.setIcon(icons.getIcon16());
                // Each depth level moves the item 12 pixels to the right, plus 2; for example,
                // indent 2 gives a left inset of 26.
                rendererComponent.setBorder(new EmptyBorder(0, indent*12 + 2, 0, 0));
                if(isSelected) {
                    rendererComponent.setBackground(list.getSelectionBackground());
                    rendererComponent.setForeground(list.getSelectionForeground());
                }
                else {
                    rendererComponent.setBackground(list.getBackground());
                    rendererComponent.setForeground(list.getForeground());
                }
                // Disabled rows get the disabled foreground and never the selection background,
                // even when highlighted.
                if(!enabled) {
                    rendererComponent.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                    rendererComponent.setBackground(list.getBackground());
                }
                // In a BasicComboPopup the JList sits in a viewport inside a scroll pane, so its
                // third ancestor is the popup; it is captured only once.
                if(popup == null) {
                    Container parent = getGreatGrandparent(list);
                    if(parent instanceof BasicComboPopup) {
                        popup = (BasicComboPopup)parent;
                    }
                }

                // The width is recorded before any cap is applied, so the popup width reflects the
                // full text.
                Dimension preferredSize = rendererComponent.getPreferredSize();
                if(preferredSize.getWidth() > largestCell) {
                    largestCell = (int)rendererComponent.getPreferredSize().getWidth();
                }
                //they can not go bigger than the max width
                if(index == -1 && preferredSize.getWidth() > maxWidth) {
                    rendererComponent.setPreferredSize(new Dimension(maxWidth, (int)preferredSize.getHeight()));
                }
                return rendererComponent;
            }

        });
        if (!SystemUtilities.isMac())   {
            addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // Width is the widest cell plus 3 plus a scroll bar's width; for example, 200
                    // + 3 + 15 = 218. The popup's current height is kept.
                    int width = largestCell + 3 + (int)(new JScrollBar().getPreferredSize().getWidth());
                    Dimension minSize = new Dimension(width, (int)popup.getPreferredSize().getHeight());
                    popup.setLayout(new GridLayout(1, 1));
                    popup.setPreferredSize(minSize);
                    popup.pack();
                    popup.revalidate();
                }
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
                public void popupMenuCanceled(PopupMenuEvent e) {}
            });
        }

        // init needs the getters and the renderer already set, since it adds items and selects
        // one.
        init();

        // The listener is added after init, so the initial selection does not pass through it and
        // becomes its first fallback.
        addActionListener(new ComboListener(this));
    }



    /**
     * Returns null when the parent or grandparent is missing, and otherwise the grandparent's
     * parent, which may itself be null.
     */
    private Container getGreatGrandparent(JList list) {
        Container parent = list.getParent();
        if(parent == null) {
            return null;
        }
        parent = parent.getParent();
        if(parent == null) {
            return null;
        }
        return parent.getParent();
    }

    /**
     * Add the services for this combo box and initialize display properties
     */
    private void init() {
        // Roots are sorted with compareToIgnoreCase only when the flag is set, while children are
        // always sorted by lowercased name.
        if(sortChildrenAlphabetically) {
            Comparator<GeneiousService> nameOrdering = new Comparator<GeneiousService>() {
                public int compare(GeneiousService o1, GeneiousService o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            };
            Arrays.sort(rootServices, nameOrdering);
        }
        for (GeneiousService root : rootServices) {
            if(visibilityDeterminator.isTrue(root)) {
                // Roots sit at indent 0; enablement is checked once for the item and again for the
                // initial selection.
                addItem(new ComboBoxService(root, 0, enablenator.isTrue(root)));
                if(!initialSelected && enablenator.isTrue(root)) {
                    setSelectedService(root);
                    initialSelected = true;
                }
                addChildren(root, 0);
            }
        }
        // Up to 15 rows are shown before the popup scrolls.
        setMaximumRowCount(15);
    }

    /**
     * Pre-order: each child comes directly after its parent and before the parent's next sibling,
     * so the order is A, A/x, A/x/y, B. The list returned by getChildServices is sorted in place.
     */
    private void addChildren(GeneiousService parent, int indent) {
        List<GeneiousService> kids = parent.getChildServices();
        Collections.sort(kids, new Comparator<GeneiousService>() {
            public int compare(GeneiousService o1, GeneiousService o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
        for (GeneiousService child : kids) {
            if(!visibilityDeterminator.isTrue(child)) {
                continue;
            }
            addItem(new ComboBoxService(child, indent + 1, enablenator.isTrue(child)));
            if(!initialSelected && enablenator.isTrue(child)) {
                setSelectedService(child);
                initialSelected = true;
            }
            addChildren(child, indent +1);
        }
    }

    /**
     * Clears every item and repopulates from the same root array, so changes in children,
     * visibility or enablement show up.
     */
    public void refresh() {
        removeAllItems();
        init();
        revalidate();
    }

    /**
     * Gets the currently selected service.  Note, this will return the service selected
     * whether its enabled/disabled.
     *
     * @return the currently selected service.
     */
    public GeneiousService getSelectedService() {
        // The box must not be empty, because a null selected item is dereferenced here.
        return ( (ComboBoxService) getSelectedItem()).getService();
    }

    public void setSelectedService(GeneiousService service) {
        // Linear scan using equals; the first match is selected, and if nothing matches the
        // selection stays as it is.
        for(int i=0; i < getItemCount(); i++) {
            ComboBoxService item = (ComboBoxService)getItemAt(i);
            if(item.getService().equals(service)) {
                setSelectedItem(item);
                return;
            }
        }
    }

    /**
     * Sets a cap on the width of the displayed item of the combobox.
     * @param maxWidth the maximum width this component is allowed to grow.
     */
    public void setMaximumWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * The enabled flag is fixed when the item is built and is only re-evaluated by refresh.
     */
    private static class ComboBoxService {
        private GeneiousService service;
        private int indent;
        private boolean enabled;
        public ComboBoxService(GeneiousService service, int indent, boolean enabled) {
            this.service = service;
            this.indent = indent;
            this.enabled = enabled;
        }

        public GeneiousService getService() {
            return service;
        }

        public int getIndent() {
            return indent;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    static class ComboListener implements ActionListener {
        JComboBox comboBox;
        Object lastSelected;

        ComboListener(JComboBox comboBox) {
            this.comboBox = comboBox;
            // The selection at the moment the listener is attached is the fallback for the first
            // disabled pick.
            lastSelected = comboBox.getSelectedItem();
        }

        public void actionPerformed(ActionEvent e) {
            Object selected = comboBox.getSelectedItem();
            if(selected == null) {
                return;
            }
            // Putting back lastSelected fires a nested action event; that item is enabled, so the
            // nested call simply records it again.
            if(!((ComboBoxService)selected).isEnabled()) {
                comboBox.setSelectedItem(lastSelected);
            }
            else {
                lastSelected = selected;
            }
        }
    }

    /**
     * Predicate over a service, used for both the enabled check and the visibility check.
     */
    public interface BooleanGetter {
        boolean isTrue(GeneiousService service);
    }
}
