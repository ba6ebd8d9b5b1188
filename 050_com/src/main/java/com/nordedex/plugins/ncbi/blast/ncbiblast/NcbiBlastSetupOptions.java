/*
 * Holds the setup options for the NCBI BLAST service: an editable base URL for BLAST databases and
 * a custom editor over a list of BlastDatabase entries. verifyOptionsAreValid returns an error
 * message, or null when both checks pass. getBlastLocation returns the URL with a trailing slash,
 * and getDatabases reads the edited list back from the editor option.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.DatabaseEditorOption;

import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JPanel;

class NcbiBlastSetupOptions extends Options {
    /**
     * Field initialisers run after the Options super constructor, so the option is registered on
     * this instance. Its default comes from b_2(), but the constructor then sets the current value
     * from a_5().
     */
    private StringOption blastLocationOption = addStringOption("blastLocation", "NCBI BLAST location:", NcbiBlastServices.b_2());
    private DatabaseEditorOption databaseEditorOption;

    public NcbiBlastSetupOptions(List<BlastDatabase> databases) {
        super(NcbiBlastSetupOptions.class);

        blastLocationOption.setValue(NcbiBlastServices.a_5());
        blastLocationOption.setFillHorizontalSpace(true);
        databaseEditorOption = new DatabaseEditorOption("editor", "Edit Databases", databases);
        addCustomOption(this.databaseEditorOption);
    }

    public String verifyOptionsAreValid() {
        String location = getBlastLocation();
        if(!location.toLowerCase().startsWith("http://") && !location.toLowerCase().startsWith("https://")) {
            return "BLAST database URL must be a http address";
        }
        try {
            // The URL object is thrown away; building it only checks that the text parses.
            new URL(location);
        } catch (MalformedURLException e) {
            return "BLAST databases not found at " + location;
        }
                

        return null;
    }

    String getBlastLocation() {
        String value = (String)blastLocationOption.getValue();
        if(!value.endsWith("/")) {
            value += "/";
        }
        return value;
    }

    public List<BlastDatabase> getDatabases() {
        return this.databaseEditorOption.a_4();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        // Keeps the default height but makes the panel 150 pixels wider.
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width +150, panel.getPreferredSize().height));
        return panel;
    }
}
