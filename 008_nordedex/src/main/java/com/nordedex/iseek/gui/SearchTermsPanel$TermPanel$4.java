/*
 * Action listener bound to one term and the term panel that shows it. When fired, it asks the
 * owning SearchTermsPanel to remove that term through the static removeTerm helper.
 */
package com.nordedex.iseek.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SearchTermsPanel$TermPanel$4 implements ActionListener{

    public final SearchTermsPanel$DefaultTerm term;
    public final SearchTermsPanel$TermPanel this$1;
    public final void actionPerformed(ActionEvent e) {
        // The owning SearchTermsPanel is reached through the term panel's searchTermsPanel field.
        SearchTermsPanel.removeTerm(this$1.searchTermsPanel, this.term);
    }

    public SearchTermsPanel$TermPanel$4(SearchTermsPanel$TermPanel panel2, SearchTermsPanel$DefaultTerm orgterm) {
        this$1 = panel2;
        term =orgterm;
    }
}
