/*
 * Opens a modal OK/Cancel dialog listing the given objects, where the user moves the selected
 * object up or down one place at a time. The moves act on a copy held in a list model, and the
 * caller's list is rewritten from that model only when OK is pressed, so cancelling leaves it
 * untouched.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user put objects (shown by their toString) in the order an operation should use them.
 */
public class ObjectOrderingDialog {

    /**
     * Shows the objects in a list with Move Up and Move Down buttons under the message.
     * @param objects reordered in place when the user presses OK
     * @return false if the user cancelled
     */
    public static boolean orderObjects(String message, List<Object> objects) {
        final DefaultListModel<Object> model = new DefaultListModel<Object>();
        for (Object object : objects) {
            model.addElement(object);
        }
        final JList<Object> list = new JList<Object>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list shows between 4 and 12 rows: 2 objects still get 4 rows, and 30 objects get 12
        // with a scroll bar.
        list.setVisibleRowCount(Math.min(12, Math.max(4, objects.size())));

        JButton up = new JButton("Move Up");
        JButton down = new JButton("Move Down");
        ActionListener mover = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = list.getSelectedIndex();
                // One listener serves both buttons and tells them apart by the action command,
                // which defaults to the button's text. "Move Up" gives -1 and any other command
                // gives +1, so renaming the up button would make it move objects down.
                int newIndex = index + (e.getActionCommand().equals("Move Up") ? -1 : 1);
                // Nothing happens with no selection (index -1), when the first row is moved up, or
                // when the last row is moved down.
                if (index < 0 || newIndex < 0 || newIndex >= model.size()) {
                    return;
                }
                Object moved = model.remove(index);
                model.add(newIndex, moved);
                // The selection follows the moved object, so repeated clicks keep moving the same
                // one.
                list.setSelectedIndex(newIndex);
                list.ensureIndexIsVisible(newIndex);
            }
        };
        up.addActionListener(mover);
        down.addActionListener(mover);

        JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 5));
        buttons.add(up);
        buttons.add(down);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        // The html wrapping makes the label render the message as HTML, which wraps long text, and
        // any markup in the message is interpreted.
        panel.add(new JLabel("<html>" + message + "</html>"), BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(east, BorderLayout.EAST);

        if (!Dialogs.showOkCancelDialog(panel, "Order Documents", GuiUtilities.getMainFrame())) {
            return false;
        }
        // The caller's list must be modifiable. It ends with the same objects, in the order shown
        // in the dialog.
        objects.clear();
        for (int i = 0; i < model.size(); i++) {
            objects.add(model.get(i));
        }
        return true;
    }
}
