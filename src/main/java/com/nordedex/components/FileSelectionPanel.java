/*
 * Shows a file path in an editable text field, with a Choose... button that opens a file chooser
 * limited to the given selection mode. The chooser starts at the path in the field when that path
 * exists, and on approval writes the chosen absolute path back into the field. Every change to the
 * field's document, whether typed or set by the chooser, is passed on to the filename change
 * listeners.
 */
package com.nordedex.components;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.virion.jam.util.SimpleListener;

/**
 * A text field holding a file path, with a button that lets the user choose the file.
 */
public class FileSelectionPanel extends JPanel {
    private final JTextField textField;
    private final JButton button;
    /**
     * A copy-on-write list, so a listener added while the listeners are being told is not a
     * concurrent modification; the loop in progress walks the old snapshot.
     */
    private final List<SimpleListener> filenameChangeListeners = new CopyOnWriteArrayList<SimpleListener>();

    /**
     * @param initialPath   the path shown at first; may be null
     * @param selectionMode what may be chosen: {@link JFileChooser#FILES_ONLY}, {@link JFileChooser#DIRECTORIES_ONLY}
     *                      or {@link JFileChooser#FILES_AND_DIRECTORIES}
     */
    public FileSelectionPanel(String initialPath, final int selectionMode) {
        super(new BorderLayout(5, 0));
        setOpaque(false);
        // A null path becomes an empty field; 25 columns sets the field's preferred width.
        textField = new JTextField(initialPath == null ? "" : initialPath, 25);
        button = new JButton("Choose...");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(selectionMode);
                File current = new File(getText());
                // Only an existing path is preselected; otherwise the chooser opens at its default
                // location.
                if (current.exists()) {
                    chooser.setSelectedFile(current);
                }
                // When the user cancels, the field is left as it was and no listener is told.
                if (chooser.showOpenDialog(FileSelectionPanel.this) == JFileChooser.APPROVE_OPTION) {
                    textField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        // All three kinds of document event fire the same notice. Replacing the text, as the
        // chooser does, can give a remove followed by an insert, so one change may reach listeners
        // more than once.
        textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireFilenameChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fireFilenameChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                fireFilenameChanged();
            }
        });
        add(textField, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    private void fireFilenameChanged() {
        for (SimpleListener listener : filenameChangeListeners) {
            listener.objectChanged();
        }
    }

    /**
     * @return the path as typed or chosen
     */
    public String getText() {
        return textField.getText();
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    /**
     * Adds a listener told each time the path changes.
     */
    public void addFilenameChangeListener(SimpleListener listener) {
        filenameChangeListeners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A panel does not pass its enabled state on to its children, so the field and the button
        // are set here too.
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
