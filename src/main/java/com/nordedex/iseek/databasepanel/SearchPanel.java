package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.iseek.gui.HistorySearchField;
import com.nordedex.iseek.gui.SearchInputComponent;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The basic search panel for a {@link DatabaseServicePanel}
 *
 */
public class SearchPanel extends JPanel {

    private DatabasePanel servicePanel;
    private DatabaseServiceModel boundModel = null;
    private DatabaseService service;
    private SearchInputComponent inputComponent = null;
    private JComboBox options;

    private JButton searchButton;

    // SEARCH PERFORM ACTIONS ------------------------------

    public AbstractAction searchAction = new AbstractAction("Search") {
        public void actionPerformed(ActionEvent e) {

            Query query;
            // options exists only for a service with extended search options. The chosen option's
            // code is then passed into the query along with the typed text.
            if(options != null) {
                ExtendedSearchOption option = service.getExtendedSearchOptions(false)[options.getSelectedIndex()];
                query = SearchQuery.Utils.createQuery((String) inputComponent.getValue(), Collections.<String, Object>singletonMap(option.getCode(), Boolean.TRUE));
            } else {
                query = Query.Factory.createQuery((String)inputComponent.getValue());
            }
            // The button becomes Cancel before the query runs. The model listener added in
            // bindModel turns it back to Search.
            searchButton.setAction(cancelSearchAction);
            HistorySearchField.addHistoryEntry("searchHistory", (String)inputComponent.getValue());

            repaint();
            servicePanel.searchDatabase(query);

            revalidate();
            repaint();
        }
    };

    public AbstractAction cancelSearchAction = new AbstractAction("Cancel"){
        public void actionPerformed(ActionEvent e) {
            searchButton.setAction(searchAction);
            repaint();
            // Cancel resets the button and stops the search through the service panel.
            servicePanel.cancelSearch();
            revalidate();
            repaint();
        }
    };

    public SearchPanel(DatabasePanel servicePanel) {
        this.setOpaque(false);
        this.setLayout(new GridBagLayout());

        // The tooltip follows the action by identity: searchAction gets the search text, and any
        // other action gets the cancel text.
        searchButton = new JButton() {
            @Override
            public final void setAction(Action action) {
                super.setAction(action);

                searchButton.setToolTipText(action == searchAction ?
                                            "Search this service for the above keyword" :
                                            "Cancel the currently running search");

            }
        };
        // The button is added to the panel only in bindModel, so until then the panel is empty.
        searchButton.setAction(searchAction);
        this.servicePanel = servicePanel;

    }

    /**
     * Focuses on the input field.
     */
    public final void focusInput() {
        Runnable focuser = new Runnable() {
            public void run() {
                // inputComponent stays null until bindModel runs.
                if(inputComponent!=null) inputComponent.requestFocusInWindow();
            }
        };
        Utils.invokeLater(focuser);
    }

    /**
     * Each call adds another listener to the model and rebuilds the panel's contents.
     * DatabaseServicePanel.updateModel skips rebinding the same model.
     */
    public final void bindModel(DatabaseService service, SearchModel model) {
        model.addListener(new SearchModelListener() {
            public void onModelChanged() {
                Utils.invokeLaterOffDispatchThread(new Runnable() {
                    public void run() {
                        searchButton.setAction(searchAction);
                    }
                });
            }
        });

        // Remove all from the panel
        // Create all new ones based on the new fields
        // Layout the new ones

        removeAll();
        JPanel centerPanel = new JPanel(new BorderLayout(12, 0));
        centerPanel.setOpaque(false);

        inputComponent = new SearchInputComponent(13);

        this.service = service;
        ExtendedSearchOption[] extendedOptions = service.getExtendedSearchOptions(false);
        options = null;
        if(extendedOptions.length > 0) {
            options = new JComboBox();
            for (ExtendedSearchOption option : extendedOptions) {
                options.addItem(option.getLabel());
            }
            centerPanel.add(options, BorderLayout.WEST);
        }

        centerPanel.add(inputComponent, BorderLayout.CENTER);

        JPanel eastPanel = new JPanel();
        eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.X_AXIS));
        searchButton.setOpaque(false);
        eastPanel.add(searchButton);

        eastPanel.setOpaque(false);
        centerPanel.add(eastPanel, BorderLayout.EAST);

        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the row spans the panel. Weight 1.0
        // with horizontal fill stretches it, leaving 12-pixel gaps above and below.
        add(centerPanel, new GridBagConstraints(0, 0, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                            GridBagConstraints.HORIZONTAL, new Insets(12,0,12,0), 0, 0));

        inputComponent.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter searches only when the history field reports no selection; otherwise
                    // the key is left to the field.
                    if(!((HistorySearchField)inputComponent.getSelectedComponent()).hasSelection()) {
                        searchButton.doClick();
                    }
                }
            }
        });
    }

    public void setDatabasePanel(DatabasePanel servicePanel) {
        this.servicePanel = servicePanel;
    }

    /**
     * Binds the panel to the service and its model; binding the same model again does nothing.
     */
    public void setModel(DatabaseService service, DatabaseServiceModel model) {
        if (model == null || model == boundModel) {
            return;
        }
        boundModel = model;
        bindModel(service, model.getSearchState());
    }

    /**
     * Rebuilds the search fields for the service, e.g. after its fields changed; this panel only
     * has the basic state. Focuses the search field if focus is set.
     */
    public void setState(String state, boolean focus) {
        if (boundModel != null) {
            bindModel(service, boundModel.getSearchState());
            revalidate();
        }
        if (focus) {
            focusInput();
        }
    }

    public void focusSearchField() {
        focusInput();
    }

    /**
     * Shows or hides the panel, giving the focus back to the component that had it.
     */
    public void setVisibleNoFocusChange(boolean visible) {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        setVisible(visible);
        if (focusOwner != null && focusOwner.isShowing()) {
            focusOwner.requestFocusInWindow();
        }
    }

    /**
     * A service can be searched field by field when it has search fields.
     */
    public static boolean isAdvancedSearchable(DatabaseService service) {
        QueryField[] fields = service.getSearchFields();
        return fields != null && fields.length > 0;
    }

    /**
     * With enabled false the search button is disabled and its tooltip gives the reason.
     */
    public void setSearchableStatus(boolean enabled, String reason) {
        searchAction.setEnabled(enabled);
        searchButton.setToolTipText(enabled ? "Search this service for the above keyword" : reason);
    }

    /**
     * Searches for the text as if it had been typed into the search field.
     */
    public void doBasicSearch(String text) {
        if (inputComponent != null && inputComponent.getSelectedComponent() instanceof HistorySearchField) {
            ((HistorySearchField) inputComponent.getSelectedComponent()).setText(text);
            searchButton.doClick();
        }
    }
}
