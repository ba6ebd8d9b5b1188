/*
 * Shows the signed-in cloud user's profile: a header, the user's name, email and storage usage,
 * optional connection hindrances, and a footer with legal links. The panel starts empty and is
 * filled only by resetPanel, which the connection listener calls when login completes or the retry
 * state settles on a new non-retrying value. Each rebuild creates new rootPanel and
 * quotaAlertPanel instances, and getUserInfoPanel then starts a background load whose done()
 * writes into both. Logout buttons act on the workspace the supplier returns at click time.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.components.GSeparatedPanel;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.CloudFeatures;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.BackoffScheduler;
import com.nordedex.plugins.cloud.client.ConnectionListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.HyperlinkOpener;
import com.nordedex.plugins.cloud.primitives.QuotaInfo;
import com.nordedex.plugins.cloud.primitives.UserAccount;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.awt.Component;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public final class UserProfilePanel extends JPanel {

    /**
     * Used to register the listener, to load the current user and quota in the background, and to
     * read hindrances.
     */
    private final NucleusCloudConnection connection;
    /**
     * Registered with the connection in the constructor; it rebuilds the panel on login and on
     * settled retry-state changes.
     */
    private final ConnectionListener listener;
    /**
     * Read only when a logout button is clicked; an empty Optional makes logout do nothing.
     */
    private final Supplier<Optional<CloudWorkspace>> workspaceSupplier;

    /**
     * Replaced on every rebuild; the user-info worker hides it in its initializer and may show it
     * in done(), so resetPanel must assign it before calling getUserInfoPanel.
     */
    private AlertPanel quotaAlertPanel;
    /**
     * Also written to by the worker's done(), which appends the internal-account panel to
     * whichever rootPanel is current at that time.
     */
    private GSeparatedPanel rootPanel;

    public UserProfilePanel(NucleusCloudConnection connection,  Supplier<Optional<CloudWorkspace>> workspace) {
        this.connection = connection;
        this.listener = new ConnectionListener() {
            // Last settled retry state, starting at CONNECTED so that an unchanged CONNECTED event
            // does not rebuild the panel.
            ConnectionRetryState retryState = ConnectionRetryState.CONNECTED;

            @Override
            public void onLoginStateChanged(ConnectionLoginState state) {
                // Other login states leave the current content as it is.
                if (state == ConnectionLoginState.LOGGED_IN) {
                    resetPanel();
                }
            }

            @Override
            public void onRetryStateChanged(ConnectionRetryState newState) {
                // RETRYING events and repeats of the stored state are ignored; e.g. CONNECTED,
                // RETRYING, CONNECTED causes no rebuild, while a move to a different non-RETRYING
                // state is stored and rebuilds.
                if (!(ConnectionRetryState.RETRYING == newState || retryState == newState)) {
                    retryState = newState;
                    resetPanel();
                }
            }
        };
        this.connection.addConnectionListener(listener);
        this.workspaceSupplier = workspace;
    }
    
    private void resetPanel() {
        // The layout is replaced on each rebuild: content centred horizontally, with 16-pixel
        // insets at top and bottom.
        setLayout(new MigLayout(new LC().alignX("50%").insets("16", "0", "16", "0")));

        rootPanel = new GSeparatedPanel(GSeparatedPanel.Style.INVISIBLE);

        rootPanel.add(getHeaderPanel());

        // hideMode(3) makes invisible children take no space, so the hidden quota alert leaves no
        // gap.
        GPanel infoFormPanel = new GPanel(new MigLayout(LayoutFactory.defaultLc().wrapAfter(1).hideMode(3).fillX()));
        rootPanel.add(infoFormPanel);

        GSeparatedPanel userInfoPanel = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);
        infoFormPanel.add(userInfoPanel, new CC().growX());

        quotaAlertPanel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        // dockNorth places the alert above the user info even though it is added after it.
        infoFormPanel.add(quotaAlertPanel, new CC().dockNorth().gapBottom("16"));

        // Returns at once with a loading placeholder; the real content arrives later in the
        // worker's done().
        userInfoPanel.add(getUserInfoPanel());

        if (CloudFeatures.isHindrancesEnabled()) {
            userInfoPanel.add(new ConnectionHindrancePanel(connection.getHindrances()));
        }

        // Old children are removed only after the new tree is built, so the previous content stays
        // visible until the swap.
        removeAll();
        add(rootPanel, new CC());
        // The footer is docked to the bottom edge and stretched to the full width.
        add(getFooterPanel(), new CC().dockSouth().growX());
    }


    private Component getHeaderPanel() {
        JPanel panel = new JPanel(new MigLayout(LayoutFactory.defaultLc().wrapAfter(1), new AC().grow().align("center")));
        panel.add(new GHeaderLabel(CloudPlugin.getCloudName()), new CC().gapBottom("8"));
        // HTML pane whose link lets the user ask for support or more storage.
        panel.add(GTextPane.createHtmlPane(String.format("Please <a href=\"%s\">contact us</a> if you have any feedback or you are interested in more storage.", "https://help.vendor.example/hc/en-us/requests/new?ticket_form_id=360000789151")));
        return panel;
    }

    private JPanel getUserInfoPanel() {
        final JPanel infoPanel = new GPanel();
        infoPanel.setLayout(new MigLayout(LayoutFactory.defaultLc().wrapAfter(1).fillX()));
        // The instance initializer runs on the calling thread when the worker is created,
        // doInBackground runs off the event thread, and done() runs on the Swing event thread.
        new SwingWorker<Pair<UserAccount, QuotaInfo>, Void>() {
            {
                // The placeholder includes a logout button, so the user can log out while loading
                // is still in progress.
                infoPanel.removeAll();
                infoPanel.add(new GLabel("Loading..."));
                infoPanel.add(getLogoutButton());
                // Hidden until done() finds that usage has reached the limit.
                quotaAlertPanel.setVisible(false);
            }

            protected Pair<UserAccount, QuotaInfo> loadProfile() throws Exception {
                // The two calls run one after the other; if either throws, done() receives the
                // failure as an ExecutionException.
                return new Pair<>(connection.getCurrentUser(), connection.getStorageQuota());
            }

            @Override
            protected void done() {
                infoPanel.removeAll();
                try {
                    Pair<UserAccount, QuotaInfo> userAccountQuotaPair = get();
                    UserAccount account = userAccountQuotaPair.getItemA();
                    QuotaInfo quota = userAccountQuotaPair.getItemB();

                    String userText = account.userName;
                    // When the user name is the same as the email, the display name is shown
                    // instead, so the email does not appear twice.
                    if (userText.equals(account.email)) userText = account.displayName;
                    GLabel userLabel = new GLabel("<html><b>" + userText + "</b></html>", SwingConstants.LEFT);
                    userLabel.setFont(userLabel.getFont().deriveFont(14f));
                    infoPanel.add(userLabel);
                    infoPanel.add(new GLabel(account.email, SwingConstants.LEFT));

                    // A null limit means unlimited storage: no progress bar is shown and the limit
                    // text reads "Unlimited".
                    boolean quotaLimited = quota.limitBytes != null;
                    if (quotaLimited) {
                        // A scale of 1000 gives tenths of a percent; e.g. a used fraction of
                        // 0.4567 rounds to 457.
                        final int maximum = 1000;
                        JProgressBar progressBar = new JProgressBar(0, maximum);
                        progressBar.setValue((int) Math.round(maximum * quota.usedFraction()));
                        progressBar.setForeground(UI.General.getBrandColor());
                        infoPanel.add(progressBar, new CC().growX());
                    }

                    // Shows the error alert once usage has reached the limit; e.g. 5 GB used of a
                    // 5 GB limit triggers it.
                    if (quota.limitBytes != null && quota.usedBytes >= quota.limitBytes) {
                        quotaAlertPanel.setVisible(true);
                        quotaAlertPanel.showAlert("<html>You've reached your storage limit. Please contact us if you are interested in more storage.</html>"
                                , null, AlertPanel.AlertLevel.ERROR);
                    }

                    String usedText = StringUtilities.bytesToString(quota.usedBytes);
                    String limitText = quotaLimited ? StringUtilities.bytesToString(quota.limitBytes) : "Unlimited";
                    infoPanel.add(new GLabel("<html><b>" + usedText + "</b> of <b>" + limitText + "</b></html>"));

                    // Accounts in two particular email domains also get extra account details,
                    // appended to rootPanel below the info form.
                    if (account.email.endsWith("@vendor.example") || account.email.endsWith("@parent.example")) {
                        GPanel internalPanel = new GPanel(new MigLayout(new LC().wrapAfter(1).insets("0")));
                        rootPanel.add(internalPanel);

                        JLabel label = new JLabel("The following is only displayed for @vendor.example & @parent.example accounts:",
                                SwingConstants.LEFT);
                        label.setForeground(UI.General.getTextSecondaryColor());
                        internalPanel.add(label);

                        label = new JLabel("<html>" + account.internalInfo + "</html>", SwingConstants.LEFT);
                        label.setForeground(UI.General.getTextSecondaryColor());
                        internalPanel.add(label);
                    }

                    // Added last but docked west, so the icon sits to the left of the text column.
                    GLabel iconLabel = new GLabel(IconUtilities.getIcons("person32.png").getOriginalIcon());
                    iconLabel.setVerticalAlignment(SwingConstants.TOP);
                    infoPanel.add(iconLabel, new CC().dockWest().gapRight("15"));
                }
                catch (InterruptedException e) {
                    // We'll never call get() until the worker has completed, so it shouldn't happen
                }
                catch (ExecutionException e) {
                    // The exception's cause selects the prefix; BackendServerDownException is
                    // tested first because the cast below shows it is also a ClientException.
                    Throwable cause = e.getCause();
                    String errHeader;
                    String errMessage;
                    if (cause instanceof BackendServerDownException) {
                        // A blank prefix, so only the server's user message is shown.
                        errHeader = " ";
                        errMessage = ((ClientException) cause).getUserMessage();
                    } else if (cause instanceof ClientException) {
                        errHeader = "Network Error: ";
                        errMessage = ((ClientException) cause).getUserMessage();
                    } else {
                        errHeader = "Error occurred: ";
                        // Any other failure shows the ExecutionException's own message.
                        errMessage = e.getMessage();
                    }
                    String errorMessage = String.format("<html>%s %s</html>", errHeader, errMessage);
                    GLabel errorLabel = new GLabel(errorMessage);
                    infoPanel.add(errorLabel);
                }
                finally {
                    // In the finally block, so a logout button is added after both success and
                    // failure.
                    infoPanel.add(getLogoutButton());
                }
                // Needed because components are replaced after the panel has already been laid
                // out.
                infoPanel.revalidate();
                super.done();
            }

            @Override
            protected Pair<UserAccount, QuotaInfo> doInBackground() throws Exception {
                return loadProfile();
            }
        }.execute();

        return infoPanel;
    }

    public JButton getLogoutButton() {
        JButton logoutButton = new GButton("Logout");
        // The logout is handed to BackoffScheduler.runWithBackoff, and the workspace is looked up
        // from the supplier when that task runs.
        logoutButton.addActionListener(e -> BackoffScheduler.runWithBackoff(() -> workspaceSupplier.get().ifPresent(workspace -> {workspace.logout();})));
        return logoutButton;
    }

    private JPanel getFooterPanel() {
        HyperlinkButton policyButton = new HyperlinkButton("Privacy Policy",
                e -> HyperlinkOpener.open("https://www.vendor.example/privacy-policy/"), false, true);
        HyperlinkButton termsButton = new HyperlinkButton("Terms of service",
                e -> HyperlinkOpener.open("https://assets.vendor.example/legal/terms-of-service.pdf"), false, true);

        GPanel footerPanel = new GPanel(new MigLayout(LayoutFactory.defaultLc(), new AC().grow().align("center")));
        // split() puts both links and the bullet into one centred cell.
        footerPanel.add(policyButton, new CC().split());
        footerPanel.add(new GLabel("•"));
        footerPanel.add(termsButton);

        return footerPanel;
    }
}
