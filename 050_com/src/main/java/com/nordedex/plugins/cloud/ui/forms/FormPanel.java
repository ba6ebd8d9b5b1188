/*
 * A vertical form that stacks FormValues and plain components one per row, or places several side
 * by side between beginRow and endRow. FormValues that have a label or a non-DEFAULT kind are
 * wrapped in a panel with label, field and validation message, and their ValidationState is stored
 * for validateForm. A default button, set before the form joins a window, is installed on the root
 * pane when the form gains a root pane, reinstalled when any FormValue component gains focus, and
 * cleared on removal if it is still the default. Each FormValue component also follows this
 * panel's "focusable" property.
 */
package com.nordedex.plugins.cloud.ui.forms;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.plugins.cloud.ui.LayoutFactory;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class FormPanel extends GPanel {
    /**
     * One entry per wrapped FormValue, in the order added; unlabeled DEFAULT values get none and
     * are never validated.
     */
    private final List<ValidationState> validationStates = new ArrayList<>();

    private JButton defaultButton;

    private final FocusListener defaultButtonFocusListener = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            // When several forms share a root pane, the form whose field was focused last supplies
            // the default button.
            JRootPane rootPane = FormPanel.this.getRootPane();
            if(defaultButton != null && rootPane != null) {
                rootPane.setDefaultButton(defaultButton);
            }
        }
    };

    private final AncestorListener defaultButtonAncestorListener = new AncestorListener() {
        // Remembered so that removal clears the button on the root pane it was installed on.
        private JRootPane ancestorRootPane;
        @Override
        public void ancestorAdded(AncestorEvent event) {
            if(defaultButton != null) {
                ancestorRootPane = defaultButton.getRootPane();
                if(ancestorRootPane != null) {
                    ancestorRootPane.setDefaultButton(defaultButton);
                }
            }
        }
        @Override
        public void ancestorRemoved(AncestorEvent event) {
            // Cleared only if this form's button is still the default, so another form's default
            // button is left alone.
            if(defaultButton != null && ancestorRootPane != null && defaultButton == ancestorRootPane.getDefaultButton()) {
                ancestorRootPane.setDefaultButton(null);
            }
        }
        @Override
        public void ancestorMoved(AncestorEvent event) {
        }
    };

    /**
     * Null while no row is open; otherwise it collects items until endRow lays them out together.
     */
    private List<Object> row = null;

    public FormPanel() {
        super(new MigLayout(LayoutFactory.defaultLc().wrapAfter(1).fillX().hideMode(3)));
        addAncestorListener(defaultButtonAncestorListener);
    }

    private void addComponents(List<Object> components) {
        for (int i = 0; i < components.size(); i++) {
            Object object = components.get(i);
            // Only the first item of a multi-item row gets split(n), so all n items share one
            // cell; e.g. with three items the first gets split(3) and the others split(1).
            int rowSize = components.size() > 1 && i == 0 ? components.size() : 1;
            CC constraints = new CC().split(rowSize);
            Component componentToAdd;
            if(object instanceof FormValue) {
                FormValue<?> formValue = (FormValue<?>) object;
                formValue.getComponent().addFocusListener(defaultButtonFocusListener);
                // Adds one listener per FormValue to this panel's "focusable" property.
                addPropertyChangeListener("focusable", makeComponentFocusableListener(formValue.getComponent()));

                // Unlabeled DEFAULT values are added bare, with no wrapper and no ValidationState.
                if (formValue.getKind() == FormValueKind.DEFAULT && formValue.getLabel() == null) {
                    // For small single-value rows not need a label or error message panel
                    if(formValue.isCentered()) {
                        constraints.alignX("center");
                    }
                    else {
                        constraints.growX();
                    }
                    componentToAdd = formValue.getComponent();
                } else {
                    ValidationState validationState = new ValidationState(formValue, formValue.getKind());
                    validationStates.add(validationState);
                    final GPanel fieldPanel = new GPanel(new MigLayout(new LC().insets("0").fillX().hideMode(3)));
                    final JComponent field = formValue.getComponent();
                    String labelText = formValue.getLabel();
                    if(labelText != null) {
                        GLabel label = new GLabel(labelText);
                        label.setLabelFor(field);
                        fieldPanel.add(label);
                    }
                    CC fieldCc = new CC().newline("4").minWidth("50");
                    if(formValue.isCentered()) {
                        fieldCc.alignX("center");
                    } else {
                        fieldCc.growX();
                    }
                    fieldPanel.add(field, fieldCc);
                    fieldPanel.add(validationState.getMessageLabel(), new CC().newline("4"));
                    // The wrapper follows the field's visibility, so the label and message hide
                    // too, and hideMode(3) collapses the space.
                    field.addComponentListener(new ComponentAdapter() {
                        private void updateVisibility() {
                            fieldPanel.setVisible(field.isVisible());
                        }
                        @Override
                        public void componentShown(ComponentEvent e) {
                            updateVisibility();
                        }
                        @Override
                        public void componentHidden(ComponentEvent e) {
                            updateVisibility();
                        }
                    });
                    componentToAdd = fieldPanel;
                    // Top alignment keeps wrapped fields in one row aligned at their labels when
                    // their heights differ.
                    constraints.growX().alignY("top");
                }
            } else if(object instanceof Component) {
                componentToAdd = (Component)object;
                constraints.growX();
            } else {
                throw new IllegalArgumentException("Unsupported type for " + object + ". Must be a FormValue or Component");
            }
            add(componentToAdd, constraints);
        }
    }

    /**
     * With no row open, the value is laid out at once as a row of its own.
     */
    public void add(FormValue<?> changeable) {
        if (row != null) {
            row.add(changeable);
        }
        else {
            addComponents(List.of(changeable));
        }
    }

    // Overrides Swing's add(Component) so that components go into the current row, if one is open
    @Override
    public Component add(Component component) {
        if (row != null) {
            row.add(component);
        }
        else {
            addComponents(List.of(component));
        }
        return component;
    }

    public void beginRow() {
        // Calling this again before endRow discards the items collected so far.
        row = new ArrayList<Object>();
    }

    public void endRow() {
        // Requires an open row from beginRow, since row is null otherwise.
        addComponents(row);
        row = null;
    }

    public void setDefaultButton(JButton button) {
        // Checked only when assertions are enabled; the button must be set before the form has a
        // root pane, because installation happens when the form is added.
        assert getRootPane() == null : "You must set the default button before adding the form to a panel";
        this.defaultButton = button;
    }

    public boolean validateForm() {
        boolean valid = true;
        // Every state is validated even after a failure, so all error messages are updated, not
        // only the first.
        for(ValidationState validationState : validationStates) {
            //call this non-lazily to update the ui.
            //noinspection NonShortCircuitBooleanExpression
            valid &= validationState.validate();
        }
        return valid;
    }


    /**
     * Makes the child component non-focusable while this panel is non-focusable, restoring its previous
     * focusability once this panel becomes focusable again.
     */
    private PropertyChangeListener makeComponentFocusableListener(final JComponent childComponent) {
        // wasFocusable keeps the child's own setting, captured when this panel turned
        // non-focusable, so it can be put back later.
        return new PropertyChangeListener() {
            boolean wasFocusable;
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Boolean oldValue = (Boolean) evt.getOldValue();
                Boolean newValue = (Boolean) evt.getNewValue();
                if(oldValue && !newValue) {
                    // became non-focusable
                    wasFocusable = childComponent.isFocusable();
                    childComponent.setFocusable(false);
                } else {
                    // became focusable
                    childComponent.setFocusable(wasFocusable);
                }
            }
        };
    }
}
