/*
 * Registers the cloning feature set with the host application: one document type for enzyme set
 * documents, two sequence annotation generators, three viewer factories, seven document operations
 * and one file importer, each returned in a new array whenever the host asks. The shared
 * cloningActionOptions entry is the parent that operations such as LigateOperation place their own
 * submenu items under. initialize calls super.initialize and then g.a(), and only then records the
 * folder passed in as the application directory.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.g;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator;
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

public class CloningPlugin extends NordedexGeneiousPlugin {

    /**
     * Holds the application directory given to initialize, not the plugin directory, and stays
     * null until initialize has run.
     */
    static File pluginFolder;

    public static final Icons cloningIcons = IconUtilities.getIcons("cloning16.png", "cloning24.png");
    /**
     * Parent action for the cloning submenu: it sits in the popup menu and main toolbar at
     * ordering 0.26 and under the Tools menu at 0.16, is marked pro only, and has a submenu
     * divider at 0.63.
     */
    public static final GeneiousActionOptions cloningActionOptions = new GeneiousActionOptions("Cloning", "Analyze restriction sites and perform virtual cloning", cloningIcons).
            setInPopupMenu(true, 0.26).setInMainToolbar(true, 0.26).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16).setProOnly(true).setToolbarName("Cloning").addSubmenuDivider(0.63);

    @Override
    public void initialize(File myPluginDir, File myApplicationDir) {
        // The base plugin is initialized first, before g.a() runs and before the folder is stored.
        super.initialize(myPluginDir, myApplicationDir);
        g.a();
        pluginFolder = myApplicationDir;
    }

    @Override
    public String getDescription() {
        return "Operations relating to restriction analysis and cloning";
    }

    @Override
    public String getName() {
        return "Cloning";
    }

    @Override
    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // Together with getMinimumApiVersion this sets the host API range the plugin accepts: at
        // least 4.42, and no major version above 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }


    public static final Icons enzymeSetIcons = IconUtilities.getIcons("enzymeSet16.png", "enzymeSet32.png");

    @Override
    public DocumentType[] getDocumentTypes() {
        // Registers EnzymeSetDocument under the display name Restriction Enzyme Collection, with
        // the enzymeSet icons declared above.
        return new DocumentType[]{
                new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, enzymeSetIcons)
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
            new RestrictionSiteAnnotationGenerator(),
            new AttAnnotationGenerator()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new AnnotatedCutSitesViewerFactory(),
                new EnzymeSetViewerFactory(),
                new SenseFragmentsViewerFactory(),
        };
    }

    /**
     * Kept as one static instance, so getDocumentOperations returns this same DigestOperation
     * object on every call, while the other six operations are created anew each time.
     */
    public static final DigestOperation digestOperation = new DigestOperation();

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                digestOperation,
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
        return new DocumentFileImporter[]{
            new RebaseImporter()
        };
    }
}
