package com.nordedex.iseek.gui.annotation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class NewFieldPanel$TermPanel$4 implements ActionListener {

public NewFieldPanel$TermPanel$4 (NewFieldPanel$TermPanel termPanel, NewFieldPanel$DefaultTerm term) {
    this.termPanel = termPanel;
    this.term = term;
}

public final NewFieldPanel$DefaultTerm term;
public final NewFieldPanel$TermPanel termPanel;

/**
 * Hands this row's term to the owning field panel's edit handling.
 */
public final void actionPerformed(ActionEvent e) {
    NewFieldPanel.editTerm(termPanel.fieldPanel, term);
}

}
