/*
 * Action listener bound to one term and its term panel. When fired, it calls the static
 * SearchTermsPanel.editTerm helper on the panel's owning SearchTermsPanel for that term.
 */
package com.nordedex.iseek.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SearchTermsPanel$TermPanel$5 implements ActionListener{
    
    public final SearchTermsPanel$DefaultTerm term;
    public final SearchTermsPanel$TermPanel this$1;
    public final void actionPerformed(ActionEvent e) {
        // Only the stored term is edited; the event itself is ignored.
        SearchTermsPanel.editTerm(this$1.searchTermsPanel, this.term);
    }

    public SearchTermsPanel$TermPanel$5(SearchTermsPanel$TermPanel panel2, SearchTermsPanel$DefaultTerm term) {
        this.this$1 = panel2;
        this.term = term;
    }

}
