/*
 * Builds a white Swing panel for one history entry from its list of fields. The constructor
 * indexes the fields by code, then removes each field it renders: date and user for the title
 * banner, then description, referenced documents, stored options and operation id. It then drops
 * the hidden codes and shows whatever remains as name: value labels. The inline flag switches
 * between plain text with embedded options panels and HTML hyperlinks with a Show Options button.
 * In both modes getOptions rebuilds an operation's options from the stored XML, and
 * getFormattedDate turns a millisecond timestamp into the title's date text.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryConstants;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DocumentOpeningHyperlinkListener;
import com.nordedex.utilities.OptionsUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Displays a single history entry: a title line with the date and user,
 * the referenced documents, the operation's options and any remaining fields.
 */
public class DocumentHistoryEntryPanel extends JPanel {

    /**
     * Bold font for the title banner; PLAIN_FONT is used for the description, the documents label
     * and the leftover field labels.
     */
    private static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 12);
    private static final Font PLAIN_FONT = new Font("SansSerif", Font.PLAIN, 12);

    /**
     * showOptions decides whether stored option values are offered at all. inline chooses the
     * rendering: true gives plain text with the options panels embedded directly, false gives HTML
     * links and a button that opens the options in a dialog.
     */
    public DocumentHistoryEntryPanel(List<DocumentHistoryEntryField> fields, final boolean showOptions, final boolean inline) {
        // Keyed by field code, so if two fields share a code the later one replaces the earlier
        // and only it is shown. Each section below removes the field it renders, which keeps that
        // field out of the leftover labels at the end.
        Map<String, DocumentHistoryEntryField> fieldsMap = new HashMap<String, DocumentHistoryEntryField>();
        for(DocumentHistoryEntryField f : fields) {
            fieldsMap.put(f.getFieldCode(), f);
        }

        setLayout(new BorderLayout());
        setBackground(Color.white);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBackground(Color.white);
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.setBorder(new EmptyBorder(10, 10, 0, 0));

        DocumentHistoryEntryField dateField = fieldsMap.remove("com.nordedex.date");
        StringBuilder title = new StringBuilder();
        if(dateField != null) {
            // The title starts with the date field's own name followed by the formatted timestamp;
            // with no date field the title starts empty.
            title.append(dateField.getFieldName()).append(" ").append(getFormattedDate(dateField.getFieldValue()));
        }

        DocumentHistoryEntryField userField = fieldsMap.remove("com.nordedex.user");
        // A user value that is blank after trimming adds nothing, so the title never ends in a
        // dangling " by ".
        if(userField != null && userField.getFieldValue().trim().length() > 0) {
            title.append(" by ").append(userField.getFieldValue());
        }
        final JLabel label = new JLabel(title.toString());
        label.setFont(TITLE_FONT);
        // The label is never added to a container, so its size is set by hand here and reused as
        // the banner's fixed preferred size and as the start of the rule line.
        final Dimension preferredSize = label.getPreferredSize();
        label.setSize(preferredSize);
        JPanel bannerPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                                     
                // Paints the detached label at the banner's origin, on top of the background just
                // painted.
                label.paint(g);

                Color start= new Color(50, 84, 128);
                // Same colour with alpha 0, so the gradient fades the rule from solid blue at the
                // left to transparent at the right edge.
                Color end = new Color(start.getRed(), start.getGreen(), start.getBlue(), 0);
                ((Graphics2D)g).setPaint(new GradientPaint(10, getHeight()/2, start, getWidth(), getHeight()/2, end));
                // Horizontal rule at mid-height, starting 10 pixels past the title text; e.g. a
                // 150-pixel title in a 600-pixel banner draws from x 160 to 600.
                g.drawLine(preferredSize.width + 10, getHeight()/2, getWidth(), getHeight()/2);
            }

            @Override
            public Dimension getPreferredSize() {
                return preferredSize;
            }
        };
        bannerPanel.setBackground(Color.white);
        add(bannerPanel, BorderLayout.NORTH);

        add(mainPanel, BorderLayout.CENTER);

        DocumentHistoryEntryField descriptionField = fieldsMap.remove("description");
        if(descriptionField != null) {
            JLabel descriptionLabel = new JLabel(descriptionField.getFieldName() + " " + descriptionField.getFieldValue());
            descriptionLabel.setFont(PLAIN_FONT);
            descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
            descriptionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            mainPanel.add(descriptionLabel);
        }
        final List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();

        StringBuilder documentsHtml = new StringBuilder();
        // Only the non-inline pane renders HTML, so the html wrapper and head are added only then;
        // inline text stays plain.
        if(!inline) {
            documentsHtml.append("<html>").append(GuiUtilities.getHtmlHead());
        }
        final DocumentHistoryEntryField documentsField = fieldsMap.remove("com.nordedex.referencedDocuments");
        if(documentsField != null && !documentsField.getFieldValue().trim().equals("")) {
            List<String> urnsAndNames = new ArrayList<String>();

            // Stored as comma-separated entries, each a URN optionally followed by "@" and more
            // text; only the part before the first "@" is parsed as the URN.
            String[] documentsInfo = documentsField.getFieldValue().split(",");
            boolean first = true;
            for(String docInfo : documentsInfo) {
                String[] parts = docInfo.trim().split("@");
                URN urn;
                try {
                    urn = new URN(parts[0]);
                } catch (MalformedURNException e) {
                    // A malformed URN aborts construction of the whole panel rather than skipping
                    // the entry.
                    throw new RuntimeException("Invalid document history deserialised URN in '"+docInfo+"'", e);
                }
        
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                // Entries whose document cannot be found are skipped silently, with no separator,
                // and are left out of docs and of the Select All link.
                if(document != null) {
                    docs.add(document);
                    urnsAndNames.add(docInfo);
                    String displayText = document.getName();
                    if(displayText == null || displayText.trim().equals("")) {
                        displayText = urn.toString();
                    }
                    if(!first) {
                        documentsHtml.append(", ");
                    }
                    if(inline) {
                        documentsHtml.append(displayText);
                    }
                    else {
                        // The href is the full trimmed entry, including any "@" part, and is what
                        // the hyperlink listener receives on a click.
                        documentsHtml.append("<a href=\"").append(docInfo.trim()).append("\">");
                        documentsHtml.append(displayText).append("</a>");
                    }
                    first = false;
                }
            }
            // With two or more resolved documents, a Select All link is added whose href joins
            // every resolved entry back together with commas. Inline mode adds no such link.
            if(urnsAndNames.size() > 1) {
                if(!inline) {
                    documentsHtml.append(". ").append("<a href=\"").append(StringUtilities.join(",", urnsAndNames)).append("\">");
                    documentsHtml.append("Select All").append("</a>").append(". ");
                }
            }
        }

        // The references row appears only when at least one document resolved; documentsField is
        // non-null here because docs is filled only inside the branch above.
        if(!docs.isEmpty()) {
            JTextPane referencesPane = new GTextPane();
            referencesPane.setEditable(false);
            if(!inline) {
                // The closing tag is added only now, after the Select All link, so the HTML wraps
                // every link.
                documentsHtml.append("</html>"); //end html
                referencesPane.setContentType("text/html");
                referencesPane.addHyperlinkListener(new DocumentOpeningHyperlinkListener());
            }
            referencesPane.setText(documentsHtml.toString());

            JPanel docsPanel = new JPanel(new BorderLayout());
            docsPanel.setBackground(Color.white);
            JLabel label1 = new JLabel(documentsField.getFieldName() + ": ");
            label1.setFont(PLAIN_FONT);
            docsPanel.add(label1, BorderLayout.WEST);
            docsPanel.add(referencesPane, BorderLayout.CENTER);
            docsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

            mainPanel.add(docsPanel);
        }

        final DocumentHistoryEntryField optionsField = fieldsMap.remove("com.nordedex.optionsValues");
        final DocumentHistoryEntryField operationIdField = fieldsMap.remove("com.nordedex.operationUniqueId");
        // Options are shown only when requested and a non-empty options XML value was stored. Both
        // fields are removed either way, so they never appear as leftover labels.
        if(showOptions && optionsField != null && !optionsField.getFieldValue().equals("")) {
            if(inline) {
                // Inline mode parses the XML and looks up the operation while the panel is being
                // built, and asserts that this runs on the event dispatch thread.
                Options options = getOptions(optionsField.getFieldValue(), operationIdField.getFieldValue(), docs);
                Utils.assertIsDispatchThread();
                if(options != null) {
                    JPanel panel = options.getPanel();
                    if(panel != null) {
                        panel.setBackground(Color.white);
                        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
                        mainPanel.add(panel);
                    }
                    panel = options.getAdvancedPanel();
                    if(panel != null) {
                        panel.setBackground(Color.white);
                        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
                        mainPanel.add(panel);
                    }
                }
            }
            else { //button (action events)
                GButton showOptionsButton = new GButton("Show Options");
                showOptionsButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Options are rebuilt from the stored XML on every click, so each dialog
                        // starts from the recorded values; a null result means a message was
                        // already shown.
                        Options options = getOptions(optionsField.getFieldValue(), operationIdField.getFieldValue(), docs);
                        if(options == null) {
                            return;
                        }

                        OptionsUtilities.showUneditableOptionsDialogs(options);
                    }
                });
                showOptionsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
                mainPanel.add(showOptionsButton);
            }
        }

        for(String hiddenFieldCode : DocumentHistoryConstants.HIDDEN_FIELD_CODES) {
            fieldsMap.remove(hiddenFieldCode);
        }

        // Every field not claimed above becomes a "name: value" label, in HashMap iteration order
        // rather than the order the entry listed them.
        for(DocumentHistoryEntryField field : fieldsMap.values()) {
            JLabel label2 = new JLabel(field.getFieldName() + ": " + field.getFieldValue());
            label2.setFont(PLAIN_FONT);
            label2.setHorizontalAlignment(SwingConstants.CENTER);
            label2.setAlignmentX(Component.LEFT_ALIGNMENT);
            mainPanel.add(label2);
        }
    }

    /**
     * Returns the operation's options with the stored values restored. It returns null after
     * informing the user when the operation is not installed or cannot produce options, and
     * rethrows unreadable XML as an unchecked exception.
     */
    private Options getOptions(String optionsXml, final String operationId, List<AnnotatedPluginDocument> docs) {
        SAXBuilder builder = new SAXBuilder();
        // External entities and external DTD loading are switched off and entity expansion is
        // disabled, so the stored XML is parsed from its own text alone.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        final StringReader reader = new StringReader(optionsXml);
        final Element xmlElement;
        try {
            xmlElement = builder.build(reader).getRootElement();
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        DocumentOperation dop = PluginUtilities.getDocumentOperation(operationId);
        if(dop == null) {
            Dialogs.showMessageDialog("Could not get operation for these documents. Have you uninstalled the plugin" +
                    " that produced this document?\n\nOperation Unique ID = " + operationId, "Could not load options",
                    DocumentHistoryEntryPanel.this, Dialogs.DialogIcon.INFORMATION);
            return null;
        }
        Options options;
        try {
            // Options are first created for the referenced documents, giving the operation's own
            // layout, and only then overwritten with the stored values by valuesFromXML.
            options = dop.getOptions(docs);
        } catch (DocumentOperationException e1) {
            ErrorUtilities.displayExceptionMessage("Error while getting options", e1);
            return null;
        }
        options.valuesFromXML(xmlElement);
        return options;
    }

    /**
     * A stored date is read as milliseconds since the epoch and formatted in the default locale
     * and time zone as day, short month, year and a 12-hour clock with AM/PM.
     */
    private static String getFormattedDate(String date) {
        long dateTime;
        try {
            dateTime = Long.parseLong(date);
        } catch (NumberFormatException e)  {
            //dates not stored in milliseconds are shown as stored
            e.printStackTrace();
            return date;
        }
        Date d = new Date(dateTime);
        DateFormat formatter = new SimpleDateFormat("dd MMM yyyy h:mm:ss a");

        return formatter.format(d);
    }
}
