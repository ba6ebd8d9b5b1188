/*
 * Runs the activation tool with the arguments the base ActivationExecution takes, then cleans up
 * license sources whether or not the command succeeded. Cleanup covers the local source only when
 * the instance may write trusted storage, and the server source only when server licensing is on.
 * getProxy converts the system proxy settings into the ProxyConfig the base class uses.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationExecution;
import com.nordedex.activation.OutputListener;
import com.nordedex.activation.ProxyConfig;
import com.nordedex.activation.ServerLicensingChecker;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.LicenseSourceCleaner;
import com.nordedex.iseek.license.ServerLicenseSourceCleaner;
import com.nordedex.iseek.standard.preferences.ConnectionPreferences;
import com.nordedex.iseek.standard.preferences.ConnectionSettings;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public class ApplicationActivationExecution extends ActivationExecution {
    /**
     * Set at construction; it decides only whether LicenseSourceCleaner runs after each command.
     */
    private final boolean mayWriteToTrustedStorage;

    protected ApplicationActivationExecution(boolean mayWriteToTrustedStorage) {
        super("activation", "appactutil");
        this.mayWriteToTrustedStorage = mayWriteToTrustedStorage;
    }

    @Override
    public void execute(String[] params, boolean needsSaving, OutputListener outputListener) throws DocumentOperationException {
        // The finally block runs the cleanup even when the command throws, and the exception still
        // propagates to the caller.
        try {
            super.execute(params, needsSaving, outputListener);
        } finally {
            Logs.fine("Clearing license source at end of activation");
            if(mayWriteToTrustedStorage) {
                LicenseSourceCleaner.clean();
            }
            if(ServerLicensingChecker.isServerLicensing()) {
                ServerLicenseSourceCleaner.clean();
            }
        }

    }

    protected ProxyConfig getProxy() {
        ConnectionSettings settings = ConnectionPreferences.getSettings();

            // When no proxy applies, ProxySelector returns a list holding Proxy.NO_PROXY, whose
            // null address leads to the empty config below.
            List proxies = ProxySelector.getDefault().select(URI.create("http://www.software-vendor.example"));

            // No proxy on Windows or when the system proxy has no socket address
            if ((SystemUtilities.isWindows()) || proxies.size() == 0 || ((Proxy) proxies.get(0)).address() == null
            || (!(((Proxy) proxies.get(0)).address() instanceof InetSocketAddress))) {
                return new ProxyConfig();
            } else {
                InetSocketAddress inetAddress = (InetSocketAddress) ((Proxy) proxies.get(0)).address();
                ProxyConfig config = new ProxyConfig(inetAddress.getHostName(), "" + inetAddress.getPort());
                PasswordAuthentication auth = settings.getProxyAuthentication();
                if (auth != null) {
                    config.setCredentials(auth.getUserName(), String.valueOf(auth.getPassword()));
                }
                return config;
            }
    }

}
