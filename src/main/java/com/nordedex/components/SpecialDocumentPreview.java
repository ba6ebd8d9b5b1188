package com.nordedex.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shown in place of a document viewer when the selected documents cannot be viewed as they are: a
 * box of fixed size in the middle of the panel with an icon and heading, a subtitle, an explanation,
 * up to two buttons (such as Download) and a busy indicator.
 */
public class SpecialDocumentPreview extends JPanel {

    private final JLabel headingLabel = new JLabel();
    private final JLabel subtitleLabel = new JLabel();
    private final JLabel bodyLabel = new JLabel();
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    private final JProgressBar busyBar = new JProgressBar();
    private final int width;

    /**
     * @param action1 the first button's action, or null for no button
     * @param action2 the second button's action, or null for no button
     * @param width the box's width
     * @param height the box's height
     */
    public SpecialDocumentPreview(Icon icon, String heading, String subtitle, String bodyText, Action action1, Action action2, int width, int height) {
        super(new GridBagLayout());
        this.width = width;
        setBackground(Color.white);
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD, headingLabel.getFont().getSize2D() + 4));
        subtitleLabel.setForeground(Color.gray);
        busyBar.setIndeterminate(true);
        busyBar.setVisible(false);
        buttonPanel.setOpaque(false);

        JPanel top = new JPanel(new BorderLayout(0, 2));
        top.setOpaque(false);
        top.add(headingLabel, BorderLayout.NORTH);
        top.add(subtitleLabel, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(5, 0));
        bottom.setOpaque(false);
        bottom.add(busyBar, BorderLayout.WEST);
        bottom.add(buttonPanel, BorderLayout.EAST);

        JPanel box = new JPanel(new BorderLayout(0, 10));
        box.setBackground(new Color(245, 245, 245));
        box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        box.setPreferredSize(new Dimension(width, height));
        box.add(top, BorderLayout.NORTH);
        box.add(bodyLabel, BorderLayout.CENTER);
        box.add(bottom, BorderLayout.SOUTH);
        add(box);

        setValues(icon, heading, subtitle, bodyText);
        setActions(action1, action2);
    }

    /**
     * Changes the icon and texts; a null or empty subtitle is left out.
     */
    public void setValues(Icon icon, String heading, String subtitle, String bodyText) {
        headingLabel.setIcon(icon);
        headingLabel.setText(heading);
        subtitleLabel.setText(subtitle == null ? "" : subtitle);
        subtitleLabel.setVisible(subtitle != null && subtitle.length() > 0);
        // html so that long explanations wrap within the box
        bodyLabel.setText(bodyText == null ? "" : "<html><div style='width:" + (width - 40) + "px'>" + bodyText + "</div></html>");
    }

    /**
     * Replaces the buttons; a null action gives no button.
     */
    public void setActions(Action action1, Action action2) {
        buttonPanel.removeAll();
        for (Action action : new Action[] {action1, action2}) {
            if (action != null) {
                buttonPanel.add(new JButton(action));
            }
        }
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    public void setBusy(boolean busy) {
        busyBar.setVisible(busy);
        revalidate();
    }
}
