/*
 * A custom option whose value is an array of files, shown as a Choose button with a vertical list
 * of the chosen file names beneath it. Pressing the button opens a multi-file chooser, and the
 * files picked there become the option's value. setValueOnComponent then rebuilds the list from
 * that value. It writes to the fileListPanel field that createComponent creates, so
 * createComponent must run before any value is pushed to the component. getSelectedFiles exposes
 * the current value as a read-only list.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

class MultipleFileSelectionOption extends Options.Option<File[], JPanel> {
    private FileListPanel fileListPanel;

    protected MultipleFileSelectionOption(String name, String label) {
        super(name, label, new File[0]);
    }

    public File[] getValueFromString(String valueString) {
        return new File[]{};
    }

    protected void setValueOnComponent(JPanel component, File[] value) {
        fileListPanel.setFiles(value);
    }

    @Override
    protected JPanel createComponent() {
        final GButton button = new GButton(new AbstractAction(getLabel()) {
            public void actionPerformed(ActionEvent e) {
                FileUtils.UserSelectedFiles result = FileUtils.promptForLoadFile(Collections.<String>emptyList(), 0, true, true, FileUtils.FileSelectionType.FILES_ONLY, "Select file(s) to attach", "Attach", null);
                // A null result leaves the value untouched; otherwise the chosen files replace the
                // whole previous selection rather than being added to it.
                if (result != null) {
                    setValue(result.getFiles());
                }
            }
        });
        GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.LEADING));
        buttonPanel.add(button);
        fileListPanel = new FileListPanel();

        GPanel panel = new GPanel(new BorderLayout()) {
            // Enabling or disabling the whole panel is passed on to the button and to every file
            // label.
            public void setEnabled(boolean enabled) {
                button.setEnabled(enabled);
                fileListPanel.setEnabled(enabled);
            }
        };
        panel.add(buttonPanel, BorderLayout.CENTER);
        panel.add(fileListPanel, BorderLayout.SOUTH);
        return panel;
    }

    private static class FileListPanel extends GPanel {
        FileListPanel() {
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        void setFiles(File[] files) {
            // Dropping the old labels first means each call shows exactly the given array; an
            // empty array leaves an empty list.
            removeAll();
            for (File file : files) {
                JLabel label = new JLabel(file.getName());
                add(label);
                label.setToolTipText(file.getAbsolutePath());
            }
            // The child labels changed, so the panel is laid out again.
            revalidate();
        }

        @Override
        public void setEnabled(boolean enabled) {
            for (Component component : getComponents()) {
                component.setEnabled(enabled);
            }
        }
    }

    List<File> getSelectedFiles() {
        // For example, a value of two files gives a list of size 2; validation uses the size to
        // detect that no files were chosen.
        return Collections.unmodifiableList(Arrays.asList(getValue()));
    }
}
