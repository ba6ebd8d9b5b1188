/*
 * Registers the primer and probe design tools with the host application and reports their name,
 * description and supported API range. At startup it stores the data folder in a static field and
 * preloads the enzyme set. Unless performance testing is on, it also preloads the oligo search
 * cache. All five annotation generators and the one document operation get the same static
 * action-options object, so their entries share one "Primers" submenu. A static helper builds the
 * Primer3 citation panel that other views can embed.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.restrictionAnalysis.CommerciallyAvailableEnzymes;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.extension.AddExtensionGenerator;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;
import com.nordedex.utilities.Utils;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class PrimerDesignPlugin extends NordedexGeneiousPlugin {
    /**
     * Static, so any class in the package can reach the data folder; it stays null until
     * initialize has run.
     */
    static File dataDirectory;
    public String getName() {
        return "Primer and Probe Design";
    }

    public String getDescription() {
        return "Provides the ability to design and test primers and DNA probes";
    }

    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public void initialize(File applicationFolder, File dataDirectory) {
        // The base plugin is initialised before the preloading below runs.
        super.initialize(applicationFolder, dataDirectory);
        PrimerDesignPlugin.dataDirectory = dataDirectory;
        // Called only for its side effect of loading the enzyme set at startup; the returned
        // document is discarded.
        CommerciallyAvailableEnzymes.getEnzymeSetDocument();
        // The oligo search cache is preloaded only when Utils does not report performance testing.
        if(!Utils.isPerformanceTesting()) {
            OligoDocumentSearch.getOligoSearchCache();
        }
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    
    public String getMinimumApiVersion() {
        return "4.0";
    }

    /**
     * The parent entry that every generator and operation below hangs its own submenu item from.
     * It shows in the popup menu and main toolbar (order 0.24) and under Tools (0.14), is limited
     * to the pro edition, and has a submenu divider at order 0.49.
     */
    private static GeneiousActionOptions primerActionOptions = new GeneiousActionOptions(
            "Primers", "Design or Test PCR Primers and DNA Probes", IconUtilities.getIcons(
            "primers16.png", "primers24.png")
    ).setInPopupMenu(true, 0.24).setInMainToolbar(true, 0.24).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.14).setProOnly(true).addSubmenuDivider(0.49);

    /**
     * A fresh array is built on each call, and every generator shares primerActionOptions, so
     * their entries gather in one submenu.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
            new PrimerDesignAnnotationGenerator(primerActionOptions),
            new PrimerTestAnnotationGenerator(primerActionOptions),
            new PrimerCharacteristicAnnotationGenerator(primerActionOptions),
            new ConverToOligo(primerActionOptions),
            new AddExtensionGenerator(primerActionOptions)
        };
    }


    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
            new ExtractPcrProductOperation(primerActionOptions)
        };
    }

    /**
     * Returns a read-only, transparent HTML pane with a 5-pixel bottom margin whose link clicks go
     * to DefaultHyperlinkListener.
     */
    public static JComponent createCitationPanel() {
        String fontStart = "<font size=\"3\"><font color=\"gray\">";

        // The gray font is closed before the link and reopened after it, so the link text is not
        // drawn in gray.
        String html = "<html>" + GuiUtilities.getHtmlHead() + "<center><i>" + fontStart + "Primer design uses Primer3. Please cite </font><a href=\"http://frodo.wi.mit.edu/\">Primer3</a>" + fontStart + " if you publish results" + "</font></font></i></center></html>";
        JTextPane pane = new JTextPane();
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
        pane.setText(html);
        pane.setBorder(new EmptyBorder(0,0,5,0));
        return pane;
    }
}
