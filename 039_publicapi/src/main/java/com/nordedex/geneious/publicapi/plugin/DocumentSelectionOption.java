/*
 * Provides an option whose value is either one folder or a list of documents, plus the Swing
 * chooser that edits it, conversion to and from a preference string, and XML persistence. The
 * value type, FolderOrDocuments, reaches the option through the chooser's change listener and
 * setValue. getValueAsString and getValueFromString encode it as a folder id, a pipe-joined URN
 * list or an in-memory-document key, and decode it again. A search cache, resolved once and
 * lazily, is used instead of database queries when loading documents or listing a folder.
 * createComponent builds either a list-and-button chooser or a combo-box chooser that keeps recent
 * documents in user preferences. Several setters must run before getComponent; extra-document and
 * none-option changes are pushed to an existing component on the event thread.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.Options.PossibleResize;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * An option that allows the user to choose one or more documents.
 */
public final class DocumentSelectionOption extends Options.Option<DocumentSelectionOption.FolderOrDocuments, JPanel> {

    /**
     * Extra acceptance test applied after the document-type match in isAcceptable; null means no
     * filter. When set, the search cache is off by default, enabling it throws, and toXML refuses
     * to serialize.
     */
    private final DocumentFilter documentFilter;
    /**
     * Passed unchanged to the document search dialog opened by either chooser's "Choose..."
     * button; toXML writes it only when non-null.
     */
    private final String documentTypeDescription;
    /**
     * Columns handed to the search dialog; may be null, and the XML form only has a Fields element
     * when it is non-null.
     */
    private List<DocumentField> fieldsToDisplay;
    private boolean allowMultipleSelection;
    /**
     * Read once into the chooser when the component is built, which is why its setter is rejected
     * after createComponent.
     */
    private boolean allDocumentsUsedWhenNothingSelected = false;
    /**
     * Documents offered besides what the database or search cache supplies. May stay null until
     * syncAdditionalDocuments or addAdditionalDocument creates it. The chooser receives this same
     * list object through setAdditionalDocuments, so changes made here are seen by the chooser's
     * section checks.
     */
    private List<AnnotatedPluginDocument> additionalDocuments;
    /**
     * Set as the first step of createComponent; afterwards several setters throw, and
     * runOnEventThread switches to the event thread instead of running inline.
     */
    private boolean componentCreated = false;
    /**
     * Filled by getSearchCache exactly once; null there means documents are loaded by URN or by
     * database queries instead.
     */
    private DocumentSearchCache searchCache;
    /**
     * The accepted types; the search cache is only considered when this set has exactly one
     * element.
     */
    private Set<DocumentType<?>> documentTypes;

    /**
     * Returned value for {@link DocumentSelectionOption}.
     * Will be an {@link #EMPTY empty} selection, refer to a {@link #FolderOrDocuments(WritableDatabaseService) folder} or a set of {@link #FolderOrDocuments(List) documents}.
     */
    public static class FolderOrDocuments {

        /**
         * Exactly one of these two fields is non-null in every instance: each constructor sets one
         * and nulls the other, and EMPTY holds an empty document list.
         */
        private final WritableDatabaseService folder;
        private final List<AnnotatedPluginDocument> documents;

        /**
         * An instance of FolderOrDocuments that can be used as an {@link #EMPTY empty} selection.
         */
        public static final FolderOrDocuments EMPTY = new FolderOrDocuments(Collections.<AnnotatedPluginDocument>emptyList());

        /**
         * Create an instance for the given <code>folder</code>.
         * @param folder The folder to reference.
         */
        public FolderOrDocuments(WritableDatabaseService folder) {
            // Null is rejected so that the one-non-null-field rule holds; an empty selection must
            // use EMPTY instead.
            if (folder == null) {
                throw new IllegalArgumentException("folder cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = folder;
            this.documents = null;
        }

        /**
         * Create an instance for the given <code>documents</code>
         * @param documents The documents to reference
         */
        public FolderOrDocuments(List<AnnotatedPluginDocument> documents) {
            if (documents == null) {
                throw new IllegalArgumentException("documents cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = null;
            // The list is copied, so later changes to the caller's list do not alter this value.
            this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
        }

        /**
         * Create an instance for the given <code>document</code>.
         * @param document The document to reference.
         */
        public FolderOrDocuments(AnnotatedPluginDocument document) {
            if (document == null) {
                throw new IllegalArgumentException("document cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = null;
            this.documents = Collections.singletonList(document);
        }

        /**
         * @return The folder that the user selected or null if the user selected either documents or {@link #EMPTY empty}
         * @see #FolderOrDocuments(WritableDatabaseService)
         */
        public WritableDatabaseService getFolder() {
            return folder;
        }

        /**
         * @return The list of documents that the user selected or null if the user selected a folder
         * @see #FolderOrDocuments(List)
         */
        public List<AnnotatedPluginDocument> getDocuments() {
            // Returns a fresh copy on each call, so callers may modify the result freely; null
            // signals a folder value.
            if(documents == null) {
                return null;
            }
            return new ArrayList<AnnotatedPluginDocument>(documents);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FolderOrDocuments that = (FolderOrDocuments) o;

            // Document lists are compared with List.equals, so order matters: [A, B] differs from
            // [B, A]. Folders are compared by unique ID, not identity, so two service objects for
            // the same folder are equal.
            if (documents != null ? !documents.equals(that.documents) : that.documents != null) return false;
            String folderId = folder != null ? folder.getUniqueID() : null;
            String thatFolderId = that.folder != null ? that.folder.getUniqueID() : null;
            if (folderId != null ? !folderId.equals(thatFolderId) : thatFolderId != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Mirrors equals by hashing the folder's unique ID rather than the service object, so
            // equal values hash alike.
            int result = (folder != null ? folder.getUniqueID().hashCode() : 0);
            result = 31 * result + (documents != null ? documents.hashCode() : 0);
            return result;
        }
    }

    /**
     * Create a {@link DocumentSelectionOption} from its XML serialized form.
     *
     * @param element An XML Element of a serialized DocumentSelectionOption
     * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private DocumentSelectionOption(Element element) throws XMLSerializationException {
        // Rebuilds the option from the element written by toXML; the superclass reads the common
        // option state first.
        super(element);
        
        // Insertion-ordered so the restored types keep the order their elements appear in.
        documentTypes = new LinkedHashSet<>();
        List<Element> dtElements = (List<Element>) element.getChildren("DocumentType");
        for(Element dtElement : dtElements) {
            try {
                // Each type is rebuilt from its stored description and a class loaded by name;
                // every restored type gets the oligo type's icon.
                DocumentType documentType = new DocumentType(dtElement.getChildText("Description"), Class.forName(dtElement.getChildText("Class")), DocumentType.OLIGO_DOC_TYPE.documentIcon);
                documentTypes.add(documentType);
            }
            catch (ClassNotFoundException e) {
                throw new XMLSerializationException("Class not found: " + dtElement.getChildText("Class"));
            }
        }
        
        // An option with no accepted types cannot match anything, so an element without any
        // DocumentType child is rejected.
        if(documentTypes.isEmpty()) {
            throw new XMLSerializationException("no DocumentTypes found");
        }
        // Boolean.parseBoolean returns false for null, so any of these flags that is missing from
        // the XML reads as false.
        allowMultipleSelection = Boolean.parseBoolean(element.getChildText("allowMultipleSelection"));
        allDocumentsUsedWhenNothingSelected = Boolean.parseBoolean(element.getChildText("allDocumentsUsedWhenNothingSelected"));

        cantChooseNone = Boolean.parseBoolean(element.getChildText("cantChooseNone"));
        allowMultipleOnSingleChooser = Boolean.parseBoolean(element.getChildText("allowMultipleSelectionOnSingleChooserStyleInterface"));

        // A filter is never restored, which is consistent with toXML throwing when a filter is
        // present.
        this.documentFilter = null;
        
        documentTypeDescription = element.getChildText("documentTypeDescription");
        
        additionalDocuments = new ArrayList<AnnotatedPluginDocument>();
        // A missing attribute leaves allowSearchCache null, so isSearchCacheAllowed falls back to
        // its type-based guess.
        String allowSearchCache = element.getAttributeValue("allowSearchCache");
        if(allowSearchCache != null) {
            this.allowSearchCache = Boolean.valueOf(allowSearchCache);
        }
        // Each "document" child is deserialized into a PluginDocument and wrapped as an annotated
        // document. The double cast is needed because getChildren returns a raw list.
        for (Element e : (List<Element>)(List)element.getChildren("document")) {
            additionalDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(XMLSerializer.classFromXML(e, PluginDocument.class)));
        }

        // Fields is optional; when it is absent, fieldsToDisplay stays null just as for an option
        // built without display fields.
        Element fieldsElement = element.getChild("Fields");
        if(fieldsElement != null) {
            fieldsToDisplay = new ArrayList<DocumentField>();
            for (Element field : (List<Element>)(List)fieldsElement.getChildren("Field")) {
                fieldsToDisplay.add(XMLSerializer.classFromXML(field, DocumentField.class));
            }
        }
    }

    /**
     * Allow the search cache to be used for this option, so that the documents offered come from the
     * {@link DocumentSearchCache} rather than from a database query.
     * If this is never called, the search cache is only used for some known document types and never when a
     * document filter is applied.
     *
     * @param allowSearchCache true to use the search cache
     * @throws UnsupportedOperationException if allowSearchCache is true and a document filter is applied
     */
    public void setAllowSearchCache(boolean allowSearchCache) {
        // Only turning the cache on is checked against a filter; turning it off is always
        // accepted. The value only takes effect if set before getSearchCache first runs, because
        // that method resolves the cache once and keeps the result.
        if(allowSearchCache) {
            if (documentFilter != null) {
                throw new UnsupportedOperationException("Can't allow search cache when applying a document filter");
            }
        }
        this.allowSearchCache = allowSearchCache;
    }

    /**
     * Key under which the single chooser stores recent documents and which is passed to the search
     * dialog; null means the option name is used.
     */
    private String preferenceKey = null;

    public void setPreferenceKeyForChooserDialog(String s) {
        preferenceKey = s;
    }

    private String getChooserPreferenceKey() {
        return preferenceKey == null ? getName() : preferenceKey;
    }

    /**
     * Stores documentTypes by reference, copies additionalDocuments when one is given, and keeps
     * null as null.
     */
    DocumentSelectionOption(String optionName, String label, FolderOrDocuments defaultValue, Set<DocumentType<?>> documentTypes, DocumentFilter documentFilter, String documentTypeDescription, List<DocumentField> fieldsToDisplay, boolean allowMultipleSelections, List<AnnotatedPluginDocument> additionalDocuments) {
        super(optionName, label, defaultValue);
        this.documentFilter = documentFilter;
        this.documentTypeDescription = documentTypeDescription;
        this.fieldsToDisplay = fieldsToDisplay;
        allowMultipleSelection = allowMultipleSelections;
        this.additionalDocuments = additionalDocuments != null ? new ArrayList<AnnotatedPluginDocument>(additionalDocuments) : null;
        this.documentTypes = documentTypes;
    }

    

    /**
     * Guards the one-time resolution in getSearchCache; once true, later changes to
     * allowSearchCache or the types are not picked up.
     */
    private boolean searchCacheResolved = false;
    /**
     * Tri-state setting: null means decide per document type in isSearchCacheAllowed; true or
     * false overrides that choice.
     */
    private Boolean allowSearchCache = null;


    /**
     * Synchronized so that concurrent first calls resolve the cache only once. A cache is only
     * used for a single accepted type. For example, types {Oligo} give Oligo's cache when allowed,
     * while two types always give null.
     */
    private synchronized DocumentSearchCache getSearchCache() {
        if(!searchCacheResolved) {
            searchCacheResolved = true;
            searchCache = null;
            if(documentTypes.size() == 1) {
                DocumentType documentType = documentTypes.iterator().next();
                if(isSearchCacheAllowed(documentType)) {
                    searchCache = DocumentSearchCache.getDocumentSearchCacheFor(documentType);
                }
            }
        }
        return searchCache;
    }

    /**
     * An explicit setting wins. Without one, a filter rules the cache out; otherwise only the
     * oligo type, or a type whose readable name contains one of the listed phrases, qualifies.
     */
    private boolean isSearchCacheAllowed(DocumentType documentType) {
        if(allowSearchCache != null) {
            return allowSearchCache;
        }
        // otherwise guess based on known restrictions
        if(documentFilter != null) {
            return false;
        }
        return documentType == DocumentType.OLIGO_DOC_TYPE || documentType.humanReadableName.contains("Glimmer Model") || documentType.humanReadableName.contains("Locus document") || documentType.humanReadableName.contains("Restriction Enzyme Collection");
    }

    /**
     * Must be called before getComponent.
     *
     * @param allDocumentsUsedWhenNothingSelected If true, then an empty {@link FolderOrDocuments} return value will be
     * interpreted by the plugin as meaning "use all documents in the workspace when nothing is selected"
     */
    public void setAllDocumentsUsedWhenNothingSelected(boolean allDocumentsUsedWhenNothingSelected) {
        // The flag is only handed to the SingleDocumentChooser constructor, so changing it after
        // the component exists would have no effect on the component.
        if(componentCreated) {
            throw new IllegalStateException("setAllDocumentsUsedWhenNothingSelected cannot be called after getComponent has been called.");
        }
        this.allDocumentsUsedWhenNothingSelected = allDocumentsUsedWhenNothingSelected;
    }

    /**
     * Stored inverted from the setter's argument. Volatile because it is written inside
     * runOnEventThread and read by chooser code, including on the event thread.
     */
    private volatile boolean cantChooseNone;
    private boolean allowMultipleOnSingleChooser;

    /**
     * Sets whether the user can select none. May also be called after the component for this option has been created.
     * @param b if true, then a value of none can be chosen
     */
    public void setCanChooseNone(boolean b) {
        // Before the component exists the update runs inline and only shapes the initial combo
        // options. Afterwards it runs on the event thread and the chooser adjusts its list; only
        // the single chooser reacts, because the base hook does nothing.
        runOnEventThread(new Runnable() {
            public void run() {
                cantChooseNone = !b;
                if(componentCreated) {
                    ((DocumentChooser)getComponent()).noneOptionAvailabilityChanged(b);
                }
            }
        });
    }

    /**
     * Allow the user to select multiple documents using a DocumentOption that displays as a combo-box.
     *
     * @param allowMultipleSelectionOnSingleChooserStyleInterface The default value is false.
     */
    public void setAllowMultipleSelectionOnSingleChooserStyleInterface(boolean allowMultipleSelectionOnSingleChooserStyleInterface) {
        // Like the other pre-component setters, this value is passed to the chooser when it is
        // constructed.
        if (componentCreated) {
            throw new IllegalStateException("setAllowMultipleSelectionOnSingleChooserStyleInterface cannot be called after getComponent has been called.");
        }
        // Multiple selection already uses the list chooser, so the combo-box variant of the flag
        // is rejected for it.
        if (allowMultipleSelection) {
            throw new IllegalStateException("setAllowMultipleSelectionOnSingleChooserStyleInterface cannot be called on a MultipleDocumentChooser.");
        }
        this.allowMultipleOnSingleChooser = allowMultipleSelectionOnSingleChooserStyleInterface;
    }

    public static class OptionValueCreator {
        /**
         * Finds the deepest writable folder shared by every document. For example, paths [Root, A,
         * B] and [Root, A, C] reduce to [Root, A], so A is returned. Null is returned for an empty
         * list or when the paths share no root.
         */
        private static WritableDatabaseService commonFolder(List<AnnotatedPluginDocument> documents) {
            if (documents.isEmpty()) {
                return null;
            }
            List<WritableDatabaseService> path = getServicePath(documents.get(0));
            for (AnnotatedPluginDocument document : documents) {
                path = commonServicePrefix(path, getServicePath(document));
            }
            if (path.size() == 0) {
                return null;
            } else {
                return path.get(path.size() - 1);
            }
        }

        /**
         * Builds the combo entry for one document. Its name is the URN string, which the combo
         * listener later parses back to find the document in documentCache. The display text,
         * description and enabled state come from the rules below.
         */
        public OptionValue createOptionValueForDocument(AnnotatedPluginDocument document) {
            String urn = document.getURN().toString();

            List<AnnotatedPluginDocument> allDocuments;
            DatabaseService folder = document.getDatabase();
            String description = "";
            String prefix = "";
            String suffix = "";
            // Multi-document wrappers stand for several documents and are shown with the folder
            // they have in common.
            boolean isMultiDocument = MultipleDocumentsHolder.MultipleDocuments.class.isAssignableFrom(document.getDocumentClass());

            if (isMultiDocument) {
                allDocuments = ((MultipleDocumentsHolder.MultipleDocuments) document.getDocumentOrCrash()).getDocuments();
                // the option is a combination of documents; but we will only show the common prefix to avoid confusion.
                folder = commonFolder(allDocuments);
            } else {
                allDocuments = Collections.singletonList(document);
            }

            // Only writable folders get the gray folder-name suffix, which requires wrapping the
            // label in HTML; any other database leaves the label plain.
            if (folder instanceof WritableDatabaseService) {
                prefix = "<html>";
                suffix = "<font color='gray'> - " + ((WritableDatabaseService) folder).getFolderName() + "</font></html>";
            }

            // Counts nucleotide and protein sequences across every represented document. Documents
            // are loaded as needed for this.
            int numSequences = 0;
            for (AnnotatedPluginDocument toCheck : allDocuments) {
                int numNucs = (int) SequenceUtilities.getNumberOfSequences(toCheck, SequenceDocument.Alphabet.NUCLEOTIDE);
                int numProts = (int) SequenceUtilities.getNumberOfSequences(toCheck, SequenceDocument.Alphabet.PROTEIN);
                numSequences += (numNucs + numProts);
            }
            String name = document.getName();
            // One sequence: a single placeholder gets no description, and any other sequence gets
            // its base-pair text. Several: a wrapper of 3 documents holding 12 sequences is
            // relabelled "12 sequences", while a single document with 12 gets "Name (12
            // sequences)". A wrapper of 5 one-sequence documents becomes "5 documents (5
            // sequences)".
            if (numSequences == 1) {
                if (allDocuments.size() == 1 && allDocuments.get(0).getFieldValue(placeholderField) != null) {
                    description = "";
                } else {
                    // only show description for single documents
                    description = DocumentType.isSequence(document) ? formatBasePairs((Integer) document.getFieldValue(DocumentField.SEQUENCE_LENGTH)) : "";
                }
            } else if (numSequences > 0) {
                String sequenceSummary = StringUtilities.commaFormat(numSequences) + " sequences";
                if (allDocuments.size() != numSequences && isMultiDocument) {
                    name = sequenceSummary;
                } else {
                    name += " (" + sequenceSummary + ")";
                }
            }

            // Documents implementing these GComboBox interfaces override the description and
            // enabled state. This loads the document.
            if (GComboBox.DescriptionProvider.class.isAssignableFrom(document.getDocumentClass())) {
                description = document.getDocumentOrCrash().getDescription();
            }

            boolean enabled = true;
            if (GComboBox.EnabledStateProvider.class.isAssignableFrom(document.getDocumentClass())) {
                enabled = ((GComboBox.EnabledStateProvider) document.getDocumentOrCrash()).isEnabled();
            }
            return new OptionValue(urn, prefix + String.valueOf(name) + suffix, description, enabled);
        }
    }

    /**
     * Compares elements by identity and stops at the first mismatch, so ([R, A, B], [R, A, C])
     * gives [R, A] and ([R], [S]) gives an empty list.
     */
    private static List<WritableDatabaseService> commonServicePrefix(List<WritableDatabaseService> path1, List<WritableDatabaseService> path2) {
        List<WritableDatabaseService> common = new ArrayList<WritableDatabaseService>();
        for (int i = 0; i < Math.min(path1.size(), path2.size()); ++i) {
            if (path1.get(i) == path2.get(i)) {
                common.add(path1.get(i));
            } else {
                break;
            }
        }
        return common;
    }

    /**
     * Produces each combo entry; it may only be replaced before the component is built, because
     * entries are created in the chooser's constructor.
     */
    private OptionValueCreator optionValueCreator = new OptionValueCreator();

    public void setOptionValueCreator(OptionValueCreator optionValueCreator) {
        if(componentCreated) {
            throw new IllegalStateException("setOptionValueCreator cannot be called after getComponent has been called.");
        }
        this.optionValueCreator = optionValueCreator;
    }

    /**
     * Climbs parent services while they are writable, then reverses the list so the root comes
     * first. A document with no writable database gives an empty path.
     */
    private static List<WritableDatabaseService> getServicePath(AnnotatedPluginDocument document) {
        List<WritableDatabaseService> path = new ArrayList<WritableDatabaseService>();
        GeneiousService folder = document.getDatabase();
        while (folder instanceof WritableDatabaseService) {
            path.add((WritableDatabaseService) folder);
            folder = folder.getParentService();
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * A length of 1500 becomes "(1500 bp)" with StringUtilities.commaFormat grouping applied; zero
     * or negative lengths give an empty string.
     */
    private static String formatBasePairs(int basePairs) {
        return basePairs > 0 ? "(" + StringUtilities.commaFormat(basePairs) + " bp)" : "";
    }

    private OptionValue createOptionValue(AnnotatedPluginDocument document) {
        return optionValueCreator.createOptionValueForDocument(document);
    }

    @Override
    protected void handleSetEnabled(JPanel component, boolean enabled) {
        ((DocumentChooser)component).setEnabled(enabled);
    }

    /**
     * Before encoding, the chooser's current selection is saved to recents on the event thread. A
     * folder becomes "folder-" plus its ID. A single document outside the local repository becomes
     * a key holding its URN, name and description. Otherwise URNs are joined with "|". An empty
     * list yields "", which decodes to EMPTY.
     */
    @Override
    public String getValueAsString(final FolderOrDocuments value) {
        if(componentCreated) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    ((DocumentChooser)getComponent()).saveRecents();
                }
            });
        }
        final String FOLDER = "folder-";
        if(value.folder != null) {
            return FOLDER + value.folder.getUniqueID();
        }
        List<String> urns = new ArrayList<String>();
        // Only the single-document case gets the in-memory key; non-local documents in a longer
        // list are still written as bare URNs.
        if(value.documents.size() == 1) {
            AnnotatedPluginDocument document = value.documents.get(0);
            if(!document.isInLocalRepository()) {
                return inMemoryDocumentKeyWithUrn(document);
            }
        }

        for(AnnotatedPluginDocument document : value.documents) {
            urns.add(document.getURN().toString());
        }
        return StringUtilities.join("|", urns);
    }

    /**
     * Both prefixes share "inMemoryDocument__" and differ only in the next character, so the
     * startsWith tests in getValueFromString cannot confuse them. The first form has no URN; the
     * pipe form embeds one.
     */
    private static final String inMemoryDocumentPrefix = "inMemoryDocument___";
    private static final String inMemoryDocumentPipePrefix = "inMemoryDocument__|";
    private static String inMemoryDocumentKey(AnnotatedPluginDocument document) {
        return inMemoryDocumentPrefix + getNameAndDescriptionKey(document);
    }

    private static String inMemoryDocumentKeyWithUrn(AnnotatedPluginDocument document) {
        return inMemoryDocumentPipePrefix + document.getURN() + "|" + getNameAndDescriptionKey(document);
    }

    /**
     * Matches in-memory documents by name and description value; a null description appears as the
     * text "null".
     */
    private static String getNameAndDescriptionKey(AnnotatedPluginDocument document) {
        return document.getName() + "___" + document.getFieldValue(DocumentField.DESCRIPTION_FIELD);
    }

    /**
     * Decoding order: empty string, folder id, in-memory key without URN, in-memory key with URN,
     * then a plain URN list. Anything that cannot be resolved falls back to the default value,
     * except an unknown folder, which gives EMPTY.
     */
    @Override
    public FolderOrDocuments getValueFromString(String string) {
        if(string.length() == 0) {
            return FolderOrDocuments.EMPTY;
        }
        final String FOLDER = "folder-";

        if (string.startsWith(FOLDER)) {
            // A folder ID that no longer resolves, or resolves to a non-writable service, yields
            // an empty selection rather than the default.
            @SuppressWarnings({"unchecked"})
            GeneiousService service = PluginUtilities.getGeneiousService(string.substring(FOLDER.length()));
            if(service instanceof WritableDatabaseService) {
                return new FolderOrDocuments((WritableDatabaseService)service);
            }
            return FolderOrDocuments.EMPTY;
        }
        else if (string.startsWith(inMemoryDocumentPrefix)) {
            // The URN-less key can only be matched against in-memory additional documents, so with
            // no match the default value is used.
            for (AnnotatedPluginDocument doc : additionalDocuments) {
                if (!doc.isInLocalRepository() && inMemoryDocumentKey(doc).equals(string)) {
                    return new FolderOrDocuments(doc);
                }
            }
            return getDefaultValue();
        }
        else if (string.startsWith(inMemoryDocumentPipePrefix)) {
            // After the prefix comes "<urn>|<name>___<description>". pipeIndex > 0 requires a
            // non-empty URN. A matching in-memory document wins; otherwise the URN is looked up
            // locally, a placeholder equivalent is preferred, and the document itself is returned
            // unless its class is marked DoNotRememberInPreferences.
            string = string.substring(inMemoryDocumentPipePrefix.length());
            int pipeIndex = string.indexOf('|');
            if (pipeIndex > 0) {
                String nameAndDescription = string.substring(pipeIndex + 1);
                for (AnnotatedPluginDocument doc : additionalDocuments) {
                    if (!doc.isInLocalRepository() && getNameAndDescriptionKey(doc).equals(nameAndDescription)) {
                        return new FolderOrDocuments(doc);
                    }
                }

                //user could have removed the in memory document so look for an equivalent in the local repository
                final URN docUrn;
                try {
                    docUrn = new URN(string.substring(0, pipeIndex));
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(docUrn);
                    if (doc != null) {
                        FolderOrDocuments equivalentDocument = findEquivalentDocument(doc);
                        if (equivalentDocument != null) {
                            return equivalentDocument;
                        }
                        if (!DoNotRememberInPreferences.class.isAssignableFrom(doc.getDocumentClass())) {
                            return new FolderOrDocuments(doc);
                        }
                    }
                } catch (MalformedURNException e) {
                    // Unlike the plain URN branch below, a malformed URN here escapes as an
                    // unchecked exception instead of falling back to the default.
                    throw new RuntimeException(e);
                }
            }
            return getDefaultValue();
        }
        else {
            try {
                // Every piece must parse as a URN and every document must resolve. One missing
                // document makes the whole saved selection revert to the default rather than a
                // partial list.
                String[] urnStrings = string.split("\\|");
                List<URN> urns = new ArrayList<URN>();
                for(String urnString : urnStrings) {
                    urns.add(new URN(urnString));
                }
                List<AnnotatedPluginDocument> docs = loadDocuments(urns);

                if(docs.contains(null)) {
                    return getDefaultValue();
                }
                return new FolderOrDocuments(docs);
            } catch (MalformedURNException ignored) {
                //not a valid URN string, so we will just revert to default
            } catch (DocumentOperationException.Canceled canceled) {
                //loading was canceled, so we will just revert to default
            }

        }
        return getDefaultValue();
    }

    /**
     * Placeholders are matched by their placeholderField value, which holds the group passed to
     * getOptionPlaceholder. The default value is checked first when it holds exactly one document,
     * then the additional documents. Non-placeholder documents give null.
     */
    private FolderOrDocuments findEquivalentDocument(AnnotatedPluginDocument doc) {
        //we check for equivalent placeholder documents

        Object placeholderValue = doc.getFieldValue(placeholderField);
        if (placeholderValue != null) {
            FolderOrDocuments defaultValue = getDefaultValue();
            if (defaultValue.getDocuments().size() == 1) {
                Object existingVal = defaultValue.getDocuments().get(0).getFieldValue(placeholderField);
                if (existingVal != null && existingVal.equals(placeholderValue)) {
                    return defaultValue;
                }
            }


            for (AnnotatedPluginDocument placeholder : additionalDocuments) {
                Object existingVal = placeholder.getFieldValue(placeholderField);
                if (existingVal != null && existingVal.equals(placeholderValue)) {
                    return new FolderOrDocuments(placeholder);
                }
            }
        }
        return null;
    }

    /**
     *  Get actual list of selected documents based on the selected Folder or Documents
     *  Note: This method might take significant time to finish depending on the result of selection
     * @return  List of selected documents
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        // A document value returns the value's internal list directly, not a copy. A folder value
        // is listed via listDocumentsInFolder, which may run database queries.
        List<AnnotatedPluginDocument> selectedDocuments;
        if(getValue().documents != null)  {
            selectedDocuments = getValue().documents;
        } else {
            selectedDocuments = listDocumentsInFolder(getValue().folder, getSearchCache());
        }
        return selectedDocuments;
    }

    /**
     *
     * Loads a list of {@link AnnotatedPluginDocument}s for the given documentUrns, using the underlying search cache for this option if available.
     * This method is for purposes of retrieving actual documents for selected folder or documents.
     *
     * @param urns Document urns for the documents you want to retrieve.
     * @return      List of {@link AnnotatedPluginDocument} in same order as documentUrns. Items in the list may be null if the corresponding
     *              document could not be located.
     * @throws DocumentOperationException.Canceled If the user cancels the operation
     */
    private List<AnnotatedPluginDocument> loadDocuments(List<URN> urns) throws DocumentOperationException.Canceled {
        // First pass: takes each URN from the search cache where possible and leaves null as a
        // marker where not. If nothing is missing, no dialog or thread is used. Otherwise a
        // background thread fills the nulls while the progress runnable waits and watches for
        // cancellation. The result keeps the order of urns.
        final DocumentSearchCache searchCache = getSearchCache();
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        boolean needToFetchDocs = false;
        for(URN urn : urns) {
            AnnotatedPluginDocument doc = null;
            if(searchCache != null) {
                // A linear scan of the cached documents for every URN, so the cost grows with both
                // list sizes.
                Optional<AnnotatedPluginDocument> foundDoc = searchCache.getDocuments().stream().filter(d -> d.getURN().equals(urn)).findAny();
                if(foundDoc.isPresent()) {
                    doc = foundDoc.get();
                }
            }
            if(doc == null) {
                needToFetchDocs = true;
            }
            documents.add(doc);
        }
        if(!needToFetchDocs) {
            return documents;
        }

        RunnableWithProgress runnable;
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        runnable = new RunnableWithProgress() {
            @Override
            public Void run(final ProgressListener progressListener) {
                // Serves as both the completion flag and the monitor the waiting loop blocks on.
                final AtomicBoolean done = new AtomicBoolean(false);
                new Thread(new Runnable() {
                    public void run() {
                        for(int i = 0; i < documents.size(); i++) {
                            if(documents.get(i) == null) {
                                documents.set(i, DocumentUtilities.getDocumentByURN(urns.get(i)));
                            }
                        }
                        // Setting the flag and notifying under the lock wakes the waiting loop at
                        // once rather than after its timeout.
                        synchronized (done) {
                            done.set(true);
                            done.notifyAll();
                        }
                    }
                }).start();
                
                progressListener.setIndeterminateProgress();
                // Waking at least every 50 ms bounds how long a cancel request goes unnoticed. The
                // flag is rechecked after every wait, so a notify that arrives before wait is
                // entered is not lost.
                while(true) {
                    if(progressListener.isCanceled()) {
                        cancelled.set(true);
                        return null;
                    }
                    synchronized (done) {
                        try {
                            done.wait(50);
                        } catch (InterruptedException e) {
                            // nothing
                        }
                        if(done.get()) {
                            break;
                        }
                    }
                }
                return null;
            }

        };

        // The displayed label minus a trailing colon, so "Primers:" gives "Loading Primers".
        String message = "Loading " + getDisplayedLabel();
        if(message.endsWith(":")) {
            message = message.substring(0, message.length() - 1);
        }
        PrivateUtilities.executeWithDelayDialog(null, message, runnable, true);

        // Cancellation is signalled through the flag the runnable set, and is turned into the
        // checked Canceled exception that getValueFromString catches.
        if(cancelled.get()) {
            throw new DocumentOperationException.Canceled();
        }
        return documents;
    }

    /**
     * A document must match one of documentTypes, and also pass documentFilter when one is set.
     */
    private boolean isAcceptable(AnnotatedPluginDocument document) {
        if (DocumentType.matches(documentTypes, document)) {
            if (documentFilter != null) {
                if (!documentFilter.accepts(document)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a cache, the folder is browsed, every alias is followed to its target, and targets
     * failing isAcceptable are dropped. With a cache, cached documents whose database is the
     * folder or lies beneath it are kept as they are. Aliases are then queried so their acceptable
     * targets can be added.
     */
    private List<AnnotatedPluginDocument> listDocumentsInFolder(WritableDatabaseService folder, DocumentSearchCache searchCache) {
        final List<AnnotatedPluginDocument> documentsInFolder = new ArrayList<AnnotatedPluginDocument>();
        // not using search cache:
        if(searchCache == null) {
            try {
                List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
                for (AnnotatedPluginDocument doc : folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
                    AnnotatedPluginDocument d = AliasDocument.followAlias(doc);
                    if(isAcceptable(d)) {
                        result.add(d);
                    }
                }
                return result;
            } catch (DatabaseServiceException e) {
                // Database failures escape as an unchecked wrapper, so callers such as
                // getDocuments do not declare DatabaseServiceException.
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            }
        } else {
        // using search cache:
            List<AnnotatedPluginDocument> cachedDocs = searchCache.getDocuments();
            for (int i = 0, cachedDocsSize = cachedDocs.size(); i < cachedDocsSize; i++) {
                AnnotatedPluginDocument doc = cachedDocs.get(i);
                if(isDescendantService(folder, doc.getDatabase())) {
                    documentsInFolder.add(doc);
                }
            }
            // search cache only gets the aliases themselves, we may be interested in what they point to:
            if (!searchCache.getDocumentType().equals(DocumentType.ALIAS_DOCUMENT_TYPE)) {
                try {
                    for (AnnotatedPluginDocument doc : folder.retrieve(Query.Factory.createAliasQuery(true), ProgressListener.EMPTY)) {
                        if (doc.getDocumentType().equals(DocumentType.ALIAS_DOCUMENT_TYPE)) {
                            AnnotatedPluginDocument aliasDoc = AliasDocument.followAlias(doc);
                            if(isAcceptable(aliasDoc)) {
                                // The alias's own location decides membership, not the target's,
                                // so a target stored elsewhere is included when its alias lies in
                                // the folder.
                                if(isDescendantService(folder, doc.getDatabase())) {
                                    documentsInFolder.add(aliasDoc);
                                }
                            }
                        }
                    }
                } catch (DatabaseServiceException e) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
                }
            }
        }
        return documentsInFolder;
    }

    /**
     * Walks maybeChild's parent chain comparing by identity. The parent itself counts as a
     * descendant, and reaching null ends the walk with false.
     */
    private static boolean isDescendantService(WritableDatabaseService parent, GeneiousService maybeChild) {
        if(maybeChild == null) {
            return false;
        }
        if(maybeChild == parent) {
            return true;
        }
        return isDescendantService(parent, maybeChild.getParentService());
    }

    @Override
    protected void setValueOnComponent(JPanel component, final FolderOrDocuments newValue) {
        
        final DocumentChooser chooser = (DocumentChooser)component;

        // Additional documents are synced first, so the chooser already knows every document in
        // newValue when it builds entries for it.
        syncAdditionalDocuments(newValue, chooser);

        chooser.setValue(newValue);
    }

    /**
     * Keeps additionalDocuments covering selected documents that the chooser could not find
     * otherwise. Without a cache, documents with no database are appended, and this path does no
     * duplicate check. With a cache, documents absent from both the cache and the list are added.
     * Folder values leave the list unchanged.
     */
    private void syncAdditionalDocuments(FolderOrDocuments newValue, DocumentChooser chooser) {
        if(additionalDocuments == null) {
            additionalDocuments = new ArrayList<AnnotatedPluginDocument>();
        }
        // ensure the additionalDocuments list contains all documents that are not part of the underlying search cache and which are not locally available:
        if(newValue.documents != null) {
            DocumentSearchCache cache = getSearchCache();
            List<AnnotatedPluginDocument> cachedDocs = null;
            if (cache != null) {
                cachedDocs = cache.getDocuments();
            }

            for (AnnotatedPluginDocument doc : newValue.documents) {
                if(cache == null) {
                    if(doc.getDatabase() == null) {
                        additionalDocuments.add(doc);
                    }
                } else {
                    if(!cachedDocs.contains(doc) && !additionalDocuments.contains(doc)) {
                        additionalDocuments.add(doc);
                    }
                }
            }
        }
        chooser.setAdditionalDocuments(additionalDocuments);
    }

    /**
     * Sorts the types by readable name, adds "s" to each, and joins them with
     * StringUtilities.humanJoin; "Nucleotide Sequence" becomes "Nucleotide Sequences".
     */
    private String describeDocumentTypes(Set<DocumentType<?>> documentTypes) {
        List<DocumentType> documentTypeList = new ArrayList<DocumentType>(documentTypes);
        Collections.sort(documentTypeList, new Comparator<DocumentType>() {
            public int compare(DocumentType documentType, DocumentType documentType1) {
                return documentType.humanReadableName.compareTo(documentType1.humanReadableName);
            }
        });
        List<String> documentTypeStrings = new ArrayList<String>();
        for(DocumentType type: documentTypeList) {
            documentTypeStrings.add(type.humanReadableName + "s");
        }
        String documentTypeString = StringUtilities.humanJoin(documentTypeStrings);
        // Only when exactly one type is accepted and its plural starts with "Oligo" is the text
        // shortened to "Oligos".
        if(documentTypes.size() == 1 && documentTypeString.startsWith("Oligo")) {
            documentTypeString = "Oligos";
        }
        return documentTypeString;

    }

    /**
     * Creates the chooser component: a list of the chosen documents when multiple selection is allowed,
     * otherwise a combo box of documents, each with a "Choose..." button.
     *
     * @return the chooser panel
     */
    protected JPanel createComponent() {
        // Set before anything else so the pre-component setters start rejecting calls from here
        // on.
        componentCreated = true;
        final FolderOrDocuments currentValue = getValue();
        final DocumentChooser chooser;
        if(allowMultipleSelection) {
            chooser = new MultiDocumentChooser(documentTypes, currentValue, additionalDocuments, fieldsToDisplay, getSearchCache());
        } else {
            AnnotatedPluginDocument document;
            // The combo holds one entry at a time, so documents that are deleted are dropped, one
            // remaining document is used as is, and several are wrapped in a MultipleDocuments
            // document.
            if(currentValue == null || currentValue.documents.size() == 0) {
                document = null;
            }
            else {
                // remove deleted documents from the documents list
                List<AnnotatedPluginDocument> nonDeletedDocs = new ArrayList<AnnotatedPluginDocument>();
                for(AnnotatedPluginDocument adoc : currentValue.getDocuments()) {
                    if(!isDeletedDocument(adoc)) {
                        nonDeletedDocs.add(adoc);
                    }
                }
                if(nonDeletedDocs.isEmpty()) {
                    document =  null;
                }
                else if(nonDeletedDocs.size() == 1) {
                    document = nonDeletedDocs.get(0);
                }
                else {
                    MultipleDocumentsHolder.MultipleDocuments multipleDocuments = new MultipleDocumentsHolder.MultipleDocuments(nonDeletedDocs);
                    document = DocumentUtilities.createAnnotatedPluginDocument(multipleDocuments);
                }
            }
            chooser = new SingleDocumentChooser(documentTypes, document, additionalDocuments, fieldsToDisplay, getSearchCache(), getChooserPreferenceKey(), allowMultipleOnSingleChooser, allDocumentsUsedWhenNothingSelected);
        }

        // Every user change in the chooser is copied into the option's value through this
        // listener.
        chooser.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                setValue(chooser.getValue());
            }
        });
        return chooser;
    }

    /**
     * Base for both choosers: holds the shared extra-document list, the types, the change
     * listeners and no-op hooks. The hooks are overridden only by the single chooser.
     */
    private abstract static class DocumentChooser extends JPanel {
        List<AnnotatedPluginDocument> extraDocuments;

        private SimpleListenerManager changeListeners = new SimpleListenerManager();
        protected boolean allDocumentsUsedWhenNothingSelected = false;
        protected final Set<DocumentType<?>> documentTypes;

        protected DocumentChooser(Set<DocumentType<?>> documentTypes, List<AnnotatedPluginDocument> extraDocuments) {
            this.extraDocuments = extraDocuments;
            this.documentTypes = documentTypes;
        }

        public abstract FolderOrDocuments getValue();
        public abstract void setValue(FolderOrDocuments folderOrDocuments);

        @Override
        public abstract void setEnabled(boolean b);

        protected final void fireChangeListeners() {
            changeListeners.fire();
        }

        public final void addChangeListener(SimpleListener simpleListener) {
            changeListeners.add(simpleListener);
        }

        public final void removeChangeListener(SimpleListener simpleListener) {
            changeListeners.remove(simpleListener);
        }

        /**
         * Fires the change listeners, so the option's value is re-read from the chooser right
         * after this flag changes.
         */
        public void setAllDocumentsUsedWhenNothingSelected(boolean allDocumentsUsedWhenNothingSelected) {
            this.allDocumentsUsedWhenNothingSelected = allDocumentsUsedWhenNothingSelected;
            changeListeners.fire();
        }

        public void setAdditionalDocuments(List<AnnotatedPluginDocument> newList) {
            this.extraDocuments = newList;
        }

        /**
         * These hooks do nothing here, so the multiple-document chooser ignores
         * additional-document and display changes.
         */
        void additionalDocumentAdded(AnnotatedPluginDocument additionalDocument, AdditionalDocumentPlacement placement) {}
        void additionalDocumentRemoved(AnnotatedPluginDocument removedDocument, AdditionalDocumentPlacement placementBeforeRemoval) {}
        void additionalDocumentPlacementChanged(AnnotatedPluginDocument pluginDocument, AdditionalDocumentPlacement placement) {}
        void documentDisplayChanged(AnnotatedPluginDocument pluginDocument) {}
        void noneOptionAvailabilityChanged(boolean noneAvailable) {}

        /**
         * Persists current component value to a cache for quick access on next appearance of the component with same key. Must be called from EDT.
         */
        public void saveRecents() {}

    }

    /**
     * Shows the current value as a read-only list beside a "Choose..." button. The value only
     * changes through the search dialog or setValue.
     */
    private class MultiDocumentChooser extends DocumentChooser {
        private FolderOrDocuments value;
        private List<DocumentField> fieldsToDisplay;
        private JList documentListComponent;
        private JButton chooseButton;
        private JScrollPane scroller;

        private MultiDocumentChooser(final Set<DocumentType<?>> documentTypes, FolderOrDocuments value, List<AnnotatedPluginDocument> extraDocuments, final List<DocumentField> fieldsToDisplay, final DocumentSearchCache searchCache) {
            super(documentTypes, extraDocuments);

            this.value = value;
            this.fieldsToDisplay = fieldsToDisplay;
            
            setLayout(new BorderLayout());
            setOpaque(false);
            
            documentListComponent = new JList();
            // The list stays disabled so it cannot be selected or focused, while the renderer
            // re-enables each cell and the foreground is forced to black so the entries are not
            // grayed out.
            documentListComponent.setEnabled(false);
            documentListComponent.setForeground(Color.black);
            documentListComponent.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList jList, Object o, int i, boolean b, boolean b1) {
                    Component c = super.getListCellRendererComponent(jList, o, i, b, b1);
                    c.setEnabled(true);
                    return c;
                }
            });

            scroller = new JScrollPane(documentListComponent);
            // Keeps the default width but fixes the height at 60 pixels so the list occupies a
            // small scrolling area.
            scroller.setPreferredSize(new Dimension(scroller.getPreferredSize().width, 60));
            add(scroller, BorderLayout.CENTER);

            chooseButton = new GButton("Choose...");
            chooseButton.setOpaque(false);
            chooseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opens the search dialog with multiple selection on. A null result means the
                    // dialog produced no new value, so the value stays; the list is refreshed
                    // either way.
                    FolderOrDocuments newValue = PluginUtilities.displayDocumentSearchDialog(getChooserPreferenceKey(), searchCache, documentTypes, documentFilter, documentTypeDescription, MultiDocumentChooser.this.extraDocuments, MultiDocumentChooser.this.value, MultiDocumentChooser.this.fieldsToDisplay, true, allDocumentsUsedWhenNothingSelected, chooseButton);
                    if(newValue != null) {
                        MultiDocumentChooser.this.value = newValue;
                        fireChangeListeners();
                    }
                    updateDocumentListComponent();
                }
            });
            JPanel chooseButtonSectionHolder = new GPanel(new FlowLayout());
            chooseButtonSectionHolder.add(chooseButton);
            add(chooseButtonSectionHolder, BorderLayout.EAST);
        }

        /**
         * Only the button and scroller change state; the list itself always stays disabled.
         */
        @Override
        public void setEnabled(boolean b) {
            chooseButton.setEnabled(b);
            scroller.setEnabled(b);
        }

        @Override
        public void setToolTipText(String tooltipText) {
            super.setToolTipText(tooltipText);
            documentListComponent.setToolTipText(tooltipText);
            chooseButton.setToolTipText(tooltipText);
        }

        public FolderOrDocuments getValue() {
            return value;
        }

        public void setValue(FolderOrDocuments value) {
            this.value = value;
            updateDocumentListComponent();
        }

        /**
         * A folder value shows one gray line "All <types> in <folder>". An empty list with
         * allDocumentsUsedWhenNothingSelected shows "All Folders". An empty list without that flag
         * shows nothing. Otherwise each document name is listed in order.
         */
        public void updateDocumentListComponent() {

            Vector<String> documentList = new Vector<String>();

            String documentTypeString = describeDocumentTypes(documentTypes);
            if(value.documents == null) {
                documentList.add("<html><i><font color=\"gray\">All " + documentTypeString + " in " + value.folder.getFolderName() + "</font></i></html>");
            }
            if(value.documents != null) {
                if(value.documents.isEmpty() && allDocumentsUsedWhenNothingSelected) {
                    documentList.add("<html><i><font color=\"gray\">All Folders</font></i></html>");
                }
                else {
                    for(AnnotatedPluginDocument apd : value.documents) {
                        documentList.add(apd.getName());
                    }
                }
            }
            documentListComponent.setListData(documentList);
            invalidate();
        }
    }


    /**
     * Writes the counterpart of the XML constructor: types, flags, the search-cache attribute,
     * loaded additional documents and display fields. A filter makes serialization fail after the
     * element has been built.
     */
    public Element toXML() {

        Element optionElement = super.toXML();
        
        for(DocumentType dt: documentTypes) {
            Element element = new Element("DocumentType");
            {
                element.addContent(new Element("Description").setText(dt.humanReadableName));
                element.addContent(new Element("Class").setText(dt.classOfDocument.getCanonicalName()));
            }

            optionElement.addContent(element);
        }

        optionElement.addContent(new Element("allowMultipleSelection").setText("" + allowMultipleSelection));
        optionElement.addContent(new Element("allDocumentsUsedWhenNothingSelected").setText("" + allDocumentsUsedWhenNothingSelected));
        optionElement.addContent(new Element("cantChooseNone").setText("" + cantChooseNone));
        optionElement.addContent(new Element("allowMultipleSelectionOnSingleChooserStyleInterface").setText("" + allowMultipleOnSingleChooser));

        if(allowSearchCache != null)  {
            optionElement.setAttribute("allowSearchCache", "" + allowSearchCache);
        }
        
        if(documentTypeDescription != null)  {
            optionElement.setAttribute("documentTypeDescription", documentTypeDescription);
        }

        if(additionalDocuments != null) {
            for(AnnotatedPluginDocument doc: additionalDocuments) {
                // Only additional documents whose plugin document is already loaded are written;
                // unloaded ones are left out of the XML.
                PluginDocument pluginDocument = doc.getDocumentOrNull();
                if (pluginDocument != null) {
                    optionElement.addContent(XMLSerializer.classToXML("Document", pluginDocument));
                }
            }
        }
        
        if(fieldsToDisplay != null) {
            Element fieldsElement = new Element("Fields");
            for(DocumentField field: fieldsToDisplay) {
                fieldsElement.addContent(XMLSerializer.classToXML("Field", field));
            }
            optionElement.addContent(fieldsElement);
        }

        if(documentFilter != null) {
            throw new IllegalStateException("Can't serialize a DocumentSelectionOption that has a filter");

        }
        return optionElement;
    }

    /**
     *    Provides possible values for any GUI components that might need it.
     */
    public enum AdditionalDocumentPlacement {
        /**
         * Documents that were added by using addAdditionalDocument are added to this section of the list of document choices.
         */
        ADDITIONAL_DOCUMENTS_SECTION,
        /**
         * Each additional document added with this placement is added to this section of the list of document choices.
         * This section should be in the same area as the section where the "none" option is displayed.
         * If there are no additional documents here then there will be nothing displayed here.
         */
        WITH_NONE_OPTION
    }


    /**
     * @see #addAdditionalDocument(AnnotatedPluginDocument, AdditionalDocumentPlacement ) #addAdditionalDocument(AnnotatedPluginDocument, AdditionalDocumentPlacement.ADDITIONAL_DOCUMENTS_SECTION)
     */
    public void addAdditionalDocument(AnnotatedPluginDocument document) {
        addAdditionalDocument(document, AdditionalDocumentPlacement.ADDITIONAL_DOCUMENTS_SECTION);
    }

    /**
     * Maps a document URN to its requested section; a URN with no entry counts as
     * ADDITIONAL_DOCUMENTS_SECTION in getPlacement.
     */
    private final Map<URN, AdditionalDocumentPlacement> placements = new ConcurrentHashMap<URN, AdditionalDocumentPlacement>();

    /**
     * Documents are identified by URN. Adding a new one appends it and tells the chooser.
     * Re-adding with the same placement does nothing. Re-adding with another placement only moves
     * its entry. The placement map is updated before the duplicate check, so the chooser already
     * sees the new placement.
     */
    public void addAdditionalDocument(final AnnotatedPluginDocument document, final AdditionalDocumentPlacement placement) {
        if(placement == null) {
            throw new IllegalArgumentException("placement cannot be null");
        }
        runOnEventThread(new Runnable() {
            public void run() {
                if (additionalDocuments == null) {
                    additionalDocuments = new ArrayList<>();
                }

                // The old placement is read before being overwritten, so a same-placement re-add
                // can be detected.
                AdditionalDocumentPlacement currentPlacement = getPlacement(document);
                placements.put(document.getURN(), placement);

                boolean alreadyExists = containsDocumentWithUrn(additionalDocuments, document);
                if (alreadyExists && currentPlacement == placement) {
                    return;
                }

                if (!alreadyExists) {
                    additionalDocuments.add(document);
                }

                if (componentCreated) {
                    DocumentChooser chooser = (DocumentChooser) getComponent();
                    // The list is handed over first, so the chooser's section checks see the
                    // updated documents when the hook runs.
                    chooser.setAdditionalDocuments(additionalDocuments);
                    if (alreadyExists) {
                        chooser.additionalDocumentPlacementChanged(document, placement);
                    } else {
                        chooser.additionalDocumentAdded(document, placement);
                    }
                }
            }
        });
    }

    private AdditionalDocumentPlacement getPlacement(AnnotatedPluginDocument apd) {
        AdditionalDocumentPlacement currentPlacement = placements.get(apd.getURN());
        return currentPlacement != null ? currentPlacement : AdditionalDocumentPlacement.ADDITIONAL_DOCUMENTS_SECTION;
    }

    /**
     * Before the component exists, the work runs immediately on the caller's thread. Afterwards it
     * is run through ThreadUtilities.invokeNowOrWait, so the Swing components are updated from the
     * event dispatch thread.
     */
    private void runOnEventThread(Runnable run) {
        if(componentCreated) {
            ThreadUtilities.invokeNowOrWait(run);
        }
        else {
            run.run();
        }
    }

    /**
     * The old placement is captured before the map entry is removed, so the chooser knows which
     * section may now be empty. Every list entry with the same URN is removed.
     */
    public void removeAdditionalDocument(final AnnotatedPluginDocument document) {
        runOnEventThread(new Runnable() {
            public void run() {
                AdditionalDocumentPlacement currentPlacement = getPlacement(document);
                placements.remove(document.getURN());
                if(additionalDocuments != null) {
                    for(Iterator<AnnotatedPluginDocument> it = additionalDocuments.iterator(); it.hasNext();) {
                        AnnotatedPluginDocument pluginDocument = it.next();
                        if(pluginDocument.getURN().equals(document.getURN())) {
                            it.remove();
                        }
                    }
                }


                if(componentCreated) {
                    DocumentChooser chooser = (DocumentChooser) getComponent();
                    chooser.setAdditionalDocuments(additionalDocuments);
                    chooser.additionalDocumentRemoved(document, currentPlacement);
                }
            }
        });
    }


    public void documentDisplayChanged(final AnnotatedPluginDocument pluginDocument) {
        runOnEventThread(new Runnable() {
            public void run() {
                if (componentCreated) {
                    ((DocumentChooser) getComponent()).documentDisplayChanged(pluginDocument);
                }
            }
        });
    }

    /**
     * Matches by URN, not by object identity, so two objects for the same document count as one.
     */
    private static boolean containsDocumentWithUrn(List<AnnotatedPluginDocument> documents, AnnotatedPluginDocument document) {
        for(AnnotatedPluginDocument pluginDocument : documents) {
            if(pluginDocument.getURN().equals(document.getURN())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Documents whose class implements this marker are not brought back as a selection from a
     * saved URN string in getValueFromString.
     */
    public static interface DoNotRememberInPreferences extends PluginDocument {

    }

    /**
     * Combo order: selected document, recent documents, a loading placeholder, NONE_DIVIDER,
     * None/All, documents placed with none, EXTRA_DOCS_DIVIDER, then other additional documents.
     * Dividers appear only when their sections have entries.
     */
    private class SingleDocumentChooser extends DocumentChooser {
        /**
         * Sentinel entries whose names can never be URNs, so the selection listener can tell them
         * apart from documents.
         */
        private final OptionValue NONE = new OptionValue("none", "<html><i>None&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</i></html>");
        /**
         * A disabled placeholder shown until loadRecents swaps in the stored recent documents.
         */
        private final OptionValue LOADING_RECENTS = new OptionValue("loadingRecents", "Loading recent documents...", null, false);
        private final OptionValue NONE_DIVIDER = new OptionValue("divider2", "", "", false);
        private final OptionValue EXTRA_DOCS_DIVIDER = new OptionValue("divider3", "", "", false);
        private final OptionValue ALL_IN_DATABASE = new OptionValue("allDocumentsInDatabase", "<html><i>All folders</i></html>");
        private final String preferencesKey;
        private final List<DocumentField> fieldsToDisplay;
        private final ComboBoxOption<OptionValue> comboOption;
        /**
         * Recent-document URN lists are stored in a "recentDocs" child node of this package's user
         * preferences, one key per chooser preference key.
         */
        private final Preferences preferences = Preferences.userNodeForPackage(DocumentSelectionOption.class).node("recentDocs");
        private final List<AnnotatedPluginDocument> recentDocuments = new ArrayList<AnnotatedPluginDocument>();
        private final JButton chooseButton;
        private AnnotatedPluginDocument selectedDocument = null;
        /**
         * Every document the combo can show must be entered here, because the selection listener
         * resolves the chosen URN through this map only.
         */
        private Map<URN, AnnotatedPluginDocument> documentCache = new HashMap<URN, AnnotatedPluginDocument>();

        public SingleDocumentChooser(final Set<DocumentType<?>> documentTypes, final AnnotatedPluginDocument selectedDocument, List<AnnotatedPluginDocument> extraDocuments, List<DocumentField> fieldsToDisplay, final DocumentSearchCache searchCache, String preferencesKey, final boolean allowMultiplesOnComboBox, boolean allDocumentsUsedWhenNothingSelected) {
            super(documentTypes, extraDocuments);
            this.fieldsToDisplay = fieldsToDisplay;
            this.preferencesKey = preferencesKey;
            this.allDocumentsUsedWhenNothingSelected = allDocumentsUsedWhenNothingSelected;

            setLayout(new BorderLayout());
            setOpaque(false);

            // Must run before loadRecents, because it seeds recentDocuments with the selected
            // document and rejects a non-empty list.
            List<OptionValue> options = getInitialOptionValuesAndCacheDocuments(extraDocuments, selectedDocument);
            
            // The first entry becomes the initial value; setSelectedDocument corrects it just
            // below.
            comboOption = new Options(SingleDocumentChooser.class).addComboBoxOption("chooser", "", options, options.get(0));
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    // None/All clears the selection. Any other value's name is parsed as a URN and
                    // resolved through documentCache.
                    if(comboOption.getValue() == getAllOrNoneOption()) {
                        SingleDocumentChooser.this.selectedDocument = null;
                    } else { 
                        try {
                            SingleDocumentChooser.this.selectedDocument = documentCache.get(new URN(comboOption.getValue().getName()));
                        } catch (MalformedURNException e) {
                            throw new IllegalStateException("Option value encountered with illegal URN string", e);
                        }
                    }
                    fireChangeListeners();
                }
            };
            comboOption.addChangeListener(listener);
            // Runs after the chooser's own listener is attached, so selectedDocument stays in
            // step. The option's listener is only added later in createComponent, so this initial
            // choice does not feed back into the option.
            setSelectedDocument(selectedDocument);
            Box labelHolder = Box.createVerticalBox();
            labelHolder.setBorder(new EmptyBorder(0, 0, 0, 5));
            labelHolder.add(Box.createVerticalGlue());
            labelHolder.add(comboOption.getComponent());
            labelHolder.add(Box.createVerticalGlue());

            add(labelHolder, BorderLayout.CENTER);

            chooseButton = new GButton("Choose...") {
                @Override
                public Dimension getPreferredSize() {
                    // Two pixels shorter than the button's normal preferred height, with the width
                    // unchanged.
                    return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height - 2);
                }
            };
            chooseButton.setOpaque(false);
            chooseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog starts from the current single selection and gets no extra
                    // documents. The multiple-selection flags decide whether it may return several
                    // documents.
                    FolderOrDocuments currentValue = SingleDocumentChooser.this.selectedDocument == null ? FolderOrDocuments.EMPTY : new FolderOrDocuments(SingleDocumentChooser.this.selectedDocument);
                    List<AnnotatedPluginDocument> extraDocuments = Collections.emptyList();
                    FolderOrDocuments newValue = PluginUtilities.displayDocumentSearchDialog(getChooserPreferenceKey(), searchCache, documentTypes, documentFilter, documentTypeDescription, extraDocuments, currentValue, SingleDocumentChooser.this.fieldsToDisplay, allowMultiplesOnComboBox, allowMultipleOnSingleChooser, SingleDocumentChooser.this);
                    if (newValue != null) {
                        PossibleResize possibleResize = new PossibleResize(SingleDocumentChooser.this, true);

                        // A folder result is expanded at once into a wrapper of its documents,
                        // because this chooser never holds a folder value.
                        if (newValue.documents == null && newValue.folder != null) {
                            MultipleDocumentsHolder.MultipleDocuments multipleDocuments = new MultipleDocumentsHolder.MultipleDocuments(listDocumentsInFolder(newValue.folder, searchCache));
                            setSelectedDocument(DocumentUtilities.createAnnotatedPluginDocument(multipleDocuments));
                        }
                        else if(newValue.documents != null) {
                            if(newValue.documents.size() > 1) {
                                MultipleDocumentsHolder.MultipleDocuments multipleDocuments = new MultipleDocumentsHolder.MultipleDocuments(newValue.documents);
                                setSelectedDocument(DocumentUtilities.createAnnotatedPluginDocument(multipleDocuments));
                            }
                            else if(newValue.documents.size() == 0) {
                                setSelectedDocument(null);
                            }
                            else {
                                setSelectedDocument(newValue.documents.get(0));
                            }
                        }
                        possibleResize.apply();
                    }
                }
            });

            add(chooseButton, BorderLayout.EAST);

            // Started last, once comboOption and the initial entries exist for it to update.
            loadRecents();
        }

        /**
         * Null selects None/All. Otherwise the document is cached. When no entry has its URN,
         * getValueFromString returns some other entry, so an entry is created at the top, preceded
         * by the divider that should follow recents when it is missing. The entry is then
         * selected.
         */
        private void setSelectedDocument(AnnotatedPluginDocument doc) {
            selectedDocument = doc;
            if(doc == null) {
                comboOption.setValue(getAllOrNoneOption());
            }
            else {
                documentCache.put(doc.getURN(), doc);
                String urn = doc.getURN().toString();
                OptionValue docOption = comboOption.getValueFromString(urn); 
                if(!docOption.getName().equals(urn)) {
                    List<OptionValue> possibleValues = comboOption.getPossibleOptionValues();
                    OptionValue dividerAfterRecents = getDividerAfterRecents();
                    // Without recents the section heading divider may have been removed, so it is
                    // restored to separate the new top entry from the following section.
                    if (dividerAfterRecents != null && !comboOption.getPossibleOptionValues().contains(dividerAfterRecents)) {
                        possibleValues.add(0, dividerAfterRecents);
                    }
                    possibleValues.add(0, createOptionValue(doc));
                    comboOption.setPossibleValues(possibleValues);
                }
                comboOption.setValueFromString(urn);
            }
        }

        private List<OptionValue> getInitialOptionValuesAndCacheDocuments(List<AnnotatedPluginDocument> extraDocuments, final AnnotatedPluginDocument selectedDocument) {
            if(!recentDocuments.isEmpty()) {
                throw new IllegalStateException("Recent documents should not be loaded before calling getInitialOptionValues");
            }
            List<OptionValue> options = new ArrayList<OptionValue>();
            List<AnnotatedPluginDocument> allDocs = new ArrayList<AnnotatedPluginDocument>();
            // A selected document that is also an extra document is shown only in its section;
            // otherwise it heads the list and counts as the first recent document.
            if(selectedDocument != null) {
                documentCache.put(selectedDocument.getURN(), selectedDocument);
                boolean presentInExtraDocs = containsURN(extraDocuments, selectedDocument);

                if (!presentInExtraDocs) {
                    options.add(createOptionValue(selectedDocument));
                    allDocs.add(selectedDocument);
                    recentDocuments.add(selectedDocument);
                }
            }

            List<AnnotatedPluginDocument> addToNoneSection = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> addToDefaultSection = new ArrayList<AnnotatedPluginDocument>();

            for(AnnotatedPluginDocument doc : extraDocuments) {
                if (isPlacedWithNoneOption(doc)) {
                    addToNoneSection.add(doc);
                } else {
                    addToDefaultSection.add(doc);
                }
            }

            options.add(LOADING_RECENTS);
            // None/All is hidden only when the option forbids none and a document is already
            // selected; with nothing selected it must stay so the combo has a valid current value.
            boolean showAllOrNoneOption = !cantChooseNone || selectedDocument == null;
            // The divider is needed if the none section has anything at all: the None/All entry or
            // documents placed with it.
            if(showAllOrNoneOption || !addToNoneSection.isEmpty()) {
                options.add(NONE_DIVIDER);
            }
            if(showAllOrNoneOption) {
                options.add(getAllOrNoneOption());
            }

            // URN checks against allDocs keep a document from appearing twice across the selected
            // entry and both sections.
            for(AnnotatedPluginDocument doc : addToNoneSection) {
                if (!containsURN(allDocs, doc)) {
                    options.add(createOptionValue(doc));
                    allDocs.add(doc);
                    documentCache.put(doc.getURN(), doc);
                }
            }

            if (!addToDefaultSection.isEmpty()) {
                options.add(EXTRA_DOCS_DIVIDER);
            }

            for(AnnotatedPluginDocument doc : addToDefaultSection) {
                if (!containsURN(allDocs, doc)) {
                    options.add(createOptionValue(doc));
                    allDocs.add(doc);
                    documentCache.put(doc.getURN(), doc);
                }
            }

            return options;
        }


        /**
         * "All folders" replaces "None" only when multiple selection is allowed on the combo and
         * an empty value means all documents.
         */
        private boolean useAllInsteadOfNone() {
            return allowMultipleOnSingleChooser && allDocumentsUsedWhenNothingSelected;
        }

        private OptionValue getAllOrNoneOption() {
            return useAllInsteadOfNone() ? ALL_IN_DATABASE : NONE;
        }

        private boolean isPlacedWithNoneOption(AnnotatedPluginDocument doc) {
            return getPlacement(doc) == AdditionalDocumentPlacement.WITH_NONE_OPTION;
        }

        private boolean containsURN(Collection<AnnotatedPluginDocument> withoutNone, AnnotatedPluginDocument selectedDocument) {
            for (AnnotatedPluginDocument current : withoutNone) {
                if (current.getURN().equals(selectedDocument.getURN())) {
                    return true;
                }
            }
            return false;
        }


        public void saveRecents() {
            if(!EventQueue.isDispatchThread()) {
                throw new IllegalStateException("saveRecents must be called from the EDT");
            }

            // Only a local, non-placeholder selection is remembered. It moves to the front, so
            // recents [B, C] with C selected become [C, B].
            if (selectedDocument != null && selectedDocument.isInLocalRepository() &&
                    selectedDocument.getFieldValue(placeholderField) == null) {
                recentDocuments.remove(selectedDocument);
                recentDocuments.add(0, selectedDocument);

                int maxRecentDocuments = UserEditablePreferences.getIntSettingIfNotPresent("Options.maxRecentDocuments", 10);
                List<String> toStore = new ArrayList<String>();
                // The limit counts every entry examined, including non-local ones that are
                // skipped, so fewer than maxRecentDocuments URNs may be stored.
                for(int i = 0; i < recentDocuments.size() && i < maxRecentDocuments; i++) {
                    AnnotatedPluginDocument recentDoc = recentDocuments.get(i);
                    if(recentDoc.isInLocalRepository()) {
                        toStore.add(recentDoc.getURN().toString());

                    }
                }
                preferences.put(preferencesKey, StringUtilities.listToString(toStore));
            }
        }

        @Override
        void additionalDocumentAdded(final AnnotatedPluginDocument additionalDocument, final AdditionalDocumentPlacement placement) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    List<OptionValue> options = comboOption.getPossibleOptionValues();
                    if (shownIn(options, additionalDocument)) {
                        return;
                    }
                    documentCache.put(additionalDocument.getURN(), additionalDocument);
                    insertInSection(options, additionalDocument, placement);
                    comboOption.setPossibleValues(options);
                }
            });
        }

        @Override
        void additionalDocumentRemoved(final AnnotatedPluginDocument removedDocument, final AdditionalDocumentPlacement placementBeforeRemoval) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    String removedDocumentUrn = removedDocument.getURN().toString();
                    if(selectedDocument != null && selectedDocument.getURN().toString().equals(removedDocumentUrn)) {
                        return;
                    }
                    List<OptionValue> options = comboOption.getPossibleOptionValues();

                    if (!options.removeIf(o -> o.getName().equals(removedDocumentUrn))) {
                        return;
                    }

                    removeDividerOfEmptiedSection(options, placementBeforeRemoval);
                    comboOption.setPossibleValues(options);
                }
            });
        }

        @Override
        void additionalDocumentPlacementChanged(final AnnotatedPluginDocument pluginDocument, final AdditionalDocumentPlacement placement) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    String removedDocumentUrn = pluginDocument.getURN().toString();
                    if(selectedDocument != null && selectedDocument.getURN().toString().equals(removedDocumentUrn)) {
                        return;
                    }
                    List<OptionValue> options = comboOption.getPossibleOptionValues();

                    if (!options.removeIf(o -> o.getName().equals(removedDocumentUrn))) {
                        return;
                    }

                    removeDividerOfEmptiedSection(options, AdditionalDocumentPlacement.WITH_NONE_OPTION);
                    removeDividerOfEmptiedSection(options, AdditionalDocumentPlacement.ADDITIONAL_DOCUMENTS_SECTION);
                    insertInSection(options, pluginDocument, placement);
                    comboOption.setPossibleValues(options);
                }
            });
        }

        @Override
        void documentDisplayChanged(final AnnotatedPluginDocument pluginDocument) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    String urn = pluginDocument.getURN().toString();
                    List<OptionValue> options = comboOption.getPossibleOptionValues();
                    for (int i = 0; i < options.size(); i++) {
                        if (options.get(i).getName().equals(urn)) {
                            options.set(i, createOptionValue(pluginDocument));
                            comboOption.setPossibleValues(options);
                            return;
                        }
                    }
                }
            });
        }

        /**
         * A with-none entry goes at the end of the none section, just before EXTRA_DOCS_DIVIDER or
         * at the end, adding NONE_DIVIDER first if missing. Other entries are appended after
         * EXTRA_DOCS_DIVIDER, which is added if missing.
         */
        private void insertInSection(List<OptionValue> options, AnnotatedPluginDocument pluginDocument, AdditionalDocumentPlacement placement) {
            if (placement == AdditionalDocumentPlacement.WITH_NONE_OPTION) {
                int indexOfDefaultSection = options.indexOf(EXTRA_DOCS_DIVIDER);
                int index = indexOfDefaultSection >= 0 ? indexOfDefaultSection : options.size();
                if (!options.contains(NONE_DIVIDER)) {
                    options.add(index, NONE_DIVIDER);
                    index++;
                }
                options.add(index, createOptionValue(pluginDocument));
            } else {
                if (!options.contains(EXTRA_DOCS_DIVIDER)) {
                    options.add(EXTRA_DOCS_DIVIDER);
                }
                options.add(createOptionValue(pluginDocument));
            }
        }

        private void removeDividerOfEmptiedSection(List<OptionValue> options, AdditionalDocumentPlacement placement) {
            if (placement == AdditionalDocumentPlacement.WITH_NONE_OPTION) {
                if (!noneSectionOccupied(options)) {
                    options.remove(NONE_DIVIDER);
                }
            } else { // ADDITIONAL_DOCUMENTS_SECTION
                if (!anyExtraDocumentShownIn(options)) {
                    options.remove(EXTRA_DOCS_DIVIDER);
                }
            }
        }

        @Override
        void noneOptionAvailabilityChanged(final boolean noneAvailable) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    List<OptionValue> options = comboOption.getPossibleOptionValues();
                    boolean currentlyAvailable = options.contains(getAllOrNoneOption());
                    if (noneAvailable == currentlyAvailable) {
                        return;
                    }

                    if (noneAvailable) {
                        if (!options.contains(NONE_DIVIDER)) {
                            int index = options.indexOf(EXTRA_DOCS_DIVIDER);
                            if (index < 0) {
                                index = options.size();
                            }
                            options.add(index, NONE_DIVIDER);
                        }
                        options.add(options.indexOf(NONE_DIVIDER) + 1, getAllOrNoneOption());
                    } else {
                        if (selectedDocument == null) {
                            return;
                        }

                        options.remove(getAllOrNoneOption());
                        if (!noneSectionOccupied(options)) {
                            options.remove(NONE_DIVIDER);
                        }
                    }

                    comboOption.setPossibleValues(options);
                }
            });
        }

        /**
         * Uses the shared extra-document list and the placement map to decide whether the default
         * section still has a visible entry.
         */
        private boolean anyExtraDocumentShownIn(List<OptionValue> options) {
            for (AnnotatedPluginDocument additional : extraDocuments) {
                if (!isPlacedWithNoneOption(additional) && shownIn(options, additional)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The none section counts as occupied if it shows the None/All entry or any document
         * placed with it.
         */
        private boolean noneSectionOccupied(List<OptionValue> options) {
            if (options.contains(getAllOrNoneOption())) {
                return true;
            }

            for (AnnotatedPluginDocument additional : extraDocuments) {
                if (isPlacedWithNoneOption(additional) && shownIn(options, additional)) {
                    return true;
                }
            }

            return false;
        }

        private boolean shownIn(List<OptionValue> options, AnnotatedPluginDocument doc) {
            String urn = doc.getURN().toString();
            for (OptionValue option : options) {
                if (option.getName().equals(urn)) {
                    return true;
                }
            }

            return false;
        }

        private OptionValue getDividerAfterRecents() {
            return getDividerAfterRecents(comboOption.getPossibleOptionValues());
        }

        /**
         * Gives the divider that would directly follow the recent documents: NONE_DIVIDER when the
         * none section has content, else EXTRA_DOCS_DIVIDER when any extra document uses the
         * default section, else null. Removing it when there are no recents keeps the list from
         * starting with a divider.
         */
        private OptionValue getDividerAfterRecents(List<OptionValue> options) {
            if (noneSectionOccupied(options)) {
                return NONE_DIVIDER;
            }

            if (anyExtraDocumentInAdditionalDocumentsSection()) {
                return EXTRA_DOCS_DIVIDER;
            }

            return null;
        }

        private boolean anyExtraDocumentInAdditionalDocumentsSection() {
            for (AnnotatedPluginDocument additional : extraDocuments) {
                if (!isPlacedWithNoneOption(additional)) {
                    return true;
                }
            }

            return false;
        }


        /**
         * With nothing stored, the placeholder is removed at once and the leading divider is
         * dropped if there are no recents. Otherwise a background thread resolves the stored URNs,
         * skipping unknown, malformed or deleted ones, and the merge happens later on the event
         * thread.
         */
        private void loadRecents() {
            final String stringRecentDocumentUrns = preferences.get(preferencesKey, null);
            if(stringRecentDocumentUrns == null) {
                List<OptionValue> options = comboOption.getPossibleOptionValues();
                options.remove(LOADING_RECENTS);
                if(recentDocuments.isEmpty()) {
                    options.remove(getDividerAfterRecents());
                }
                comboOption.setPossibleValues(options);
                return;
            }

            new Thread(new Runnable() {
                public void run() {
                    final List<AnnotatedPluginDocument> recentDocuments = new ArrayList<AnnotatedPluginDocument>();
                    List<String> docUrns = StringUtilities.stringToList(stringRecentDocumentUrns);
                    for(String urnString : docUrns) {
                        try {
                            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(new URN(urnString));
                            if(doc != null && !isDeletedDocument(doc)) {
                                recentDocuments.add(doc);
                            }
                        } catch (MalformedURNException e) {
                            e.printStackTrace();
                        }
                    }
                    ThreadUtilities.invokeLater(new Runnable() {
                        public void run() {
                            List<OptionValue> values = comboOption.getPossibleOptionValues();
                            values.remove(LOADING_RECENTS);

                            // When none is not allowed and at least one recent document exists,
                            // the None/All entry and its divider are removed.
                            if (cantChooseNone && !recentDocuments.isEmpty()) {
                                values.remove(getAllOrNoneOption());
                                values.remove(NONE_DIVIDER);
                            }

                            // Stored recents go after the recents already present, which at most
                            // is the selected document, and keep their stored order. Documents
                            // already present or already cached, such as extra documents, are
                            // skipped.
                            int index = SingleDocumentChooser.this.recentDocuments.size();
                            for(AnnotatedPluginDocument doc : recentDocuments) {
                                if(!SingleDocumentChooser.this.recentDocuments.contains(doc) && !documentCache.containsKey(doc.getURN())) {
                                    SingleDocumentChooser.this.recentDocuments.add(doc);
                                    values.add(index, createOptionValue(doc));
                                    documentCache.put(doc.getURN(), doc);
                                }
                            }

                            // With no recents at all, the divider that would head the list is
                            // removed.
                            if(SingleDocumentChooser.this.recentDocuments.isEmpty()) {
                                values.remove(getDividerAfterRecents(values));
                            }

                            comboOption.setPossibleValues(values);
                        }
                    });
                }
            }, "Load recent docs: " + preferencesKey).start();
        }

        @Override
        public void setEnabled(boolean b) {
            comboOption.setEnabled(b);
            chooseButton.setEnabled(b);
        }

        @Override
        public void setToolTipText(String tooltipText) {
            super.setToolTipText(tooltipText);
            comboOption.setDescription(tooltipText);
            chooseButton.setToolTipText(tooltipText);
        }

        /**
         * A wrapper is expanded by resolving its URNs each time, so documents that can no longer
         * be found drop out of the returned value.
         */
        public FolderOrDocuments getValue() {
            if(selectedDocument == null) {
                return FolderOrDocuments.EMPTY;
            }
            else if(MultipleDocumentsHolder.MultipleDocuments.class.isAssignableFrom(selectedDocument.getDocumentClass())) {
                MultipleDocumentsHolder.MultipleDocuments documentOrCrash = (MultipleDocumentsHolder.MultipleDocuments) selectedDocument.getDocumentOrCrash();
                return new FolderOrDocuments(documentOrCrash.getDocuments());
            }
            else {
                return new FolderOrDocuments(Arrays.asList(selectedDocument));
            }
        }

        /**
         * Folders are rejected because this chooser holds documents only. An empty list selects
         * None/All. For several documents, a new wrapper is created only when the value actually
         * differs, so setting an equal value does not add another combo entry.
         */
        public void setValue(FolderOrDocuments newValue) {
            if(newValue.documents == null) {
                throw new IllegalArgumentException("Cannot set a folder value on a single document chooser");
            }
            else if(newValue.documents.size() == 0) {
                setSelectedDocument(null);
            }
            else if(newValue.documents.size() > 1) {
                if(!getValue().equals(newValue)) {
                    MultipleDocumentsHolder.MultipleDocuments multipleDocuments = new MultipleDocumentsHolder.MultipleDocuments(newValue.documents);
                    setSelectedDocument(DocumentUtilities.createAnnotatedPluginDocument(multipleDocuments));
                }
            }
            else {
                setSelectedDocument(newValue.documents.get(0));
            }
        }
    }

    private static class MultipleDocumentsHolder {
        /**
         * Stores only URNs of the wrapped documents; the documents are looked up again whenever
         * getDocuments is called.
         */
        public static class MultipleDocuments extends AbstractPluginDocument {
            public MultipleDocuments() {}

            public MultipleDocuments(List<AnnotatedPluginDocument> documents) {
                for(AnnotatedPluginDocument document : documents) {
                    addReferencedDocumentUrn(document.getURN());
                }
            }


            public List<AnnotatedPluginDocument> getDocuments() {
                List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
                for(URN documentUrn : getReferencedDocumentUrns()) {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(documentUrn);
                    if(doc != null) {
                        documents.add(doc);
                    }
                }
                return documents;
            }

            /**
             * Counts stored URNs, including ones that may no longer resolve; three URNs give "3
             * documents".
             */
            public String getName() {
                return StringUtilities.commaFormat(getReferencedDocumentUrns().size()) + " documents";
            }

            public String getDescription() {
                return "";
            }

            public String toHTML() {
                return "";
            }
        }
    }

    /**
     * A document counts as deleted if flagged so, or if any ancestor folder is named "Deleted
     * Items" and sits directly under its primary database root.
     */
    private static boolean isDeletedDocument(AnnotatedPluginDocument doc) {
        if(doc.isDeletedFromWritableDatabaseService()) {
            return true;
        }
        String deletedItemsFolderName = "Deleted Items";
        GeneiousService service = doc.getDatabase();
        while(service instanceof WritableDatabaseService) {
            WritableDatabaseService folder = (WritableDatabaseService)service;
            if(folder.getFolderName().equals(deletedItemsFolderName) && folder.getPrimaryDatabaseRoot() == folder.getParentService()) { //Deleted documents are in a folder with that particular name that is a child of the primary database
                return true;
            }
            service = service.getParentService();
        }
        return false;
    }

    /**
     * Creates an in-memory one-residue nucleotide sequence whose name is the italicized message
     * and whose URN is built from the group and message. The hidden field is set to the group, so
     * findEquivalentDocument can treat placeholders of one group as equivalent, and saveRecents
     * never records them.
     */
    public static AnnotatedPluginDocument getOptionPlaceholder(String message, String group) {
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("<html><i>" + message + "</i></html>", "", "A", null),
                new URN(group, "placeholder", message),
                ProgressListener.EMPTY);
        apd.setHiddenFieldValue(placeholderField, group);
        return apd;
    }

    /**
     * Hidden string field whose non-null value marks a document as an option placeholder.
     */
    private static DocumentField placeholderField = DocumentField.createStringField("placeholderField", "", "placeholderField", false, false);
}
