package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A toolbar of {@link GeneiousAction}s. The user chooses (from its popup menu) whether buttons show
 * labels and large icons; the choice is kept in the given preferences.
 */
public class GeneiousActionToolbar extends JToolBar {
    private static final String LARGE_ICONS_KEY = "largeIcons";
    private static final String SHOW_LABELS_KEY = "showLabels";

    private final Preferences preferences;
    private boolean largeIcons;
    private boolean showLabels;
    private boolean largeIconLabelHorizontal;
    private boolean iconSizeOptionEnabled = true;
    private boolean popupEnabled = true;
    private JComponent focusComponent;
    private final Map<GeneiousAction, AbstractButton> buttonsByAction = new LinkedHashMap<GeneiousAction, AbstractButton>();

    /**
     * @param preferences       where the user's choices are kept.
     * @param largeIconsDefault true for large icons until the user chooses.
     * @param showLabelsDefault true to show labels until the user chooses.
     */
    public GeneiousActionToolbar(Preferences preferences, boolean largeIconsDefault, boolean showLabelsDefault) {
        this(preferences, largeIconsDefault, showLabelsDefault, false);
    }

    /**
     * @param labelHorizontal true to put labels beside the icons rather than below them.
     */
    public GeneiousActionToolbar(Preferences preferences, boolean largeIconsDefault, boolean showLabelsDefault, boolean labelHorizontal) {
        this.preferences = preferences;
        this.largeIcons = preferences.getBoolean(LARGE_ICONS_KEY, largeIconsDefault);
        this.showLabels = preferences.getBoolean(SHOW_LABELS_KEY, showLabelsDefault);
        this.largeIconLabelHorizontal = labelHorizontal;
        setFloatable(false);
        setRollover(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
        });
    }

    private void maybeShowPopup(MouseEvent e) {
        if (!popupEnabled || !e.isPopupTrigger()) {
            return;
        }
        JPopupMenu popup = new GPopupMenu();
        final JCheckBoxMenuItem labelsItem = new JCheckBoxMenuItem("Show Labels", showLabels);
        labelsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setShowLabels(labelsItem.isSelected());
            }
        });
        popup.add(labelsItem);
        if (iconSizeOptionEnabled) {
            final JCheckBoxMenuItem largeItem = new JCheckBoxMenuItem("Large Icons", largeIcons);
            largeItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    setLargeIcons(largeItem.isSelected());
                }
            });
            popup.add(largeItem);
        }
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Adds a button for the action.
     *
     * @return the button.
     */
    public AbstractButton addAction(GeneiousAction action) {
        AbstractButton button = action.asToolbarButton();
        buttonsByAction.put(action, button);
        styleButton(button, action);
        add(button);
        revalidate();
        return button;
    }

    /**
     * Removes the action's button.
     */
    public void removeAction(GeneiousAction action) {
        AbstractButton button = buttonsByAction.remove(action);
        if (button != null) {
            remove(button);
            revalidate();
            repaint();
        }
    }

    /**
     * Adds a button made elsewhere.
     *
     * @param styled true to give it this toolbar's icon size and labels.
     */
    public void addButton(AbstractButton button, boolean styled) {
        if (styled && button.getAction() instanceof GeneiousAction) {
            GeneiousAction action = (GeneiousAction) button.getAction();
            buttonsByAction.put(action, button);
            styleButton(button, action);
        }
        add(button);
    }

    @Override
    public void removeAll() {
        buttonsByAction.clear();
        super.removeAll();
    }

    private void styleButton(AbstractButton button, GeneiousAction action) {
        Icon icon = largeIcons && action.getOptions().getIcons() != null && action.getIcon24() != null ? action.getIcon24() : action.getIcon16();
        button.setIcon(icon);
        String text = showLabels || icon == null ? action.getOptions().getToolbarName() : "";
        button.setText(text);
        button.setToolTipText(action.getDescription() != null ? action.getDescription() : action.getName());
        if (largeIcons && !largeIconLabelHorizontal) {
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        } else {
            button.setVerticalTextPosition(SwingConstants.CENTER);
            button.setHorizontalTextPosition(SwingConstants.TRAILING);
        }
        button.setFocusable(focusComponent == null);
        button.setOpaque(false);
    }

    private void restyle() {
        for (Map.Entry<GeneiousAction, AbstractButton> entry : new ArrayList<Map.Entry<GeneiousAction, AbstractButton>>(buttonsByAction.entrySet())) {
            styleButton(entry.getValue(), entry.getKey());
        }
        revalidate();
        repaint();
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        preferences.putBoolean(SHOW_LABELS_KEY, showLabels);
        restyle();
    }

    public boolean isLargeIcons() {
        return largeIcons;
    }

    public void setLargeIcons(boolean largeIcons) {
        this.largeIcons = largeIcons;
        preferences.putBoolean(LARGE_ICONS_KEY, largeIcons);
        restyle();
    }

    /**
     * @param horizontal true to put labels beside large icons rather than below them.
     */
    public void setLargeIconLabelHorizontal(boolean horizontal) {
        this.largeIconLabelHorizontal = horizontal;
        restyle();
    }

    /**
     * @param enabled false to leave the icon size choice out of the popup menu.
     */
    public void setIconSizeOptionEnabled(boolean enabled) {
        this.iconSizeOptionEnabled = enabled;
    }

    /**
     * @param enabled false to show no popup menu.
     */
    public void setPopupEnabled(boolean enabled) {
        this.popupEnabled = enabled;
    }

    /**
     * @param focusComponent the component that keeps the keyboard focus when a button is pressed.
     */
    public void setFocusComponent(JComponent focusComponent) {
        this.focusComponent = focusComponent;
        restyle();
    }

    /**
     * A component (not an action) shown on a viewer's toolbar.
     */
    public static class CustomToolbarComponent {
        private final String name;
        private final JComponent component;
        private final double position;
        private final boolean showLabel;
        private final boolean visibleByDefault;

        /**
         * @param name             identifies the component.
         * @param component        the component.
         * @param position         where it goes among the toolbar's items (0 to 1).
         * @param showLabel        true to show the name beside it.
         * @param visibleByDefault true to show it until the user hides it.
         */
        public CustomToolbarComponent(String name, JComponent component, double position, boolean showLabel, boolean visibleByDefault) {
            this.name = name;
            this.component = component;
            this.position = position;
            this.showLabel = showLabel;
            this.visibleByDefault = visibleByDefault;
        }

        public String getName() {
            return name;
        }

        public JComponent getComponent() {
            return component;
        }

        public double getPosition() {
            return position;
        }

        public boolean isVisibleByDefault() {
            return visibleByDefault;
        }
    }
}
