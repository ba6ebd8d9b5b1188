/*
 * Holds appearance and behaviour settings in the user's java.util.prefs node for this package.
 * Some settings are cached in static fields, some are read from the node on every call, and some
 * live in GuiUtils or Utils, so their setters update both the holder and the node. Most public
 * setters fire changeListeners after a change; the package-private setters used by
 * AppearanceBehaviorPanel store values without firing. The static initializer copies stored values
 * into GuiUtils and Utils at class load and registers StartupHooks listeners that read them again.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelSource;
import com.nordedex.core.services.ServiceSettings;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.startup.StartupHooks;
import com.nordedex.geneious.common.privateapi.PrivateApiContext;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.util.prefs.Preferences;

import javax.swing.UIManager;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class ViewPreferences {

    /**
     * Names under which each value is stored in the package node; renaming a key leaves the old
     * value unread, so the default applies instead.
     */
    private static final String smallRowsKey = "smallDocumentTableRows";
    private static final String askDocsKey = "askWhereToPutDocs2";
    private static final String windowsIconsKey = "showWindowsShortcutIcons";
    private static final String selectGeneratedKey = "selectGeneratedDocs";
    private static final String storeHistoryKey = "storeDocumentHistory";
    private static final String activeLinksKey = "shouldTryCreateActiveLinks";
    private static final String memoryMonitorKey = "showMemoryMonitor";
    private static final String breadcrumbsKey = "showBreadcrumbsFolderPath";

    private static final String perDocumentViewKey = "usePerDocumentSequenceViewPrefs2";
    private static final String dotplotSelfKey = "showDotplotSelf";
    private static final String dnaFoldKey = "showDnaFoldOnAll";
    private static final String lengthsThresholdKey = "lengthsGraphThreshold";
    private static final String maxResiduesKey = "documentTableStatisticsMaximumResidues";

    private static Preferences userPreferences() {
        return Preferences.userNodeForPackage(ViewPreferences.class);
    }

    /**
     * Cached copies are read once when the class loads; the startup hook reads smallRows,
     * selectGeneratedDocs and destinationPolicy again.
     */
    private static boolean smallRows = userPreferences().getBoolean(smallRowsKey, true);
    private static boolean selectGeneratedDocs = userPreferences().getBoolean(selectGeneratedKey, true);
    private static boolean showWindowsShortcutIcons = userPreferences().getBoolean(windowsIconsKey, true);
    /**
     * Defaults to SelectedLocalFolderOtherwiseAsk when nothing is stored; the enum constant's name
     * is what is stored.
     */
    private static GeneratedDocumentsDestinationPolicy destinationPolicy = GeneratedDocumentsDestinationPolicy.valueOf(
            userPreferences().get(askDocsKey, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));

    /**
     * Fired by the public setters after a value changes.
     */
    public static final SimpleListenerManager changeListeners = new SimpleListenerManager();

    /**
     * toString() returns the descriptive label, so combo boxes show the label while name() is what
     * gets stored.
     */
    public enum GeneratedDocumentsDestinationPolicy {
        AlwaysAsk("To a folder I choose each time"),
        SelectedLocalFolderOtherwiseAsk("To selected local folder, or ask if none selected"),
        AlwaysToDefaultDestination("To the saved default folder");

        private final String string;
        GeneratedDocumentsDestinationPolicy(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    static {
        StartupHooks.listeners.add(() -> {
            // Goes through setSmallRows2 on the Swing thread because that method may update the
            // live document table; it does nothing if the stored value equals the cached one.
            ThreadUtilities.invokeNowOrWait(() -> setSmallRows2(userPreferences().getBoolean(smallRowsKey, true)));
            
            selectGeneratedDocs = userPreferences().getBoolean(selectGeneratedKey, true);
            
            GeneratedDocumentsDestinationPolicy policy;
            try {
                policy = GeneratedDocumentsDestinationPolicy.valueOf(userPreferences().get(askDocsKey, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
            } catch (IllegalArgumentException e) {
                // stored value no longer names a policy
                policy = GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
            }
            destinationPolicy = policy;
        });
        // Copies stored values into GuiUtils and Utils using these defaults: per-document prefs,
        // dotplot and DNA fold false, lengths threshold 20, maximum residues 10000, history and
        // active links true.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                Preferences preferences = userPreferences();
                GuiUtils.setUsePerDocumentViewPrefs(preferences.getBoolean(perDocumentViewKey, false));
                com.nordedex.utilities.GuiUtils.setShowDotplotSelf(preferences.getBoolean(dotplotSelfKey, false));
                com.nordedex.utilities.GuiUtils.setShowDnaFoldOnAll(preferences.getBoolean(dnaFoldKey, false));
                com.nordedex.utilities.GuiUtils.setLengthsGraphThreshold(preferences.getInt(lengthsThresholdKey, 20));
                com.nordedex.utilities.GuiUtils.setStatisticsMaximumResidues(preferences.getInt(maxResiduesKey, 10000));
                Utils.setStoreDocumentHistory(preferences.getBoolean(storeHistoryKey, true));
                Utils.setShouldTryCreateActiveLinks(preferences.getBoolean(activeLinksKey, true));

                // Re-applies the cached value, which also writes it back to the node, updates
                // UIManager and fires changeListeners.
                setShowWindowsShortcutIcons(getShowWindowsShortcutIcons());

                refreshServicePanel();
            }
        };
        // Runs once at class load, then again through the startup hook.
        listener.objectChanged();
        StartupHooks.listeners.add(listener);
        // Gives servicePanelSource a value so that setSmallRows2 has one to call until
        // setServicePanelSource replaces it.
        servicePanelSource = new ServicePanelSource() {
        };
    }

    /**
     * Does nothing when no service settings exist for the current context.
     */
    public static void refreshServicePanel() {
        ServiceSettings servicePanel = ServiceRegistry.getServiceSettings(PrivateApiContext.getCurrent());
        if(servicePanel != null) {
            servicePanel.refresh();
        }
    }

    /**
     * Acts only when the value changes: it stores the value, updates the row size of the selected
     * DatabaseServicePanel's table, then fires the listeners.
     */
    public static void setSmallRows2(boolean smallRows) {
        if(ViewPreferences.smallRows != smallRows) {
            ViewPreferences.smallRows = smallRows;
            userPreferences().putBoolean(smallRowsKey, smallRows);
            ServicePanel servicePanel = servicePanelSource.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                DatabaseServicePanel dbServicePanel = (DatabaseServicePanel) servicePanel;
                dbServicePanel.getDocumentTablePanel().getDocumentTable().setSmallRows(smallRows);
            }
            changeListeners.fire();
        }
    }

    public static boolean getSmallRows() {
        return smallRows;
    }

    /**
     * Has no change check, so every call stores the value and fires. The inverse is put under
     * Swing's "FileChooser.noPlacesBar" key.
     */
    public static void setShowWindowsShortcutIcons(boolean show) {
        showWindowsShortcutIcons = show;
        userPreferences().putBoolean(windowsIconsKey, show);
        UIManager.put("FileChooser.noPlacesBar", !show);
        changeListeners.fire();
    }

    public static boolean getShowWindowsShortcutIcons() {
        return showWindowsShortcutIcons;
    }
    
    public static void setDestinationPolicy(GeneratedDocumentsDestinationPolicy policy) {
        // Setting the same policy again neither stores it nor fires the listeners.
        if (policy == destinationPolicy) {
            return;
        }
        destinationPolicy = policy;
        userPreferences().put(askDocsKey, policy.name());
        changeListeners.fire();
    }

    public static GeneratedDocumentsDestinationPolicy getDestinationPolicy() {
        // Reports AlwaysToDefaultDestination as SelectedLocalFolderOtherwiseAsk; the panel's combo
        // box offers only the other two policies.
        if(destinationPolicy == GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination) {
            return GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
        }
        return destinationPolicy;
    }

    private static ServicePanelSource servicePanelSource;

    public static void setServicePanelSource(ServicePanelSource servicePanelSource) {
        ViewPreferences.servicePanelSource = servicePanelSource;
    }

    /**
     * Read from the node on every call instead of being cached; the default is true.
     */
    public static boolean getShowMemoryMonitor() {
        return userPreferences().getBoolean(memoryMonitorKey, true);
    }

    public static void setShowMemoryMonitor(boolean show) {
        userPreferences().putBoolean(memoryMonitorKey, show);
        changeListeners.fire();
    }

    public static boolean getShowBreadcrumbsFolderPath() {
        return userPreferences().getBoolean(breadcrumbsKey, false);
    }

    /**
     * Fires both changeListeners and the folder-path listeners.
     */
    public static void setShowBreadcrumbsFolderPath(boolean show) {
        userPreferences().putBoolean(breadcrumbsKey, show);
        changeListeners.fire();
        folderPathListeners.fire();
    }

    /**
     * Separate manager that is fired only when the breadcrumbs setting is stored.
     */
    private static final WeakSimpleListenerManager folderPathListeners = new WeakSimpleListenerManager();

    public static void addFolderPathListener(SimpleListener listener) {
        folderPathListeners.add(listener);
    }

    public static void setSelectGeneratedDocs(boolean selected) {
        if(selected == selectGeneratedDocs) {
            return;
        }
        selectGeneratedDocs = selected;
        userPreferences().putBoolean(selectGeneratedKey, selected);
        changeListeners.fire();
    }

    public static boolean getSelectGeneratedDocs() {
        return selectGeneratedDocs;
    }

    /**
     * Null until setActionToolbar is called.
     */
    private static GeneiousActionToolbar actionToolbar;
    public static void setActionToolbar(GeneiousActionToolbar toolbar) {
        actionToolbar = toolbar;
    }

    public static GeneiousActionToolbar getActionToolbar() {
        return actionToolbar;
    }

    public static void setPerDocumentViewPrefs(boolean perDocumentViewPrefs) {
        // Compares against the value held in GuiUtils, since no copy is cached in this class.
        if(perDocumentViewPrefs == GuiUtils.isUsePerDocumentViewPrefs()) {
            return;
        }
        GuiUtils.setUsePerDocumentViewPrefs(perDocumentViewPrefs);
        userPreferences().putBoolean(perDocumentViewKey, perDocumentViewPrefs);
        changeListeners.fire();
    }

    /**
     * This setter and the ones below update the runtime holder and the node on every call, with no
     * change check and no listener fired.
     */
    static void setStoreDocumentHistory(boolean storeDocumentHistory) {
        com.nordedex.utilities.Utils.setStoreDocumentHistory(storeDocumentHistory);
        userPreferences().putBoolean(storeHistoryKey, storeDocumentHistory);
    }

    static void setShouldTryCreateActiveLinks(boolean shouldTryCreateActiveLinks) {
        com.nordedex.utilities.Utils.setShouldTryCreateActiveLinks(shouldTryCreateActiveLinks);
        userPreferences().putBoolean(activeLinksKey, shouldTryCreateActiveLinks);
    }

    static void setShowDotplotSelf(boolean show) {
        com.nordedex.utilities.GuiUtils.setShowDotplotSelf(show);
        userPreferences().putBoolean(dotplotSelfKey, show);
    }

    static void setShowDnaFoldOnAll(boolean show) {
        com.nordedex.utilities.GuiUtils.setShowDnaFoldOnAll(show);
        userPreferences().putBoolean(dnaFoldKey, show);
    }

    static void setLengthsGraphThreshold(int threshold) {
        com.nordedex.utilities.GuiUtils.setLengthsGraphThreshold(threshold);
        userPreferences().putInt(lengthsThresholdKey, threshold);
    }

    static void setMaxResidues(int maxResidues) {
        com.nordedex.utilities.GuiUtils.setStatisticsMaximumResidues(maxResidues);
        userPreferences().putInt(maxResiduesKey, maxResidues);
    }
}
