/*
 * Modal dialog that collects an agent's run frequency, the local folder it saves to and its start
 * options, either for a new agent or for an existing one. The constructor builds every control,
 * fills the frequency from the edited agent's stored seconds, lays everything out and then shows
 * itself, so it blocks until OK or Cancel closes it. OK stores the chosen local-database
 * repository in destination. Callers then read result and destination and call the getters, which
 * turn the number and unit back into seconds. The Reset Agent button appears only when editing,
 * and it acts on the agent straight away.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.agents.Agent;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.ServiceInitialiser;
import com.nordedex.iseek.gui.DynamicServiceTree;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.virion.jam.components.WholeNumberField;

public class AgentDialog extends JDialog
{
    private WholeNumberField frequencyField; //numbers only
    private JComboBox timeUnitCombo;
    private JCheckBox cbxOnlyStoreNew;
    private JCheckBox cbxShowPopup;
    private JCheckBox cbxStartAgent;
    private JButton btnResetReceivedDocs;
    private DynamicServiceTree repositoryTree;
    /**
     * Stays null unless OK is pressed while a service is selected in the tree; only
     * updateDestination assigns it.
     */
    public Repository destination = null;
    private JPanel mainPanel;
    private Agent editAgent;

    // 0 = OK, 2 = cancelled
    public int result = 0;

    private final Preferences PREFS = Preferences.userNodeForPackage(getClass());

    // mode 1 edits the given agent, any other value creates a new one
    public AgentDialog(int mode, Agent agentToEdit) {
        // The dialog is owned by the main application frame, and setModal makes the
        // setVisible(true) at the end of this constructor block until the dialog closes.
        super(ISeekFrame.getInstance());
        setModal(true);
        this.editAgent = agentToEdit;
        Font font = GuiUtils.getMainFrame().getFont();
        Font headingFont = new Font(font.getName(), Font.BOLD, font.getSize());

        {
            // The bounds are 1 and 1000. At the largest unit the top value gives 1000 weeks =
            // 604,800,000 seconds in getFrequencySeconds, which still fits in an int.
            frequencyField = new WholeNumberField(1, 1000);
            frequencyField.setValue(1);
            frequencyField.setColumns(3);
            frequencyField.setMinimumSize(new Dimension(30, (int)this.getPreferredSize().getHeight()));
        }

        ServiceWrapper service = ServiceInitialiser.getLocalDatabaseServiceWrapper();
        // The tree is built over the local database service only, so every selectable destination
        // is a local folder.
        repositoryTree = new DynamicServiceTree(service, false);
        repositoryTree.setPreferredSize(new Dimension(240, 250));

        if (mode == 1)
        {
            setTitle("Edit Agent");
            // In edit mode a part of the destination's type name, from index 9 on, is only logged.
            // A type name shorter than 9 characters makes substring throw. The tree is not
            // preselected here, so destination stays null unless the user picks a folder.
            Repository dest = agentToEdit.getDestination();
            String type = dest.getTypeName();
            String name = type.substring(9);
            Logs.logFineSilently("Dest: "+name);

        }
        else
        {
            setTitle("Create Agent");
            // New agents start with the local database service itself selected.
            repositoryTree.selectService(service.getService());
        }
        
        timeUnitCombo = new JComboBox(new String[]{"Minutes", "Hours", "Days", "Weeks"});
        if (mode != 1)
            timeUnitCombo.setSelectedIndex(2); // default to "days"
        else
        {
            // setting value of frequency fields when editing an agent
            int frequency = editAgent.getFrequency();
            // Stored seconds are reduced to the largest unit they reach. The innermost division
            // runs first, so Weeks divides by 7, 24, 60 and 60. For example, 1,209,600 gives
            // 172,800, 7,200, 120 and finally 2 Weeks, and 7,200 gives 120 and then 2 Hours.
            String time = "Minutes";
            if (frequency >= 60)
            {
                if (frequency >= (60*60))
                {
                    time = "Hours";
                    if (frequency >= (60*60*24))
                    {
                        time = "Days";
                        if (frequency >= (60*60*24*7))
                        {
                            time = "Weeks";
                            frequency = frequency /7;
                        }
                        frequency = frequency/24;
                    }
                    frequency = frequency/60;
                }
                frequency = frequency/60;
            }
            // Integer division drops any remainder, so 5,400 seconds shows as 1 Hours.
            frequencyField.setText(frequency);            
            timeUnitCombo.setSelectedItem(time);
        }

        // In edit mode neither checkbox is added to the panel, so the getters return these
        // defaults: run now, and do not ignore existing documents.
        cbxStartAgent = new JCheckBox("Run search now");
        cbxStartAgent.setSelected(true);
        
        cbxOnlyStoreNew = new JCheckBox("Store results of first query");
        cbxOnlyStoreNew.setSelected(true);
        cbxOnlyStoreNew.setToolTipText("If unselected, the agent will ignore any existing documents from your query.\n" +
           "It will only retrieve documents created in the future.");
        
        cbxShowPopup = new JCheckBox("Show Popup Notification");

        cbxStartAgent.addActionListener(new ActionListener(){
            public final void actionPerformed(ActionEvent e)
            {
                // Turning off "Run search now" disables the first-query option, and
                // isIgnoringExistingDocs then reports false whatever its tick state.
                cbxOnlyStoreNew.setEnabled(cbxStartAgent.isSelected());
            }
        });
       
        
        //-----------------------------
        //    Create main panel
        //-----------------------------
        JPanel panel = new JPanel();
        panel.setOpaque(true);

        panel.setLayout(new GridBagLayout());
        // One constraints object is reused for every add, so each setting below carries over to
        // later components until it is changed again.
        GridBagConstraints gi=new GridBagConstraints();
        gi.fill = GridBagConstraints.BOTH;
        gi.insets = new Insets(10,20,10,10);
        gi.gridwidth = 1;
        gi.weightx = 1;
        gi.weighty = 0;
        gi.anchor = GridBagConstraints.SOUTH;

        JLabel frequencyLabel;
        (frequencyLabel = new JLabel("Perform action every:")).setFont(headingFont);;

        JLabel dbLabel;
        (dbLabel = new JLabel("Save to:")).setFont(headingFont);;


       panel.add(frequencyLabel, gi);


       gi.weightx = 0;
       gi.insets = new Insets(10,0,10,0);
       panel.add(frequencyField, gi);


       gi.insets = new Insets(10,0,10,20);
       // REMAINDER ends the first row after the unit combo. Because it is never reset, every later
       // component takes a full row of its own.
       gi.gridwidth=GridBagConstraints.REMAINDER;
       panel.add(timeUnitCombo, gi);


       gi.insets = new Insets(0,20,5,20);
       gi.weightx = 1;
       panel.add(dbLabel, gi);


       gi.insets = new Insets(0,20,10,20);
       // Only the tree's row gets vertical weight, so extra height goes to the folder list. It is
       // set back to 0 below.
       gi.weighty = 1;
       // 20 and 30 are the Swing scroll-pane policies for as-needed vertical and horizontal scroll
       // bars.
       panel.add(new JScrollPane(repositoryTree,20,30), gi);


       gi.insets = new Insets(0,20,10,20);
       // With NONE and WEST, the button and checkboxes keep their natural size and sit at the left
       // instead of stretching across the row.
       gi.fill = GridBagConstraints.NONE;
       gi.anchor = GridBagConstraints.WEST;
       gi.weighty = 0;

       btnResetReceivedDocs = new JButton("Reset Agent");
       btnResetReceivedDocs.setToolTipText("Resets the agent's list of recieved documents so it will retrieve them again if not in its destination folder.");
       // editAgent is only used in edit mode, where this listener is attached.
       if (mode == 1)
       {
           btnResetReceivedDocs.addActionListener(new ActionListener(){
               public final void actionPerformed(ActionEvent e)
               {
                   resetReceivedDocs();
               }
           });
           panel.add(btnResetReceivedDocs, gi);
       }
       if (mode != 1)
       {

           panel.add(cbxStartAgent, gi);

           
           panel.add(cbxOnlyStoreNew, gi);
       }

      panel.setBorder(BorderFactory.createLineBorder(new Color(150,150,200)));

      mainPanel = new JPanel(new GridLayout(1,1));
      mainPanel.setBackground(Color.white);
      mainPanel.setBorder(new EmptyBorder(5,5,5,5));
      mainPanel.setOpaque(true);
      mainPanel.add(panel);

    //-----------------------------
    //    Create button panel
    //-----------------------------
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setBackground(Color.white);

    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    okButton.setOpaque(false);
    cancelButton.setOpaque(false);
    
    okButton.addActionListener(new ActionListener(){
        public final void actionPerformed(ActionEvent e)
        {
            // The destination is read from the tree before dispose, while the selection is still
            // available to callers.
            result = 0;
            updateDestination();
            dispose();
            setVisible(false);
        }
    });

    cancelButton.addActionListener(new ActionListener(){
        public final void actionPerformed(ActionEvent e)
        {
            // Cancel leaves destination at whatever it held, which is null unless an earlier OK
            // set it.
            result = 2;
            dispose();
            setVisible(false);
        }
    });

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(Box.createHorizontalStrut(15));
    buttonPanel.setBorder(new EmptyBorder(0,0,3,0));

    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add(mainPanel, BorderLayout.CENTER);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    this.pack();
    this.setLocationRelativeTo(this.getParent());
      // The constructor returns only after OK or Cancel hides the dialog.
      this.setVisible(true);

    }

    private void updateDestination()
    {
        ServiceWrapper service;
        if (repositoryTree.getSelectedService() != null)
        {   
            service = repositoryTree.getSelectedService();
            if (service instanceof ServiceWrapper)
            {
                ServiceWrapper serviceWrapper = (ServiceWrapper)service;
                // The cast assumes the wrapped service is a LocalDatabaseService; any other
                // service type would throw ClassCastException here.
                LocalDatabaseService localService = (LocalDatabaseService)serviceWrapper.getService();
                destination = localService.repository;
            }
        }
    }

    public final boolean isStartAgentSelected() { return cbxStartAgent.isSelected(); }
    /**
     * This returns true only when the checkbox is enabled and unticked. Run now plus unticked
     * gives true; run now plus ticked, or run now off, gives false.
     */
    public final boolean isIgnoringExistingDocs() {
        if (!cbxOnlyStoreNew.isEnabled()) { return false; } else if (!cbxOnlyStoreNew.isSelected()) { return true; } else { return false; }
    }

    /**
     * The unit multiplies the field value, so 3 with Weeks gives 60*60*24*7*3 = 1,814,400 seconds.
     */
    public final int getFrequencySeconds() {
        int freq = frequencyField.getValue();

        String time = timeUnitCombo.getSelectedItem().toString();
        if (time.equals("Minutes")) return 60*freq;
        if (time.equals("Hours")) return 60*60*freq;
        if (time.equals("Days")) return 60*60*24*freq;
        if (time.equals("Weeks")) return 60*60*24*7*freq;
        // This is reached only if the combo's items stop matching these four strings.
        throw new IllegalArgumentException("Unknown time unit in timeUnitCombo");
    }

    private void resetReceivedDocs() {
        // The reset applies at once to the edited agent, even if the dialog is later cancelled.
        editAgent.resetReceivedDocs();
    }
}
