/*
 * Skeleton for a settings dialog with OK, Cancel, Apply and Restore defaults buttons below content
 * that a subclass builds in createContent. Each button's action calls one method: onOk, onCancel,
 * applyChanges or restoreDefaults. Only onCancel has a body here, and it disposes the dialog.
 * show() builds a fresh JDialog on every call, so onCancel needs show() to have run first.
 */
package com.nordedex.iseek.standard.preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

abstract public class AdvanceDialog {
    public JFrame owner;
    public JDialog dialog;
    public String title;
    public JButton okButton;
    public JButton cancelButton;
    public JButton applyButton;

    public JButton restoreButton;

    abstract public void onOk();

    abstract public boolean applyChanges();

    abstract public boolean restoreDefaults();

    public AdvanceDialog(JFrame owner, String title){
        this.owner = owner;
        this.title = title;
    }

    /**
     * owner must be non-null, since the dialog is placed 10 pixels right of and below the owner's
     * top-left corner; an owner at 200,100 puts it at 210,110.
     */
    public void show() {
        dialog = new JDialog(owner,title);
        dialog.setLocation(owner.getX() + 10,owner.getY() +10);
        JPanel mainPanel = new JPanel(new BorderLayout(12,12));
        mainPanel.setBorder(new EmptyBorder(12,12,12,12));
        dialog.setContentPane(mainPanel);
        Component content = createContent();

        mainPanel.add(content,BorderLayout.CENTER);

        Box buttonPanel = new Box(BoxLayout.X_AXIS);
        // Glue at both ends centres the four buttons, with 6-pixel struts between them.
        buttonPanel.add(Box.createGlue());
        okButton = new JButton(okAction);
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(6));
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);
        cancelButton = new JButton(cancelAction);
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalStrut(6));
        applyButton = new JButton(applyAction);
        buttonPanel.add(applyButton);
        buttonPanel.add(Box.createHorizontalStrut(6));
        restoreButton = new JButton(restoreAction);
        buttonPanel.add(restoreButton);
        buttonPanel.add(Box.createGlue());
        mainPanel.add(buttonPanel,BorderLayout.SOUTH);
        dialog.pack();
        dialog.setVisible(true);
        
    }

    /**
     * Only calls onOk; closing the dialog on OK is left to the subclass, unlike Cancel.
     */
    public AbstractAction okAction = new AbstractAction("OK"){
        public final void actionPerformed(ActionEvent e) {
            onOk();
        }
    };

    public AbstractAction cancelAction = new AbstractAction("Cancel"){
        public final void actionPerformed(ActionEvent e) {
            onCancel();
        }
    };

    /**
     * These actions ignore the boolean results of applyChanges and restoreDefaults.
     */
    public AbstractAction applyAction = new AbstractAction("Apply"){
        public final void actionPerformed(ActionEvent e) {
            applyChanges();
        }
    };

    public AbstractAction restoreAction = new AbstractAction("Restore defaults"){
        public final void actionPerformed(ActionEvent e) {
            restoreDefaults();
        }
    };

    public void onCancel() {
        dialog.dispose();
    }

    abstract public Component createContent();
}
