/*
 * Builds an editable list of constraint rows for one field. Each row pairs a condition chooser
 * with a value input (a text field or a date button, picked by the field's type) and has buttons
 * to insert an empty row after it or delete it. The constructor creates the first rows from the
 * field's list choices or stored constraints. Every later insert or delete goes through addTermAt
 * and removeTerm, which keep the terms list and the components of mainPanel at matching indices.
 * Deleting the last row leaves it in place, disabled, and getActiveTerms reports no terms while it
 * is in that state.
 */
package com.nordedex.iseek.gui.annotation;

import com.nordedex.core.annotations.ConditionCollection;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.iseek.gui.DateButton;
import com.nordedex.iseek.gui.RestrictedTextFieldDocuments;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;

/**
 * The type is set only in the constructor, and every row built afterwards reads it to choose its
 * widgets and input filter, so all rows of one panel share one layout.
 */
public class NewConstraintsPanel extends JPanel{
    /**
     * Rows in display order. Element i describes the component at index i of mainPanel, and
     * removeTerm relies on that when it removes both by one index. It holds DefaultTerm objects
     * only, as the casts elsewhere assume.
     */
    private List terms;
    /**
     * Both icons are static, so they are loaded once when the class is initialised and shared by
     * every panel through getAddIcon and getRemoveIcon.
     */
    private static Icon plusIcon = GuiUtils.getIcon("plus").getIcon(12);
    private static Icon minusIcon = GuiUtils.getIcon("minus").getIcon(12);
    /**
     * Vertical stack of row panels, one per element of terms, placed at the top of the scrolled
     * area.
     */
    private JPanel mainPanel;
    /**
     * Compared by identity against Integer, Double, Float, String, List and Date. Any other class
     * gets a condition box and an unfiltered text field.
     */
    private Class type;
    /**
     * Every remove button is built from this action, so enabling or disabling it changes all of
     * them at once. Its own handler does nothing; the deletion is done by the listener added to
     * each button.
     */
    public AbstractAction removeAction = new AbstractAction() {
        public final void actionPerformed(ActionEvent event) {
        }
    };

    /**
     * What callers read from a row: the chosen condition and its operand.
     */
    public interface Term {
        /**
         * Returns either a Date or a String, depending on the panel's type; see the row
         * implementations.
         */
        public Object getValue();

        /**
         * Resolved from the name currently selected in the row's condition box.
         */
        public Condition getCondition();
    }

    /**
     * A single constraint row: the condition chooser, the value field and the date button.
     * Only one of the value field and the date button is shown, depending on the type.
     */
    abstract class DefaultTerm implements Term {
        /**
         * The options come from ConditionCollection for the panel's type. All three widgets stay
         * null until the row's panel initializer creates them.
         */
        public JComboBox conditionBox;
        /**
         * For Integer, Double and Float its Document is replaced by a restricted one. For String
         * it is replaced whenever the condition changes.
         */
        public JTextField valueField = null;
        /**
         * Created for every row but laid out only for Date fields.
         */
        public DateButton dateButton = null;
        /**
         * False only for the placeholder row that is left when no constraint is set.
         * getActiveTerms checks this flag on the first row.
         */
        public boolean enabled = true;

        /**
         * Writes a stored constraint into the row; the row's widgets must already exist.
         */
        public abstract void setConstraint(Constraint constraint);

        /**
         * Puts text straight into the value field; the string branch of addTermAt uses it to fill
         * list choices.
         */
        public abstract void setValue(String string);
    }

    /**
     * Builds the header, the scrolled row area and the first rows. The data source is chosen in
     * this order: list choices, then stored constraints, then a single empty row.
     */
    public NewConstraintsPanel(NewFieldPanel.Term t) {
        this.type = t.getType();
        this.terms = new ArrayList();
        this.mainPanel = new JPanel();
        // Rows are stacked top to bottom in the order of the terms list.
        this.mainPanel.setLayout(new javax.swing.BoxLayout(this.mainPanel, javax.swing.BoxLayout.Y_AXIS));
        this.mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.mainPanel.setBackground(Color.white);
        this.setLayout(new BorderLayout());
        // The panel's own font is the base for the bold header labels, keeping its name and size.
        Font font = this.getFont();

        // Row used only by the measuring panel below. It is never put in terms, so getActiveTerms
        // never returns it.
        DefaultTerm first = new DefaultTerm(){
            public final Condition getCondition() {
                // The combo holds condition names, not Condition objects, so each read looks the
                // condition up again by name.
                return ConditionCollection.getCondition((String) this.conditionBox.getSelectedItem());
            }

            public final Object getValue() {
                // Date rows report the chosen Date, or an empty string when none is chosen, so
                // callers must handle both types.
                if (NewConstraintsPanel.this.type == Date.class) {
                    java.util.Date date = this.dateButton.date;
                    if (null == date) {
                        return "";
                    }
                    return date;
                }
                // Every other type, List and the numeric types included, returns the raw field
                // text, so numbers arrive as a String.
                return this.valueField.getText();
            }

            public final void setConstraint(Constraint constraint) {
                // The condition is selected before the operand is written. For String fields the
                // selection fires the combo's listener, which installs the matching document
                // before the text goes in.
                this.conditionBox.setSelectedItem(constraint.getCondition().name);
                if (NewConstraintsPanel.this.type == Date.class) {
                    // The operand must be a Date here; any other class makes this cast throw
                    // ClassCastException.
                    this.dateButton.setDate((Date) constraint.getOperand());
                } else {
                    // String concatenation turns any operand into text; a null operand becomes the
                    // text "null".
                    this.valueField.setText(constraint.getOperand() + "");
                }
            }

            public final void setValue(String string) {
                this.valueField.setText(string);
            }
        };

        // only used to size the header struts to the row buttons
        var panel = new JPanel() {
            // Public, and var keeps the anonymous type, so the header code below can read these
            // two buttons' preferred widths.
            public JButton btnAdd;
            public JButton btnRemove;

            {
                DefaultTerm defaultTerm = first;
                // The widgets are assigned to the term inside the panel's initializer, so they
                // exist before the layout code below adds them.
                defaultTerm.conditionBox = new JComboBox(ConditionCollection.getConditionNames(type));
                defaultTerm.valueField = new JTextField(20);
                defaultTerm.dateButton = new DateButton(false);
                if (NewConstraintsPanel.this.type == Integer.class) {
                    // Integer fields get the integer-only document. Double and Float share the
                    // double-only one.
                    defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createIntegerOnlyDocument());
                } else if (NewConstraintsPanel.this.type == Double.class) {
                    defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                } else if (NewConstraintsPanel.this.type == Float.class) {
                    defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                } else if (NewConstraintsPanel.this.type == String.class) {
                    // the third and fourth conditions take an integer, the others free text
                    defaultTerm.conditionBox.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent actionEvent) {
                            String string;
                            JTextField jTextField;
                            Document document;
                            // getSelectedIndex is zero-based, so 2 and 3 are the entries meant
                            // above. Any other choice, including no selection (-1), restores an
                            // unfiltered DefaultStyledDocument.
                            if (first.conditionBox.getSelectedIndex() != 2 && first.conditionBox.getSelectedIndex() != 3) {
                                string = first.valueField.getText();
                                jTextField = first.valueField;
                                document = new DefaultStyledDocument();
                            } else {
                                string = first.valueField.getText();
                                jTextField = first.valueField;
                                document = RestrictedTextFieldDocuments.createIntegerOnlyDocument();
                            }
                            // A newly created document starts empty, so the old text is read first
                            // and written back after the swap.
                            jTextField.setDocument(document);
                            first.valueField.setText(string);
                        }
                    });
                }
                // No grid positions are set, so cells fill left to right in the order they are
                // added.
                this.setLayout(new GridBagLayout());
                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.weightx = 1;
                gridBagConstraints.weighty = 0;
                gridBagConstraints.insets = new Insets(3, 3, 3, 3);
                // List rows show a prompt label in place of the condition box. Date rows use the
                // date button in place of the text field.
                if (NewConstraintsPanel.this.type == List.class) {
                    this.add(new JLabel("Enter a list item"), gridBagConstraints);
                    this.add(defaultTerm.valueField, gridBagConstraints);
                } else {
                    if (NewConstraintsPanel.this.type == Date.class) {
                        this.add(defaultTerm.conditionBox, gridBagConstraints);
                        this.add(defaultTerm.dateButton, gridBagConstraints);
                    } else {
                        this.add(defaultTerm.conditionBox, gridBagConstraints);
                        this.add(defaultTerm.valueField, gridBagConstraints);
                    }
                }
                this.btnAdd = new JButton(NewConstraintsPanel.getAddIcon());
                this.btnAdd.setOpaque(false);
                this.btnAdd.addActionListener(new ActionListener() {
                    public final void actionPerformed(ActionEvent actionEvent) {
                        NewConstraintsPanel.addTermFor(NewConstraintsPanel.this,NewConstraintsPanel.getTermList(NewConstraintsPanel.this).indexOf(first) + 1, null, null);
                    }
                });
                this.btnRemove = new JButton(NewConstraintsPanel.this.removeAction);
                this.btnRemove.setOpaque(false);
                this.btnRemove.addActionListener(new ActionListener() {
                    public final void actionPerformed(ActionEvent actionEvent) {
                        NewConstraintsPanel.removeTermFor(NewConstraintsPanel.this,first);
                    }
                });
                this.btnRemove.setIcon(NewConstraintsPanel.getRemoveIcon());
                // The buttons take no extra width, so any spare width goes to the two weighted
                // columns. REMAINDER closes the grid row after the remove button.
                gridBagConstraints.weightx = 0;
                this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray));
                this.setOpaque(true);
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                this.add(this.btnAdd, gridBagConstraints);
                gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                this.add(this.btnRemove, gridBagConstraints);
            }
        };

        // The header sits outside the scroll pane, so the column titles stay in place while the
        // rows scroll.
        JPanel panel2 = new JPanel(new GridBagLayout());
        panel2.setBackground(Color.white);

        JLabel label = new JLabel("  Constraint type");
        label.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        label.setOpaque(false);

        JLabel label2 = new JLabel("       Constraint value");
        label2.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        label2.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(label, gridBagConstraints);
        panel2.add(label2, gridBagConstraints);
        gridBagConstraints.weightx = 0;
        // The struts are as wide as the measured add and remove buttons and are placed after the
        // two titles, over the rows' button columns.
        panel2.add(Box.createHorizontalStrut((int) panel.btnAdd.getPreferredSize().getWidth()));
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panel2.add(Box.createHorizontalStrut((int) panel.btnRemove.getPreferredSize().getWidth()));
        // The header's border has no bottom edge and the scroll pane's border has no top edge, so
        // together they draw one frame.
        panel2.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, new Color(150, 150, 200)));
        this.add(panel2, BorderLayout.NORTH);
        // Horizontal scrolling is off, and a vertical bar appears only when the rows overflow.
        // Rows keep their own height at the top; the space below them stays empty.
        JPanel rowsPanel = new JPanel(new BorderLayout());
        rowsPanel.add(this.mainPanel, BorderLayout.NORTH);
        rowsPanel.setBackground(Color.white);
        JScrollPane jScrollPane = new JScrollPane(rowsPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(150, 150, 200)));
        this.add(jScrollPane, BorderLayout.CENTER);
        // List fields with choices get one row per choice, filled through addTermAt's string
        // branch. An empty choices array adds no rows. A List field with null choices falls
        // through to the constraint cases.
        if (this.type == List.class && t.getChoices() != null) {
            int i = 0;
            for (String string : t.getChoices()) {
                this.addTermAt(i, null, string);
                ++i;
            }
        } else if (null == t.getConstraints()) {
            // Trace with no stored constraints. The first call finds terms empty and adds a
            // disabled placeholder. The second finds one disabled row and only re-enables it. The
            // result is one editable empty row with the remove action on.
            this.addTermAt(0, null, null);
            this.addTermAt(0, null, null);
        } else if (t.getConstraints().length == 0) {
            // An empty constraints array is handled exactly like a null one.
            this.addTermAt(0, null, null);
            this.addTermAt(0, null, null);
        } else {
            int i = 0;
            // Index i is always the next free slot, so the rows keep the array's order.
            for (Constraint constraint : t.getConstraints()) {
                this.addTermAt(i, constraint, null);
                ++i;
            }
        }
    }

    /**
     * Returns an empty list while the first row is the disabled placeholder. Otherwise it returns
     * the panel's own terms list, not a copy, so callers see later edits. At least one row must
     * exist, since get(0) on an empty list throws IndexOutOfBoundsException.
     */
    public final List getActiveTerms() {
        if (!((DefaultTerm)this.terms.get(0)).enabled) {
            return new ArrayList();
        }
        return this.terms;
    }

    /**
     * The branch depends on which arguments are null. Both null adds an empty row, with the
     * placeholder handling below. A constraint alone adds a row filled from it. A string alone
     * adds a row holding that text. If both are non-null, nothing is added. Each new row goes into
     * terms and mainPanel at the same index.
     */
    private void addTermAt(final int index, Constraint constraint, String string) {
        final DefaultTerm defaultTerm;
        if (null == constraint && null == string) {
            // This term is built before the checks below decide whether it is used. In the
            // re-enable case it is dropped.
            defaultTerm = new DefaultTerm(){
                public final Condition getCondition() {
                    return ConditionCollection.getCondition((String) this.conditionBox.getSelectedItem());
                }

                public final Object getValue() {
                    if (NewConstraintsPanel.this.type == Date.class) {
                        java.util.Date date = this.dateButton.date;
                        if (null == date) {
                            return "";
                        }
                        return date;
                    }
                    return this.valueField.getText();
                }

                public final void setConstraint(Constraint constraint) {
                    this.conditionBox.setSelectedItem(constraint.getCondition().name);
                    if (NewConstraintsPanel.this.type == Date.class) {
                        this.dateButton.setDate((Date) constraint.getOperand());
                    } else {
                        this.valueField.setText(constraint.getOperand() + "");
                    }
                }

                public final void setValue(String string) {
                    this.valueField.setText(string);
                }
            };
            // terms is empty only before the first row is ever added, because removeTerm never
            // removes the last row.
            if (this.terms.size() == 0) {
                // with no constraints yet, a single disabled row is shown
                this.removeAction.setEnabled(false);
                this.terms.add(index, defaultTerm);
                this.mainPanel.add(new JPanel() {
                    public JButton btnAdd;
                    public JButton btnRemove;

                    {
                        // The same widget setup as the constructor's measuring row: the combo,
                        // text field and date button are all created, whatever the type.
                        defaultTerm.conditionBox = new JComboBox(ConditionCollection.getConditionNames(type));
                        defaultTerm.valueField = new JTextField(20);
                        defaultTerm.dateButton = new DateButton(false);
                        if (NewConstraintsPanel.this.type == Integer.class) {
                            defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createIntegerOnlyDocument());
                        } else if (NewConstraintsPanel.this.type == Double.class) {
                            defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                        } else if (NewConstraintsPanel.this.type == Float.class) {
                            defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                        } else if (NewConstraintsPanel.this.type == String.class) {
                            // The listener is attached only for String fields, so only their
                            // documents change with the selected condition.
                            defaultTerm.conditionBox.addActionListener(new ActionListener() {
                                public final void actionPerformed(ActionEvent actionEvent) {
                                    String string;
                                    JTextField jTextField;
                                    Document document;
                                    if (defaultTerm.conditionBox.getSelectedIndex() != 2 && defaultTerm.conditionBox.getSelectedIndex() != 3) {
                                        string = defaultTerm.valueField.getText();
                                        jTextField = defaultTerm.valueField;
                                        document = new DefaultStyledDocument();
                                    } else {
                                        string = defaultTerm.valueField.getText();
                                        jTextField = defaultTerm.valueField;
                                        document = RestrictedTextFieldDocuments.createIntegerOnlyDocument();
                                    }
                                    jTextField.setDocument(document);
                                    defaultTerm.valueField.setText(string);
                                }
                            });
                        }
                        this.setLayout(new GridBagLayout());
                        GridBagConstraints gridBagConstraints = new GridBagConstraints();
                        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                        gridBagConstraints.weightx = 1;
                        gridBagConstraints.weighty = 0;
                        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
                        // Same layout rule as every row: the label replaces the condition box for
                        // List, and the date button replaces the text field for Date.
                        if (NewConstraintsPanel.this.type == List.class) {
                            this.add(new JLabel("Enter a list item"), gridBagConstraints);
                            this.add(defaultTerm.valueField, gridBagConstraints);
                        } else {
                            if (NewConstraintsPanel.this.type == Date.class) {
                                this.add(defaultTerm.conditionBox, gridBagConstraints);
                                this.add(defaultTerm.dateButton, gridBagConstraints);
                            } else {
                                this.add(defaultTerm.conditionBox, gridBagConstraints);
                                this.add(defaultTerm.valueField, gridBagConstraints);
                            }
                        }
                        this.btnAdd = new JButton(NewConstraintsPanel.getAddIcon());
                        this.btnAdd.setOpaque(false);
                        this.btnAdd.addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent actionEvent) {
                                // indexOf runs at click time, so the new row lands right after
                                // this one even if rows above it were added or removed since.
                                NewConstraintsPanel.addTermFor(NewConstraintsPanel.this,NewConstraintsPanel.getTermList(NewConstraintsPanel.this).indexOf(defaultTerm) + 1, null, null);
                            }
                        });
                        // Because this button is created from removeAction, it follows the enabled
                        // state set just above.
                        this.btnRemove = new JButton(NewConstraintsPanel.this.removeAction);
                        this.btnRemove.setOpaque(false);
                        this.btnRemove.addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent actionEvent) {
                                // Passes the term object, not an index, so the deletion still
                                // targets this row after other rows shift.
                                NewConstraintsPanel.removeTermFor(NewConstraintsPanel.this,defaultTerm);
                            }
                        });
                        this.btnRemove.setIcon(NewConstraintsPanel.getRemoveIcon());
                        gridBagConstraints.weightx = 0;
                        this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray));
                        this.setOpaque(true);
                        gridBagConstraints.fill = GridBagConstraints.BOTH;
                        this.add(this.btnAdd, gridBagConstraints);
                        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                        this.add(this.btnRemove, gridBagConstraints);
                    }
                }, index);
                // Must come after the row panel is built, because disableFirstTerm reads the
                // widgets that the panel's initializer creates.
                this.disableFirstTerm();
            } else if (this.terms.size() == 1 && !((DefaultTerm)this.terms.get(0)).enabled) {
                // the disabled placeholder row becomes the first real row
                this.removeAction.setEnabled(true);
                // No row is added: the index and the new term are ignored, and the one existing
                // row becomes editable. Example: with rows A and B, delete A and then B, so B is
                // disabled. Clicking add on B calls addTermAt(1, null, null), which ends here and
                // re-enables B.
                this.enableFirstTerm();
            } else {
                // Ordinary insert. The index comes from an add button (row position plus one) or
                // from the constructor's defaults.
                this.terms.add(index, defaultTerm);
                this.mainPanel.add(new JPanel() {
                    public JButton btnAdd;
                    public JButton btnRemove;

                    {
                        defaultTerm.conditionBox = new JComboBox(ConditionCollection.getConditionNames(type));
                        defaultTerm.valueField = new JTextField(20);
                        defaultTerm.dateButton = new DateButton(false);
                        // Numeric filters are installed once, at creation. Unlike String rows,
                        // their documents never change afterwards.
                        if (NewConstraintsPanel.this.type == Integer.class) {
                            defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createIntegerOnlyDocument());
                        } else if (NewConstraintsPanel.this.type == Double.class) {
                            defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                        } else if (NewConstraintsPanel.this.type == Float.class) {
                            defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                        } else if (NewConstraintsPanel.this.type == String.class) {
                            defaultTerm.conditionBox.addActionListener(new ActionListener() {
                                public final void actionPerformed(ActionEvent actionEvent) {
                                    String string;
                                    JTextField jTextField;
                                    Document document;
                                    // The same index test as the other rows. The combo's entries
                                    // come from ConditionCollection for the String type.
                                    if (defaultTerm.conditionBox.getSelectedIndex() != 2 && defaultTerm.conditionBox.getSelectedIndex() != 3) {
                                        string = defaultTerm.valueField.getText();
                                        jTextField = defaultTerm.valueField;
                                        document = new DefaultStyledDocument();
                                    } else {
                                        string = defaultTerm.valueField.getText();
                                        jTextField = defaultTerm.valueField;
                                        document = RestrictedTextFieldDocuments.createIntegerOnlyDocument();
                                    }
                                    jTextField.setDocument(document);
                                    defaultTerm.valueField.setText(string);
                                }
                            });
                        }
                        this.setLayout(new GridBagLayout());
                        GridBagConstraints gridBagConstraints = new GridBagConstraints();
                        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                        gridBagConstraints.weightx = 1;
                        gridBagConstraints.weighty = 0;
                        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
                        // Grid cells are again added left to right: first column, value column,
                        // add button, remove button.
                        if (NewConstraintsPanel.this.type == List.class) {
                            this.add(new JLabel("Enter a list item"), gridBagConstraints);
                            this.add(defaultTerm.valueField, gridBagConstraints);
                        } else {
                            if (NewConstraintsPanel.this.type == Date.class) {
                                this.add(defaultTerm.conditionBox, gridBagConstraints);
                                this.add(defaultTerm.dateButton, gridBagConstraints);
                            } else {
                                this.add(defaultTerm.conditionBox, gridBagConstraints);
                                this.add(defaultTerm.valueField, gridBagConstraints);
                            }
                        }
                        this.btnAdd = new JButton(NewConstraintsPanel.getAddIcon());
                        this.btnAdd.setOpaque(false);
                        this.btnAdd.addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent actionEvent) {
                                // For the last row, indexOf plus one equals the list size, so the
                                // new row is appended at the bottom.
                                NewConstraintsPanel.addTermFor(NewConstraintsPanel.this,NewConstraintsPanel.getTermList(NewConstraintsPanel.this).indexOf(defaultTerm) + 1, null, null);
                            }
                        });
                        this.btnRemove = new JButton(NewConstraintsPanel.this.removeAction);
                        this.btnRemove.setOpaque(false);
                        this.btnRemove.addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent actionEvent) {
                                NewConstraintsPanel.removeTermFor(NewConstraintsPanel.this,defaultTerm);
                            }
                        });
                        this.btnRemove.setIcon(NewConstraintsPanel.getRemoveIcon());
                        gridBagConstraints.weightx = 0;
                        // Each row has its own light grey outline inside the stack.
                        this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray));
                        this.setOpaque(true);
                        gridBagConstraints.fill = GridBagConstraints.BOTH;
                        this.add(this.btnAdd, gridBagConstraints);
                        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                        this.add(this.btnRemove, gridBagConstraints);
                    }
                }, index);
            }
        } else if (string == null) {
            // Constraint branch: a new row is always inserted. The placeholder checks are skipped
            // and removeAction is left unchanged.
            defaultTerm = new DefaultTerm(){
                public final Condition getCondition() {
                    return ConditionCollection.getCondition((String) this.conditionBox.getSelectedItem());
                }

                public final Object getValue() {
                    if (NewConstraintsPanel.this.type == Date.class) {
                        java.util.Date date = this.dateButton.date;
                        if (null == date) {
                            return "";
                        }
                        return date;
                    }
                    return this.valueField.getText();
                }

                public final void setConstraint(Constraint constraint) {
                    this.conditionBox.setSelectedItem(constraint.getCondition().name);
                    if (NewConstraintsPanel.this.type == Date.class) {
                        this.dateButton.setDate((Date) constraint.getOperand());
                    } else {
                        this.valueField.setText(constraint.getOperand() + "");
                    }
                }

                public final void setValue(String string) {
                    this.valueField.setText(string);
                }
            };
            // Inserted into terms before the panel below is added at the same index, keeping both
            // sequences aligned.
            this.terms.add(index, defaultTerm);
            this.mainPanel.add(new JPanel() {
                public JButton btnAdd;
                public JButton btnRemove;

                {
                    defaultTerm.conditionBox = new JComboBox(ConditionCollection.getConditionNames(type));
                    defaultTerm.valueField = new JTextField(20);
                    defaultTerm.dateButton = new DateButton(false);
                    if (NewConstraintsPanel.this.type == Integer.class) {
                        defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createIntegerOnlyDocument());
                    } else if (NewConstraintsPanel.this.type == Double.class) {
                        defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                    } else if (NewConstraintsPanel.this.type == Float.class) {
                        defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                    } else if (NewConstraintsPanel.this.type == String.class) {
                        // For String fields, the setConstraint call below fires this listener
                        // through the combo selection, before the operand text is written.
                        defaultTerm.conditionBox.addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent actionEvent) {
                                String string;
                                JTextField jTextField;
                                Document document;
                                if (defaultTerm.conditionBox.getSelectedIndex() != 2 && defaultTerm.conditionBox.getSelectedIndex() != 3) {
                                    string = defaultTerm.valueField.getText();
                                    jTextField = defaultTerm.valueField;
                                    document = new DefaultStyledDocument();
                                } else {
                                    string = defaultTerm.valueField.getText();
                                    jTextField = defaultTerm.valueField;
                                    document = RestrictedTextFieldDocuments.createIntegerOnlyDocument();
                                }
                                jTextField.setDocument(document);
                                defaultTerm.valueField.setText(string);
                            }
                        });
                    }
                    this.setLayout(new GridBagLayout());
                    GridBagConstraints gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints.weightx = 1;
                    gridBagConstraints.weighty = 0;
                    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
                    // For List fields the condition box is created but not shown, yet
                    // setConstraint still selects a name in it.
                    if (NewConstraintsPanel.this.type == List.class) {
                        this.add(new JLabel("Enter a list item"), gridBagConstraints);
                        this.add(defaultTerm.valueField, gridBagConstraints);
                    } else {
                        if (NewConstraintsPanel.this.type == Date.class) {
                            this.add(defaultTerm.conditionBox, gridBagConstraints);
                            this.add(defaultTerm.dateButton, gridBagConstraints);
                        } else {
                            this.add(defaultTerm.conditionBox, gridBagConstraints);
                            this.add(defaultTerm.valueField, gridBagConstraints);
                        }
                    }
                    this.btnAdd = new JButton(NewConstraintsPanel.getAddIcon());
                    this.btnAdd.setOpaque(false);
                    this.btnAdd.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent actionEvent) {
                            NewConstraintsPanel.addTermFor(NewConstraintsPanel.this,NewConstraintsPanel.getTermList(NewConstraintsPanel.this).indexOf(defaultTerm) + 1, null, null);
                        }
                    });
                    this.btnRemove = new JButton(NewConstraintsPanel.this.removeAction);
                    this.btnRemove.setOpaque(false);
                    this.btnRemove.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent actionEvent) {
                            NewConstraintsPanel.removeTermFor(NewConstraintsPanel.this,defaultTerm);
                        }
                    });
                    this.btnRemove.setIcon(NewConstraintsPanel.getRemoveIcon());
                    gridBagConstraints.weightx = 0;
                    this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray));
                    this.setOpaque(true);
                    gridBagConstraints.fill = GridBagConstraints.BOTH;
                    this.add(this.btnAdd, gridBagConstraints);
                    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                    this.add(this.btnRemove, gridBagConstraints);
                }
            }, index);
            // Runs only after the row panel exists, because setConstraint writes to conditionBox,
            // dateButton and valueField.
            defaultTerm.setConstraint(constraint);
        } else if (constraint == null) {
            // String branch, reached from the constructor's list choices. Like the constraint
            // branch, it always inserts a row and skips the placeholder handling.
            defaultTerm = new DefaultTerm(){
                public final Condition getCondition() {
                    return ConditionCollection.getCondition((String) this.conditionBox.getSelectedItem());
                }

                public final Object getValue() {
                    if (NewConstraintsPanel.this.type == Date.class) {
                        java.util.Date date = this.dateButton.date;
                        if (null == date) {
                            return "";
                        }
                        return date;
                    }
                    return this.valueField.getText();
                }

                public final void setConstraint(Constraint constraint) {
                    this.conditionBox.setSelectedItem(constraint.getCondition().name);
                    if (NewConstraintsPanel.this.type == Date.class) {
                        this.dateButton.setDate((Date) constraint.getOperand());
                    } else {
                        this.valueField.setText(constraint.getOperand() + "");
                    }
                }

                public final void setValue(String string) {
                    this.valueField.setText(string);
                }
            };
            // Same index in both terms and mainPanel, as in every inserting branch.
            this.terms.add(index, defaultTerm);
            this.mainPanel.add(new JPanel() {
                public JButton btnAdd;
                public JButton btnRemove;

                {
                    defaultTerm.conditionBox = new JComboBox(ConditionCollection.getConditionNames(type));
                    defaultTerm.valueField = new JTextField(20);
                    defaultTerm.dateButton = new DateButton(false);
                    if (NewConstraintsPanel.this.type == Integer.class) {
                        defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createIntegerOnlyDocument());
                    } else if (NewConstraintsPanel.this.type == Double.class) {
                        defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                    } else if (NewConstraintsPanel.this.type == Float.class) {
                        defaultTerm.valueField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
                    } else if (NewConstraintsPanel.this.type == String.class) {
                        // The listener is attached before any text is set, so later condition
                        // changes keep the typed value while swapping the filter.
                        defaultTerm.conditionBox.addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent actionEvent) {
                                String string;
                                JTextField jTextField;
                                Document document;
                                if (defaultTerm.conditionBox.getSelectedIndex() != 2 && defaultTerm.conditionBox.getSelectedIndex() != 3) {
                                    string = defaultTerm.valueField.getText();
                                    jTextField = defaultTerm.valueField;
                                    document = new DefaultStyledDocument();
                                } else {
                                    string = defaultTerm.valueField.getText();
                                    jTextField = defaultTerm.valueField;
                                    document = RestrictedTextFieldDocuments.createIntegerOnlyDocument();
                                }
                                jTextField.setDocument(document);
                                defaultTerm.valueField.setText(string);
                            }
                        });
                    }
                    this.setLayout(new GridBagLayout());
                    GridBagConstraints gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints.weightx = 1;
                    gridBagConstraints.weighty = 0;
                    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
                    // The List case shown here is the one the constructor uses for choices: a
                    // prompt label followed by the text field.
                    if (NewConstraintsPanel.this.type == List.class) {
                        this.add(new JLabel("Enter a list item"), gridBagConstraints);
                        this.add(defaultTerm.valueField, gridBagConstraints);
                    } else {
                        if (NewConstraintsPanel.this.type == Date.class) {
                            this.add(defaultTerm.conditionBox, gridBagConstraints);
                            this.add(defaultTerm.dateButton, gridBagConstraints);
                        } else {
                            this.add(defaultTerm.conditionBox, gridBagConstraints);
                            this.add(defaultTerm.valueField, gridBagConstraints);
                        }
                    }
                    // A blank row inserted from here goes through the empty-row branch, not this
                    // one.
                    this.btnAdd = new JButton(NewConstraintsPanel.getAddIcon());
                    this.btnAdd.setOpaque(false);
                    this.btnAdd.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent actionEvent) {
                            NewConstraintsPanel.addTermFor(NewConstraintsPanel.this,NewConstraintsPanel.getTermList(NewConstraintsPanel.this).indexOf(defaultTerm) + 1, null, null);
                        }
                    });
                    // As in every row, the button's enabled state follows the shared removeAction.
                    this.btnRemove = new JButton(NewConstraintsPanel.this.removeAction);
                    this.btnRemove.setOpaque(false);
                    this.btnRemove.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent actionEvent) {
                            NewConstraintsPanel.removeTermFor(NewConstraintsPanel.this,defaultTerm);
                        }
                    });
                    this.btnRemove.setIcon(NewConstraintsPanel.getRemoveIcon());
                    gridBagConstraints.weightx = 0;
                    this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray));
                    this.setOpaque(true);
                    gridBagConstraints.fill = GridBagConstraints.BOTH;
                    this.add(this.btnAdd, gridBagConstraints);
                    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                    this.add(this.btnRemove, gridBagConstraints);
                }
            }, index);
            // Written after the row exists. For List rows the text field is the only input shown.
            defaultTerm.setValue(string);
        }
        // Revalidate lays out the changed stack and repaint redraws it. This runs in every branch,
        // including the one where nothing was added.
        this.mainPanel.revalidate();
        this.mainPanel.repaint();
    }

    /**
     * Turns the single placeholder row back into an editable row. It enables all three widgets,
     * the hidden one included, and sets the flag that getActiveTerms reads. With any other row
     * count the assert fails when assertions are on; otherwise it returns without changing
     * anything.
     */
    private void enableFirstTerm() {
        DefaultTerm defaultTerm;
        if (this.terms.size() != 1) {
            assert false : "enable first term when more/less than one term visible";
            return;
        }
        ((DefaultTerm)(defaultTerm = (DefaultTerm)this.terms.get(0))).conditionBox.setEnabled(true);
        defaultTerm.valueField.setEnabled(true);
        defaultTerm.dateButton.setEnabled(true);
        defaultTerm.enabled = true;
    }

    /**
     * Reverse of enableFirstTerm: the one row stays visible but cannot be edited, and
     * getActiveTerms then reports no terms. It needs exactly one row, under the same
     * assert-and-return rule.
     */
    private void disableFirstTerm() {
        DefaultTerm defaultTerm;
        if (this.terms.size() != 1) {
            assert false : "disable first term when more/less than one term visible";
            return;
        }
        ((DefaultTerm)(defaultTerm = (DefaultTerm)this.terms.get(0))).conditionBox.setEnabled(false);
        defaultTerm.valueField.setEnabled(false);
        defaultTerm.dateButton.setEnabled(false);
        defaultTerm.enabled = false;
    }

    /**
     * Deletes a row from terms and from mainPanel at the same index. The last remaining row is
     * never deleted: it is disabled as a placeholder and the shared remove action is switched off.
     * When more than one row exists, the term must be in the list.
     */
    private void removeTerm(DefaultTerm defaultTerm) {
        int index = this.terms.indexOf(defaultTerm);
        // Example: with rows A and B, removing A leaves only B, and removing B afterwards only
        // disables it.
        if (this.terms.size() == 1) {
            this.removeAction.setEnabled(false);
            this.disableFirstTerm();
        } else {
            // One index serves both removals, which holds because addTermAt always inserts into
            // both at the same position.
            this.terms.remove(index);
            this.mainPanel.remove(index);
        }
        this.mainPanel.revalidate();
        this.mainPanel.repaint();
    }

    /**
     * Static accessors that the row listeners call with the owning panel.
     */
    public static Class getType(NewConstraintsPanel constraintsPanel) {
        return constraintsPanel.type;
    }

    public static Icon getAddIcon() {
        return plusIcon;
    }

    /**
     * Returns the live list, so changing it changes the panel's rows.
     */
    public static List getTermList(NewConstraintsPanel constraintsPanel) {
        return constraintsPanel.terms;
    }

    /**
     * Static entry point that the add buttons use to reach the private addTermAt.
     */
    public static void addTermFor(NewConstraintsPanel constraintsPanel, int i, Constraint constraint, String string) {
        constraintsPanel.addTermAt(i, constraint, string);
    }

    /**
     * Static entry point that the remove buttons use to reach the private removeTerm.
     */
    public static void removeTermFor(NewConstraintsPanel constraintsPanel, DefaultTerm defaultTerm) {
        constraintsPanel.removeTerm(defaultTerm);
    }

    public static Icon getRemoveIcon() {
        return minusIcon;
    }

}
