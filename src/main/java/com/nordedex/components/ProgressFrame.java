/*
 * Shows a small undecorated window with a message, a progress bar and a Cancel button for a long
 * task, but only once the task has run longer than a given delay. Progress and message reports
 * arrive through updateProgress, usually from a worker thread, while the window is built and
 * changed only on the event thread through runOnEventThread. Redraws are throttled to about one
 * each 500 milliseconds, with a timer drawing the last report of a burst. A parent frame, if
 * given, is disabled from construction until close. Callers learn of a cancel from the value
 * updateProgress returns or from isCanceled.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;

public class ProgressFrame extends ProgressListener {

    private boolean closed = false;

    /**
     * Set once creation of the window has been queued, so it is built only once however many
     * reports follow.
     */
    private boolean showScheduled = false;
    private long lastUpdateTime = 0;
    private double progress;
    /**
     * True while updateTimer is waiting to draw a report that came too soon after the last redraw.
     */
    private boolean updatePending = false;

    private String message;

    /**
     * Started from updateProgress to draw the newest progress after 500 milliseconds;
     * updateDisplay stops it each time it draws.
     */
    private Timer updateTimer = new Timer(500, new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            Logs.logFineSilently("timer now");
            updateDisplay();
        }
    });
    public Frame frame;

    public JProgressBar progressBar;
    private boolean visible = false;
    private Object lock = new Object();
    private JLabel messageLabel;

    private AbstractFrame parentFrame;
    /**
     * Must be set before advance is used, since advance divides the accumulated work by it.
     */
    public int total;
    private int workDone;

    public ProgressFrame(String title, String message, long millis) {
        this(title, message, millis, null);
    }


    /**
     * Adds to the work done so far rather than replacing it: with total 200, advance(50) twice
     * reports 100 / 200 = 0.5.
     */
    public final boolean advance(int workDone) {
        this.workDone += workDone;
        return setProgress(((double)this.workDone) / total);
    }

    protected void _setMessage(String message) {
        updateProgress(progress, message);
    }

    private void createWindow() {
        frame = new JFrame(title) {
            {

                // The bar runs from 0 to 10000 so that updateDisplay can show a fraction to four
                // places as progress times 10000.
                progressBar = new JProgressBar(0, 10000);

                setIconImage(icon);
                setCursor(Cursor.WAIT_CURSOR);
                setUndecorated(true);
                JPanel contentPanel = new JPanel();
                contentPanel.setBorder(new EtchedBorder());
                contentPanel.setLayout(new BorderLayout());
                messageLabel = new JLabel(message);
                messageLabel.setHorizontalAlignment(JLabel.CENTER);

                contentPanel.add(messageLabel, BorderLayout.NORTH);
                JPanel bottomLine = new JPanel();
                bottomLine.setLayout(new BorderLayout());
                progressBar.setPreferredSize(new Dimension(200, (int)progressBar.getPreferredSize().getHeight()));
                bottomLine.add(progressBar, BorderLayout.CENTER);
                JButton cancelButton = new JButton("Cancel");
                bottomLine.add(cancelButton, BorderLayout.EAST);
                contentPanel.add(bottomLine);
                setLayout(new BorderLayout());
                add(contentPanel);
                pack();
                // A null argument centres the window on the screen.
                setLocationRelativeTo(null);

                cancelButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Recorded before closing so that the next updateProgress call returns
                        // true to the task.
                        cancelled = true;
                        close();
                    }
                });


            }
        };
    }

    private static Image icon = GuiUtils.loadImage("geneious_32.png");
    public String title;
    public final long startTime = System.currentTimeMillis();
    public long delayMillis;

    public ProgressFrame(String title, String message, long delayMillis, AbstractFrame parentFrame) {
        this.parentFrame = parentFrame;
        if(parentFrame != null) {
            parentFrame.setEnabled(false);
        }
        this.title = title;
        this.delayMillis = delayMillis;
        this.message = message;

        setProgress(0);
    }

    public boolean cancelled = false;


    protected void _setProgress(double progress) {
        updateProgress(progress, message);
    }

    /**
     * The bar keeps the last progress shown, as the amount of work left is unknown.
     */
    protected void _setIndeterminateProgress() {
        updateProgress(progress, message);
    }

    public boolean isCanceled() {
        return cancelled;
    }
    /**
     * Returns whether the user has cancelled, so a task can stop once this turns true.
     */
    public final boolean updateProgress(double progress, String message) {
        this.message = message;
        if(!showScheduled) {
            if(closed) {
                return cancelled;
            }
            long time = System.currentTimeMillis();
            // The window appears only on the first report at least delayMillis after construction;
            // with a delay of 2000, a task that closes sooner never shows one.
            if(time >= startTime + delayMillis) {
                showScheduled = true;
                runOnEventThread(new Runnable() {

                    public void run() {
                        // close may have run between queuing and running this, in which case no
                        // window is made.
                        if(closed) {
                            return;
                        }

                        Logs.logFineSilently("before making visible");
                        createWindow();
                        frame.setVisible(true);
                        Logs.logFineSilently("after making visible");
                        visible = true;
                        updateDisplay();
                    }
                });
            }
        }
        synchronized(lock) {
            this.progress = progress;
        }

        if(visible) {
            long now = System.currentTimeMillis();
            Logs.logFineSilently("difference ="+(now - lastUpdateTime)+" pending ="+updatePending);
            // Draws at once if the last redraw is over 500 milliseconds old; otherwise leaves the
            // timer to draw the newest value later, starting it only when none is pending.
            if(now > lastUpdateTime + 500) {
                updateDisplay();
            }
            else {
                if(!updatePending) {
                    updatePending = true;
                    updateTimer.start();
                }
            }
        }
        
        return cancelled;
    }

    private void runOnEventThread(Runnable r) {

        // Off the event thread, the runnable is queued and then an empty runnable is waited for;
        // events run in order, so when the wait ends the queued one has run.
        if(EventQueue.isDispatchThread()) {
            Logs.logFineSilently("in dispatch thread");
            r.run();
        }
        else {
            Logs.logFineSilently("invoking later");
            EventQueue.invokeLater(r);
            Logs.logFineSilently("after invoking later");
            try {
                Logs.logFineSilently("before invoke wait");
                // Blocks until the runnable queued above has been processed
                EventQueue.invokeAndWait(new Runnable() {
                        public void run(){
                            Logs.logFineSilently("inside info quake");
                        }
                    }
                );
                Logs.logFineSilently("after info quake");
            } catch (InterruptedException e) {
                // On interruption the method returns without waiting, though the queued runnable
                // still runs later.
                return;
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }
    private void updateDisplay() {
        int value;
        double progress;
        if(!visible){
            return;
        }
        // Clearing the pending flag and stopping the timer here lets the next early report start
        // the timer again.
        synchronized(lock) {
            Logs.logFineSilently("updating progress");
            updatePending = false;
            updateTimer.stop();
            progress = this.progress;
            lastUpdateTime = System.currentTimeMillis();
        }
        
        value = (int)(progress*10000);
        final double percent = progress*100;
        // Adds a decimal place whenever progress moved by less than one unit at the shown
        // precision, and never removes one: going from 10.00% to 10.01%, the step 0.01 passes the
        // first two tests, giving two places and a prefix of [10.01%]. The first report and steps
        // that are zero or backwards leave the places unchanged.
        if(lastPercent > 0 && percent - lastPercent > 0.0001) {
            if(decimalPlaces <= 0 && percent - lastPercent < 0.2) {
                decimalPlaces = 1;
            }
            if(decimalPlaces <= 1 && percent - lastPercent < 0.02) {
                decimalPlaces = 2;
            }
            if(decimalPlaces <= 2 && percent - lastPercent < 0.002) {
                decimalPlaces = 3;
            }
        }
        lastPercent = percent;
        
        final String prefix = String.format("[%1."+decimalPlaces+"f%%] ", percent);
        final int aforesaidValue = value;
        runOnEventThread(new Runnable() {

            public void run() {
                Logs.logFineSilently("aforesaid value");
                progressBar.setValue(aforesaidValue);
                messageLabel.setText(prefix + message);
                Logs.logFineSilently("aforesaid title");
                frame.setTitle(prefix + title);
                Logs.logFineSilently("after set title");
            }
        });
        Logs.logFineSilently("finished updating progress");
    }

    private int decimalPlaces = 0;
    private double lastPercent = 0;
    /**
     * The work runs at most once, since later calls find closed set; the frame is hidden rather
     * than disposed, and is still null if the delay never passed.
     */
    public final void close() {
        runOnEventThread(new Runnable() {

            public void run() {
                if(closed) {
                    return;
                }
                closed = true;
                if(parentFrame != null) {
                    parentFrame.setEnabled(true);
                }
                updateTimer.stop();
                if(frame != null) {
                    frame.setVisible(false);                    
                }
            }
        });
    }

}
