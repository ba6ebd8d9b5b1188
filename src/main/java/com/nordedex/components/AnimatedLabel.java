package com.nordedex.components;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import javax.swing.JLabel;
import java.awt.Image;

/**
 * A label showing the activity spinner, which turns only between {@link #startAnimation()} and {@link #stopAnimation()}.
 */
public class AnimatedLabel extends JLabel {
    private static final int FRAME_COUNT = 12;
    private static final int FRAME_DELAY = 50;

    private final AnimatedIcon icon;

    /**
     * @param iconTextGap the space in pixels between the spinner and the label's text
     */
    public AnimatedLabel(int iconTextGap) {
        Image[] frames = new Image[FRAME_COUNT];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = IconUtilities.getImage("activity" + (i + 1) + ".gif");
        }
        icon = new AnimatedIcon(frames, FRAME_DELAY, false);
        setIcon(icon);
        setIconTextGap(iconTextGap);
        setOpaque(false);
    }

    public void startAnimation() {
        icon.setAnimating(true);
    }

    public void stopAnimation() {
        icon.setAnimating(false);
    }
}
