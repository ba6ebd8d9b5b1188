/*
 * Button that shows a date as "dd MMM yyyy" and, when clicked, opens a DateChooser for its
 * enclosing window and stores the date picked. setDate updates the label and fires a "date"
 * property change, so listeners hear of every new value.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.GuiUtils;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JButton;

public class DateButton extends JButton {

    private static Icon calendarIcon;

    static {
        // A missing calendar icon is tolerated: any exception leaves the button with no icon.
        try {
            calendarIcon = GuiUtils.getIcon("calendarsmall.png").getOriginalIcon();
        } catch (Exception e) {
            calendarIcon = null;
        }
    }

    private final static DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    private DateChooser dateChooser = null;
    public Date date;
    private boolean dateModified = false;
    private boolean clearButton;

    @Override
    public final void fireActionPerformed(ActionEvent actionEvent) {
        // The chooser is created on the first click from the root pane's parent window and reused
        // afterwards; clearButton is passed on to it.
        if (dateChooser == null) {
            Container parent = getRootPane().getParent();
            if (parent instanceof Frame) {
                dateChooser = new DateChooser((Frame) parent, "Select Date", clearButton);
            } else if (parent instanceof Dialog) {
                dateChooser = new DateChooser((Dialog) parent, "Select Date", clearButton);
            }
        }
        // Whatever the chooser returns becomes the new date, and setDate shows the prompt text
        // again for null; dateModified is set even if the value is unchanged.
        final Date date = dateChooser.promptDate(this.date);
        dateModified = true;
        setDate(date);
    }

    public DateButton(final Date d, boolean clearButton) {
        super("Choose date...");
        if (d != null) {
            setText(dateFormat.format(d));
        }
        this.clearButton = clearButton;
        setIcon(calendarIcon);

        if (!SystemUtilities.isMac()) {
            this.setMargin(new Insets(0, 0, 0, 0));
        }
        date = d;
        this.setOpaque(false);

    }

    /**
     * Starts with the current date and time.
     */
    public DateButton(boolean clearButton) {
        this(new Date(), clearButton);
    }

    public final void setDate(final Date d) {
        final Date oldDate = date;
        date = d;
        this.setText((d == null) ? "Choose date..." : this.dateFormat.format(d));
        this.firePropertyChange("date", oldDate, d);
    }


}
