package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Keeps the main frame's menu items and toolbar buttons of each action, the actions of each
 * service, and which service actions are enabled only while their service is selected.
 */
class ActionStorage {

    private final MenuHelper menuHelper;
    private final Map<GeneiousAction, JComponent> menuItems = new HashMap<GeneiousAction, JComponent>();
    private final Map<String, JMenuItem> menuItemsById = new HashMap<String, JMenuItem>();
    private final Map<GeneiousAction, AbstractButton> toolbarButtons = new HashMap<GeneiousAction, AbstractButton>();
    private final Map<ServiceHandle, List<GeneiousAction>> serviceActions = new HashMap<ServiceHandle, List<GeneiousAction>>();
    private final Set<GeneiousAction> serviceSelectedOnlyActions = new HashSet<GeneiousAction>();

    ActionStorage(MenuHelper menuHelper) {
        this.menuHelper = menuHelper;
    }

    /**
     * @return the menu item of the action with this identifier, or null if it has none
     */
    JMenuItem getMenuItem(String actionId) {
        return menuItemsById.get(actionId);
    }

    void addServiceActions(ServiceHandle service, List<GeneiousAction> actions) {
        serviceActions.put(service, actions);
    }

    /**
     * @return the actions stored for the service, or null if none were stored
     */
    List<GeneiousAction> getServiceActions(ServiceHandle service) {
        return serviceActions.get(service);
    }

    /**
     * The action is enabled only while its service is selected, so it starts disabled.
     */
    void setNotAlwaysEnabled(GeneiousAction action) {
        serviceSelectedOnlyActions.add(action);
        action.setEnabled(false);
    }

    void setAlwaysEnabled(GeneiousAction action) {
        serviceSelectedOnlyActions.remove(action);
        action.setEnabled(true);
    }

    void enable(GeneiousAction action) {
        action.setEnabled(true);
    }

    void disableServiceSelectedOnlyActions() {
        for (GeneiousAction action : serviceSelectedOnlyActions) {
            action.setEnabled(false);
        }
    }

    /**
     * Creates and stores the action's menu item, with the given mnemonic or else the first free
     * letter of its menu.
     *
     * @return the new menu item, or null if the action already has one
     */
    JComponent addMenuAction(GeneiousAction action, Character mnemonicOverride) {
        if (menuItems.containsKey(action)) {
            return null;
        }
        JComponent item = action.asMenuItem();
        menuItems.put(action, item);
        if (item instanceof JMenuItem) {
            JMenuItem menuItem = (JMenuItem) item;
            if (action.getIdentifier() != null) {
                menuItemsById.put(action.getIdentifier(), menuItem);
            }
            GeneiousActionOptions.MainMenu location = action.getMainMenuLocation();
            if (mnemonicOverride != null) {
                menuItem.setMnemonic(mnemonicOverride);
                if (location != GeneiousActionOptions.MainMenu.NotPresent) {
                    menuHelper.reserveMnemonic(location, mnemonicOverride.toString());
                }
            } else if (location != GeneiousActionOptions.MainMenu.NotPresent) {
                menuHelper.createMnemonic(menuHelper.getMenuNames().get(location), menuItem);
            }
        }
        return item;
    }

    /**
     * @return the removed menu item, or null if the action had none
     */
    JComponent removeMenuAction(GeneiousAction action) {
        JComponent item = menuItems.remove(action);
        if (item != null && action.getIdentifier() != null && menuItemsById.get(action.getIdentifier()) == item) {
            menuItemsById.remove(action.getIdentifier());
        }
        return item;
    }

    /**
     * @return the new toolbar button, or null if the action already has one
     */
    AbstractButton addToolbarAction(GeneiousAction action) {
        if (toolbarButtons.containsKey(action)) {
            return null;
        }
        AbstractButton button = action.asToolbarButton();
        toolbarButtons.put(action, button);
        return button;
    }

    /**
     * @return the removed toolbar button, or null if the action had none
     */
    AbstractButton removeToolbarAction(GeneiousAction action) {
        return toolbarButtons.remove(action);
    }
}
