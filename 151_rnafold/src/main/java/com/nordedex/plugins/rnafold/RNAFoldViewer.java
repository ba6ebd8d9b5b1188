/*
 * Builds the viewer for one sequence document. It checks that the document suits the mode, creates
 * a temporary folder and file paths for the fold, then wires a ZoomPanel, RNAFoldOptions, an
 * RnaFoldTask and an RNAFoldRenderer inside a scroll pane, with the options panel beside it.
 * Options are stored either per document or in shared preferences, keyed by the viewer location id
 * set in setInSplitLayout. Selections from other viewers are passed to the renderer. When the
 * viewer is closed for good, the running task is cancelled and per-document options are saved.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.PerDocumentPreferences;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class RNAFoldViewer extends DocumentViewer {
    SequenceDocument sequenceDocument;
    RnaFoldTask foldData;
    RNAFoldRenderer renderer;
    RNAFoldOptions foldOptions;
    JPanel viewPanel;
    JScrollPane scrollPane;

    boolean oligoMode = false;

    String ssPsPath = null;
    String dotPlotPsPath = null;
    String tempDirPath = null;
    String fastaInput = null;

    File tempParentDir;
    File prefsFolder;

    ZoomPanel zoomPanel;
    /**
     * Zoom in effect before the latest change; the zoom listener divides by it to find the old
     * view centre. The renderer overwrites it after its first fit.
     */
    double zoomLevel = 0.3;
    private PerDocumentPreferences documentPrefs;
    /**
     * Key for stored options; stays empty until setInSplitLayout supplies the location.
     */
    private String viewerLocationId = "";
    private final boolean usePerDocPrefs = GuiUtils.isUsePerDocPrefsInViewers();

    public RNAFoldViewer(AnnotatedPluginDocument document,
                         boolean oligoMode, File tempParentDir, File prefsFolder) {
        viewPanel = new JPanel(new BorderLayout());
        this.sequenceDocument = (SequenceDocument) document.getDocumentOrCrash();
        this.oligoMode = oligoMode;
        this.tempParentDir = tempParentDir;
        this.prefsFolder = prefsFolder;
        documentPrefs = new PerDocumentPreferences("RNAFold", new AnnotatedPluginDocument[]{document});
    }

    public JComponent getPrintableComponent() {
        return viewPanel;
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        NoLongerViewedListener listener = new NoLongerViewedListener() {
            public void noLongerViewed(boolean willOpenAgain) {
                // When the viewer will reopen, the task keeps running and nothing is saved.
                if (!willOpenAgain) {
                    if(foldData != null) {
                        RnaFoldTask.CancelFlag cancelFlag = foldData.getCancelToken();
                        if(cancelFlag != null) {
                            cancelFlag.cancel();
                        }
                    }
                    savePerDocPrefs();
                }
            }
        };
        return listener;
    }

    /**
     * Returns null, meaning no view, for sequences over 3000 residues or when the document doesn't
     * match the mode: oligo mode needs an oligo document that is not RNA, and normal mode needs
     * RNA.
     */
    public JPanel buildViewPanel() {

        boolean isOligoDoc = (OligoSequenceDocument.class.isAssignableFrom(sequenceDocument.getClass()));
        boolean isRNA = (SequenceUtilities.isRna(sequenceDocument.getCharSequence()));

        if(sequenceDocument.getSequenceLength() > 3000){
            return null;
        }

        if(oligoMode){
            if(!isOligoDoc){
                return null;
            }
            if(isRNA){
                return null;
            }
        }
        else{
            if(!isRNA){
                return null;
            }
        }

        // FASTA input: a fixed header line followed by the sequence.
        fastaInput = ">temp_rnaFold\n" + sequenceDocument.getSequenceString();

        tempDirPath = "";
        try {
            // The timestamp keeps folders from separate views apart. If the canonical path fails,
            // tempDirPath stays empty and the output paths become "/temp_rnaFold_ss.ps" and
            // "/temp_rnaFold_dp.ps".
            File myTempDir = new File(tempParentDir, "RNAFold_temp" + System.currentTimeMillis());
            myTempDir.mkdirs();
            myTempDir.deleteOnExit();
            tempDirPath = myTempDir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ssPsPath = tempDirPath + "/temp_rnaFold_ss.ps";
        dotPlotPsPath = tempDirPath + "/temp_rnaFold_dp.ps";

        zoomPanel = new ZoomPanel(true, true, false, 5);
        zoomPanel.setMaximumZoomLevel(4);

        foldOptions = new RNAFoldOptions(oligoMode, sequenceDocument.isCircular(), prefsFolder);

        if (usePerDocPrefs) {
            loadPerDocPrefs();
        } else {
            // restoring from shared options
            foldOptions.restorePreferences();
            // In shared mode every option change is saved at once under the current location id.
            foldOptions.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    foldOptions.savePreferences(viewerLocationId);
                }
            });
        }

        // The sequence is upper-cased so the renderer's letter checks against "A", "C" and "G"
        // match.
        foldData = new RnaFoldTask(fastaInput, tempDirPath, ssPsPath, dotPlotPsPath, sequenceDocument.getSequenceString().toUpperCase(), foldOptions);


        renderer = new RNAFoldRenderer(foldOptions, zoomPanel, foldData, this);
        viewPanel.add(renderer, BorderLayout.CENTER);

        ExpandableOptions optionsPanel = new ExpandableOptions(Preferences.userNodeForPackage(RNAFoldViewer.class));
        optionsPanel.addOption(foldOptions.getPanel());
        optionsPanel.setZoomPanel(zoomPanel);

        final JPanel panel = new JPanel(new BorderLayout());

        // The panel holding the renderer is the scroll view, so the renderer's preferred size sets
        // the scrollable extent.
        this.scrollPane = new JScrollPane(viewPanel);
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16); //scroll 16 pixels at a time
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16); //scroll 16 pixels at a time

        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(optionsPanel, BorderLayout.EAST);

        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Keeps the view centred across a zoom change: view x 100, width 400 at old zoom
                // 0.5 gives centre x 600; at new zoom 1.0 the new x is 600 x 1.0 - 200 = 400.
                Rectangle viewRect = scrollPane.getViewport().getViewRect();

                //centre of the view at the previous zoom level, in unzoomed coordinates
                Point2D center = new Point2D.Double((viewRect.x + viewRect.width / 2) / zoomLevel,
                        (viewRect.y + viewRect.height / 2) / zoomLevel);

                zoomLevel = zoomPanel.getZoomLevel();
                renderer.revalidate();

                scrollPane.getViewport().setViewPosition(new Point((int) (center.getX() * zoomLevel - viewRect.width / 2), (int) (center.getY() * zoomLevel - viewRect.getHeight() / 2)));
                renderer.repaint();
                panel.repaint();
            }
        });

        foldOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                renderer.revalidate();
                renderer.repaint();
                panel.repaint();
            }
        });

        return panel;
    }

    /**
     * Stored values replace the defaults only when XML exists for this document and location.
     */
    private void loadPerDocPrefs() {
        Element foldXML = documentPrefs.load(viewerLocationId);
        if (foldXML != null) {
            foldOptions.valuesFromXML(foldXML);
        }
    }

    private void savePerDocPrefs() {
        // Does nothing in shared mode, where changes are saved as they happen.
        if (foldOptions == null || !usePerDocPrefs) {
            return;
        }
        Element foldXML = foldOptions.valuesToXML("foldOptions");
        documentPrefs.save(foldXML, viewerLocationId);
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            public boolean handleMessage(final Element e, String sourceViewerId, boolean isMostRecentlyOpenedSequenceViewer) {
                return false;
            }

            // Returns true even when no renderer exists yet, in which case the selection is
            // dropped.
            public boolean setSequenceSelection(SequenceSelection newSelection, String sourceViewerId) {
                if (renderer != null) {
                    renderer.setSelection(newSelection, sequenceDocument.getSequenceLength());
                    renderer.repaint();
                }
                return true;
            }
        };
    }

    public void setInSplitLayout(DocumentViewer.ViewerLocation location) {
        if (usePerDocPrefs) {
            // Saves under the old location id before switching, so each location keeps its own
            // settings.
            savePerDocPrefs();
            this.viewerLocationId = location.getIdentifier();
            loadPerDocPrefs();
        } else {
            this.viewerLocationId = location.getIdentifier();
            foldOptions.restorePreferences(viewerLocationId, true);
        }
    }

    /**
     * Each call builds a new view and can return null for unsuitable documents.
     */
    public JComponent getComponent() {
        return buildViewPanel();
    }
}
