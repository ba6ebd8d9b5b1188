/*
 * Puts an ObjectOrderingComponent's view in a scroll pane. When asked, it adds Move Up and Move
 * Down buttons that call moveSelected on the component with -1 or +1.
 */
package com.nordedex.components;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Holds an ObjectOrderingComponent, with Move Up and Move Down buttons beside it when asked for.
 */
public class ObjectOrderingPanel extends JPanel {
    private final ObjectOrderingComponent objectOrderingComponent;

    public ObjectOrderingPanel(final ObjectOrderingComponent objectOrderingComponent, boolean showButtons) {
        super(new BorderLayout(5, 5));
        this.objectOrderingComponent = objectOrderingComponent;
        add(new JScrollPane(objectOrderingComponent.getComponent()), BorderLayout.CENTER);
        if (showButtons) {
            JButton up = new JButton("Move Up");
            JButton down = new JButton("Move Down");
            // No bounds are checked here, because moveSelected is left to ignore a move that would
            // take the object out of the list.
            up.addActionListener(e -> objectOrderingComponent.moveSelected(-1));
            down.addActionListener(e -> objectOrderingComponent.moveSelected(1));
            JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 5));
            buttons.add(up);
            buttons.add(down);
            JPanel east = new JPanel(new BorderLayout());
            east.add(buttons, BorderLayout.NORTH);
            add(east, BorderLayout.EAST);
        }
    }

    public ObjectOrderingComponent getObjectOrderingComponent() {
        return objectOrderingComponent;
    }
}
