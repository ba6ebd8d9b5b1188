package com.nordedex.iseek.gui.annotation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class NewFieldPanel$TermPanel$3 implements ActionListener {

public NewFieldPanel$TermPanel$3 (NewFieldPanel$TermPanel termPanel, NewFieldPanel$DefaultTerm term) {
    this.termPanel = termPanel;
    this.term = term;
}

public final NewFieldPanel$DefaultTerm term;
public final NewFieldPanel$TermPanel termPanel;

/**
 * Takes this row's term out of the field panel that owns the row.
 */
public final void actionPerformed(ActionEvent e) {
    NewFieldPanel.removeTerm(termPanel.fieldPanel, term);
}

}
