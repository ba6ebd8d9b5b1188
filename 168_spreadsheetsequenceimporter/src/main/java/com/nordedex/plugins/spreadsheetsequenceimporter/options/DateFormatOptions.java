/*
 * Provides an options panel where the user picks or types a SimpleDateFormat pattern. A red
 * warning label appears while the pattern does not compile, and a help button shows guidance.
 * isValidFormat is the single check behind both the live warning and verifyOptionsAreValid. The
 * chosen pattern string is returned by getFormatString and getValue. The Element constructor
 * restores the combo box by looking it up under FORMAT_OPTION, the same key the no-argument
 * constructor registers it with.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter.options;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class DateFormatOptions extends EvaluableOptions {

    /**
     * The key both creates the combo box and retrieves it after deserialization, so the two
     * constructors depend on it staying the same.
     */
    public static final String FORMAT_OPTION = "formatOption";
    public static final String DEFAULT_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    private EditableComboBoxOption formatComboBox;
    private LabelOption invalidLabel;
    /**
     * The first entry is the combo box's initial value, which is why DEFAULT_FORMAT is listed
     * first.
     */
    public static final List<String> DATE_FORMATS = Arrays.asList(
            DEFAULT_FORMAT,
            "dd.MM.yyyy",
            "dd/MM/yyyy",
            "dd-MM-yyyy",
            "d.M.yyyy",
            "d. MMMM yyyy",
            "yyyy.MM.dd",
            "yyyy/MM/dd"
    );


    /**
     * Used when restoring from XML. The superclass rebuilds the stored options, and this
     * constructor only re-binds the combo box field by its key.
     */
    @SuppressWarnings("UnusedDeclaration")
    DateFormatOptions(Element e) throws XMLSerializationException {
        super(e);

        formatComboBox = (EditableComboBoxOption)getOption(FORMAT_OPTION);
    }

    public DateFormatOptions() {
        // Places the combo box, warning label and help button in one row. It is closed by
        // endAlignHorizontally below.
        beginAlignHorizontally("", false);
        formatComboBox = addEditableComboBoxOption(FORMAT_OPTION, "Date format: ", DATE_FORMATS.get(0), DATE_FORMATS.toArray(new String[DATE_FORMATS.size()]));
        invalidLabel = addLabelWithIcon("<html><font color=\"red\">Invalid</font></html>", StandardIcons.warning.getIcons());
        invalidLabel.setDescription("The specified string isn't a valid date format. See help for more details");
        // Hidden at first. The listener call at the end of the constructor sets the real
        // visibility from the current value.
        invalidLabel.setVisible(false);
        final GButton helpButton = new GButton(IconUtilities.getIcons("help16.png").getIcon16());
        helpButton.setPreferredSize(new Dimension(20,20));
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(getHelpText(), "Date Format Help", helpButton, Dialogs.DialogIcon.INFORMATION);
            }
        });
        addCustomComponent(helpButton);
        endAlignHorizontally();

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                invalidLabel.setVisible(!isValidFormat());
            }
        };
        formatComboBox.addChangeListener(listener);
        // Running the listener once here syncs the label with the initial pattern. The default
        // pattern compiles, so the label stays hidden.
        listener.objectChanged();
    }
    
    /**
     * Compiling the pattern is the whole test: SimpleDateFormat throws IllegalArgumentException
     * for patterns such as "dd/qq/yyyy", where an unquoted letter is not a pattern letter. The
     * pattern is never applied to a date.
     */
    private boolean isValidFormat() {
        try {
            new SimpleDateFormat((String)formatComboBox.getValue());
            return true;
        } catch(IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        // Returning null signals the options are valid, and any other string is the error message
        // shown to the user.
        if(!isValidFormat()) return "Invalid date format: " + formatComboBox.getValue();
        return null;
    }

    @Override
    public String getName() {
        return "Date Options";
    }

    protected String getFormatString() {
        return (String) formatComboBox.getValue();
    }

    @Override
    public Element toXML() {
        // Delegates unchanged, so only what the superclass writes, including the combo box value
        // under FORMAT_OPTION, is serialized.
        return super.toXML();
    }
    
    /**
     * Shown by the help button in an information dialog anchored to that button.
     */
    public static String getHelpText() {
        return "<html>Geneious uses the <a href=\"http://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html\">Java SimpleDateFormat</a> " +
                          "format (see 'Date and Time Patterns') to interpret Strings as dates and times. Fields such as a document's " +
                          "Created or Modified fields require an absolute date, ie. a day, month and year in addition to an optional " +
                          "time of the day. If no time is specified, midnight of that day will be assumed." +
                          "<br/><br/>" +
                          "Most tools in Geneious that output dates (such as the CSV exporter) do so in the standard format, " +
                          "which looks like 'Tue Mar 12 00:00:00 NZDT 2002' and which can be matched by the pattern " +
                          "'EEE MMM dd HH:mm:ss z yyyy' (the default format). For documents originating elsewhere, use this " +
                          "combo box and the above link to tell Geneious what the format is.</html>";
    }

    @Override
    protected Object getValue() {
        // Exposes the current pattern string as this option set's value.
        return getFormatString();
    }
}
