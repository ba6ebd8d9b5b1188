package com.nordedex.components;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An icon that cycles through a series of images. Each component it is painted on is repainted at every frame
 * while it is showing.
 */
public class AnimatedIcon implements Icon {
    private static final int ACTIVITY_FRAME_COUNT = 12;
    private static final int ACTIVITY_FRAME_DELAY = 50;
    private static AnimatedIcon activityIcon;

    private final Image[] frames;
    private final int frameDelay;
    private final Map<Component, Boolean> paintedOn = new WeakHashMap<Component, Boolean>();
    private final Timer timer;

    /**
     * @param frames the images to show in turn
     * @param frameDelay the time in milliseconds each image is shown
     */
    public AnimatedIcon(Image[] frames, int frameDelay) {
        this(frames, frameDelay, true);
    }

    /**
     * @param frames the images to show in turn
     * @param frameDelay the time in milliseconds each image is shown
     * @param animate false to show only the first image until {@link #setAnimating} turns the animation on
     */
    public AnimatedIcon(Image[] frames, int frameDelay, boolean animate) {
        this.frames = frames;
        this.frameDelay = frameDelay;
        timer = new Timer(frameDelay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaintComponents();
            }
        });
        setAnimating(animate);
    }

    /**
     * @return the shared small spinning icon shown while something is in progress
     */
    public static synchronized AnimatedIcon getActivityIcon() {
        if (activityIcon == null) {
            Image[] frames = new Image[ACTIVITY_FRAME_COUNT];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = IconUtilities.getImage("activity" + (i + 1) + ".gif");
            }
            activityIcon = new AnimatedIcon(frames, ACTIVITY_FRAME_DELAY, true);
        }
        return activityIcon;
    }

    /**
     * @param animating whether the images should cycle
     */
    public void setAnimating(boolean animating) {
        if (animating) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    /**
     * @return a new label that shows just this icon
     */
    public JComponent createComponent() {
        JLabel label = new JLabel(this);
        label.setOpaque(false);
        return label;
    }

    private Image currentFrame() {
        int index = timer.isRunning() ? (int) ((System.currentTimeMillis() / frameDelay) % frames.length) : 0;
        return frames[index];
    }

    private void repaintComponents() {
        Component[] components;
        synchronized (paintedOn) {
            components = paintedOn.keySet().toArray(new Component[0]);
        }
        for (Component component : components) {
            if (component.isShowing()) {
                component.repaint();
            } else {
                synchronized (paintedOn) {
                    paintedOn.remove(component);
                }
            }
        }
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (c != null) {
            synchronized (paintedOn) {
                paintedOn.put(c, Boolean.TRUE);
            }
        }
        Image frame = currentFrame();
        if (frame != null) {
            g.drawImage(frame, x, y, c);
        }
    }

    public int getIconWidth() {
        Image frame = frames.length == 0 ? null : frames[0];
        return frame == null ? 0 : frame.getWidth(null);
    }

    public int getIconHeight() {
        Image frame = frames.length == 0 ? null : frames[0];
        return frame == null ? 0 : frame.getHeight(null);
    }
}
