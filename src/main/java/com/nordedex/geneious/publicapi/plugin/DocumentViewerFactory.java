package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Collections;
import java.util.List;

/**
 * Makes {@link DocumentViewer}s for the selections it accepts. Each factory is a tab in the viewer
 * area.
 */
public abstract class DocumentViewerFactory {

    /**
     * Which viewer is selected first when several can show the documents; higher wins.
     */
    public enum ViewPrecedence {
        LOW, MEDIUM, MEDIUM_HIGH, HIGH, HIGHEST
    }

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getHelp();

    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return a viewer for the documents, or null if it turns out they can't be shown.
     */
    public abstract DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments);

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM;
    }

    public boolean isProOnly() {
        return false;
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * @return true if the documents must be loaded before the viewer is created.
     */
    public boolean loadInternalPluginDocuments() {
        return true;
    }

    /**
     * @return true if the viewer may be shown in a document window as well as the main window.
     */
    public boolean isDisplayableInSecondaryFrame() {
        return true;
    }

    /**
     * @return true if the viewer is shown in the help panel rather than in a tab.
     */
    public boolean isDisplayedInHelpPanel() {
        return false;
    }

    /**
     * @return every action the viewers made by this factory may return from
     * {@link ActionProvider#getExternalActions()}, so they can be placed in the menus before any
     * viewer is shown.
     */
    public List<GeneiousAction> getPossibleExternalActions() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return getName();
    }
}
