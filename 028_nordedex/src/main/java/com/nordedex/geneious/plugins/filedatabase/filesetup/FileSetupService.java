/*
 * Presents a file database as a service whose panel is a scrolling FileSetupPanel. initialize
 * stores the service listener, builds the panel on the event thread and waits for it, adds the
 * child services, and sends each file's presence to the subclass and the panel. The tree label
 * gets a suffix from how many files are set up. The panel recomputes it through
 * setUpStatusListener each time it swaps its child panel, and a label change is reported only when
 * the suffix actually changes.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public abstract class FileSetupService extends GeneiousServiceWithPanel implements FileSetupOwner {

    /**
     * setupPanel is null if initialize never ran or failed before building it.
     */
    public void _shutdown() {
        if(setupPanel != null) {
            setupPanel.shutdown();
        }
    }


    private FileSetupPanel setupPanel;
    private GeneiousServiceListener serviceListener;

    public String getServiceTreeLabel(boolean selected, boolean expanded) {
        return getName() + setUpStatusSuffix;
    }

    protected abstract FileDatabase getFileDatabase();

    protected abstract List<GeneiousService> getChildServicesToAdd();

    protected abstract void doOnPresenceNotification(FileDatabaseFile fileDatabaseFile, boolean present);

    /**
     * The subclass hook runs first, then the panel's handling, which may delete leftover files.
     */
    public void presenceNotification(FileDatabaseFile fileDatabaseFile, boolean present) {
        doOnPresenceNotification(fileDatabaseFile,present);
        if(setupPanel != null) {
            setupPanel.doOnPresenceNotification(fileDatabaseFile,present);
        }
    }


    /**
     * Empty when every file is set up, including when the database has no files at all.
     */
    private String setUpStatusSuffix = "";

    private SimpleListener setUpStatusListener = new SimpleListener() {

        // With three files: one set up gives " (Partially set up)", none gives " (Not set up)",
        // and three gives an empty suffix. It needs serviceListener, which is why initialize
        // assigns that before building the panel, whose constructor already fires this listener.
        public void objectChanged() {
            final String oldSuffix = setUpStatusSuffix;
            final int files = getFileDatabase().getSetUpFiles().size();
            if(files == getFileDatabase().list().size()) {
                setUpStatusSuffix = "";
            }
            else if (files > 0) {
                setUpStatusSuffix = " (Partially set up)";
            }
            else {
                setUpStatusSuffix = " (Not set up)";
            }
            if (!oldSuffix.equals(setUpStatusSuffix)) {
                serviceListener.serviceTreeLabelChanged();
            }
        }
    };

    public void initialize(GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;
        try {
            // Builds the Swing components on the event thread and waits, so setupPanel and
            // servicePanel are set before the loops below. initialize must not itself run on the
            // event thread, where invokeAndWait throws an Error.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    setupPanel = new FileSetupPanel(FileSetupService.this, getFileDatabase(), setUpStatusListener, true);
                    JScrollPane scrollPane = new JScrollPane(setupPanel);
                    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                    scrollPane.setBorder(BorderFactory.createEmptyBorder());
                    servicePanel = new GPanel(new BorderLayout());
                    servicePanel.add(scrollPane, BorderLayout.CENTER);
                }
            });
        } catch (InterruptedException e) {
            // Failures are only printed, so servicePanel may stay null and getPanel then returns
            // null.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
           e.printStackTrace();
        }
        for(GeneiousService service : getChildServicesToAdd()) {
            serviceListener.childServiceAdded(service);
        }

        // Initial presence for each file reaches both the subclass hook and the panel.
        for(FileDatabaseFile file : getFileDatabase().list()) {
            presenceNotification(file,file.isSetUp());
        }
        // Recomputes the suffix after all presence notifications, reporting a label change only if
        // it differs from the value set during panel construction.
        setUpStatusListener.objectChanged();
    }

    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    private JPanel servicePanel;

    public JPanel getPanel() {
        return servicePanel;
    }
}
