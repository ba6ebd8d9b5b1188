/*
 * Provides a global "New Sequence" action that opens a modal dialog where residues are typed or
 * pasted and a sequence document is built from them. While the user types, the dialog guesses
 * nucleotide or protein and updates the type selector, until the user picks a type by hand. On OK
 * the text is filtered against the chosen type's residues, and after any warning is accepted a
 * background thread passes the dialog's current values to createNewSequence. That method builds
 * the document, adds a history entry, organism and oligo annotations where they apply, and hands
 * the result to DocumentUtilities.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.r;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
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
import java.io.IOException;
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
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class NewSequencePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "New Sequence";
    }

    public String getDescription() {
        return "New sequence documents can be made by pasting or typing residues.";
    }

    public String getVersion() {
        return "6.0.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    /**
     * The single action accepts any selection, including none, because all of its work happens in
     * performGlobalOperation rather than per document.
     */
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[] {
                new DocumentAction("New Sequence", null, "Creates a new sequence by pasting or typing residues.") {
                    public boolean areValidDocuments(AnnotatedPluginDocument[] documents) {
                        return true;
                    }

                    public boolean hasGlobalOperation() {
                        return true;
                    }

                    public void performGlobalOperation() {
                        // The dialog is parented to the JOptionPane root frame and made modal, so
                        // this call blocks until it is hidden by OK, Cancel or closing.
                        NewSequenceDialog sequenceDialog = new NewSequenceDialog(JOptionPane.getRootFrame());
                        sequenceDialog.setModal(true);
                        sequenceDialog.setVisible(true);
                    }

                    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) {
                    }
                }
        };
    }

    /**
     * Each constant pairs the jebl alphabet used to validate typed residues with the label shown
     * in the type combo box and the default name and description used when those fields are left
     * blank.
     */
    public enum NewSequenceType {
        Nucleotide(SequenceType.NUCLEOTIDE, "Nucleotide", "New nucleotide sequence", "A new nucleotide sequence entered manually"),
        Primer(SequenceType.NUCLEOTIDE, "Primer", "A new oligonucleotide entered manually", "A new oligonucleotide entered manually"),
        Probe(SequenceType.NUCLEOTIDE, "Probe", "A new oligonucleotide entered manually", "A new oligonucleotide entered manually"),
        AnimoAcid(SequenceType.AMINO_ACID, "Protein", "New protein sequence", "A new protein sequence entered manually");

        private SequenceType type;
        private String name;
        private String shortDescription;
        private String defaultLongDescription;

        private NewSequenceType(SequenceType type, String name, String shortDescription, String defaultLongDescription) {
            this.type = type;
            this.name = name;
            this.shortDescription = shortDescription;
            this.defaultLongDescription = defaultLongDescription;
        }

        public SequenceType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return getName();
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public String getDefaultLongDescription() {
            return defaultLongDescription;
        }

        /**
         * Picks the concrete document class for the constant: Nucleotide gives a nucleotide
         * sequence, Primer and Probe both give an oligo document, and any other constant falls
         * through to an amino acid sequence, each stamped with the current time as its creation
         * date.
         */
        public DefaultSequenceDocument getDefaultSequenceDocument(String sequenceName, String description, String sequenceString) {
            if(this == Nucleotide) {
                return new DefaultNucleotideSequence(sequenceName, description, sequenceString, new Date());
            }
            else if(this == Primer || this == Probe) {
                return new OligoSequenceDocument(sequenceName, description, sequenceString, new Date());
            }
            return new DefaultAminoAcidSequence(sequenceName, description, sequenceString, new Date());
        }
    }

    
    /**
     * Builds the whole form in its constructor and keeps only the annotation generator as state,
     * which createNewSequence later reuses from the background thread.
     */
    class NewSequenceDialog extends JDialog {
        private SequenceAnnotationGenerator primerCharacteristicsGenerator;
        
        public NewSequenceDialog(Frame frame) throws HeadlessException {
            super(frame);

            // Looks up the hidden characteristics generator; when it is not installed the lookup
            // leaves the field null, Primer and Probe are left out of the type list, and
            // createNewSequence skips annotation.
            if(primerCharacteristicsGenerator == null){
                this.primerCharacteristicsGenerator = PluginUtilities.getSequenceAnnotationGenerator(
                        "com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator-hidden"
                );
            }
            
            JPanel main = new JPanel(new BorderLayout());
            main.setOpaque(false);
            JPanel northPanel = new JPanel(new BorderLayout());
            northPanel.setBorder(new EmptyBorder(0, 5, 5, 0));
            northPanel.add(new JLabel("Type or paste in sequence:") {{
                setOpaque(false);
            }}, BorderLayout.CENTER);
            main.add(northPanel, BorderLayout.NORTH);

            final NewSequencePanel centerPanel = new NewSequencePanel(80);

            main.add(centerPanel, BorderLayout.CENTER);

            final JTextArea jTextArea = centerPanel.getSequenceTextArea();

            // Moves keyboard focus into the text area once it is attached to a displayed window,
            // so typing can start without a click.
            jTextArea.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    jTextArea.requestFocusInWindow();
                }

                public void ancestorRemoved(AncestorEvent event) {

                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });

            // Enter is bound while the text area has focus, so it presses the default OK button
            // instead of inserting a line break.
            jTextArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    jTextArea.getRootPane().getDefaultButton().doClick();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

            // Tab likewise moves focus to the next component instead of inserting a tab character
            // into the residues.
            jTextArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);

            final OptionsPanel southPanel = new OptionsPanel(false, true);
            // The options are keyed to the plugin class, so the values saved by savePreferences on
            // OK can be restored the next time the dialog opens.
            final Options options = new Options(NewSequencePlugin.class);
            final Options.StringOption nameOption = options.addStringOption("name", "Name:", "");
            final Options.StringOption descriptionOption = options.addStringOption("description", "Description:", "");
            final Options.StringOption organismOption = options.addStringOption("organism", "Organism:", "");

            nameOption.setDescription("Specify the name for the sequence (a name will be generated if left blank)");
            descriptionOption.setDescription("Specify the description for the sequence (a description will be generated if left blank)");
            organismOption.setDescription("Specify the organism for the sequence (optional)");

            southPanel.addSpanningComponent(options.getPanel());

            // Nucleotide and Protein come first so the default selection is Nucleotide; the oligo
            // types are offered only when the generator was found.
            List<NewSequenceType> sequenceTypes = new ArrayList<NewSequenceType>();
            sequenceTypes.add(NewSequenceType.Nucleotide);
            sequenceTypes.add(NewSequenceType.AnimoAcid);
            if (primerCharacteristicsGenerator != null) {
                sequenceTypes.add(NewSequenceType.Primer);
                sequenceTypes.add(NewSequenceType.Probe);
            }
            final JComboBox typeComboBox = new GComboBox(sequenceTypes.toArray(new Object[sequenceTypes.size()]));
            typeComboBox.setToolTipText("Specify the type of sequence to create");
            typeComboBox.setOpaque(false);
            southPanel.addComponentWithLabel("Type:", typeComboBox, false);

            main.add(southPanel, BorderLayout.SOUTH);

            // Automatic type guessing stays on until the user picks a type by hand; the item
            // listener turns it off and nothing turns it back on for this dialog.
            final AtomicBoolean caretTracking = new AtomicBoolean(true);
            // counts type selections made by the caret listener, so the item listener can tell them from user choices
            final int[] suppressedChanges = new int[]{0};

            jTextArea.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {

                    if (!caretTracking.get()) {
                        return;
                    }

                    // Whitespace is stripped before guessing so pasted, line-wrapped text is
                    // judged only on its residues; any guess other than nucleotide maps to
                    // Protein, so the caret never selects Primer or Probe.
                    SequenceType type = Utils.guessSequenceType(((JTextArea) e.getSource()).getText().replaceAll("\\s", ""));
                    final NewSequenceType newSequenceType = (type == SequenceType.NUCLEOTIDE ? NewSequenceType.Nucleotide : NewSequenceType.AnimoAcid);

                    // The counter is raised only when the selection will actually change, since
                    // setSelectedItem with the current item fires no SELECTED event to consume it;
                    // for example with Protein selected and "ACGT" typed, the count goes 0 to 1
                    // and the resulting event brings it back to 0.
                    if (newSequenceType != typeComboBox.getSelectedItem()) {
                        suppressedChanges[0]++;
                        typeComboBox.setSelectedItem(newSequenceType);
                    }
                }
            });

            final JCheckBox circularBox = new GCheckBox("Circular");
            circularBox.setToolTipText("Specify whether the sequence is linear or circular");
            southPanel.addComponent(circularBox, false);

            typeComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Deselection events for the previous item are ignored, so each selection
                    // change is counted once.
                    if (e.getStateChange() != ItemEvent.SELECTED) {
                        return;
                    }

                    // A non-zero count means this event came from the caret listener, so it is
                    // consumed without treating it as a user choice.
                    if (suppressedChanges[0] != 0) {
                        suppressedChanges[0]--;
                        return;
                    }

                    // A selection reaching here is a user choice, so guessing stops and the
                    // circular option is disabled for oligo types; because createNewSequence only
                    // applies the checkbox while it is enabled, primers and probes never receive
                    // the circular setting.
                    caretTracking.set(false);
                    boolean changed = typeComboBox.getSelectedItem() == NewSequenceType.Primer || typeComboBox.getSelectedItem() == NewSequenceType.Probe;
                    circularBox.setEnabled(!changed);
                }
            });

            JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            eastPanel.setOpaque(false);

            final JButton jButtonOk = new JButton("OK");
            jButtonOk.setOpaque(false);
            final JButton jButtonCancel = new JButton("Cancel");
            jButtonCancel.setOpaque(false);

            jButtonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    setVisible(false);
                    dispose();
                }
            });

            jButtonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Whitespace is removed first, so a space can never reach the
                    // invalid-character list below.
                    String sequenceString = jTextArea.getText().replaceAll("\\s", "");

                    StringBuilder buffy = new StringBuilder();
                    char[] characters = sequenceString.toCharArray();
                    String invalidResidues = "";
                    boolean hasInvalidResidues = false;
                    for (int i = 0; i < characters.length; i++) {
                        char c = characters[i];
                        // A character is kept only if the selected type's alphabet gives it a
                        // state and it is not a gap; for example "AC-G" as Nucleotide keeps "ACG"
                        // and reports "-" once, however many gaps there are.
                        if (((NewSequenceType) typeComboBox.getSelectedItem()).getType().getState(c) != null && c != ' ' && c != '-') {
                            buffy.append(c);
                        } else {
                            hasInvalidResidues = true;
                            if (!invalidResidues.contains("" + c)) {
                                invalidResidues = invalidResidues + c;
                            }
                        }
                    }

                    if (hasInvalidResidues) {
                        String message = "The text contains characters which are not valid " + typeComboBox.getSelectedItem()
                                + " residues.\nInvalid characters used: " + invalidResidues.replace(" ", "[space]") +
                                "\n\nThese will be removed from the sequence";

                        int option = JOptionPane.showOptionDialog(NewSequenceDialog.this, message, "Invalid residues",
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);

                        // OK returns option index 0; Cancel or closing the warning returns another
                        // value and leaves the dialog open with its text untouched.
                        if (option != 0) {
                            return;
                        }
                    }
                    options.savePreferences();
                    final ProgressFrame progress = new ProgressFrame("Creating New Sequence", "Creating new sequence...");
                    // The filtered builder is passed on, but type, name, description, organism and
                    // the circular state are read from the widgets only when the thread runs.
                    Thread backgroundThread = new SequenceCreationThread(NewSequenceDialog.this, "Creating new sequence", buffy, progress, typeComboBox, nameOption, descriptionOption, circularBox, organismOption);
                    backgroundThread.start();

                    // The dialog is hidden and disposed straight after the thread starts,
                    // releasing the modal call in performGlobalOperation while creation continues
                    // in the background.
                    setVisible(false);
                    dispose();
                }

            });

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            // Button order follows the platform, with OK last on Mac and first elsewhere.
            if (SystemUtilities.isMac()) {
                eastPanel.add(jButtonCancel);
                eastPanel.add(jButtonOk);
            } else {
                eastPanel.add(jButtonOk);
                eastPanel.add(jButtonCancel);
            }

            this.getContentPane().setLayout(new BorderLayout());
            main.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.getContentPane().add(main, BorderLayout.CENTER);

            eastPanel.setBorder(new EmptyBorder(0, 0, 0, 10));

            this.getContentPane().add(eastPanel, BorderLayout.SOUTH);
            this.setTitle("New Sequence");
            // Making OK the default button is what the Enter binding on the text area relies on;
            // without it getDefaultButton would return null.
            this.getRootPane().setDefaultButton(jButtonOk);
            this.pack();
            this.setLocationRelativeTo(this.getOwner());
            this.setResizable(false);
        }

        /**
         * Runs on the creation thread, and each blank name or description falls back to the type's
         * defaults; for example a Nucleotide with an empty name is called "New nucleotide
         * sequence".
         */
        final void createNewSequence(NewSequenceType type, StringBuilder buffy, final String name, String description, JCheckBox circularBox, String organism, ProgressListener progress) {
            String sequenceName = name;
            if (sequenceName.equals("")) {
                sequenceName = type.getShortDescription();
            }

            String sequenceDescription = description;
            if (sequenceDescription.equals("")) {
                sequenceDescription = type.getDefaultLongDescription();
            }

            DefaultSequenceDocument sequence = type.getDefaultSequenceDocument(sequenceName, sequenceDescription, buffy.toString());
            // The checkbox is disabled only for oligo types, so a checkbox ticked earlier does not
            // mark a primer or probe circular.
            if (circularBox.isEnabled()) {
                sequence.setCircular(circularBox.isSelected());
            }

            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequence);
            // The history entry records manual entry; a failure to write it is only printed and
            // the document is still created.
            try {
                DocumentHistory history = document.getDocumentHistory();
                DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
                entry.addField("description", "New Sequence", "entered manually");
                history.addHistoryEntry(entry, true);
            }catch(IOException e) {
                e.printStackTrace();
            }
            // An empty organism leaves the organism field unset rather than storing an empty
            // value.
            if (organism.length() > 0) {
                document.setFieldValue(DocumentField.ORGANISM_FIELD, organism);
            }

            // Oligo documents get an empty primerInfo note when that note type is registered, then
            // characteristic annotations from the generator when it is available.
            if(type == NewSequenceType.Primer || type == NewSequenceType.Probe) {
                DocumentNoteType primerInfo = DocumentNoteUtilities.getNoteType("primerInfo");
                if(primerInfo != null) {
                    AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
                    notes.setNote(primerInfo.createDocumentNote());
                    notes.saveNotes();
                }
                if(primerCharacteristicsGenerator != null) {
                    final AtomicBoolean cancelled = new AtomicBoolean(false);
                    // A Skip action is offered only when the listener is a progress frame; it
                    // records the skip in its own flag before cancelling the frame, so the catch
                    // block can tell a user skip from any other cancellation.
                    if(progress instanceof ProgressFrame) {
                        progress.addFeedbackAction("Skip", new SimpleListener() {
                            public void objectChanged() {
                                progress.setMessage("Stopping...");
                                cancelled.set(true);
                                ((ProgressFrame)progress).cancel();
                            }
                        });
                    }
                    AnnotatedPluginDocument[] documentArray = {document};
                    try {
                        Options options = primerCharacteristicsGenerator.getOptions(documentArray, null);
                        // The generator's own option is set to the primer or probe choice; the
                        // assert only checks that the option accepted the value when assertions
                        // are enabled.
                        boolean worked = options.setValue("typeComboBoxOption", type == NewSequenceType.Primer ? "leftOptionValue" : "probeOptionValue");
                        assert worked : "couldn't set oligo type";
                        List<List<SequenceAnnotation>> annotations = primerCharacteristicsGenerator.generateAnnotations(documentArray, null, progress, options);
                        // The first annotation produced for the single document is renamed to the
                        // sequence name, and that document's list replaces the sequence's
                        // annotations.
                        annotations.get(0).get(0).setName(sequenceName);
                        PluginDocument doc = document.getDocument();
                        if(doc instanceof DefaultSequenceDocument) {
                            ((DefaultSequenceDocument) doc).setAnnotations(annotations.get(0));
                        }else {
                            throw new IllegalStateException("DocumentUtilities was supplied a DefaultSequenceDocument but produced an APD that was "
                                    +doc.getClass().getName());
                        }
                    }catch (DocumentOperationException e) {
                        // A cancellation not caused by Skip abandons creation, so no document is
                        // added and progress is not completed.
                        if(e.isCanceled() && !cancelled.get()) {
                            return;
                        }else {
                            // After Skip the document is kept silently without annotations; any
                            // other failure is reported with the oligo type named and the document
                            // is still added.
                            if(!cancelled.get()) {
                                String oligoTypeName = type == NewSequenceType.Primer ? "Primer" : "Probe";
                                r.a("Geneious failed to calculate characters for your " + oligoTypeName.toLowerCase() + ": " + e.getMessage(), e,
                                        "Failed to Calculate "+oligoTypeName+" Characteristics", null, Dialogs.DialogIcon.INFORMATION, false);
                            }
                        }
                    }
                }
            }

            // Documents reach this point in every case except the non-Skip cancellation above, and
            // are added to the user's documents through DocumentUtilities.
            documents.add(document);
            if (!documents.isEmpty()) {
                    DocumentUtilities.addGeneratedDocuments(documents, true);
            }

            // Setting progress to 1.0 marks the operation complete on the frame passed from the
            // dialog.
            progress.setProgress(1.0);
        }
    }
}

/**
 * Carries the dialog, the filtered residues, the progress frame and the form widgets to a separate
 * thread, so document creation and annotation run off the thread that handled the OK click.
 */
class SequenceCreationThread extends Thread {

    final NewSequencePlugin.NewSequenceDialog dialog;
    final StringBuilder builder;
    final ProgressFrame frame;
    final JComboBox typeComboBox;
    final Options.StringOption nameOption;
    final Options.StringOption descriptionOption;
    final JCheckBox circularBox;
    final Options.StringOption organismOption;

    SequenceCreationThread(NewSequencePlugin.NewSequenceDialog dialog, String name, StringBuilder builder,
                           ProgressFrame frame, JComboBox typeComboBox, Options.StringOption nameOption,
                           Options.StringOption descriptionOption, JCheckBox circularBox, Options.StringOption organismOption) {

        super(name);
        this.dialog = dialog;
        this.builder = builder;
        this.frame = frame;
        this.typeComboBox = typeComboBox;
        this.nameOption = nameOption;
        this.descriptionOption = descriptionOption;
        this.circularBox = circularBox;
        this.organismOption = organismOption;
    }

    @Override
    public void run() {

        dialog.createNewSequence((NewSequencePlugin.NewSequenceType) typeComboBox.getSelectedItem(),
                builder, (String) nameOption.getValue(), (String) descriptionOption.getValue(),
                circularBox, (String) organismOption.getValue(), frame);

    }
}
