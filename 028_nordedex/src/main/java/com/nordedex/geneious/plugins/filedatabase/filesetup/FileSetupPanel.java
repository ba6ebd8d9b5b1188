/*
 * A Swing panel that shows a file database's setup state and lets the user choose how to set it
 * up. setInternalPanel picks one child panel from the database's state and the stored setup
 * method: completed, drive disconnected, choose method, do it yourself, or managed download. It
 * swaps that child into a holder, shutting down the old one. When the owner is a FileSetupService,
 * the panel also shows an HTML header and, for a movable database, a button that changes the
 * location. The panel re-checks its state whenever the main window gains focus from outside the
 * application and after a location change.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.components.CenteringLayout;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseWithChangableLocation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

public class FileSetupPanel extends JPanel {

    /**
     * Node for the package of the owner's runtime class, so owners whose classes share a package
     * share the stored METHOD_KEY choice, which persists between runs.
     */
    private final Preferences preferences;
    /**
     * Null unless the owner is a FileSetupService; setTitleString(String) dereferences it, so it
     * is only called when this is set.
     */
    private final JEditorPane pane;

    /**
     * Null until the constructor's first setInternalPanel call.
     */
    private FileSetupInternalPanel internalPanel = null;
    private JPanel internalPanelHolder = new JPanel(new BorderLayout());
    final FileSetupOwner owner;

    /**
     * Fired on every changeInternalPanel call, without a null check, so callers must pass a
     * non-null listener.
     */
    private final SimpleListener internalPanelListener;
    private final FileDatabase fileDatabase;
    private boolean showLocation = true;

    public FileSetupPanel(FileSetupOwner owner, final FileDatabase fileDatabase, SimpleListener optionalListener, boolean showLocation) {
        this.owner = owner;
        preferences = Preferences.userNodeForPackage(owner.getClass());
        internalPanelListener = optionalListener;
        this.fileDatabase = fileDatabase;
        this.showLocation = showLocation;

        JPanel buttonPanel = null;
        // the "change database location" button is only shown when the owner is the service itself
        boolean showButton = (fileDatabase instanceof FileDatabaseWithChangableLocation && owner instanceof FileSetupService);
        if (showButton) {
            JButton changeLocationButton = new GButton("Change Database Location");
            changeLocationButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The directory chooser opens at the parent of the current database path.
                    File newLocation = FileUtils.promptForDirectory(new File(fileDatabase.getPath()).getParent(), "Select " + fileDatabase.getName() + " directory");
                    if (newLocation == null) return;

                    String path = newLocation.getAbsolutePath();
                    // Picking the current location does nothing.
                    if (!path.equals(fileDatabase.getPath())) {
                        String desiredName = newLocation.getAbsolutePath();
                        // A missing directory is created one level deep with mkdir. If that fails,
                        // the user is told and the location is left unchanged.
                        if (!new File(desiredName).exists()) {
                            if (!new File(desiredName).mkdir()) {
                                Dialogs.showMessageDialog("The " + fileDatabase.getName() + " database location was not changed to " + desiredName + " because this directory does not exist.",
                                        "Database location was not changed", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
                                return;
                            }
                        }
                        // locationChangedListener is passed so that the header and the presence
                        // notifications are refreshed once the move reports back.
                        // ProgressListener.EMPTY means no progress is shown.
                        fileDatabase.setDatabaseLocation(newLocation.getAbsolutePath(), locationChangedListener, ProgressListener.EMPTY);
                    }
                }

            });
            buttonPanel = new GPanel();
            buttonPanel.add(changeLocationButton);
        }

        // GridLayout(1, 1) replaces the BorderLayout given in the field initializer. The single
        // child therefore fills the holder, and the BorderLayout.CENTER constraint used later is
        // ignored.
        internalPanelHolder.setLayout(new GridLayout(1, 1));
        setInternalPanel();

        GPanel interiorPanel = new GPanel(new BorderLayout(10, 10));
        interiorPanel.setOpaque(true);
        // BoxLayout replaces the BorderLayout passed to the constructor, so the later CENTER
        // constraint is ignored. Children stack top to bottom in the order they are added: header
        // pane, button, holder.
        interiorPanel.setLayout(new BoxLayout(interiorPanel, BoxLayout.PAGE_AXIS));
        interiorPanel.setBorder(new EmptyBorder(30, 0, 30, 0));
        if (owner instanceof FileSetupService) {
            pane = new GEditorPane();
            pane.setContentType("text/html");
            pane.setEditable(false);
            setTitleString();
            interiorPanel.add(pane);
        } else {
            pane = null;
        }

        if (showButton) {
            interiorPanel.add(buttonPanel);
        }
        interiorPanel.add(internalPanelHolder, BorderLayout.CENTER);

        // Capping the maximum size at the preferred size stops CenteringLayout from stretching the
        // box to fill the panel.
        GPanel outerPanel = new GPanel(new BorderLayout()) {
            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
        };
        interiorPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
        outerPanel.add(interiorPanel, BorderLayout.CENTER);

        if (owner instanceof FileSetupService) {
            interiorPanel.setBackground(Color.WHITE);
            internalPanelHolder.setBackground(Color.WHITE);
            if (buttonPanel != null) {
                buttonPanel.setBackground(Color.WHITE);
            }
            outerPanel.setBorder(new RoundedShadowBorder());
        }

        setLayout(new CenteringLayout(0));
        add(outerPanel);


        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if (mainFrame != null) {
            // Registered here and removed in shutdown, so shutdown must be called to release this
            // panel from the main frame.
            mainFrame.addWindowFocusListener(windowFocusListener);
        }
    }

    private WindowFocusListener windowFocusListener = new WindowFocusListener() {
        public void windowGainedFocus(WindowEvent e) {
            // A null opposite window means focus arrived from another application or from no
            // window. Switching between this application's own windows therefore does not trigger
            // a refresh.
            if (e.getOppositeWindow() == null) {
                setInternalPanel();
                FileSetupPanel.this.owner.doWhenGeneiousGainsFocus();
            }
        }

        public void windowLostFocus(WindowEvent e) {
            //do nothing
        }
    };

    private SimpleListener locationChangedListener = new SimpleListener() {

        public void objectChanged() {
            locationChanged();
        }
    };

    /**
     * Rebuilds the header, which shows the path, and re-sends presence for each file through the
     * owner. For a FileSetupService owner, that also reaches doOnPresenceNotification here.
     */
    public void locationChanged() {
        if (pane != null) {
            setTitleString();    
        }
        for (FileDatabaseFile f : this.fileDatabase.list()) {
            presenceNotification(f, f.isSetUp());
        }
    }

    /**
     * Shows the header without an icon at once. A background thread then builds the version with
     * the icon and posts it back through invokeNowOrLater.
     */
    private void setTitleString() {
        setTitleString(getTitleString(false, owner));
        new Thread("Get " + getClass().getSimpleName() + " title string") {
            public void run() {
                final String s = getTitleString(true, owner);
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        setTitleString(s);
                    }
                });
            }
        }.start();
    }

    final void setTitleString(String s) {
        pane.setText(s);
        pane.invalidate();
    }

    FileDatabase getFileDatabase() {
        return fileDatabase;
    }


    //Whether a Geneious managed download starts as soon as its panel is shown.
    public boolean shouldStartDownloadingImmediately() {
        return false;
    }

    /**
     * Checks in order: all files set up, drive disconnected, no method chosen yet, do it yourself,
     * then managed download. A new panel is built only when the current one is of a different
     * class, or, for the last two, was built for a different path. For example, with do it
     * yourself stored and the path changed from /a to /b, a fresh DownloadItYourselfPanel replaces
     * the old one. A repeat call with nothing changed keeps the current panel.
     */
    public void setInternalPanel() {
        FileSetupInternalPanel oldPanel = null;
        if (fileDatabase.allSetUp()) {
            //this is done so we don't switch to back our 'message' panel if that's what we're already showing
            if ((internalPanel == null || internalPanel.getClass() != owner.getCompletedPanel(this, getFileDatabase().getPath()).getClass())) {
                oldPanel = internalPanel;
                internalPanel = owner.getCompletedPanel(this, getFileDatabase().getPath());
            }
        } else if (fileDatabase instanceof FileDatabaseWithChangableLocation && ((FileDatabaseWithChangableLocation) fileDatabase).driveIsDisconnected()) {
            if (internalPanel == null || internalPanel.getClass() != DriveDoesntExistPanel.class) {
                oldPanel = internalPanel;
                internalPanel = new DriveDoesntExistPanel(this, getFileDatabase().getPath());
            }
        } else if (getMethod() == null) {
            //if they haven't yet chosen, let them choose:
            if (internalPanel == null || internalPanel.getClass() != ChooseMethodPanel.class) {
                oldPanel = internalPanel;
                internalPanel = new ChooseMethodPanel(this, getFileDatabase().getPath());
            }
        } else if (getMethod().equals(DOING_IT_MYSELF)) {
            if (internalPanel == null || internalPanel.getClass() != DownloadItYourselfPanel.class || !internalPanel.getPath().equals(getFileDatabase().getPath())) {
                oldPanel = internalPanel;
                internalPanel = new DownloadItYourselfPanel(this, getFileDatabase().getPath(), owner.getDoItYourselfInstructions());
            }
        } else {
            // Any stored value other than DOING_IT_MYSELF ends up here; with assertions disabled
            // it gets the managed download panel.
            assert getMethod().equals(GENEIOUS_DOING_IT);
            if (internalPanel == null || internalPanel.getClass() != GeneiousManagedDownloadPanel.class || !internalPanel.getPath().equals(getFileDatabase().getPath())) {
                oldPanel = internalPanel;
                internalPanel = new GeneiousManagedDownloadPanel(this, internalPanelListener, getFileDatabase().getPath(), shouldStartDownloadingImmediately());
            }
        }
        if (owner instanceof FileSetupService)
            internalPanel.whiten();

        // Runs even when nothing was replaced (oldPanel null), so the holder is refilled and
        // internalPanelListener fires on every call.
        changeInternalPanel(oldPanel, internalPanel);
    }

    /**
     * Shuts down the outgoing panel before it is removed. The listener is told before the holder's
     * contents change.
     */
    protected void changeInternalPanel(FileSetupInternalPanel oldPanel, FileSetupInternalPanel newPanel) {
        if (oldPanel != null) {
            oldPanel.shutdown();
        }
        internalPanelListener.objectChanged();
        internalPanelHolder.removeAll();
        internalPanelHolder.add(newPanel, BorderLayout.CENTER);
        internalPanelHolder.revalidate();
    }

    protected FileSetupInternalPanel getInternalPanel() {
        return internalPanel;
    }

    /**
     * Builds the header HTML: a stylesheet head, a title row with an optional icon cell, the
     * owner's description, and an optional location paragraph.
     */
    final String getTitleString(boolean withIcon, FileSetupOwner owner) {
        String iconUrlString = null;
        if (withIcon) {
            URL urlForImage = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32());
            iconUrlString = urlForImage.toString();
        }
        String title = owner.getName();

        String titleString = "<head><style type=\"text/css\">" + GuiUtilities.getHtmlStylesheet() + "</style></head>";
        titleString += "<body><center><table><tbody><tr>" +
                (withIcon ? ("<td><img src=\"" + iconUrlString + "\"></td>") : "") +
                "<td><h1>" + title + "</h1></td></tr></tbody></table><br>";

        String description = owner.getDescription();

        if (description != null) {
            // Strips one outer html wrapper so the description can be embedded in this body:
            // "<html>" is 6 characters and "</html>" is 7, so "<html>Hi</html>" becomes "Hi".
            if (description.startsWith("<html>")) {
                description = description.substring(6, description.length());
            }

            if (description.endsWith("</html>")) {
                description = description.substring(0, description.length() - 7);
            }

            titleString += description;
        }

        if (showLocation) {
            File location = new File(fileDatabase.getPath());
            titleString += "<p>" + "Your database location is currently set to: <br><br><b>" + location.getAbsolutePath() + "</b>" + "</html>";
        }
        return titleString;
    }

    /**
     * Stores the choice in preferences, so it survives restarts, then rebuilds the child panel to
     * match.
     */
    public void doItMyself() {
        preferences.put(METHOD_KEY, DOING_IT_MYSELF);
        setInternalPanel();
    }

    public void geneiousDoes() {
        preferences.put(METHOD_KEY, GENEIOUS_DOING_IT);
        setInternalPanel();
    }

    public static final String METHOD_KEY = "METHOD";

    public static final String DOING_IT_MYSELF = "doing_it_myself";
    public static final String GENEIOUS_DOING_IT = "geneious_doing_it";

    /**
     * Null until the user has chosen, which is what makes setInternalPanel offer
     * ChooseMethodPanel.
     */
    private String getMethod() {
        return preferences.get(METHOD_KEY, null);
    }

    protected static String getVersionSizePreferenceKey(String version, String file) {
        // For version v1 and file db this gives v1_db_size.
        return version + "_" + file + "_size";
    }

    protected static String getVersionDatePreferenceKey(String version, String file) {
        // For version v1 and file db this gives v1_db_date.
        return version + "_" + file + "_date";
    }

    public void shutdown() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if (mainFrame != null) {
            mainFrame.removeWindowFocusListener(windowFocusListener);
        }
        internalPanel.shutdown();
    }

    public void doOnPresenceNotification(FileDatabaseFile fileDatabaseFile, boolean present) {
        // A file reported absent while it still reports being set up is deleted from the database
        // directory; the result of delete is ignored. The panel is rebuilt later on the event
        // thread.
        if (!present && fileDatabaseFile.isSetUp()) {
            //if we get here then we've had a delete occur and we should delete any left over setup files
            (new File(getFileDatabase().getPath() + File.separator + fileDatabaseFile.getFilename())).delete();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setInternalPanel();
                }
            });
        }
    }

    /**
     * Goes through the owner, so the owner's own handling runs before any panel-level handling it
     * passes back here.
     */
    void presenceNotification(FileDatabaseFile fileDatabaseFile, boolean present) {
        owner.presenceNotification(fileDatabaseFile,present);
    }
}
