package com.nordedex.security.gui;

import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Defines a splash screen that displays whilst the application is loading.
 */
public class SplashWindow extends JWindow {
    /**
     * Creates an instance of <code>SplashWindow</code> showing the splash image
     * and a status line.
     *
     * @param showProgress If true, the window is made visible immediately
     */
    public SplashWindow(boolean showProgress) {
        // The window's owner is a new Frame that is never shown.
        super(new Frame());

        JLabel imageLabel = new JLabel(GuiUtils.getIcon("splash.png").getOriginalIcon());

        getContentPane().add(imageLabel, BorderLayout.CENTER);

        // Add the progress text
        statusLabel=new JLabel(Program.getNameAndVersion()+" by Example Software");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(1,10,1,10));
        statusLabel.setBackground(Color.lightGray);
        statusLabel.setForeground(Color.blue);
        // Registered here so each notifyStatus call replaces the status line; the credit text
        // shows only until the first update.
        addStartupProcessListener(
                new StartupProcessListener() {
                    public final void onStatusUpdate(String status) {
                        statusLabel.setText(status);
                    }
                }
        );

        // A click hides and disposes the window but leaves splashThread sleeping until close()
        // interrupts it or the sleep runs out.
        addMouseListener(
                new MouseAdapter() {
                    public final void mousePressed(MouseEvent e) {
                        setVisible(false);
                        dispose();
                    }
                }
        );

        getContentPane().add(statusLabel, BorderLayout.SOUTH);

        // Set the window's bounds, centering the window
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension labelSize = imageLabel.getPreferredSize();

        // Centered on the image size. Example: a 1920x1080 screen and a 600x400 image put the
        // window at (660, 340).
        setLocation(screenSize.width / 2 - (labelSize.width / 2), screenSize.height / 2 - (labelSize.height / 2));

        final Runnable closerRunner = new Runnable() {
            public void run() {
                try {
                    // Sleeps 1,000,000 ms, about 16.7 minutes; the interrupt from close() ends it
                    // early and the empty catch swallows it.
                    Thread.sleep(1000000);
                } catch (Exception ex) {
                }
            }
        };

        // With showProgress false the window stays hidden, yet the thread still starts and status
        // updates still reach the label.
        if (showProgress) {
            setVisible(true);
        }

        // Start a thread that sleeps until it is interrupted by close().
        splashThread = new Thread(closerRunner, "SplashThread");
        splashThread.start();

    }

    /**
     * Closes the splash window.
     */
    public final void close() {
        splashThread.interrupt();
        setVisible(false);
        dispose();
    }

    public Thread splashThread;

    public JLabel statusLabel;

    public List<StartupProcessListener> listeners = new ArrayList<StartupProcessListener>();

    /**
     * Adds the specified listener to those notified during the startup process.
     *
     * @param aListener The listener to add.
     */
    public final void addStartupProcessListener(StartupProcessListener aListener) {
        listeners.add(aListener);
    }

    /**
     * Informs all registered listeners of the current status.
     *
     * @param statusMessage The message to give to listeners.
     */
    public final void notifyStatus(String statusMessage) {
        // Listeners run in registration order on the caller's thread; adding one from inside
        // onStatusUpdate makes the iterator throw ConcurrentModificationException.
        for (StartupProcessListener listener : listeners) {
            StartupProcessListener current = listener;
            current.onStatusUpdate(statusMessage);
        }
    }
}
