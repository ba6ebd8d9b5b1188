/*
 * Adds a File-menu action that opens a non-modal dialog where residues are typed or pasted, then
 * builds a nucleotide, protein or oligo (primer or probe) sequence document from them. While the
 * text is edited, the dialog guesses the type until the user picks one. On OK it checks each
 * residue and warns before dropping invalid ones. The cleaned residues and the form fields go to a
 * CreateSequenceThread, which calls back into createNewSequence off the event thread. That method
 * fills in default names and descriptions, can annotate oligos with the primer-characteristics
 * generator, and adds the result as a generated document.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Plugin whose only contribution is the document action below; its name, description and API
 * bounds are plain constants.
 */
public class NewSequencePlugin extends NordedexGeneiousPlugin {


    @Override
    public String getName() {
        return "New Sequence";
    }

    @Override
    public String getDescription() {
        return "New sequence documents can be made by pasting or typing residues.";
    }

    @Override
    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
    
	@Override
	public String getMinimumApiVersion() {
		return "4.10";
	}


    /**
     * Returns a single action whose dialog does all the work, so the action itself only opens it.
     */
    @Override
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[]{
            new DocumentAction() {

                @Override
                public GeneiousActionOptions getActionOptions() {
                    return new GeneiousActionOptions("New Sequence...").setMainMenuLocation(GeneiousActionOptions.MainMenu.File);
                }

                @Override
                public String getHelp() {
                    return NewSequencePlugin.this.getDescription();
                }

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return new DocumentSelectionSignature[0];
                }

                @Override
                public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                    // The dialog is non-modal, so this returns at once; nothing is created until
                    // OK is pressed, and Cancel disposes the dialog without creating anything.
                    NewSequenceDialog dialog = new NewSequenceDialog(GuiUtilities.getMainFrame());
                    dialog.setModal(false);
                    dialog.setVisible(true);
                }
            }
        };
    }

    /**
     * Inner, non-static class, so it can reach the enclosing plugin. All form state lives in final
     * locals captured by the listeners below, and only the generator is a field, because
     * createNewSequence needs it later on the worker thread.
     */
    class NewSequenceDialog extends JDialog {

        private SequenceAnnotationGenerator primerCharacteristicsGenerator;

        public NewSequenceDialog(Frame owner) throws HeadlessException {
            super(owner);
            if(primerCharacteristicsGenerator == null) {
                // Looked up by class name. When the lookup yields null, Primer and Probe are left
                // out of the type list, so the oligo branch of createNewSequence cannot be
                // reached.
                primerCharacteristicsGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.PrimerCharacteristicAnnotationGenerator");
            }

            final JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            JPanel labelPanel = new JPanel(new BorderLayout());
            labelPanel.setBorder(new EmptyBorder(0, 5, 5, 0));

            final JLabel textLabel = new JLabel("Type or paste in sequence:");
            textLabel.setOpaque(false);
            labelPanel.add(textLabel, BorderLayout.CENTER);

            panel.add(labelPanel, BorderLayout.NORTH);


            final NewSequencePanel sequencePanel = new NewSequencePanel(80);
            panel.add(sequencePanel, BorderLayout.CENTER);

            // Give the sequence area focus once it is shown
            final JTextArea sequenceArea = sequencePanel.getSequenceTextArea();
            // Focus is requested when the text area joins a shown hierarchy, so typing can start
            // without a click.
            sequenceArea.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    sequenceArea.requestFocusInWindow();
                }

                public void ancestorRemoved(AncestorEvent event) {

                }

                public void ancestorMoved(AncestorEvent event) {

                }
            });

            // Never insert a newline for the enter or tab keypress
            sequenceArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Enter presses the root pane's default button, which is set to OK at the end
                    // of this constructor, so Enter submits the dialog.
                    JButton defaultButton = sequenceArea.getRootPane().getDefaultButton();
                    defaultButton.doClick();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
            sequenceArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Tab moves focus to the next component instead of inserting a tab character.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);

            final OptionsPanel optionsPanel = new OptionsPanel(false, true);

            final JTextField nameField = new GTextField(20);
            nameField.setToolTipText("Specify the name for the sequence (a name will be generated if left blank)");
            optionsPanel.addComponentWithLabel("Name:", nameField, false);

            final JTextField descriptionField = new GTextField(20);
            descriptionField.setToolTipText("Specify the description for the sequence (a description will be generated if left blank)");
            optionsPanel.addComponentWithLabel("Description:", descriptionField, false);

            final JTextField organismField = new GTextField(20);
            organismField.setToolTipText("Specify the organism for the sequence (optional)");
            optionsPanel.addComponentWithLabel("Organism:", organismField, false);

            // The combo box holds these exact String objects, so the listeners can compare the
            // selection with == against them.
            final String nucleotide = "Nucleotide";
            final String protein = "Protein";
            final String primer = "Primer";
            final String probe = "Probe";
            List<String> types = new ArrayList<String>();
            types.add(nucleotide);
            types.add(protein);
            if(primerCharacteristicsGenerator != null) {
                types.add(primer);
                types.add(probe);
            }
            final JComboBox typeBox = new GComboBox(types.toArray(new Object[types.size()]));
            typeBox.setToolTipText("Specify the type of sequence to create");
            typeBox.setOpaque(false);
            optionsPanel.addComponentWithLabel("Type:", typeBox, false);

            panel.add(optionsPanel, BorderLayout.SOUTH);

            // These two values tell programmatic type changes apart from user ones. While
            // updateTypeOnCaret is true, every edit re-guesses the type, and the counter is raised
            // before each programmatic selection so that the item listener can recognise it.
            final AtomicBoolean updateTypeOnCaret = new AtomicBoolean(true);
            final int[] ignoredTypeChanges = new int[]{0};

            sequenceArea.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    if (!updateTypeOnCaret.get()) {
                        return;
                    }
                    // Whitespace is removed before guessing, so line breaks in pasted text do not
                    // affect the result; anything not guessed as nucleotide selects Protein, never
                    // Primer or Probe.
                    String text = ((JTextArea) e.getSource()).getText().replaceAll("\\s", "");
                    String type = Utils.guessSequenceType(text) == SequenceType.NUCLEOTIDE ? nucleotide : protein;
                    if (type != typeBox.getSelectedItem()) {
                        // Raised before setSelectedItem because that call fires a SELECTED event
                        // synchronously, which the item listener consumes. Example: typing MKLV
                        // while Nucleotide is selected guesses protein, the counter goes to 1, and
                        // the resulting SELECTED event brings it back to 0.
                        ignoredTypeChanges[0]++;
                        typeBox.setSelectedItem(type);
                    }
                }
            });

            final JCheckBox circularBox = new GCheckBox("Circular");
            circularBox.setToolTipText("Specify whether the sequence is linear or circular");
            optionsPanel.addComponent(circularBox, false);
            typeBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Only SELECTED events count and the DESELECTED event for the old item is
                    // ignored, so one programmatic change uses up exactly one counter unit.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        if (ignoredTypeChanges[0] != 0) {
                            ignoredTypeChanges[0]--;
                        } else {
                            // A user choice stops further guessing for the rest of the dialog's
                            // life, so later edits never overwrite the chosen type.
                            updateTypeOnCaret.set(false);
                            boolean isOligo = typeBox.getSelectedItem() == primer || typeBox.getSelectedItem() == probe;
                            // Circular is disabled for Primer and Probe; createNewSequence checks
                            // isEnabled, not just isSelected, to decide whether to apply
                            // circularity.
                            circularBox.setEnabled(!isOligo);
                        }
                    }
                }
            });

            final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);
            final JButton okButton = new JButton("OK");
            okButton.setOpaque(false);
            final JButton cancelButton = new JButton("Cancel");
            cancelButton.setOpaque(false);

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    dispose();
                }
            });

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only the Nucleotide type is checked against nucleotide states below;
                    // Protein, Primer and Probe are all checked against amino-acid states.
                    final boolean isNucleotide = typeBox.getSelectedItem() == nucleotide;
                    final boolean isPrimer = typeBox.getSelectedItem() == primer;
                    boolean isProbe = typeBox.getSelectedItem() == probe;

                    String input = sequenceArea.getText().replaceAll("\\s", "");

                    boolean badResidues = false;
                    String invalidResidues = "";

                    StringBuilder seqString = new StringBuilder();
                    // Each character is either kept in seqString or recorded once in
                    // invalidResidues, and a hyphen is always rejected. Example: for Nucleotide,
                    // input A--CG keeps ACG and reports just -.
                    for (char c : input.toCharArray()) {
                        if (isNucleotide) {
                            if (Nucleotides.getState(c) == null || c == ' ' || c == '-') {
                                badResidues = true;
                                if (!invalidResidues.contains("" + c)) {
                                    invalidResidues += c;
                                }
                            } else {
                                seqString.append(c);
                            }
                        } else {
                            if (AminoAcids.getState(c) == null || c == ' ' || c == '-') {
                                badResidues = true;
                                if (!invalidResidues.contains("" + c)) {
                                    invalidResidues += c;
                                }
                            } else {
                                seqString.append(c);
                            }
                        }
                    }

                    if (badResidues) {
                        int result = JOptionPane.showOptionDialog(NewSequenceDialog.this,
                                "The text contains characters which are not valid " + typeBox.getSelectedItem() + " residues.\n"
                                        + "Invalid characters used: " + invalidResidues.replace(" ", "[space]")
                                        + "\n\nThese will be removed from the sequence",
                                "Invalid residues", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
                        // Cancel, or closing the warning, returns without creating anything and
                        // leaves the dialog open so the text can be edited.
                        if (result != JOptionPane.OK_OPTION)
                            return;
                    }

                    final ProgressFrame progressFrame = new ProgressFrame("Creating New Sequence", "Creating new sequence...", 1000, true);

                    // The sequence is created on a background thread
                    new CreateSequenceThread(NewSequenceDialog.this, "Creating new sequence", isNucleotide, isPrimer, isProbe, seqString, nameField,
                            descriptionField, circularBox, organismField, progressFrame).start();


                    // The dialog closes once the thread has started; from then on, progress and
                    // any Skip action appear only through the progress frame.
                    setVisible(false);
                    dispose();
                }
            });

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // On Mac, Cancel is placed before OK; elsewhere OK comes first.
            if (SystemUtilities.isMac()) {
                buttonPanel.add(cancelButton);
                buttonPanel.add(okButton);
            } else {
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
            }

            getContentPane().setLayout(new BorderLayout());

            panel.setBorder(new EmptyBorder(5, 5, 5, 5));

            getContentPane().add(panel, BorderLayout.CENTER);

            buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 10));

            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            setTitle("New Sequence");
            getRootPane().setDefaultButton(okButton);
            // pack sizes the dialog to its contents before it is centred on the owner and fixed in
            // size.
            pack();
            setLocationRelativeTo(getOwner());
            setResizable(false);
        }

        /**
         * Runs on the CreateSequenceThread, and seqString already holds only accepted residues. A
         * blank name gets a type-specific base name passed through getUniqueNameForDocument, and a
         * blank description gets a fixed text.
         */
        final void createNewSequence(boolean isNucleotide, boolean isPrimer, boolean isProbe, StringBuilder seqString, JTextField nameField,
                                     JTextField descriptionField, JCheckBox circularBox, JTextField organismField, ProgressListener progressListener) {
            String name = nameField.getText();
            String description = descriptionField.getText();
            Object sequence;
            if (isNucleotide) {
                if (name.equals("")) {
                    name = DocumentUtilities.getUniqueNameForDocument("New nucleotide sequence");
                }
                if (description.equals("")) {
                    description = "A new nucleotide sequence entered manually";
                }

                sequence = new DefaultNucleotideSequence(name, description, seqString.toString(), new Date());
            } else {
                // Primer and Probe share OligoSequenceDocument and the Primer default name; they
                // differ only in the oligoType option used for annotation below.
                if ((isPrimer || isProbe)) {
                    if (name.equals("")) {
                        name = DocumentUtilities.getUniqueNameForDocument("Primer");
                    }
                    if (description.equals("")) {
                        description = "A new oligonucleotide entered manually";
                    }

                    sequence = new OligoSequenceDocument(name, description, seqString.toString(), new Date());

                } else {
                    if (name.equals("")) {
                        name = DocumentUtilities.getUniqueNameForDocument("New protein sequence");
                    }
                    if (description.equals("")) {
                        description = "A new protein sequence entered manually";
                    }

                    sequence = new DefaultAminoAcidSequence(name, description, seqString.toString(), new Date());
                }
            }

            // The box is enabled exactly when the selected type was not Primer or Probe, so the
            // circular flag is set only on nucleotide and protein documents.
            if (circularBox.isEnabled()) {
                ((DefaultSequenceDocument) sequence).setCircular(circularBox.isSelected());
            }
            List<AnnotatedPluginDocument> toAdd = new ArrayList<AnnotatedPluginDocument>();
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument((PluginDocument) sequence);
            // Organism is stored only when something was typed; an empty field leaves it unset.
            if(organismField.getText().length() > 0) {
                annotatedDoc.setFieldValue(DocumentField.ORGANISM_FIELD, organismField.getText());
            }

            if (isPrimer || isProbe) {
                if(primerCharacteristicsGenerator != null) {
                    final AtomicBoolean cancelled = new AtomicBoolean(false);
                    // The Skip action is added only when the listener is a ProgressFrame. It sets
                    // cancelled before cancelling the frame, so the catch below can tell Skip
                    // apart from other cancellations.
                    if(progressListener instanceof ProgressFrame) {
                        ((ProgressFrame)progressListener).addFeedbackAction("Skip", new SimpleListener() {
                            public void objectChanged() {
                                progressListener.setMessage("Stopping...");
                                cancelled.set(true);
                                ((ProgressFrame)progressListener).cancel();
                            }
                        });
                    }
                    AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[] { annotatedDoc };
                    try {
                        Options options = primerCharacteristicsGenerator.getOptions(docs, null);
                        // Primer selects _LEFT and Probe selects _INTERNAL_OLIGO; whether the
                        // value was accepted is checked only by the assert.
                        boolean enabledOk = options.setValue("oligoType", isPrimer ? "_LEFT" : "_INTERNAL_OLIGO");
                        assert enabledOk : "couldn't set oligo type";
                        List<List<SequenceAnnotation>> annotations = primerCharacteristicsGenerator.generateAnnotations(docs, null, progressListener, options);
                        // The generator returns one annotation list per input document, and docs
                        // holds a single document, so index 0 is its list.
                        List<SequenceAnnotation> results = annotations.get(0);
                        ((DefaultSequenceDocument)annotatedDoc.getDocument()).setAnnotations(results);
                        annotatedDoc.saveDocument();
                    }
                    catch (DocumentOperationException e1) {
                        // A cancellation not caused by Skip ends the method with nothing added.
                        // After Skip, or any other failure of the operation, the document is added
                        // as it stands.
                        if((e1 instanceof DocumentOperationException.Canceled) && !cancelled.get()) {
                            return; // User doesn't want the document which the canceled calculation is working on.
                        }
                        // Else the user wants the document the background calculations are working on.
                        toAdd.add(annotatedDoc);
                    }
                }
                else {
                    toAdd.add(annotatedDoc);
                }
            }
            else {
                toAdd.add(annotatedDoc);
            }
            // The true flag is passed through to addGeneratedDocuments together with whatever
            // toAdd holds.
            DocumentUtilities.addGeneratedDocuments(toAdd, true);
            // Marks the progress listener complete; the early cancel return above skips this.
            progressListener.setProgress(1.0);
        }
    }
}
