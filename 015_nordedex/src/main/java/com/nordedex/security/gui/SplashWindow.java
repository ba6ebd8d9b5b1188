/*
 * Builds the undecorated startup window: a randomly chosen background image, a status line fed by
 * fireStatusChange, version, warning and beta labels, a tip area filled by TipsLoaderThread, a
 * draggable frame and a minimise button. Components are placed by hand in a null layout. When
 * per-pixel translucency is available, the placement uses offsets that skip the margins of the
 * background image. When it is not, the image is cropped inside a bordered panel and the offsets
 * are set to zero. Several threads touch the window: the tips loader, an optional download of an
 * override image, a hue-cycling mascot revealed by double-click, and a team-face carousel in beta
 * builds. stop() interrupts the idle splash thread, ends the hue loop and disposes the window on
 * the event thread.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ReleaseChannel;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.plugins.stylizedDnaHelix.TeamMembers;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.TestEnvironment;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.virion.jam.framework.JeblFrame;

/**
 * The initial window at app startup
 */
public final class SplashWindow extends JeblFrame {
    /**
     * Tip text color; TipsLoaderThread turns only its red, green and blue into an HTML hex color,
     * so the alpha is not used there.
     */
    static final Color TIP_COLOR = new Color(0, 0, 0, 192);
    private static final Color LESS_OBVIOUS_COLOR = new Color(0, 0, 0, 128);

    public static final String LICENSE_LOADED = "License Loaded";

    /**
     * Unscaled inset in pixels; converted with GuiUtilities.getScaledValue before each use in
     * layout.
     */
    private final int SIDE_INSET = 12;

    /**
     * Package-visible so CustomImageMouseListener can parent its file chooser on it.
     */
    JLabel statusLabel;
    private JLabel customIconLabel;
    private JLabel versionLabel;

    private JLabel warningsLabel;
    private JLabel betaLabel;
    /**
     * Pointer offset from the window's top-left corner at press time; null when no drag is in
     * progress, which makes mouseDragged do nothing.
     */
    private Point relativeMouseLocation;
    /**
     * Idle thread started at the end of the constructor and interrupted by stop().
     */
    private Thread splashThread;

    /**
     * True when the image comes from a saved file path; with overrideSplash and the hover flag it
     * decides whether customIconLabel paints.
     */
    boolean customSplash = false;
    /**
     * Set once the downloaded image has loaded; CustomImageMouseListener then ignores
     * control-clicks.
     */
    boolean overrideSplash = false;

    public SplashWindow(boolean showSplash) {
        super("Geneious");

        // insets and border
        int wOffs = 75;
        // Together with wOffs these are margins of the background image in unscaled pixels: wOffs
        // left, wROffs right, hOffs top, hBOffs bottom.
        int wROffs = 50;
        int hOffs = 25;
        int hBOffs = 63;

        // prefs holds the saved splashScreenImage path; fp supplies the main window's last
        // position and state, used below to centre the splash.
        Preferences prefs = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(getClass());
        Preferences fp = ISeekFrame.getPrefs();

        setUndecorated(true);
        // Asks the platform not to draw a window shadow around the undecorated frame.
        getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);

        GuiUtils.initializeFrame(this);

        JComponent backImagePanel;
        double highDPIScale = SystemUtilities.getHighDPIScale(getGraphicsConfiguration().getDevice());
        // On high-DPI screens the retina variant of the background is loaded and shown at its
        // retina size.
        if(highDPIScale > 1) {
            Icons iseekBackgroundIcon = new Icons(getSplashBackgroundImage(true));
            Icon originalIcon = iseekBackgroundIcon.getOriginalIconForRetina();
            backImagePanel = new JLabel(originalIcon);
        }
        else {
            backImagePanel = new JLabel(getSplashBackgroundImage(false));
        }

        final JLabel helix = new javax.swing.JLabel(IconUtilities.getIcons("splash_mascot.png").getOriginalIcon());
        helix.setVisible(false);

        // With translucency the frame background is fully transparent, so only the painted image
        // is seen; the mascot sits at scaled (25, SIDE_INSET + hOffs).
        if(isWindowTranslucencySupported()) {
            setBackground(new Color(0, 0, 0, 0));
            helix.setBounds(GuiUtilities.getScaledValue(25), GuiUtilities.getScaledValue(SIDE_INSET + hOffs), helix.getPreferredSize().width, helix.getPreferredSize().height);
        } else {
            // Without translucency the image is clipped inside a grey-bordered panel sized to the
            // image minus its margins plus 2 for the border; e.g. an image 800 wide gives 800 - 75
            // - 50 + 2 = 677.
            final JComponent tmp = backImagePanel;
            JPanel mainImageWrapPane = new JPanel(null);
            mainImageWrapPane.setBorder(new LineBorder(new Color(192, 192, 192)));
            mainImageWrapPane.add(tmp);
            mainImageWrapPane.setPreferredSize(new Dimension(tmp.getPreferredSize().width - wOffs - wROffs + 2, tmp.getPreferredSize().height - hOffs - hBOffs + 2));

            // Shifts the image left by wOffs and up by hOffs - 1 so only its inner area shows in
            // the panel.
            tmp.setBounds(-wOffs, -hOffs + 1, tmp.getPreferredSize().width, tmp.getPreferredSize().height);
            helix.setBounds(GuiUtilities.getScaledValue(25 - wOffs), GuiUtilities.getScaledValue(13), helix.getPreferredSize().width, helix.getPreferredSize().height);

            backImagePanel = mainImageWrapPane;

            // Zeroing the offsets makes the later layout, which subtracts them, use the cropped
            // panel's edges; wROffs is set first because the other three copy it.
            wROffs = 0;
            hOffs = wROffs;
            wOffs = wROffs;
            hBOffs = wROffs;
        }

        // Unscaled copies kept for the face placement, tip position and window centring, since
        // wOffs and hOffs are scaled below.
        final int wOffs2 = wOffs;
        final int hOffs2 = hOffs;
        // Recolours the mascot until stop() sets hueThreadStop: each pass raises the hue shift by
        // 0.01, filters the original image and hands the copy to the event thread.
        final Thread awesomenessThread = new Thread("Splash awesomeness") {
            public void run() {
                float hvalue = 0.01f;
                Icon icon = helix.getIcon();
                // Only an ImageIcon exposes an Image to filter; for any other icon type the thread
                // ends at once.
                if(icon instanceof ImageIcon) {
                    final Image image = ((ImageIcon) icon).getImage();
                    while(!hueThreadStop) {
                        hvalue += 0.01f;
                        long procStartTime = System.nanoTime();
                        final Image image1 = translateHue(image, hvalue);
                        // Filtering time in milliseconds; the pause is that time but at least 50
                        // ms, e.g. 30 ms of work gives a 50 ms sleep and 80 ms gives 80.
                        int sleepTime = (int) ((System.nanoTime() - procStartTime) / 1000000);
                        ThreadUtilities.invokeNowOrLater(() -> helix.setIcon(new ImageIcon(image1)));
                        ThreadUtilities.sleep(Math.max(50, sleepTime));
                    }
                }
            }
        };

        awesomenessThread.setPriority(Thread.MIN_PRIORITY);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click inside the mascot's bounds reveals it and starts the hue thread;
                // the isAlive check keeps repeated double-clicks from calling start while it runs.
                if(helix.getBounds().contains(e.getPoint()) && e.getClickCount() >= 2) {
                    if(!awesomenessThread.isAlive()) {
                        helix.setVisible(true);
                        awesomenessThread.start();
                    }
                }
            }
        });

        getContentPane().add(backImagePanel);
        getContentPane().add(helix);
        setPreferredSize(backImagePanel.getPreferredSize());
        // With no layout manager, every child is positioned by its own setBounds call.
        getContentPane().setLayout(null);

        backImagePanel.setBounds(0, 0, backImagePanel.getPreferredSize().width, backImagePanel.getPreferredSize().height);

        final AtomicBoolean drawMe = new AtomicBoolean(false);

        String splashScreenImage = prefs.get("splashScreenImage", "");
        // A saved path counts only if it is non-empty and the file still exists; otherwise the
        // bundled default is shown and customSplash stays false.
        customSplash = splashScreenImage.length() > 0 && new File(splashScreenImage).exists();

        Icon icon = IconUtilities.getIcons(customSplash ? splashScreenImage : "splashole.png").getOriginalIcon();
        // Paints its icon only while drawMe is set, or when a saved or downloaded image is in use;
        // otherwise it stays blank but still receives mouse events.
        customIconLabel = new JLabel() {
            protected void paintComponent(Graphics g) {
                if(drawMe.get() || customSplash || overrideSplash) {
                    super.paintComponent(g);
                }
            }
        };
        customIconLabel.setOpaque(false);
        getContentPane().add(customIconLabel);

        // Must follow the label's creation, because setCustomImage sizes and centres this label.
        setCustomImage(icon);

        customIconLabel.addMouseListener(new CustomImageMouseListener(this, prefs, drawMe));
        statusLabel = new JLabel(BuildInfo.getProductName() + " by Northwind Labs");
        warningsLabel = new JLabel(" ");
        StringBuilder s = new StringBuilder();
        // Adds " Dev" to the version text when not running from a distribution.
        s.append("Version ").append(Geneious.getVersion()).append(PrivateApiUtilities.isRunningFromADistribution() ? "" : " Dev");
        versionLabel = new JLabel(s.toString());


        if(ReleaseChannel.isBeta()) {
            betaLabel = new JLabel("<html><h4>Beta version for pre-release testing.<br>Please provide feedback and beware the bugs.</h4></html>");
            betaLabel.setIcon(StandardIcons.warning.getIcons().getIcon32());
        }
        else
            betaLabel = new JLabel();

        // From here on the offsets are in screen pixels; wOffs2 and hOffs2 keep the unscaled
        // values.
        int side_inset_scaled = GuiUtilities.getScaledValue(SIDE_INSET);
        wOffs = GuiUtilities.getScaledValue(wOffs);
        wROffs = GuiUtilities.getScaledValue(wROffs);
        hOffs = GuiUtilities.getScaledValue(hOffs);
        hBOffs = GuiUtilities.getScaledValue(hBOffs);

        statusLabel.setForeground(LESS_OBVIOUS_COLOR);
        versionLabel.setForeground(LESS_OBVIOUS_COLOR);

        // Registered first, so each fireStatusChange message replaces the status text.
        addStartupProcessListener(new StartupProcessListener() {
            public void statusUpdated(String message) {
                statusLabel.setText(message);
            }
        });

        // Despite its name this button minimises the window rather than closing it.
        JButton closeButton = new GButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setState(JeblFrame.ICONIFIED);
            }
        });

        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusPainted(false);
        Icon naviconIcon = new MinimizeIcon(false);
        closeButton.setIcon(naviconIcon);
        closeButton.setRolloverEnabled(true);
        closeButton.setRolloverIcon(new MinimizeIcon(true));
        // Placed at the top-left on macOS and at the top-right elsewhere, inside the image
        // margins.
        closeButton.setBounds(SystemUtilities.isMac() ? side_inset_scaled + wOffs : getPreferredSize().width - side_inset_scaled - naviconIcon.getIconWidth() - wROffs, hOffs + 1, naviconIcon.getIconWidth(), naviconIcon.getIconHeight());

        JTextPane tipLabel = GTextPane.createHtmlPane("");
        // Scales 250 plus the unscaled top margin, so the tip area sits a fixed distance below the
        // image top at any scale.
        int tipHeight = GuiUtilities.getScaledValue(250 + hOffs2);
        tipLabel.setBounds(wOffs + 3 * side_inset_scaled, tipHeight, getPreferredSize().width - 6 * side_inset_scaled - wOffs - wROffs, GuiUtilities.getScaledValue(90));
        tipLabel.setBorder(new EmptyBorder(0, 0, 0, 0));

        getContentPane().add(tipLabel);
        // Lower z-order indices paint on top, so the tips sit above the labels and the background
        // at index 9 stays lowest.
        getContentPane().setComponentZOrder(tipLabel, 1);

        JButton newTipButton = new GButton("Next Tip", IconUtilities.getIcons("splashReload16.png").getIcon16());
        newTipButton.setBorder(null);
        newTipButton.setFocusPainted(false);
        newTipButton.setForeground(LESS_OBVIOUS_COLOR);
        newTipButton.setContentAreaFilled(false);
        newTipButton.setBorderPainted(false);
        newTipButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The Next Tip button sits 24 scaled pixels above the tip pane, at the pane's left edge.
        tipHeight -= GuiUtilities.getScaledValue(24);
        newTipButton.setBounds(tipLabel.getBounds().x, tipHeight, newTipButton.getPreferredSize().width, newTipButton.getPreferredSize().height);
        getContentPane().add(newTipButton);
        getContentPane().setComponentZOrder(newTipButton, 2);

        // Hidden until TipsLoaderThread has shown the first tip.
        tipLabel.setVisible(false);
        newTipButton.setVisible(false);

        // In tests no tips are loaded, so both components stay hidden.
        if(!TestEnvironment.isActive()) {
            loadTips(tipLabel, newTipButton);
        }

        getContentPane().add(closeButton);
        getContentPane().add(statusLabel);
        getContentPane().add(versionLabel);
        getContentPane().add(warningsLabel);
        getContentPane().add(betaLabel);

        getContentPane().setComponentZOrder(statusLabel, 3);
        getContentPane().setComponentZOrder(versionLabel, 4);
        getContentPane().setComponentZOrder(closeButton, 5);
        getContentPane().setComponentZOrder(customIconLabel, 6);
        getContentPane().setComponentZOrder(helix, 6);
        getContentPane().setComponentZOrder(warningsLabel, 7);
        getContentPane().setComponentZOrder(betaLabel, 8);

        getContentPane().setComponentZOrder(backImagePanel, 9);

        // The version label is right-aligned on the bottom row; the status label then takes the
        // rest of that row to its left.
        versionLabel.setBounds(getPreferredSize().width - versionLabel.getPreferredSize().width - side_inset_scaled - wROffs, getPreferredSize().height - side_inset_scaled - versionLabel.getPreferredSize().height - hBOffs * 1, versionLabel.getPreferredSize().width, versionLabel.getPreferredSize().height);
        statusLabel.setBounds(wOffs + side_inset_scaled, getPreferredSize().height - side_inset_scaled - statusLabel.getPreferredSize().height - hBOffs * 1, getPreferredSize().width - 3 * side_inset_scaled - versionLabel.getPreferredSize().width - wOffs, statusLabel.getPreferredSize().height);
        statusLabel.setOpaque(false);
        // The warnings line starts one and a half status-line heights above the status line.
        warningsLabel.setBounds(wOffs + side_inset_scaled, getPreferredSize().height - side_inset_scaled - statusLabel.getPreferredSize().height * 3 / 2 - hBOffs * 1 - statusLabel.getPreferredSize().height, getPreferredSize().width - 2 * side_inset_scaled - wROffs - wOffs, warningsLabel.getPreferredSize().height);
        warningsLabel.setOpaque(false);
        // The beta notice is right-aligned 18 pixels above the Next Tip button's row.
        betaLabel.setBounds(getPreferredSize().width - betaLabel.getPreferredSize().width - side_inset_scaled - wROffs, tipHeight - 18, betaLabel.getPreferredSize().width, betaLabel.getPreferredSize().height);
        betaLabel.setOpaque(false);
        versionLabel.setOpaque(false);

        // Receives the unscaled offsets because showSplashFace scales them itself.
        if(BuildInfo.isSplashFaceEnabled() && ReleaseChannel.isBeta()) {
            showSplashFace(wOffs2, hOffs2);
        }

        // pack runs after every bound is set, so the frame takes its size from the background
        // panel.
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension imagePreferredSize = backImagePanel.getPreferredSize();
        // Centres the splash on the main window's last maximised bounds, or else on the monitor
        // holding its last normal bounds, then moves it left by the unscaled left margin; e.g. a
        // 1920-wide area, an 800-wide image and wOffs2 75 give x = 560 - 75 = 485.
        if(fp.getInt("extendedState", JeblFrame.NORMAL) == JeblFrame.MAXIMIZED_BOTH) {
            int x = fp.getInt("maximizedX", 0);
            int y = fp.getInt("maximizedY", 0);
            int width = fp.getInt("maximizedWidth", screenSize.width);
            int height = fp.getInt("maximizedHeight", screenSize.height);
            setLocation(x + (width - imagePreferredSize.width) / 2 - wOffs2, y + (height - imagePreferredSize.height) / 2);
        }
        else {
            int x = fp.getInt("x", 0);
            int y = fp.getInt("y", 0);
            int width = fp.getInt("width", screenSize.width);
            int height = fp.getInt("height", screenSize.height);

            Rectangle r = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(x, y, width, height));
            setLocation(r.x + (r.width - imagePreferredSize.width) / 2 - wOffs2, r.y + (r.height - imagePreferredSize.height) / 2);
        }

        // Sleeps for about 1000 seconds or until stop() interrupts it; the interruption is
        // swallowed.
        Runnable sleeperRunnable = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000000);
                } catch(Exception e) {
                    // do nothing
                }
            }
        };

        this.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Records where inside the window the press happened, so a drag moves the window
                // while keeping that point under the pointer.
                if(!isShowing()) return;
                Point mouseLoc = GuiUtilities.getAbsoluteMouseLocation();
                if(mouseLoc == null) return;
                relativeMouseLocation = new Point((int) (mouseLoc.x - getLocationOnScreen().x), (int) (mouseLoc.y - getLocationOnScreen().y));
            }

            public void mouseReleased(MouseEvent e) {
                relativeMouseLocation = null;
            }
        });

        this.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if(relativeMouseLocation != null) {
                    Point mouseLoc = GuiUtilities.getAbsoluteMouseLocation();
                    if(mouseLoc == null) return;
                    // E.g. a press at 30,20 inside the window and the pointer dragged to 500,400
                    // puts the window's corner at 470,380.
                    setLocation(new Point(mouseLoc.x - relativeMouseLocation.x, mouseLoc.y - relativeMouseLocation.y));
                }
            }
        });

        if(showSplash) {
            setVisible(true);
        }

        splashThread = new Thread(sleeperRunnable, "SplashThread");
        splashThread.start();
        // Started last, after customIconLabel exists, because the download both tracks its image
        // against that label and draws into it.
        loadCustomImageFromWeb();
    }

    /**
     * Reports no translucency on Linux under Wayland whatever the device says; otherwise asks the
     * default screen device for per-pixel translucency.
     */
    private boolean isWindowTranslucencySupported() {
        if(SystemUtilities.isLinux() && System.getenv("WAYLAND_DISPLAY") != null) {
            return false;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
    }

    /**
     * Adds the team info to the splash screen
     *
     * @param wOffs left pixels to the face
     * @param hOffs top pixels to the face
     */
    private void showSplashFace(int wOffs, int hOffs) {
        // Shows the first entry to begin with; the carousel below skips entries marked hidden.
        TeamMembers.load();
        TeamMembers.Member i = TeamMembers.get(0);

        int iconWidth = 44;
        final JLabel faceLabel = new JLabel(getDisplayedIconForTeamMember(i, iconWidth));
        final JLabel nameLabel = new JLabel(getDisplayedNameForTeamMember(i));

        // The face sits at a fixed scaled point in the image, and its name is a 200-pixel strip
        // centred above it.
        faceLabel.setBounds(GuiUtilities.getScaledValue(wOffs + 351), GuiUtilities.getScaledValue(hOffs + 113), iconWidth, iconWidth);
        nameLabel.setLocation(faceLabel.getX() + iconWidth / 2 - 100, faceLabel.getY() - nameLabel.getPreferredSize().height);
        nameLabel.setSize(200, nameLabel.getPreferredSize().height);
        nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        nameLabel.setForeground(Color.BLACK);

        nameLabel.setVisible(false);
        faceLabel.setVisible(false);

        getContentPane().add(faceLabel);
        getContentPane().setComponentZOrder(faceLabel, 0);

        getContentPane().add(nameLabel);
        getContentPane().setComponentZOrder(nameLabel, 0);

        // Waits until the window shows, reveals the face two seconds later, then every four
        // seconds moves to the next entry that is not hidden, wrapping to 0, until the window
        // stops showing.
        Runnable awesomenessRunnable = () -> {
            while(!SplashWindow.this.isShowing()) {
                ThreadUtilities.sleep(100);
            }

            ThreadUtilities.sleep(2000);
            ThreadUtilities.invokeLater(() -> {
                faceLabel.setVisible(true);
                nameLabel.setVisible(true);
            });

            // Cycle through the team members that are not hidden
            int i1 = 0;
            while(SplashWindow.this.isShowing()) {
                ThreadUtilities.sleep(4000);
                TeamMembers.Member j;
                do {
                    i1++;
                    if(i1 >= TeamMembers.count()) {
                        i1 = 0;
                    }
                    j = TeamMembers.get(i1);
                } while(j.hidden);
                final TeamMembers.Member j_ = j;

                ThreadUtilities.invokeLater(() -> {
                    faceLabel.setIcon(getDisplayedIconForTeamMember(j_, iconWidth));
                    nameLabel.setText(getDisplayedNameForTeamMember(j_));
                });
            }
        };
        new Thread(awesomenessRunnable).start();
    }

    /**
     * Drops the first letter and prefixes "Geni" when the second letter is not a vowel, else
     * "Gen"; e.g. "Sam" gives "Genam". Names need at least two characters.
     */
    private static String getDisplayedNameForTeamMember(TeamMembers.Member i) {
        List<Character> vocals = Arrays.asList('a', 'e', 'i', 'o', 'u');
        return !vocals.contains(i.name.toLowerCase().charAt(1)) ? "Geni" + i.name.substring(1) : "Gen" + i.name.substring(1); // Inject another "i"
    }

    private static Icon getDisplayedIconForTeamMember(TeamMembers.Member i, int w) {
        // Scales the member's image to an icon w pixels wide.
        BufferedImage faceImage = i.image;
        return new Icons(new ImageIcon(faceImage)).getIcon(w);
    }

    private void loadTips(JTextPane tipTextPane, JButton newTipButton) {
        Thread tipsLoaderThread = new TipsLoaderThread(this, "loadTips", tipTextPane, newTipButton);
        tipsLoaderThread.setPriority(Thread.MIN_PRIORITY);
        tipsLoaderThread.start();
    }

    /**
     * Picks one file at random from resources/images under the working directory and loads it by
     * name through IconUtilities; listFiles gives null when that folder is missing or unreadable,
     * which becomes an IllegalStateException.
     */
    private Icon getSplashBackgroundImage(final boolean isRetina) {
        File imagesDir = new File(System.getProperty("user.dir") + File.separator + "resources" + File.separator + "images");
        File[] availableImages = imagesDir.listFiles(new FilenameFilter() {
            String prefix = "splash_release";

            @Override
            public boolean accept(File dir, String name) {
                // Name must be splash_release, optional digits, "_retina" only when isRetina, then
                // png; e.g. with isRetina false, splash_release2.png matches but
                // splash_release2_retina.png does not.
                return name.matches(prefix + "\\d*" + (isRetina ? "_retina" : "") + ".png");
            }
        });
        if(availableImages == null) {
            throw new IllegalStateException("Should not fail to list contents of application folder: " + imagesDir);
        }
        Icons iconBase = IconUtilities.getIcons(availableImages[(int) (Math.random() * availableImages.length)].getName());
        return iconBase.getOriginalIcon();
    }

    /**
     * Callable from any thread; on the event thread the icon is set and the label centred on
     * scaled (310, 190), e.g. a 200x100 icon at scale 1 gets bounds (210, 140, 200, 100).
     */
    final void setCustomImage(Icon icon) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                customIconLabel.setIcon(icon);

                customIconLabel.setBounds(
                        GuiUtilities.getScaledValue(310) - customIconLabel.getPreferredSize().width / 2,
                        GuiUtilities.getScaledValue(190) - customIconLabel.getPreferredSize().height / 2,
                        customIconLabel.getPreferredSize().width, customIconLabel.getPreferredSize().height
                );
            }
        });
    }

    /**
     * A HEAD request that does not follow redirects must answer 200; the image is then fetched and
     * awaited for up to 10 seconds. On success it replaces the custom image and sets
     * overrideSplash so it paints; a non-200 reply, timeout, interruption or I/O error keeps the
     * current image.
     */
    private void loadCustomImageFromWeb() {
        new Thread() {
            public void run() {
                try {
                    URL url = new URL("https://links.northwind.example/assets/img/" + (BuildInfo.isReleaseBuild() ? "" : "dev_") + "splash.png");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("HEAD");
                    if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }

                    final Image image = Toolkit.getDefaultToolkit().createImage(url);
                    MediaTracker mediaTracker = new MediaTracker(customIconLabel);
                    mediaTracker.addImage(image, 0);
                    try {
                        if(mediaTracker.waitForAll(10000)) {
                            Icon icon = new Icons(new ImageIcon(image)).getOriginalIcon();
                            setCustomImage(icon);
                            overrideSplash = true;
                            repaint();
                        }
                    } catch(InterruptedException e) {
                        //do nothing - we will just use the default image
                    }
                } catch(MalformedURLException e) {
                    //do nothing
                } catch(IOException e) {
                    //do nothing
                }
            }
        }.start();
    }

    /**
     * Converts each pixel to HSB, adds hue to the hue component and converts back, keeping alpha;
     * HSBtoRGB uses only the fractional part, so the hue thread's growing value 1.23 acts like
     * 0.23.
     */
    private Image translateHue(Image img, final float hue) {
        RGBImageFilter filter = new RGBImageFilter() {
            float field[] = new float[3];

            public int filterRGB(int x, int y, int origRgb) {
                int blue = origRgb & 0xff;
                int green = (origRgb >> 8) & 0xff;
                int red = (origRgb >> 16) & 0xff;
                int alpha = (origRgb >> 24) & 0xff;

                java.awt.Color.RGBtoHSB(blue, green, red, field);
                // Alpha comes from the source pixel, and only the low 24 bits of the converted
                // color are kept.
                return alpha << 24 | Color.HSBtoRGB(field[0] + hue, field[1], field[2]) & 0xffffff;
            }
        };

        ImageProducer prod = new FilteredImageSource(img.getSource(), filter);
        Image image = Toolkit.getDefaultToolkit().createImage(prod);

        // Blocks until the filtered image is fully produced, so callers get a finished image; an
        // interrupt returns it as far as it got.
        MediaTracker mediaTracker = new MediaTracker(this);
        mediaTracker.addImage(image, 0);

        try {
            mediaTracker.waitForAll();
        } catch(InterruptedException e) {
        }

        return image;
    }

    private boolean stopCalled = false;

    /**
     * stopCalled turns later warning calls into no-ops, and hueThreadStop ends the hue loop after
     * its current pass.
     */
    public void stop() {
        stopCalled = true;
        splashThread.interrupt();
        hueThreadStop = true;
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                SplashWindow.this.setVisible(false);
                SplashWindow.this.dispose();
            }
        });
    }

    /**
     * Guarded by its own lock; fireStatusChange runs listeners in order on the caller's thread
     * while holding it.
     */
    protected final java.util.List<StartupProcessListener> listeners = new ArrayList<StartupProcessListener>();

    public void addStartupProcessListener(StartupProcessListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public void fireStatusChange(String message) {
        synchronized(listeners) {
            for(StartupProcessListener listener : listeners) {
                listener.statusUpdated(message);
            }
        }
    }

    /**
     * Shows the splash window by itself after GUI setup.
     */
    public static void main(String[] args) {
        GuiUtils.initializeGui();
        new SplashWindow(true);
    }

    /**
     * A warning text and its priority; higher priorities are listed first on the warnings line.
     */
    private static class WarningMessage {

        String message;
        int priority;

        public WarningMessage(String theMessage, int thePriority) {
            message = theMessage;
            priority = thePriority;
        }
    }

    private java.util.List<WarningMessage> warningMessages = new ArrayList<WarningMessage>();
    private boolean hueThreadStop = false;

    /**
     * Each call adds a warning, re-sorts all of them and rewrites the label with every message
     * joined by "; ", so priorities 1 then 5 show the priority-5 message first.
     */
    public void addDeveloperTooSlowWarningToSplashScreen(String message, int priority) {
        if(BuildInfo.isReleaseBuild() || stopCalled)
            return; // Only show 'warnings' in non-public builds

        WarningMessage warningMessageObject = new WarningMessage(message, priority);
        warningMessages.add(warningMessageObject);

        // The comparator returns o2.priority - o1.priority, putting larger priorities first;
        // Collections.sort is stable, so equal priorities keep insertion order.
        Collections.sort(warningMessages, (o1, o2) -> -(o1.priority - o2.priority));

        List<String> messages = warningMessages.stream().map(warningMessage1 -> warningMessage1.message).collect(Collectors.toList());
        String allWarnings = "Too slow, please fix: " + StringUtilities.join("; ", messages);

        warningsLabel.setIcon(StandardIcons.warning.getIcons().getIcon16());

        warningsLabel.setText(allWarnings);
    }
}
