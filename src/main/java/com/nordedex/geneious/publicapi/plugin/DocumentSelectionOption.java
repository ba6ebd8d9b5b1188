/*
 * Lets a plugin options panel take either a set of documents or a database folder as one parameter
 * value, held as an immutable FolderOrDocuments. At construction or XML restore, init() builds a
 * single- or multi-selection chooser panel over a per-type search cache, and that panel is the
 * option's component. When the user picks in the search dialog, the chooser fires its listeners
 * and the option copies the chooser's value into itself. Values convert to and from a string of
 * URNs joined by "|" or a prefixed folder ID. The option's settings and extra documents round-trip
 * through toXML and the XML constructor.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Used to include one or more document(s) or a folder as a parameter for your plugin.
 */
public final class DocumentSelectionOption extends Options.Option<DocumentSelectionOption.FolderOrDocuments, JPanel> {
    /**
     * Column headings passed to the search dialog; may be null, and toXML then writes no Fields
     * element.
     */
    private List<DocumentField> fieldsToDisplay;
    /**
     * Read only in init() to pick which chooser subclass to build, so changing it later has no
     * effect on the existing chooser.
     */
    private boolean allowMultipleSelections;
    /**
     * Mirrored into the chooser, which reads it when drawing the list and opening the dialog; kept
     * here so toXML can save it.
     */
    private boolean allDocumentsUsedWhenNothingSelected = false;

    //documents made selectable in the chooser in addition to those found through the search cache
    private List<AnnotatedPluginDocument> additionalDocuments;

    /**
     * Built by init() and also returned by createComponent, so it is both the listener source and
     * the panel that handleSetEnabled and setValueOnComponent cast back to DocumentChooser.
     */
    private DocumentChooser chooser;

    /**
     * Obtained from DocumentSearchCache for documentType; supplies the searchable documents and
     * the pool scanned when a folder value is expanded into documents.
     */
    private DocumentSearchCache searchCache;
    private DocumentType documentType;

    /**
     * Marks a serialized folder value; getValueAsString writes it and getValueFromString strips it
     * to get the service's unique ID.
     */
    private static final String FOLDER_PREFIX = "folder-";

    /**
     * Holds exactly one of a folder or a document list: each constructor sets one field and leaves
     * the other null, and a null argument is rejected. An empty selection is EMPTY, a document
     * value with an empty list, not a null field.
     */
    public static class FolderOrDocuments{
        private final WritableDatabaseService folder;
        private final List<AnnotatedPluginDocument> documents;
        public static final FolderOrDocuments EMPTY = new FolderOrDocuments(Collections.<AnnotatedPluginDocument>emptyList());

        public FolderOrDocuments(WritableDatabaseService folder){
            if(folder == null){
                throw new IllegalArgumentException("folder cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = folder;
            this.documents = null;
        }

        public FolderOrDocuments(List<AnnotatedPluginDocument> documents){
            if(documents == null){
                throw new IllegalArgumentException("documents cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = null;
            // Copies the caller's list so later changes to it do not alter this value.
            this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
        }

        public FolderOrDocuments(AnnotatedPluginDocument document){
            if(document == null){
                throw new IllegalArgumentException("document cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = null;
            // The singleton list cannot be modified, so this value stays fixed like the copied
            // one.
            this.documents = Collections.singletonList(document);
        }

        public WritableDatabaseService getFolder() {
            return folder;
        }

        /**
         * Returns a fresh copy so callers cannot change the stored list; returns null for a folder
         * value, which is how callers tell the two kinds apart.
         */
        public List<AnnotatedPluginDocument> getDocuments() {
            if(documents == null){
                return null;
            }
            return new ArrayList<AnnotatedPluginDocument>(documents);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FolderOrDocuments that = (FolderOrDocuments) o;

            // Document lists compare by List.equals, so order matters: [a, b] does not equal [b,
            // a].
            if (documents != null ? !documents.equals(that.documents) : that.documents != null) return false;
            // Folders compare by unique ID rather than by reference, so two service objects with
            // the same ID make equal values.
            String thisFolderId = folder != null ? folder.getUniqueID() : null;
            String thatFolderId = that.folder != null ? that.folder.getUniqueID() : null;
            if (thisFolderId != null ? !thisFolderId.equals(thatFolderId) : thatFolderId != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the folder by the same unique ID that equals compares, keeping the two
            // consistent.
            int result = folder != null ? folder.getUniqueID().hashCode() : 0;
            result = 31 * result + (documents != null ? documents.hashCode() : 0);
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private DocumentSelectionOption(Element e) throws XMLSerializationException {
        super(e);
        // Rebuilds the DocumentType from the Description and Class names written by toXML; the
        // icon is not stored and is taken from OLIGO_DOC_TYPE.
        Element documentTypeElement = e.getChild("DocumentType");
        try {
            documentType = new DocumentType(documentTypeElement.getChildText("Description"), Class.forName(documentTypeElement.getChildText("Class")),
                    DocumentType.OLIGO_DOC_TYPE.documentIcon);
        } catch (ClassNotFoundException e1) {
            // A class name that cannot be loaded fails the whole restore rather than leaving
            // documentType null.
            throw new XMLSerializationException("Class not found: "+documentTypeElement.getChildText("Class"));
        }
        allowMultipleSelections = Boolean.parseBoolean(e.getChildText("allowMultipleSelection"));
        allDocumentsUsedWhenNothingSelected = Boolean.parseBoolean(e.getChildText("allDocumentsUsedWhenNothingSelected"));
        additionalDocuments = new ArrayList<AnnotatedPluginDocument>();
        //noinspection unchecked
        for (Element docElement : (List<Element>)e.getChildren("Document")) {
            // Each embedded plugin document is wrapped in a new AnnotatedPluginDocument so it can
            // be offered in the chooser again.
            additionalDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(XMLSerializer.classFromXML(docElement, PluginDocument.class)));
        }
        Element fieldsElement = e.getChild("Fields");
        // Fields is optional; without it fieldsToDisplay stays null, matching what toXML writes
        // when there were none.
        if(fieldsElement != null) {
            fieldsToDisplay = new ArrayList<DocumentField>();
            //noinspection unchecked
            for(Element child : (List<Element>)fieldsElement.getChildren("Field")) {
                fieldsToDisplay.add(XMLSerializer.classFromXML(child, DocumentField.class));
            }
        }
        // init() must run before generateValidValue, which reads searchCache and chooser.
        init();
        // Adds any selected documents missing from the search cache to the extra documents so the
        // restored chooser can still offer them; the returned value is not needed.
        generateValidValue(getValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected FolderOrDocuments generateValidValue(FolderOrDocuments candidateValue) {
        // Any empty list, including an unmodifiable one such as Collections.emptyList(), is
        // swapped for a new ArrayList so the add below cannot fail.
        if (additionalDocuments == null || additionalDocuments.equals(Collections.EMPTY_LIST)) {
            //noinspection RedundantTypeArguments
            additionalDocuments = new ArrayList<AnnotatedPluginDocument>();
        }
        // Only a document value can contribute; a folder value leaves the extra list unchanged.
        // candidateValue itself must be non-null.
        if(candidateValue.documents != null){
            for (AnnotatedPluginDocument doc : candidateValue.documents) {
                // A document is added once, and only if the search cache does not already list it,
                // so the dialog does not show it twice.
                if(!searchCache.getDocuments().contains(doc) && !additionalDocuments.contains(doc)) {
                    additionalDocuments.add(doc);
                }
            }
        }
        // Pushes the list to the chooser because the reference above may have been replaced with a
        // new list.
        chooser.setAdditionalDocuments(additionalDocuments);
        return candidateValue;
    }

    /**
     * @param name Name used to identify this DocumentSelectionOption in Options.getValue(<em>name</em>)
     * @param label Label displayed next to the list of selected documents in the options panel
     * @param defaultValue The initial selection for this DocumentSelectionOption
     * @param type The document type may be one of the standard Geneious document types (in the DocumentType class) or a custom DocumentType
     * @param fieldsToDisplay The column headings that will be added when the search dialog is opened
     * @param allowMultipleSelections Whether more than one document can be selected
     * @param additionalDocuments A list of documents to be made selectable in the search dialog, along with the searched documents
     */
    DocumentSelectionOption(String name, String label, FolderOrDocuments defaultValue, DocumentType type, List<DocumentField> fieldsToDisplay,
                      boolean allowMultipleSelections, List<AnnotatedPluginDocument> additionalDocuments) {
        super(name, label, defaultValue);
        this.fieldsToDisplay = fieldsToDisplay;
        this.allowMultipleSelections = allowMultipleSelections;
        // Held as given, not copied, so later additions in generateValidValue affect the caller's
        // list unless it was empty and replaced.
        this.additionalDocuments = additionalDocuments;
        this.documentType = type;
        init();
    }

    private void init() {
        // The cache is chosen by document type, so options of the same type get the cache that
        // DocumentSearchCache returns for that type.
        searchCache = DocumentSearchCache.getDocumentSearchCacheFor(documentType);
        if(allowMultipleSelections) {
            chooser = new MultiDocumentChooser(getValue(), additionalDocuments, fieldsToDisplay, searchCache);
        }
        else {
            //noinspection ConstantConditions
            AnnotatedPluginDocument document = getValue() == null ? null : getValue().documents.size() == 0 ? null : getValue().documents.get(0);
            chooser = new SingleDocumentChooser(document, additionalDocuments, fieldsToDisplay, searchCache);
        }
        chooser.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Copies the chooser's pick into the option whenever the user confirms a dialog;
                // setValueOnComponent does not fire these listeners, so the two never loop.
                setValue(chooser.getValue());
            }
        });

        chooser.setAllDocumentsUsedWhenNothingSelected(allDocumentsUsedWhenNothingSelected);
    }

    /**
     * Sets whether all documents in the database should be considered selected when nothing is actually selected. When this is set,
     * a label is shown in the rendered document list indicating this fact.
     *
     * @param allDocumentsUsedWhenNothingSelected
     *        Whether all documents should be used when nothing is selected.
     */
    public void setAllDocumentsUsedWhenNothingSelected(boolean allDocumentsUsedWhenNothingSelected) {
        this.allDocumentsUsedWhenNothingSelected = allDocumentsUsedWhenNothingSelected;
        // The multi chooser uses the new flag at its next list refresh or dialog, not immediately;
        // the single chooser always passes false to its dialog.
        chooser.setAllDocumentsUsedWhenNothingSelected(allDocumentsUsedWhenNothingSelected);
    }

    @Override
    protected void handleSetEnabled(JPanel component, boolean enabled) {
        // The cast holds because createComponent returns the chooser itself.
        DocumentChooser thisChooser = (DocumentChooser) component;
        thisChooser.setEnabled(enabled);
    }

    @Override
    public String getValueAsString(FolderOrDocuments value) {
        // A folder is written as the prefix plus its unique ID, so a folder whose ID is "abc"
        // becomes "folder-abc".
        if(value.folder != null) {
            return FOLDER_PREFIX+value.folder.getUniqueID();
        }

        List<String> urns = new ArrayList<String>();
        for (AnnotatedPluginDocument doc : value.documents) {
            urns.add(doc.getURN().toString());
        }
        // Documents with URNs u1 and u2 give "u1|u2"; an empty list gives "", which
        // getValueFromString turns back into EMPTY.
        return StringUtilities.join("|", urns);
    }

    @SuppressWarnings("unchecked")
    @Override
    public FolderOrDocuments getValueFromString(String value) {
        // The empty string is checked first so it yields EMPTY rather than a one-element split.
        if(value.length() == 0) {
            return FolderOrDocuments.EMPTY;
        }
        if(value.startsWith(FOLDER_PREFIX)) {
            String uniqueId = value.substring(FOLDER_PREFIX.length());
            GeneiousService service = PluginUtilities.getGeneiousService(uniqueId);
            // A folder whose service is gone or is not writable yields EMPTY.
            if(service instanceof WritableDatabaseService) {
                return new FolderOrDocuments((WritableDatabaseService)service);
            }
            return FolderOrDocuments.EMPTY;
        }
        try {
            String[] urns = value.split("\\|");
            List<AnnotatedPluginDocument> values = new ArrayList<AnnotatedPluginDocument>();
            for (String urn : urns) {
                // URNs that resolve to no document are dropped, so "u1|u2" with u2 missing yields
                // a list holding only u1.
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(new URN(urn));
                if(doc != null) {
                    values.add(doc);
                }
            }
            return new FolderOrDocuments(values);
        } catch (MalformedURNException e) {
            return FolderOrDocuments.EMPTY;
        }
    }

    /**
     * Returns the documents corresponding to the selected {@link FolderOrDocuments} option. If a folder was selected,
     * this will be a new list of children documents of that folder.
     *
     * @return The selected Geneious documents.
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        // The stored list is returned directly, not through FolderOrDocuments.getDocuments, so it
        // is not copied.
        if(getValue().documents != null) {
            return getValue().documents;
        }
        return getChildrenOf(getValue().folder, searchCache);
    }

    /**
     * Scans every document in the cache and keeps those whose database is the folder itself or
     * lies anywhere below it, returning a new list each call.
     */
    private static List<AnnotatedPluginDocument> getChildrenOf(WritableDatabaseService folder, DocumentSearchCache cache) {
        List<AnnotatedPluginDocument> docsInFolder = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> allDocs = cache.getDocuments();
        for (int i = 0, documentsSize = allDocs.size(); i < documentsSize; i++) {
            AnnotatedPluginDocument document = allDocs.get(i);
            if(isChildFolder(folder, document.getDatabase())) {
                docsInFolder.add(document);
            }
        }
        for (AnnotatedPluginDocument document : docsInFolder) {
            System.out.print(document.getName()+", ");
        }
        System.out.println("");
        return docsInFolder;
    }

    /**
     * Walks up from child through getParentService until it reaches parent or runs out of parents.
     * With C inside B inside A, isChildFolder(A, C) checks C, then B, then A and returns true.
     * Matching is by reference, not by unique ID.
     */
    private static boolean isChildFolder(WritableDatabaseService parent, GeneiousService child) {
        if(child == null) {
            return false;
        }
        if(child == parent) {
            return true;
        }
        return isChildFolder(parent, child.getParentService());
    }

    @Override
    protected void setValueOnComponent(JPanel component, FolderOrDocuments value) {
        ((DocumentChooser)component).setValue(value);
    }

    @Override
    protected JPanel createComponent() {
        return chooser;
    }

    /**
     * Base panel for both choosers: holds the extra documents and the flag, and gives a listener
     * list that subclasses fire only after a dialog result.
     */
    private static abstract class DocumentChooser extends JPanel {

        List<AnnotatedPluginDocument> extraDocuments;

        /**
         * Listeners run in the order added; only the option's own listener from init() is added in
         * this document.
         */
        private List<SimpleListener> changeListeners = new ArrayList<SimpleListener>();

        protected boolean allDocumentsUsedWhenNothingSelected = false;

        protected DocumentChooser(List<AnnotatedPluginDocument> extraDocuments){
            this.extraDocuments = extraDocuments;
        }

        public abstract FolderOrDocuments getValue();
        public abstract void setValue(FolderOrDocuments value);
        @Override
        public abstract void setEnabled(boolean enabled);


        protected final void fireChangeListeners(){
            for (SimpleListener listener : changeListeners) {
                listener.objectChanged();
            }
        }

        public final void addChangeListener(SimpleListener listener){
            changeListeners.add(listener);
        }

        public final void removeChangeListener(SimpleListener listener){
            changeListeners.remove(listener);
        }

        public void setAllDocumentsUsedWhenNothingSelected(boolean allDocumentsUsedWhenNothingSelected) {
            this.allDocumentsUsedWhenNothingSelected = allDocumentsUsedWhenNothingSelected;
        }

        public void setAdditionalDocuments(List<AnnotatedPluginDocument> additionalDocuments) {
            this.extraDocuments = additionalDocuments;
        }
    }

    /**
     * Shows the current selection in a read-only list with a Choose button that opens a
     * multi-selection search dialog able to return documents or a folder.
     */
    private static class MultiDocumentChooser extends DocumentChooser{
        /**
         * Must be non-null, since updateDocumentListComponent reads its fields directly.
         */
        private FolderOrDocuments value;
        private List<DocumentField> fieldsToDisplay;
        private final DocumentSearchCache searchCache;

        private JList documentListComponent;
        private JButton chooseButton;
        private JScrollPane scroller;

        private MultiDocumentChooser(FolderOrDocuments value, List<AnnotatedPluginDocument> extraDocs, List<DocumentField> fieldsToDisplay, final DocumentSearchCache searchCache) {
            super(extraDocs);
            this.value = value;
            this.fieldsToDisplay = fieldsToDisplay;
            this.searchCache = searchCache;

            setLayout(new BorderLayout());
            setOpaque(false);

            documentListComponent = new JList();
            // The list is display-only; changes come from the Choose button.
            documentListComponent.setEnabled(false);
            documentListComponent.setForeground(Color.black);
            documentListComponent.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    //prevent the cell renderers from changing colour when disabled
                    component.setEnabled(true);
                    return component;
                }
            });
            scroller = new JScrollPane(documentListComponent);
            // Keeps the default width but fixes the preferred height at 60 pixels, so longer
            // selections scroll instead of growing the panel.
            scroller.setPreferredSize(new Dimension(scroller.getPreferredSize().width, 60));
            add(scroller, BorderLayout.CENTER);

            chooseButton = new JButton("Choose...");
            chooseButton.setOpaque(false);
            chooseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Passes true for multiple selection, plus the current value, extra documents
                    // and flag, so the dialog opens showing the present choice.
                    FolderOrDocuments value = PluginUtilities.displayDocumentSearchDialog(searchCache, MultiDocumentChooser.this.extraDocuments, MultiDocumentChooser.this.value, MultiDocumentChooser.this.fieldsToDisplay, true, MultiDocumentChooser.this.allDocumentsUsedWhenNothingSelected, chooseButton);
                    // A null result leaves the value unchanged and fires nothing; the list is
                    // refreshed either way.
                    if(value != null) {
                        MultiDocumentChooser.this.value = value;
                        fireChangeListeners();
                    }
                    updateDocumentListComponent();
                }
            });

            JPanel holder = new GPanel(new FlowLayout());
            holder.add(chooseButton);
            add(holder, BorderLayout.EAST);
        }



        /**
         * Enables the button and scroll pane but leaves the list disabled, since it is never meant
         * to take input.
         */
        @Override
        public void setEnabled(boolean enabled) {
            chooseButton.setEnabled(enabled);
            scroller.setEnabled(enabled);
        }

        @Override
        public FolderOrDocuments getValue() {
            return value;
        }

        @Override
        public void setValue(FolderOrDocuments value) {
            // Does not fire change listeners, so the option can push values here without being
            // told of its own change.
            this.value = value;
            updateDocumentListComponent();
        }

        /**
         * Rebuilds the displayed strings from the value: a document list shows one name per
         * document, an empty list shows a gray placeholder only when the flag is set and nothing
         * otherwise, and a folder shows one gray "All ...s in <folder name>" line.
         */
        public void updateDocumentListComponent() {
            Vector<String> listData = new Vector<String>();

            String documentType = searchCache.getDocumentType().humanReadableName;
            // Type names starting with "Oligo" are cut to that word, so a type named
            // "Oligonucleotide" shows as "All Oligos in Database".
            if(documentType.startsWith("Oligo")) {
                documentType = "Oligo";
            }
            if(value.documents != null) {
                if(value.documents.isEmpty() && allDocumentsUsedWhenNothingSelected) {
                    listData.add("<html><i><font color=\"gray\">" + "All " + documentType + "s in Database" + "</font></i></html>");
                } else {
                    for(AnnotatedPluginDocument document : value.documents) {
                        listData.add(document.getName());
                    }
                }

            } else {
                listData.add("<html><i><font color=\"gray\">"+"All "+documentType+"s in "+value.folder.getFolderName()+"</font></i></html>");
            }
            documentListComponent.setListData(listData);
            // Marks the panel for layout again since the list contents changed.
            invalidate();
        }
    }

    @Override
    public Element toXML() {
        // Starts from the base option's element and appends the document type, both flags, the
        // extra documents and the display fields, in the names the XML constructor reads.
        Element e = super.toXML();
        Element documentTypeElement = new Element("DocumentType");
        documentTypeElement.addContent(new Element("Description").setText(documentType.humanReadableName));
        // The XML constructor loads this name back with Class.forName, so the two must stay in
        // step.
        documentTypeElement.addContent(new Element("Class").setText(documentType.classOfDocument.getCanonicalName()));
        e.addContent(documentTypeElement);
        Element allowMultipleSelectionElement = new Element("allowMultipleSelection").setText(""+allowMultipleSelections);
        e.addContent(allowMultipleSelectionElement);

        Element allDocumentsUsedElement = new Element("allDocumentsUsedWhenNothingSelected").setText("" + allDocumentsUsedWhenNothingSelected);
        e.addContent(allDocumentsUsedElement);

        if(additionalDocuments != null) {   // need to save these or they will be lost the first time the options are opened
            for (AnnotatedPluginDocument doc : additionalDocuments) {
                // The wrapped document may be null if it failed to load, so such documents are skipped.
                PluginDocument pluginDocument = doc.getDocumentOrNull();
                    if(pluginDocument != null) {
                        e.addContent(XMLSerializer.classToXML("Document", pluginDocument));
                    }
            }
        }

        // Fields is written only when there are fields, which the constructor treats as optional.
        if(fieldsToDisplay != null) {
            Element fieldsElement = new Element("Fields");
            for (DocumentField field : fieldsToDisplay) {
                fieldsElement.addContent(XMLSerializer.classToXML("Field", field));
            }
            e.addContent(fieldsElement);
        }

        return e;
    }

    /**
     * Shows one document's name in a label with a Choose button that opens a single-selection
     * dialog; it keeps only the document, never a folder.
     */
    private static class SingleDocumentChooser extends DocumentChooser{
        private AnnotatedPluginDocument document;
        private List<DocumentField> fieldsToDisplay;

        private JLabel documentLabel;
        private JButton chooseButton;

        public SingleDocumentChooser(AnnotatedPluginDocument initialDocument, List<AnnotatedPluginDocument> extraDocs,
                                     List<DocumentField> fieldsToDisplay, final DocumentSearchCache searchCache){
            super(extraDocs);
            this.document = initialDocument;
            this.fieldsToDisplay = fieldsToDisplay;

            setLayout(new BorderLayout());
            setOpaque(false);

            chooseButton = new JButton("Choose...");
            chooseButton.setOpaque(false);
            chooseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Turns the current document into the dialog's starting selection, EMPTY when
                    // nothing is chosen.
                    FolderOrDocuments value = document == null ? FolderOrDocuments.EMPTY : new FolderOrDocuments(document);
                    // Passes false for both multiple selection and the all-documents flag, so this
                    // chooser never uses that flag.
                    value = PluginUtilities.displayDocumentSearchDialog(searchCache, extraDocuments, value, SingleDocumentChooser.this.fieldsToDisplay, false, false, chooseButton);
                    if(value != null) {
                        // An empty result keeps the previous document, but listeners still fire so
                        // the option copies whatever getValue now returns.
                        if(value.documents.size() > 0) {
                            document = value.documents.get(0);
                        }
                        fireChangeListeners();
                    }
                    documentLabel.setText(getDocumentName());
                }
            });
            add(chooseButton, BorderLayout.EAST);
            documentLabel = new JLabel(getDocumentName()) {
                @Override
                public Dimension getPreferredSize() {
                    // Fixes the preferred width at 180 pixels so a long document name does not
                    // widen the panel; height follows the text.
                    return new Dimension(180, super.getPreferredSize().height);
                }
            };
            documentLabel.setOpaque(false);
            add(documentLabel, BorderLayout.CENTER);
        }

        @Override
        public void setEnabled(boolean enabled) {
            documentLabel.setEnabled(enabled);
            chooseButton.setEnabled(enabled);
        }

        private String getDocumentName() {
            return document == null ? "None" : document.getName();
        }

        @Override
        public FolderOrDocuments getValue() {
            // Builds a new value each call from the stored document, so EMPTY stands for no
            // selection.
            if(document == null) {
                return FolderOrDocuments.EMPTY;
            }
            return new FolderOrDocuments(Arrays.asList(document));
        }

        @Override
        public void setValue(FolderOrDocuments value) {
            // A folder value has a null document list and cannot be shown here, so it is rejected.
            if(value.documents == null) {
                throw new IllegalArgumentException("Cannot set a folder value on a single document chooser");
            }
            // An empty selection clears the document, and the label then shows "None"; like the
            // multi chooser, no listeners fire.
            if(value.documents.size() == 0) {
                document = null;
            }
            else {
                document = value.documents.get(0);
            }
            documentLabel.setText(getDocumentName());
        }
    }
}
