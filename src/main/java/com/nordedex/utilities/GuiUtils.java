package com.nordedex.utilities;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.t4l.win.MaskedFileSystemView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JFrame;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

public class GuiUtils {

    /** The thin grey line drawn around the side panels. */
    public static final Border panelBorder = BorderFactory.createLineBorder(Color.GRAY);

    private GuiUtils(){}

    /**
     * The shortcut modifier for navigation is the platform menu mask on Mac and Alt elsewhere.
     */
    public static final int NAVIGATION_MASK = SystemUtilities.isMac() ? GuiUtilities.MENU_MASK : InputEvent.ALT_MASK;
    private static final Preferences preferences = Preferences.userNodeForPackage(GuiUtils.class);

    private static final AtomicInteger busyCount = new AtomicInteger(0);

    /**
     * Same as {@link GuiUtilities#getMainFrame()}.
     */
    public static JFrame getMainFrame() {
        return GuiUtilities.getMainFrame();
    }

    /** Will increase the busy count by 1 and set the JFrame cursor to the wait cursor (if the busy count is greater than 0)
     * This method can safely be called from a non-EDT thread.
     * <p/>
     * Behaviour is undefined for a given invocation of setBusy if GuiUtilities.getMainFrame() is null after setBusy() completes.
     */
    public static void setBusy() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                int busyCountNew = busyCount.incrementAndGet();
                // After more clearBusy than setBusy calls the count can be below zero, and then an
                // increment must not show the wait cursor.
                if (GuiUtilities.getMainFrame() != null && busyCountNew > 0) {
                    GuiUtilities.getMainFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            }
        });
    }

    /**
     * Will set busy (like {@link #setBusy()}) after 500ms.
     */
    public static void delayedSetBusy() {
        final Runnable runnable = new Runnable() {
            public void run() {
                // The delay runs on its own thread so the caller is not blocked. If the matching
                // clearBusy runs first, the count goes to -1 and back to 0, and no wait cursor
                // appears.
                ThreadUtilities.sleep(500);
                setBusy();
            }
        };
        new Thread(runnable, "Call GuiUtils.setBusy() after 500ms").start();
    }

    /** Will decrease the busy count by 1 and remove the waiting cursor if the busy count reaches 0.
     * This method can safely be called from a non-EDT thread.
     * <p/>
     * Behaviour is undefined for a given invocation of clearBusy if GuiUtilities.getMainFrame() is null after clearBusy() completes.
     */
    public static void clearBusy() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                int busyCountNew = busyCount.decrementAndGet();
                // Only reaching exactly zero restores the default cursor. A count still above
                // zero, or below zero, leaves the cursor unchanged.
                if(GuiUtilities.getMainFrame() != null &&  busyCountNew == 0) {
                    GuiUtilities.getMainFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
    }

    /**
     * blurRadius is the kernel's side length. For 3, the weighted kernel sums to 1: corners 4 x
     * 1/16, edges 4 x 1/8, centre 1/4. Other values use equal weights, e.g. 5 gives 25 cells of
     * 0.04.
     */
    static public BufferedImage blur(BufferedImage bufferedImage, int blurRadius, Graphics2D g2d) {

        float kernel[];

        if(blurRadius == 3) { // Special case where we have a very small kernel
            kernel = new float[]{
                             1f/16f, 1f/8f, 1f/16f,
                             1f/8f, 1f/4f, 1f/8f,
                             1f/16f, 1f/8f, 1f/16f};
        } else {
            kernel = new float[blurRadius * blurRadius];
            float value = 1/(float)(blurRadius * blurRadius);
            for (int i = 0; i < kernel.length; i++) {
                kernel[i] = value;
            }
        }

        return convolve(bufferedImage, kernel, blurRadius, blurRadius, g2d);
    }

    /**
     * @param image      - image to perform convolution on
     * @param kernel     - kernel to use to perform the convolution
     * @param width      - kernel is a two-dimensional matrix that is width pixel wide
     * @param height     - kernel is a two-dimensional matrix that is height pixel tall
     * @param g2d        - if null the image need not be bound to any graphics context and we will use the rendering
     *                     hints from the image itself. This can result in the result image being of lower quality
     *                     i.e. smaller. You are advised to pass a Graphics2D in so that you get the correct quality
     *                     of rendering hints.
     * @return the result of convolving given image with given kernel (kernel is a two-dimensional matrix that is width pixel wide and height pixel tall
     **/
    static public BufferedImage convolve( BufferedImage image, float[] kernel, int width, int height, Graphics2D g2d ) {
        // The image type must not be TYPE_CUSTOM, because this constructor rejects it. EDGE_NO_OP
        // leaves pixels near the border, within half a kernel, as they were in the source.
        BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        ConvolveOp convolve = new ConvolveOp(new Kernel(width, height, kernel), ConvolveOp.EDGE_NO_OP, g2d != null ? g2d.getRenderingHints() : ((Graphics2D) image.getGraphics()).getRenderingHints());
        convolve.filter(image, newImage);
        return newImage;
    }

    /**
     * Read once at class load, defaulting to true. The setter writes to preferences only when the
     * value changes.
     */
    private static boolean bringToFront = preferences.getBoolean("bringToFront", true);
    public static void setBringToFront(boolean bringToFront) {
        if(bringToFront == GuiUtils.bringToFront) {
            return;
        }

        GuiUtils.bringToFront = bringToFront;
        preferences.putBoolean("bringToFront", bringToFront);
    }

    public static boolean isBringToFront() {
        return bringToFront;
    }

    static final Set<Frame> pendingFocusFrames = new HashSet<Frame>();
    /**
     * Draws attention to a frame in a platform-specific way. Frames already waiting on the Linux
     * focus dialog, or already holding focus, are skipped.
     */
    public static void notify(final Frame frame) {
        if(pendingFocusFrames.contains(frame) || frame.hasFocus()) {
            return;
        }
        switch (Utils.getPlatform()) {
            case WINDOWS:
                if(frame.isFocused()) {
                    return;
                }
                // Focus is requested directly only when this application already has a focused
                // window. Otherwise toggling always-on-top raises the frame instead.
                boolean anyWindowIsFocused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() != null;
                if(anyWindowIsFocused && bringToFront) {
                    frame.requestFocus();
                } else {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            frame.setAlwaysOnTop(true);
                            frame.setAlwaysOnTop(false);
                        }
                    });
                }
                break;
            case MACOS:
                if(bringToFront) {
                    frame.toFront();
                }
                break;
            case LINUX:
                if(!bringToFront) {
                    return;
                }
                // On Linux, a transparent undecorated modal dialog is shown on the frame to pull
                // focus to it. The dialog closes itself once it gains focus.
                frame.toFront();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        if(!frame.isFocused()) {
                            // Briefly show an invisible modal dialog on the frame to pull focus to it
                            pendingFocusFrames.add(frame);
                            final JDialog dialog = new JDialog(frame);
                            dialog.setModal(true);
                            dialog.setUndecorated(true);
                            dialog.getContentPane().setBackground(new Color(0, 0, 0, 0));
                            dialog.addWindowFocusListener(new WindowAdapter() {
                                @Override
                                public void windowGainedFocus(WindowEvent e) {
                                    dialog.setVisible(false);
                                    dialog.dispose();
                                    pendingFocusFrames.remove(frame);
                                }
                            });
                            // setVisible(true) on a modal dialog blocks this event-thread task
                            // until the dialog is hidden. So this thread waits 500 ms, then checks
                            // every 250 ms and closes the dialog once any window is active.
                            new Thread() {
                                @Override
                                public void run() {
                                    ThreadUtilities.sleep(500);
                                    while (dialog.isVisible()) {
                                        ThreadUtilities.sleep(250);
                                        if(FocusManager.getCurrentManager().getActiveWindow() != null) {
                                            dialog.setVisible(false);
                                            dialog.dispose();
                                            pendingFocusFrames.remove(frame);
                                            break;
                                        }
                                    }
                                }
                            }.start();
                            dialog.setVisible(true);
                        }
                    }
                });
                break;
        }
    }

    /**
     * A separator goes before every separator-th item after the first. For example, separator 3
     * with 7 actions gives 3, line, 3, line, 1. Zero or negative adds none.
     */
    public static JPopupMenu makePopup(List<GeneiousAction> actions, int separator) {
        int counter = 0;
        JPopupMenu popup = new GPopupMenu();
        for(GeneiousAction a : actions) {
            if(separator > 0) {
                if(counter % separator == 0 && counter != 0) {
                    popup.addSeparator();
                }
            }
            popup.add(a.asMenuItem());
            counter++;
        }
        return popup;
    }

    /**
     * Returns true on Mac with Java 1.5.0 below update 16, or update 16 and later on OS X 10.4.
     * For example, "1.5.0_13" gives true. A version with no numeric update suffix gives false.
     */
    public static boolean isMacOsVersionRequiringAdjustedButtonMargins() {
        if (!SystemUtilities.isMac()) return false;

        String javaVersion = System.getProperty("java.version");
        final boolean isJre15 = javaVersion.startsWith("1.5.0");
        if (!isJre15) return false;

        String[] vers = javaVersion.split("_");
        Integer jre15minor = null;
        try {
            jre15minor = Integer.parseInt(vers[vers.length-1]);
        } catch (NumberFormatException e) {
            return false;
        }

        if (jre15minor < 16) return true;

        String osVersion = System.getProperty("os.version");
        // special case for 10.4 with JRE 1.5.0_16 or later
        return osVersion.startsWith("10.4");
    }

    public static String getToolTipTextForButton(GeneiousAction action) {
        String description = action.getDescription();
        // A null or empty description falls back to the action name. The shortcut is appended in
        // parentheses only when it is non-empty.
        String toolTipText = description == null || description.equals("") ? action.getName() : description;
        String shortcut = GuiUtilities.getStringForKeyStroke(action.getShortcut());
        if (shortcut.length() > 0) shortcut = " (" + shortcut + ")";
        toolTipText += shortcut;
        return toolTipText;
    }
    
    private static int tableHeaderHeight = -1;  // cache this, as it is time consuming
    /**
     * Get the height of the standard header in a JTable - this can vary from platform to platform so we can't just use a constant. Creates a small dummy table.
     * @return the preferred height of the standard header for a JTable with standard formatting
     */
    public static int getTableHeaderHeight() {
        if (tableHeaderHeight != -1) {
            return tableHeaderHeight;
        }

        JTable headerHeight = new JTable(new String[][]{{"a", "aa"}, {"b", "bb"}}, new String[]{"one", "two"});
        JPanel dummyPanel = new JPanel(new BorderLayout());
        dummyPanel.add(headerHeight, BorderLayout.CENTER);
        int x = (int)headerHeight.getTableHeader().getPreferredSize().getHeight();
        if (x != 0) {
            // a zero height is not cached
            tableHeaderHeight = x;
        }
        return x;
    }

    /**
     * Does this component, or a component that this contains (at any level), have focus?
     *
     * @param topLevelComponent the component to look at
     * @return true if topLevelComponent or one of its descendents has focus, false otherwise
     */
    public static boolean isCurrentFocusChildOf(Container topLevelComponent) {
        // Walks up the parent chain from the focus owner. When nothing has focus the result is
        // false.
        Component currentlyFocussedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if(currentlyFocussedComponent == topLevelComponent) {
            return true;
        }
        if(currentlyFocussedComponent == null) {
            return false;
        }

        Container parent = currentlyFocussedComponent.getParent();
        while(parent != null) {
            if(parent == topLevelComponent) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }


    private static int dividerSize = -1;
    /**
     * @return the "standard" divider size used in {@link JSplitPane} objects</p> </p>
     * Note that this method is not resilient to changes in look-and-feels - it instantiates a split pane a single time,
     * and memoises the value returned in its getDividerSize() method, so when this method is called with a new LaF,
     * it will not update accordingly.
     */
    public static int getDefaultDividerSize() {
        if(dividerSize == -1) {
            dividerSize = new JSplitPane().getDividerSize();
        }
        return dividerSize;
    }

    private static AtomicBoolean fileChooserFlag = new AtomicBoolean(false);

    public static JFileChooser createFileChooser(String workingDirectory, String selectedFile, int dialogType,
                                                 int fileSelectionMode, String title, String approveButtonText)  {
        if(title == null) {
            throw new IllegalArgumentException("Title cannot be null");
        }
        // selectedFile is resolved relative to workingDirectory. A null approveButtonText keeps
        // the chooser's default text.
        JFileChooser chooser = createChooser(workingDirectory);
        if(selectedFile != null) {
            chooser.setSelectedFile(new File(workingDirectory, selectedFile));
        }
        chooser.setDialogType(dialogType);
        chooser.setFileSelectionMode(fileSelectionMode);
        chooser.setDialogTitle(title);
        if(approveButtonText != null) {
            chooser.setApproveButtonText(approveButtonText);
        }
        return chooser;
    }

    private static JFileChooser createChooser(String workingDirectory) {
        try {
            JFileChooser chooser = new GFileChooser(workingDirectory);
            chooser.setFileSystemView(new MaskedFileSystemView());
            return chooser;
        } catch (NullPointerException e) {
            // Fall back to the Metal file chooser UI
            UIManager.getDefaults().put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
            return new GFileChooser(workingDirectory);
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();
            // Only this exact message leads to the fallback, and only if the manager could be
            // reinstalled. Every other runtime failure is rethrown.
            if(cause instanceof IOException && "Could not get shell folder ID list".equals(cause.getMessage())) {
                // Fall back to a chooser that does not use shell folders
                if(needsShellFolderFallback()) {
                    return new ShellFolderFreeFileChooser(workingDirectory);
                }
            }
            throw e;
        }
    }

    /**
     * Caches the install attempt, whether it succeeded or failed, so the reflection runs at most
     * once.
     */
    private static Boolean shellFolderAvailable = null;
    private static boolean needsShellFolderFallback() {
        if(shellFolderAvailable != null) {
            return shellFolderAvailable;
        }

        shellFolderAvailable = installShellFolderManager();
        return shellFolderAvailable;
    }


    /**
     * Replaces ShellFolder's static shellFolderManager with a fresh ShellFolderManager by
     * reflection. Any failure, including a missing field or denied access, gives false.
     */
    private static boolean installShellFolderManager() {
        try {
            Field shellFolderManager = ShellFolder.class.getDeclaredField("shellFolderManager");
            shellFolderManager.setAccessible(true);
            Class<?> aClass = Class.forName("sun.awt.shell.ShellFolderManager");
            Constructor<?> constructor = aClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            shellFolderManager.set(null, constructor.newInstance());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean useOldStyleControls = false;
    private static boolean usePerDocPrefs = false;
    public static boolean isUseOldStyleControlsInSequenceView() {
        return useOldStyleControls;
    }

    public static boolean isUsePerDocPrefsInViewers() {
        return usePerDocPrefs;
    }

    public static void setUseOldControls(boolean useOld) {
        useOldStyleControls = useOld;
    }

    public static void setUsePerDocPrefs(boolean useOld) {
        usePerDocPrefs = useOld;
    }

    /**
     * File chooser that follows Windows .lnk shortcuts when changing directory.
     */
    private static class GFileChooser extends JFileChooser {
        public GFileChooser(String workingDirectory) {
            super(workingDirectory, new MaskedFileSystemView());
        }

        @Override
        public void setCurrentDirectory(File dir) {
            // On Windows a .lnk directory is resolved to its target. A parse failure becomes a
            // RuntimeException, and an unresolved target keeps the .lnk file itself.
            if(SystemUtilities.isWindows() && dir != null && dir.getName().endsWith(".lnk")) {
                LnkParser lnkParser;
                try {
                    lnkParser = new LnkParser(dir);
                } catch (IOException e) {
                    throw new RuntimeException("Custom .lnk parser failed: "+e);
                }
                File realFile = lnkParser.getRealFile();
                if(realFile == null) {
                    realFile = dir;
                }
                super.setCurrentDirectory(realFile);
                return;
            }

            super.setCurrentDirectory(dir);
        }
    }

    private static class ShellFolderFreeFileChooser extends GFileChooser {
        public ShellFolderFreeFileChooser(String workingDirectory) {
            super(workingDirectory);
        }

        @Override
        @SuppressWarnings({"AccessOfSystemProperties"})
        protected void setup(FileSystemView view) {
            // This is set before super.setup, which installs the UI, so the UI sees the property
            // when it is built.
            putClientProperty("FileChooser.useShellFolder", false);
            super.setup(view);
        }
    }

    /**
     * @return the icons of the given name or path, as {@link IconUtilities#getIcons(String)} finds them
     */
    public static Icons getIcon(String iconNameOrPath) {
        return IconUtilities.getIcons(iconNameOrPath);
    }

    /**
     * @return the image of the given file name, as {@link IconUtilities#getImage(String)} finds it
     */
    public static Image loadImage(String imageFileName) {
        return IconUtilities.getImage(imageFileName);
    }

    /**
     * Shows a message dialog on the dispatch thread.
     * @param messageType one of the JOptionPane message types, e.g. {@link JOptionPane#WARNING_MESSAGE}
     */
    public static void showMessage(final Component parent, final Object message, final String title, final int messageType) {
        Utils.runNowOrLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, message, title, messageType);
            }
        });
    }

    /**
     * Shows an information message as html, with each line break of the message kept.
     */
    public static void showHtmlMessage(Component parent, String message) {
        showMessage(parent, "<html>" + message.replace("\n", "<br>") + "</html>", Program.name(), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reaching ignoreComponent counts as focused. A JScrollPane's view is checked as well as its
     * direct children.
     */
    public static boolean hasFocusOrChildHasFocus(Component parent, JComponent ignoreComponent) {
        if (parent == null) {
            return false;
        } else if (parent.isFocusOwner()) {
            return true;
        } else if (parent == ignoreComponent) {
            return true;
        } else if (parent instanceof Container) {
            Component[] components = ((Container)parent).getComponents();
            for (Component component : components) {
                if (hasFocusOrChildHasFocus(component, ignoreComponent)) {
                    return true;
                }
            }
            if (parent instanceof JScrollPane) {
                if (hasFocusOrChildHasFocus(((JScrollPane) parent).getViewport().getView(), ignoreComponent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps one component in a panel with a light grey matte border of the given edge widths and
     * 3-pixel insets. The component always stretches horizontally, but vertically only when
     * fillVertically is true.
     */
    public static JPanel createBorderedPanel(final JComponent component, final int top, final int left, final int bottom, final int right, final boolean fillVertically, final boolean generalHighlight) {
        JPanel panel = new JPanel();

        if (generalHighlight) {
            // Alpha 15 of 255 gives a faint dark tint over the background.
            panel.setBackground(new Color(0, 0, 0, 15));
        }
        panel.setBorder(BorderFactory.createMatteBorder(top, left, bottom, right, Color.lightGray));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.weighty = fillVertically ? 1 : 0;
        c.insets = new Insets(3, 3, 3, 3);
        panel.add(component, c);
        return panel;
    }

    public static Border defaultBorder = new LineBorder(new Color(150, 150, 200));
}
