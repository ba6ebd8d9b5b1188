/*
 * Top-level import options that chain three download stages: genome, then chromosome, then tracks.
 * A finished genome download invalidates the tracks and, for a genome that is not yet loaded,
 * starts the chromosome download. A finished chromosome download starts the track download once
 * per genome. The track option's enabled state drives the dialog's default button, and validation
 * requires at least one selected track. The listeners are registered before
 * genomeOptions.startDownload() so the first download is seen.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ucscAnnotation.ChromosomeLengths;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;

import org.virion.jam.util.SimpleListener;

public class UCSCAnnotationOptions extends Options {
    private GenomeOptions genomeOptions;
    private DownloadOptionsWithGettableValue<Chromosome> chromosomeOptions;
    private TrackOptions trackOptions;

    public List<TrackInfo> getTracks() {
        return trackOptions.getTracks();
    }

    public String getGenomeName() {
        return genomeOptions.getDownloadedValue().getName();
    }

    public UCSCAnnotationOptions(Class optionsClass, final ChromosomeLengths chromosomeLengths) throws DocumentOperationException {

        super(optionsClass);
        setInScrollPane(false);
        genomeOptions = new GenomeOptions();
        addChildOptions("genome", "", "", genomeOptions);
        // Exactly one chromosome gets the real ChromosomeOptions; any other count, such as 3, gets
        // the placeholder.
        chromosomeOptions = chromosomeLengths.getChromosomeCount() == 1 ? new ChromosomeOptions(genomeOptions, chromosomeLengths) : new ChromosomeOptionsPlaceholder(genomeOptions, chromosomeLengths);
        addChildOptions("chromosome", "", "", chromosomeOptions);
        trackOptions = new TrackOptions(genomeOptions);
        addChildOptions("track", "", "", trackOptions);

        genomeOptions.addDownloadListener(new SimpleListener(){
            public void objectChanged() {
                trackOptions.invalidate();
                if(!genomeOptions.getDownloadedValue().isLoaded()) {
                    chromosomeOptions.startDownload();
                }
            }
        });

        chromosomeOptions.addDownloadListener(new SimpleListener(){
            // Compared by identity, so repeated chromosome download events for the same Genome
            // object start the track download only once.
            private Genome previousGenome = null;
            public void objectChanged() {
                if(chromosomeOptions.isDownloaded()) {
                    Genome genome = genomeOptions.getDownloadedValue();
                    if(genome != previousGenome) {
                        previousGenome = genome;
                        trackOptions.startDownload();
                    }
                }
            }
        });


        SimpleListener trackListener = new SimpleListener() {
            public void objectChanged() {
                setDefaultButtonEnabled(trackOptions.isEnabled());
            }
        };
        trackOptions.addChangeListener(trackListener);
        // Called once directly so the button matches the initial state, which is disabled because
        // TrackOptions starts disabled.
        trackListener.objectChanged();
        genomeOptions.startDownload();
    }

    private void setDefaultButtonEnabled(boolean enabled) {
        // The root pane is null until the panel sits in a window, and then nothing changes.
        JRootPane rootPane = trackOptions.getPanel().getRootPane();
        if(rootPane != null) {
            JButton defaultButton = rootPane.getDefaultButton();
            if(defaultButton != null) {
                defaultButton.setEnabled(enabled);
            }
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new GPanel(new BorderLayout(4, 4)) {
            @Override
            public Dimension getPreferredSize() {
                // Fixes the width at 420 while keeping the height the layout asks for.
                return new Dimension(420, super.getPreferredSize().height);
            }
        };
        panel.add(super.createPanel(), BorderLayout.NORTH);
        panel.add(trackOptions.getPanel(), BorderLayout.CENTER);
        JTextPane textPane = GTextPane.createHtmlPane("<center><i>Data served by <a href=\"http://www.broadinstitute.org/\">Broad Institute</a></i></center>");
        panel.add(textPane, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    public String verifyOptionsAreValid() {
        // An empty track selection blocks the dialog before the parent's own checks run.
        if(trackOptions.getTracks().isEmpty()) {
            return "Please select at least one track to download";
        }
        return super.verifyOptionsAreValid();
    }

    public Chromosome getChromosome() {
        return chromosomeOptions.getDownloadedValue();
    }
}
