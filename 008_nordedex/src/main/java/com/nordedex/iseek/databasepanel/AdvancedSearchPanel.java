/*
 * Builds a Swing form where the user enters search terms for a database service, combines them
 * into a single query and passes it to the owning DatabaseServicePanel, either to run a search or
 * to create an agent. The constructor only stores the service panel. populate must run before
 * buildQuery, setCreateAgentVisible or any action, because it creates the terms panel, combo box
 * and buttons that they read. The search button switches between searchAction and
 * cancelSearchAction, and a listener on the search model switches it back to searchAction whenever
 * the model changes.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.iseek.gui.HistorySearchField;
import com.nordedex.iseek.gui.SearchTermsPanel;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Panel with a list of the form elements that the user can enter search terms into
 */
public class AdvancedSearchPanel extends JPanel {
    private final DatabaseServicePanel servicePanel;
    private SearchTermsPanel advancedPanel;
    private JComboBox anyAllCombo;
    public JButton createAgentButton;
    private JButton searchButton;

    public AdvancedSearchPanel(DatabaseServicePanel servicePanel) {
        setOpaque(false);
        this.servicePanel = servicePanel;
    }

    public final void populate(DatabaseService service, SearchModel model) {
        // Clearing first lets populate be called again, for example for another service, without
        // stacking a second set of widgets.
        removeAll();

        advancedPanel = new SearchTermsPanel(service);
        advancedPanel.setOpaque(false);
        JScrollPane advancedScroller = new JScrollPane(advancedPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        advancedScroller.setOpaque(false);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setOpaque(false);
        createAgentButton = new JButton(createAgentAction);
        createAgentButton.setOpaque(false);
        createAgentButton.setMnemonic('C');
        createAgentButton.setToolTipText("Create an agent that will automatically search this service periodically");
        buttonPanel.add(createAgentButton);

        // setAction is overridden so that the tooltip follows the action: searchAction gets the
        // search hint, and any other action, such as cancelSearchAction, gets the cancel hint.
        searchButton = new JButton() {
            @Override
            public final void setAction(Action a) {
                super.setAction(a);
                getSearchButton(AdvancedSearchPanel.this).setToolTipText(a == searchAction ? "Search this service for the above condition(s)" : "Cancel the currently running search");
            }
        };
        searchButton.setAction(searchAction);
        searchButton.setOpaque(false);
        buttonPanel.add(searchButton);

        anyAllCombo = new JComboBox(new String[]{"all", "any"});
        anyAllCombo.setOpaque(false);
        JLabel label1 = new JLabel("Match");
        JLabel label2 = new JLabel("of the following:");
        label1.setOpaque(false);
        label2.setOpaque(false);

        JPanel anyAllPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3,3));
        anyAllPanel.setOpaque(false);
        anyAllPanel.add(label1);
        anyAllPanel.add(anyAllCombo);
        anyAllPanel.add(label2);

        setLayout(new BorderLayout());

        add(anyAllPanel, BorderLayout.NORTH);
        add(advancedScroller, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Pressing Enter anywhere in the terms panel clicks the search button, which runs
        // whichever action it currently holds.
        advancedPanel.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent e) {
                // Enter is ignored while any HistorySearchField term has a text selection. For
                // example, with two terms where the second field has highlighted text, no click
                // happens.
                boolean selectionInTextField = false;
                for(SearchTermsPanel.Term term: (List<SearchTermsPanel.Term>) getSearchTermsPanel(AdvancedSearchPanel.this).getTerms()) {
                    JComponent component = term.getInputComponent().getComponent();
                    if(component instanceof HistorySearchField && ((HistorySearchField)component).hasSelection()) {
                        selectionInTextField = true;
                        break;
                    }
                }

                if(e.getKeyCode() == KeyEvent.VK_ENTER && !selectionInTextField) {
                    getSearchButton(AdvancedSearchPanel.this).doClick();
                }
            }
        });

        // Each model change puts the button back to Search, so a search that ended or was replaced
        // no longer shows Cancel.
        model.addListener(new SearchModelListener() {
            public final void onModelChanged() {
                // The reset is scheduled through Utils.invokeLaterOffDispatchThread rather than
                // done directly inside the listener.
                Utils.invokeLaterOffDispatchThread(new Runnable() {
                    public void run() {
                        getSearchButton(AdvancedSearchPanel.this).setAction(searchAction);
                    }
                });
            }
        });
    }

    /**
     * Only valid after populate, which creates createAgentButton.
     */
    public final void setCreateAgentVisible(boolean b) {
        createAgentButton.setVisible(b);
    }

    public AbstractAction createAgentAction = new AbstractAction("Create Agent...") {
        public final void actionPerformed(ActionEvent e) {
            getServicePanel(AdvancedSearchPanel.this).createAgent(buildQuery());
        }
    };

    public AbstractAction searchAction = new AbstractAction("Search") {
        public final void actionPerformed(ActionEvent e) {
            Query query;

            try {
                // A bad term surfaces as IllegalArgumentException. It is shown in an error dialog,
                // and the method returns early, so the button stays on Search and no query is
                // sent.
                query = buildQuery();
            } catch(IllegalArgumentException ex) {
                GuiUtils.showMessage(null, "Error building query: " + ex.getMessage(), "Error building query", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The button is switched to Cancel before queryService is called, so the user can stop
            // the search while it runs.
            getSearchButton(AdvancedSearchPanel.this).setAction(cancelSearchAction);
            repaint();

            getServicePanel(AdvancedSearchPanel.this).queryService(query);

            revalidate();
            repaint();

        }
    };

    public AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        public final void actionPerformed(ActionEvent e) {

            // Cancelling restores the Search action and clears the service panel's documents.
            getSearchButton(AdvancedSearchPanel.this).setAction(searchAction);
            repaint();
            getServicePanel(AdvancedSearchPanel.this).clearDocuments();

            revalidate();
            repaint();
        }
    };

    /**
     * Produces one SearchQuery per term, in the terms panel's order, then joins them with OR or
     * AND. String-typed fields also record their value in the "searchHistory" list as a side
     * effect, so Create Agent adds history entries as well.
     */
    public final Query buildQuery() {
        List searchTerms = advancedPanel.getTerms();
        SearchQuery[] querys = new SearchQuery[searchTerms.size()];
        for(int i = 0; i < querys.length; i++) {
            SearchTermsPanel.Term searchTerm = (SearchTermsPanel.Term)searchTerms.get(i);

            Field field = new Field(searchTerm.getQueryField().field);
            if(field.getType() == String.class){
                HistorySearchField.addHistoryEntry("searchHistory", (String)searchTerm.getValue());
            }
            // a single value is wrapped into an array
            Object value = searchTerm.getValue();
            // An array value is passed unchanged. A single value such as "abc" becomes a
            // one-element array {"abc"}.
            querys[i] = SearchQuery.Utils.createQuery(field, searchTerm.getCondition(), value instanceof Object[] ? (Object[]) value : new Object[]{value});
        }

        // "any" gives an OR of all the term queries, and any other selection gives AND. For
        // example, with three terms and "all" selected, the result is an AND query of three parts.
        return anyAllCombo.getSelectedItem() == "any" ? SearchQuery.Utils.createOrQuery(querys) : SearchQuery.Utils.createAndQuery(querys);
    }

    /**
     * These static accessors let the anonymous listeners and actions reach the private fields, by
     * passing AdvancedSearchPanel.this.
     */
    public static JButton getSearchButton(AdvancedSearchPanel x0) {
        return x0.searchButton;
    }

    public static SearchTermsPanel getSearchTermsPanel(AdvancedSearchPanel x0) {
        return x0.advancedPanel;
    }

    public static DatabaseServicePanel getServicePanel(AdvancedSearchPanel x0) {
        return x0.servicePanel;
    }
}
