/*
 * Shows an undecorated, draggable startup window that stacks a randomly chosen background, an
 * optional custom or downloaded image, rotating tips, a status line, a minimize button and an
 * optional beta badge, all placed by absolute bounds. The constructor builds and positions
 * everything, then starts helper threads for tips, the beta fade-in, a web image and a
 * long-sleeping splash thread. stop() interrupts that splash thread before hiding and disposing
 * the window. Startup code reports progress through fireStatusChange, which hands each status to
 * every registered StartupProcessListener. One listener updates the status label; another, on the
 * license-loaded status, may swap the tips for an expiry warning.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.common.g;
import com.nordedex.geneious.common.e.c;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.utilities.EasedAnimator;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.u;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

import org.virion.jam.framework.JeblFrame;

/**
 * Displays the application's splash window.
 *
 */
public final class SplashWindow extends JeblFrame {

    /**
     * Tip text colour; loadTips turns it into a CSS hex string, which for white is "#FFFFFF".
     */
    static final Color TIP_COLOR = Color.white;
    private static final Color LESS_OBVIOUS_COLOR = new Color(251, 211, 184);
    /**
     * Status string that makes the tips listener check how many license days remain.
     */
    public static final String LICENSE_LOADED = "License Loaded";
    JLabel statusLabel;
    private JLabel customIconLabel;
    /**
     * Offset of the pointer from the window's top-left corner while dragging; it is null whenever
     * no drag is in progress.
     */
    private Point relativeMouseLocation;
    private Thread splashThread;
    /**
     * True when a user-chosen image file is in use; the custom image is then always painted.
     */
    boolean customSplash = false;
    /**
     * Set once a web image has loaded; it forces the custom image to paint and turns off
     * ctrl-click image picking.
     */
    boolean overrideSplash = false;

    public SplashWindow(boolean showSplash) {
        super("Geneious");

        // Two stores are read: this one holds the chosen splash image path, and the second holds
        // the main frame's saved geometry used to centre the splash.
        Preferences preferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(getClass());
        Preferences prefs = ISeekFrame.getPrefs();
        
        setUndecorated(true);

        GuiUtils.a(this);

        JLabel label = new JLabel(getSplashBackgroundImage());
        getContentPane().add(label);
        setPreferredSize(label.getPreferredSize());
        // With a null layout, every child needs explicit setBounds, which is why each component
        // below sets its bounds by hand.
        getContentPane().setLayout(null);
        label.setBounds(0, 0, label.getPreferredSize().width, label.getPreferredSize().height);

        if (!SystemUtilities.isMac()) {
            label.setBorder(new LineBorder(new Color(188, 84, 35)));
        }

        // Set while the pointer hovers over the custom image with ctrl held, so the default image
        // is revealed only then.
        final AtomicBoolean drawMe = new AtomicBoolean(false);

        String s = preferences.get("splashScreenImage", "");
        // A saved path counts only if it is non-empty and the file still exists; otherwise the
        // default "splashole.png" is used.
        customSplash = s.length() > 0 && new File(s).exists();
        Icon originalIcon = IconUtilities.getIcons(customSplash ? s : "splashole.png").getOriginalIcon();
        customIconLabel = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints only when hovered with ctrl, when a custom file is chosen, or when a web
                // image has overridden the splash; otherwise the label stays invisible.
                if (drawMe.get() || customSplash || overrideSplash) {
                    super.paintComponent(g);
                }
            }
        };
        customIconLabel.setOpaque(false);

        getContentPane().add(customIconLabel);
        setCustomImage(originalIcon);
        customIconLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Ctrl-click opens an image chooser. Approving it stores and shows the file;
                // cancelling clears the preference and reverts to the default image.
                if (!overrideSplash && e.isControlDown()) {
                    final JFileChooser jFileChooser = new JFileChooser(System.getProperty("user.dir"));
                    jFileChooser.setFileFilter(new FileFilter() {
                        String[] extensions = new String[]{".gif", ".jpg", ".jpeg", ".png"};

                        @Override
                        public boolean accept(File f) {
                            // Matching is by lowercase suffix, so "Photo.PNG" is accepted;
                            // directories stay visible so the user can navigate.
                            for (String s : extensions) {
                                if (f.getName().toLowerCase().endsWith(s)) {
                                    return true;
                                }
                            }
                            return f.isDirectory();
                        }

                        @Override
                        public String getDescription() {
                            return "Image files (.png, .gif, .jpg)";
                        }
                    });
                    jFileChooser.setDialogTitle("Choose a custom image");
                    int result = jFileChooser.showOpenDialog(statusLabel);
                    if (result == JFileChooser.APPROVE_OPTION) {
                        customSplash = true;
                        preferences.put("splashScreenImage", jFileChooser.getSelectedFile().getAbsolutePath());
                        Icon originalIcon = new Icons(new ImageIcon(jFileChooser.getSelectedFile().getAbsolutePath())).getOriginalIcon();
                        setCustomImage(originalIcon);
                        SplashWindow.this.repaint();
                    } else {
                        customSplash = false;
                        preferences.remove("splashScreenImage");
                        setCustomImage(IconUtilities.getIcons("splashole.png").getOriginalIcon());
                        repaint();
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (e.isControlDown()) {
                    drawMe.set(true);
                    SplashWindow.this.repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                drawMe.set(false);
                SplashWindow.this.repaint();
            }
        });

        statusLabel = new JLabel(F.e() + " by Example Labs Ltd.");
        final int scaledX = GuiUtilities.getScaledValue(24);
        statusLabel.setForeground(LESS_OBVIOUS_COLOR);
        // Listeners run on whatever thread calls fireStatusChange, so this label update happens on
        // that thread.
        addStartupProcessListener(new StartupProcessListener() {
            @Override
            public void statusUpdated(String status) {
                statusLabel.setText(status);
            }
        });

        JButton minimizeButton = new GButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(Frame.ICONIFIED);
            }
        });

        minimizeButton.setBorderPainted(false);
        minimizeButton.setContentAreaFilled(false);
        minimizeButton.setFocusPainted(false);
        Icon minimizeIcon = IconUtilities.getIcons("splashMinimize.png").getOriginalIcon();
        minimizeButton.setIcon(minimizeIcon);
        minimizeButton.setRolloverEnabled(true);
        minimizeButton.setRolloverIcon(IconUtilities.getIcons("splashMinimize_roll.png").getOriginalIcon());
        minimizeButton.setBounds(
                scaledX,
                0,
                minimizeIcon.getIconWidth(),
                minimizeIcon.getIconHeight()
        );

        final JTextPane tipTextPane = GTextPane.createHtmlPane("");
        final int paneY = GuiUtilities.getScaledValue(155);
        tipTextPane.setBounds(
                scaledX,
                paneY,
                GuiUtilities.getScaledValue(350),
                GuiUtilities.getScaledValue(90)
        );
        getContentPane().add(tipTextPane);
        // Lower z-order indexes paint above higher ones, so the background label at index 5 sits
        // beneath everything and the beta badge at 0 on top.
        getContentPane().setComponentZOrder(tipTextPane, 1);

        final JButton nextTipButton = new GButton("Next Tip", IconUtilities.getIcons("splashReload16.png").getIcon16());
        nextTipButton.setBorder(null);
        nextTipButton.setFocusPainted(false);
        nextTipButton.setForeground(LESS_OBVIOUS_COLOR);
        nextTipButton.setContentAreaFilled(false);
        nextTipButton.setBorderPainted(false);
        nextTipButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The Next Tip button sits one scaled 24-pixel row above the tip pane.
        final int button1Y = paneY - GuiUtilities.getScaledValue(24);
        nextTipButton.setBounds(
                scaledX,
                button1Y,
                nextTipButton.getPreferredSize().width,
                nextTipButton.getPreferredSize().height
        );
        getContentPane().add(nextTipButton);
        getContentPane().setComponentZOrder(nextTipButton, 2);

        // Tips start hidden; loadTips reveals them on the event thread once the first tip is set.
        tipTextPane.setVisible(false);
        nextTipButton.setVisible(false);

        // Tips are loaded only when u.a() returns false; otherwise the pane and button stay
        // hidden.
        if (!u.a()) {
            loadTips(tipTextPane, nextTipButton);
        }

        getContentPane().add(minimizeButton);
        getContentPane().add(statusLabel);
        getContentPane().setComponentZOrder(statusLabel, 3);
        getContentPane().setComponentZOrder(minimizeButton, 3);
        getContentPane().setComponentZOrder(customIconLabel, 4);
        getContentPane().setComponentZOrder(label, 5);
        // Uses the whole window width so long status messages are not clipped.
        statusLabel.setBounds(
                scaledX,
                GuiUtilities.getScaledValue(245),
                getPreferredSize().width,
                statusLabel.getPreferredSize().height
        );
        statusLabel.setOpaque(false);

        // Opacity of the beta badge, shared between its paint method and the fade-in thread; it
        // starts fully transparent.
        final AtomicReference<Float> alpha = new AtomicReference<Float>(0.0f);
        if (g.a()) {
            Icon betaIcon = IconUtilities.getIcons("betaSplash.png").getOriginalIcon();
            final JLabel betaLabel = new JLabel(betaIcon) {
                @Override
                protected void paintComponent(Graphics g) {
                    // Below full opacity, a SRC_OVER composite with the current alpha blends the
                    // badge over what is beneath it.
                    if (alpha.get() < 1.0) {
                        ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.get()));
                    }
                    super.paintComponent(g);
                }
            };
            betaLabel.setBounds(
                    getPreferredSize().width - betaIcon.getIconWidth(),
                    button1Y,
                    betaIcon.getIconWidth(),
                    betaIcon.getIconHeight()
            );
            getContentPane().add(betaLabel);
            getContentPane().setComponentZOrder(betaLabel, 0);

            // Polls every 100 ms until the window is showing, waits 500 ms or 3000 ms depending on
            // the run mode, then steps the animator every 33 ms, setting alpha to its value
            // divided by 100 and repainting.
            Runnable fadeInRunnable = new Runnable() {
                @Override
                public void run() {
                    //wait until showing
                    while (!isShowing()) {
                        ThreadUtilities.sleep(100);
                    }
                    //then fade in
                    ThreadUtilities.sleep(PrivateApiUtilities.isRunningFromADistribution() ? 500 : 3000);
                    EasedAnimator animator = new EasedAnimator(0, 80, EasedAnimator.EaseType.OUT, 5, 30);
                    while (animator.a()) {
                        alpha.set(animator.a() / 100f);
                        betaLabel.repaint();
                        ThreadUtilities.sleep(33);
                    }
                }
            };
            new Thread(fadeInRunnable).start();
        }

        pack();

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        Dimension preferredSize = label.getPreferredSize();


        // Centres the splash over where the main window last was. For example, a maximized window
        // at x 0 with width 1920 and a 620-wide splash gives x = 0 + (1920 - 620) / 2 = 650.
        if (prefs.getInt("extendedState", 0) == Frame.MAXIMIZED_BOTH) {
            int maximizedX = prefs.getInt("maximizedX", 0);
            int maximizedY = prefs.getInt("maximizedY", 0);
            int maximizedWidth = prefs.getInt("maximizedWidth", screenSize.width);
            int maximizedHeight = prefs.getInt("maximizedHeight", screenSize.height);
            setLocation(maximizedX + (maximizedWidth - preferredSize.width) / 2, maximizedY + (maximizedHeight - preferredSize.height) / 2);
        } else {
            int savedX = prefs.getInt("x", 0);
            int savedY = prefs.getInt("y", 0);
            int savedWidth = prefs.getInt("width", screenSize.width);
            int savedHeight = prefs.getInt("height", screenSize.height);
            // For a non-maximized window, the monitor holding most of the saved bounds is used, so
            // the splash appears on that screen.
            Rectangle boundsOfMonitorThatRectangleIsMostlyIn = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(savedX, savedY, savedWidth, savedHeight));
            setLocation(boundsOfMonitorThatRectangleIsMostlyIn.x + (boundsOfMonitorThatRectangleIsMostlyIn.width - preferredSize.width) / 2, boundsOfMonitorThatRectangleIsMostlyIn.y + (boundsOfMonitorThatRectangleIsMostlyIn.height - preferredSize.height) / 2);
        }

        Runnable splashRunnable = new Runnable() {
            /** @see Runnable#run */
            @Override
            public void run() {
                try {
                    // Sleeps about 1000 seconds as a placeholder lifetime; stop() interrupts it,
                    // and the swallowed exception lets the thread end at once.
                    Thread.sleep(1000 * 1000);
                } catch (Exception e) {
                }
            }
        };

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!isShowing()) {
                    return;
                }
                Point absoluteMouseLocation = GuiUtilities.getAbsoluteMouseLocation();
                if (absoluteMouseLocation == null) {
                    return;
                }

                // Records the grab offset. For example, a window at (100,100) pressed at (130,120)
                // stores (30,20).
                relativeMouseLocation = new Point(absoluteMouseLocation.x - getLocationOnScreen().x, absoluteMouseLocation.y - getLocationOnScreen().y);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                relativeMouseLocation = null;
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                if (relativeMouseLocation != null) {

                    Point absoluteMouseLocation = GuiUtilities.getAbsoluteMouseLocation();
                    if (absoluteMouseLocation == null) {
                        return;
                    }
                    // Keeps the grab offset fixed: continuing the example, a drag to (230,220)
                    // moves the window to (200,200).
                    setLocation(new Point(absoluteMouseLocation.x - relativeMouseLocation.x, absoluteMouseLocation.y - relativeMouseLocation.y));
                }
            }

        });

        if (showSplash) {
            setVisible(true);
        }

        // Started even when the window is not shown, so stop() always has a thread to interrupt.
        splashThread = new Thread(splashRunnable, "SplashThread");
        splashThread.start();

        // Runs in the background, so the constructor returns without waiting for the network.
        loadCustomImageFromWeb();
    }

    /**
     * Runs at minimum priority so tip loading does not slow startup.
     */
    private void loadTips(final JTextPane tipTextPane, final JButton nextTipButton) {
        Thread thread = new Thread("loadTips") {
            @Override
            public void run() {

                p.a();
                // Formats each RGB component as two hex digits to build a CSS colour for the tip
                // span.
                final String s = String.format("#%02X%02X%02X", TIP_COLOR.getRed(), TIP_COLOR.getGreen(), TIP_COLOR.getBlue());

                ActionListener listener = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Each call replaces the pane's HTML with the next tip wrapped in the tip
                        // colour.
                        tipTextPane.setText("<html>" + GuiUtilities.getDialogHtmlHead() + "<span style=\"color: " + s + "\">" + p.a_3() + "</span></html>");

                    }
                };


                // Invoked once directly with a null event to show the first tip before any click.
                listener.actionPerformed(null);
                nextTipButton.addActionListener(listener);

                // Visibility changes go through the event thread because this code runs on the
                // loader thread.
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        tipTextPane.setVisible(true);
                        nextTipButton.setVisible(true);
                    }
                });
                SplashWindow.this.addStartupProcessListener(new StartupProcessListener() {
                    @Override
                    public void statusUpdated(String status) {
                        if (LICENSE_LOADED.equals(status)) {
                            long licenseRemainDays = GeneiousLicenseImplementation.getLicenseRemainDays();
                            // The warning appears only when 0 to 14 days remain; a negative count
                            // or a longer licence keeps the tips.
                            if (licenseRemainDays >= 0 && licenseRemainDays <= 14) {
                                String storeString = "<html><span>        </span><a style=\"font-weight: bolder;color: " + s + "\" href=\"" + c.a().b("STORE") + "\">Renew online.</a></html>";
                                String expiryString;
                                // A count of 0 reads "less than 1 day.", 1 reads "1 day.", and for
                                // example 5 reads "5 days.".
                                if (licenseRemainDays < 1) {
                                    expiryString = "less than 1 day.";
                                } else if (licenseRemainDays == 1) {
                                    expiryString = "1 day.";
                                } else {
                                    expiryString = "" + licenseRemainDays + " days.";
                                }

                                tipTextPane.setText(storeString);
                                // Shifts the pane 27 pixels right and 5 down and shrinks it to fit
                                // the renew link.
                                tipTextPane.setBounds(
                                        tipTextPane.getX() + 27,
                                        tipTextPane.getY() + 5,
                                        tipTextPane.getPreferredSize().width,
                                        tipTextPane.getPreferredSize().height
                                );

                                Font font = tipTextPane.getFont();
                                nextTipButton.setFont(new Font(font.getName(), font.getStyle(), font.getSize()));
                                nextTipButton.setText("Your subscription will expire in " + expiryString);
                                nextTipButton.setIcon(IconUtilities.getIcons("warning_splash16.png").getIcon16());
                                // Removing the tip listener turns the Next Tip button into a plain
                                // expiry notice that no longer changes the text.
                                nextTipButton.removeActionListener(listener);
                                nextTipButton.setBounds(
                                        nextTipButton.getX(),
                                        nextTipButton.getY(),
                                        nextTipButton.getPreferredSize().width,
                                        nextTipButton.getPreferredSize().height
                                );
                            }
                        }
                    }
                });
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Returns a randomly chosen splash screen background image.
     *
     * @return an Icon containing one of the splash screen images from the application's images folder
     */
    private Icon getSplashBackgroundImage() {
        // Looks in resources/images under the working directory for files such as "splash.png" or
        // "splash2.png".
        File file = new File(System.getProperty("user.dir") + File.separator + "resources" + File.separator + "images");
        File[] imagesToChooseFrom = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches("splash\\d*.png");
            }
        });
        // listFiles returns null when the folder is missing or unreadable, which is reported as an
        // IllegalStateException.
        if (imagesToChooseFrom == null) {
            throw new IllegalStateException("Should not fail to list contents of application folder: " + file);
        }
        // Picks an index from 0 to length-1; with 3 files, a random value of 0.7 gives index 2. An
        // empty match list makes index 0 out of range and throws ArrayIndexOutOfBoundsException.
        return IconUtilities.getIcons(imagesToChooseFrom[(int) (Math.random() * imagesToChooseFrom.length)].getName()).getOriginalIcon();
    }

    final void setCustomImage(final Icon icon) {
        // Runs on the event thread, immediately if already there, since the image pickers and the
        // web loader call this from other threads.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                customIconLabel.setIcon(icon);
                // Centres the icon on the scaled point (310,190) using its preferred size.
                customIconLabel.setBounds(
                        GuiUtilities.getScaledValue(310) - customIconLabel.getPreferredSize().width / 2,
                        GuiUtilities.getScaledValue(190) - customIconLabel.getPreferredSize().height / 2,
                        customIconLabel.getPreferredSize().width,
                        customIconLabel.getPreferredSize().height
                );
            }
        });
    }

    private void loadCustomImageFromWeb() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The file name gets a "dev_" prefix when F.a() returns false.
                    URL iconURL = new URL("https://links.example/assets/img/" + (F.a() ? "" : "dev_") + "splash.png");
                    HttpURLConnection connection = ((HttpURLConnection) iconURL.openConnection());
                    // A HEAD request with redirects off proceeds only on a direct 200, so the
                    // image is never fetched after a redirect or error.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("HEAD");
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    Image image = Toolkit.getDefaultToolkit().createImage(iconURL);
                    MediaTracker tracker = new MediaTracker(customIconLabel);
                    tracker.addImage(image, 0);
                    try {
                        // Waits up to 10 seconds for the download; on a timeout the default image
                        // stays.
                        if (tracker.waitForAll(10 * 1000)) {
                            Icon originalIcon = new Icons(new ImageIcon(image)).getOriginalIcon();
                            setCustomImage(originalIcon);
                            // Once set, the web image always paints and blocks ctrl-click
                            // replacement.
                            overrideSplash = true;
                            repaint();
                        }
                    } catch (InterruptedException e) {
                    }
                } catch (MalformedURLException e) {

                } catch (IOException e) {

                }
            }
        }.start();
    }


    public void stop() {
        // Interrupting ends the long sleep; hiding and disposing then run on the event thread.
        splashThread.interrupt();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                setVisible(false);
                dispose();
            }
        });

    }

    // List of StartupProcessListeners...
    protected final List<StartupProcessListener> listeners = new ArrayList<StartupProcessListener>();

    /**
     * Registers a listener to receive startup status notifications from this window.
     *
     * @param listener status listener
     */
    public void addStartupProcessListener(StartupProcessListener listener) {
        // Synchronized because listeners are added from the constructor and the tips thread while
        // statuses may be fired from elsewhere.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Notifies all registered listeners of a status change.
     *
     * @param status status
     */
    public void fireStatusChange(String status) {
        // Holding the lock while notifying means a listener that registers another listener from
        // inside statusUpdated on another thread waits until the loop ends.
        synchronized (listeners) {
            for (StartupProcessListener listener : listeners) {
                listener.statusUpdated(status);
            }
        }
    }

    public static void main(String[] args) {
        // Builds and shows the window on its own for viewing the layout.
        new SplashWindow(true);
    }
}
