/*
 * Keeps a writable folder (WritableDatabaseService) as an option value and shows it as a flat
 * button that opens a folder-tree dialog. Picking a folder there sets the option value, and each
 * value change attaches a new status listener to the chosen service. When that service's status
 * changes, a root service is added or removed, or the validator is replaced, validateValue
 * re-checks the value. If the value has become invalid or disallowed, it is swapped for an
 * UnavailableService that keeps the old unique ID, so the real folder can be restored once it is
 * valid again. Values are serialized as the service's unique ID.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * This option has a value that is a WritableDatabaseService (a folder the current user can write to).
 * <p/>
 * If the validator has not been set it will return true for each service checked.  Otherwise the validator determines which services are legal.
 * <p/>
 * The typical use case is for an operation to have a destination folder, represented by the Options instance.
 */

class ServiceOption extends Options.Option<WritableDatabaseService, JComponent> {

    private GeneiousServiceListener serviceListener;
    private ServiceValidator serviceValidator = new ServiceValidator() {
        @Override
        public boolean isValid(GeneiousService service) {
            return true;
        }
    };

    /**
     * Both branches call setValue, and the whole check runs through
     * ThreadUtilities.invokeNowOrLater rather than inline.
     */
    private void validateValue() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                WritableDatabaseService currentValue = getValue();
                // A placeholder is looked up again by its remembered ID. If that service is valid
                // again it becomes the value; otherwise getValueFromString falls back to the
                // default value.
                if(currentValue instanceof UnavailableService) {
                    setValue(getValueFromString(((UnavailableService)currentValue).uniqueId));
                }
                else if(!WritableDatabaseServiceTree.isValid(currentValue) || !isAllowed(currentValue)) {
                    // The replacement keeps the current service's ID, so a later validateValue can
                    // find the same folder again through the branch above.
                    setValue(new UnavailableService(currentValue.getUniqueID()));
                }
            }
        });
    }

    /**
     * initListeners must run after super has restored the value, because it attaches a listener to
     * getValue().
     */
    ServiceOption(Element e) throws XMLSerializationException {
        super(e);
        initListeners();
    }

    /**
     * Marks placeholder values. Both the "Select a Folder" default and every UnavailableService
     * use this ID, and getDefaultValueIfValid uses it to reject them.
     */
    private static final String DUMMY_ID = "dummy";

    ServiceOption(String name, String label, WritableDatabaseService defaultValue) {
        // When defaultValue is null, each getValueOrDummy call builds its own DummyService, so the
        // initial value and the default are separate objects.
        super(name, label, getValueOrDummy(defaultValue));
        setDefaultValue(getValueOrDummy(defaultValue));

        setFillHorizontalSpace(true);
        initListeners();
    }

    private static WritableDatabaseService getValueOrDummy(WritableDatabaseService value) {
        if(value != null) {
            return value;
        }
        return new WritableDatabaseService.DummyService("Select a Folder", DUMMY_ID, IconUtilities.getIcons("info16.png"));
    }

    /**
     * Will return the default value only if it is a valid value for this option
     *
     * @return null if no default value or default value is invalid. otherwise returns the default value.
     */
    private WritableDatabaseService getDefaultValueIfValid() {
        WritableDatabaseService defaultValue = getDefaultValue();
        if(defaultValue == null) {
            return null;
        }
        // The ID is compared ignoring case. Returning null here means ServicePanel offers no
        // "Restore Default" action, both for the placeholder and for a default the validator
        // rejects.
        if(defaultValue.getUniqueID().equalsIgnoreCase(DUMMY_ID) || !isAllowed(defaultValue)) {
            return null;
        }
        return defaultValue;
    }

    /**
     * Only statusChanged triggers revalidation; the other callbacks do nothing.
     */
    private GeneiousServiceListener createServiceListener() {
        return new GeneiousServiceListener() {
            @Override
            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
                validateValue();
            }

            @Override
            public void nameChanged() {
            }

            @Override
            public void serviceTreeLabelChanged() {
            }

            @Override
            public void iconsChanged() {
            }

            @Override
            public void childServiceAdded(GeneiousService newService) {

            }

            @Override
            public void setMessage(String formattedString) {
            }

            @Override
            public void childServiceRemoved(GeneiousService serviceRemoved) {
            }
        };
    }

    /**
     * One listener shared by every ServiceOption. It is created and registered with
     * PluginUtilities the first time any option runs initListeners.
     */
    private static RootListener rootListener = null;
    private static class RootListener extends PluginUtilities.WritableDatabaseServicesListener {

        private WeakReferenceList<ServiceOption> options = new WeakReferenceList<ServiceOption>();

        @Override
        public void serviceAdded(WritableDatabaseService service) {
            revalidateAll();
        }

        @Override
        public void serviceRemoved(WritableDatabaseService service) {
            revalidateAll();
        }

        /**
         * Each registered option re-checks its own value on its own validateValue call, whichever
         * root was added or removed.
         */
        private void revalidateAll() {
            for(ServiceOption option : options) {
                option.validateValue();
            }
        }

        void addOption(ServiceOption option) {
            options.add(option);
        }
    }

    private void initListeners() {
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Each value change creates a fresh listener for the new value and overwrites the
                // field, so the field always refers to the listener on the most recent value.
                serviceListener = createServiceListener();
                getValue().addWeakGeneiousServiceListener(serviceListener);
            }
        };
        this.addChangeListener(listener);     
        if(rootListener==null) {
            rootListener = new RootListener();
            PluginUtilities.addWritableDatabaseServiceRootListener(rootListener);
        }
        rootListener.addOption(this);
        // Called once by hand so the initial value also gets a status listener, since the change
        // listener only fires on later changes.
        listener.objectChanged();
    }

    @Override
    public WritableDatabaseService getValueFromString(String stringValue) {
        final GeneiousService genericService = ServiceUtilities.getService(stringValue);
        return !WritableDatabaseServiceTree.isValid(genericService) ?
                getDefaultValue() : (WritableDatabaseService)genericService;
    }

    /**
     * Sets a validator for the option.  This determines which service trees are legal to select from
     *
     * @param rootServiceValidator a ServiceValidator to assist in determining which service are selectable.
     */
    public void setRootServiceValidator(ServiceValidator rootServiceValidator) {
        // Passing null makes isAllowed accept every service.
        this.serviceValidator = rootServiceValidator;
        validateValue(); // If the current value is no longer legal we should change it to an instance of UnavailableService
        
    }

    private boolean isAllowed(GeneiousService service) {
        if(serviceValidator == null) {
            return true;
        }
        return serviceValidator.isValid(service);
    }

    /**
     * This class is used to represent the fact that the current service is no longer valid or allowed for this option.
     */
    private static class UnavailableService extends WritableDatabaseService.DummyService {
        /**
         * ID of the service this placeholder stands for. toString returns it instead of the
         * "Unavailable" label.
         */
        private String uniqueId;

        private UnavailableService(String uniqueIdOfServiceWeWouldLikeToUseIfItWasAvailable) {
            super("Unavailable", DUMMY_ID, IconUtilities.getIcons("info16.png"));
            this.uniqueId = uniqueIdOfServiceWeWouldLikeToUseIfItWasAvailable;
        }

        @Override
        public String toString() {
            return uniqueId;
        }
    }

    private List<WritableDatabaseService> getAllowedRootServices() {
        // The roots are copied into a new ArrayList, so removeIf filters only this copy and leaves
        // PluginUtilities' list untouched.
        List<WritableDatabaseService> allWritable = new ArrayList<WritableDatabaseService>(PluginUtilities.getWritableDatabaseServiceRoots());
        allWritable.removeIf(service -> !isAllowed(service));
        return allWritable;
    }

    @Override
    protected void setValueOnComponent(JComponent component, WritableDatabaseService value) {
        ((ServicePanel)component).setSelectedService(value);
    }

    @Override
    protected JComponent createComponent() {
        // The panel starts with no selected service until setValueOnComponent supplies one. The
        // default goes in only when getDefaultValueIfValid accepts it.
        final ServicePanel panel = new ServicePanel(getDescription(), getDefaultValueIfValid(), getAllowedRootServices());
        panel.setChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                WritableDatabaseService newService = panel.getSelectedService();
                // The dialog can close with no tree node selected, leaving the panel's selection
                // null. That case is ignored and the option keeps its value.
                if(newService != null) {
                    setValue(newService);
                }
            }
        });
        return panel;
    }

    @Override
    public String getValueAsString(WritableDatabaseService value) {
        // Inverse of getValueFromString: the stored string is the service's unique ID.
        return value.getUniqueID();
    }

    /**
     * A single left-aligned button whose text and icon show the selected folder. Clicking it opens
     * a modal tree of the root services captured when the panel was built.
     */
    private static class ServicePanel extends GPanel {

        private ChangeListener changeListener;

        final private JButton button;

        private WritableDatabaseService selectedService = null;

        ServicePanel(String optionDescription, final WritableDatabaseService defaultValue, final List<WritableDatabaseService> availableRootServices) {
            button = new GButton("");

            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A new tree is built on each click from the same captured root list, so roots
                    // added after the component was created do not appear until it is recreated.
                    final WritableDatabaseServiceTree tree =
                            new WritableDatabaseServiceTree(availableRootServices, true, null);
                    tree.setSelectedService(selectedService);
                    // Saved so that a cancel can put the tree back to the selection it opened
                    // with.
                    TreePath initialPath = tree.getSelectionPath();
                    JScrollPane treePane = new JScrollPane(tree);

                    List<Dialogs.DialogAction> actions = new ArrayList<Dialogs.DialogAction>();
                    actions.add(Dialogs.OK);
                    if(defaultValue != null) {
                        final Dialogs.DialogAction restoreDefault = new Dialogs.DialogAction("Restore Default") {
                            @Override
                            public boolean performed(GDialog dialog) {
                                tree.setSelectedService(defaultValue);
                                return false;
                            }
                        };
                        // The comparison is by reference, not equals. The action is greyed out
                        // while the default object itself is selected, and this listener keeps
                        // that in step with the tree.
                        restoreDefault.setEnabled(defaultValue != selectedService);
                        tree.addTreeSelectionListener(new TreeSelectionListener() {
                            @Override
                            public void valueChanged(TreeSelectionEvent e) {
                                restoreDefault.setEnabled(defaultValue != tree.getSelectedService());
                            }
                        });
                        actions.add(restoreDefault);
                    }
                    actions.add(Dialogs.CANCEL);
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                            actions.toArray(new Dialogs.DialogAction[actions.size()]), "Select Feature Folder");
                    // Only CANCEL discards the choice. Any other result copies the tree's
                    // selection (possibly null) into selectedService and fires the change listener
                    // with a null event, so setChangeListener must have been called first.
                    if(Dialogs.CANCEL==Dialogs.showDialog(dialogOptions, treePane)) {
                        tree.setSelectionPath(initialPath);
                    }else{
                        selectedService = tree.getSelectedService();
                        changeListener.stateChanged(null);
                    }
                }});
            // The button shows its border and fill only while the pointer is over it and it is
            // enabled; the lines after the listener start it flat.
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    if (button.isEnabled()) {
                        button.setContentAreaFilled(true);
                        button.setBorderPainted(true);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    button.setContentAreaFilled(false);
                    button.setBorderPainted(false);
                }
            });
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setToolTipText(optionDescription);
            // The wider margin is set only when not running on a Mac.
            if(!SystemUtilities.isMac()) {
                button.setMargin(new Insets(3,4,3,4));
            }

            setLayout(new GridBagLayout());
            // weightx 1.0 with fill 0 and anchor WEST lets the cell take spare width while the
            // button keeps its preferred size, pinned left.
            GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0);
            add(button, c);
            setBorder(new EmptyBorder(0, 5, 0, 0));
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Forwards the enabled state to the child components without calling super, so the
            // panel's own enabled flag is left unchanged.
            for(Component c : getComponents()) {
                c.setEnabled(enabled);
            }
        }

        WritableDatabaseService getSelectedService() {
            return selectedService;
        }

        void setChangeListener(ChangeListener changeListener) {
            this.changeListener = changeListener;
        }

        void setSelectedService(WritableDatabaseService selectedService) {
            this.selectedService = selectedService;
            // The argument must be non-null because it is dereferenced at once. The label is the
            // service's tree label without document counts.
            button.setText(selectedService.getServiceTreeLabel(false, false));
            Icons icon = selectedService.getIcons();
            if(icon != null) {
                Color color = selectedService.getColor(false);
                // A non-black color tints the 16-pixel icon; black or no color uses the icon as
                // is. The cast assumes getIcon16 returns an ImageIcon.
                if(color != null && !color.equals(Color.black)) {
                    // colorize the icon
                    button.setIcon(new ImageIcon(IconUtilities.getColoredImage((((ImageIcon)icon.getIcon16())).getImage(), color)));
                }else{
                    button.setIcon(icon.getIcon16());
                }
            }
        }
    }

    /**
     * Used with ServiceOption, the validator determines if the selected service is legal or not.
     */
    public interface ServiceValidator {
        /**
         * Returning false excludes a root from the dialog and makes a current value of that
         * service become an UnavailableService on the next validateValue.
         */
        boolean isValid(GeneiousService service);
    }
}
