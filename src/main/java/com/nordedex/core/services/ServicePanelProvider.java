package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * What the main window offers the service panels: the selected service and panel, and its help
 * panel. A provider with no overrides has no selection and ignores every request.
 */
public interface ServicePanelProvider extends ServiceSelector {

    public default ServicePanel getSelectedServicePanel() {
        return null;
    }

    public default ServiceHandle getSelectedService() {
        return null;
    }

    /**
     * @param runAfterServiceSelected run once the service is selected, may be null
     * @param runRunnableIfCouldntSelectService whether to run it also when the service could not be selected
     */
    public default void setSelectedService(ServiceHandle service, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
    }

    public default void setSelectedService(ServiceHandle service, Runnable runAfterServiceSelected) {
        setSelectedService(service, runAfterServiceSelected, false);
    }

    public default void helpPanelViewerSelected(String pathName, Icon icon, JComponent component, AnnotatedDocument[] documents, DocumentViewer viewer) {
    }

    public default void documentTableSelectionChanged() {
    }

    public default void documentTabelModelChanged() {
    }

    public default boolean isTutorialShowing() {
        return false;
    }

    public default void setViewerExpanded(boolean viewerExpanded) {
    }

    public default void setHelpText(String title, String body) {
    }

    public default void showHelp() {
    }

    public default void resetHelpTextToDefault() {
    }
}
