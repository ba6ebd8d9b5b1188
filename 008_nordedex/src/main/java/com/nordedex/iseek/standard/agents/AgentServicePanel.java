/*
 * Shows every agent from AgentStore in a single-selection table, with buttons to enable, run now,
 * disable, edit and delete the selected agent. The table model keeps no rows of its own: each call
 * reads AgentStore.getAllAgents() again and gives the whole Agent to AgentRenderer for every cell.
 * Selection changes and agent status changes both lead to updateButtonStates, which reads the
 * selection through findSelectedAgent. The store listener also repaints the table and reports to
 * the status provider how many agents are searching.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.agents.Agent;
import com.nordedex.core.agents.AgentStore;
import com.nordedex.core.agents.QueryAgent;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class AgentServicePanel extends ServicePanel {
    private JTable agentsTable = null;
    private TableModel agentsTableModel = null;

    private JButton btnRestartAgent;
    private JButton btnPauseAgent;
    private JButton btnDeleteAgent;
    private JButton btnEditAgent;
    private JButton btnRunAgent;

    /**
     * Column order matters because the constructor sets widths by index: index 0 is Action and 5
     * is Destination, while Status at index 1 keeps the default width.
     */
    private final String[] COLUMN_NAMES = new String[]{"Action","Status","Last time","Next time","Docs retrieved","Destination"};

    public AgentServicePanel() {
        setLayout(new BorderLayout(0,0));

        agentsTableModel = new AbstractTableModel() {
            public final int getColumnCount() {
                return COLUMN_NAMES.length;
            }
            @Override
            public final String getColumnName(int column) {
                return COLUMN_NAMES[column];
            }

            public final int getRowCount() {
                return AgentStore.getAllAgents().size();
            }

            // Every column of a row returns the same Agent. An index outside the current list
            // yields null, which findSelectedAgent treats as no selection.
            public final Object getValueAt(int rowIndex, int columnIndex) {
                List agents = AgentStore.getAllAgents();
                if(rowIndex < 0 || rowIndex >= agents.size())
                    return null;
                return agents.get(rowIndex);
            }

            @Override
            public final Class getColumnClass(int columnIndex) {
                // Reporting Agent for every column makes the table use the AgentRenderer
                // registered below for all cells.
                return Agent.class;
            }
        };

        agentsTable = new JTable(agentsTableModel);
        // With auto-resize off, the preferred widths below stay as set: 1000 pixels plus the
        // Status column. The always-shown horizontal scroll bar covers any overflow.
        agentsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        agentsTable.setIntercellSpacing(new Dimension(0,0));
        agentsTable.setDefaultRenderer(Agent.class, new AgentRenderer());
        agentsTable.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        // Rows are 2.2 times the default height, truncated, so a default of 16 becomes 35.
        agentsTable.setRowHeight((int)(agentsTable.getRowHeight() * 2.2));
        agentsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        agentsTable.getColumnModel().getColumn(0).setPreferredWidth(300);
        agentsTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        agentsTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        agentsTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        agentsTable.getColumnModel().getColumn(5).setPreferredWidth(400);

        agentsTable.getTableHeader().setReorderingAllowed(false);
        agentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent e) {
                // Skipping adjusting events updates the buttons once, after the selection settles,
                // rather than at each step of a drag.
                if(e.getValueIsAdjusting())
                    return;

                AgentServicePanel.this.syncSelection();
            }
        });
        agentsTable.setDragEnabled(false);

        // Pressing Delete while the table has focus clicks the Delete button, so the key goes
        // through the same confirmation dialog.
        agentsTable.getActionMap().put("deleteAgent", new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
                AgentServicePanel.this.btnDeleteAgent.doClick();
            }
        });
        agentsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"deleteAgent");


        JScrollPane scrollpane = new JScrollPane(agentsTable,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollpane.setOpaque(false);
        scrollpane.getViewport().setBackground(Color.white);

        // The action fields are set by their initializers before this constructor body runs, so
        // they already exist here.
        btnRestartAgent = new JButton(startAgentAction);
        btnRestartAgent.setToolTipText("Agent will run when it is next scheduled if started.");
        btnRestartAgent.setMnemonic('n');

        btnRunAgent = new JButton(runAgentAction);
        btnRunAgent.setToolTipText("Performs the agent's action immediately and retrieves any new documents.");
        btnRunAgent.setMnemonic('R');

        btnPauseAgent = new JButton(pauseAgentAction);
        btnPauseAgent.setToolTipText("While paused an agent will never perform any queries.");
        btnPauseAgent.setMnemonic('D');

        btnDeleteAgent = new JButton(deleteAgentAction);
        btnDeleteAgent.setToolTipText("Remove agent from list. Will not delete retrieved documents.");
        btnDeleteAgent.setMnemonic('l');

        btnEditAgent = new JButton(editAgentAction);
        btnEditAgent.setToolTipText("Edit agent's destination folder and time interval.");
        btnEditAgent.setMnemonic('E');

        // All actions start disabled because no row is selected yet; updateButtonStates enables
        // them once a row is selected.
        startAgentAction.setEnabled(false);
        pauseAgentAction.setEnabled(false);
        deleteAgentAction.setEnabled(false);
        runAgentAction.setEnabled(false);
        editAgentAction.setEnabled(false);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(btnRestartAgent);
        buttonsPanel.add(btnRunAgent);
        buttonsPanel.add(btnPauseAgent);

        buttonsPanel.add(Box.createHorizontalStrut(40));

        buttonsPanel.add(btnEditAgent);
        buttonsPanel.add(btnDeleteAgent);

        JPanel mainpanel = new JPanel(new BorderLayout(6,6));

        mainpanel.add(scrollpane,BorderLayout.CENTER);
        JPanel southPanel = new JPanel();
        southPanel.add(buttonsPanel);
        mainpanel.add(southPanel,BorderLayout.SOUTH);

        AgentStore.addAllAgentsStatusListener(new AgentStore.AllAgentsStatusListener() {
            public void StatusChanged(Agent agent) {
                Utils.runNowOrLater(new Runnable() {
                    public void run() {
                        agentsTable.repaint();
                        updateButtonStates();
                        // Counts the agents searching across the whole store, not just the one
                        // that changed. Two searching gives "Agents searching...", one gives
                        // "Agent searching", and none clears the message with 0 and an empty
                        // string.
                        int agentsCount = 0;
                        for(Agent agent : (List<Agent>) AgentStore.getAllAgents()) {
                            if(agent.isSearching())
                                agentsCount++;
                        }
                        if(agentsCount > 0) {
                            String statusMessage = agentsCount > 1 ? "Agents searching..." : "Agent searching";
                            getStatusProvider().fireStatusChanged(1,statusMessage);
                        }
                        else {
                            getStatusProvider().fireStatusChanged(0,"");
                        }
                    }
                });
            }
        });

        add(mainpanel,BorderLayout.CENTER);
    }

    @Override
    public final void onActivate() {
        // Refreshes the buttons from the current selection and agent states whenever the panel is
        // activated.
        updateButtonStates();
    }

    /**
     * Delete and Edit need only a selection. Disable needs a running agent, Enable needs a service
     * ID and a stopped agent, and Run Now needs a running agent that is not already searching.
     * With no selection, all five buttons are off.
     */
    private void updateButtonStates() {
        Agent agent = findSelectedAgent();
        if(agent != null) {
            btnDeleteAgent.setEnabled(true);
            btnEditAgent.setEnabled(true);
            btnPauseAgent.setEnabled(findSelectedAgent().isRunning());
            btnRestartAgent.setEnabled(findSelectedAgent().getServiceID() != null && !findSelectedAgent().isRunning());
            btnRunAgent.setEnabled(findSelectedAgent().isRunning() && !findSelectedAgent().isSearching());
        }
        else {
            btnDeleteAgent.setEnabled(false);
            btnEditAgent.setEnabled(false);
            btnPauseAgent.setEnabled(false);
            btnRestartAgent.setEnabled(false);
            btnRunAgent.setEnabled(false);
        }
    }

    /**
     * Reads column 0 of the selected row, though any column returns the same Agent. Yields null
     * when nothing is selected or when the row index is past the end of the store's list.
     */
    private Agent findSelectedAgent() {
        if(agentsTable.getSelectedRow() < 0) {
            return null;
        }
        Agent agent = (Agent)agentsTableModel.getValueAt(agentsTable.getSelectedRow(),0);

        if(agent == null) {
            return null;
        }
        return agent;
    }

    private void syncSelection() {
        updateButtonStates();
    }

    @Override
    public final boolean isInputValid() {
        return false;
    }

    public final void filterBy(SearchQuery searchQuery) {

    }

    public final void clearFilter() {

    }

    private AbstractAction deleteAgentAction = new AbstractAction("Delete Agent") {
        public final void actionPerformed(ActionEvent e) {
            // Nothing changes unless the user answers Yes. The table is only repainted, not told
            // that a row was removed, so the selected index stays. Deleting row 0 of three leaves
            // row 0 selected, now showing the former second agent, and the buttons follow that
            // agent.
            if(JOptionPane.showConfirmDialog(null,"Are you sure you wish to delete this Agent?\nDocuments retrieved by this agent will not be lost.","Confirm Delete",JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                AgentStore.deleteAgent(findSelectedAgent());
                updateButtonStates();
                agentsTable.repaint();
            }
        }
    };

    private AbstractAction startAgentAction = new AbstractAction("Enable Agent") {
        public final void actionPerformed(ActionEvent e) {
            // The action disables itself right after the agent is enabled and before
            // updateButtonStates runs. The status change is fired last, once the agent's new state
            // is in place.
            findSelectedAgent().enable();
            setEnabled(false);
            updateButtonStates();
            findSelectedAgent().fireStatusChanged();
        }
    };

    private AbstractAction runAgentAction = new AbstractAction("Run Now") {
        public final void actionPerformed(ActionEvent e) {
            // Only repaints afterwards; the buttons stay as they are until a status change or a
            // selection change recomputes them.
            findSelectedAgent().runAction();
            agentsTable.repaint();
        }
    };

    private AbstractAction pauseAgentAction = new AbstractAction("Disable Agent") {
        public final void actionPerformed(ActionEvent e) {
            findSelectedAgent().disable();
            updateButtonStates();
            findSelectedAgent().fireStatusChanged();
        }
    };

    private AbstractAction editAgentAction = new AbstractAction("Edit Agent...") {
        public final void actionPerformed(ActionEvent e) {
            // AgentDialog is opened with the selected agent, and its values are read right after
            // it is constructed. Unless its result is 2, the frequency is written only when it
            // differs, and the destination only for a QueryAgent with a non-null choice. The store
            // is then told the agent changed.
            Agent agent = findSelectedAgent();
            AgentDialog dialog = new AgentDialog(1,agent);
            if(dialog.result != 2) {
                if(dialog.getFrequencySeconds() != agent.getFrequency()) {
                    agent.setFrequency(dialog.getFrequencySeconds());
                }
                if(agent instanceof QueryAgent && dialog.destination != null) {
                    ((QueryAgent)agent).setDestinationRepository(dialog.destination);
                }
                AgentStore.fireAgentStatusChanged(agent);
                agentsTable.repaint();
            }
        }
    };

}
