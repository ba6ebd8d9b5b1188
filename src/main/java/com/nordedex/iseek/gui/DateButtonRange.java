/*
 * Panel with two date buttons, both starting at the current time and separated by the word "and",
 * for choosing a start and an end date. The getters return each button's current date.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DateButtonRange extends JPanel {

    private DateButton startDate;
    private DateButton endDate;

    public DateButtonRange() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 2, 0, 2);

        startDate = new DateButton(false);
        endDate = new DateButton(false);

        if (SystemUtilities.isMac()) {
            startDate.setOpaque(false);
            endDate.setOpaque(false);
        } else {
            endDate.setOpaque(true);
            startDate.setOpaque(true);
        }
        add(startDate, gbc);
        // The label gets zero horizontal weight, so any extra width goes equally to the two
        // buttons.
        gbc.weightx = 0;
        add(new JLabel("and"), gbc);
        gbc.weightx = 1;
        add(endDate, gbc);
        setOpaque(false);
    }

    /**
     * No order is enforced, so the start date may be later than the end date.
     */
    public final Date getStartDate() {
        return startDate.date;
    }

    public final Date getEndDate() {
        return endDate.date;

    }
}
