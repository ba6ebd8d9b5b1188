/*
 * Panel that frames insideComponent under a grey header strip that shows title in bold white, with
 * a small flat close button at the strip's right end. The constructor builds nothing: callers set
 * insideComponent and title, then call buildLayout. setCloseAction attaches behaviour to the
 * button. buildLayout reads insideComponent once, while title is read on every header paint, so
 * later title changes show at the next repaint.
 */
package com.nordedex.iseek.gui;

import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CloseButtonTitledPanel extends JPanel {

    public JComponent insideComponent = new JPanel();
    private JButton closeButton = new JButton();

    private Icon smallCloseIcon = GuiUtils.getIcon("close_16.png").getIcon16();
    private Icon smallCloseIconRollover = GuiUtils.getIcon("close_16Rollover.png").getIcon16();
    private Icon smallCloseIconPressed = GuiUtils.getIcon("close_16Pressed.png").getIcon16();

    public String title = "";

    public final void buildLayout() {
        closeButton.setText("");
        // FlowLayout's 4-pixel vertical gap puts this 15-pixel-high button at y 4 to 19, inside
        // the 20-pixel header.
        closeButton.setPreferredSize(new Dimension(16, 15));
        closeButton.setIcon(smallCloseIcon);
        closeButton.setRolloverEnabled(true);
        closeButton.setRolloverIcon(smallCloseIconRollover);
        closeButton.setPressedIcon(smallCloseIconPressed);
        // Only the icons are drawn, with no background, fill or border, so the header's light grey
        // shows around them.
        closeButton.setOpaque(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setBorderPainted(false);
        closeButton.setToolTipText("Hide Help");

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 0, 5);

        JPanel buttonPanel = new JPanel() {
            @Override
            public final void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(Color.gray);
                g.drawLine(1, 0, getWidth() - 2, 0);
                g.drawLine(0, 1, 0, getHeight() - 1);
                g.drawLine(getWidth() - 1, 1, getWidth() - 1, getHeight() - 1);

                g.setColor(Color.lightGray);
                g.fillRect(1, 1, getWidth() - 2, getHeight() - 1);

                g.setFont(new Font(this.getFont().getName(), Font.BOLD, 12));
                g.setColor(Color.white);
                g.drawString(title, 5, 16);
            }

            @Override
            public final Dimension getPreferredSize() {
                return new Dimension(100, 20);
            }
        };

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 3, 4));
        buttonPanel.add(closeButton);

        JPanel insidePanel = new JPanel(new BorderLayout());
        JPanel outsidePanel = insidePanel;

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 0;

        insidePanel.add(buttonPanel, BorderLayout.NORTH);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;

        JPanel panel = new JPanel(new GridBagLayout());
        // The border covers the left, right and bottom only, because the header draws the top
        // edge.
        panel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Color.gray));
        gbc.insets = new Insets(3, 2, 2, 2);
        gbc.gridheight = GridBagConstraints.REMAINDER;
        panel.add(insideComponent, gbc);
        gbc.insets = new Insets(0, 5, 5, 5);
        insidePanel.add(panel, BorderLayout.CENTER);

        gbc.insets = new Insets(3, 3, 3, 3);
        // The constraints still carry BOTH fill and weights of 1 from above, so the frame fills
        // this panel apart from a 3-pixel margin.
        add(outsidePanel, gbc);

    }

    /**
     * setAction copies the action's own icon, possibly none, onto the button, so the close icon is
     * set again afterwards.
     */
    public final void setCloseAction(Action action) {
        closeButton.setAction(action);
        closeButton.setIcon(smallCloseIcon);
    }


}
