/*
 * Dialog options for renumbering a linear sequence: a first number and a reverse flag, prefilled
 * from the document's first "extracted region" annotation when one exists. A custom panel shows
 * the whole numbering range and refreshes it live as either option changes. getStartIndex and
 * isReverse give ChangeNumberingAction the values it passes to setNumbering.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

/**
 * Allows editing the numbering of a linear sequence.
 *
 */
class LinearChangeNumberingOptions extends Options {

    /**
     * Captured once at construction; together with the start option it gives the last residue
     * number.
     */
    private final int sequenceLength;
    private IntegerOption MinimumOption;
    private BooleanOption reverseOption;

    static final String NUMBERING_TEXT = "From";
    static final String TO_TEXT = "to";

    public LinearChangeNumberingOptions(AnnotatedPluginDocument... annotatedDocument) {
        super(ChangeNumberingAction.class);
        int startPosition = 1;
        boolean isReverse = false;
        // Only the first document passed in is read.
        SequenceDocument sequenceDoc = (SequenceDocument) annotatedDocument[0].getDocumentOrNull();

        // The "Extracted interval" qualifier of the first such annotation is parsed; a leftward
        // direction sets reverse, and its minimum index becomes the start. Without such an
        // annotation, numbering starts at 1 going forward.
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(sequenceDoc, "extracted region");
        if(!annotations.isEmpty()) {
            SequenceAnnotation extractedRegion = annotations.get(0);
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(extractedRegion.getQualifierValue("Extracted interval"));
            isReverse = interval.getDirection().isDirectedLeft();
            startPosition = interval.getMinimumIndex();
        }
        this.sequenceLength = sequenceDoc.getSequenceLength();
        
        this.reverseOption = addBooleanOption("reverse", "Reverse", isReverse);
        this.MinimumOption = addIntegerOption("startPosition", "Start Position",
                startPosition, 1, Integer.MAX_VALUE);
        reverseOption.setValue(isReverse);
        MinimumOption.setValue(startPosition);
    }
    
    @Override
    protected JPanel createPanel() {
        final JLabel rightLabel = new JLabel(getRightLabelText());
        rightLabel.setHorizontalAlignment(SwingConstants.LEFT);
        GPanel minimumPanel = new GPanel(new BorderLayout(8, 8));
        final JLabel leftLabel = new JLabel(getLeftLabelText());
        minimumPanel.add(leftLabel, BorderLayout.WEST);
        minimumPanel.add(MinimumOption.getComponent(), BorderLayout.CENTER);
        minimumPanel.add(rightLabel, BorderLayout.EAST);
        
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.addComponentWithLabel("Numbering: ", minimumPanel, true);
        panel.addComponent(reverseOption.getComponent(), true);
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                leftLabel.setText(getLeftLabelText());
                rightLabel.setText(getRightLabelText());
            }
        };
        MinimumOption.addChangeListener(listener);
        reverseOption.addChangeListener(listener);
        listener.objectChanged();
        return panel;
    }

    /**
     * With start 10 and length 5 the labels read "From [10] to 14" forward and "From 14 to [10]"
     * reversed, keeping the field at the lower end.
     */
    private String getLeftLabelText() {
        return NUMBERING_TEXT + (isReverse() ? (" " + getMaximumIndex() + " " + TO_TEXT) : "");
    }

    private String getRightLabelText() {
        return !isReverse() ? TO_TEXT + " " + getMaximumIndex() : "";
    }

    /**
     * Reversed numbering counts down, so the first residue takes the highest number: start 10 with
     * length 5 gives 14.
     */
    public int getStartIndex() {
        return isReverse() ? getMaximumIndex() : MinimumOption.getValue();
    }
    
    private int getMaximumIndex() {
        return MinimumOption.getValue() + sequenceLength - 1;
    }

    public boolean isReverse() {
        return reverseOption.getValue();
    }

    public int getSequenceLength() {
        return sequenceLength;
    }
}
