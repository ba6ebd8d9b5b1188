/*
 * Builds the actions for a sequence canvas: copying residues, names or annotation text to the
 * clipboard, select all, and extracting, reverse-complementing or translating the selection into
 * new sequence documents. Each action reads the current state from the shared
 * SequenceCanvasSelection when it fires. The popup menu and the toolbar list both call
 * updateEnabledState first, so their enabled flags match the selection at that moment. The three
 * extraction actions funnel through doExtraction into extractSelection, which builds intervals,
 * calls SequenceExtraction and passes the results to DocumentUtilities.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions.MenuLocation;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.SequenceDocument;
import com.nordedex.geneious.publicapi.sequence.DefaultSequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotationInterval;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import jebl.evolution.sequences.GeneticCode;

public class SequenceCanvasActions
{

    public SequenceCanvas canvas;

    public SequenceCanvasSelection selection;

    public GeneiousAction copyResiduesAction = new GeneiousAction("Copy residues")
    {
        public void actionPerformed(ActionEvent e)
        {
            // When both indices are non-negative, an annotation of a sequence is highlighted and
            // its annotated residues are copied. Otherwise the plain selected text is copied.
            int selectedAnnotationIndex = selection.getSelectedAnnotationIndex();
            int selectedSequenceIndex = selection.getSelectedSequenceIndex();

            String textToCopy;
                        
            if(selectedAnnotationIndex>=0 && selectedSequenceIndex>=0)
            {
                SequenceAnnotation annotation1 = canvas.annotations.sequenceAnnotations [selectedSequenceIndex][selectedAnnotationIndex];
                
            Sequence sequence = canvas.sequences[selectedSequenceIndex];
            textToCopy = SequenceCanvasUtilities.getAnnotatedSequenceString(sequence, annotation1);
            }
            else
            {
                textToCopy = selection.getSelectedText(false,true);
            }

            Utils.copyToClipboard(textToCopy);
            

        }
    };
    
    private Action copySequenceNamesAction = new AbstractAction("Copy sequence names and residues")
    {
        public void actionPerformed(ActionEvent e)
        {               
            // Differs from the copy-residues fallback only in passing true as the first argument
            // of getSelectedText.
            Utils.copyToClipboard(selection.getSelectedText(true,true));
        }
    };
    
    /**
     * Each extraction action passes its own pair of translate and reverse flags: extract (false,
     * false), reverse complement (false, true), translate (true, false).
     */
    private GeneiousAction extractAction = new GeneiousAction("Extract", "Extract selection to new sequence(s)", GuiUtils.getIcon("extractOrange.png"), null, MenuLocation.NotPresent, 0.0, false, true, null)
    {
        public void actionPerformed(ActionEvent e)
        {
            SequenceCanvasActions.doExtraction(SequenceCanvasActions.this, false, false);
        }
    };
    private GeneiousAction reverseComplementAction = new GeneiousAction("Reverse Complement", "Reverse complement selected residues", GuiUtils.getIcon("reverseComplimentOrange.png"), null, MenuLocation.NotPresent, 0.0, false, true, null)
    {
        public void actionPerformed(ActionEvent e)
        {
            SequenceCanvasActions.doExtraction(SequenceCanvasActions.this, false, true);
        }
    };
    private GeneiousAction translateAction = new GeneiousAction("Translate", "Translate selected residues", GuiUtils.getIcon("translateOrange.png"), null, MenuLocation.NotPresent, 0.0, false, true, null)
    {
        public void actionPerformed(ActionEvent e)
        {
            SequenceCanvasActions.doExtraction(SequenceCanvasActions.this, true, false);
        }
    };

     public GeneiousAction selectAllAction=new GeneiousAction("Select All")
    {
        public void actionPerformed(ActionEvent e)
        {                
            Logs.logFineSilently("select all sequence viewer");
            selection.selectAll();
        }
    };            

    private Action copyAnnotationAction = new AbstractAction("Copy annotation information") {
        @Override
        public void actionPerformed(ActionEvent e) {
            String annot = selection.getSelectedAnnotationText();
            Utils.copyToClipboard(annot);
        }
    };


    public SequenceCanvasActions(SequenceCanvas canvas_, SequenceCanvasSelection selection_)
    {
        this.canvas=canvas_;
        this.selection=selection_;
    }

    /**
     * When translating, the user first picks a genetic code from a dialog with the universal code
     * preselected. If the dialog returns anything other than a GeneticCode, such as null on
     * cancel, the method returns and nothing is extracted.
     */
    private void extractSelection(boolean translate, boolean reverse)
    {
        GeneticCode geneticCode = null;
        if (translate) {
            Object o = JOptionPane.showInputDialog(null, "Select genetic code for translation:", "Genetic code",
                    JOptionPane.QUESTION_MESSAGE, null, GeneticCode.GENETIC_CODES, GeneticCode.UNIVERSAL);
            if (o instanceof GeneticCode) {
                geneticCode = (GeneticCode)o;
            } else {
                return;
            }
        }
        int sequence = selection.getSelectedSequenceIndex();
        int annotation = selection.getSelectedAnnotationIndex();

        List<SequenceDocument> extractions = new ArrayList<SequenceDocument>();
        List<SequenceAnnotationInterval> ivs = new ArrayList<SequenceAnnotationInterval>();
        if(sequence >= 0 && annotation >= 0)
        {
            //extracting highlighted annotation
            SequenceAnnotation annot = canvas.annotations.getAnnotations(sequence)[annotation];
            List<SequenceAnnotationInterval> intervals = annot.getIntervals();
            // Reversal both inverts the order of the intervals and swaps each one's ends. For
            // example, [10→20, 30→40] becomes [40→30, 20→10].
            if(reverse) {
                List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
                for(int j = intervals.size() - 1; j >= 0; j--) {
                    SequenceAnnotationInterval interval = intervals.get(j);
                    newIntervals.add(new DefaultSequenceAnnotationInterval(interval.getTo(), interval.getFrom()));
                }
                intervals = newIntervals;
            }
            extractions.add(SequenceExtraction.extractSequence(canvas.sequences[sequence], geneticCode, false, intervals));
        }
        else
        {
            for(int i = selection.getFirstSequence(); i <= selection.getLastSequence(); i++)
            {
                // One is added to the selection's start and end positions. For example, a
                // selection from 0 to 9 becomes the interval 1→10, or 10→1 when reversing.
                int from = selection.getStartPosition()+1;
                int to = selection.getEndPosition()+1;
                if(reverse) {
                    int temp = from;
                    from = to;
                    to = temp;
                }
                ivs.add(new DefaultSequenceAnnotationInterval(from, to));
                extractions.add(SequenceExtraction.extractSequence(canvas.sequences[i], geneticCode, false, ivs));
            }
        }

        // All extracted documents are handed over in a single call, with true as the second
        // argument.
        DocumentUtilities.getUtilities().documentsGenerated(extractions, true);
    }

    public final void showPopupMenu(Point p)
    {
        Logs.logFineSilently("showPopup menu");
        JPopupMenu popup = new JPopupMenu();
        // The selection is synced with the hover state before the enabled flags are computed, so
        // the menu reflects what the user right-clicked.
        selection.syncSelectionWithHover(false);
        updateEnabledState();

        popup.add(new JMenuItem(copyResiduesAction));


          // Copying names is offered only when the canvas shows more than one sequence.
          if(canvas.sequences.length>1)
              popup.add(new JMenuItem(copySequenceNamesAction));

        popup.add(new JMenuItem(extractAction));
        popup.add(new JMenuItem(reverseComplementAction));
        popup.add(new JMenuItem(translateAction));

        popup.addSeparator();
        popup.add(new JMenuItem(copyAnnotationAction));



        // New menu items are built on each call, but they share the action objects, so their
        // enabled state comes from updateEnabledState above.
        popup.show(canvas,(int)p.getX(), (int)p.getY());
    }

    private boolean isNucleotide()
    {
        // Only the first sequence is checked, so the canvas must hold at least one sequence.
        return canvas.sequences[0] instanceof NucleotideSequence;
    }

    public final void updateEnabledState(){
        // Extraction is possible with either a residue selection or a selected annotation. Copying
        // annotation text needs a selected annotation, and reverse complement and translate also
        // need nucleotide sequences.
        boolean hasEnabledSelectedAnnots = selection.getSelectedAnnotation() != null;
        boolean canExtract = selection.hasSelection() || hasEnabledSelectedAnnots;

        extractAction.setEnabled(canExtract);
        copyAnnotationAction.setEnabled(hasEnabledSelectedAnnots);
        reverseComplementAction.setEnabled(canExtract && isNucleotide());
        translateAction.setEnabled(canExtract && isNucleotide());
    }

    public final List getActionList() {
        List<GeneiousAction> toolbar = new ArrayList<GeneiousAction>();
        
        toolbar.add(extractAction);
        toolbar.add(reverseComplementAction);
        toolbar.add(translateAction);

        // Enabled state is refreshed on each request, so the returned toolbar reflects the current
        // selection.
        updateEnabledState();

        return toolbar;
    }

    /**
     * Static entry point through which the anonymous actions reach the private extractSelection,
     * passing the outer instance.
     */
    public static void doExtraction(SequenceCanvasActions canvasActions, boolean translate, boolean reverse) {
        canvasActions.extractSelection(translate, reverse);
    }




}
