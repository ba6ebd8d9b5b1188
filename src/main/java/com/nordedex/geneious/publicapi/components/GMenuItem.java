package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Adds usage tracking to menu items
 */
public class GMenuItem extends JMenuItem {
    private static final Logger usageTrackingLogger = UsageTrackingConstants.getLogger();

    /**
     * Creates a <code>MenuItem</code> with no set text or icon.
     */
    public GMenuItem() {
        addUsageTrackingListener();
    }

    /**
     * Creates a <code>MenuItem</code> with an icon.
     *
     * @param icon  the icon of the <code>MenuItem</code>
     */
    public GMenuItem(Icon icon) {
        super(icon);
        addUsageTrackingListener();
    }

    /**
     * Creates a <code>MenuItem</code> with text.
     *
     * @param text  the text of the <code>MenuItem</code>
     */
    public GMenuItem(String text) {
        super(text);
        addUsageTrackingListener();
    }

    /**
     * Creates a <code>MenuItem</code> where properties are taken from the
     * <code>Action</code> supplied.
     * @param a the <code>Action</code> on which to base the menu item
     */
    public GMenuItem(Action a) {
        super(a);
        addUsageTrackingListener();
    }

    /**
     * Creates a <code>MenuItem</code> with text and an icon.
     *
     * @param text  the text of the <code>MenuItem</code>
     * @param icon  the icon of the <code>MenuItem</code>
     */
    public GMenuItem(String text, Icon icon) {
        super(text, icon);
        addUsageTrackingListener();
    }

    /**
     * Creates a <code>MenuItem</code> with a mnemonic key to associated with
     * the <code>MenuItem</code>.
     * @param text      the text of the <code>MenuItem</code>
     * @param mnemonic  the keyboard mnemonic for the <code>MenuItem</code>.
     */
    public GMenuItem(String text, int mnemonic) {
        super(text, mnemonic);
        addUsageTrackingListener();
    }

    private void addUsageTrackingListener() {
        addActionListener( e -> usageTrackingLogger.info("menuItemButtonClicked=" + getText()));
    }

    /**
     * This override is to make sure default behaviour for {@link OverlayIcons.OverlayIcon} is the same as that for
     * default icons.
     *
     * @return A disabled icon for this button. If the disabled icon is not set and the current icon is an {@link OverlayIcons.OverlayIcon} then the a grey out
     * version of the current icon will be used.
     */
    @Override
    public Icon getDisabledIcon() {
        Icon disabledIcon = super.getDisabledIcon();
        if(disabledIcon == null) {
            Icon icon = getIcon();
            if(icon instanceof OverlayIcons.OverlayIcon) {
                return Icons.createGreyedOutIcon(icon);
            }
        }
        return disabledIcon;
    }
}
