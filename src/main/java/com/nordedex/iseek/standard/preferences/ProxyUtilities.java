/*
 * Holds one process-wide proxy username and password, and applies proxy choices through JVM system
 * properties. showAuthenticationDialog edits the stored credentials. The single lazily created
 * Authenticator hands back whatever credentials are stored at the moment a connection asks.
 * applyProxySettings sets or clears the HTTP and SOCKS host and port properties. detectProxyType
 * tries HTTP, then SOCKS, then falls back to direct, judging each by testInternetConnection. That
 * test opens a fixed web address while a delay dialog exists, and a watchdog thread can mark it
 * failed after ten seconds.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Simple static access to proxy settings, so that connections requiring authentication can be made.
 *
 */
public class ProxyUtilities {
    private static Authenticator authenticator;
    /**
     * Shared by the dialog, the setter and the authenticator. A null value means no credentials
     * are offered.
     */
    private static PasswordAuthentication passwordAuthentication;

    private ProxyUtilities() {
    }

    public static void showAuthenticationDialog() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JTextField usernameField = new GTextField(18);
                // The fields are pre-filled from the stored credentials, so reopening the dialog
                // shows the current values.
                if (passwordAuthentication != null) usernameField.setText(passwordAuthentication.getUserName());
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Proxy Authentication Details", null, Dialogs.DialogIcon.QUESTION);
                OptionsPanel optionsPanel = new OptionsPanel();
                optionsPanel.setVerticalSpacing(2, 5);
                JPasswordField passwordField = new JPasswordField(18);
                if (passwordAuthentication != null) {
                    passwordField.setText(new String(passwordAuthentication.getPassword()));
                }
                optionsPanel.addComponentWithLabel("Username", usernameField, false);
                optionsPanel.addComponentWithLabel("Password", passwordField, false);

                Object answer = Dialogs.showDialog(dialogOptions, optionsPanel);
                // Cancel leaves the stored credentials unchanged.
                if (answer.equals(Dialogs.OK)) {
                    String username = usernameField.getText();
                    char[] password = passwordField.getPassword();
                    // Clearing both fields removes the credentials instead of storing an empty
                    // pair. A username with an empty password is still stored.
                    if (username.length() == 0 && password.length == 0) {
                        passwordAuthentication = null;
                    } else {
                        passwordAuthentication = new PasswordAuthentication(username, password);
                    }
                }
            }
        });
    }

    public static PasswordAuthentication getPasswordAuthentication2() {
        return passwordAuthentication;
    }

    public static void setPasswordAuthentication(PasswordAuthentication passwordAuthentication) {
        ProxyUtilities.passwordAuthentication = passwordAuthentication;
    }

    public static Authenticator getAuthenticator() {
        // Created once and reused. Because it reads the field on every request, later credential
        // changes take effect without replacing it.
        if (authenticator == null) {
            authenticator = new Authenticator() {

                protected PasswordAuthentication getPasswordAuthentication() {
                    return passwordAuthentication;
                }

            };
        }
        return authenticator;
    }

    /**
     * @param hostname The hostname to detect.
     * @param port     The port number to detect.
     * @param owner    The owner of the dialog shown while the connection is tested.
     * @return The proxy type.
     */
    public static Proxy.Type detectProxyType(String hostname, int port, JDialog owner) {
        // Installed first, so a proxy that asks for credentials during the tests gets the stored
        // ones.
        Authenticator.setDefault(ProxyUtilities.getAuthenticator());
        Logs.temp("test http");
        applyProxySettings(Proxy.Type.HTTP, hostname, port);
        if (testInternetConnection(owner)) {
            Logs.temp("http success");
            return Proxy.Type.HTTP;
        } else {
            Logs.temp("test socks");
            applyProxySettings(Proxy.Type.SOCKS, hostname, port);
            if (testInternetConnection(owner)) {
                Logs.temp("socks success");
                return Proxy.Type.SOCKS;
            } else {
                // If both tests fail, the proxy properties are cleared, so the JVM is left on
                // direct connections.
                applyProxySettings(Proxy.Type.DIRECT, null, 0);
                return Proxy.Type.DIRECT;
            }
        }
    }

    public static void applyProxySettings(Proxy.Type type, String hostname, int port) {
        // Each proxy type removes the other type's properties, so only one proxy is configured at
        // a time. Example: HTTP with port 8080 sets http.proxyPort to "8080" and http.proxyHost to
        // the hostname, and removes both socks properties.
        if (type != Proxy.Type.DIRECT) {
            System.getProperties().put("proxySet", "true");
            Authenticator.setDefault(getAuthenticator());

            if (type == Proxy.Type.HTTP) {
                System.getProperties().remove("socksProxyPort");
                System.getProperties().remove("socksProxyHost");
                System.getProperties().put("http.proxyPort", "" + port);
                System.getProperties().put("http.proxyHost", hostname);
            } else {
                System.getProperties().remove("http.proxyPort");
                System.getProperties().remove("http.proxyHost");
                System.getProperties().put("socksProxyPort", "" + port);
                System.getProperties().put("socksProxyHost", hostname);
            }
        } else {
            // Direct clears all five properties, and the hostname and port are ignored.
            System.getProperties().remove("http.proxyPort");
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("socksProxyPort");
            System.getProperties().remove("socksProxyHost");
            System.getProperties().remove("proxySet");
        }
    }

    /**
     * Tests to see if an internet connection is possible.
     *
     * @param owner The owner of the dialog that will be brought up during the test.  If null, no dialog will be brought
     *              up.
     * @return <code>true</code> if an internet connection was made.
     */
    public static boolean testInternetConnection(final JDialog owner) {
        // Starts as true and is cleared only by a failed connection or by the watchdog finding the
        // test unfinished.
        final AtomicBoolean success = new AtomicBoolean(true);
        final AtomicReference<DelayDialog> delayDialog = new AtomicReference<DelayDialog>();

        final AtomicBoolean finished = new AtomicBoolean(false);
        Runnable runnable = new Runnable() {
            public void run() {
                if (owner != null) {
                    delayDialog.set(new DelayDialog(owner, "Testing connection..."));
                } else {
                    delayDialog.set(new DelayDialog(GuiUtilities.getMainFrame(), "Testing connection..."));
                }
            }
        };
        // The delay dialog must exist before the watchdog or the test call get() on it. It is
        // therefore created synchronously, on the event thread.
        if (!EventQueue.isDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                ErrorUtilities.displayTalkbackDialog(e);
            } catch (InvocationTargetException e) {
                ErrorUtilities.displayTalkbackDialog(e);
            }
        } else {
            runnable.run();
        }
        final Thread connectionTester = new Thread("ProxyUtilities: Testing internet connection") {
            public void run() {
                long start = System.currentTimeMillis();
                // automatically fail after 10 seconds
                while (true) {
                    // The loop sleeps in half-second steps until 10000 ms have passed. It does not
                    // stop early when the test finishes.
                    if (System.currentTimeMillis() - start < 10000) {
                        ThreadUtilities.sleep(500);
                    } else {
                        break;
                    }
                }
                // If the test already finished, its result stands. Otherwise the result is forced
                // to false and the dialog is closed.
                if (finished.get()) {
                    return;
                }
                success.set(false);
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        delayDialog.get().setVisible(false);
                        delayDialog.get().dispose();
                    }
                });
            }
        };
        connectionTester.start();

        Runnable testRunnable = new Runnable() {
            public void run() {
                try {
                    URL url = new URL("http://www.ncbi.nlm.nih.gov");
                    assert (!EventQueue.isDispatchThread());
                    // Reading the content length makes the connection be opened, and any
                    // IOException counts as failure. The assert expects this to run off the event
                    // thread.
                    url.openConnection().getContentLength();
                } catch (IOException e) {
                    Logs.temp("test failed: " + e.getMessage());
                    success.set(false);
                }
                // The dialog is closed whether the test passed or failed.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        delayDialog.get().setVisible(false);
                        delayDialog.get().dispose();
                    }
                });
            }
        };

        if (owner != null) {
            //we start testing up on another thread and bring up the dialog on the main swing thread
            new Thread(testRunnable, "ProxyUtilities: show dialog after testing internet connection").start();
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    delayDialog.get().setVisible(true);
                }
            });
        } else {
            // With no owner, the test runs on the calling thread, and the dialog created above is
            // never made visible.
            testRunnable.run();
        }
        // Setting finished tells the watchdog, once it wakes, to leave the result alone.
        finished.set(true);
        return success.get();
    }
}
