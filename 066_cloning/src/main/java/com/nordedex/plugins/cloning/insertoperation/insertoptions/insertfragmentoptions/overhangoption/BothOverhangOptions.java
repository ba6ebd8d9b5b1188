/*
 * Holds the treatment choices for both ends of one nucleotide document and turns them into a
 * treated copy of that document. The constructor builds one OverhangOptions child for each end
 * from the intervals that OverhangFinder reports, and adds a cut-site picture. A change listener
 * redraws the picture from getOverhangSequence whenever the options change. describe merges the
 * two per-end summaries into the text that OverhangOptionPanel shows. getOverhangSequence trims
 * blunted bases and re-annotates whatever overhang is left.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.CutSitePictureOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangFinder;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Overhang options for both ends, where the left overhang is the 5' overhang and
 * the right overhang is the 3' overhang. Produces a document with the chosen
 * treatments applied to the overhangs.
 */
class BothOverhangOptions extends Options {

    /**
     * The left child covers the 5' end and the right child the 3' end; getOverhangSequence reads
     * the blunt and remaining lengths from both.
     */
    private final OverhangOptions leftOverhang;
    private final OverhangOptions rightOverhang;

    /**
     * The untreated source document, returned itself when neither end has a treatment and used as
     * the base for extraction otherwise.
     */
    private final NucleotideSequenceDocument sequenceDocument;

    private final CutSitePictureOption cutSitePicture;

    BothOverhangOptions(NucleotideSequenceDocument doc) {
        this.sequenceDocument = doc;

        OverhangFinder finder = new OverhangFinder(sequenceDocument);
        // Either interval may be null, which OverhangOptions treats as an overhang of length 0
        // with no treatments offered.
        leftOverhang = createOverhangOptions("left", "5' Overhang", finder.getLeftOverhang());
        rightOverhang = createOverhangOptions("right", "3' Overhang", finder.getRightOverhang());

        cutSitePicture = new CutSitePictureOption("ligation", "", true, doc);
        addCustomOption(cutSitePicture);

        // Keeps the picture in step with the current choices by giving it the same document that
        // getOverhangSequence returns to callers.
        addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                cutSitePicture.setSequence(getOverhangSequence());
            }
        });
    }

    private OverhangOptions createOverhangOptions(String name, String title, SequenceAnnotationInterval overhang) {
        OverhangOptions options = new OverhangOptions(overhang);
        addChildOptions(name, title, "", options);
        return options;
    }

    protected JPanel createPanel() {
        GridLayout overhangsGrid = new GridLayout(1, 2);
        JPanel overhangsPanel = new JPanel(overhangsGrid);

        // Each child builds its own panel, and a titled border naming its end is added here.
        overhangsPanel.add(createOverhangPanel(leftOverhang, "5' Overhang"));
        overhangsPanel.add(createOverhangPanel(rightOverhang, "3' Overhang"));

        JPanel toReturn = new JPanel(new BorderLayout());
        toReturn.add(overhangsPanel, BorderLayout.CENTER);
        toReturn.add(cutSitePicture.getComponent(), BorderLayout.SOUTH);
        return toReturn;
    }

    private JPanel createOverhangPanel(OverhangOptions options, String title) {
        JPanel panel = options.getPanel();
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }

    String describe() {
        String leftDescription = describeOverhang(5, leftOverhang);
        String rightDescription = describeOverhang(3, rightOverhang);

        // Short descriptions fit on one line
        boolean canMakeOneLine = leftDescription.length() + rightDescription.length() <= 42;

        // Example: "5' overhang: Blunt." (19 chars) and "3' overhang: 4 bases." (21 chars) total
        // 40, which is at most 42, so they join with three spaces; longer pairs go on two lines.
        return leftDescription + (canMakeOneLine ? "   " : "\n") + rightDescription;
    }

    private static String describeOverhang(int end, OverhangOptions options) {
        String optionsDescription = options.describe();
        // A tab appears only in the partial-treatment text from OverhangOptions.describe, and in
        // that case the label is followed by a tab instead of a space.
        String separator = optionsDescription.contains("\t") ? "\t" : " ";
        return end + "' overhang:" + separator + optionsDescription;
    }

    NucleotideSequenceDocument getOverhangSequence() {
        // The source document itself is returned here, with no extraction and no change to its
        // annotations.
        if (!leftOverhang.hasTreatment() && !rightOverhang.hasTreatment()) {
            return sequenceDocument;
        }
        // Indices are 1-based and inclusive. Example: a 100 bp sequence with 3 left bases blunted
        // and no right blunting gives the interval 4..100.
        int firstIndex = 1;
        if (leftOverhang.isBluntEnabled()) {
            firstIndex += leftOverhang.getBluntLength();
        }
        int lastIndex = sequenceDocument.getSequenceLength();
        if (rightOverhang.isBluntEnabled()) {
            lastIndex -= rightOverhang.getBluntLength();
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(firstIndex, lastIndex);
        DefaultNucleotideSequence toReturn = (DefaultNucleotideSequence) (Object) SequenceExtractionUtilities.extractIntervals(sequenceDocument,
                new SequenceAnnotationInterval[]{interval});
        List<SequenceAnnotation> annotations = toReturn.getSequenceAnnotations();
        // Annotations of type "overhang" on the extracted copy are dropped, so only the ones
        // computed below remain.
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(toReturn, "overhang"));
        // Blunting removed bases above, while fill-in keeps them and only shrinks the annotated
        // overhang; in both cases the remainder is the end's length minus the treated length.
        int length = leftOverhang.getRemainingLength();
        if (length > 0) {
            annotations.add(createOverhangAnnotation(new SequenceAnnotationInterval(1, length, leftOverhang.getDirection())));
        }
        length = rightOverhang.getRemainingLength();
        if (length > 0) {
            int sequenceLength = toReturn.getSequenceLength();
            // Anchored to the end of the trimmed copy. Example: 1 remaining base on a 96-base
            // result gives 96 - 1 + 1 = 96, so the interval is 96..96.
            annotations.add(createOverhangAnnotation(new SequenceAnnotationInterval(sequenceLength - length + 1, sequenceLength, rightOverhang.getDirection())));
        }
        // Writes the edited list back so that the returned copy carries the new overhang
        // annotations.
        toReturn.setAnnotations(annotations);
        return toReturn;
    }

    /**
     * Uses the same "overhang" type that getOverhangSequence strips from the extracted copy.
     */
    private static SequenceAnnotation createOverhangAnnotation(SequenceAnnotationInterval interval) {
        return new SequenceAnnotation("Overhang", "overhang", new SequenceAnnotationInterval[]{interval});
    }
}
