/*
 * Builds an undecorated, draggable splash frame from a background image, an overlay image, a
 * status line and a minimize button, all placed by absolute bounds. The frame centres itself on
 * where the main window was last saved in preferences. It starts a long-sleeping thread, which
 * stop() interrupts before hiding and disposing the frame. The overlay is painted only when a
 * stored custom image exists, when a background thread has fetched an image over HTTP, or after a
 * hidden five-click prompt. Status text reaches the bottom label through listeners that
 * fireStatusChange notifies.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A splash window shown while the application loads.
 *
 */
@SuppressWarnings({"NonConstantLogger", "JavaDoc", "AnonymousInnerClassMayBeStatic", "unchecked", "WeakerAccess"})
public final class SplashWindow extends JFrame {

    protected JLabel statusLabel;
    protected JLabel customIconLabel;
    // Pointer offset from the window's top-left corner, captured on press; null while no drag is
    // in progress.
    protected Point relativeMouseLocation;
    Thread splashThread; // idle thread kept running until stop() interrupts it

    /**
     * Creates the splash window, showing it immediately if isVisible is true.
     */
    public SplashWindow(boolean isVisible) {

        super("Geneious");

        // prefs holds the splash image path; mainPrefs holds the main frame's saved window state,
        // which is used for centring.
        final Preferences prefs = Preferences.userNodeForPackage(this.getClass());

        final Preferences mainPrefs = Preferences.userNodeForPackage(ISeekFrame.class);

        setUndecorated(true);
        setIconImage(IconUtilities.getImage("geneious_32.png"));
        JLabel backgroundLabel = new JLabel(
                IconUtilities.getIcons("splash.png").getOriginalIcon());
        getContentPane().add(backgroundLabel);
        setPreferredSize(backgroundLabel.getPreferredSize());

        // With the null layout, every child is placed with setBounds, and the frame's preferred
        // size comes from the background image.
        getContentPane().setLayout(null);
        backgroundLabel.setBounds(0, 0, backgroundLabel.getPreferredSize().width,
                backgroundLabel.getPreferredSize().height);

        // Shared between the paint override and the click handler.
        final AtomicBoolean drawMe = new AtomicBoolean(false);

        String customImagePath = prefs.get("splashScreenImage", "");
        // A stored path counts only if it is non-empty and names an existing file; otherwise the
        // built-in splashole.png is loaded but stays hidden by the paint check.
        customSplash = customImagePath.length() > 0 && new File(customImagePath).exists();
        Icon customSplashIcon =
            IconUtilities.getIcons(customSplash ? customImagePath : "splashole.png").getOriginalIcon();

        customIconLabel = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                // The label paints nothing unless one of the three flags is set, so the default
                // overlay icon is invisible.
                if (drawMe.get() || customSplash || overrideSplash) {
                    super.paintComponent(g);
                }
            }
        };
        customIconLabel.setOpaque(false);

        getContentPane().add(customIconLabel);
        setCustomImage(customSplashIcon);

        customIconLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent mouseEvent) {
                // Click counts 1 to 4 clear drawMe, exactly 5 shows it and opens the prompt, and
                // counts above 5 keep it shown.
                drawMe.set(mouseEvent.getClickCount() > 5);
                if (mouseEvent.getClickCount() == 5) {
                    drawMe.set(true);
                    String s = JOptionPane.showInputDialog(SplashWindow.this, "Enter path to image for splash screen:");
                    // Cancelling the dialog returns null and leaves everything unchanged.
                    if (s != null) {
                        s = s.trim();
                        // Blank input restores the built-in image and stores the text "null"
                        // instead of an empty path.
                        if (s.length() == 0) {
                            s = "splashole.png";
                            prefs.put("splashScreenImage", "null");
                        } else {
                            prefs.put("splashScreenImage", s);
                        }
                        setCustomImage(IconUtilities.getIcons(s).getOriginalIcon());
                        customSplash = !s.equals("splashole.png");
                        // Going back to the built-in image clears both drawMe and overrideSplash,
                        // so the overlay hides again, including an image fetched from the web.
                        if (!customSplash) {
                            drawMe.set(false);
                            overrideSplash = false;
                        }
                    }
                }
            }
        });

        statusLabel = new JLabel(Program.nameAndVersion() + " by Acme Software Co.");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
        statusLabel.setBackground(Color.lightGray);
        statusLabel.setForeground(new Color(0x646464));
        // The listener sets the label text directly on whichever thread calls fireStatusChange.
        addStartupProcessListener(new StartupProcessListener() {
            public void statusUpdated(final String event) {
                statusLabel.setText(event);
            }
        });

        GButton minimizeButton = new GButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setState(JFrame.ICONIFIED);
            }
        });
        minimizeButton.setBorderPainted(false);
        minimizeButton.setContentAreaFilled(false);
        minimizeButton.setFocusPainted(false);
        Icon buttonIcon = IconUtilities.getIcons("splashMinimize.png").getOriginalIcon();
        minimizeButton.setIcon(buttonIcon);
        minimizeButton.setRolloverEnabled(true);
        minimizeButton.setRolloverIcon(IconUtilities.getIcons("splashMinimize_roll.png").getOriginalIcon());

        // The button sits 15 px in from the right edge, or 15 px from the left on Mac.
        int buttonXPos = backgroundLabel.getPreferredSize().width - buttonIcon.getIconWidth() - 15;
        if (SystemUtilities.isMac()) {
            buttonXPos = 15;
        }
        minimizeButton.setBounds(buttonXPos, 0, buttonIcon.getIconWidth(), buttonIcon.getIconHeight());
        getContentPane().add(minimizeButton);

        getContentPane().add(statusLabel);
        // Lower indexes paint on top. After the four calls, the order from front to back is
        // minimizeButton 0, statusLabel 1, customIconLabel 2, backgroundLabel 3, because the last
        // call pushes the others back by one.
        getContentPane().setComponentZOrder(statusLabel, 0);
        getContentPane().setComponentZOrder(customIconLabel, 1);
        getContentPane().setComponentZOrder(backgroundLabel, 2);
        getContentPane().setComponentZOrder(minimizeButton, 0);

        // The label runs the full width from x = -2, sits flush with the bottom of the background,
        // and is 4 px shorter than its preferred height.
        statusLabel.setBounds(-2, backgroundLabel.getPreferredSize().height -
                statusLabel.getPreferredSize().height, getPreferredSize().width + 2,
                statusLabel.getPreferredSize().height - 4);
        statusLabel.setOpaque(false);
        pack();
        // centre over the main window's last saved bounds
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = backgroundLabel.getPreferredSize();
        int extendedState = mainPrefs.getInt("extendedState", 0);
        // For a maximized window, the splash centres on the saved maximized bounds. For example, x
        // = 0, w = 1920 and a 620 px image give xx = 650. Otherwise it centres on the whole
        // monitor that holds most of the saved window.
        if (extendedState == Frame.MAXIMIZED_BOTH) {
            int x = mainPrefs.getInt("maximizedX", 0);
            int y = mainPrefs.getInt("maximizedY", 0);
            int w = mainPrefs.getInt("maximizedWidth", ss.width);
            int h = mainPrefs.getInt("maximizedHeight", ss.height);
            int xx = x + (w - size.width) / 2;
            int yy = y + (h - size.height) / 2;
            setLocation(xx, yy);
        } else {
            int x = mainPrefs.getInt("x", 0);
            int y = mainPrefs.getInt("y", 0);
            int w = mainPrefs.getInt("width", ss.width);
            int h = mainPrefs.getInt("height", ss.height);
            Rectangle bounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(x, y, w, h));
            int xx = bounds.x + (bounds.width - size.width) / 2;
            int yy = bounds.y + (bounds.height - size.height) / 2;
            setLocation(xx, yy);
        }

        // Sleeps about a million milliseconds; the interrupt from stop() ends it early, and the
        // exception is ignored.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000000);
                } catch (Exception ignored) {
                }
            }
        };

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Uses the global pointer position instead of event coordinates, so the offset
                // stays consistent while the window moves under the pointer.
                Point overallLocation = MouseInfo.getPointerInfo().getLocation();
                relativeMouseLocation =
                        new Point(overallLocation.x - getLocationOnScreen().x, overallLocation.y - getLocationOnScreen().y);
            }

            public void mouseReleased(MouseEvent e) {
                relativeMouseLocation = null;
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (relativeMouseLocation != null) {
                    Point overallLocation = MouseInfo.getPointerInfo().getLocation();
                    setLocation(new Point(overallLocation.x - relativeMouseLocation.x, overallLocation.y -
                            relativeMouseLocation.y));
                }
            }
        });

        if (isVisible) {
            setVisible(true);
        }
        splashThread = new Thread(runnable, "SplashThread");
        splashThread.start();
        // The web fetch runs on its own thread, so the constructor returns without waiting on the
        // network.
        loadCustomImageFromWeb();

    }

    // The update goes through ThreadUtilities.invokeNowOrLater. The icon is centred on content
    // point (310, 190); for example, a 200x100 icon gets bounds (210, 140, 200, 100).
    final void setCustomImage(final Icon customSplashIcon) {
        Runnable r = new Runnable() {
            public void run() {
                customIconLabel.setIcon(customSplashIcon);
                customIconLabel.setBounds(310 - customIconLabel.getPreferredSize().width / 2,
                    190 - customIconLabel.getPreferredSize().height / 2,
                    customIconLabel.getPreferredSize().width,
                    customIconLabel.getPreferredSize().height);
            }
        };
        ThreadUtilities.invokeNowOrLater(r);
    }

    // customSplash marks a stored or chosen image; overrideSplash marks an image fetched from the
    // web. The paint override reads both.
    boolean customSplash = false;
    boolean overrideSplash = false;

    private void loadCustomImageFromWeb() {
        Thread t = new Thread() {
            public void run() {
                try {
                    // The base location can be overridden with the splashImageLocation system
                    // property; runs not from a distribution request dev_splash.png.
                    URL url = new URL(System.getProperty("splashImageLocation", "http://www.splash-images.example/assets/img/") +
                            (Program.isRunningFromADistribution() ? "" : "dev_") + "splash.png");
                    // setFollowRedirects is static and affects every HttpURLConnection in the JVM.
                    // The HEAD request checks for the image without downloading it, and only a 200
                    // response continues, so redirects count as absent.
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("HEAD");
                    if (httpURLConnection.getResponseCode() != 200) {
                        return;
                    }
                    Image image = Toolkit.getDefaultToolkit().createImage(url);
                    MediaTracker mediaTracker = new MediaTracker(customIconLabel);
                    try {
                        // Has a ten-second timeout. Afterwards the image becomes the overlay, and
                        // overrideSplash makes it paint even without a stored path. An interrupt
                        // skips all of this.
                        mediaTracker.waitForAll(1000 * 10 /* ten seconds*/);
                        setCustomImage(new ImageIcon(image));
                        overrideSplash = true;
                        repaint();
                    } catch (InterruptedException ignored) {
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }


    /**
     * Stop operations and destroy the GUI.
     */
    public void stop() {
        // Ends only the idle splash thread; the web-loading thread is not touched.
        splashThread.interrupt();
        setVisible(false);
        dispose();
    }


    // Listeners are notified in the order they were registered, and duplicates are notified once
    // per registration.
    protected List<StartupProcessListener> listeners = new ArrayList<StartupProcessListener>();


    public void addStartupProcessListener(StartupProcessListener listener) {
        listeners.add(listener);
    }


    public void fireStatusChange(String description) {
        for (StartupProcessListener listener : listeners) {
            listener.statusUpdated(description);
        }
    }

    // Opens a visible splash on its own, with nothing ever calling stop().
    public static void main(String[] args) {
        new SplashWindow(true);
    }
}
