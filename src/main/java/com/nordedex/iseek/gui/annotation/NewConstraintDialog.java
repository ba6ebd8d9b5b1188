/*
 * Modal dialog that edits the constraints of one NewFieldPanel.Term through a NewConstraintsPanel,
 * or its choices if it is a drop-down field. The constructor makes the dialog visible, so it
 * blocks until OK or Cancel disposes it. On OK, actionPerformed reads the panel's active rows and
 * writes the results straight back into the shared term. For List-typed terms the row values
 * become the choices; otherwise each non-empty row becomes a Constraint with an operand typed by
 * toOperand.
 */
package com.nordedex.iseek.gui.annotation;

import com.nordedex.core.annotations.AnnotationTypes;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * this class create a constraint dialog that use NewConstraintsPanel to create multiple constraints for a field.
 */
public class NewConstraintDialog extends JDialog implements ActionListener {
    /**
     * Shared with the caller; OK changes its choices and constraints in place, while Cancel leaves
     * it untouched.
     */
    private NewFieldPanel.Term term;
    private JButton btnOK;
    private JButton btnCancel;
    private NewConstraintsPanel newConstraintsPanel;

    /**
     * Constructor
     * @param owner the parent dialog
     * @param term the term to modify
     */
    public NewConstraintDialog(JDialog owner, NewFieldPanel.Term term) {
        super(owner);
        this.term = term;
        Class dataType = term.getType();
        Dimension dm = Toolkit.getDefaultToolkit().getScreenSize();
        this.setSize(650, 400);
        this.setLocation((int) (dm.getWidth() - 650) / 2, (int) (dm.getHeight() - 400) / 2);
        this.setTitle("Constraints for " + AnnotationTypes.getTypeName(dataType));
        this.setModal(true);
        JPanel thisPanel = new JPanel(new BorderLayout());
        thisPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        btnOK = new JButton("OK");
        btnOK.setOpaque(false);
        btnOK.addActionListener(this);
        btnCancel = new JButton("Cancel");
        btnCancel.setOpaque(false);
        btnCancel.addActionListener(this);
        newConstraintsPanel = new NewConstraintsPanel(term);
        thisPanel.add(newConstraintsPanel, BorderLayout.CENTER);
        JPanel btPnl = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btPnl.add(btnOK);
        btPnl.add(btnCancel);
        thisPanel.add(btPnl, BorderLayout.SOUTH);
        this.getContentPane().add(thisPanel, BorderLayout.CENTER);
        this.getRootPane().setDefaultButton(btnOK);
        // Must stay the last step: because the dialog is modal, this call does not return until
        // the dialog is closed.
        this.setVisible(true);
    }

    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnOK) {
            List terms = newConstraintsPanel.getActiveTerms();
            List additionalConstraints = new ArrayList();
            // Choices keep row positions, so index i of the array matches row i of the active
            // terms.
            String[] choices = null;
            if (this.term.getType() == List.class) {
                choices = new String[terms.size()];
            }
            for (int i = 0; i < terms.size(); i++) {
                NewConstraintsPanel.Term constraintTerm = (NewConstraintsPanel.Term) terms.get(i);
                Condition condition = constraintTerm.getCondition();
                Object value = constraintTerm.getValue();
                // Rows with an empty value are skipped and add no constraint.
                if (!value.equals("")) {
                    if (this.term.getType() == List.class) {
                        choices[i] = (String) value;
                    } else {
                        try {
                            additionalConstraints.add(Constraint.createConstraint(this.term.getType(), condition, toOperand(this.term.getType(), condition, value)));
                        } catch (Exception e1) {
                            GuiUtils.showMessage(this, "Please check your input: \n" + e1.getMessage(), "Invalid input", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                }
            }

            if (this.term.getType() == List.class) {
                if (NewConstraintDialog.hasEmptyValue(choices)) {
                    int keep = JOptionPane.showConfirmDialog(this, "Are you sure you want to create an empty value?", "Empty Value", JOptionPane.YES_NO_OPTION);
                    if (keep == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                if (hasDuplicates(choices)) {
                    int keep = JOptionPane.showConfirmDialog(this, "Duplicate values will be ignored.\nAre you sure you want to do this?", "Duplicate Values Found", JOptionPane.YES_NO_OPTION);
                    if (keep == JOptionPane.NO_OPTION) {
                        return;
                    }
                    // Duplicates are dropped through a HashSet, so the order of the remaining
                    // choices is not kept.
                    choices = removeDuplicates(choices);
                }
                this.term.setChoices(choices);
            }

            // List-typed terms never add to additionalConstraints, so saving choices always clears
            // their constraints; a non-list term with no usable rows is also cleared to null.
            if (terms.size() == 0 || additionalConstraints.size() == 0) {
                term.setConstraints(null);
            } else {
                term.setConstraints((Constraint[]) additionalConstraints.toArray(new Constraint[0]));
            }
        } else if (e.getSource() == btnCancel) {
            // user pressed cancel
        } else {
            // not one of the buttons on the panel
            return;
        }
        this.dispose();
    }

    /**
     * The typed operand of a constraint from the row's value: a whole number for length conditions
     * and Integer fields, a decimal for Double fields, the Date for date fields, else the text.
     * Text that is no number throws NumberFormatException.
     */
    private static Object toOperand(Class type, Condition condition, Object value) {
        // Example: for an Integer field ' 42 ' gives Integer 42; for a Float field '2.5' gives a
        // Double, not a Float; a String field with a length condition turns '10' into Integer 10,
        // while other String conditions get back the original, untrimmed value. Values that are
        // not Strings, such as dates, are returned unchanged.
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (condition == Condition.STRING_LENGTH_GREATER_THAN || condition == Condition.STRING_LENGTH_LESS_THAN || type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == Double.class || type == Float.class) {
                return Double.valueOf(text);
            }
        }
        return value;
    }

    private String[] removeDuplicates(String[] pArray) {
        Set set = toSet(pArray);
        return (String[]) set.toArray(new String[0]);
    }

    /**
     * Used for both the duplicate test and removal; equality is exact, so case and surrounding
     * spaces keep choices apart.
     */
    private static Set toSet(String[] pArray) {
        List list = Arrays.asList(pArray);
        return new HashSet(list);
    }

    /**
     * True when the set is smaller than the array: three choices with two alike give a set of two.
     */
    private boolean hasDuplicates(String[] pArray) {
        Set set = toSet(pArray);
        if (set.size() != pArray.length) {
            return true;
        }
        return false;
    }

    /**
     * A null array counts as having no empty value; entries are trimmed, so a choice made only of
     * spaces counts as empty.
     */
    private static boolean hasEmptyValue(Object[] vals) {
        if (vals != null) {
            for (int i = 0; i < vals.length; i++) {
                if (((String) vals[i]).trim().equals("")) {
                    return true;
                }
            }

        }
        return false;
    }

}
