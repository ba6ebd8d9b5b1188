/*
 * Shows a task's progress in a window that opens only after a set delay, so short tasks never show
 * one, and mirrors every update to any added ProgressListeners. The protected hooks record the
 * progress and message through setProgressAndMessage, which starts the delay clock on its first
 * call and moves the Visibility state from not planned, to waiting for the delay, to being shown,
 * to visible. The window is built only when it is finally shown: a JFrame when there is no parent,
 * or a modal JDialog over a parent window that stays disabled until completion. Screen updates are
 * limited to one per UPDATE_INTERVAL and run on the event thread; progress reaching 1.0, including
 * through cancel, hides and disposes the window exactly once.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;
import jebl.util.SimpleListener;

public final class ProgressFrame extends ProgressListener {

    private static final Logger logger = Logger.getLogger(ProgressFrame.class.getName());

    /**
     * The bar is created in the InternalProgressWindow constructor, so it stays null until the
     * window exists; its range is 0 to 10000.
     */
    private JProgressBar progress;
    private boolean cancelled = false;
    private String title;
    private boolean setStartTime = false;
    private long startTime;
    private long delay;
    private static Image geneiousIcon = IconUtilities.getImage("geneious_32.png");
    private boolean complete = false;
    private boolean isIndeterminate = false;
    private Icons icons;

    private String cancelButtonLabel = "Cancel";

    /**
     * Moves forward only: set to WillBecomeVisibleWhenDelayHasElapsed or BeingMadeVisible by the
     * scheduling methods, and to Visible on the event thread once the window has been shown.
     */
    private Visibility visibility = Visibility.NoPlansToBecomeVisibleYet;
    /**
     * Time in milliseconds of the last screen refresh; updateNowOrWhenUpdateIntervalHasElapsed
     * compares it with the current time to limit refreshes.
     */
    private long lastUpdate = 0;
    private double fractionCompleted;
    /**
     * True while updateTimer has been started for a deferred refresh, so that a burst of updates
     * starts the timer only once.
     */
    private boolean updatePending = false;
    private String message;
    private static final int UPDATE_INTERVAL = 500;
    private InternalProgressWindow window;
    private ImagePanel imagePanel;
    private Image image;
    private JPanel buttonPanel;
    /**
     * A Swing Timer fires on the event thread and repeats by default; updateProgressNow stops it,
     * so each start gives a single deferred refresh.
     */
    private Timer updateTimer = new Timer(UPDATE_INTERVAL, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            updateProgressNow();
        }
    });
    /**
     * Guards fractionCompleted and the refresh bookkeeping, which are written from the task's
     * thread and read on the event thread.
     */
    private final Object lock = new Object();
    private DialogTextPane messageLabel;
    private Window parentWindow;
    /**
     * Number of decimal places shown for the percentage in the title, from 0 to 5;
     * updateProgressNow raises it when steps are small and lowers it when they grow.
     */
    private int accuracy = 0;
    /**
     * The percentage shown at the previous refresh; the step from it to the current percentage
     * sets the accuracy.
     */
    private double lastPercentage = 0;
    /**
     * Milliseconds after showing at which the frame iconifies itself; -1 means it never does.
     */
    private int autoMinimizeDelay = -1;
    /**
     * Set when the window is shown, so setAutoMinimize can work out how much of a newly set delay
     * remains; -1 until then.
     */
    private long timeMadeVisible = -1;
    /**
     * A task already past this fraction (40%) is close enough to done that it is not minimized.
     */
    private static final double AUTO_MINIMIZE_THRESHOLD = 0.4;

    /**
     * Creates a new progress frame that becomes visible after "delay" has elapsed.
     * @param title the title to use for the progress frame.
     * @param message the message to use for the progress frame.
     * @param delay the length of time to delay in milliseconds.
     * @param startDelayImmediately iff true, start the "delay" period as soon as the ProgressFrame
     * is created. If false, it will start when the progress or message is first set.
     */
    public ProgressFrame(String title, String message, long delay, boolean startDelayImmediately) {
        this(title, message, delay, startDelayImmediately, null);
    }

    /**
     * Creates a new progress frame that becomes visible after "delay" has elapsed.
     * @param title the title to use for the progress frame
     * @param message the message to use for the progress frame
     * @param delay the length of time to delay in milliseconds
     * @param startDelayImmediately iff true, start the "delay" period as soon as the ProgressFrame
     * is created. If false, it will start when the progress or message is first set.
     * @param parentWindowToDisable the parent Window to disable until the task is complete.
     * The progress window is then shown as a modal dialog owned by this Window.
     * If this is null then you will have a fully fledged regular window that can be minimized.
     */
    public ProgressFrame(String title, String message, long delay, boolean startDelayImmediately, Window parentWindowToDisable) {
        // The parent is disabled at once, before any window exists, and is enabled again only in
        // _setComplete.
        parentWindow = parentWindowToDisable;
        if(parentWindowToDisable != null) {
            parentWindowToDisable.setEnabled(false);
        }

        this.title = title;
        this.delay = delay;
        this.message = message;

        // Reporting zero progress now starts the delay clock here; otherwise the first progress or
        // message update starts it.
        if (startDelayImmediately) {
            setProgress(0);
        } else {
            this.fractionCompleted = 0;
        }
    }

    /**
     * Adds a new Feedback action as a button in the progress frame.
     * @param label The label of the button
     * @param listener Listener notified when the button is pressed.
     */
    @Override
    public void addFeedbackAction(String label, SimpleListener listener) {
        addFeedbackAction(label, "", listener);
    }

    /**
     * Adds a new Feedback action as a button in the progress frame.
     *
     * @param label The label of the button
     * @param description The tooltip description of what pushing the button does.
     * @param listener Listener notified when the button is pressed.
     */
    @Override
    public void addFeedbackAction(final String label, final String description, final SimpleListener listener) {
        // Buttons must be built and added on the event thread; the listeners below are told at
        // once, from the calling thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                final JButton button = new JButton(label);
                button.setToolTipText(description);
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        listener.objectChanged();
                    }
                });
                FeedbackAction action = new FeedbackAction(label, listener, button);
                feedbackActions.add(action);

                // When the window does not exist yet, the InternalProgressWindow constructor adds
                // the buttons of every action in feedbackActions.
                if(window != null) { // If this is null we will do this later when it is made visible.
                    buttonPanel.add(action.button);
                    window.internal.pack();
                }
            }
        });
        for(ProgressListener progressListener : getProgressListeners()) {
            progressListener.addFeedbackAction(label, description, listener);
        }

    }

    /**
     * Removes a Feedback action from the progress frame.
     * @param label The label of the button
     */
    @Override
    public void removeFeedbackAction(final String label) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Only the first action with a matching label is removed; returning straight after
                // the removal keeps the loop from reading the list it just changed.
                for(FeedbackAction feedbackAction : feedbackActions) {
                    if(feedbackAction.label.equals(label)) {
                        feedbackActions.remove(feedbackAction);
                        if(window != null) {
                            buttonPanel.remove(feedbackAction.button);
                            window.internal.pack();
                        }
                        return;
                    }
                }
            }
        });
        for(ProgressListener progressListener : getProgressListeners()) {
            progressListener.removeFeedbackAction(label);
        }

    }

    @Override
    public void setTitle(String title) {
        // The new title shows at the next refresh; updateProgressNow does nothing until the window
        // is visible.
        this.title = title;
        updateProgressNow();

        for (ProgressListener progressListener : getProgressListeners()) {
            progressListener.setTitle(title);
        }
    }

    /**
     * @param icons An Icons object to use for the progress frame. Note that this is ignored if
     * you passed in a non-null parentWindowToDisable to the constructor.
     */
    public void setIcons(Icons icons) {
        // Read only when an InternalProgressFrame is created, so it must be set before the window
        // is shown to have any effect.
        this.icons = icons;
    }

    /**
     * @return the frame associated with this object. If the window is
     * not a Frame then this method will throw an IllegalStateException; use getWindow() instead.
     */
    public Frame getFrame() {
        if(window.internal instanceof Frame) {
            return (Frame)window.internal;
        }
        else {
            throw new IllegalStateException("This ProgressFrame does not have a frame.  This method is deprecated.  Use getWindow() instead.");
        }
    }

    /**
     * @return the window managed by this object, if any.
     */
    public Window getWindow() {
        if(window == null) {
            return null;
        }
        return window.internal;
    }

    public void cancel() {
        // The flag is set before completing so that isCanceled already reports true on the
        // completion path, and the "already completed" assertion in setProgressAndMessage is
        // skipped for cancelled tasks.
        cancelled = true;
        setProgress(1.0);
    }

    //code flow is such that if particular ProgressFrame can never be visible, it won't ever create the JFrame
    private void createWindow() {
        // Only called from makeVisible's runnable, so a task that completes before its delay never
        // creates a window.
        if(parentWindow == null) {
            window = new InternalProgressFrame(title);
        }
        else if(parentWindow instanceof Dialog) {
            window = new InternalProgressDialog((Dialog)parentWindow, title);
        }
        else if(parentWindow instanceof Frame) {
            window = new InternalProgressDialog((Frame)parentWindow, title);
        }
        else {
            throw new IllegalStateException("Parent window is neither null, Dialog or Frame");
        }
    }

    /**
     * Only an existing bar whose mode changes is touched; the field is still updated so that a bar
     * created later starts in the right mode (see its constructor).
     */
    private void setIndeterminate(final boolean b) {
        if(progress != null && (isIndeterminate != b)) {
            Runnable runnable = new Runnable() {
                public void run() {
                    progress.setIndeterminate(b);
                }
            };
            ThreadUtilities.invokeNowOrLater(runnable);
        }

        isIndeterminate = b;
    }

    /**
     * An out-of-range fraction is only logged here; the assertions in setProgressAndMessage then
     * reject it when assertions are enabled.
     */
    protected void _setProgress(double fractionCompleted) {
        if (MachineAccuracy.same(fractionCompleted, 1.0)) {
            logger.fine("progress frame completed");
        } else {
            if (fractionCompleted < 0 || fractionCompleted > 1.0) {
                logger.warning("invalid fraction completed for progress frame: " + fractionCompleted);
            }
        }

        // Any numeric progress leaves indeterminate mode; the current message is passed through
        // unchanged.
        setIndeterminate(false);
        setProgressAndMessage(fractionCompleted, message);

        for (ProgressListener progressListener : getProgressListeners()) {
            progressListener.setProgress(fractionCompleted);
        }
    }

    /**
     * This does not go through setProgressAndMessage, so it neither starts the delay clock nor
     * changes the stored fraction.
     */
    protected void _setIndeterminateProgress() {
        setIndeterminate(true);
        updateProgressNow();

        for (ProgressListener progressListener : getProgressListeners()) {
            progressListener.setIndeterminateProgress();
        }
    }

    /**
     * Passes the stored fraction so only the message changes, then asks for a refresh limited by
     * the update interval.
     */
    protected void _setMessage(String message) {
        setProgressAndMessage(fractionCompleted, message);
        updateNowOrWhenUpdateIntervalHasElapsed();

        for (ProgressListener progressListener : getProgressListeners()) {
            progressListener.setMessage(message);
        }
    }

    @Override
    public boolean isCanceled() {
        return cancelled;
    }

    /**
     * The states are checked in setProgressAndMessage: only NoPlansToBecomeVisibleYet schedules
     * showing, and only Visible refreshes the screen.
     */
    private static enum Visibility {
        NoPlansToBecomeVisibleYet,
        WillBecomeVisibleWhenDelayHasElapsed,
        BeingMadeVisible,
        Visible
    }

    /**
     * The state is set to BeingMadeVisible before anything is posted, so further progress calls
     * neither schedule again nor refresh until the window exists.
     */
    private void makeVisible() {
        visibility = Visibility.BeingMadeVisible;

        final Runnable reallySetVisibleNow = new Runnable() {
            public void run() {
                // Completion may come while this runnable waits in the queue; a finished task then
                // never shows a window.
                if (complete) return;

                logger.fine("before making visible");
                createWindow();
                // Posted before setVisible because a modal dialog's setVisible(true) does not
                // return until the dialog is hidden; the queued runnable still runs, marks the
                // window Visible and draws the first update.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        logger.fine("after making visible");
                        visibility = Visibility.Visible;
                        updateProgressNow();
                    }
                });

                window.internal.setVisible(true);
                window.internal.toFront();
                timeMadeVisible = System.currentTimeMillis();
                // The minimize thread only sleeps and then hands the work to the event thread
                // through autoMinimizeNow.
                if(autoMinimizeDelay != -1) {
                    new Thread("minimize progress frame") {
                        @Override
                        public void run() {
                            ThreadUtilities.sleep(autoMinimizeDelay);
                            autoMinimizeNow();
                        }
                    }.start();
                }
            }
        };

        // The waiting thread must post this same runnable again, and an anonymous class cannot
        // name itself from inside a nested thread, so it is reached through this reference.
        final AtomicReference<Runnable> thinkAboutSettingVisibleNowReference = new AtomicReference<Runnable>();
        final Runnable thinkAboutSettingVisibleNow = new Runnable() {
            public void run() {
                // While another modal dialog is open, showing is postponed: a thread polls every
                // 100 ms until it closes, waits 500 ms more, then posts this check again, in case
                // yet another dialog has opened.
                if (Dialogs.getCurrentModalDialog() != null) {
                    new Thread("Waiting to show progress frame when modal dialog is done") {
                        @Override
                        public void run() {
                            while (Dialogs.getCurrentModalDialog() != null) {
                                ThreadUtilities.sleep(100);
                            }
                            ThreadUtilities.sleep(500);
                            SwingUtilities.invokeLater(thinkAboutSettingVisibleNowReference.get());
                        }
                    }.start();
                } else {
                    reallySetVisibleNow.run();
                }
            }
        };
        thinkAboutSettingVisibleNowReference.set(thinkAboutSettingVisibleNow);
        SwingUtilities.invokeLater(thinkAboutSettingVisibleNow);
    }

    private void autoMinimizeNow() {
        // Example: a task at 0.3 is minimized; one at 0.5 stays open because it is past the 0.4
        // threshold.
        if(fractionCompleted > AUTO_MINIMIZE_THRESHOLD) {
            return;
        }
        // Runs on the event thread and skips a window that has already been hidden, for example by
        // completion while the thread slept.
        Runnable minimizeRunnable = new Runnable() {
            public void run() {
                if(!window.internal.isVisible()) {
                    return;
                }
                ((Frame)getWindow()).setExtendedState(Frame.ICONIFIED);
            }
        };
        SwingUtilities.invokeLater(minimizeRunnable);
    }

    private void makeVisibleWhenDelayHasElapsed() {
        visibility = Visibility.WillBecomeVisibleWhenDelayHasElapsed;
        logger.fine("Time until visible: " + timeUntilDelayElapses());
        // Example: with startTime 10000, delay 2000 and the current time 10500, the one-shot timer
        // fires 1500 ms later; it shows the window only if the state has not moved on meanwhile.
        Timer makeVisibleTimer = new Timer(timeUntilDelayElapses(), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                logger.fine("updateTimer now");
                if (Visibility.WillBecomeVisibleWhenDelayHasElapsed == visibility) {
                    makeVisible();
                }
            }
        });

        makeVisibleTimer.setRepeats(false);
        makeVisibleTimer.start();
    }

    /**
     * Example: with lastUpdate 1000 and the current time 1300, the refresh is left to updateTimer,
     * about 500 ms after it starts; at 1600 it would run at once.
     */
    private void updateNowOrWhenUpdateIntervalHasElapsed() {
        long now = System.currentTimeMillis();
        if (now > lastUpdate + UPDATE_INTERVAL) {
            updateProgressNow();
        } else {
            // A refresh already waiting will pick up the latest values, so no second timer start
            // is needed.
            if (!updatePending) {
                updatePending = true;
                updateTimer.start();
            }
        }
    }

    /**
     * Requires setProgressAndMessage to have recorded startTime; the result is negative once the
     * delay has passed.
     */
    private int timeUntilDelayElapses() {
        assert setStartTime;
        return (int) (startTime + delay - System.currentTimeMillis());
    }

    /*
     * @return true iff this ProgressFrame was canceled
     */
    private boolean setProgressAndMessage(double progress, String message) {
        // Only the first call, from any of the hooks, fixes the start of the delay period.
        if (!setStartTime) {
            startTime = System.currentTimeMillis();
        }
        setStartTime = true;
        this.message = message;

        // A fraction equal to 1.0 within machine accuracy completes the task and skips the checks
        // and scheduling below.
        if (MachineAccuracy.same(progress, 1.0)) {
            _setComplete();
            return isCanceled();
        } else if (complete && !cancelled && progress < 1.0 && !MachineAccuracy.same(progress, this.fractionCompleted)) {
            assert false : "Error in setProgressAndMessage(" + progress + "," + message + "): This task has already been completed. You may not call setProgress() after calling setProgress(1.0) or after calling setComplete()";
        }
        // These assertions only run when assertions are enabled; otherwise out-of-range or
        // backward values are stored as given.
        if (progress < 0 || progress > 1.0) {
            assert false : "Progress shouldn't be less than 0 or greater than 1. Got " + progress;
        }

        // The fraction is written under the lock that updateProgressNow holds when reading it.
        synchronized(lock) {
            if (progress < this.fractionCompleted) {
                assert false : "progress shouldn't go backwards: Went from " + this.fractionCompleted + " to " + progress;
            }
            this.fractionCompleted = progress;
        }

        // The first update decides between waiting out the rest of the delay and showing at once;
        // later updates in the two waiting states are only stored, because the post made in
        // makeVisible draws the latest values.
        if (Visibility.NoPlansToBecomeVisibleYet == visibility) {
            if (timeUntilDelayElapses() > 0) {
                makeVisibleWhenDelayHasElapsed();
            } else {
                makeVisible();
            }
        } else if (Visibility.WillBecomeVisibleWhenDelayHasElapsed != visibility
                && Visibility.BeingMadeVisible != visibility)
        {
            // Only reached once the window is visible.
            updateNowOrWhenUpdateIntervalHasElapsed();
        }

        return isCanceled();
    }

    private void invokeNowOrLater(Runnable runnable) {
        if(EventQueue.isDispatchThread()) {
            logger.fine("in dispatch thread");
            runnable.run();
        }
        else {
            logger.fine("invoking later");
            EventQueue.invokeLater(runnable);
            logger.fine("after invoking later");
        }
    }

    /**
     * Returns early until the window is shown, so the progress, label and window fields are set
     * whenever the work below runs.
     */
    private void updateProgressNow() {
        if (!visibility.equals(Visibility.Visible)) {
            return;
        }
        final int value;
        final double currentFractionCompleted;

        // The pending flag, timer and timestamp are reset together so that a deferred refresh
        // started during this call is not lost or repeated.
        synchronized(lock) {
            logger.fine("updating progress");
            updatePending = false;
            updateTimer.stop();
            currentFractionCompleted = fractionCompleted;
            lastUpdate = System.currentTimeMillis();
        }

        // Scales the fraction to the bar's 0 to 10000 range, so 0.1234 becomes 1234.
        value = (int)(currentFractionCompleted * 10000);
        double percentage = currentFractionCompleted * 100;

        // Example: with accuracy 0, a step from 12.2% to 12.3% (0.1 points) is below 0.2, so one
        // decimal is shown; a later step above 0.5 points drops back to none. Each refresh raises
        // the accuracy at most one level, and zero or negative steps leave it unchanged.
        double percentageChange = percentage - lastPercentage;
        if(percentageChange > 0) {
            if(accuracy <= 0 && percentageChange < 0.2) {
                accuracy = 1;
            } else if(accuracy <= 1 && percentageChange < 0.02) {
                accuracy = 2;
            } else if(accuracy <= 2 && percentageChange < 0.002) {
                accuracy = 3;
            } else if(accuracy <= 3 && percentageChange < 0.0002) {
                accuracy = 4;
            } else if(accuracy <= 4 && percentageChange < 0.00002) {
                accuracy = 5;
            }

            // The lowering checks run after the raising ones, so a large step resets the decimals
            // even in the same refresh.
            if(accuracy > 0 && percentageChange > 0.5) {
                accuracy = 0;
            }
            if(accuracy > 1 && percentageChange > 0.05) {
                accuracy = 1;
            }
            if(accuracy > 2 && percentageChange > 0.005) {
                accuracy = 2;
            }
            if(accuracy > 3 && percentageChange > 0.0005) {
                accuracy = 3;
            }
            if(accuracy > 4 && percentageChange > 0.00005) {
                accuracy = 4;
            }
        }
        lastPercentage = percentage;

        // With accuracy 1 and 45.67%, this gives "45.7% - " ahead of the title; indeterminate
        // progress shows no percentage.
        final String fraction = isIndeterminate ? "" : String.format(("%1." + accuracy + "f%% - "), percentage);

        invokeNowOrLater(new Runnable() {
            public void run() {
                progress.setValue(value);
                messageLabel.setText(message);
                // The message pane is only grown, never shrunk: if its preferred size exceeds its
                // current size, the difference is added and the window repacked.
                int widthRequired = (int) Math.ceil(messageLabel.getPreferredSize().getWidth());
                int heightRequired = (int) Math.ceil(messageLabel.getPreferredSize().getHeight());
                int dx = widthRequired - messageLabel.getWidth();
                int dy = heightRequired - messageLabel.getHeight();
                if (dx > 0 || dy > 0) {
                    Dimension currentSize = messageLabel.getSize();
                    int newWidth = (int) Math.ceil(currentSize.getWidth() + dx);
                    int newHeight = (int) Math.ceil(currentSize.getHeight() + dy);
                    // The width is capped at 800 pixels; the height is not capped here.
                    if (newWidth > 800) {
                        newWidth = 800;
                    }
                    messageLabel.setPreferredSize(new Dimension(newWidth, newHeight));
                    window.internal.pack();
                }
                // Calls the wrapper's setTitle, which forwards to the JFrame or JDialog.
                window.setTitle(fraction + title);
            }
        });
        logger.fine("finished updating progress");
    }

    public void setComplete() {
        setProgress(1.0);
    }

    private void _setComplete() {
        invokeNowOrLater(new Runnable() {
            public void run() {
                // Completion can be requested more than once, for example by cancel followed by
                // setComplete; the flag makes the teardown run only once.
                if (complete) return;
                complete = true;
                if(parentWindow != null) {
                    parentWindow.setEnabled(true);
                }
                updateTimer.stop();

                if (window != null) {
                    // On the Mac a minimized frame is restored before being hidden.
                    if (SystemUtilities.isMac() && window.internal instanceof Frame) {
                        Frame frame = (Frame)window.internal;
                        if (frame.getExtendedState() == Frame.ICONIFIED) {  // Restore a minimized frame on the Mac before hiding it
                            frame.setExtendedState(Frame.NORMAL);
                        }
                    }
                    window.internal.setVisible(false);
                    window.internal.dispose();
                }

            }
        });
    }

    private final List<ProgressListener> progressListeners = new ArrayList<ProgressListener>();

    /**
     * Returns a copy taken under the lock, so callers iterate without holding it while listeners
     * are added or removed; with no listeners a shared empty list avoids the copy.
     */
    private List<ProgressListener> getProgressListeners() {
        synchronized(progressListeners) {
            if (progressListeners.isEmpty()) {
                return Collections.emptyList();
            } else {
                return new ArrayList<ProgressListener>(progressListeners);
            }
        }
    }

    public void addProgressListener(ProgressListener progressListener) {
        synchronized(progressListeners) {
            progressListeners.add(progressListener);
        }
    }

    public void removeProgressListener(ProgressListener progressListener) {
        synchronized(progressListeners) {
            progressListeners.remove(progressListener);
        }
    }

    @Override
    protected void _setImage(Image image) {
        this.image = image;
        if (imagePanel != null) {
            imagePanel.setImage(image);
        }
        for (ProgressListener progressListener : getProgressListeners()) {
            progressListener.setImage(image);
        }
    }

    /**
     * Keeps a button with its label so removeFeedbackAction can find it, and so a window created
     * later can add it.
     */
    private static class FeedbackAction {
        String label;
        SimpleListener listener;
        JButton button;

        public FeedbackAction(String label, SimpleListener listener, JButton button) {
            this.label = label;
            this.listener = listener;
            this.button = button;
        }
    }

    /**
     * Wraps the JFrame or JDialog shown for the task; its constructor builds the contents and
     * fills the outer progress, imagePanel, messageLabel and buttonPanel fields, which stay null
     * until a window exists.
     */
    private abstract class InternalProgressWindow<T extends Window>{

        final protected T internal;
        final JButton button;

        /**
         * Brings the progress window back to the front when a dialog that took focus from it
         * closes.
         */
        private final WindowListener dialogCloseListener = new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                internal.toFront();
            }
        };

        /**
         * Each time focus passes to a dialog, that dialog gets the close listener above.
         */
        private final WindowFocusListener progressFocusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            public void windowLostFocus(WindowEvent e) {
                if(e.getOppositeWindow() instanceof Dialog) {
                   ((Dialog)e.getOppositeWindow()).addWindowListener(dialogCloseListener);
                }
            }
        };

        protected abstract Container getContentPane();

        protected abstract void setTitle(String title);

        /**
         * The outer window field is assigned only after this constructor returns, so nothing here
         * may go through it.
         */
        public InternalProgressWindow(T internal) {
            this.internal = internal;
            // Uses the current isIndeterminate value, since setIndeterminate could not reach a bar
            // that did not exist yet.
            progress = new JProgressBar(0, 10000);
            progress.setIndeterminate(isIndeterminate);

            Container container = getContentPane();
            container.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 0; //don't allow image to be resized
            c.weighty = 1; //allow image to take up all vertical space
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = 1;
            c.gridheight = 2;

            // The image panel spans both rows on the left and repacks the window when a new image
            // resizes it.
            imagePanel = new ImagePanel(image);
            imagePanel.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    internal.pack();
                }
            });
            container.add(imagePanel, c);

            c.gridheight = 1;
            c.insets = new Insets(10, 16, 8, 12);
            c.weightx = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;

            // Keeps a reference in the outer messageLabel so updateProgressNow can set its text
            // and grow it.
            messageLabel = new DialogTextPane(null, 400, 20, 800, 800, true, message);
            container.add(messageLabel, c);

            c.gridwidth = 1;
            c.insets = new Insets(0, 16, 12, 12);
            c.weighty = 0;
            container.add(progress, c);

            buttonPanel = new JPanel();
            button = new JButton(cancelButtonLabel);
            buttonPanel.add(button);
            // Adds the buttons of feedback actions registered before the window existed.
            for(FeedbackAction feedbackAction : feedbackActions) {
                buttonPanel.add(feedbackAction.button);
            }
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 0;
            c.insets = new Insets(0, 0, 12, 12);
            container.add(buttonPanel, c);


            // Packed and centred over the main frame before being shown; showing happens later in
            // makeVisible.
            internal.pack();
            internal.setLocationRelativeTo(GuiUtilities.getMainFrame());
            internal.addWindowFocusListener(progressFocusListener);

            // Cancelling reports progress 1.0, which also disposes the window through
            // _setComplete; the extra dispose closes it directly.
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                    internal.dispose();

                }
            });

            // Closing the window by hand counts as cancelling, unless the task has already
            // completed.
            internal.addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e) {
                    if (!complete) {
                        cancel();
                    }
                }

            });
        }

        public void setCancelButtonLabel(String label) {
            button.setText(label);
        }

    }

    private class InternalProgressFrame extends InternalProgressWindow<JFrame> {
        protected Container getContentPane() {
            return ((JFrame)internal).getContentPane();
        }

        protected void setTitle(String title) {
            ((JFrame)internal).setTitle(title);
        }

        /**
         * The frame's icon comes from the 16-pixel icon of setIcons, painted into an ARGB image;
         * otherwise the default program icon is used.
         */
        InternalProgressFrame(String title) {
            super(new JFrame(title));

            if(icons != null) {
                Icon icon16 = icons.getIcon16();
                BufferedImage image = new BufferedImage(icon16.getIconWidth(), icon16.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics g = image.getGraphics();
                icon16.paintIcon(null, g, 0, 0);
                g.dispose();

                (((JFrame)internal)).setIconImage(image);
            }
            else {
                (((JFrame)internal)).setIconImage(geneiousIcon);
            }

            (((JFrame)internal)).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
    }
    /**
     * A modal dialog over the disabled parent; its setVisible(true) blocks until it is hidden,
     * which makeVisible allows for.
     */
    private class InternalProgressDialog extends InternalProgressWindow<JDialog> {

        InternalProgressDialog(Frame f, String title) {
            super(new JDialog(f, title));
            ((JDialog)internal).setModal(true);
        }

        InternalProgressDialog(Dialog f, String title) {
            super(new JDialog(f, title));
            ((JDialog)internal).setModal(true);
        }

        /**
         * Created lazily because the superclass constructor calls getContentPane before this
         * subclass's own constructor body runs.
         */
        private Container contentPane;
        protected synchronized Container getContentPane() {
            if(contentPane==null) {
                contentPane = new JPanel();
                ((JDialog)internal).add(contentPane);
            }
            return contentPane;
        }

        protected void setTitle(String title) {
            ((JDialog)internal).setTitle(title);
        }
    }

    /**
     * Touched only on the event thread, by the feedback action methods and the window constructor.
     */
    private List<FeedbackAction> feedbackActions = new ArrayList<FeedbackAction>();

    /**
     * WARNING:  The auto minimize delay is not guaranteed.  Currently if another modal dialog is displayed the progress window
     * is not shown, and so not auto minimized, until that dialog closes.
     * The window is not minimized if the task is already more than 40% complete.
     * This method cannot be called if the ProgressFrame is disabling a parent Window
     * @param delayInMilliseconds The delay in milliseconds before the window is set to auto minimize.
     */
    public void setAutoMinimize(int delayInMilliseconds) {
        // Minimizing needs a Frame; with a parent window the progress window is a dialog.
        if(parentWindow != null) {
            throw new IllegalStateException("Can only auto minimize if not disabling a parent frame");
        }
        this.autoMinimizeDelay = delayInMilliseconds;

        // If already shown, only the rest of the delay is waited out: with a 5000 ms delay and the
        // window shown 2000 ms ago the thread sleeps 3000 ms; a delay already passed minimizes at
        // once.
        if(timeMadeVisible != -1) {
            final long delayRemaining = autoMinimizeDelay - (System.currentTimeMillis() - timeMadeVisible);
            new Thread("auto minimize after delay") {
                @Override
                public void run() {
                    if(delayRemaining > 0) {
                        ThreadUtilities.sleep(delayRemaining);
                    }
                    autoMinimizeNow();
                }
            }.start();
        }
    }

    /**
     * @param label The label to use for the cancel button.
     */
    public void setCancelButtonLabel(String label) {
        // Stored for a window created later, and applied at once to a window that already exists.
        cancelButtonLabel = label;
        if(window != null) {
            window.setCancelButtonLabel(label);
        }
    }
}
