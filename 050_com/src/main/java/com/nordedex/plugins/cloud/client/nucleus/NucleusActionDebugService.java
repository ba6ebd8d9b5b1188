/*
 * Adds a developer-only panel with three buttons, and each button stress-tests folder creation in
 * the cloud workspace. Clicking a button asks for a folder name. A BackgroundTask then deletes any
 * top-level folder with that name, recreates it, tries to share it, selects it in the service tree
 * and creates 100 numbered subfolders inside it. The three modes differ only in how the subfolder
 * requests are issued: one request per folder in turn, one request carrying every name, or one
 * separate worker per folder. Every test run sends its requests to the workspace given to the
 * constructor.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.components.GSeparatedPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.BackgroundTask;
import com.nordedex.plugins.cloud.primitives.FolderInfo;
import com.nordedex.plugins.cloud.primitives.SharingPermissions;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.CreateFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.DeleteFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.GetFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.ShareFolderRequest;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class NucleusActionDebugService extends GeneiousServiceWithPanel {
    /**
     * Target of every request the tests issue. It is checked for null at construction, so a test
     * cannot fail later on a missing workspace.
     */
    private final CloudWorkspace workspace;

    /**
     * Replaced on each getPanel call, so it refers only to the most recently built panel.
     */
    private GSeparatedPanel separatedPanel;

    public NucleusActionDebugService(CloudWorkspace workspace) {
        Preconditions.checkNotNull(workspace);
        this.workspace = workspace;
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
    }

    @Override
    public String getUniqueID() {
        // Nesting under the parent's ID keeps this ID distinct when the service sits below another
        // one. For example, a parent ID of "cloud" gives "cloud/debug_actions". With no parent,
        // the bare ID is used.
        if (getParentService() != null) {
            return getParentService().getUniqueID() + "/debug_actions";
        }
        return "debug_actions";
    }

    @Override
    public String getName() {
        return "Debug Actions (dev)";
    }

    @Override
    public String getNameForSorting() {
        // The websocket debug service returns the same key, so the two debug services sort next to
        // each other.
        return "  3-Debug";
    }

    @Override
    public String getDescription() {
        return "Debug actions for " + CloudPlugin.getCloudName() + ".";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.agent.getIcons();
    }

    @Override
    public JPanel getPanel() {
        // Centres a single 480-pixel-wide column that holds the header and the buttons.
        GPanel layoutPanel = new GPanel(new MigLayout(new LC().alignX("center"), new AC()));
        separatedPanel = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);
        layoutPanel.add(separatedPanel, new CC().width("480"));
        separatedPanel.add(new GHeaderLabel("Debug Actions"));

        separatedPanel.add(createModeButton(PoppingTestMode.SERIAL));
        separatedPanel.skipNextSeparator();
        separatedPanel.add(createModeButton(PoppingTestMode.BATCH));
        separatedPanel.skipNextSeparator();
        separatedPanel.add(createModeButton(PoppingTestMode.PARALLEL));

        return layoutPanel;
    }

    /**
     * Chooses how runTest dispatches the subfolder creations.
     */
    enum PoppingTestMode {
        SERIAL, PARALLEL, BATCH
    }

    private JComponent createModeButton(PoppingTestMode mode) {
        // The label uses the lower-cased mode name, so BATCH gives "...popping in batch".
        GButton button = new GButton("Make a bunch of folders to test popping in " + mode.toString().toLowerCase());
        // The test and the tooltip both use this value, so they always report the same count.
        final int folderCount = 100;
        button.addActionListener(event -> {
            GTextField field = new GTextField("Popping Test");
            // The field starts as "Popping Test". Its text is read after the dialog returns and
            // becomes the top-level folder name.
            Dialogs.showInputDialog("Enter a folder name", "Enter a folder name", button, new JComponent[]{field});
            String folderName = field.getText();
            // Runs all network calls off the event thread. The anonymous task closes over
            // folderName, mode and folderCount.
            BackgroundTask<?, ?> backgroundTask = new BackgroundTask<Object, Object>() {

                @Override
                protected Object doInBackground() throws Exception {
                    return runTest();
                }

                protected Void runTest() throws Exception {
                    // Deleting any existing folder with this name first means each run starts from
                    // an empty folder instead of adding to an earlier run's subfolders.
                    Optional<CloudWorkspaceService> existingFolder = workspace.getTopLevelFolders().find(folderName);
                    if (existingFolder.isPresent()) {
                        workspace.execute(new DeleteFolderRequest(existingFolder.get(), ProgressListener.EMPTY));
                    }
                    CloudWorkspaceService topLevelFolderService = workspace.getTopLevelFolders().create(folderName);
                    try {
                        // Fetches the new folder's info to get its id. The sharing map then holds
                        // a single entry keyed by that id.
                        final FolderInfo topLevelFolderInfo = workspace.execute(new GetFolderRequest(ProgressListener.EMPTY, topLevelFolderService.getFolderId()));
                        final SharingPermissions permissions = new SharingPermissions(true, true, true, false);
                        workspace.execute(new ShareFolderRequest(ProgressListener.EMPTY, topLevelFolderService, Map.of(topLevelFolderInfo.id, permissions)));
                    } catch (ClientException e) { // Probably in a personal workspace. Suppress exception and press on.
                        Logs.warning("Failed to set sharing, you may be in a personal workspace");
                    }

                    // The new folder is selected between two one-second pauses, so it is shown in
                    // the service tree before any subfolder request starts.
                    ThreadUtilities.sleep(1000);
                    PrivateApiUtilities.selectService(topLevelFolderService.getUniqueID());
                    ThreadUtilities.sleep(1000);

                    // Names run from "Folder 001" to "Folder 100". The %03d padding keeps them in
                    // numeric order when they are sorted as strings.
                    List<String> folderNames = IntStream.range(0, folderCount).mapToObj(i -> String.format("Folder %03d", i+1))
                                                        .collect(Collectors.toList());

                    switch (mode) {
                        case SERIAL:
                            for(String name : folderNames) {
                                // SERIAL: each execute call returns before the next request is
                                // built, so folders are created one after another.
                                workspace.execute(new CreateFolderRequest(topLevelFolderService, name));
                            }
                            break;
                        case BATCH:
                            // BATCH: a single request carries all 100 names.
                            workspace.execute(new CreateFolderRequest(topLevelFolderService, folderNames, ProgressListener.EMPTY));
                            break;
                        case PARALLEL:
                            for(String name : folderNames) {
                                // PARALLEL: starts one worker per name and keeps no reference to
                                // it, so this task neither waits for nor inspects the workers'
                                // results.
                                workspace.createWorker(new CreateFolderRequest(topLevelFolderService, name)).execute();
                            }
                            break;
                        default:
                            // Unreachable while the enum has only these three values. With
                            // assertions off, an unknown mode would fall through and return null.
                            assert false : "Unknown test mode: " + mode;
                    }
                    return null;
                }
            };

            // Any exception thrown by runTest, such as a failed delete or create, is shown as a
            // full stack trace in a dialog.
            backgroundTask.onError(err -> Dialogs.showMessageDialog(StringUtilities.formatStackTrace(err), "Something went wrong!"));
            backgroundTask.execute();
        });
        button.setToolTipText("Creates " + folderCount + " folders");
        return button;
    }
}
