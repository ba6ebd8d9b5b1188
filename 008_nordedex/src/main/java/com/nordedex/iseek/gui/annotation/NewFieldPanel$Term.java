package com.nordedex.iseek.gui.annotation;

import com.nordedex.core.annotations.Constraint;

/**
 * A field row being edited. getType returns List.class for drop-downs. getFieldCode returns null
 * when no code is stored yet.
 */
public interface NewFieldPanel$Term {
    String getName();

    String getFieldCode();

    Class getType();

    void setConstraints(Constraint[] pConstraints);

    Constraint[] getConstraints();

    void setChoices(String[] choices);

    String[] getChoices();
}
