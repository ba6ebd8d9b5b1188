/*
 * Change listener tied to one term panel and one SearchTermsPanel$DefaultTerm. Each objectChanged
 * call builds a SearchTermsPanel$TermPanel$1$1 task around this listener and passes it to
 * Utils.runNowOrLater.
 */
package com.nordedex.iseek.gui;

import com.nordedex.utilities.Utils;

import org.virion.jam.util.SimpleListener;

public class SearchTermsPanel$TermPanel$1 implements SimpleListener{

    public final SearchTermsPanel$DefaultTerm val$term;

    public SearchTermsPanel$TermPanel$1(SearchTermsPanel$TermPanel panel, SearchTermsPanel searchtermspanel, SearchTermsPanel$DefaultTerm orgterm) {
        this.termPanel = panel;
        val$term = orgterm;
    }

    public final void objectChanged() {
        // A fresh task is built on each notification, and it reaches the panel and term through
        // this listener's fields.
        Utils.runNowOrLater(new SearchTermsPanel$TermPanel$1$1(this));
    }

    public final SearchTermsPanel$TermPanel termPanel;
}
