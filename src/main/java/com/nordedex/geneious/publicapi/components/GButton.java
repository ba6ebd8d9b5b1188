/*
 * A JButton that records the font it was built with, so setSmall can switch between that font and
 * one a point smaller. In small mode, icon buttons take their height from a shared reference
 * button. setPaintBorderOnlyOnMouseOver hides border and fill until the pointer enters. Every
 * constructor ends in setup, which captures the font before setSmall derives from it.
 */
package com.nordedex.geneious.publicapi.components;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class GButton extends JButton {

    private boolean isSmall;
    /**
     * setSmall always derives from this saved font, so calling setSmall(true) twice still gives a
     * font only one point smaller.
     */
    private Font originalFont;

    public GButton() {
        setup(false);
    }

    public GButton(Icon icon) {
        super(icon);
        setup(false);
    }

    public GButton(String text, boolean small) {
        super(text);
        setup(small);
    }

    public GButton(String text) {
        super(text);
        setup(false);
    }

    public GButton(Action a) {
        super(a);
        setup(false);
    }

    public GButton(String text, Icon icon) {
        super(text, icon);
        setup(false);
    }

    private void setup(boolean small) {
        originalFont = getFont();
        setSmall(small);
    }

    /**
     * A reference button carrying the smaller font; its preferred height sets the height of small
     * icon buttons. The static block below gives it that font.
     */
    private static JButton BUTTON_WITH_SMALL_TEXT = new JButton("A");

    static {
        Font oldFont = new JButton("A").getFont();
        Font newFont = getSmallerFont(oldFont);
        BUTTON_WITH_SMALL_TEXT.setFont(newFont);
    }

    private static Font getSmallerFont(Font oldFont) {
        // For example, a 12pt font becomes 11pt.
        return oldFont.deriveFont(oldFont.getSize() - 1.0f);
    }

    @Override
    public void setIcon(Icon defaultIcon) {
        super.setIcon(defaultIcon);
    }

    public void setSmall(boolean small) {
        this.isSmall = small;
        setFont(small ? getSmallerFont(originalFont) : originalFont);
    }

    @Override
    public Dimension getPreferredSize() {
        // Only buttons that have an icon and are in small mode are changed. An icon with no text
        // becomes a square whose side is the reference height. With text, the button keeps its
        // normal width but takes that height.
        if(getIcon() != null && isSmall) {
            int size = BUTTON_WITH_SMALL_TEXT.getPreferredSize().height;
            // icon-only buttons are square
            int width = (getText() == null || getText().isEmpty()) ? size : super.getPreferredSize().width;
            return new Dimension(width, size);
        }
        return super.getPreferredSize();
    }

    public void setPaintBorderOnlyOnMouseOver(boolean paintOnlyWhenMouseOver) {
        if(paintOnlyWhenMouseOver) {
            addMouseListener(showBorderListener);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusPainted(false);
        }
        else {
            removeMouseListener(showBorderListener);
            setBorderPainted(true);
            setContentAreaFilled(true);
            setFocusPainted(true);
        }
    }

    /**
     * One listener is shared by all buttons and casts the event source to GButton. On entry it
     * shows the border only for enabled buttons; on exit it hides it in every case.
     */
    private static MouseListener showBorderListener = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            GButton source = (GButton)e.getSource();
            if(source.isEnabled()) {
                source.setBorderPainted(true);
                source.setContentAreaFilled(true);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            GButton source = (GButton)e.getSource();
            source.setBorderPainted(false);
            source.setContentAreaFilled(false);
        }
    };
}
