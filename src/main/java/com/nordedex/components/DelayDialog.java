package com.nordedex.components;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A DelayDialog is an dialog that only appears if a task to perform is taking to long.
 * <p>
 * The dialog will wait for a DEFAULT_TIME_BEFORE_VISIBLE milliseconds before deciding that the
 * current task is taking too long and needs to be shown, and it stops the rest of the gui from
 * doing anything.  Executing the task needs to be initiated from the GUI so it knows what kind
 * of swing component to pop up over.
 *
 */
public class DelayDialog extends JDialog {

    /**
     * Null until initGui runs; setVisible needs initGui to have run before the first show.
     */
    private AnimatedLabel animation;
    /**
     * Set by the runner thread when the task ends, whether it returns or throws. Read by the
     * waiting dispatch thread.
     */
    AtomicBoolean finishedTask = new AtomicBoolean(false);

    /**
     * Grace period in milliseconds. A task that finishes sooner never shows the dialog.
     */
    private static final int DEFAULT_TIME_BEFORE_VISIBLE = 500;
    
    /**
     * Builds the dialog contents at once. Showing and hiding it is left to the caller.
     */
    public DelayDialog(Frame owner, String text) {
        super(owner, true);
        initGui(text);
    }

    public DelayDialog(Dialog owner, String text) {
        super(owner, true);
        initGui(text);
    }

	/**
     * Executes a task, showing a message in a popup dialog if it takes too long.
     *
     *
     * @param owner The dialog that is a direct parent of this dialog.
	 * @param thingtodo What code to execute in the background.
	 * @param text text to display in the dialog if it is taking too long.
     * @param runSyncIfNoDialog If true the dialog is shown before returning; otherwise it is shown later on the event dispatch thread
	 * @exception HeadlessException if GraphicsEnvironment.isHeadless() returns true.
	 */
	public DelayDialog(final Dialog owner, Runnable thingtodo, String text, boolean runSyncIfNoDialog) throws HeadlessException {
		super(owner, true);
        // Blocks the dispatch thread for up to the grace period. With runSyncIfNoDialog true and a
        // shown dialog, it also blocks until the dialog is hidden.
        executeBackgroundTask(thingtodo, text, runSyncIfNoDialog);
	}

    /**
     * Executes a task, showing a message in a popup dialog if it takes too long.
     *
     *
     * @param owner The frame that is a direct parent of this dialog.
     * @param thingtodo What code to execute in the background.
     * @param text text to display in the dialog if it is taking too long.
     * @param runSyncIfNoDialog If true the dialog is shown before returning; otherwise it is shown later on the event dispatch thread
     * @exception HeadlessException if GraphicsEnvironment.isHeadless() returns true.
     */
	public DelayDialog(final Frame owner, Runnable thingtodo, String text, boolean runSyncIfNoDialog) throws HeadlessException {
		super(owner, true);
        // Same blocking behaviour as the Dialog-owned constructor.
        executeBackgroundTask(thingtodo, text, runSyncIfNoDialog);
	}

    /**
     * Executes a task, showing a message in a popup dialog if it takes too long.
     *
     * This method is useful if you don't know whether the gui you're attaching to is a Dialog or a Frame.
     *
     *
     * @param parentComponent The Component that is direct parent of this dialog.
     *It is very important to the functioning of this method that parentComponent is the top level component created
     * and it is attached to a Dialog (or Frame)
     *
     * @param thingtodo What code to execute in the background.
     * @param text text to display in the dialog if it is taking too long.
     * @param runSyncIfNoDialog If true the dialog is shown before returning; otherwise it is shown later on the event dispatch thread
     *
     */
    public static void executeTask(JComponent parentComponent, Runnable thingtodo, String text, boolean runSyncIfNoDialog) {
        Container topLevel;
        if (parentComponent != null) {
            // Null if the component is not yet inside a window.
            topLevel = parentComponent.getTopLevelAncestor();   // Should find the Dialog or Frame
        } else {
            topLevel = GuiUtilities.getMainFrame();
        }
        // A null top level reaches the Dialog constructor and gives an ownerless dialog. Any other
        // top level must be a Frame or a Dialog, or the cast fails.
        if (topLevel instanceof Frame) {
            new DelayDialog((Frame) topLevel, thingtodo, text, runSyncIfNoDialog);
        } else {
            new DelayDialog((Dialog)topLevel, thingtodo, text, runSyncIfNoDialog);
        }
    }


    /**
     * Swaps the root pane cursor and returns the previous one. Returns null and changes nothing
     * when the container is neither a JFrame nor a JDialog, including null.
     */
    private static Cursor setCursor(Container frame, Cursor cursor) {
        JRootPane rootPane = null;
        if (frame instanceof JFrame) rootPane = ((JFrame)frame).getRootPane();
        else if (frame instanceof JDialog) rootPane = ((JDialog)frame).getRootPane();

        if (rootPane != null) {
            Cursor oldCursor = rootPane.getCursor();
            rootPane.setCursor(cursor);
            return oldCursor;
        }
        return null;
    }

    /**
     * Executes a task, showing a message in a popup dialog if it takes too long.  Blocks until the task is complete.
     *  <p>This method is useful when <b>the GUI component that spawned the calling thread is unknown</b>.  If you do know the GUI component that spawned the calling thread, <b>use </b>{@link #executeTask(javax.swing.JComponent, Runnable,String, boolean)}
     *  <p>If the calling thread is not the dispatch thread, the task is run directly on the calling thread.
     *  @param text text to display in the dialog if it is taking too long.
     *   @param runnable What code to execute in the background.
     *
     */
	public static void executeTask(String text, Runnable runnable) {
        // Off the dispatch thread no dialog is shown, and the caller blocks on the task itself.
        if (SwingUtilities.isEventDispatchThread())  {
            Window window = FocusManager.getCurrentManager().getActiveWindow();
		    // The active window may be closing, so use its owner if that is visible, else the main
		    // frame.
		    if(window != null && !window.isVisible()) {
			    Window owner = window.getOwner();
			    if(owner == null || !owner.isVisible()) {
				    window = GuiUtilities.getMainFrame();
			    } else {
				    window = owner;
			    }
		    }
		    // Only Swing frames serve as owners. A plain AWT Frame, or no window, gives an
		    // ownerless dialog.
		    if(window instanceof JFrame) {
			    new DelayDialog((Frame)window, runnable, text, true);
		    } else if(window instanceof Dialog) {
			    new DelayDialog((Dialog)window, runnable, text, true);
		    } else {
			    new DelayDialog((Frame)null, runnable, text, true);
		    }
        } else {
            runnable.run();
        }
	}

    private void executeBackgroundTask(Runnable thingtodo, String text, boolean runSyncIfNoDialog) {
        final AtomicBoolean timedOut = new AtomicBoolean(false);
        // Builds and may show a modal dialog, so it must run on the dispatch thread.
        Utils.assertIsDispatchThread();
        
        Thread runner = new Thread("Background task: " + text) {
            @Override
            public void run() {
                try {
                    thingtodo.run();
                } finally {
                    boolean mustCloseDialog = false;
                    // The waiter sets timedOut under the same lock, so exactly one side acts.
                    // Either the waiter sees the task done and shows nothing, or the runner sees
                    // the timeout and closes the dialog.
                    synchronized (lock) {
                        finishedTask.set(true);
                        if (timedOut.get()) {
                            mustCloseDialog = true;
                        }
                    }
                    if (mustCloseDialog) {
                        final AtomicBoolean hidden = new AtomicBoolean(false);
                        // The dialog may still be queued or not yet visible, and hiding it before
                        // it appears would leave it open. So poll every 50 ms until it is visible,
                        // then hide it.
                        while (!hidden.get()) {
                            ThreadUtilities.invokeNowOrWait(new Runnable() {
                                public void run() {
                                    if (isVisible()) {
                                        setVisible(false);
                                        hidden.set(true);
                                    }
                                }
                            });
                            ThreadUtilities.sleep(50);

                        }
                    }                    
                }
            }
        };

        // Normal priority is set explicitly instead of inheriting the creating thread's.
        runner.setPriority(Thread.NORM_PRIORITY);
        runner.start();

        // start time of the wait before the task is considered to be taking too long
        long timeLeft = System.currentTimeMillis();
        long lastNano = System.nanoTime();
        int attemptedRun = 0;
        while(!finishedTask.get() && System.currentTimeMillis() - timeLeft < DEFAULT_TIME_BEFORE_VISIBLE) {
            // Wait a few miliseconds as we check
            try {
                // The first pass sleeps 0 ms. Later passes sleep 10 ms once nanoTime has moved, so
                // the check runs roughly every 10 ms for up to 500 ms. Interrupts are ignored.
                Thread.sleep(attemptedRun != 0 && (System.nanoTime() != lastNano) ? 10 : 0);
            } catch(InterruptedException e) {
            }
            attemptedRun++;
        }

        // Pairs with the runner's locked block, so a task ending now is seen by exactly one side.
        synchronized (lock) {
            if (!finishedTask.get()) {
                timedOut.set(true);
            }
        }

        // If the task is still running, show the dialog
        if (timedOut.get()) {
            Runnable showDialog = new Runnable() {
                public void run() {
                    // Contents are built only here, so a task that finishes within the grace
                    // period never creates them.
                    initGui(text);
                    Cursor oldCursor = setCursor(getParent(), Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Modal: this call blocks, while still dispatching events, until the runner
                    // hides the dialog. The cursor is restored afterwards.
                    setVisible(true);
                    setCursor(getParent(), oldCursor);
                }
            };

            // With true, the constructor returns only after the task finishes and the dialog is
            // hidden. Otherwise it returns after the grace period and the dialog appears later.
            if(runSyncIfNoDialog) {
                showDialog.run();
            } else {
                SwingUtilities.invokeLater(showDialog);
            }
        }
    }
    final Object lock = new Object();

    private void initGui(String text) {
        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Must come before pack, which makes the dialog displayable. Changing decoration after
        // that throws.
        setUndecorated(true);

        getContentPane().setLayout(new BorderLayout(0, 0));
        GPanel mainPanel = new GPanel(new BorderLayout(10, 0));

        // With no window frame, a 1 px black line outside a 15 px margin marks the dialog's edge.
        Border line = new LineBorder(Color.black);
        Border margin = new EmptyBorder(15, 15, 15, 15);
        Border border = new CompoundBorder(line, margin);

        mainPanel.setBorder(border);

        animation = new AnimatedLabel(0);
        animation.setHorizontalTextPosition(SwingConstants.RIGHT);
        mainPanel.add(animation, BorderLayout.WEST);

        JTextPane label = new JTextPane();
        label.setText(text);
        label.setOpaque(false);
        label.setEditable(false);
        // Adds 20 px to the text's preferred width, e.g. 180x16 becomes 200x16.
        label.setPreferredSize(new Dimension(20 + (int)label.getPreferredSize().getWidth(), (int)label.getPreferredSize().getHeight()));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        mainPanel.add(label, BorderLayout.CENTER);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                Logs.fine("delay dialog hidden");
                animation.stopAnimation();
                // Each dialog is single use: hiding it stops the animation and disposes it.
                dispose();
            }
        });

        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Counts setVisible(true) calls minus setVisible(false) calls, and the dialog shows only while
     * the count is above zero. Two shows need two hides. A hide before any show keeps a later
     * single show hidden.
     */
    private int visibleState = 0;

    @Override
    public void setVisible(boolean visible) {
        visibleState += visible ? 1 : -1;
        if(visibleState > 0) {
            animation.startAnimation();
        } else if(animation != null) {
            animation.stopAnimation();
        }
        super.setVisible(visibleState > 0);
    }
}
