package com.nordedex.iseek.gui.annotation;

import com.nordedex.core.annotations.AnnotationTypes;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editable list of the fields of a note type, one row each: name, value type, a button for the
 * field's constraints (or a drop-down's choices) and add and remove buttons. The entries of terms
 * match the rows one for one and in the same order.
 */
public class NewFieldPanel extends JPanel {
    /**
     * A field row being edited. getType returns List.class for drop-downs. getFieldCode returns null
     * when no code is stored yet.
     */
    public interface Term {
        String getName();

        String getFieldCode();

        Class getType();

        void setConstraints(Constraint[] pConstraints);

        Constraint[] getConstraints();

        void setChoices(String[] choices);

        String[] getChoices();
    }

    /**
     * The rows' terms in display order; entry i belongs to row i.
     */
    public List terms = new ArrayList();
    private AnnotationDefinitionDialog dialog;
    /**
     * Shared by every row's remove button, so the last row cannot be removed: a note type needs a
     * field.
     */
    private AbstractAction removeAction = new AbstractAction() {
        public final void actionPerformed(ActionEvent event) {
        }
    };

    /**
     * A field row's values; the name and type are read from the row's widgets.
     */
    class DefaultTerm implements Term {
        public JTextField nameField = new JTextField(20);
        public JComboBox typeBox = new JComboBox(AnnotationTypes.getTypeNames());
        public JButton btnEdit = new JButton();
        private String fieldCode;
        private Constraint[] constraints;
        private String[] choices;

        public String getName() {
            return nameField.getText();
        }

        public String getFieldCode() {
            return fieldCode;
        }

        public Class getType() {
            return AnnotationTypes.getTypeClass(typeBox.getSelectedIndex());
        }

        public void setConstraints(Constraint[] pConstraints) {
            constraints = pConstraints;
        }

        public Constraint[] getConstraints() {
            return constraints;
        }

        public void setChoices(String[] choices) {
            this.choices = choices;
        }

        public String[] getChoices() {
            return choices;
        }

        /**
         * Drop-downs edit their choices, True/False fields have no constraints to edit.
         */
        void updateEditButton() {
            btnEdit.setText(getType() == List.class ? "Edit choices" : "Edit constraints");
            btnEdit.setEnabled(getType() != Boolean.class);
        }
    }

    /**
     * The row of one term.
     */
    class TermPanel extends JPanel {
        public final NewFieldPanel fieldPanel = NewFieldPanel.this;

        TermPanel(final DefaultTerm term) {
            super(new GridBagLayout());
            term.updateEditButton();
            term.typeBox.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    // constraints hold values of the old type, so they go with it
                    term.setConstraints(null);
                    term.updateEditButton();
                }
            });
            JButton btnAdd = new JButton(NewConstraintsPanel.getAddIcon());
            btnAdd.setOpaque(false);
            btnAdd.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    NewFieldPanel.addTerm(fieldPanel, terms.indexOf(term) + 1, new DefaultTerm());
                }
            });
            JButton btnRemove = new JButton(removeAction);
            btnRemove.setIcon(NewConstraintsPanel.getRemoveIcon());
            btnRemove.setOpaque(false);
            btnRemove.addActionListener(new ActionListener() {
                /**
                 * Takes this row's term out of the field panel that owns the row.
                 */
                public final void actionPerformed(ActionEvent e) {
                    NewFieldPanel.removeTerm(fieldPanel, term);
                }
            });
            term.btnEdit.setOpaque(false);
            term.btnEdit.addActionListener(new ActionListener() {
                /**
                 * Hands this row's term to the owning field panel's edit handling.
                 */
                public final void actionPerformed(ActionEvent e) {
                    NewFieldPanel.editTerm(fieldPanel, term);
                }
            });
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.insets = new Insets(3, 3, 3, 3);
            add(term.nameField, c);
            c.weightx = 0;
            add(term.typeBox, c);
            add(term.btnEdit, c);
            c.fill = GridBagConstraints.BOTH;
            add(btnAdd, c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(btnRemove, c);
            setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray));
        }

        /**
         * Rows keep their own height; BoxLayout would otherwise share the spare height out.
         */
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /**
     * Create mode: a single blank Text field.
     */
    public NewFieldPanel(AnnotationDefinitionDialog dialog) {
        this.dialog = dialog;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addTerm(this, 0, new DefaultTerm());
    }

    /**
     * Edit mode: one row per field of noteType, keeping each field's code, constraints and
     * drop-down choices.
     */
    public NewFieldPanel(AnnotationDefinitionDialog dialog, DocumentNoteType noteType) {
        this.dialog = dialog;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        for (DocumentNoteField field : noteType.getFields()) {
            DefaultTerm term = new DefaultTerm();
            term.nameField.setText(field.getName());
            term.fieldCode = field.getCode();
            if (field.isEnumeratedField()) {
                term.typeBox.setSelectedItem(AnnotationTypes.getTypeName(List.class));
                term.choices = field.getEnumerationValues();
            } else {
                term.typeBox.setSelectedItem(AnnotationTypes.getTypeName(field.getValueType()));
                List<Constraint> constraints = field.getConstraints();
                term.constraints = constraints.isEmpty() ? null : constraints.toArray(new Constraint[0]);
            }
            addTerm(this, terms.size(), term);
        }
    }

    /**
     * The column headings, to sit above the scrolled rows.
     */
    public JPanel getFooterPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.white);
        Font font = getFont();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(3, 8, 3, 3);
        JLabel lblName = new JLabel("Field Name");
        lblName.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        panel.add(lblName, c);
        c.weightx = 0;
        JLabel lblType = new JLabel("Field Type");
        lblType.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        panel.add(lblType, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(Box.createHorizontalStrut(new JButton("Edit constraints").getPreferredSize().width
                + 2 * new JButton(NewConstraintsPanel.getAddIcon()).getPreferredSize().width), c);
        return panel;
    }

    public static void addTerm(NewFieldPanel fieldPanel, int index, DefaultTerm term) {
        fieldPanel.terms.add(index, term);
        fieldPanel.add(fieldPanel.new TermPanel(term), index);
        fieldPanel.removeAction.setEnabled(fieldPanel.terms.size() > 1);
        fieldPanel.revalidate();
        fieldPanel.repaint();
    }

    public static void removeTerm(NewFieldPanel fieldPanel, DefaultTerm term) {
        int index = fieldPanel.terms.indexOf(term);
        if (index < 0 || fieldPanel.terms.size() == 1) {
            return;
        }
        fieldPanel.terms.remove(index);
        fieldPanel.remove(index);
        fieldPanel.removeAction.setEnabled(fieldPanel.terms.size() > 1);
        fieldPanel.revalidate();
        fieldPanel.repaint();
    }

    /**
     * Opens the modal constraints (or choices) dialog for the term; it updates the term on OK.
     */
    public static void editTerm(NewFieldPanel fieldPanel, DefaultTerm term) {
        new NewConstraintDialog(fieldPanel.dialog, term);
    }
}
