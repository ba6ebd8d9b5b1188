/*
 * Wraps Swing controls so that they are usable only when License.isProVersion() is true. Otherwise
 * each one is forced disabled, and most also show text passed through a License naming method.
 * Each class keeps its own record of the enabled state its callers asked for. A setEnabled call
 * made while not in pro mode is therefore remembered and applied once the license becomes pro.
 * Most controls subscribe a license-change listener when added to a visible hierarchy, re-sync at
 * once, and unsubscribe on removal. The two menu item classes instead register at construction
 * through a weak reference and remove their listener after the item has been garbage-collected.
 * Panel swaps its wrapped component for a description label.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

@Deprecated
public class ProOnlyComponents {
    /**
     * The private constructor means the outer class only groups the nested control classes and is
     * never instantiated.
     */
    private ProOnlyComponents() {
    }

    /**
     * Button driven by a GeneiousAction. While not pro, its text goes through
     * License.proOnlyButtonName, and it stays disabled whatever the action or callers request.
     */
    public static class Button extends GButton {
        /**
         * True while the text should be decorated; setText reads it to decide whether to pass the
         * text through License.proOnlyButtonName.
         */
        private boolean proMode = false;
        /**
         * Enabled state requested by the action or callers, kept apart from the visible state so
         * that it can be restored when the license becomes pro.
         */
        private boolean enabled;

        public Button(final GeneiousAction action) {
            super(action);
            enabled = action.isEnabled();
            // Calls super.setEnabled directly because the overridden setEnabled would only record
            // the value.
            super.setEnabled(License.isProVersion() && action.isEnabled());
            setProMode(!License.isProVersion());

            final SimpleListener licenseListener = new SimpleListener() {
                // Reapplies both the enabled state and the text for the current license. It runs
                // on every license change and each time the button joins a hierarchy.
                public void objectChanged() {
                    if(License.isProVersion()) {
                        Button.super.setEnabled(enabled);
                        setProMode(false);
                    }
                    else {
                        Button.super.setEnabled(false);
                        setProMode(true);
                    }
                }
            };

            addAncestorListener(new AncestorListener() {
                // Subscribing only while the button is in a hierarchy, and syncing at once, picks
                // up any license change that happened while it was detached.
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                // Unsubscribing on removal stops License from calling back into a button that is
                // no longer shown.
                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * super.setAction can reconfigure the text and enabled state from the new action. The
         * not-pro state is therefore applied again afterwards, while the new action's own enabled
         * flag is recorded for later.
         */
        public void setAction(javax.swing.Action a) {
            super.setAction(a);
            this.enabled = a.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setProMode(true);
                proMode = true;
            }
        }

        /**
         * Rebuilds the text from the action's toolbar name so that setText can add or drop the
         * decoration. Icon-only buttons with empty text are left without text.
         */
        private void setProMode(boolean proMode){
            this.proMode = proMode;
            if(getText().equals("")) {
                return;
            }
            setText(((GeneiousAction)getAction()).getOptions().getToolbarName());
        }

        /**
         * The decoration is added only in pro mode and never to empty text, so icon-only buttons
         * stay without a label.
         */
        public void setText(String s) {
            if(proMode && !s.equals("")) {
                s = License.proOnlyButtonName(s);
            }
            super.setText(s);
        }

        /**
         * While not in pro mode, the request is only recorded and the button stays disabled until
         * the license listener restores it.
         */
        public void setEnabled(boolean b) {
            if(License.isProVersion()) {
                super.setEnabled(b);
                enabled = b;
            }
            else {
                enabled = b;
            }
        }

        /**
         * Capping the maximum at the preferred size keeps stretching layouts from widening the
         * button.
         */
        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }
    }

    /**
     * Toggle counterpart of Button. It follows the same enable and text rules and also copies the
     * action's selected state at construction.
     */
    public static class ToggleButton extends JToggleButton {
        private boolean proMode = false;
        private boolean enabled;

        public ToggleButton(final GeneiousAction.ToggleAction action) {
            super(action);
            this.enabled = action.isEnabled();
            // Sets the visible state directly through super, because the overridden setEnabled
            // would only record the value.
            super.setEnabled(enabled && License.isProVersion());
            super.setSelected(action.isSelected());
            setProMode(!License.isProVersion());

            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        ToggleButton.super.setEnabled(enabled);
                        setProMode(false);
                    }
                    else {
                        ToggleButton.super.setEnabled(false);
                        setProMode(true);
                    }
                }
            };

            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * Records the new action's enabled flag and reapplies the not-pro state after
         * super.setAction may have reconfigured the button.
         */
        public void setAction(javax.swing.Action a) {
            super.setAction(a);
            this.enabled = a.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setProMode(true);
            }
        }

        /**
         * While not in pro mode, the request is only stored; the license listener applies it
         * later.
         */
        public void setEnabled(boolean b) {
            if(License.isProVersion()) {
                super.setEnabled(b);
                enabled = b;
            }
            else {
                enabled = b;
            }
        }

        /**
         * Reapplies the action's toolbar name through setText so that the decoration matches
         * proMode. Empty text is left as is.
         */
        private void setProMode(boolean proMode){
            this.proMode = proMode;
            if(getText().equals("")) {
                return;
            }
            setText(((GeneiousAction)getAction()).getOptions().getToolbarName());
        }

        /**
         * Decorates only non-empty text, and only in pro mode.
         */
        public void setText(String s) {
            if(proMode && !s.equals("")) {
                s = License.proOnlyButtonName(s);
            }
            super.setText(s);
        }

        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }
    }

    @SuppressWarnings({"AbstractClassExtendsConcreteClass"})
    public static class ComboBox extends GComboBox {
        // Starts true, so a combo box that callers never disabled becomes enabled as soon as the
        // license is pro.
        private boolean enabled = true;

        public ComboBox(ComboBoxModel aModel) {
            super(aModel);
            initialize();
        }

        public ComboBox(Object[] items) {
            super(items);
            initialize();
        }

        public ComboBox(Vector<?> items) {
            super(items);
            initialize();
        }

        public ComboBox() {
            initialize();
        }

        public ComboBox(boolean small) {
            super(small);
            initialize();
        }

        // Shared by every constructor, so each instance gets the same initial state and the same
        // license subscription.
        private void initialize() {
            super.setEnabled(License.isProVersion());

            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        ComboBox.super.setEnabled(enabled);
                    }
                    else {
                        ComboBox.super.setEnabled(false);
                    }
                }
            };

            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        // Always records the request. The visible state follows it only under a pro license and is
        // otherwise forced off.
        public void setEnabled(boolean b) {
            enabled = b;

            if(License.isProVersion()) {
                super.setEnabled(b);
            }
            else {
                super.setEnabled(false);
            }
        }
    }

    /**
     * Check box that is disabled while not pro. Its label is decorated according to a
     * ProOnlySuffix, and a change in its effective enabled state is announced as an action event.
     */
    public static class CheckBox extends GCheckBox {
        private boolean enabled = true;
        private ProOnlySuffix showProOnlyText;

        /**
         * Selects the decoration: PRO_ONLY uses License.proOnlyName, PRO uses
         * License.proOnlyButtonName, and NONE shows the raw text. The choice depends only on this
         * value, not on the current license.
         */
        public static enum ProOnlySuffix {
            PRO_ONLY,
            PRO,
            NONE
        }

        public CheckBox(String name) {
            this(name, ProOnlySuffix.PRO_ONLY);
        }

        /**
         * Undecorated text. updateName always rebuilds the shown label from it, so decoration is
         * never applied twice.
         */
        private String name;

        /**
         * Uses super.setText because the overridden setText would overwrite name with the
         * decorated text.
         */
        private void updateName() {
            if(showProOnlyText == ProOnlySuffix.PRO_ONLY) {
                super.setText(License.proOnlyName(this.name));    
            }
            else if(showProOnlyText == ProOnlySuffix.PRO) {
                super.setText(License.proOnlyButtonName(this.name));
            }
            else {
                super.setText(this.name);
            }
        }

        /**
         * Callers pass plain text. It is stored and then shown through updateName with the
         * configured suffix.
         */
        @Override
        public void setText(String text) {
            this.name = text;
            updateName();
            
        }

        public CheckBox(String name, ProOnlySuffix showProOnlyText) {
            super(name);
            this.name = name;
            this.showProOnlyText = showProOnlyText;
            super.setEnabled(License.isProVersion());
            updateName();

            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    // Captures the state before the change so that an action event fires only when
                    // the effective enabled state actually flips.
                    boolean wasEnabled = isEnabled();
                    if(License.isProVersion()) {
                        CheckBox.super.setEnabled(enabled);
                    }
                    else {
                        CheckBox.super.setEnabled(false);
                    }
                    updateName();
                    if(wasEnabled != CheckBox.super.isEnabled()) {
                        // Listeners such as dependent option logic can react when the check box
                        // becomes usable or unusable without the user clicking it.
                        fireActionPerformed(new ActionEvent(CheckBox.this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            };

            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * Always records the request. The visible state follows it only under a pro license.
         */
        public void setEnabled(boolean b) {
            enabled = b;

            if(License.isProVersion()) {
                super.setEnabled(b);
            }
            else {
                super.setEnabled(false);
            }
        }
    }

    /**
     * Label that greys out while not pro. With showProOnlyText it always shows the name through
     * License.proOnlyName, whatever the license.
     */
    public static class Label extends GLabel {
        private boolean enabled = true;
        private boolean showProOnlyText;

        public Label(String name) {
            this(name, true);
        }

        private String name;
        /**
         * Rebuilds the shown text from the stored plain name each time, so repeated license
         * changes never stack decorations.
         */
        private void updateName() {
            if(showProOnlyText) {
                setText(License.proOnlyName(this.name));
            }
            else {
                setText(this.name);    
            }
        }
        public Label(String name, boolean showProOnlyText) {
            super(name);
            this.name = name;
            this.showProOnlyText = showProOnlyText;
            super.setEnabled(License.isProVersion());
            updateName();


            // Refreshes both the enabled state and the text on every license change and each time
            // the label is added to a hierarchy.
            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        Label.super.setEnabled(enabled);
                    }
                    else {
                        Label.super.setEnabled(false);
                    }
                    updateName();
                }
            };

            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * Records the request. It is applied only under a pro license; otherwise the label stays
         * disabled.
         */
        public void setEnabled(boolean b) {
            enabled = b;

            if(License.isProVersion()) {
                super.setEnabled(b);
            }
            else {
                super.setEnabled(false);
            }
        }

    }

    /**
     * Menu item that stays subscribed to license changes for its whole life, since menu items may
     * not trigger ancestor events the way the other controls do.
     */
    public static class MenuItem extends GMenuItem {
        private boolean enabled;

        public MenuItem(GeneiousAction action) {
            super(action);
            enabled = action.isEnabled();
            super.setEnabled(enabled && License.isProVersion());
            if(!License.isProVersion()) {
                setText(License.proOnlyName(action.getName()));
            }
            // Registers at construction rather than on ancestor events; the listener holds the
            // item only weakly.
            addLicenseListener(this);
        }

        /**
         * A weak reference keeps the license listener from holding the item in memory. After the
         * item has been collected, the next license change finds null and removes the listener.
         */
        private static void addLicenseListener(final MenuItem item) {
            final WeakReference<MenuItem> itemRef = new WeakReference<MenuItem>(item);
            License.addLicenseTypeChangeListener(new SimpleListener() {
                public void objectChanged() {
                    MenuItem item = itemRef.get();
                    if(item == null) {
                        License.removeLicenseTypeChangeListener(this);
                    }
                    else {
                        if(License.isProVersion()) {
                            item.superSetEnabled(item.isNormallyEnabled());
                            // Restores the plain action name once the license is pro.
                            item.setText(((GeneiousAction)item.getAction()).getName());
                        }
                        else {
                            item.superSetEnabled(false);
                            item.setText(License.proOnlyName(((GeneiousAction)item.getAction()).getName()));
                        }
                    }
                }
            });
        }

        /**
         * Gives the static listener a way to reach JMenuItem.setEnabled, because the overridden
         * setEnabled only forwards under a pro license.
         */
        private void superSetEnabled(boolean enabled){
            super.setEnabled(enabled);
        }

        private boolean isNormallyEnabled() {
            return enabled;
        }

        /**
         * Records the new action's enabled flag. If not pro, it then disables the item and
         * reapplies the decorated action name that super.setAction may have replaced.
         */
        public void setAction(javax.swing.Action a) {
            super.setAction(a);
            this.enabled = a.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setText(License.proOnlyName(((GeneiousAction)getAction()).getName()));
            }
        }

        /**
         * Forwards only under a pro license and only when the state actually differs, but always
         * records the request for the license listener.
         */
        public void setEnabled(boolean b) {
            if(License.isProVersion() && super.isEnabled() != b) {
                super.setEnabled(b);
            }
            enabled = b;
        }
    }

    /**
     * Menu that is disabled while not pro, with its title shown through License.proOnlyName in
     * that state.
     */
    public static class Menu extends JMenu {
        /**
         * Starts true, so a menu never disabled by callers becomes enabled when the license turns
         * pro.
         */
        private boolean enabled = true;        
        
        public Menu(final String title) {
            super(title);
            super.setEnabled(License.isProVersion());

            if(!License.isProVersion()) {
                setText(License.proOnlyName(getText()));
            }
            // Works from the constructor's title argument rather than getText(), so the decoration
            // is applied to the plain title and never stacked.
            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        Menu.super.setEnabled(enabled);
                        setText(title);
                    }
                    else {
                        Menu.super.setEnabled(false);
                        setText(License.proOnlyName(title));
                    }
                }
            };

            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }


        /**
         * Records the request, and forwards it only under a pro license when it differs from the
         * current state.
         */
        public void setEnabled(boolean b) {
            if(License.isProVersion() && super.isEnabled() != b) {
                super.setEnabled(b);
            }
            enabled = b;
        }
    }

    /**
     * Checkable menu item that follows exactly the same weakly referenced license listener scheme
     * as MenuItem.
     */
    public static class CheckBoxMenuItem extends JCheckBoxMenuItem {
        private boolean enabled;

        public CheckBoxMenuItem(GeneiousAction action) {
            super(action);
            enabled = action.isEnabled();
            super.setEnabled(enabled && License.isProVersion());
            if(!License.isProVersion()) {
                this.setText(License.proOnlyName(action.getName()));
            }
            addLicenseListener(this);
        }

        /**
         * The listener holds the item weakly and removes itself once the item is gone, so the
         * item's lifetime is not tied to the License listener list.
         */
        private static void addLicenseListener(final CheckBoxMenuItem item) {
            final WeakReference<CheckBoxMenuItem> itemRef = new WeakReference<CheckBoxMenuItem>(item);
            License.addLicenseTypeChangeListener(new SimpleListener() {
                public void objectChanged() {
                    CheckBoxMenuItem item = itemRef.get();
                    if(item == null) {
                        License.removeLicenseTypeChangeListener(this);
                    }
                    else {
                        if(License.isProVersion()) {
                            item.superSetEnabled(item.isNormallyEnabled());
                            item.setText(((GeneiousAction)item.getAction()).getName());
                        }
                        else {
                            item.superSetEnabled(false);
                            item.setText(License.proOnlyName(((GeneiousAction)item.getAction()).getName()));
                        }
                    }
                }
            });
        }

        /**
         * Lets the static listener call through to JCheckBoxMenuItem.setEnabled, bypassing the
         * override.
         */
        private void superSetEnabled(boolean enabled){
            super.setEnabled(enabled);
        }

        private boolean isNormallyEnabled() {
            return enabled;
        }

        /**
         * Reapplies the disabled state and the decorated name after super.setAction, while keeping
         * the action's enabled flag for later.
         */
        public void setAction(javax.swing.Action a) {
            super.setAction(a);
            this.enabled = a.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setText(License.proOnlyName(((GeneiousAction)getAction()).getName()));
            }
        }

        /**
         * Records the request, and applies it only under a pro license when it changes the current
         * state.
         */
        public void setEnabled(boolean b) {
            if(License.isProVersion() && super.isEnabled() != b) {
                super.setEnabled(b);
            }
            enabled = b;
        }
    }

    /**
     * Wrapper that shows the given component under a pro license. Otherwise it shows a centered
     * grey description label inside a thin border.
     */
    public static class Panel extends JPanel {
        private JComponent component;
        private JLabel proOnlyLabel;

        public Panel(JComponent component, String description) {
            super(new BorderLayout());
            this.component = component;

            proOnlyLabel = new GLabel(description);
            proOnlyLabel.setForeground(SystemColor.controlShadow);
            proOnlyLabel.setHorizontalAlignment(SwingConstants.CENTER);
            
            setContents();
            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    setContents();
                }
            };

            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * Removes whichever child is not wanted before adding the other to the center, so only one
         * of the two is ever shown. Removing a child that is not present does nothing.
         */
        private void setContents() {
            if(!License.isProVersion()) {
                remove(component);
                add(proOnlyLabel, BorderLayout.CENTER);
                setBorder(new LineBorder(SystemColor.controlShadow, 1));
            }
            else{
                remove(proOnlyLabel);
                add(component, BorderLayout.CENTER);
                setBorder(null);
            }
        }

        /**
         * Visibility follows the wrapped component, so hiding that component also hides this
         * wrapper, including while the description label is shown.
         */
        @Override
        public boolean isVisible() {
            return component.isVisible();
        }
    }
}
