/*
 * Shows a single molecular structure document as an interactive 3-D view. fromSelection loads the
 * document's structure text into a Jmol viewer held by a _JmolPanel and builds
 * GeneiousJmolControls on that same viewer. It then lays both out, with a usage hint, inside a
 * _PrintablePanel. The outer panel forwards print requests to the Jmol panel, which renders one
 * page with a white background and black bonds and then restores the screen colours.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.sequence.structure.MolecularStructure;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jmol.adapter.smarter.SmarterJmolAdapter;
import org.jmol.api.JmolAdapter;
import org.jmol.api.JmolViewer;

public class GeneiousJMolViewer implements DocumentViewer {
    public GeneiousJMolViewer() {
    }

    public String getName() {
        return "3-D structure";
    }

    public String getDescription() {
        return "3-D structure viewer using Jmol";
    }

    public String getHelp() {
        return null;
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGH;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(MolecularStructure.class, 1, 1)};
    }

    public JComponent fromSelection(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        MolecularStructure document = (MolecularStructure)annotatedPluginDocuments[0].getDocument();
        String structure = document.getStructure();


        _JmolPanel jmolPanel = new _JmolPanel();
        // The structure is passed as inline text, and it is loaded before the controls are built
        // because building them runs the stored display script on the viewer.
        jmolPanel.viewer.openStringInline(structure);
        GeneiousJmolControls controls = new GeneiousJmolControls(jmolPanel.viewer);

        // The wrapper is the returned component, so a host that prints it reaches _JmolPanel.print
        // through the delegation below.
        _PrintablePanel result = new _PrintablePanel(jmolPanel);

        result.setLayout(new BorderLayout());
        result.add(controls, BorderLayout.EAST);
        result.add(jmolPanel, BorderLayout.CENTER);

        //Label documentation
        JLabel documentationLabel = new JLabel();
        documentationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        documentationLabel.setText("Hold down the mouse button and drag to rotate. Hold down the shift key and mouse button and drag to zoom.");
        result.add(documentationLabel, BorderLayout.SOUTH);

        return result;
    }

    /**
     * A container whose only job beyond layout is to hand Printable calls to the panel given at
     * construction.
     */
    static class _PrintablePanel extends JPanel implements Printable{

        private Printable panelToPrint;


        public _PrintablePanel(Printable panelToPrint) {
            this.panelToPrint = panelToPrint;
        }

        public int print(Graphics g, PageFormat pageFormat, int i) throws PrinterException {
            return panelToPrint.print(g, pageFormat, i);
        }
    }

    /**
     * A Swing panel that owns one Jmol viewer bound to itself and draws by letting that viewer
     * render into it.
     */
    static class _JmolPanel extends JPanel implements Printable{
        public JmolViewer viewer;
        public JmolAdapter adapter;

        public _JmolPanel() {
            adapter = new SmarterJmolAdapter(null);
            viewer = JmolViewer.allocateViewer(this, adapter);
        }

        //Override methods for the Jmol code
        public final Dimension currentSize = new Dimension();
        /**
         * Both objects are allocated once and refilled on each paint, so repainting allocates
         * nothing new.
         */
        public final Rectangle rectClip = new Rectangle();
        @Override
        public void paint(Graphics g) {
            // getSize and getClipBounds write into the existing objects, so Jmol receives the
            // current size and this repaint's clip rectangle.
            getSize(currentSize);
            g.getClipBounds(rectClip);
            viewer.renderScreenImage(g, currentSize, rectClip);
        }

        public int print(Graphics g, PageFormat pf, int pi)throws PrinterException {            
            // Only page index 0 exists, and any later index returns NO_SUCH_PAGE, so printing ends
            // after one page.
            if (pi > 0) return NO_SUCH_PAGE;
            Color backgroundOld = viewer.getColorBackground();
            Color colorBondOld = viewer.getColorBond();
            viewer.setColorBackground(Color.white);
            viewer.setColorBond(Color.black);
            // Fills the paper's imageable area and truncates it to whole units, so 451.3 by 697.9
            // becomes 451 by 697.
            Dimension size = new Dimension((int)pf.getPaper().getImageableWidth(), (int)pf.getPaper().getImageableHeight());
            viewer.renderScreenImage(g, size, new Rectangle(size));
            // Restoring the saved colours leaves the screen view unchanged after printing.
            viewer.setColorBackground(backgroundOld);
            viewer.setColorBond(colorBondOld);
            return PAGE_EXISTS;
        }
    }
}
