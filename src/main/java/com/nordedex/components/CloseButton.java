package com.nordedex.components;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A small borderless button that shows only its icon (and rollover icon), such as the cross that
 * stops a search.
 */
public class CloseButton extends JButton {

    public CloseButton(Action action) {
        super(action);
        setText(null);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
        setMargin(new Insets(0, 0, 0, 0));
    }
}
