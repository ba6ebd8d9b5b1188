package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.EmailUtilities;
import com.nordedex.utilities.HangWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.MessagingException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Provides functionality to send user feedback / bug reports to the Geneious developers
 */
public class SendFeedbackOperation extends DocumentOperation {

    /**
     * Used as the fallback folder for the saved zip when there is no Desktop folder. It also
     * decides how the failure message words the save location.
     */
    private File pluginFile;

    public SendFeedbackOperation(File pluginFile) {
        this.pluginFile = pluginFile;
    }

    /**
     * The label to display on the main toolbar and in menus
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Send Feedback / Report Bug", "Send feedback or report a bug to the " + Program.name() +"  developers.", null, GeneiousActionOptions.Category.None).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help);
    }

    /**
     * @return html content to display in the help panel when the plugin is selected
     */
    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Allows anywhere from zero documents upward, so feedback can be sent with nothing
        // selected.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new SendFeedbackOptions(annotatedDocuments);
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return "SendFeedback";
    }

    /**
     * Builds the body, gathers the attachments and emails them. If sending throws
     * MessagingException, everything is zipped to disk and the user is told where. It always
     * returns an empty list because no documents are generated.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        SendFeedbackOptions sendOptions = (SendFeedbackOptions)options;

         // The progress is split in two halves: the first for gathering attachments, the second
         // for sending.
         CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[] {.5, .5});
        progress.beginSubtask();
        StringBuilder emailBody = new StringBuilder();

        emailBody.append(getSystemInfo());

        emailBody.append(sendOptions.getMessageBody()).append("\n");

        List<File> attachments = sendOptions.getAttachedFiles(progress);

        // If the temp file can't be written, the text is appended to emailBody instead, so the
        // details still reach the email.
        addTextAttachment("RunningThreadsAndSystemProperties", getThreadsAndPropertiesText(), emailBody, attachments);

        List<String> pluginsWithVersions = CommonUtilities.getUninstallablePluginsWithVersionNumbers();
        if(!pluginsWithVersions.isEmpty()) {
            addTextAttachment("InstalledPlugins", StringUtilities.join("\n", pluginsWithVersions), emailBody, attachments);
        }

        try {
            progress.beginSubtask("Sending...");
            String email = sendOptions.getEmail();
            // Use the feedback address as sender if the user hasn't provided one
            EmailUtilities.emailNordedex("feedback@support.example", "feedback@support.example", email == null ? "feedback@support.example" : email, sendOptions.getSubjectForEmail(), emailBody.toString(), attachments);
            progress.setComplete();
            if(Geneious.isClient()) {
                Dialogs.showMessageDialog("Feedback successfully sent.\n\nThank you, your input is greatly appreciated.", "Feedback Sent", null, Dialogs.DialogIcon.NO_ICON);
            }
            // Only reached after a successful send. After a failure, the subject, message and
            // attachment choices are kept for another try.
            sendOptions.forgetReport();

        } catch (MessagingException e) {
            File saveFolder = getSaveFolder();

            // A null path means the zip could not be written, so the original send error is
            // reported instead.
            String emailZipPath = saveToZip(emailBody, attachments, saveFolder);

            if(emailZipPath == null) {
                throw new DocumentOperationException("Failed to send feedback: " + e.getMessage());
            }
            else {
                // A zip in the plugin folder is shown by its full path. Otherwise only the file
                // name is shown, e.g. ".../Desktop/email2.zip" becomes "email2.zip on your
                // Desktop".
                String outputFolder = saveFolder.equals(pluginFile) ? emailZipPath :
                        (emailZipPath.substring(emailZipPath.lastIndexOf(File.separatorChar) + 1) + " on your Desktop");
                Dialogs.showMessageDialog("Failed to send feedback.  The contents of your message have been saved to " + outputFolder + ".  Please attach this to an email and send it to feedback@support.example");
            }
        }

        return Collections.emptyList();
    }

    /**
     * @return the folder to save the email zip to.  Defaults to the plugin folder and tries to save to the user's desktop.
     */
    private File getSaveFolder() {
        // Starts with the plugin location. It is replaced by user.home/Desktop only when that
        // exists and is a directory.
        File saveFolder = pluginFile;
        String homeBaseFileName = System.getProperty("user.home");
        if(homeBaseFileName != null) {
            File desktop = new File(homeBaseFileName + File.separator + "Desktop");
            if(desktop.exists() && desktop.isDirectory()) saveFolder = desktop;
        }
        return saveFolder;
    }

    /**
     * @param emailBodyForZipFile A StringBuilder containing the body to save in the zipped file.
     * @param attachments A list of files to add to the zip
     * @param saveFolder The folder to save the zip in
     * @return The path of the saved zip file, or null if saving failed
     */
    private String saveToZip(StringBuilder emailBodyForZipFile, List<File> attachments, File saveFolder) {
        boolean success = true;
        saveFolder.mkdirs();
        // Picks the first free name: email.zip, then email2.zip, email3.zip and so on.
        int i = 2;
        String emailZipFileBaseName = "email";
        File emailZipFileName = new File(saveFolder, emailZipFileBaseName + ".zip");
        while(emailZipFileName.exists()) {
            emailZipFileName = new File(saveFolder, emailZipFileBaseName + (i++) + ".zip");
        }
        try {
            ZipOutputStream zoOut = new ZipOutputStream(new FileOutputStream(emailZipFileName));
            // With a null builder a write failure throws, and the zip counts as failed. This also
            // adds the message file to the caller's attachments list.
            addTextAttachment("message", emailBodyForZipFile.toString(), null, attachments);
            byte[] buffer = new byte[1024];
            for(File attachment : attachments) {
                // Entries are named by file name only. A repeated name makes ZipOutputStream
                // throw, which counts as a failed save.
                zoOut.putNextEntry(new ZipEntry(attachment.getName()));
                FileInputStream in = new FileInputStream(attachment);
                int len;
                // Copies in chunks of up to 1024 bytes until read reports end of stream.
                while ((len = in.read(buffer)) > 0) {
                    zoOut.write(buffer, 0, len);
                }
                in.close();
                zoOut.closeEntry();
            }
            zoOut.close();
        } catch (IOException e) {
            success = false;
        } catch (DocumentOperationException e) {
            success = false;
        }
        return success ? emailZipFileName.getAbsolutePath() : null;
    }

    /**
     * Adds text to a file for attachments
     *
     * @param fileName Name of the attachment (.txt will be added on to the end)
     * @param text Text to add to the attachment
     * @param failbackBuilder If we can't write the attachment to a file, we append text to this builder
     * @param attachments Add the created attachment to this list
     * @throws DocumentOperationException If the file can't be written and no failbackBuilder is given
     */
    private void addTextAttachment(String fileName, String text, StringBuilder failbackBuilder, List<File> attachments) throws DocumentOperationException {
        try {
            File attachment = File.createTempFile(fileName, ".txt");
            // The file stays available for sending and zipping, and is removed when the JVM exits.
            attachment.deleteOnExit();
            FileWriter writer = new FileWriter(attachment);
            writer.write(text);
            writer.close();
            attachments.add(attachment);
        }
        catch (IOException e) {
            if(failbackBuilder == null) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            else {
                failbackBuilder.append("Failed to write ").append(fileName).append(" to temp file so it is included below.\n\n");
                failbackBuilder.append(text);
            }
        }
    }

    private String getThreadsAndPropertiesText() {
        return "Running Threads:\n" +
                HangWatcher.getAllThreadStackTraces() + "\n\n" +
                "System Properties:\n" +
                System.getProperties().toString() + "\n";
    }

    private String getSystemInfo() {
        // sun.arch.data.model may be absent on some JVMs, in which case "?" is shown.
        String systemInfo = System.getProperty("os.name") + " Java " + System.getProperty("java.version") + " (" + System.getProperty("sun.arch.data.model", "?") + " bit)";
        return "Sent by: " + Program.nameAndVersion() + " running on " + systemInfo + " on " + new Date().toString() + "\n\n";
    }
}
