/*
 * Builds the step-by-step dialog for cloning validation. The selected documents are split into
 * references and reads and shown on a matching card. A configuration card follows, holding a
 * sequencing technology choice and embedded reference-assembly options, and a results card comes
 * last. A CardLayout swaps the cards while the StagePanel beside the dialog buttons tracks the
 * current stage, and the Continue and Back actions move both together. With no documents, a
 * placeholder card lets the user add some, which runs the same loading path and enables Continue.
 * A nested options class supplies a separate Continue/Cancel confirmation about overwriting
 * existing validation status.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.common.b.a.g;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.mapping.MappingPanel;
import com.nordedex.plugins.cloningvalidation.mapping.StagePanel;
import com.nordedex.plugins.cloningvalidation.mapping.containers.Reference;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CloningValidationOptions extends Options {
    /**
     * cardLayout switches the cards held by cardPanel, which is also the panel this Options
     * returns; cards are added under the same strings the stages are created with, and navigation
     * shows the card named by the current stage's cardName.
     */
    private final CardLayout cardLayout;
    private final JPanel cardPanel;
    /**
     * Null until loadDocuments runs, so everything that reads references requires documents to
     * have been loaded first.
     */
    MappingPanel mappingPanel;
    private JPanel configPanel;
    private JPanel sequencingPanel;
    private JPanel resultsPanel;
    private AlertPanel ngsAlertPanel;
    private Options assemblyOptions;
    private StagePanel stagePanel;
    /**
     * True while the placeholder card is up; it starts Continue disabled and makes Back return
     * true instead of stepping back.
     */
    private boolean noDocuments;
    /**
     * Defaults to Sanger, then is set from the reads in loadDocuments and afterwards by the radio
     * buttons.
     */
    private SequencingMethod sequencingMethod = SequencingMethod.Sanger;
    /**
     * Null until getDialogOptions runs; each call to that method replaces it with a new action.
     */
    private Dialogs.DialogAction continueAction = null;
    /**
     * Used only to pick the results location for the assembly options; it stays as passed, so it
     * is empty when documents were added later from the placeholder.
     */
    private AnnotatedPluginDocument[] originalDocuments;

    /**
     * Matches a word ending in one of these lowercase extensions, e.g. sample_F.ab1 and x.ab
     * match, while sample_F.AB1 and sample.fasta do not.
     */
    private final Pattern chromatogramPattern = Pattern.compile(".*\\.(abi|ab1|ab!|ab)$");

    public CloningValidationOptions(AnnotatedPluginDocument[] documents) {
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        // Resets the static GROUP_INDEX shared by all MappingPanel instances to 1 before this
        // dialog's MappingPanel is created.
        MappingPanel.GROUP_INDEX.set(1);
        originalDocuments = documents;

        // The stage panel must exist before loadDocuments, which makes it visible; it stays hidden
        // while the placeholder is shown.
        initStagePanel();

        if(documents.length == 0) {
            noDocuments = true;
            cardPanel.add(createNoDocumentsPanel(), "NoDocuments");
        }
        else{
            noDocuments = false;
            loadDocuments(documents);
        }
    }

    /**
     * Holds the documents to validate and builds a read-only HTML panel warning that their
     * previous validation status will be overwritten, shown with Continue and Cancel buttons and
     * an information icon.
     */
    static class ValidationCheckOptions extends Options{
        private AnnotatedPluginDocument[] documents;

        public ValidationCheckOptions(AnnotatedPluginDocument[] documents) {
            this.documents = documents;
        }

        public AnnotatedPluginDocument[] getDocuments() {
            return documents;
        }

        @Override
        protected JPanel createPanel() {
            JPanel panel = new JPanel(new BorderLayout());

            JTextPane description = new JTextPane();
            description.setContentType("text/html");
            description.setEditable(false);
            description.setOpaque(false);
            description.setFont(new JLabel().getFont());

            panel.add(description, BorderLayout.CENTER);

            description.setText("<html>" +
                    "<b>The validation status of some of your sequences will be overwritten.</b>" +
                    "<br><br>" +
                    "Performing Cloning Validation on the selected sequences will overwrite any previous <br> validation status. Note that the previous status is recorded in the sequence history which can be <br>found under Info > History." +
                    "<br>" +
                    "</html>");

            return panel;
        }

        @Override
        public Dialogs.DialogOptions getDialogOptions() {
            return new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Some of Your Sequences Already Have a Validation Status", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Creates the three stages in navigation order; nextStage and previousStage in the dialog
     * actions step through this order.
     */
    private void initStagePanel() {
        StagePanel.Stage matchingStage = new StagePanel.Stage("Matching");
        StagePanel.Stage configStage = new StagePanel.Stage("Configuration");
        StagePanel.Stage resultsStage = new StagePanel.Stage("Results");

        stagePanel = new StagePanel(matchingStage, configStage, resultsStage);
        stagePanel.setVisible(false);
    }

    /**
     * Runs from the constructor or from the placeholder's add button; each call builds a fresh
     * MappingPanel, configuration panel and results panel and adds their cards.
     */
    private void loadDocuments(AnnotatedPluginDocument[] documents) {

        List<AnnotatedPluginDocument> references = new ArrayList<>();
        List<ReadInfo> reads = new ArrayList<>();
        
        // Circular sequences, and non-chromatogram sequences when chromatograms are present, are references;
        // everything else (including sequence lists) is treated as a read.
        boolean containsChromatograms = Arrays.stream(documents).anyMatch(
                doc -> ChromatogramDocument.class.isAssignableFrom(doc.getDocumentClass()));

        for (AnnotatedPluginDocument document : documents) {
            Object topology = document.getFieldValue(DocumentField.TOPOLOGY_FIELD);
            // For example, with a circular plasmid and two chromatograms selected, the plasmid is
            // a reference and the chromatograms are reads; with no chromatograms, a linear
            // sequence is a read and only circular ones become references.
            if(!(document.getDocumentOrThrow(IllegalStateException.class) instanceof SequenceListDocument) && (containsChromatograms && !ChromatogramDocument.class.isAssignableFrom(document.getDocumentClass()) || "circular".equals(topology))) {
                references.add(document);
            }
            else {
                reads.add(new ReadInfo(document));
            }
        }


        // MappingPanel receives the split lists and later reports the references together with the
        // reads mapped to each.
        mappingPanel = new MappingPanel(reads, references);

        configPanel = new JPanel();
        configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.Y_AXIS));

        sequencingPanel = new OptionsPanel(false, false);
        sequencingPanel.setBorder(new CompoundBorder(new EmptyBorder(0, 10, 0, 0), new OptionsPanel.RoundedLineBorder("Sequencing Technology", false)));
        sequencingPanel.setLayout(new BoxLayout(sequencingPanel, BoxLayout.Y_AXIS));

        JPanel radioButtonGroupPanel = new JPanel();
        radioButtonGroupPanel.setLayout(new BoxLayout(radioButtonGroupPanel, BoxLayout.Y_AXIS));

        JRadioButton sangerRadioButton = new JRadioButton("Sanger");
        JRadioButton ngsRadioButton = new JRadioButton("NGS (Limited support)");
        ngsAlertPanel = new AlertPanel();
        ngsAlertPanel.showAlert("We recommend using the Map to Reference tool for NGS data", " If you are interested in using this tool with NGS (or longread) data, please let us know the typical throughput you require. Currently, for large datasets we recommend using the Map to Reference(s) tool, followed by Find Variations/SNPs...", AlertPanel.AlertLevel.INFO);
        ngsAlertPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Sanger is preselected only when no read is a sequence list and every read name has an ABI-style extension
        boolean allReadsAreSanger = reads.stream()
                .allMatch(readInfo -> {
                    if(readInfo.getAssociatedApd().getDocumentOrThrow(IllegalStateException.class) instanceof SequenceListDocument) {
                        return false;
                    }
                    return Arrays.stream(readInfo.getName().split("\\s"))
                            .anyMatch(s -> chromatogramPattern.matcher(s).find());
                });

        if(allReadsAreSanger) {
            sangerRadioButton.setSelected(true);
            sequencingMethod = SequencingMethod.Sanger;
        }
        else {
            ngsRadioButton.setSelected(true);
            sequencingMethod = SequencingMethod.NGS;
        }

        // Both listeners keep sequencingMethod in step with the selection and toggle the alert;
        // revalidate lets the box layout pick up the changed maximum size.
        sangerRadioButton.addActionListener(e -> {
            sequencingMethod = SequencingMethod.Sanger;
            setNgsAlertVisible(false);
            configPanel.revalidate();
        });

        ngsRadioButton.addActionListener(e -> {
            sequencingMethod = SequencingMethod.NGS;
            setNgsAlertVisible(true);
            configPanel.revalidate();
        });

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(sangerRadioButton);
        buttonGroup.add(ngsRadioButton);
        
        sangerRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        ngsRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        radioButtonGroupPanel.add(sangerRadioButton);
        radioButtonGroupPanel.add(ngsRadioButton);
        radioButtonGroupPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        sequencingPanel.add(radioButtonGroupPanel);

        JPanel alertWrapperPanel = new JPanel();
        alertWrapperPanel.setLayout(new BoxLayout(alertWrapperPanel, BoxLayout.Y_AXIS));
        alertWrapperPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        alertWrapperPanel.add(ngsAlertPanel);
        sequencingPanel.add(alertWrapperPanel);

        sequencingPanel.setMaximumSize(new Dimension(200, 100));
        // The width starts at 200 and is widened here when NGS was preselected, so the initial
        // layout matches the selected button.
        setNgsAlertVisible(ngsRadioButton.isSelected());

        configPanel.add(sequencingPanel);

        resultsPanel = new JPanel();

        cardPanel.add(mappingPanel, "Matching");
        cardPanel.add(configPanel, "Configuration");
        cardPanel.add(resultsPanel, "Results");

        cardLayout.show(cardPanel, "Matching");

        // Showing the stage panel only now keeps it hidden on the placeholder card.
        stagePanel.setVisible(true);
    }

    /**
     * Shows the alert and raises the sequencing panel's maximum width from 200 to 500 so the alert
     * has room, or hides it and restores 200.
     */
    private void setNgsAlertVisible(boolean show) {
        if(show) {
            ngsAlertPanel.setVisible(true);
            sequencingPanel.setMaximumSize(new Dimension(500, 100));
            g.a("User has selected NGS reads for Cloning Validation and the alert has been shown");
        }
        else {
            ngsAlertPanel.setVisible(false);
            sequencingPanel.setMaximumSize(new Dimension(200, 100));
        }
    }

    private JPanel createNoDocumentsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        panel.setPreferredSize(new Dimension(1200, 500));
        panel.setBorder(new EmptyBorder(5, 10, 5, 10));
        panel.setOpaque(true);

        JLabel noDocumentsLabel = new JLabel("<html><p style=\"width:150px;text-align:center\">No documents selected</p></html>",
                StandardIcons.taskComplete.getIcons().getIcon(64), SwingConstants.CENTER);

        noDocumentsLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        noDocumentsLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

        JButton addDocumentsButton = new JButton("Add documents", StandardIcons.plus.getIcons().getIcon16());

        // Only a non-empty selection changes state, and cancelling leaves the placeholder up.
        // continueAction is assigned in getDialogOptions, so this depends on the dialog options
        // having been built before the button is clicked.
        addDocumentsButton.addActionListener(e -> {
            List<AnnotatedPluginDocument> documents = DocumentSelector.selectDocuments(panel);
            if (!documents.isEmpty()) {
                loadDocuments(documents.toArray(new AnnotatedPluginDocument[0]));
                cardLayout.show(cardPanel, "Matching");
                noDocuments = false;
                continueAction.setEnabled(true);
            }
        });

        panel.add(noDocumentsLabel, gbc);
        panel.add(addDocumentsButton, gbc);

        return panel;
    }

    @Override
    protected JPanel createPanel() {
        return cardPanel;
    }

    /**
     * Delegates to mappingPanel and therefore requires documents to have been loaded.
     */
    public List<Reference> getReferences() {
        return mappingPanel.getReferences();
    }

    @Override
    public Component getExtraLeftButtonPanelComponent() {
        return stagePanel;
    }

    @Override
    public Dialogs.DialogOptions getDialogOptions() {

        continueAction = new Dialogs.DialogAction("Continue") {
            @Override
            public boolean performed(GDialog dialog) {

                // On the penultimate stage, Continue saves the assembly settings under the same
                // key getAssemblyOptions restores from. It then returns true without advancing the
                // stage.
                if(stagePanel.isPenultimateStage()) {
                    assemblyOptions.savePreferences(CloningValidationOptions.class.getSimpleName());
                    return true;
                }
                else if(stagePanel.isFirstStage()) {
                    if(mappingPanel.getReferences().isEmpty()) {
                        Dialogs.showMessageDialog("<html><strong>No References</strong><br/><br/>Please add some references to continue.</html>", "No References");
                        return false;
                    }
                    if (mappingPanel.getReferences().stream().allMatch(r -> r.getMappedReads().isEmpty())) {
                        Dialogs.showMessageDialog("<html><strong>No Mapped Reads</strong><br/><br/>Please map some reads to continue.</html>", "No Mapped Reads");
                        return false;
                    }
                    // The cached assembly options panel is appended below the sequencing panel,
                    // and the configuration card is added again under its name.
                    JPanel assemblyPanel = getAssemblyOptions().getPanel();
                    assemblyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                    configPanel.add(assemblyPanel);
                    cardPanel.add(configPanel, "Configuration");
                }

                // Every other stage advances the stage panel and shows the card named by the new
                // stage.
                StagePanel.Stage nextStage = stagePanel.nextStage();
                cardLayout.show(cardPanel, nextStage.cardName);

                return false;
            }
        };
        // Continue starts disabled on the placeholder card until documents are added.
        continueAction.setEnabled(!noDocuments);
        Dialogs.DialogAction backAction = new Dialogs.DialogAction("Back") {
            @Override
            public boolean performed(GDialog dialog) {
                if (noDocuments || stagePanel.isFirstStage()) return true;

                StagePanel.Stage nextStage = stagePanel.previousStage();
                cardLayout.show(cardPanel, nextStage.cardName);
                return false;
            }
        };

        return new Dialogs.DialogOptions(new Dialogs.DialogAction[] {continueAction, backAction}, "Cloning Validation");
    }

    /**
     * Creates the reference assembly options on first call and caches them for later calls. It
     * throws RuntimeException when there are no references and wraps any
     * DocumentOperationException in one.
     */
    Options getAssemblyOptions() {
        if (assemblyOptions == null) {
            DocumentOperation assemblyPlugin = PluginUtilities.getDocumentOperation("com.nordedex.plugins.alignment.AssemblyOperation_Reference");
            if (mappingPanel.getReferences().isEmpty()) {
                throw new RuntimeException("No references ");
            }
            try {
                assemblyOptions = assemblyPlugin.getGeneralOptions();
                // The input carries no documents, only the results location. That location is the
                // first original document's database cast to a writable service, else the selected
                // service if writable, else the first writable root.
                DocumentOperationInput input = new DocumentOperationInput(new AnnotatedPluginDocument[] {});
                if (originalDocuments != null && originalDocuments.length > 0) {
                    input.setResultsLocation((WritableDatabaseService) originalDocuments[0].getDatabase());
                } else {
                    //noinspection RedundantCast
                    input.setResultsLocation(((Object) ServiceUtilities.getSelectedService() instanceof WritableDatabaseService) ? (WritableDatabaseService) ServiceUtilities.getSelectedService() : PluginUtilities.getWritableDatabaseServiceRoots().get(0));
                }
                assemblyOptions = assemblyPlugin.getOptions(input);
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
            // Preferences are restored before the data child options are hidden and
            // displayForCloningValidation is set to true, so those two settings always override
            // what was saved.
            assemblyOptions.restorePreferences(CloningValidationOptions.class.getSimpleName(), false);

            Options dataOptions = assemblyOptions.getChildOptions().get("data");
            dataOptions.setVisible(false);
            assemblyOptions.getOption("displayForCloningValidation").setValue(true);
        }
        return assemblyOptions;
    }

    public StagePanel getStagePanel() {
        return stagePanel;
    }

    public SequencingMethod getSequencingMethod() {
        return sequencingMethod;
    }
}
