/*
 * Builds a modal dialog for creating a new note type or editing an existing one. Name and
 * description fields sit above a scrollable list of field rows held by a NewFieldPanel. When an
 * existing type is passed in, the dialog fills in its name and description, offers both Save and
 * Save As New, and may first show a warning about effects on existing notes, controlled by a user
 * preference. On a save button, actionPerformed checks the name and rows, turns each row into a
 * Field and then a DocumentNoteField, creates the note type, and hands it back to the owning
 * AddNoteDialog through updateNoteType or addNoteType before disposing the dialog.
 */
package com.nordedex.iseek.gui.annotation;

import com.nordedex.core.documents.AnnotationDocument;
import com.nordedex.core.documents.Field;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.iseek.application.FrameManager;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 *
 * This class presents the creation of annotation document definitions.
 */
public class AnnotationDefinitionDialog extends JDialog implements ActionListener {
    /**
     * Owner that receives the finished note type through addNoteType or updateNoteType.
     */
    private AddNoteDialog addNoteDialog;
    private JTextField txtName = new JTextField(30);
    private JTextField txtDescription = new JTextField(30);
    private JButton btnCreate;
    private JButton btnCancel = new JButton("Cancel");
    private JButton btnSaveAs;
    /**
     * Holds the editable rows; its terms list is read directly when saving, and its footer panel
     * is placed under the name and description.
     */
    private NewFieldPanel nfpl;
    /**
     * The note type being edited, or null when creating; this decides which buttons exist and
     * whether the saved type keeps its code.
     */
    private DocumentNoteType docDef;

    /**
     * initialize the dialog.
     * @param owner the parent
     * @param docDef the noteType to modify or null to create
     */
    public AnnotationDefinitionDialog(AddNoteDialog owner, final DocumentNoteType docDef) {
        super(owner, "Create New Note Type");
        getRootPane().setOpaque(true);
        this.docDef = docDef;
        this.addNoteDialog = owner;
        getContentPane().setLayout(new GridLayout());
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel mainPanel = new JPanel(new BorderLayout());
        Font font = AnnotationDefinitionDialog.this.getFont();

        JPanel documentNamePanel = new JPanel(new BorderLayout());
        JLabel documentNameLabel = new JLabel("Note Type Name:");
        documentNameLabel.setPreferredSize(new Dimension(180, 20));
        documentNameLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        documentNamePanel.add(documentNameLabel, BorderLayout.WEST);
        documentNamePanel.add(txtName, BorderLayout.CENTER);
        documentNamePanel.add(Box.createHorizontalStrut(70), BorderLayout.EAST);
        documentNamePanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

        JPanel documentDescriptionPanel = new JPanel(new BorderLayout());
        JLabel documentDescriptionLabel = new JLabel("Note Type Description:");
        documentDescriptionLabel.setPreferredSize(new Dimension(180, 20));
        documentDescriptionLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        documentDescriptionPanel.add(documentDescriptionLabel, BorderLayout.WEST);
        documentDescriptionPanel.add(txtDescription, BorderLayout.CENTER);
        documentDescriptionPanel.add(Box.createHorizontalStrut(70), BorderLayout.EAST);
        documentDescriptionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));

        mainPanel.add(documentNamePanel,BorderLayout.NORTH);
        mainPanel.add(documentDescriptionPanel,BorderLayout.CENTER);

        // Create mode has no Save As button, so btnSaveAs stays null; later code checks it for
        // null before wiring it up, and actionPerformed only compares it with the event source.
        if (docDef == null) {
            nfpl = new NewFieldPanel(this);
            btnCreate = new JButton("Create");

        } else {
            nfpl = new NewFieldPanel(this, docDef);
            btnCreate = new JButton("Save");
            btnSaveAs = new JButton("Save As New");

            txtName.setText(docDef.getName());
            txtDescription.setText(docDef.getDescription());

        }
        btnCancel.addActionListener(this);
        btnCreate.addActionListener(this);
        btnCancel.setOpaque(false);
        btnCreate.setOpaque(false);
        // The field panel's footer sits at the bottom of the top section, directly above the
        // scroll pane; its border leaves out the bottom edge and the scroll pane's leaves out the
        // top, so the two read as one framed box.
        JPanel btnlPnl = nfpl.getFooterPanel();
        btnlPnl.setBorder(BorderFactory.createMatteBorder(1,1,0,1,new Color(150,150,200)));
        mainPanel.add(btnlPnl, BorderLayout.SOUTH);
        JScrollPane scrollPane = new JScrollPane(nfpl, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createMatteBorder(0,1,1,1,new Color(150,150,200)));
        scrollPane.setOpaque(false);

        JPanel pan = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pan.add(btnCreate);
        // Pressing Enter triggers Create or Save, which runs the same checks as clicking it.
        this.getRootPane().setDefaultButton(btnCreate);
        if (btnSaveAs != null) {
            btnSaveAs.addActionListener(this);
            btnSaveAs.setOpaque(false);
            pan.add(btnSaveAs);
        }
        pan.add(btnCancel);
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5,5,5,5));
        contentPanel.setOpaque(true);
        contentPanel.add(mainPanel,BorderLayout.NORTH);
        contentPanel.add(pan, BorderLayout.SOUTH);
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        this.getContentPane().add(contentPanel);
        Dimension dm = Toolkit.getDefaultToolkit().getScreenSize();
        this.setModal(true);
        this.setSize(600, 350);
        // Centres the 600 by 350 window: on a 1920 by 1080 screen it is placed at (660, 365).
        this.setLocation((int) (dm.getWidth() - 600) / 2, (int) (dm.getHeight() - 350) / 2);

        JPanel showAgainPanel = new JPanel(new BorderLayout(0, 10));
        final JCheckBox checkBox = new JCheckBox("Do not show this message again");
        checkBox.setSelected(false);
        // The stored flag is the inverse of the box, so ticking it writes false and the warning is
        // skipped on later edits.
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getPreferences(AnnotationDefinitionDialog.this).putBoolean(SHOW_AGAIN_KEY, !checkBox.isSelected());
            }
        });
        showAgainPanel.add(new JLabel("<html>" +
                "  <h4>Editing note types may effect notes which have already been added.</h4>" +
                "<ul>" +
                "<li>Renaming a field will not cause the existing notes of that type to loose the value of that field." +
                "<li>Changing the type of a field will not cause existing notes of that type to loose the value of that field." +
                "<li>Changing constraints will not force existing notes of that type to follow the new constraints." +
                "<li>Renaming a note type will rename all the existing notes of that type and keep their values." +
                "<li>Removing a field will remove it from all existing notes of that type." +
                "<li>Adding a field will add that field to all existing notes of that type with an empty value." +
                "</ul>" +
                "</html>"
        ), BorderLayout.CENTER);
        showAgainPanel.add(checkBox, BorderLayout.SOUTH);
        // The warning appears only when editing and only while the flag is true or absent (default
        // true); it is shown from the constructor, so it comes up before the dialog itself is made
        // visible.
        if(PREFERENCES.getBoolean(SHOW_AGAIN_KEY, true) && docDef != null) {
            JOptionPane.showMessageDialog(this, showAgainPanel, "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Instance fields are initialised before the constructor body runs, so the constructor can use
     * these even though they are declared below it.
     */
    private final String SHOW_AGAIN_KEY = "showAgain";
    private Preferences PREFERENCES = Preferences.userNodeForPackage(AnnotationDefinitionDialog.class);

    /**
     * check if a List contains duplicate terms
     * @param listOfTerms list of terms to check
     * @return true if any duplicates are found
     */
    private static boolean hasDuplicateTermNames(List listOfTerms) {
        // Spaces are removed before comparing, so 'Gene Name' and 'GeneName' count as duplicates,
        // while the comparison stays case-sensitive; every element is cast to NewFieldPanel.Term.
        List termNames = new ArrayList();
        for (Object obj : listOfTerms) {
            NewFieldPanel.Term term = (NewFieldPanel.Term)obj;
            termNames.add(term.getName().replaceAll(" ", ""));
        }
        HashSet set = new HashSet(termNames);
        if (set.size() != termNames.size()) {
            return true;
        }
        return false;
    }

    /**
     * The dialog is disposed at the end for any event unless a failed check returns early, which
     * leaves it open for correction; Cancel therefore just closes it.
     */
    public final void actionPerformed(ActionEvent e) {

        if (e.getSource() == btnCreate || e.getSource() == btnSaveAs) {
            String documentName = txtName.getText().trim();
            // Save As New compares the trimmed name with the original, so padding the old name
            // with spaces is still rejected.
            if (e.getSource() == btnSaveAs && docDef.getName().equals(documentName)) {
                GuiUtils.showMessage(this, "Note type name must be changed to save as new", "Invalid Input", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (documentName.equals("")) {
                GuiUtils.showMessage(this, "Note type Name cannot be empty", "Invalid Input", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Checks run in order: name, duplicate field names, then per row the empty name and
            // drop-down choices; so two blank rows are reported as duplicates before the
            // empty-name check is reached.
            List duplicateTerms = nfpl.terms;
            if (hasDuplicateTermNames(duplicateTerms)) {
                GuiUtils.showMessage(this, "Fields cannot have the same name.\n", "Duplicate Field names Found", JOptionPane.WARNING_MESSAGE);
                return;
            }
            Field fields[] = new Field[duplicateTerms.size()];
            for(int i=0; i<duplicateTerms.size(); i++) {
                NewFieldPanel.Term term = (NewFieldPanel.Term)duplicateTerms.get(i);
                String termText = term.getName().trim();
                if(termText.equals("")){
                    GuiUtils.showMessage(this, "Field names cannot be empty", "Invalid Input", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String termDescription = txtDescription.getText();
                // A term that already has a field code keeps it even if renamed; a new term gets
                // one encoded from its trimmed name.
                String tempfld = term.getFieldCode();
                if(tempfld == null){
                    tempfld = AnnotationDocument.encodeAnnotationFieldName(termText);
                }
                // Drop-down rows are stored as String fields marked enumerated with the row's
                // choices, and their constraints are not copied.
                if(term.getType() == List.class){
                    if(term.getChoices()==null || term.getChoices().length<1){
                        GuiUtils.showMessage(this, "Drop-down list must have atleast one choice.\n Click the Edit choices button to add choices to the drop-down list", "Invalid Input", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    fields[i] = new Field(termText, termDescription, tempfld, String.class, true, true);
                    fields[i].setEnumeratedType(true, term.getChoices());
                } else {
                    fields[i] = new Field(termText, termDescription, tempfld, term.getType(), true, true);
                    // if term is of type enum the constraints are handled differently
                    Constraint[] constraints = term.getConstraints();
                    fields[i].setConstraints(constraints);
                }
            }
            List<DocumentNoteField> noteFields = new ArrayList<DocumentNoteField>();
            for (Field field : fields) {
                noteFields.add(field.asDocumentNoteField());
            }
            // Save keeps the existing type's code so the update replaces that type, then refreshes
            // all frames; Create and Save As New derive a fresh code from the name and make it
            // unique.
            if(docDef!=null && e.getSource()!= btnSaveAs){
                DocumentNoteType tempDefinition = DocumentNoteUtilities.createNewNoteType(documentName, docDef.getCode(), txtDescription.getText(), noteFields, true);
                addNoteDialog.updateNoteType(tempDefinition );
                FrameManager.refreshAll();
            } else {
                DocumentNoteType tempDefinition = DocumentNoteUtilities.createNewNoteType(documentName, makeUniqueCode(AnnotationDocument.encodeAnnotationFieldName(documentName)), txtDescription.getText(), noteFields, true);
                addNoteDialog.addNoteType(tempDefinition);
            }
        }
        this.dispose();
    }

    /**
     * The code, or the code with the first number appended that no registered note type uses.
     */
    private static String makeUniqueCode(String code) {
        // Suffixes are added to the base code, not to the previous attempt: if 'gene' and 'gene1'
        // are both taken, the result is 'gene2'. The loop ends at the first code for which
        // getNoteType returns null.
        int i = 1;
        String codeAttempt = code;
        while (DocumentNoteUtilities.getNoteType(codeAttempt) != null) {
            codeAttempt = code + i;
            i++;
        }
        return codeAttempt;
    }

    /**
     * Static access to the dialog's preference node, used by the checkbox listener to store the
     * show-again flag.
     */
    public static Preferences getPreferences(AnnotationDefinitionDialog annotationDefinitionDialog) {
        return annotationDefinitionDialog.PREFERENCES;
    }
}
