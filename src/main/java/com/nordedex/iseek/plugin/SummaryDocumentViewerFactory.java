/*
 * Builds the viewer shown when summaries are selected, which offers to download the full
 * documents. setDownloadActions sets two actions that every viewer shares. createViewer works out
 * an icon, heading and subtitle from the selection, stores them in the factory's fields, and
 * registers one listener on both actions. Each property change on either action makes
 * updatePreview rebuild the buttons, body text and busy state from which actions are enabled.
 * Because this state lives on the factory, a later createViewer call changes what earlier viewers
 * show on their next update.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.types.DocumentClassUtilities;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

public class SummaryDocumentViewerFactory extends DocumentViewerFactory {

    /**
     * Set by createViewer and read by updatePreview; shared by every viewer this factory has
     * created.
     */
    private Icon icon;
    private String heading;   //the text next to the icon in the preview
    private String subtitle;  //the text underneath heading
    //e.g. subtitle = "Document Summary" and heading = "Picture.jpg"

    public String getName() {
        return "Download";
    }

    public String getDescription() {
        return "Download the full document that this summary represents";
    }

    public String getHelp() {
        return "The selected documents are only summaries of full documents. Before performing" +
                " further analysis you should download the full documents by clicking \"Download\". Once" +
                " download is complete, the full document will replace the summary.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    /**
     * Matches a selection of at least one summary, with any number of other documents alongside
     * it.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SummaryDocument.class, 1, Integer.MAX_VALUE),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(PluginDocument.class, 0, Integer.MAX_VALUE),
                })
        };
    }

    /**
     * The number of selected documents whose class is the bare PluginDocument type, recomputed on
     * each createViewer call; updatePreview uses it to choose its download wording.
     */
    private int pluginDocumentCount = 0;

    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        DocumentViewer viewer = null;



        // When neither action has been set, no viewer is built and null is returned.
        if(downloadAction != null || cancelDownloadsAction != null) {
            //count the summaries whose document type is not defined by any installed plugin
            //so the user can be informed
            pluginDocumentCount = 0;
            for(AnnotatedPluginDocument doc : docList) {
                // Every selected document is cast to AnnotatedDocumentImplementation, so any other
                // type would fail here.
                if(((AnnotatedDocumentImplementation)doc).getDocumentClass() == PluginDocument.class) {
                    pluginDocumentCount++;
                }
            }


            // Kept for describeUnavailability, which uses a generic message when this is null.
            sourceNotFoundReason = SummaryDocumentUtilities.getSourceNotFoundReason(Arrays.asList(docList));

            Class[] documentClasses = DocumentClassUtilities.getDocumentClasses(Arrays.asList(docList));
            //make a guess at the icon we should be displaying
            icon = DocumentTypeManager.getIconForDocuments(documentClasses);

            //decide upon a heading, which is drawn in a larger font next to the icon
            if(docList.length > 1) {
                heading = "Document Summaries";
            }
            else { //only one document selected so we'd better make it's name bigger
                heading = docList[0].getName();
            }


            //decide upon a subtitle, which is drawn in a smaller font underneath the heading
            if(documentClasses.length != 1) {
                //more than one document class, so use their shared name or say Mixed document
                subtitle = null;
                for(Class docClass : documentClasses) {
                    String humanReadableName = DocumentTypeManager.getName(docClass);
                    if(subtitle == null || (humanReadableName != null && humanReadableName.equals(subtitle))) {
                        subtitle = humanReadableName;
                    }
                    else {
                        subtitle = "Mixed document";
                        break;
                    }
                }
                if(subtitle != null) {
                    //make the name plural
                    if(subtitle.endsWith("y")) {
                        subtitle = subtitle.substring(0, subtitle.length()-1)+"ie";
                    }
                    subtitle = subtitle+"s";
                }
            }
            else { //left with just 1 doc class
                subtitle = DocumentTypeManager.getName(documentClasses[0]);
            }
            // A null or empty name, or an empty class list, ends up as the generic label.
            if(subtitle == null || subtitle.equals("")) {
                subtitle = "Document Summary";
            }



            // Wider and taller than the placeholder preview, to fit the body text and two buttons;
            // the height differs on macOS.
            final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, heading, subtitle, "", null, null, 530,
                    SystemUtilities.isMac() ? 170 : 185);

            // Captured for each viewer, so its text keeps the count of its own selection even
            // after later createViewer calls.
            final int count = docList.length;
            final PropertyChangeListener listener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    updatePreview(count, preview);
                }
            };

            // Enabling or disabling either action refreshes this preview.
            downloadAction.addPropertyChangeListener(listener);
            cancelDownloadsAction.addPropertyChangeListener(listener);

            // Called once before any action changes, so the preview has buttons and text from the
            // start.
            updatePreview(count, preview);
            viewer = new DocumentViewer() {
                @Override
                public JComponent getComponent() {
                    return preview;
                }

                @Override
                public NoLongerViewedListener getNoLongerViewedListener() {
                    return new NoLongerViewedListener() {
                        @Override
                        public void noLongerViewed(boolean isTemporaryClose) {
                            // A temporary close keeps the listeners so a reopened viewer still
                            // updates; a final close detaches them so the actions stop updating
                            // this preview.
                            if(!isTemporaryClose && downloadAction != null && cancelDownloadsAction != null) {
                                downloadAction.removePropertyChangeListener(listener);
                                cancelDownloadsAction.removePropertyChangeListener(listener);
                            }
                        }
                    };
                }
            };
        }


        return viewer;
    }

    /**
     * Set by createViewer from the whole selection and read by describeUnavailability when no
     * download is possible.
     */
    private SummaryDocumentUtilities.SourceNotFoundReason sourceNotFoundReason = null;



    /**
     * Wording for when the download action is disabled, singular or plural by count.
     * DifferentSourceServices with one document throws, and so does any reason the switch does not
     * list.
     */
    private String describeUnavailability(int count) {
        String result = "";
        if(sourceNotFoundReason == null) {
            if (count > 1) {
                result = "These documents cannot be downloaded. The full documents may not be available.";
            }
            else {
                result = "This document cannot be downloaded. The full document may not be available.";
            }
        }
        else {
            switch (sourceNotFoundReason) {
                case DifferentSourceServices:
                    if (count > 1) {
                        result = "These documents come from different sources, select documents from the same source to download.";
                    }
                    else {
                        throw new RuntimeException("one document cannot come from different sources");
                    }
                    break;
                case NoSourceService:
                    if (count > 1) {
                        result = "These documents cannot be downloaded because they were saved in an older version of " + Program.name();
                    }
                    else {
                        result = "This document cannot be downloaded because it was saved in an older version of " + Program.name();
                    }
                    break;
                case SourceServiceNotAvailable:
                    if (count > 1) {
                        result = "These documents cannot be downloaded currently because the source is not available";
                    }
                    else {
                        result = "This document cannot be downloaded currently because the source is not available";
                    }
                    break;
                default:
                    throw new RuntimeException("Unkown fail reason");
            }
        }
        return result;
    }

    private void updatePreview(int count, SpecialDocumentPreview preview) {
        if(preview == null) {
            throw new RuntimeException("preview summary must not be null");
        }

        AbstractAction browse = null;
        // The cancel button goes into the second slot of setActions. Both buttons call the shared
        // actions with a null event.
        if(cancelDownloadsAction != null && cancelDownloadsAction.isEnabled()) {
            browse = new AbstractAction("Cancel Downloads") {
                public void actionPerformed(ActionEvent e) {
                    cancelDownloadsAction.actionPerformed(null);
                }
            };
        }
        AbstractAction download = null;
        if(downloadAction != null && downloadAction.isEnabled()) {
            download = new AbstractAction("Download") {
                public void actionPerformed(ActionEvent e) {
                    downloadAction.actionPerformed(null);
                }
            };
        }

        preview.setActions(download, browse);

        String bodyText;
        // There are four cases. With both buttons, other documents are downloading and this one
        // can still be fetched. With only cancel, a download is in progress. With neither, the
        // unavailability reason is shown. With only download, the text depends on
        // pluginDocumentCount: with count 3, a value of 3 says none can be downloaded and 1 says
        // some cannot.
        if(browse != null) {    //actually downloading something
            if(download != null) {  //actually downloading other things (so there is another button)

                bodyText = "Download is in progress for " + (count > 1 ? "other" : "another") + " document" +
                        (count > 1 ? "s" : "") + ", click \"Download\" to get this full document";
            }
            else {  //download only in progress
                bodyText = "Full document" + (count > 1 ? "s are" : " is ") + " being downloaded";
            }
        }
        else {  //not downloading anything
            if(download == null) {
                bodyText = describeUnavailability(count);
            }
            else {
                if(count == 1) {
                    if(pluginDocumentCount == 0) {
                        bodyText = "This is only a summary, click \"Download\" to get the full document";
                    }
                    else {
                        bodyText = "This is only a summary.  This document cannot be downloaded because you do not have " +
                                "the Geneious plugin that defines this document type.";
                    }
                }
                else {
                    if(pluginDocumentCount == 0) {
                        bodyText = "These are only summaries, click \"Download\" to get the full documents";
                    }
                    else if(pluginDocumentCount == count) {
                        bodyText = "These are only summaries.  These documents cannot be downloaded because you do not have " +
                                "the Geneious plugin that defines their document type.";
                    }
                    else {
                        bodyText = "These are only summaries.  Some of these documents cannot be downloaded because you do not have " +
                                "the Geneious plugin that defines their document type.";
                    }
                }
            }
        }

        preview.setValues(icon, heading, subtitle, bodyText);
        // The preview shows as busy exactly when the cancel action is enabled.
        preview.setBusy(browse != null);
    }


    /**
     * Static, so every factory and every viewer share the same pair; setDownloadActions replaces
     * both at once.
     */
    private static Action downloadAction = null;
    private static Action cancelDownloadsAction = null;

    public static void setDownloadActions(Action download, Action cancel) {
        downloadAction = download;
        cancelDownloadsAction = cancel;
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
