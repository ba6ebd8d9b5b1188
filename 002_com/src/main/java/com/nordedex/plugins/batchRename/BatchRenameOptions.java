/*
 * Builds the settings panel for a batch rename and turns the user's choices into a NameTemplate
 * that maps each current name to a new one. The constructor assembles three groups: a combo box of
 * rename methods with each method's own sub-options, a basic group (replace with up to three
 * fields joined by separators, add text, or remove characters), and an advanced group (entire
 * field or matching text, regex and ignore-case flags, and a "With" template). An Advanced
 * checkbox decides which of the basic and advanced groups applies, while listeners keep the field
 * combo boxes and the visible sub-options in step with the selected method. getNameTransform reads
 * the current values; areValuesGoodEnoughToContinue uses it to preview up to twenty renames and
 * asks the user to confirm. fillFromBasic and buildBasicReplaceWith translate basic settings into
 * the advanced template notation.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.batchRename.BatchRenameEngine.CountCounter;
import com.nordedex.plugins.batchRename.BatchRenameEngine.DuplicateCounts;
import com.nordedex.plugins.batchRename.BatchRenameEngine.RenameTransform;
import com.nordedex.plugins.batchRename.BatchRenameEngine.RenameTransform.RegexSpec;
import com.nordedex.utilities.TableUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.CharReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.ReaderParser;

/**
 * F is the exception type carried by the BatchRenameMethod instances; the constructor and
 * getNameTransform declare it in their throws clauses.
 */
public class BatchRenameOptions<F extends Exception> extends Options {
    /**
     * Ids under which the advanced controls are registered; being public, they can be used to look
     * these options up by id.
     */
    public static final String ADVANCED_CHECKBOX_ID = "advancedCheckbox";
    public static final String REPLACE_WHAT_TYPE_RADIO_ID = "replaceWhatTypeRadioOption";
    public static final String REPLACE_WHAT_TEXT_FIELD_ID = "replaceWhatTextField";
    public static final String IGNORE_CASE_CHECKBOX_ID = "ignoreCaseCheckbox";
    public static final String IS_REGEX_CHECKBOX_ID = "isRegexCheckbox";
    public static final String REPLACE_WITH_TEXT_FIELD_ID = "replaceWithTextField";
    public static final String MATCHES_OPTION_ID = "matchesOption";
    public static final String ENTIRE_FIELD_OPTION_ID = "entireFieldOption";

    public static final String RENAMABLE_OPTION_ID = "renamableOption";      // this is concatenated with a number to make each option id unique

    /**
     * One entry per rename method passed to the constructor; each entry's associated value is the
     * method object itself, which getRenameMethod reads back.
     */
    private final Options.ComboBoxOption<OptionWithAssociatedValue<BatchRenameMethod<F>>> renameMethodOption;
    /**
     * When true, getNameTransform ignores the basic task and builds its template from the advanced
     * controls instead.
     */
    private Options.BooleanOption advancedOption;
    /**
     * Chooses between replacing the whole field, which leads to a null RegexSpec, and replacing
     * only the parts that match replaceWhatTextOption.
     */
    private final Options.RadioOption<Options.OptionValue> replaceWhatTypeRadio;
    private final Options.StringOption replaceWhatTextOption;
    private final Options.BooleanOption regexOption;
    private final Options.BooleanOption ignoreCaseOption;
    private final Options.StringOption replaceWithTextOption;

    private final Options.OptionValue entireFieldValue = new Options.OptionValue(ENTIRE_FIELD_OPTION_ID, "Replace entire field");
    private final Options.OptionValue matchesValue = new OptionValue(MATCHES_OPTION_ID, "Replace parts matching:");

    /**
     * Up to three properties concatenated by the basic "Replace with" task; each associated value
     * is wrapped in braces by buildBasicReplaceWith, and a null value (None) adds no tag.
     */
    private Options.ComboBoxOption<OptionWithAssociatedValue<String>> fieldOneOption;
    private Options.ComboBoxOption<OptionWithAssociatedValue<String>> fieldTwoOption;
    private Options.ComboBoxOption<OptionWithAssociatedValue<String>> fieldThreeOption;
    /**
     * Text placed after field one and after field two; the choices come from SEPARATORS.
     */
    private Options.ComboBoxOption<Options.OptionValue> separatorOneOption;
    private Options.ComboBoxOption<Options.OptionValue> separatorTwoOption;
    /**
     * Basic task selector; its value is compared by identity against replaceWithValue, appendValue
     * and removeValue, so those three objects must stay the ones passed to addRadioOption.
     */
    private Options.RadioOption<Options.OptionValue> taskRadio;
    private Options.OptionValue replaceWithValue;
    private Options.OptionValue appendValue;
    private Options.OptionValue removeValue;
    /**
     * Both position values are shared by the append and the remove position combo boxes, so a
     * single identity check against them works for either.
     */
    private Options.OptionValue positionEndOptionValue;
    private Options.OptionValue positionStartOptionValue;
    private Options.StringOption appendTextOption;
    private Options.ComboBoxOption<Options.OptionValue> appendPositionOption;
    private Options.ComboBoxOption<Options.OptionValue> removePositionOption;
    /**
     * Limited to 1 through Integer.MAX_VALUE; a count larger than a name's length leaves that name
     * unchanged.
     */
    private Options.IntegerOption removeCountOption;

    /**
     * Builds every group in order and finally fires both listeners by hand so that sub-option
     * visibility and the field combo boxes match the initially selected method. renameMethods must
     * not be empty, because its first entry is the default selection.
     */
    public BatchRenameOptions(List<? extends BatchRenameMethod<F>> renameMethods) throws F {
        super(BatchRenameOptions.class);
        // Placeholder with a null associated value; chosen in a field combo or in the Add Property
        // dialog, it contributes no tag.
        final OptionWithAssociatedValue noneOption = new OptionWithAssociatedValue("nothingSelectedOption", "None", "", null);
        // Refreshes the three field combo boxes from the selected method's properties. Field one
        // gets only the real properties when any exist, so it can only be None when nothing is
        // available; fields two and three always list None first.
        final SimpleListener simpleListener = new SimpleListener() {
            public void objectChanged() {
                List<OptionWithAssociatedValue<String>> availableProperties = disableNullOptions(getRenameMethod().getAvailableProperties());
                List<OptionWithAssociatedValue<String>> optionValues = new ArrayList<OptionWithAssociatedValue<String>>();
                optionValues.add(noneOption);
                optionValues.addAll(availableProperties);
                if (availableProperties.size() > 0) {
                    fieldOneOption.setPossibleValues(availableProperties);
                } else {
                    fieldOneOption.setPossibleValues(optionValues);
                }
                // Resetting field one to its first entry after every refresh keeps its value among
                // the new choices.
                fieldOneOption.setValue(fieldOneOption.getPossibleOptionValues().get(0));
                fieldTwoOption.setPossibleValues(optionValues);
                fieldThreeOption.setPossibleValues(optionValues);
            }
        };

        // The rename method combo and each method's sub-options share this child group.
        Options basicOptions = addChildOptions("renameMethodChildOptions", "Rename Method", "What aspect to rename");
        List<OptionWithAssociatedValue<BatchRenameMethod<F>>> values = new LinkedList<OptionWithAssociatedValue<BatchRenameMethod<F>>>();
        // Ids are RENAMABLE_OPTION_ID plus the list index, e.g. renamableOption0 and
        // renamableOption1, so they stay distinct even when two methods share a display name.
        for (int i = 0; i < renameMethods.size(); i++) {
            String name = renameMethods.get(i).getName();
            values.add(new OptionWithAssociatedValue<BatchRenameMethod<F>>(RENAMABLE_OPTION_ID + i, name, "", renameMethods.get(i)));
        }
        // values.get(0) throws if renameMethods is empty, since it supplies the default selection.
        renameMethodOption = basicOptions.addComboBoxOption("selectedRenameMethod", "Aspect to Rename:", values, values.get(0));
        addLabel(" ");

        // i counts only methods that have sub-options, so child ids are numbered without gaps: for
        // methods A (no sub-options), B and C the children are BatchRenameSubOptions0 and
        // BatchRenameSubOptions1. The field listener is attached to basicOptions, so changes
        // inside sub-options also refresh the field combo boxes.
        int i = 0;
        for (BatchRenameMethod<?> renameMethod : renameMethods) {
            Options subOption = renameMethod.getSubOptions();
            if (subOption == null) {
                continue;
            }
            basicOptions.addChildOptions("BatchRenameSubOptions" + i, "", "", subOption);
            basicOptions.addChangeListener(simpleListener);
            i++;
        }

        // The basic controls live in their own Options so the Advanced checkbox can make them
        // depend on it as a single unit.
        Options basicBasicOptions = new Options(BatchRenameEngine.class);
        replaceWithValue = new Options.OptionValue("replaceWithRadioButton", "Replace with ");
        appendValue = new Options.OptionValue("appendRadioButton", "Add ");
        removeValue = new Options.OptionValue("removeRremoveRadioButtonadioButton", "Remove ");
        // Vertical radio with its dependents to the right; each task's controls are tied to that
        // task's value through addDependent below.
        taskRadio = basicBasicOptions.addRadioOption("task", "", new Options.OptionValue[]{replaceWithValue,  appendValue, removeValue}, replaceWithValue, Alignment.VERTICAL_ALIGN);
        taskRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // Each field combo starts with None as its only entry; the listener call at the end of the
        // constructor fills in the real properties.
        fieldOneOption = basicBasicOptions.addComboBoxOption("r1","", Collections.<OptionWithAssociatedValue<String>>singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithValue, fieldOneOption, true);
        // Both separator combos default to SEPARATORS[0], the "None" entry.
        separatorOneOption = basicBasicOptions.addComboBoxOption("rSep", "", SEPARATORS, SEPARATORS[0]);
        taskRadio.addDependent(replaceWithValue, separatorOneOption, true);
        fieldTwoOption = basicBasicOptions.addComboBoxOption("r2","", Collections.<OptionWithAssociatedValue<String>>singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithValue, fieldTwoOption, true);
        separatorTwoOption = basicBasicOptions.addComboBoxOption("rSep2", "", SEPARATORS, SEPARATORS[0]);
        taskRadio.addDependent(replaceWithValue, separatorTwoOption, true);
        fieldThreeOption = basicBasicOptions.addComboBoxOption("r3","", Collections.<OptionWithAssociatedValue<String>>singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithValue, fieldThreeOption, true);

        positionEndOptionValue = new Options.OptionValue("endValue", "end");
        positionStartOptionValue = new Options.OptionValue("startValue", "start");

        // Text for the Add task, placed at the end or the start according to appendPositionOption.
        appendTextOption = basicBasicOptions.addStringOption("appendTextField", "", "");
        taskRadio.addDependent(appendValue, appendTextOption, true);
        appendPositionOption = basicBasicOptions.addComboBoxOption("appendPositionComboBox", " to ",  Arrays.asList(positionEndOptionValue, positionStartOptionValue), positionEndOptionValue);
        taskRadio.addDependent(appendValue, appendPositionOption, true);

        // Default 1 and minimum 1, so the Remove task always removes at least one character from
        // names long enough.
        removeCountOption = basicBasicOptions.addIntegerOption("removeHowMuchIntegerOption", "",1,1, Integer.MAX_VALUE);
        taskRadio.addDependent(removeValue, removeCountOption, true);
        removePositionOption = basicBasicOptions.addComboBoxOption("removePositionComboBox", " character(s) from ", Arrays.asList(positionEndOptionValue, positionStartOptionValue), positionEndOptionValue);
        taskRadio.addDependent(removeValue, removePositionOption, true);
        addChildOptions("basicSuperOptions", null, null, basicBasicOptions, true);


        // Advanced controls are grouped separately, while the Advanced checkbox itself is added to
        // this top-level Options.
        Options advancedBasicOptions = new Options(BatchRenameEngine.class);
        advancedOption = addBooleanOption(ADVANCED_CHECKBOX_ID, "Advanced", false);
        advancedOption.setAdvanced(true);

        // Defaults to replacing the entire field; the text, Ignore Case and Regex controls depend
        // on the "matches" choice.
        replaceWhatTypeRadio = advancedBasicOptions.addRadioOption(REPLACE_WHAT_TYPE_RADIO_ID, "", new Options.OptionValue[]{entireFieldValue, matchesValue}, entireFieldValue, Alignment.VERTICAL_ALIGN);
        replaceWhatTypeRadio.setAdvanced(true);
        replaceWhatTypeRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        replaceWhatTextOption = advancedBasicOptions.addStringOption(REPLACE_WHAT_TEXT_FIELD_ID, "", "");
        replaceWhatTextOption.setAdvanced(true);
        replaceWhatTypeRadio.addDependent(matchesValue, replaceWhatTextOption, true);
        // Ignore Case defaults to true; fillFromBasic turns it off.
        ignoreCaseOption = advancedBasicOptions.addBooleanOption(IGNORE_CASE_CHECKBOX_ID, "Ignore Case", true);
        ignoreCaseOption.setAdvanced(true);
        replaceWhatTypeRadio.addDependent(matchesValue, ignoreCaseOption, true);
        regexOption = advancedBasicOptions.addBooleanOption(IS_REGEX_CHECKBOX_ID, "Regex", false);
        regexOption.setAdvanced(true);
        replaceWhatTypeRadio.addDependent(matchesValue, regexOption, true);

        // The With field and the Add Property button share one horizontal row.
        advancedBasicOptions.beginAlignHorizontally(null, false);
        replaceWithTextOption = advancedBasicOptions.addStringOption(REPLACE_WITH_TEXT_FIELD_ID, "  With: ", "");
        replaceWithTextOption.setAdvanced(true);
        ButtonOption addPropertyButton = advancedBasicOptions.addButtonOption("plusButton", "", "Add Property...");
        addPropertyButton.setAdvanced(true);
        addPropertyButton.setDescription("Add information associated with the selected document(s) to the new name");
        // Offers None plus the selected method's properties in a dialog and, on OK, inserts the
        // chosen tag at the With field's caret; Cancel leaves the field untouched. Preferences are
        // restored before the dialog and saved after OK, so the last choice is offered again next
        // time.
        addPropertyButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                List<OptionWithAssociatedValue<String>> availableProperties = disableNullOptions(getRenameMethod().getAvailableProperties());
                List<OptionWithAssociatedValue<String>> allPossibleProperties = new ArrayList<OptionWithAssociatedValue<String>>();
                allPossibleProperties.add(noneOption);
                allPossibleProperties.addAll(availableProperties);
                ThingAdditionDialogOptions options = new ThingAdditionDialogOptions(allPossibleProperties);
                options.restorePreferences();
                boolean ok = Dialogs.showOptionsDialog(options, "Add New Property", true);
                if(ok) {
                    options.savePreferences();
                } else {
                    return;
                }
                // The caret is read from the Swing text field because the option value holds only
                // the text.
                int caretPosition = ((JTextField)replaceWithTextOption.getComponent()).getCaretPosition();
                String currentValue = replaceWithTextOption.getValue();
                // E.g. text "{$name}-" with caret 8 and tag "{$organism}" becomes
                // "{$name}-{$organism}"; a caret inside an existing tag puts the new tag after
                // that tag's closing brace.
                String result = insertAtCaret(currentValue, options.getPropertyTag(), caretPosition);
                replaceWithTextOption.setValue(result);
            }
        });
        advancedBasicOptions.endAlignHorizontally();
        // The advanced group is attached as a child of this Options, just like the basic group.
        addChildOptions("advancedSuperOptions", " ", null, advancedBasicOptions, true);

        // The two calls tie the advanced group to the checkbox being on and the basic group to it
        // being off.
        advancedOption.addChildOptionsDependent(advancedBasicOptions, true, true);
        advancedOption.addChildOptionsDependent(basicBasicOptions, false, false);

        // Opens getHelpText in a non-modal dialog, so the options stay usable while help is shown.
        JButton helpButton = new JButton(new AbstractAction("Help") {
            public void actionPerformed(ActionEvent e) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Close"}, "Advanced Batch Rename Help");
                options.setModal(false);
                Dialogs.showDialog(options, getHelpText(), null);
            }
        });


        // Copies the basic settings into the advanced fields as a regex and template.
        JButton fillFromBasicButton = new JButton(new AbstractAction("Fill From Basic") {
            public void actionPerformed(ActionEvent e) {
                fillFromBasic();
            }
        });
        fillFromBasicButton.setToolTipText("Fill in advanced replacement options using the non-advanced options");
        // Overriding setEnabled makes enabling or disabling this panel apply to the Help button as
        // well.
        final JPanel helpPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)){
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                helpButton.setEnabled(enabled);
            }
        };
        helpPanel.setOpaque(false);
        helpButton.setOpaque(false);
        helpPanel.add(helpButton);
        // The panel, holding both buttons, is registered as a custom component and marked advanced
        // like the other advanced controls.
        addCustomComponent(helpPanel).setAdvanced(true);
        fillFromBasicButton.setOpaque(false);
        helpPanel.add(fillFromBasicButton);

        final SimpleListener simpleListener1;
        // Shows only the sub-options of the selected method and hides the rest, comparing each
        // method to the selected entry's associated value; methods without sub-options are
        // skipped.
        renameMethodOption.addChangeListener(simpleListener1 = new SimpleListener() {
            public void objectChanged() {
                for (BatchRenameMethod<?> renameMethod : renameMethods) {
                    Options subOption = renameMethod.getSubOptions();
                    if (subOption == null) {
                        continue;
                    }

                    if (renameMethodOption.getValue().getAssociatedValue().equals(renameMethod)) {
                        subOption.setVisible(true);
                    } else {
                        subOption.setVisible(false);
                    }
                }
            }
        });
        // A method change also refreshes the field combo boxes, because each method offers its own
        // properties.
        renameMethodOption.addChangeListener(simpleListener);
        // No change event has fired yet, so both listeners are called directly to set up state for
        // the default method.
        simpleListener1.objectChanged();
        simpleListener.objectChanged();
    }

    /**
     * Translates the basic task into an equivalent advanced regex and template, then forces Regex
     * on and Ignore Case off so the generated pattern is treated as a regular expression. The
     * whole name, or the part to keep, is always captured as group 1.
     */
    private void fillFromBasic() {
        String replaceWhat;
        String replaceWithValue;
        OptionValue value = taskRadio.getValue();
        if(value.equals(this.replaceWithValue) || value.equals(appendValue)) {
            // (.*) captures the whole name as group 1, which the append template then reuses as
            // {match[1]}.
            replaceWhat = "(.*)";
        } else if(taskRadio.getValue() == removeValue) {
            replaceWhat = "(.*)";
            // One '.' per removed character: removing 3 from the end gives "(.*)...", so group 1
            // is the name without its last three characters, while removing from the start gives
            // "...(.*)".
            String dots = "";
            for (int i = 0; i < removeCountOption.getValue(); i++) {
                dots += '.';
            }
            if(removePositionOption.getValue() == positionEndOptionValue) {
                replaceWhat += dots;
            } else {
                replaceWhat = dots+replaceWhat;
            }
        } else {
            throw new IllegalStateException("Should not be here. Probable cause is that an extra option has been added to basicRadioOption.");
        }
        if(taskRadio.getValue() == this.replaceWithValue) {
            replaceWithValue = buildBasicReplaceWith();
        } else if(taskRadio.getValue() == appendValue) {
            // Appending "_v2" at the end gives "{match[1]}_v2"; at the start it gives
            // "_v2{match[1]}".
            String matchText = "{match[1]}";
            if(appendPositionOption.getValue() == positionEndOptionValue) {
                replaceWithValue = matchText+ appendTextOption.getValue();
            } else {
                replaceWithValue = appendTextOption.getValue()+matchText;
            }
        } else if(taskRadio.getValue() == removeValue) {
            // Removing keeps only group 1, the part outside the dots.
            replaceWithValue = "{match[1]}";
        } else {
            throw new IllegalStateException("Should not be here. Probable cause is that an extra option has been added to basicRadioOption.");
        }
        regexOption.setValue(true);
        ignoreCaseOption.setValue(false);
        replaceWhatTextOption.setValue(replaceWhat);
        replaceWithTextOption.setValue(replaceWithValue);
    }

    /**
     * Prototype display values size the separator and field combo boxes from those strings rather
     * than from their current entries; they are set before the parent builds the panel.
     */
    protected JPanel createPanel() {
        ((JComboBox)separatorOneOption.getComponent()).setPrototypeDisplayValue("(space)");
        ((JComboBox)separatorTwoOption.getComponent()).setPrototypeDisplayValue("(space)");
        ((JComboBox)fieldOneOption.getComponent()).setPrototypeDisplayValue("Common Name");
        ((JComboBox)fieldTwoOption.getComponent()).setPrototypeDisplayValue("Common Name");
        ((JComboBox)fieldThreeOption.getComponent()).setPrototypeDisplayValue("Common Name");
        return super.createPanel();
    }

    /**
     * Each entry's id is the separator text and its label the displayed form, e.g. id " - " shown
     * as "(space)-(space)"; the first entry, None, is the default for both separator combos.
     */
    private static final OptionValue[] SEPARATORS = new OptionValue[]{new OptionValue("", "None"), new OptionValue(" ", "(space)"), new OptionValue("-", "-"), new OptionValue(" - ", "(space)-(space)"), new OptionValue(".", "."), new OptionValue(",", ","), new OptionValue(", ", ",(space)"), new OptionValue("_", "_"), new OptionValue("/", "/"), new OptionValue(":", ":"), new OptionValue("|", "|")};

    /**
     * @return the currently selected rename method
     */
    public BatchRenameMethod<F> getRenameMethod() {
        return renameMethodOption.getValue().getAssociatedValue();
    }

    /**
     * HTML for the non-modal Help dialog; it documents the With notation, including the count and
     * dup tags that containsTag searches for.
     */
    private String getHelpText() {
        return "<html>" +

                "<b>Replace entire field</b>: Replaces the entire contents of the selected field (eg. Name) with " +
                "the new content specified below.<br><br>" +

                "<b>Replace parts matching</b>: Each part of the name which matchesOption the specified text will be " +
                "replaced with text specified below. If <b>Regex</b> is selected then a regular expression can " +
                "be used to find matchesOption. This uses the Java regular expression engine (refer to the <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html#sum\">Java " +
                "documentation</a> or one of the many regular expression tutorials on the internet).<br><br>" +

                "<b>With</b>: This specifies what matchesOption will be replaced with. It " +
                "accepts a custom notation for specifying a combination of fixed text and values from other fields. " +
                "Curly braces '{' and '}' are used to mark commands which insert particular text on a per-document " +
                "basis. Any text outside curly braces is inserted as-is. The only exceptions are when you want an actual curly brace " +
                "or a back-slash which must have a backslash in front of them (eg. '\\{' gives '{',  '\\}' gives '}' and '\\\\' " +
                "gives '\\'.<br>Commands:<ul>" +
                "<li>{$field} - inserts the contents of another field (eg. {$organism} for the Organism field). The field name is case sensitive and is usually different from what is shown in Geneious, click the + button for the list of names." +
                "<li>{$field[2]} - inserts the second character from the given field (replace 2 with desired position)." +
                "<li>{$field[3:6]} - inserts characters 3 to 6 from the given field (replace 3 and 6 with desired range). " +
                "Text can be taken from the field which is being replaced. Eg. name can be replaced with a sub-section of the name, " +
                "essentially removing parts of it." +
                "<li>{$field[length-1:length]} - \"length\" is a special keyword which is replaced " +
                "with the length of the given field. This example will insert the last 2 characters from the given field." +
                "<li>{@qualifier} - inserts the value from a qualifier on the \"source\" annotation of a sequence. " +
                "Accepts positions and ranges also. The name of the qualifier is the same as the name shown in the Sequence View. " +
                "Eg. {@db_xref}" +
                "<li>{count[2]} - inserts a counter which is increased once for each document. The 2 specifies how long the text " +
                "should be, padded out with zeros. Eg. 2 will give 01, 02, 03 etc." +
                "<li>{dup[1]} - same as count command but is inserted only for documents which will have the same value, " +
                "whereas count is always inserted." +
                "<li>{match} - inserts the text which is being replaced. Ie. the text which matched your regular expression." +
                "<li>{match[1]} - inserts part of the matched regex, where the part was surrounded by brackets. The 1 specifies which of the parts (if " +
                "several are surrounded by brackets). Eg. if the regex is \"(ab)cd(ef)\" then {match[2]} will give you the part that matchesOption \"ef\"." +
                "</ul>" +
                "More complex operations can be completed by performing batch rename twice. Eg. to copy the second word from the Organism field to the " +
                "Name field, first copy the entire organism value to name then do a second operation to removeRadioButton the first word: Replace " +
                "^\\S+\\s+(\\S+).* with {match[1]}." +
                "</html>";
    }


    /**
     * Resolves the current settings into a NameTemplate. The basic Add and Remove tasks return
     * simple closures that ignore valuesForAllFields; the basic Replace task and every advanced
     * setup build a RenameTransform from a braced template. Template parse errors are rethrown
     * through BatchRenameEngine.wrapParsingFailure together with the template text.
     */
    public NameTemplate getNameTransform() throws DocumentOperationException, F {
        if(!advancedOption.getValue()) {
            if(taskRadio.getValue() == appendValue) {
                // Settings are read once here, so editing the options later does not change a
                // template that was already returned.
                final String appendText = appendTextOption.getValue();
                if(appendPositionOption.getValue() == positionEndOptionValue) {
                    return new NameTemplate() {
                        public String getNewName(String currentName, Map<String, String> valuesForAllFields) {
                            return currentName + appendText;
                        }
                    };
                } else {
                    return new NameTemplate() {
                        public String getNewName(String currentName, Map<String, String> valuesForAllFields) {
                            return appendText + currentName;
                        }
                    };
                }
            } else if(taskRadio.getValue() == removeValue) {
                // Count and direction are captured up front; the closure then only slices the
                // name.
                final int removeCount = removeCountOption.getValue();
                final boolean fromStart = removePositionOption.getValue() == positionStartOptionValue;
                return new NameTemplate() {
                    public String getNewName(String currentName, Map<String, String> valuesForAllFields) {
                        // A count above the name's length keeps the name; a count equal to it
                        // yields an empty name. E.g. removing 2 from the end of "abcde" gives
                        // "abc", while removing 6 leaves "abcde".
                        if(removeCount > currentName.length()) {
                            return currentName;
                        }
                        if(fromStart) {
                            return currentName.substring(removeCount, currentName.length());
                        } else {
                            return currentName.substring(0, currentName.length() - removeCount);    
                        }                        
                    }
                };
            }
        }
        RegexSpec regexSpec;
        String replaceWith;
        // Basic Replace uses no regex, so the whole field is replaced by the built template, e.g.
        // "{A}-{B}" for fields A and B with a "-" separator.
        if(!advancedOption.getValue() && taskRadio.getValue() == replaceWithValue) {
            regexSpec = null;
            replaceWith = buildBasicReplaceWith();
        } else if (advancedOption.getValue()) {
            // Ignore Case only takes effect when a RegexSpec is built; entire-field replacement
            // passes none.
            final boolean isCaseInsensitive = ignoreCaseOption.getValue();
            if(replaceWhatTypeRadio.getValue().equals(entireFieldValue)) {
                regexSpec = null;
            } else {
                final boolean useRegex = regexOption.getValue();
                final String regex = replaceWhatTextOption.getValue();
                // The match text travels with both flags, so the Regex checkbox decides whether it
                // is read as a pattern.
                regexSpec = new RegexSpec(regex, useRegex, isCaseInsensitive);
            }
            replaceWith = replaceWithTextOption.getValue();
        } else {
            // Reached only when Advanced is off and the task is none of the three basic values.
            throw new IllegalStateException("unknown configuration of options. Expected it to be advanced at this point.");
        }


        try {
            // A CountCounter is created only when the template contains a count tag.
            boolean countsRequired = containsCountTag(replaceWith);
            // collectOptionValues supplies the method's non-null property names to the transform.
            RenameTransform transform = new RenameTransform(
                            regexSpec,
                            replaceWith,
                            collectOptionValues(getRenameMethod()),
                            null,
                            countsRequired ? new CountCounter(): null
            );
            // A dup tag needs to know which new names collide, so the first transform is run over
            // every item to get the rename pairs and DuplicateCounts is built from them. The
            // returned transform gets those counts and a new CountCounter, not the one used by
            // that dry run.
            if(containsDupTag(replaceWith)) {
                Map renamePairs = BatchRenameEngine.getRenamePairs(ProgressListener.EMPTY, transform, getRenameMethod());
                DuplicateCounts dupCounts = new DuplicateCounts(renamePairs);
                return new RenameTransform(
                        regexSpec,
                        replaceWith,
                        collectOptionValues(getRenameMethod()),
                        dupCounts,
                        countsRequired ? new CountCounter() : null
                );

            }
            return transform;
        } catch (ParsingFailedException e) {
            // Adds the offending template text to the error reported for the parse failure.
            throw BatchRenameEngine.wrapParsingFailure(e, replaceWith);
        }
    }

    private static boolean containsDupTag(String text) {
        return containsTag(text, "dup");
    }

    private static boolean containsCountTag(String text) {
        return containsTag(text, "count");
    }

    /**
     * Matches an opening brace that is not preceded by a backslash, then optional spaces, the tag
     * name, optional spaces and a '[' or '}'. For "count", "a{count[2]}" and "{ count }" match,
     * but "\{count}" and "{counter}" do not.
     */
    static boolean containsTag(String text, String tag) {
        Pattern p = Pattern.compile("(^|[^\\\\])\\{ *" + tag + " *[\\[\\}]");
        return p.matcher(text).find();
    }


    /**
     * LinkedHashSet keeps the method's order, drops duplicate names, and skips entries whose
     * associated value is null.
     */
    private static Set<String> collectOptionValues(BatchRenameMethod<?> renameMethod) {
        List<OptionWithAssociatedValue<String>> possibleOptions = renameMethod.getAvailableProperties();
        Set<String> associatedStrings = new LinkedHashSet<String>();
        for (OptionWithAssociatedValue<String> option : possibleOptions) {
            if(option.getAssociatedValue() != null) {
                associatedStrings.add(option.getAssociatedValue());
            }
        }
        return associatedStrings;
    }

    /**
     * Entries without an associated value stay in the list but are marked disabled; the same list
     * is changed in place and returned.
     */
    private static List<OptionWithAssociatedValue<String>> disableNullOptions(List<OptionWithAssociatedValue<String>> availableProperties) {
        for (OptionWithAssociatedValue<String> availableProperty : availableProperties) {
            if(availableProperty.getAssociatedValue() == null) {
                availableProperty.setEnabled(false);
            }
        }
        return availableProperties;
    }

    /**
     * Single-combo dialog used by Add Property; its list must not be empty, since the first entry
     * is the default.
     */
    protected class ThingAdditionDialogOptions extends Options {
        protected final Options.ComboBoxOption<OptionWithAssociatedValue<String>> thingChooser;

        private ThingAdditionDialogOptions(List<OptionWithAssociatedValue<String>> thingsToChooseFrom) {
            thingChooser = addComboBoxOption("thingChooser", "Add Property:", thingsToChooseFrom, thingsToChooseFrom.get(0));
        }

        /**
         * Wraps the chosen value in braces; None gives an empty string, so inserting it leaves the
         * With text as it was.
         */
        public String getPropertyTag() {
            String value = thingChooser.getValue().getAssociatedValue();
            return value == null ? "" : "{" + value + "}";
        }
    }

    /**
     * Joins the parts as field1, sep1, field2, sep2, field3. A None field adds no tag, but the
     * separator after it is still added: fields A, None and C with separators "-" and "_" give
     * "{A}-_{C}".
     */
    private String buildBasicReplaceWith() {
        String replaceWithValue = "";

        //basic replacement
        String[] fieldOptionValues = new String[]{
                fieldOneOption.getValue().getAssociatedValue() != null ? fieldOneOption.getValue().getAssociatedValue() : "",
                fieldTwoOption.getValue().getAssociatedValue() != null ? fieldTwoOption.getValue().getAssociatedValue() : "",
                fieldThreeOption.getValue().getAssociatedValue() != null ? fieldThreeOption.getValue().getAssociatedValue() : ""
        };
        // Only two separators exist, one after each of the first two fields, which is why the loop
        // checks i < separators.length.
        String[] separators = new String[]{
                separatorOneOption.getValue() + "",
                separatorTwoOption.getValue() + ""
        };
        for (int i = 0; i < fieldOptionValues.length; i++) {
            if(fieldOptionValues[i].length() == 0) {
                replaceWithValue += "";
            } else {
                replaceWithValue += "{" + (fieldOptionValues[i]) + "}";
            }
            if(i < separators.length) {
                replaceWithValue += separators[i];
            }
        }
        return replaceWithValue;
    }

    /**
     * Performs some basic checks on the option values and then, if appropriate, performs a sample rename and displays
     * the results to the use to give them a preview.
     */
    public boolean areValuesGoodEnoughToContinue() {
        // The preview runs only when verifyOptionsAreValid returns null; otherwise the method
        // returns true without showing a preview.
        if(verifyOptionsAreValid() == null) {
            try {
                BatchRenameMethod<?> renameMethod = getRenameMethod();
                NameTemplate nameTemplate = getNameTransform();
                final List<String> oldNames = new ArrayList<String>();
                final List<String> newNames = new ArrayList<String>();
                try {
                    // Previews at most the first 20 items. An item whose name cannot be read shows
                    // the exception message in italics as its old name, with an empty new name.
                    for (int i = 0; i < Math.min(20, renameMethod.getItemCount()); i++) {
                        try {
                            List<String> results = renameMethod.getOldAndNewName(nameTemplate, i);
                            oldNames.add(results.get(0));
                            newNames.add(results.get(1));
                        } catch (BatchRenameMethod.CantGetNameException e) {
                            oldNames.add("<html><i>"+e.getMessage()+"</i></html>");
                            newNames.add("");
                        }
                    }
                } catch (ParsingFailedException e) {
                    // Only a RenameTransform parses a template, so its text is attached to the
                    // wrapped error; the Add and Remove closures do not parse.
                    if(nameTemplate instanceof RenameTransform) {
                        throw BatchRenameEngine.wrapParsingFailure(e, ((RenameTransform)nameTemplate).getReplaceWith());
                    } else {
                        throw new IllegalStateException("parsing replace with text shouldn't result in an error when there");
                    }
                }
                // The AtomicBoolean carries the dialog result out of the Runnable, which
                // invokeNowOrWait runs before confirmed is read.
                final AtomicBoolean confirmed = new AtomicBoolean();
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        confirmed.set(Dialogs.showOptionsDialog(new PreviewOptions(oldNames, newNames, usesDupTag()), "Confirm Batch Rename", false, null));
                    }
                });
                return confirmed.get();
            } catch (DocumentOperationException.Canceled canceled) {
                return false;
            } catch (DocumentOperationException e) {
                Dialogs.showMessageDialog(e.getMessage(), "Batch Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return true;
    }

    /**
     * Switches to the basic Add task with the given text; the position keeps whatever is currently
     * selected.
     */
    public void useAppendText(String text) {
        advancedOption.setValue(false);
        taskRadio.setValue(appendValue);
        appendTextOption.setValue(text);
    }

    /**
     * Checks for the exact text "{dup}", and only in advanced mode; the result controls the dup
     * note in the preview.
     */
    private boolean usesDupTag() {
        return advancedOption.getValue() && ((String)replaceWithTextOption.getValue()).contains("{dup}");
    }

    /**
     * Contents of the confirm dialog: the preview table and a label giving how many names are
     * shown, plus a dup warning when requested.
     */
    static class PreviewOptions extends Options {
        private PreviewTable previewTable;
        private int rowCount;
        private boolean showDupNote;

        public PreviewOptions(List<String> oldNames, List<String> newNames, boolean showDupNote) {
            this.previewTable = new PreviewTable(oldNames, newNames);
            this.rowCount = oldNames.size();
            this.showDupNote = showDupNote;
        }

        protected JPanel createPanel() {
            GPanel mainPanel = new GPanel(new BorderLayout());
            // The panel's preferred size follows the table's scroll pane, which is sized to fit
            // all preview rows.
            mainPanel.setPreferredSize(previewTable.getComponent().getPreferredSize());
            mainPanel.add(previewTable.getComponent(), BorderLayout.CENTER);
            String label = "<html>";
            if(showDupNote) {
                label += "<br/><b>Numbers shown below for the dup " +
                    "tag may differ during the final rename.</b><br/>" +
                    "<br/><b>Note that using {dup} can be very slow and memory intensive on large documents</b><br/><br/>";
            }
            // One row reads "Previewing the first name"; twenty rows read "Previewing the first 20
            // names".
            label += "<font color=\"gray\">Previewing the first " +
                    (rowCount == 1 ? "name" : rowCount + " names") +
                    "</font></html>";
            JLabel previewLabel = new JLabel(label);
            previewLabel.setBorder(new EmptyBorder(0, 10, 0, 0));
            mainPanel.add(previewLabel, BorderLayout.NORTH);
            return mainPanel;
        }
    }

    /**
     * Read-only two-column table over the given lists; they must be the same length, because row i
     * takes one entry from each.
     */
    static class PreviewTable {
        private JTable table;
        private JScrollPane scrollPane;

        public PreviewTable(final List<? extends CharSequence> oldNames, final List<? extends CharSequence> newNames) {
            if(oldNames.size() != newNames.size()) {
                throw new IllegalArgumentException("old names and new names must be same size");
            }
            // The viewport is asked for the table's full height plus the header and the horizontal
            // scroll bar, so all rows can show without a vertical scroll bar when there is room.
            table = new JTable(){
                public Dimension getPreferredScrollableViewportSize() {
                    return new Dimension(table.getPreferredSize().width, table.getPreferredSize().height + table.getTableHeader().getPreferredSize().height + scrollPane.getHorizontalScrollBar().getPreferredSize().height);
                }
            };

            TableUtilities.setUpTable(table);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            // Cells are read from the lists on each call; column 0 is the old name and column 1
            // the new name.
            AbstractTableModel model = new AbstractTableModel() {
                public int getRowCount() {
                    return oldNames.size();
                }

                public int getColumnCount() {
                    return 2;
                }

                @Override
                public String getColumnName(int column) {
                    return (column == 0) ? "Old name" : (column == 1) ? "New name" : "";
                }

                @Override
                public Class<?> getColumnClass(int columnIndex) {
                    return String.class;
                }

                public Object getValueAt(int rowIndex, int columnIndex) {
                    return (columnIndex == 0) ? oldNames.get(rowIndex) : (columnIndex == 1) ? newNames.get(rowIndex)
                            : "";
                }
            };

            table.setModel(model);
            table.getTableHeader().setReorderingAllowed(false);
            // Each of the two columns starts at a preferred width of 250.
            for (int i = 0; i < table.getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setPreferredWidth(250);
            }
                scrollPane = new JScrollPane(table);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            // A click that reaches the scroll pane itself, rather than a table row, clears the
            // table selection.
            scrollPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    table.clearSelection();
                }
            });
        }

        public JComponent getComponent() {
            return scrollPane;
        }
    }

    /**
     * Copies the template one character at a time and inserts propertyTag when the number of
     * characters read equals caretPosition. If the caret falls inside a brace pair, the tag goes
     * after the closing brace, so an existing tag is never split: caret 3 in "{$name}x" gives
     * "{$name}" + tag + "x". A caret past the end appends the tag.
     */
    private String insertAtCaret(String templateForReplaceWith, final String propertyTag, final int caretPosition) {
        ReaderParser<String> replaceParser = new ReaderParser<String>() {
            public String parse(CharReader reader) throws ParsingFailedException {
                int position = 0;
                boolean insideCurly = false;
                boolean done = false;
                StringBuilder resultBuilder = new StringBuilder();
                while (true) {
                    // Checked before each read, so caret 0 puts the tag in front of everything;
                    // insideCurly is cleared once the deferred tag has been written.
                    if (caretPosition == position || insideCurly) {
                        resultBuilder.append(propertyTag);
                        done = true;
                        insideCurly = false;
                    }
                    int nextChar = reader.read();
                    if (nextChar == -1) {//end of input
                        break;
                    }
                    position++;
                    if (nextChar == '{') {
                        resultBuilder.append((char) nextChar);
                        // Copies everything up to and including the matching '}', or to the end of
                        // input if no brace closes the tag.
                        while (true) {
                            if (caretPosition == position) {
                                insideCurly = true;
                            }
                            nextChar = reader.read();
                            if (nextChar == -1) {
                                break;
                            }
                            position++;
                            if (nextChar == '}') {
                                //curly end found. Finished.
                                resultBuilder.append((char) nextChar);
                                break;
                            }
                            resultBuilder.append((char) nextChar);
                        }
                    } else {
                        resultBuilder.append((char) nextChar);
                    }
                }
                // done stays false when the caret was never reached, e.g. caret 5 in "ab", and
                // then the tag is appended at the end.
                if(!done) {
                    resultBuilder.append(propertyTag);
                }
                return resultBuilder.toString();
            }
        };

        // The template is read through a StringCharReader; a ParsingFailedException makes this
        // method return null.
        try {
            String result = replaceParser.parse(new com.nordedex.utilities.parsing.implementations.StringCharReader(templateForReplaceWith));
            return result;
        } catch (ParsingFailedException e) {
            return null;
        }
    }
}
