/*
 * Builds the options for setting up a database that keeps its files in a directory: an optional
 * directory chooser, a checkbox for automatic setup, and a button that shows manual instructions.
 * When the chosen directory changes, a listener checks the database's setup state at that
 * directory and whether it differs from the current path, picks one of four status messages, and
 * re-enables the setup controls. On apply, the directory is created if missing and the database is
 * moved there. Only after that move completes does the setup frame open, and only if automatic
 * setup is ticked and the database is not yet set up.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup.options;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupInternalPanel;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupOwner;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Base class for options that contain means for setting up a database that stores files in a managed directory on the
 * file system.
 *
 */
public abstract class FileDatabaseSetupOptions extends Options implements FileSetupOwner {
    /**
     * Its path and setup state drive every status message and setup decision; it is also handed to
     * the setup panel and the setup frame.
     */
    private FileDatabase fileDatabase;
    /**
     * Stays null when hasDirectory is false; verifyOptionsAreValid and applyOptions test for that
     * and skip the directory handling.
     */
    private DirectorySelectionOption directorySelectionOption;

    private BooleanOption automaticSetupOption;

    private FileSetupOptionsPanel fileSetupPanel;
    /**
     * Created only in createPanel, so status updates made before the panel exists are dropped by
     * setSetUpState.
     */
    private JTextPane setUpStatePane;
    private Option tellMeOption;

    public FileDatabaseSetupOptions(final FileDatabase fileDatabase,
                                    Class associatedPluginClass,
                                    boolean hasDirectory) {
        super(associatedPluginClass);
        this.fileDatabase = fileDatabase;

        if (hasDirectory) {
            directorySelectionOption = addCustomOption(new DirectorySelectionOption(
                    "directory",
                    "Database Location:",
                    fileDatabase
            ));
            directorySelectionOption.setValue(fileDatabase.getPath());
            directorySelectionOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Four cases: set up or not at the chosen directory, crossed with whether that
                    // directory equals the database's current path. For example, an already set-up
                    // folder other than the current one gives the message asking the user to click
                    // OK to use it.
                    if (allSetUpAtDirectoryLocation()) {
                        if (locationUnchanged(fileDatabase)) {
                            setSetUpState(getSetUpMessage());
                        } else {
                            setSetUpState(getSetUpAtNewLocationMessage());
                        }
                    } else {
                        if (locationUnchanged(fileDatabase)) {
                            setSetUpState(getNotSetUpMessage());
                        } else {
                            setSetUpState(getNotSetUpAtNewLocationMessage());
                        }
                    }

                    // Setup controls stay enabled only while the chosen directory is not already
                    // set up.
                    enableSetupOptions();
                }
            });
        }

        automaticSetupOption = addBooleanOption("automaticSetup", "Let Geneious do the setup (click OK to start)", true);
        
        tellMeOption = addCustomOption(new ButtonOption("button", 
                new AbstractAction("Tell me how to set it up myself") {
                    public void actionPerformed(ActionEvent e) {
                        Dialogs.showMessageDialog(getDoItYourselfInstructions());
                    }
        }));

        // Runs after both the checkbox and the button exist, because it enables or disables both.
        enableSetupOptions();

        // Built last and given this object as its owner.
        fileSetupPanel = new FileSetupOptionsPanel(this, fileDatabase);
    }

    protected boolean isSetUp() {
        return fileDatabase.allSetUp();
    }

    private void enableSetupOptions() {
        automaticSetupOption.setEnabled(geneiousCanSetUp());
        tellMeOption.setEnabled(geneiousCanSetUp());
    }

    protected boolean geneiousCanSetUp() {
        // Judged on the directory currently typed or browsed in the options, not on where the
        // database is now.
        return !allSetUpAtDirectoryLocation();
    }

    private boolean locationUnchanged(FileDatabase fileDatabase) {
        // Exact string comparison, so two spellings of the same folder count as a changed
        // location.
        return ((String)directorySelectionOption.getValue()).equals(fileDatabase.getPath());
    }

    @Override
    public String verifyOptionsAreValid() {
        if(directorySelectionOption != null) {
            String path = (String)directorySelectionOption.getValue();
            // A value with no path separator, such as a bare folder name, is rejected as not being
            // a full path before the file system is consulted.
            if (!path.contains(File.separator)) {
                return "<html><b>Path to folder not specified.</b><br><br>Set the location of the folder by typing a full path or clicking the Browse button.</html>";
            }
            File dir = new File(path);
            // A path that does not exist yet is accepted; applyOptions creates it later.
            if (dir.exists() && !dir.isDirectory()) {
                return "\"" + path + "\" cannot be used as your database location because it refers to a file rather than a folder";
            }
            return super.verifyOptionsAreValid();
        }
        else {
            return super.verifyOptionsAreValid();
        }
    }

    private boolean allSetUpAtDirectoryLocation() {
        return fileDatabase.allSetUpAtLocation(((String) directorySelectionOption.getValue()));
    }

    public FileSetupInternalPanel getCompletedPanel(FileSetupPanel fileSetupPanel, String headerText) {
        // The returned panel's initializer adds a "Setup complete" heading to it.
        return new FileSetupInternalPanel(FileDatabaseSetupOptions.this.fileSetupPanel, fileDatabase.getPath()) {
            {
                add(c.a("<html>" + GuiUtilities.getHtmlHead() +
                        "<h1>Setup complete</h1><center></html>"));
            }
        };
    }

    //These are the methods you probably want to override
    public String getNotSetUpMessage() {
        // These four messages feed the status pane; each is prefixed with the options' name.
        return getName() + " is not set up.";
    }

    public String getSetUpMessage() {
        return getName() + " is set up.";
    }

    public String getSetUpAtNewLocationMessage() {
        return getName() + " is set up at the location below. Click OK to use this location.";
    }

    public String getNotSetUpAtNewLocationMessage() {
        return getName() + " is not set up at the location below.";
    }

    public abstract String getDoItYourselfInstructions();

    public void applyOptions(final ProgressListener progressListener) throws DatabaseServiceException {
        if(directorySelectionOption != null) {
            String newDirectory = (String)directorySelectionOption.getValue();
            File newDir = new File(newDirectory);
            // mkdirs also creates missing parent folders; if it fails, the exception is thrown
            // before the database location is changed.
            if(!newDir.exists()) {
                if(!newDir.mkdirs()) {
                    throw new DatabaseServiceException("Could not create database location " + newDirectory + ". " +
                            "check that you have the correct permissions to create a folder in this location", false);
                }
            }
            // Setup is started from the completion callback, so the setup panel is told about the
            // new location before any setup frame opens.
            fileDatabase.setDatabaseLocation(newDirectory, new SimpleListener() {
                public void objectChanged() {
                    fileSetupPanel.locationChanged();
                    startSetup();
                }
            }, progressListener);
        }
        else {
            startSetup();
        }
    }

    private synchronized void startSetup() {
        // Needs both the checkbox ticked and the database not yet set up; otherwise applying only
        // moves the location.
        if((Boolean)automaticSetupOption.getValue() && !fileDatabase.allSetUp()) {
            SetupFrame.showSetupFrame(getClass(), fileSetupPanel, fileDatabase);
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel topPanel = new JPanel(new BorderLayout());
        // The setup panel goes on top, the status pane in the middle, and the standard option
        // controls at the bottom.
        topPanel.add(fileSetupPanel, BorderLayout.NORTH);
        addSetUpStatePane(topPanel);
                
        topPanel.add(super.createPanel(), BorderLayout.SOUTH);
        return topPanel;
    }

    private void addSetUpStatePane(JPanel topPanel) {
        setUpStatePane = c.a();
        // The initial message reflects the database's current location, not the chosen directory.
        setSetUpState(fileDatabase.allSetUp() ? getSetUpMessage():getNotSetUpMessage());
        topPanel.add(setUpStatePane, BorderLayout.CENTER);
    }

    private void setSetUpState(String state) {
        if(setUpStatePane != null) {
            c.a(setUpStatePane, "<b>"+state+"</b>");
        }
    }

    /**
     * An option whose only purpose is to show a button; it carries no real value.
     */
    private class ButtonOption extends Option<String, JButton> {
        JButton button;

        protected ButtonOption(String name, Action action) {
            super(name, "", "");
            button = new JButton(action);
        }

        @Override
        public String getValueFromString(String valueString) {
            // Any stored string maps to the same empty value.
            return "";
        }

        @SuppressWarnings({"RedundantMethodOverride"})
        @Override
        protected void setValueOnComponent(JButton component, String legacyStringValue) {
        }

        @Override
        protected JButton createComponent() {
            // The same button instance, with its action, is returned every time.
            return button;
        }
    }
}
