/*
 * Holds the feedback form's fields and builds its dialog: name, email, subject and message text,
 * three attachment checkboxes and a file chooser. SendFeedbackOperation reads it after the dialog,
 * calling getMessageBody, getEmail, getSubjectForEmail and getAttachedFiles to build the mail.
 * Once sending succeeds it calls forgetReport. verifyOptionsAreValid rejects a malformed email, an
 * empty message, or a ticked file box with no files chosen. createPanel lays the fields out by
 * hand in three stacked regions.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SendFeedbackOptions extends Options {
    StringOption nameOption;
    StringOption emailOption;
    StringOption subjectOption;
    MultipleLineStringOption messageBodyOption;
    BooleanOption attachScreenOption;
    BooleanOption attachSelectedDocuments;
    BooleanOption attachFiles;
    MultipleFileSelectionOption fileSelectionOption;

    /**
     * The documents selected when the operation was invoked; they are exported only when the
     * attach-documents box is ticked.
     */
    private AnnotatedPluginDocument[] documents;

    public SendFeedbackOptions(AnnotatedPluginDocument[] documents) {
        super(SendFeedbackOptions.class);

        this.documents = documents;

        nameOption = addStringOption("name", "Name:", "");
        emailOption = addStringOption("email", "Email:", "");
        subjectOption = addStringOption("subject", "Subject:", "");
        messageBodyOption = addMultipleLineStringOption("messageBody", "Description / Comments", "", 10, true);

        attachScreenOption = addBooleanOption("attachScreenshot", "Attach a snapshot of my screen", false);

        attachSelectedDocuments = addBooleanOption("attachDocuments", "Attach the documents currently selected in " + Program.name(), false);
        attachSelectedDocuments.setDisabledValue(false);
        // With no selected documents the box is disabled, and its disabled value was set to false
        // just above.
        if(documents.length == 0) {
            attachSelectedDocuments.setEnabled(false);
        }
        attachFiles = addBooleanOption("attachFiles", "Attach file(s)", false);
        fileSelectionOption = (MultipleFileSelectionOption)addCustomOption(new MultipleFileSelectionOption("filesToAttach", "Choose"));
        // Makes the file chooser depend on the Attach file(s) box being ticked.
        attachFiles.addDependent(fileSelectionOption, true);
    }

    /**
     * Header lines appear only for non-empty fields, but the message text is always added. For
     * example, name "A", empty email, subject "Crash" and text "x" give "Name: A\nSubject:
     * Crash\nx\n\n".
     */
    String getMessageBody() {
        StringBuilder builder = new StringBuilder();
        String name = nameOption.getValue();
        if(name.length() > 0) {
            builder.append("Name: ").append(name).append("\n");
        }
        String email = emailOption.getValue();
        if(email.length() > 0) {
            builder.append("Email: ").append(email).append("\n");
        }
        String subject = subjectOption.getValue();
        if(subject.length() > 0) {
            builder.append("Subject: ").append(subject).append("\n");
        }
        builder.append(messageBodyOption.getValue()).append("\n\n");
        return builder.toString();
    }

    /**
     * Send is listed first. Cancel calls savePreferences before returning true, so the typed
     * fields are stored even when nothing is sent. Send does no extra work here.
     */
    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
            public boolean performed(GDialog dialog) {
                savePreferences();
                return true;
            }
        };

        Dialogs.DialogAction sendAction = new Dialogs.DialogAction("Send") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        return new Dialogs.DialogOptions(new Dialogs.DialogAction[]{sendAction, cancelAction}, "Send Feedback / Report Bug");
    }

    public List<File> getAttachedFiles(ProgressListener progressListener) throws DocumentOperationException {
        BooleanOption[] booleanOptions = new BooleanOption[] {attachFiles, attachSelectedDocuments, attachScreenOption};
        // The progress is split evenly over the ticked boxes. With the screenshot and file boxes
        // ticked there are two subtasks, each worth half.
        int numberOfAttachments = 0;
        for(BooleanOption option : booleanOptions) {
            if(option.getValue()) {
                numberOfAttachments++;
            }
        }
        if(numberOfAttachments == 0) {
            // The list is a new mutable one even when empty, because the caller appends its own
            // text attachments to whatever list comes back.
            return new ArrayList<File>(0);
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, numberOfAttachments);
        List<File> attachments = new ArrayList<File>();

        // Attachments are gathered in a fixed order: screenshots, then the exported documents,
        // then the user's files.
        if(attachScreenOption.getValue()) {
            // Short pause before capturing the screen
            ThreadUtilities.sleep(250);
            progress.beginSubtask();
            attachments.addAll(getScreenshots());
        }
        if(attachSelectedDocuments.getValue()) {
            progress.beginSubtask("Gathering selected documents");
            attachments.add(getExportedSelectedDocuments());
        }
        if(attachFiles.getValue()) {
            progress.beginSubtask("Gathering selected files");
            attachments.addAll(fileSelectionOption.getSelectedFiles());
        }
        return attachments;
    }

    /**
     * Writes every selected document into one temporary zip, which is removed when the JVM exits.
     * An IOException is rethrown as a DocumentOperationException carrying its message.
     */
    private File getExportedSelectedDocuments() throws DocumentOperationException {
        try {
            File toAttach = File.createTempFile("SelectedDocuments", ".geneious.zip");
            toAttach.deleteOnExit();
            PluginUtilities.exportDocumentsInGeneiousFormat(toAttach, true, documents);

            return toAttach;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to export selected documents: " + e.getMessage());
        }
    }

    /**
     * @return The screenshot files to be attached to the email
     * @throws DocumentOperationException If we fail to get the screenshot that is required or failed to write to a temp file
     */
    private List<File> getScreenshots() throws DocumentOperationException {
        // One PNG is made per screen device. A failure on any screen abandons the whole list, and
        // the exception message says whether capture or writing failed.
        try {
            List<File> toAttach = new ArrayList<File>();
            GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            for(GraphicsDevice screen : screens) {
                toAttach.add(createScreenshotForBounds(screen));
            }
            return toAttach;
        } catch (AWTException e) {
            throw new DocumentOperationException("Failed to get screenshot: " + e.getMessage());
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to write screenshot to temp file: " + e.getMessage());
        }
    }

    private File createScreenshotForBounds(GraphicsDevice screen) throws IOException, AWTException {
        File screenShot = File.createTempFile("Screenshot", ".png");
        screenShot.deleteOnExit();
        Rectangle bounds = screen.getDefaultConfiguration().getBounds();
        // On macOS the capture rectangle keeps the screen's width and height but starts at origin
        // 0,0.
        if(SystemUtilities.isMac()) {
            bounds = new Rectangle(0, 0, bounds.width, bounds.height);
        }
        // The Robot is created for this screen, so the capture is taken on that device.
        BufferedImage screenshot = new Robot(screen).createScreenCapture(bounds);
        ImageIO.write(screenshot, "png", screenShot);

        return screenShot;
    }
    /**
     * An empty field gives null, which the operation replaces with a fallback sender. The raw text
     * is returned, not the trimmed form that validation checks.
     */
    public String getEmail() {
        String email = emailOption.getValue();
        if(email.length() > 0) {
            return email;
        } else {
            return null;
        }
    }

    /**
     * An empty subject falls back to the dialog's title text.
     */
    public String getSubjectForEmail() {
        if (subjectOption.getValue().length() == 0) {
            return "Send Feedback / Report Bug";
        }
        return subjectOption.getValue();
    }

    /**
     * The user fields go north, the subject and message go in the centre so they take spare space,
     * and the attachment options go south.
     */
    @Override
    protected JPanel createPanel() {
        JPanel wholePanel = new JPanel(new BorderLayout());
        addOptionalUserInfoFields(wholePanel);
        addMessageFields(wholePanel);
        addAttachmentOptions(wholePanel);
        return wholePanel;
    }

    /**
     * The screenshot and documents boxes take rows 0 and 1 across both columns. Row 2 puts the
     * Attach file(s) box in column 0, next to the chooser in column 1, which takes all remaining
     * rows so its file list can grow downward.
     */
    private void addAttachmentOptions(JPanel panel) {
        JPanel attachmentOptionsPanel = new JPanel(new GridBagLayout());

        panel.add(attachmentOptionsPanel, BorderLayout.SOUTH);

        GridBagConstraints allCS = new GridBagConstraints();
        allCS.anchor = GridBagConstraints.LINE_START;
        allCS.gridwidth = 2;
        attachmentOptionsPanel.add(attachScreenOption.getComponent(), allCS);
        allCS.gridy = 1;
        attachmentOptionsPanel.add(attachSelectedDocuments.getComponent(), allCS);
        allCS.gridy = 2;
        allCS.gridwidth = 1;
        allCS.anchor = GridBagConstraints.NORTH;
        attachmentOptionsPanel.add(attachFiles.getComponent(), allCS);
        allCS.gridx = 1;
        allCS.gridheight = GridBagConstraints.REMAINDER;
        allCS.anchor = GridBagConstraints.WEST;
        attachmentOptionsPanel.add(fileSelectionOption.getComponent(), allCS);
    }

    /**
     * Row 0 holds the subject label and field, row 1 the description label, and row 2 the message
     * box. The message box spans three columns and is the only cell with weight 1, so it takes all
     * spare width and height.
     */
    private void addMessageFields(JPanel panel) {
        JPanel messagePanel = new JPanel(new GridBagLayout());
        panel.add(messagePanel, BorderLayout.CENTER);
        GridBagConstraints allCS = new GridBagConstraints();
        allCS.anchor = GridBagConstraints.LINE_START;
        allCS.fill = GridBagConstraints.BOTH;
        allCS.insets = new Insets(2, 0, 2, 0);
        messagePanel.add(new JLabel(subjectOption.getLabel() + " "), allCS);
        allCS.gridx = 1;
        allCS.gridwidth = 2;
        messagePanel.add(subjectOption.getComponent(), allCS);

        allCS.gridx = 0;
        allCS.gridy = 1;
        messagePanel.add(new JLabel("Description / Comments:"), allCS);

        allCS.weightx = 1;
        allCS.weighty = 1;
        allCS.gridy = 2;
        allCS.gridwidth = 3;
        messagePanel.add(messageBodyOption.getComponent(), allCS);
        messagePanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
    }

    /**
     * Each row has a right-aligned label, a field that takes the spare width, and an "(Optional)"
     * note in column 2. The weight is reset to 0 before each note so that only the fields stretch.
     */
    private void addOptionalUserInfoFields(JPanel panel) {
        JPanel optionalUserInfoFields = new JPanel(new GridBagLayout());
        panel.add(optionalUserInfoFields, BorderLayout.NORTH);
        GridBagConstraints allCS = new GridBagConstraints();
        allCS.fill = GridBagConstraints.HORIZONTAL;
        allCS.insets = new Insets(2, 0, 2, 0);

        allCS.anchor = GridBagConstraints.LINE_END;
        optionalUserInfoFields.add(new JLabel(nameOption.getLabel() + " "), allCS);
        allCS.anchor = GridBagConstraints.LINE_START;
        allCS.gridx = 1;
        allCS.weightx = 1;
        optionalUserInfoFields.add(nameOption.getComponent(), allCS);
        allCS.weightx = 0;
        allCS.gridx = 2;
        optionalUserInfoFields.add(new JLabel(" (Optional)"), allCS);
        allCS.gridx = 0;
        allCS.gridy = 1;
        allCS.anchor = GridBagConstraints.LINE_END;
        optionalUserInfoFields.add(new JLabel(emailOption.getLabel() + " "), allCS);
        allCS.weightx = 1;
        allCS.gridx = 1;
        allCS.anchor = GridBagConstraints.LINE_START;
        optionalUserInfoFields.add(emailOption.getComponent(), allCS);
        allCS.weightx = 0;
        allCS.gridx = 2;
        optionalUserInfoFields.add(new JLabel(" (Optional)"), allCS);
        optionalUserInfoFields.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    }

    @Override
    public String verifyOptionsAreValid() {
        String email = emailOption.getValue().trim();
        if(email.length() > 0) {
            if(!email.contains("@") || !email.contains(".")) {
                return "Please enter a valid email address";
            }
        }
        String messageBody = messageBodyOption.getValue();
        if(messageBody.length() == 0) {
            return "Please enter your bug description or feedback comments";
        }
        if(attachFiles.getValue() && fileSelectionOption.getSelectedFiles().size() == 0) {
            return "You have chosen to attach additional files but have not chosen any.  Please uncheck \"Attach file(s)\" or use the \"Choose\" button to select some files.";
        }
        return super.verifyOptionsAreValid();
    }

    /**
     * Resets only the report itself (subject, message and the three checkboxes) and saves. The
     * name, email and chosen files keep their values for the next report.
     */
    public void forgetReport() {
        subjectOption.restoreDefault();
        messageBodyOption.restoreDefault();
        attachScreenOption.restoreDefault();
        attachSelectedDocuments.restoreDefault();
        attachFiles.restoreDefault();
        savePreferences();
    }
}
