package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A wrapper for {@link Options} that allows the Emboss plugin to have its own consistent look on
 * its DocumentOperation dialogs.
 *
 */
public class BaseEmbossOptions extends Options {
    /**
     * Name passed to the EMBOSS helpers; it sets the link text, the citation and the default
     * executable file name.
     */
    private String applicationName;
    private boolean includeCitationText;
    /**
     * Option keys that EmbossUtilities.findExecutable reads back, so renaming either one changes
     * which stored value is looked up.
     */
    static final String USE_CUSTOM_EMBOSS = "useCustomEmbossLocation";
    static final String USER_EMBOSS_APPLICATION_PATH = "usersEmbossApplicationPath";

    /**
     * Creates a new BaseEmbossOptions with default settings
     * @param clazz Class used by the super class to get certain things using reflection (such as resources)
     * @param applicationName The name of the Emboss application (see {@link #getApplicationLink()})
     */
    public BaseEmbossOptions(Class clazz, String applicationName) {
        // Defaults: the executable location options are added and the citation is shown.
        this(clazz, applicationName, true, true);
    }

    /**
     * Creates a new BaseEmbossOptions
     * @param clazz Class used by the super class to get certain things using reflection (such as resources)
     * @param applicationName The name of the Emboss application (see {@link #getApplicationLink()})
     * @param addLocationOptions See {@link #addEmbossLocationOptions()}.
     * @param includeCitationText Whether to show the citation text which is shown by default at the bottom of the dialog
     */
    public BaseEmbossOptions(Class clazz, String applicationName, boolean addLocationOptions, boolean includeCitationText) {
        super(clazz);
        this.applicationName = applicationName;
        this.includeCitationText = includeCitationText;
        if(addLocationOptions) {
            // Without these options findExecutable sees a null value for USE_CUSTOM_EMBOSS and
            // falls back to the bundled executable.
            addEmbossLocationOptions();
        }
    }

    @Override
    protected final JPanel createPanel() {
        JPanel inputsPanel = createBasicInputsPanel();
        // With nothing to show underneath, the inputs panel is returned unwrapped so no empty
        // strip is added.
        if(!includeCitationText && !hasHelpButton()) {
            return inputsPanel;
        }
        JPanel outerPanel = new JPanel(new BorderLayout());
        outerPanel.add(inputsPanel, BorderLayout.CENTER);
        JPanel bottomPanel = new JPanel(new FlowLayout());
        if(includeCitationText) {
            JComponent citationText = EmbossUtilities.getCitationText(applicationName);
            bottomPanel.add(citationText);
        }
        if(hasHelpButton()) {
            bottomPanel.add(new JButton(new AbstractAction("", IconUtilities.getIcons("help16.png").getIcon16()) {
                public void actionPerformed(ActionEvent e) {
                    showExtraHelpDialog();
                }
            }));
        }
        outerPanel.add(bottomPanel, BorderLayout.SOUTH);
        return outerPanel;
    }

    /**
     * Creates the panel showing the input widgets. By default calls {@link com.nordedex.geneious.publicapi.plugin.Options#createPanel()}.
     * Subclasses can override this to add extra panels, such as on the bottom of the dialog window.
     * @return The panel to display
     */
    protected JPanel createBasicInputsPanel() {
        return super.createPanel();
    }

    /**
     * @return An HTML snippet which contains an anchor ("&lt;a&gt;") tag that points to the online EMBOSS
     * documentation. The description of the HTML should be the name of the application.
     */
    public String getApplicationLink(){
        return EmbossUtilities.getApplicationLinkHtml(applicationName);
    }

    /**
     * Used by {@link #createPanel()} to determine if the help icon button needs to be displayed.
     * If this is set to true, then {@link #showExtraHelpDialog()} must be overriden to handle
     * the button being clicked.
     *
     * @return whether the help button should be displayed
     */
    boolean hasHelpButton() {
        // Package-private, so only subclasses in this package can turn the help button on.
        return false;
    }

    /**
     * Allows subclasses to show extra help. By default throws an IllegalStateException; if you override
     * {@link #hasHelpButton()} to return true you must override this method.
     */
    void showExtraHelpDialog(){
        throw new IllegalStateException("showExtraHelp() must be overriden if hasHelpButton() returns true");
    }

    /**
     * Adds options to allow the user to specify the exact location of an emboss executable on their machine.
     *
     * The added options will be called {@link #USE_CUSTOM_EMBOSS} and {@link #USER_EMBOSS_APPLICATION_PATH}.
     */
    private void addEmbossLocationOptions() {
        // The checkbox and the file chooser share one row; endAlignHorizontally below closes it.
        beginAlignHorizontally("", false);

        BooleanOption useCustomEmboss = addBooleanOption(USE_CUSTOM_EMBOSS, "Use your own executable:", false);
        useCustomEmboss.setAdvanced(true);

        // The default file name gets ".exe" only on Windows, the same suffix findExecutable adds
        // for bundled executables.
        Option customEmbossLocation = (Option) addExecutableFileSelectionOption(
                USER_EMBOSS_APPLICATION_PATH, "", applicationName + (EmbossUtilities.getPlatform().equals(EmbossUtilities.Platform.Windows) ? ".exe" : ""));
        customEmbossLocation.setAdvanced(true);

        // The path chooser is made dependent on the checkbox being true.
        useCustomEmboss.addDependent(customEmbossLocation, true);
        endAlignHorizontally();
    }
}
