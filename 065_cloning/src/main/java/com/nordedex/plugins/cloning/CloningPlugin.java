/*
 * Registers the cloning features with the host application: one document type for enzyme sets, a
 * restriction site annotation generator, three viewer factories, seven document operations and one
 * file importer. The host calls initialize, which runs the superclass setup, requests the
 * commercially available enzyme set and records the data directory in a static field. The getters
 * then hand back their objects, building new instances on each call except for the shared digest
 * operation. The static action options define the Cloning entry that individual operations attach
 * to as submenu items.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.CommerciallyAvailableEnzymes;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.gateway.attbpcr.AttBPcrOperation;
import com.nordedex.plugins.cloning.gateway.bplr.BpReactionOperation;
import com.nordedex.plugins.cloning.gateway.bplr.LrReactionOperation;
import com.nordedex.plugins.cloning.insertoperation.InsertOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.GetEnzymesNotCuttingOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter.RebaseImporter;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.AnnotatedCutSitesViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.EnzymeSetViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.viewers.SenseFragmentsViewerFactory;

import java.io.File;

/**
 * The plugin for the cloning operations.
 *
 * @see com.nordedex.plugins.cloning.restrictionanalysis.DigestOperation
 * @see com.nordedex.plugins.cloning.insertoperation.InsertOperation
 */
public class CloningPlugin extends NordedexGeneiousPlugin {

    /**
     * Static so code elsewhere in this package can reach the directory without a plugin reference;
     * it stays null until initialize has run.
     */
    static File dataDirectory;

    public static final Icons CLONING_ICONS = IconUtilities.getIcons("cloning16.png", "cloning24.png");

    public static final GeneiousActionOptions CLONING_ACTION_OPTIONS;
    static {
        // Built once in a static block. Operations such as LigateOperation and AttBPcrOperation
        // pass it to createSubmenuActionOptions, so their items appear under this Cloning entry in
        // the popup menu, the main toolbar and the Tools menu, and are marked pro-only.
        CLONING_ACTION_OPTIONS = new GeneiousActionOptions("Cloning", "Analyze restriction sites and perform virtual cloning", CLONING_ICONS)
                                                .setInPopupMenu(true, 0.26).setInMainToolbar(true, 0.26)
                                                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16)
                                                .setProOnly(true).setToolbarName("Cloning")
                                                .addSubmenuDivider(0.63);
    }

    @Override
    public void initialize(File pluginFile, File dataDirectory) {
        // super.initialize runs first. The enzyme set document is then requested and its return
        // value discarded, and the directory is stored for static access.
        super.initialize(pluginFile, dataDirectory);
        CommerciallyAvailableEnzymes.getEnzymeSetDocument();
        CloningPlugin.dataDirectory = dataDirectory;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "Cloning";
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "4.8.5";
    }

    /**
     * Together with getMinimumApiVersion this declares the API range the plugin accepts. The
     * minimum is given as the string "4.10" and the maximum as the integer 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    public static final Icons ENZYME_SET_ICONS = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");

    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentType[] getDocumentTypes() {
        // One document type, so EnzymeSetDocument instances are shown under the name "Restriction
        // Enzyme Collection" with ENZYME_SET_ICONS.
        return new DocumentType[]{new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, ENZYME_SET_ICONS)};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] { new RestrictionSiteAnnotationGenerator() };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new AnnotatedCutSitesViewerFactory(), new EnzymeSetViewerFactory(), new SenseFragmentsViewerFactory()
        };
    }

    /**
     * A single shared instance that any code can reach through this public static field. Every
     * other operation is constructed anew by getDocumentOperations.
     */
    public static final DigestOperation DIGEST_OPERATION = new DigestOperation();

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Seven operations. The digest one is the same object on every call, while the other six
        // are new objects each time.
        return new DocumentOperation[] {
                DIGEST_OPERATION,
                new GetEnzymesNotCuttingOperation(),
                new InsertOperation(),
                new LigateOperation(),
                new AttBPcrOperation(),
                new BpReactionOperation(),
                new LrReactionOperation()
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new RebaseImporter()
        };
    }
}
