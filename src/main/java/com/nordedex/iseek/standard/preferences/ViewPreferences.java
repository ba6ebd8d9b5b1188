/*
 * Holds view and behavior settings as static state backed by the user preferences node for this
 * package. Some values are cached in fields or pushed into GuiUtils and Utils when the class
 * loads; others are read from the node on every call. Most setters update the cache and the node,
 * then fire changeListeners, and several return early when the value is unchanged. A listener
 * registered with PreferenceChangeListeners reloads the cached row size, selection flag and
 * destination policy from the node.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.PreferenceChangeListeners;

public class ViewPreferences {

    /**
     * Where created documents are saved. toString supplies the text a combo box shows, while
     * name() is what the node stores.
     */
    public enum GeneratedDocumentsDestinationPolicy {
        AlwaysAsk("To a folder I choose each time"),
        SelectedLocalFolderOtherwiseAsk("To selected local folder, or ask if none selected"),
        AlwaysToDefaultDestination("To the saved default folder");

        private String string;

        GeneratedDocumentsDestinationPolicy(String string) {
            this.string = string;
        }

        public String toString() {
            return string;
        }
    }

    private static final Preferences prefs = Preferences.userNodeForPackage(ViewPreferences.class);

    private static boolean smallRows = prefs.getBoolean("smallDocumentTableRows", true);
    private static boolean selectGeneratedDocs = prefs.getBoolean("selectGeneratedDocs", true);
    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant. The listener
     * below catches that case and falls back to SelectedLocalFolderOtherwiseAsk.
     */
    private static GeneratedDocumentsDestinationPolicy destinationPolicy = GeneratedDocumentsDestinationPolicy.valueOf(
            prefs.get("askWhereToPutDocs2", GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));

    public static final SimpleListenerManager changeListeners = new SimpleListenerManager();

    private static ServicePanelProvider servicePanelProvider;
    private static GeneiousActionToolbar toolbar;

    static {
        PreferenceChangeListeners.listeners.add(new SimpleListener() {
            public void objectChanged() {
                // The row size goes through setSmallRows2 on the event thread, since it can update
                // the visible document table. The other two fields are simply reassigned.
                ThreadUtilities.invokeNowOrWait(new Runnable() {

                    public void run() {
                        setSmallRows2(prefs.getBoolean("smallDocumentTableRows", true));
                    }
                });
                selectGeneratedDocs = prefs.getBoolean("selectGeneratedDocs", true);
                GeneratedDocumentsDestinationPolicy dest;
                try {
                    dest = GeneratedDocumentsDestinationPolicy.valueOf(prefs.get("askWhereToPutDocs2", GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
                } catch (IllegalArgumentException e) {
                    dest = GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
                }
                destinationPolicy = dest;
            }
        });
        GuiUtils.setUseOldControls(prefs.getBoolean("useOldSequenceViewControls2", false));
        GuiUtils.setUsePerDocPrefs(prefs.getBoolean("usePerDocumentSequenceViewPrefs2", false));
        Utils.setStoreDocumentHistory(prefs.getBoolean("storeDocumentHistory", true));
        // A default provider is installed so setSmallRows2 has one before setServicePanelProvider
        // is called.
        servicePanelProvider = new ServicePanelProvider() {};
    }

    public static void setSmallRows2(boolean smallRows) {
        // An equal value returns at once, so no write, table update or listener event happens.
        if (ViewPreferences.smallRows == smallRows) return;
        ViewPreferences.smallRows = smallRows;
        prefs.putBoolean("smallDocumentTableRows", smallRows);

        ServicePanel selectedServicePanel = servicePanelProvider.getSelectedServicePanel();
        // Only a database service panel has a document table to update; with any other panel, only
        // the stored value changes.
        if (selectedServicePanel instanceof DatabaseServicePanel) {
            ((DatabaseServicePanel) selectedServicePanel).getDocumentTablePanel().getDocumentTable().setSmallRows(smallRows);
        }
        changeListeners.fire();
    }

    public static boolean isSmallRows() {
        return smallRows;
    }

    public static void setDestinationPolicy(GeneratedDocumentsDestinationPolicy policy) {
        // Enum constants can be compared by identity. A null policy that differs from the current
        // one fails at policy.name().
        if (policy == destinationPolicy) return;
        destinationPolicy = policy;
        prefs.put("askWhereToPutDocs2", policy.name());
        changeListeners.fire();
    }

    public static GeneratedDocumentsDestinationPolicy getDestinationPolicy() {
        // The field may hold the default-folder policy, but it is reported as
        // SelectedLocalFolderOtherwiseAsk. For example, a stored AlwaysToDefaultDestination reads
        // back as SelectedLocalFolderOtherwiseAsk.
        if (destinationPolicy == GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination)
            return GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
        return destinationPolicy;
    }

    public static void setServicePanelProvider(ServicePanelProvider servicePanelProvider) {
        ViewPreferences.servicePanelProvider = servicePanelProvider;
    }

    public static boolean isShowTips() {
        // Read from the node on each call, with true when unset.
        return prefs.getBoolean("showTips", true);
    }

    public static void setShowTips(boolean showTips) {
        prefs.putBoolean("showTips", showTips);
        changeListeners.fire();
    }

    public static boolean isShowMemoryMonitor() {
        // shown by default only when not running from a distribution
        return prefs.getBoolean("showMemoryMonitor", !Program.isRunningFromADistribution());
    }

    public static void setShowMemoryMonitor(boolean show) {
        prefs.putBoolean("showMemoryMonitor", show);
        changeListeners.fire();
    }

    public static void setSelectGeneratedDocs(boolean selectGeneratedDocs) {
        if (selectGeneratedDocs == ViewPreferences.selectGeneratedDocs) return;
        ViewPreferences.selectGeneratedDocs = selectGeneratedDocs;
        prefs.putBoolean("selectGeneratedDocs", selectGeneratedDocs);
        changeListeners.fire();
    }

    public static boolean isSelectGeneratedDocs() {
        return selectGeneratedDocs;
    }

    public static void setToolbar(GeneiousActionToolbar toolbar) {
        // getToolbar returns null until this has been called.
        ViewPreferences.toolbar = toolbar;
    }

    public static GeneiousActionToolbar getToolbar() {
        return toolbar;
    }

    public static void setUsePerDocPrefs(boolean usePerDocPrefs) {
        // The current value lives in GuiUtils, so the comparison and the update go there. The node
        // is also written so the value is reloaded when the class next loads.
        if (usePerDocPrefs == GuiUtils.isUsePerDocPrefsInViewers()) return;
        GuiUtils.setUsePerDocPrefs(usePerDocPrefs);
        prefs.putBoolean("usePerDocumentSequenceViewPrefs2", usePerDocPrefs);
        changeListeners.fire();
    }

    public static void setUseOldStyleControls(boolean useOldStyleControls) {
        if (useOldStyleControls == GuiUtils.isUseOldStyleControlsInSequenceView()) return;
        GuiUtils.setUseOldControls(useOldStyleControls);
        prefs.putBoolean("useOldSequenceViewControls2", useOldStyleControls);
        changeListeners.fire();
    }

    /**
     * Package-private. It runs no equality check and fires no change event.
     */
    static void setStoreDocumentHistory(boolean storeDocumentHistory) {
        Utils.setStoreDocumentHistory(storeDocumentHistory);
        prefs.putBoolean("storeDocumentHistory", storeDocumentHistory);
    }
}
