/*
 * Renders one agent table cell as an HTML string chosen by column: description, status, last run,
 * next run, and, for query agents only, document count and destination name. The whole cell is
 * bolded while the agent is running. The service icon is shown only in column 0. The finished text
 * and icon are set on this renderer before it delegates to the superclass with the same arguments.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.agents.Agent;
import com.nordedex.core.agents.QueryAgent;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.iseek.gui.ISeekTableCellRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class AgentRenderer extends ISeekTableCellRenderer {

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Each cell value must be an Agent, or this cast throws.
        Agent agent = (Agent)value;
        Icons si = agent.getServiceIcons();
        // An agent with no service icons simply gets no icon rather than failing.
        Icon icon = (si==null)?null:si.getIcon16();

        StringBuilder str = new StringBuilder("<html><p>");
        if (agent.isRunning()) str.append("<b>");

        if (column == 0) {
            if (agent.getServiceName() == null)
                str.append("<b>Service not found, agent cannot search.</b>");
            else {
                str.append("<i>").append(agent.getServiceName()).append("</i>:  ");
                str.append(agent.getDescription());
            }
        }
        if (column == 1) {
            str.append(agent.getStatus());
        }
        if (column == 2) {
            if (agent.getLastTime() != null)
                str.append(agent.getLastTime().toString());
            else
                str.append("never");
        }
        // When no next time is set, "now..." appears if a search is in progress, and "unknown"
        // appears otherwise.
        if (column == 3) {
            if (agent.getNextTime() != null)
                str.append(agent.getNextTime().toString());
            else if (!agent.isSearching())
                str.append("unknown");
            else
                str.append("now...");
        }

       // For agents that are not query agents, columns 4 and 5 contain only the surrounding HTML
       // tags.
       if (agent instanceof QueryAgent) {
            if (column == 4) {
                str.append( ( (QueryAgent)agent).getNumberOfDocsRetrieved());
            }
            if (column == 5) {
                str.append(( (QueryAgent)agent).getDestinationName());
            }
        }

        str.append("</b>");
        str.append("</p></html>");
        this.setText(str.toString());
        this.setVerticalAlignment(TOP);
 
        // Clearing the icon for other columns matters because the same renderer component is
        // reused for every cell.
        this.setIcon(column == 0 ? icon : null);

        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

}
