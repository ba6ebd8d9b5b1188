/*
 * Runs a modal three-step wizard that edits a WrapperPluginData. The constructor works on a copy,
 * made from an existing plugin by toElement and the Element constructor, or on blank new data. The
 * caller reads the result through getPluginData after show returns true. showStep swaps in the
 * page for a step, moves the shared page listener onto it so ButtonsPanel.checkButtons reruns on
 * every page change, and records the step in lastStep. Editing therefore reopens at the last step
 * shown, while creating always starts at step 1.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Displays a wizard which allows the user to configure a WrapperPlugin
 */
public class WrapperPluginEditor {

    private WrapperPluginData pluginData;
    /**
     * Runs from 1 to totalSteps; every change goes through showStep.
     */
    private int currentStep = 1;

    public WrapperPluginEditor(WrapperPluginData existingData) {
        try {
            // Any error rebuilding the copy is rethrown unchecked, so the constructor declares no
            // checked exception.
            pluginData = existingData != null ? new WrapperPluginData(existingData.getDirectory(), existingData.toElement()) : new WrapperPluginData();
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static, so it is shared by all editor instances and outlives each dialog.
     */
    private static int lastStep = 1;

    private int totalSteps = 3;
    private ButtonsPanel buttonsPanel;
    private JPanel pagePanel;
    private StepPanel stepPanel;

    public boolean show()
    {
        final JPanel panel = new JPanel(new BorderLayout());

        stepPanel = new StepPanel(totalSteps);
        pagePanel = new JPanel();
        pagePanel.setBorder(new EmptyBorder(5, 10, 5, 10));

        // Blank new data has an empty name, so this chooses create mode; a loaded plugin with an
        // empty name is treated the same way.
        boolean isCreate = pluginData.getName().isEmpty();
        String title = isCreate ? "Create New Wrapper Plugin" : "Edit " + pluginData.getName();
        final GDialog dialog = new GDialog(Dialogs.getCurrentModalDialog(), title, new Dimension(800, 700));
        buttonsPanel = new ButtonsPanel(isCreate, dialog);


        panel.add(buttonsPanel, BorderLayout.SOUTH);
        panel.add(stepPanel, BorderLayout.NORTH);
        panel.add(pagePanel, BorderLayout.CENTER);
        // initialStep must be read before showStep(2) below, because showStep overwrites lastStep.
        int initialStep = isCreate ? 1 : lastStep;
        // step 2 is shown while the dialog is packed, then the initial step
        showStep(2);

        dialog.getContentPane().add(panel, BorderLayout.CENTER);

        dialog.setModal(true);
        dialog.pack();
        showStep(initialStep);
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setResizable(true);
        dialog.setVisible(true);

        // True only after OK or Done; Cancel, or closing the dialog another way, leaves okPressed
        // false.
        return buttonsPanel.isOkPressed();
    }

    public WrapperPluginData getPluginData() {
        return pluginData;
    }



    private static class StepPanel extends JPanel {

        int maxSteps;
        private GLabel label = new GLabel();

        private StepPanel(int maxSteps) {
            this.maxSteps = maxSteps;

            label.setFont(label.getFont().deriveFont(12f));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            setBackground(new Color(255,255,200));
            setLayout(new BorderLayout());
            add(label, BorderLayout.CENTER);
            setStep(1);
        }


        /**
         * For example, step 2 of 3 shows "Step 2 of 3".
         */
        public void setStep(int step) {
            label.setText("Step " + step + " of " + maxSteps);
        }
    }


    /**
     * An inner class because its actions and checkButtons read the editor's currentStep,
     * totalSteps and currentPage.
     */
    private class ButtonsPanel extends JPanel {
        private GButton previous;
        private GButton next;
        private GButton ok;
        private GButton cancel;

        private final boolean isCreate;
        private boolean okPressed = false;

        private ButtonsPanel(boolean isCreate, final GDialog dialog) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            this.isCreate = isCreate;

            previous = new GButton(new GeneiousAction("Previous") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // No bounds check here, because checkButtons hides Previous at step 1 and Next
                    // at the last step.
                    showStep(currentStep - 1);
                }
            });

            next = new GButton(new GeneiousAction("Next") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showStep(currentStep + 1);
                }
            });

            ok = new GButton(new GeneiousAction(isCreate ? "Done" : "OK") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    okPressed = true;
                    dialog.setVisible(false);
                }
            });

            cancel = new GButton(new GeneiousAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });



            add(Box.createHorizontalGlue());
            add(previous);
            add(next);
            add(ok);
            add(cancel);
        }

        /**
         * For example, in create mode at step 2 of 3, Previous and Next are visible and OK is
         * hidden. Next is enabled only while the page reports itself complete. In edit mode OK is
         * visible on every step.
         */
        public void checkButtons() {
            previous.setVisible(currentStep > 1);
            next.setVisible(currentStep < totalSteps);
            next.setEnabled(currentPage.isComplete());
            ok.setVisible(!isCreate || currentStep == totalSteps);
        }


        public boolean isOkPressed() {
            return okPressed;
        }
    }


    private ConfigurationPage currentPage = null;


    /**
     * One shared instance, so showStep can remove it from the outgoing page before attaching it to
     * the new one.
     */
    SimpleListener pageListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            buttonsPanel.checkButtons();
        }
    };

    /**
     * Each call builds a fresh page from pluginData, so a page always shows the data's current
     * values. Any step other than 1 or 2 gives page 3.
     */
    private void showStep(int step) {
        lastStep = step;
        currentStep = step;
        if(currentPage != null) {
            // Detaching first stops the outgoing page from still triggering button checks.
            currentPage.removeChangeListener(pageListener);
            pagePanel.remove(currentPage.getComponent());
        }
        currentPage = null;
        stepPanel.setStep(step);

        if(step == 1) {
            currentPage = new WrapperPluginEditorPage1(pluginData);
        }else if(step == 2) {
            currentPage = new WrapperPluginEditorPage2(pluginData);
        }else {
            currentPage = new WrapperPluginEditorPage3(pluginData);
        }

        currentPage.addChangeListener(pageListener);
        pagePanel.add(currentPage.getComponent());
        buttonsPanel.checkButtons();

        // Needed after swapping child components so the layout and display are refreshed.
        pagePanel.revalidate();
        pagePanel.repaint();
    }

}
