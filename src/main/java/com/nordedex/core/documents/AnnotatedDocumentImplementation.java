/*
 * Wraps a plugin document with a cached copy of its fields, hidden fields and notes, so lists,
 * searches and renames can use the wrapper without parsing the wrapped document. Documents enter
 * in one of two ways. A live plugin document passes through initFromPluginDocument, which
 * serializes it and copies its displayable, interface-dependent and hidden fields into maps.
 * Stored XML passes through createDocument or fromXML into fromElement, which parses the wrapper
 * element and keeps an ElementProvider for the plugin XML. The plugin document is built lazily
 * from a chain of element sources and returned as a weakly cached proxy subclass whose name calls
 * are routed back here. Edits are stored under override_ keys in hiddenFieldValues;
 * fireDocumentChanged then bumps the revision, saves to a writable database and notifies
 * listeners, and fieldLock guards the shared field maps.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.io.IoSetup;
import com.nordedex.core.services.ServiceSourceLinker;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.common.documents.ReferencedDocumentUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryFieldImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.ExceptionUtilities;
import com.nordedex.utilities.IntegerDisplayedAsBytes;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * wrapper around a Geneious document that keeps track of most of the annotations and contains no direct sequence or annotation type information.
 */
public final class AnnotatedDocumentImplementation extends AnnotatedDocument {

    /**
     * When true, each element load through the provider in getInternalDocumentElement may fail on
     * purpose with a DocumentLoadException reading "test failure".
     */
    static boolean TEST_LOAD_FAILURE = false;
    /**
     * Compared against Math.random() after each provider load, so .1 makes roughly one load in ten
     * fail while TEST_LOAD_FAILURE is set.
     */
    static double TEST_LOAD_FAILURE_PROBABILITY = .1;

    /**
     * Referenced documents outside any local repository, held strongly by this wrapper so they
     * stay reachable while it does. Stays null until keepDocumentsInMemory receives a non-empty
     * list, and entries are only ever appended.
     */
    private List<AnnotatedPluginDocument> keepDocumentsInMemory = null;

    /**
     * Rechecks whether the stored class can now be resolved, after plugins change. Only wrappers
     * loaded from an element with a provider are reconsidered. For example, a DummyDocument
     * placeholder has shouldBeFullySupported false; if canFindClass now returns true, the two
     * differ and the element is parsed again so the real class is picked up. When they agree,
     * nothing beyond clearing the caches happens.
     */
    public void pluginChanged() {
        clearInternalDocumentCache();
        if(pluginDocumentElementProvider != null && sourceAnnotatedDocumentElement != null) {
            // True for every class except the DummyDocument placeholder used when a plugin class
            // was missing at load time.
            boolean shouldBeFullySupported = !DummyDocument.class.equals(documentClass);
            if(canFindClass(documentClassName) == shouldBeFullySupported) {
                return;
            }
            try {
                // Passing a null URN makes fromElement keep the URN stored in the element and
                // register this same object under it again.
                fromElement(sourceAnnotatedDocumentElement, pluginDocumentElementProvider, null);
            } catch(XMLSerializationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reports a class as missing both when the lookup throws ClassNotFoundException and when it
     * returns null.
     */
    private static boolean canFindClass(String documentClassName) {
        try {
            Class<?> documentClass = DocumentSerializer.getClassFromName(documentClassName);
            return documentClass != null;
        } catch(ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Keys of entries in hiddenFieldValues; they are written to and read from the hiddenFields
     * child of the wrapper XML.
     */
    public static final String KEY_SUMMARY = "summarykey";
    /**
     * Older wrapper XML kept notes as a hidden field under this key; fromElement moves such values
     * into notes and deletes the key, so the next save writes them as notes.
     */
    private static final String KEY_ANNOTATIONS_OLD = "annotations";
    private static final String KEY_NOTES = "notes";
    private static final String KEY_HIDDEN_FIELDS = "hiddenFields";
    private static final String KEY_CACHE_SUMMARY = "cache_summary_selected";
    private static final String KEY_CACHE_URN = "cache_urn";
    private static final String KEY_CACHE_PLUGINDOC_URN = "cache_plugin_document_urn";
    private static final String KEY_REFERENCED_DOCUMENTS = "referenced_documents";
    /**
     * User edits are stored under this prefix plus the field code, for example a rename under
     * "override_" + the name code, and are read before the plugin-derived value, so a null edit
     * falls back to the plugin value.
     */
    private static final String OVERRIDE_PREFIX = "override_";

    private Class<? extends PluginDocument> documentClass; //can be a DocumentFromFutureVersion
    /**
     * Kept apart from documentClass because documentClass can be a placeholder; this name still
     * records the real class, for example when toSummaryDocument builds the
     * GeneratedSummaryDocument.
     */
    private String documentClassName;

    /**
     * setInternalFieldValue cuts longer strings to their first 500 characters before storing them
     * in fieldValues.
     */
    private static final int MAXIMUM_DISPLAYABLE_FIELD_SIZE = 500; //characters

    /**
     * A counter rather than a flag: setMarkedForDeletion adds or subtracts one and the document
     * counts as marked while it is above zero, so two marks and one unmark still leave it marked.
     */
    private int isMarkedForDeletion;

    /**
     * Resolves the plugin class from className, or the element's class attribute when className is
     * null, and checks it is a PluginDocument with a public no-argument constructor before parsing
     * the element. A null provider raises NullPointerException and a missing class name
     * ClassNotFoundException, both before any parsing starts.
     */
    static AnnotatedDocumentImplementation createDocument(Element element, String className, ElementProvider pluginDocumentElementProvider, URN urn) throws XMLSerializationException, ClassNotFoundException {
        if(pluginDocumentElementProvider == null) {
            throw new NullPointerException("pluginDocumentElementProvider must not be null");
        }
        AnnotatedDocumentImplementation toReturn;
        if(className == null) {
            className = element.getAttributeValue("class");
        }
        if(className == null) {
            throw new ClassNotFoundException("null className");
        }
        // getNewName maps the stored name to the name to load, so renamed classes still resolve.
        className = DocumentSerializer.getNewName(className);
        Class<?> documentClass = DocumentSerializer.getClassFromName(className);
        if(!PluginDocument.class.isAssignableFrom(documentClass)) {
            throw new RuntimeException("class " + className + " must be a PluginDocument");
        }

        try {
            // getConstructor only finds public constructors and raises NoSuchMethodException when
            // none takes no arguments, so the catch below reports that case with the same message.
            if(documentClass.getConstructor() == null) {
                throw new RuntimeException("Class " + className + " must have a public empty constructor");
            }
        } catch(NoSuchMethodException e) {
            throw new RuntimeException("Class " + className + " must have a public empty constructor");
        }
        // The unchecked cast relies on the isAssignableFrom check above.
        toReturn = new AnnotatedDocumentImplementation((Class<? extends PluginDocument>) documentClass, element, pluginDocumentElementProvider, urn);
        return toReturn;
    }

    /**
     * Leaves every field at its default; fromXML fills the object afterwards.
     */
    public AnnotatedDocumentImplementation() {
    }

    /**
     * documentClass is set from the caller first, then fromElement resolves the class again from
     * the element's class attribute and may replace it.
     */
    private AnnotatedDocumentImplementation(Class<? extends PluginDocument> documentClass, Element element, ElementProvider pluginDocumenetElementProvider, URN urn) throws XMLSerializationException {
        this();
        this.documentClass = documentClass;
        this.documentClassName = documentClass.getName();
        fromElement(element, pluginDocumenetElementProvider, urn);
    }

    /**
     * Builds a summary wrapper: the summary document and its XML are held strongly, so no
     * ElementProvider is needed and null is passed. The summarized class name is recorded so
     * getInnerrmostClass and getIcons can use that class instead of GeneratedSummaryDocument.
     */
    private AnnotatedDocumentImplementation(Element element, GeneratedSummaryDocument internalDocument, URN urn) throws XMLSerializationException {
        this();
        this.internalDocumentElement = internalDocument.toXML();
        this.internalDocument = internalDocument;
        this.documentClass = GeneratedSummaryDocument.class;
        this.documentClassName = documentClass.getName();
        setHiddenFieldValue(KEY_INNERMOST_CLASS_NAME, internalDocument.getOriginalClassName());
        fromElement(element, null, urn);
    }

    /**
     * Read from the revisionNumber attribute and incremented by fireDocumentChanged for each
     * persisted change; copyContentsFrom only accepts a source with a higher value.
     */
    private int revisionNumber = 0;
    /**
     * The wrapper XML as last loaded or saved, without the plugin document. For documents from a
     * newer version or a missing plugin, toElement writes a clone of it back so content this code
     * cannot parse survives.
     */
    private Element sourceAnnotatedDocumentElement = null;
    /**
     * Attribute naming the program version that last wrote the wrapper element.
     */
    static final String GENEIOUS_VERSION_TAG = "geneiousVersion";

    /**
     * Parses wrapper XML in a fixed order: class and version, the update check, revision, notes,
     * hidden fields, plain fields and displayable fields, then manager defaults, URN, a rebuild
     * and a save when the format changed. documentClass must be settled before the displayable
     * defaults are merged and before any rebuild, and the cached URN must come out of the hidden
     * fields before getURN is checked. Throws when the class attribute is missing or no URN is
     * found.
     */
    private void fromElement(Element element, ElementProvider pluginDocumentElementProvider, URN urn) throws XMLSerializationException {
        // Stored first so that a rebuild later in this method can load the plugin XML through it.
        this.pluginDocumentElementProvider = pluginDocumentElementProvider;
        boolean isFromFutureVersion = false;

        {
            String geneiousVersion = element.getAttributeValue(GENEIOUS_VERSION_TAG);
            if (geneiousVersion != null && geneiousVersion.length() > 0) {
                //if we're running a version before the creation of this document
                isFromFutureVersion = ((VersionNumberUtilities.compareIgnoringMinorVersionNumbers(geneiousVersion, Program.version()) > 0));
            }
        }
        // Kept before parsing so toElement and getAnnotatedDocumentSourceElement can return this
        // exact element later.
        this.sourceAnnotatedDocumentElement = element;

        String classAttributeString = element.getAttributeValue("class");
        if(classAttributeString == null) {
            throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
        }
        
        // The attribute is mapped through getNewName; when that yields null, the DummyDocument
        // class name is used instead.
        this.documentClassName = DocumentSerializer.getNewName(classAttributeString);
        if (documentClassName == null) {
            documentClassName = DummyDocument.class.getName();
        }
        // Documents from a newer version are not resolved against local classes at all, even when
        // the class exists here.
        if (isFromFutureVersion) {
            documentClass = DocumentFromFutureVersion.class;
        } else {
            try {
                documentClass = DocumentSerializer.getClassFromName(documentClassName);
            } catch (ClassNotFoundException e) {
                Logs.warning("Can't find class " + documentClassName);
                // A missing plugin class yields the DummyDocument placeholder: the wrapper still
                // loads and shows its cached fields, but changes are not saved.
                documentClass = DummyDocument.class;
            }            
        }
        
        boolean requiresUpdate = false;
        {
            String documentVersionString = element.getAttributeValue("version");
            // An update is needed when the version attribute is missing or differs from
            // documentVersion(), for example "1.3-10" against the current "1.3-11". Documents from
            // a newer version or a missing plugin are never updated, since their plugin document
            // cannot be parsed here.
            if (documentVersionString == null || !(documentVersionString.equals(documentVersion()) || isDocumentFromFutureVersionOrFromUnavailablePlugin())) {
                requiresUpdate = true;
            }
        }
        versionChanged = requiresUpdate;
        // Null when the attribute is absent.
        originalDocumentRepositoryID = element.getAttributeValue(TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID);
        {
            String revisionNumberString = element.getAttributeValue("revisionNumber");
            if(revisionNumberString != null) {
                try {
                    // A malformed value is only printed; revisionNumber keeps its previous value,
                    // 0 on a fresh object.
                    revisionNumber = Integer.parseInt(revisionNumberString);
                }
                catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        {
            Element notesElement = element.getChild(KEY_NOTES);
            try {
                // Empty results are replaced by the shared empty list, because getDocumentNotes
                // and setNoteFieldValue test for that exact instance to know whether a mutable
                // list must be created. If parsing fails, notes keeps its previous value.
                notes = IoSetup.elementToList(notesElement, Note.class);
                if(notes.isEmpty()) {
                    notes = Collections.emptyList();
                }
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                ErrorUtilities.displayExceptionMessage("failed to load notes", e);
            }
        }
        {
            Element hiddenFieldsElement = element.getChild(KEY_HIDDEN_FIELDS);
            if(hiddenFieldsElement != null) {
                // Fills hiddenFieldValues, using the static hiddenFields definitions for values
                // whose type needs them, such as the old annotations list.
                DocumentSerializer.fieldsFromElement(hiddenFieldsElement, hiddenFields, hiddenFieldValues);
                // Moves notes from the old hidden-field layout into notes and removes the old key,
                // overriding anything read from the notes child above.
                Object oldAnnotations = hiddenFieldValues.get(KEY_ANNOTATIONS_OLD);
                if(oldAnnotations != null) {
                    notes = (List<Note>) oldAnnotations;
                    if(notes.isEmpty()) {
                        notes = Collections.emptyList();
                    }
                    hiddenFieldValues.remove(KEY_ANNOTATIONS_OLD);
                }
            }
        }
        {
            Element internalFieldsElement = element.getChild("fields");
            if(internalFieldsElement != null) {
                // The fields child holds the plugin-derived values shown in tables; no definitions
                // are needed to read them.
                DocumentSerializer.fieldsFromElement(internalFieldsElement, null, fieldValues);
                if(documentClass != null) { //for old-style documents it is legit to have these in the xml for an annotated document
                    // With a resolved class, name and created are dropped from fieldValues so
                    // getName and getCreated read the hidden values instead.
                    fieldValues.remove("name");
                    fieldValues.remove("created");
                }
            }
        }
        {
            Element displayableFieldsElement = element.getChild("displayableFields");
            if(displayableFieldsElement != null) {
                displayableFields = DocumentSerializer.fieldDefinitionsFromElement(displayableFieldsElement);
                if(documentClass != null) { //for old-style documents it is legit to have these in the xml for an annotated document
                    List<Field> fieldsToRemove = new ArrayList<Field>();
                    for(Field field : displayableFields) {
                        String code = field.getCode();
                        if(code.equals("name") || code.equals("created")) {
                            fieldsToRemove.add(field);
                            break;
                        }
                    }
                    // Removed after the loop, since removing inside the for-each would break its
                    // iterator.
                    displayableFields.removeAll(fieldsToRemove);
                }
            }
        }
        // Summaries take the default displayable fields of the summarized class, so their columns
        // match those of the original document.
        if(documentClass.equals(GeneratedSummaryDocument.class)) {
            displayableFields = new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(getInnerrmostClass(), displayableFields));
        }
        else {
            displayableFields = new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(documentClass, displayableFields));
        }
        // Adds definitions known to DisplayableFieldsManager for stored codes that have none yet,
        // so such values can be shown.
        findDisplayableFieldsForHiddenFields();

        // displayable fields updated, put overwrite values back in.
        if(internalDocument instanceof AbstractPluginDocument) {
            // internalDocument is only set here when it was assigned before this call, as the
            // summary constructor does; every fieldValues entry is then pushed into it.
            AbstractPluginDocument apd = (AbstractPluginDocument)internalDocument;
            for (String key  : fieldValues.keySet()) {
                apd.setFieldValue(key, fieldValues.get(key));
            }
        }

        // The URN was read from the cache_urn hidden field above; documentError always throws, so
        // a wrapper without a URN fails to load.
        if(getURN() == null) {
            documentError("after loading document, cached URN is null");
        }
        if(requiresUpdate) {
            // Rebuilding loads the plugin document through the provider or the held element,
            // recomputes every cached field in the current format, and then drops the strong
            // references to it.
            rebuildFieldCacheFromPluginDocument();
        }
        if(urn != null) {
            // When a summary document is loaded under a URN without the suffix, a new summary URN
            // is made by appending ".summary" to the stored URN until no loaded document uses it.
            // For example, stored "x.summary" is tried as "x.summary.summary", then
            // "x.summary.summary.summary".
            if(getURNAsText().endsWith(".summary") && !urn.toString().endsWith(".summary")) {
                urn = toSummaryURN(getURN());
                while(DocumentUtilities.getDocumentByURN(urn) != null) {
                    urn = toSummaryURN(urn);
                }
            }
            // setURN also registers this object in InMemoryDocuments under the new URN.
            setURN(urn);
            // Cloned before it is edited, so the element passed in by the caller is left
            // unchanged.
            sourceAnnotatedDocumentElement = (Element)sourceAnnotatedDocumentElement.clone();
            // keep the cached urn in the stored element in step with the new urn
            assignNewUrnAndGetOriginalUrn(sourceAnnotatedDocumentElement, urn);
        }
        else {
            // Without a requested URN, the stored URN is kept and only registered.
            InMemoryDocuments.addDocumentByURN(this);
        }

        // The history is read again lazily by getDocumentHistory.
        documentHistoryImplementation = null;
        if(requiresUpdate) {
            if(this.location == null) {
                // saved later, once a database is set
                saveAnnotatedDocumentOnlyWhenDatabaseIsSet = true;
            }
            else {
                // With a database set, the updated fields are saved now: no plugin document change
                // and no history entry.
                saveToPersistentStorage(false, false);
            }
        }
        // Marks the document valid, so confirmDocumentValid returns the cached null result without
        // loading the plugin document until checkDocumentValid resets the flag.
        isConfirmedValid = true;
    }

    /**
     * Uses the real plugin document rather than a proxy and recomputes the fields with reparse
     * true, which serializes it again, and isNewDocument false, which keeps the URN and history.
     * The strong references set during that call are then dropped, so later loads go through the
     * provider or the weak caches. A load failure only logs a warning and leaves the fields as
     * they were.
     */
    public void rebuildFieldCacheFromPluginDocument() {
        PluginDocument planPluginDocument = getRealInternalDocument();
        if (planPluginDocument != null) {
            initFromPluginDocument(planPluginDocument, true, false);
        } else {
            Logs.warning("failed to load OriginalDocument for " + getURNAsText() + " when updating version");
        }
        internalDocument = null;
        internalDocumentElement = null;
    }

    /**
     * Turns a load failure into a dialog and a null result, so callers of this overload must
     * handle null.
     */
    private Element getInternalDocumentElement() {
        try {
            return getInternalDocumentElement(ProgressListener.EMPTY);
        } catch (DocumentLoadException e) {
            displayRepositoryExceptionDialog(e);
            return null;
        }
    }
    private void displayRepositoryExceptionDialog(DocumentLoadException e) {
        // While the database is shutting down, a failure is only logged, with no dialog.
        if(location != null && location.hasShutdownOrStartedShuttingDown()) {
            Logs.warning("Ignoring failure to load document "+getName()+" because database is shutting down");
        }
        else {
            ErrorUtilities.displayExceptionMessage("Failed to load document contents of " + getName(), e, getDocumentLocationInformation(), false);
        }
    }

    /**
     * Both temporary location fields must hold strings, otherwise null is returned and the dialog
     * shows no location. The values come back through getTemporaryFieldValue with the user data
     * directory restored in front.
     */
    private String getDocumentLocationInformation() {
        Object o1 = getTemporaryFieldValue("annotatedDocumentLocation");

        Object o2 = getTemporaryFieldValue("pluginDocumentLocation");
        if(!(o2 instanceof String) || !(o1 instanceof String)) {
            return null;
        }

        return "Document Location: "+o1+" and "+o2;
    }

    /**
     * Prefers the element as loaded or last saved; without one, the current state is serialized,
     * without displayable fields.
     */
    public Element getAnnotatedDocumentSourceElement() {
        if(sourceAnnotatedDocumentElement != null) {
            return sourceAnnotatedDocumentElement;
        }
        return toXMLExcludingInternalPluginDocument();
    }

    @Override
    public Element getPluginDocumentXml(ProgressListener progress) throws IOException {
        try {
            return getInternalDocumentElement(progress);
        } catch (DocumentLoadException e) {
            IOException toThrow = new IOException(e.getMessage());
            toThrow.initCause(e);
            throw toThrow;
        }
    }
    /**
     * Tries the sources in order: a stored serialization failure, the temporary element set during
     * a save or copy, the strongly held element, the live source document, the weak cache, and
     * finally the provider. The source document is serialized again on each call and the result is
     * not cached. Only an element from the provider is cached, and only weakly.
     */
    private Element getInternalDocumentElement(ProgressListener progressListener) throws DocumentLoadException {
        // Set when initFromPluginDocument could not serialize the document; every later request
        // fails with it.
        if(exceptionToThrowWhenRetrievingDocumentElement != null) {
            throw new DocumentLoadException(exceptionToThrowWhenRetrievingDocumentElement);
        }
        if(temporaryInternalElement != null) {
            return temporaryInternalElement;
        }
        if(internalDocumentElement != null) {
            return internalDocumentElement;
        }
        // Set by the constructors that take a plugin document, and replaced by the proxy once
        // getProxyInternalDocumentFromCache caches one.
        if(pluginDocumentToGetInternalDocumentElementFrom != null) {
            try {
                return IoSetup.serializeDocument(pluginDocumentToGetInternalDocumentElementFrom, ProgressListener.EMPTY);
            } catch (XMLSerializationException e) {
                throw new DocumentLoadException(e);
            }
        }
        if(internalDocumentElementCache != null) {
            Element temp = internalDocumentElementCache.get();
            // The weak reference may already have been cleared by the garbage collector, in which
            // case the provider is asked again.
            if(temp != null) {
                return temp;
            }
        }
        // Wrappers built from a plugin document or by fromXML always have a strong element or
        // source document, so they return before this point.
        if(pluginDocumentElementProvider == null) {
            //well this should never happen.
            throw new RuntimeException("Element provider should not be null!");
        }
        long size = getSize();
        // Size comes from the DOCUMENT_SIZE field and is rounded up to whole megabytes: 15,000,000
        // bytes is 14.3 MB, giving 15, and the load is refused when less than 35 MB is free.
        long megaBytesRequired = (long)Math.ceil(size/(1024.0*1024));
        // Large loads are logged only above 10 MB.
        if(megaBytesRequired > 10) {
            Logs.temp("We require at least " + megaBytesRequired + " MB to load document " + getName() + " into memory.");
        }
        if(SystemUtilities.isAvailableMemoryLessThan(20+megaBytesRequired)) {
            throw new DocumentLoadException("Insufficient free memory to load document. Required memory = "+
                    megaBytesRequired + " MB. " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION);
        }

        long startTime = System.currentTimeMillis();
        Element element = null;
        try {
            element = pluginDocumentElementProvider.getElement(progressListener);
        } catch (IOException e) {
            throw new DocumentLoadException(e);
        }
        // Checked again after loading, so a load that left less than 20 MB free is thrown away and
        // reported as out of memory.
        if(SystemUtilities.isAvailableMemoryLessThan(20)) {
            element = null;
            throw new DocumentLoadException("out of memory");            
        }
        if (TEST_LOAD_FAILURE) {
            if (Math.random() < TEST_LOAD_FAILURE_PROBABILITY) {
                throw new DocumentLoadException("test failure");
            }
        }
        // Loads taking over a second are logged.
        long time = System.currentTimeMillis() - startTime;
        if(time > 1000) {
            Logs.info("Took " + time + " milliseconds to load original document");
        }
        // Held weakly, so the element can be collected once no caller holds it and is then fetched
        // from the provider again.
        internalDocumentElementCache = new WeakReference<Element>(element);
        return element;
    }

    /**
     * A new document: its fields are captured, it gets a fresh local URN and, when history storage
     * is on, a first history entry.
     */
    public AnnotatedDocumentImplementation(PluginDocument document) {
        this();
        // Immutable sequences are replaced by an editable copy before anything is stored.
        document = ensureIsNotImmutableSequence(document);
        pluginDocumentToGetInternalDocumentElementFrom = document;
        initFromPluginDocument(document, true, true);
    }

    /**
     * Same as the one-argument constructor, but reports progress and throws Canceled when the
     * listener is canceled during serialization or field collection.
     */
    public AnnotatedDocumentImplementation(PluginDocument document, ProgressListener underlyingElementProgressListener) throws DocumentOperationException.Canceled {
        this();
        document = ensureIsNotImmutableSequence(document);
        pluginDocumentToGetInternalDocumentElementFrom = document;
        initFromPluginDocument(document, true, true, underlyingElementProgressListener);
    }

    private static PluginDocument ensureIsNotImmutableSequence(PluginDocument document) {
        // Only ImmutableSequence instances are copied; every other document is returned as given.
        if (document instanceof ImmutableSequence)
            document = SequenceUtilities.createSequenceCopyEditable((ImmutableSequence) document);
        return document;
    }

    /**
     * Applied to new documents only: the name must be non-null, and a sequence must not also be a
     * sequence list and must be nucleotide or amino acid.
     */
    private void checkPluginDocumentValid(PluginDocument document) {
        if(document.getName() == null) {
            throw new RuntimeException(document.getClass().getName() + ".getName() should not be null");
        }
        if(DocumentType.isSequence(document)) {
            if(DocumentType.isSequenceList(document)) {
                throw new IllegalArgumentException("PluginDocuments may not be both SequenceDocuments and SequenceListDocuments");
            }
            if(!(document instanceof AminoAcidSequenceDocument || document instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("SequenceDocuments must be either AminoAcidSequenceDocument or NucleotideSequenceDocument.");
            }
        }
    }

    /**
     * A cancellation here is turned into a RuntimeException, since this overload declares none.
     */
    private void initFromPluginDocument(PluginDocument document, boolean reparse, boolean isNewDocument) {
        try {
            initFromPluginDocument(document, reparse, isNewDocument, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled);
        }
    }

    private void initFromPluginDocument(PluginDocument document, boolean reparse, boolean isNewDocument, ProgressListener underlyingElementProgressListener) throws DocumentOperationException.Canceled {

        // Progress is split into two equal subtasks: serializing the document, then gathering
        // interface-dependent fields.
        CompositeProgressListener progressListener = new CompositeProgressListener(underlyingElementProgressListener, 2);
        
        if(document == null) {
            throw new RuntimeException("document can not be null");
        }
        // For summary documents only the class, the document and its XML are recorded here, and
        // the method returns early without setting a URN or any fields; the summary constructor
        // reads those from the wrapper element.
        if(document instanceof GeneratedSummaryDocument) {
            documentClass = GeneratedSummaryDocument.class;
            documentClassName = documentClass.getName();
            this.internalDocument = document;
            this.internalDocumentElement = document.toXML();
            if(isNewDocument && Utils.isStoreDocumentHistory()) {
                assert documentHistoryImplementation == null;
                try {
                    documentHistoryImplementation = new DocumentHistoryImplementation(this);
                    DocumentHistoryEntryImplementation entry = documentHistoryImplementation.createDocumentHistoryEntry();
                    entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                    documentHistoryImplementation.addHistoryEntry(entry, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    //silently absorb this error
                }
            }
            return;
        }

        if(isNewDocument) {
            checkPluginDocumentValid(document);
        }
        
        // With reparse false, as after a save, the class and the element already held are kept;
        // only the fields are recomputed from the document.
        if(reparse) {
            // Runtime-generated subclasses are resolved to their superclass, so the stored class
            // name is the plugin's own class.
            this.documentClass = getClassOrSuperClassIfIsAGeneratedClass(document);
            documentClassName = documentClass.getName();
            // Rejects classes that could not later be created again by name from their XML.
            ensureValidPluginDocumentClass(documentClass);
            this.internalDocument = document;
            try {
                this.internalDocumentElement = IoSetup.serializeDocument(document, progressListener);
            } catch(XMLSerializationException e) {
                // A serialization failure is stored instead of thrown: construction succeeds, and
                // every later request for the plugin XML fails with this exception.
                this.exceptionToThrowWhenRetrievingDocumentElement = e;
            }
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            progressListener.beginNextSubtask();
        }
        // Displayable fields are rebuilt from scratch: first the document's own list, then
        // interface-dependent fields, then manager defaults.
        this.displayableFields = new ArrayList<Field>();
        List<DocumentField> fields = document.getDisplayableFields();
        if(fields != null) {
            synchronized (fieldLock) {
                for(DocumentField documentField : fields) {
                    displayableFields.add(new

                            Field(documentField));
                }
            }
        }
        // OVERRIDE TYPE stuff is here.
        Object overrideType = document.getFieldValue("overrideDocumentType");
        // A nucleotide graph sequence whose chromatogram at index 0 has no values is given the
        // plain nucleotide type, which getIcons uses to pick its icon.
        if (overrideType == null && document instanceof NucleotideGraphSequenceDocument && !((NucleotideGraphSequenceDocument)document).hasChromatogramValues(0)) {
            overrideType = NucleotideSequenceDocument.class.getName();
        }
        setHiddenFieldValue("overrideDocumentType", overrideType);

        // A copy is iterated, so fieldLock is not held while the document computes each value.
        List<Field> fieldList = getDisplayableFieldsCopy();
        for(Field field : fieldList) {
            String code = field.getCode();
            Object value = document.getFieldValue(code);
            // Each value is checked against the field's declared type before it is stored,
            // truncated when it is a long string.
            DefaultDocumentFields.assertValueIsCorrectType(value, field.asDocumentField(), document);
            setInternalFieldValue(code, value);
        }
        addInterfaceDependentFields(document, progressListener);
        if(underlyingElementProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Applets get an empty displayable field list; otherwise manager defaults for the class
        // are merged into what has been gathered so far.
        List<Field> newDisplayableFields = Program.isRunningFromAnApplet() ? Collections.<Field>emptyList() :  new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(documentClass, getDisplayableFieldsCopy()));
        synchronized (fieldLock) {
            this.displayableFields = newDisplayableFields;
        }

        URN urn = LocalURN.generateUniqueLocalURN();
        // A URN is generated on every call but only assigned to new documents; existing ones keep
        // theirs.
        if(isNewDocument) {
            setURN(urn);
        }

        URN planPluginDocURN = document.getURN();
        // Referenced URNs are found in the plugin XML. Each one that is currently loaded is stored
        // as text together with its current revision number, while URNs that are not loaded or are
        // malformed are left out.
        List<String> referencedDocuments = ReferencedDocumentUtilities.getReferencedDocuments(planPluginDocURN == null ? null : planPluginDocURN.toString(), getInternalDocumentElement());
        // stored as urn strings including the revision number
        List<String> referencedDocumentsWithRevisionNumbers = new ArrayList<String>();
        List<AnnotatedPluginDocument> documentsToKeepInMemory = new ArrayList<AnnotatedPluginDocument>();
        for(String urnAsString : referencedDocuments) {
            try {
                URN referencedURN = new URN(urnAsString);
                AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(referencedURN);
                if (apd != null) {
                    int revisionNumber = apd.getRevisionNumber();
                    referencedDocumentsWithRevisionNumbers.add(new UrnWithRevisionNumber(referencedURN, revisionNumber).toString());
                    if (!apd.isInLocalRepository()) {
                        // if it is not in a local repository we must have it kept in memory.
                        documentsToKeepInMemory.add(apd);      
                    }
                }
            } catch (MalformedURNException e) {
                e.printStackTrace();
            }
        }
        // Keep in memory before setting the hidden field value.
        keepDocumentsInMemory(documentsToKeepInMemory);
        // An empty list is stored as null, which getReferencedDocumentsAsStrings reads back as an
        // empty list.
        if (referencedDocumentsWithRevisionNumbers.size() == 0) {
            referencedDocumentsWithRevisionNumbers = null;
        }
        setHiddenFieldValue(KEY_REFERENCED_DOCUMENTS, referencedDocumentsWithRevisionNumbers);

        final Date created = document.getCreationDate();
        // Creation date: the document's own, else now for a new document; an existing wrapper
        // whose document has no date keeps its previous hidden value.
        if(created == null && isNewDocument) {
            setHiddenFieldValue(DocumentField.CREATED_FIELD, new Date());
        }
        else if(created != null) {
            setHiddenFieldValue(DocumentField.CREATED_FIELD, created);
        }
        // Only the plugin-derived name is stored here; a user rename under the override key still
        // takes precedence in getName.
        setHiddenFieldValue(DocumentField.NAME_FIELD, document.getName());
        String description = document.getDescription();
        // A null description is stored as an empty string.
        if(description == null) {
            description = "";
        }
        setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        
        // The plugin document's URN is cached as text, or as an empty string when it has none.
        if(planPluginDocURN != null) {
            setHiddenFieldValue(KEY_CACHE_PLUGINDOC_URN, planPluginDocURN.toString());
        }
        else {
            setHiddenFieldValue(KEY_CACHE_PLUGINDOC_URN, "");
        }
        // Links the hidden and plain field codes gathered above to their displayable definitions.
        findDisplayableFieldsForHiddenFields();

        if (isNewDocument && Utils.isStoreDocumentHistory()) {
            assert documentHistoryImplementation == null;
            try {
                documentHistoryImplementation = new DocumentHistoryImplementation(this);
                DocumentHistoryEntryImplementation entry = documentHistoryImplementation.createDocumentHistoryEntry();
                entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                documentHistoryImplementation.addHistoryEntry(entry, true);
            } catch (IOException e) {
                e.printStackTrace();
                //silently absorb this error
            }
        }
    }

    /**
     * A class must be fully qualified, top-level and non-final, so the proxy can subclass it, and
     * must have an accessible no-argument constructor. The constructor check creates and discards
     * one instance, so the class's constructor runs once here.
     */
    private static void ensureValidPluginDocumentClass(Class<? extends PluginDocument> c) {
        String className = c.getName();
        if(className.indexOf(".") < 0) {
            throw new RuntimeException("Class " + className + " is not a valid document class name. It should be a fully qualified name, for example com.nordedex.SomeDocumentClass");
        }
        if(c.isMemberClass()) {
            throw new RuntimeException("Class " + className + " is an inner class (member class). PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if(c.isLocalClass()) {
            throw new RuntimeException("Class " + className + " is a local class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if(c.isAnonymousClass()) {
            throw new RuntimeException("Class " + className + " is an anonymous class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if(Modifier.isFinal(c.getModifiers())) {
            throw new RuntimeException("Class " + className + " is a final class. PluginDocuments must be non-final classes so that Geneious can sub-class them for the purpose of overriding the getName() implementation.");
        }
        try {
            c.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Class " + className + " must have a public empty constructor", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Class " + className + " must have a public empty constructor", e);
        }
    }

    /**
     * Names starting with DynGeneratedClass_ are runtime subclasses; they are mapped to their
     * superclass when that is itself a PluginDocument.
     */
    private Class<? extends PluginDocument> getClassOrSuperClassIfIsAGeneratedClass(PluginDocument document) {
        Class<? extends PluginDocument> documentSubclass = document.getClass();
        if(documentSubclass.getName().startsWith("DynGeneratedClass_")) {
            Class<?> superclass = documentSubclass.getSuperclass();
            if(PluginDocument.class.isAssignableFrom(superclass)) {
                documentSubclass = (Class<? extends PluginDocument>)superclass;
            }
        }
        return documentSubclass;
    }

    /**
     * Strings in UrnWithRevisionNumber text form; a null hidden value is read as an empty list.
     */
    private List<String> getReferencedDocumentsAsStrings() {
        List<String> res = (List<String>)getHiddenFieldValue(KEY_REFERENCED_DOCUMENTS);
        if (res == null) {
            res = Collections.emptyList();
        }
        return res;
    }

   @Override
   public Set<URN> getReferencedDocuments() {
       // Only the URN part of each entry is kept; the LinkedHashSet keeps the stored order and
       // merges entries that differ only in revision.
       List<String> referenced = getReferencedDocumentsAsStrings();
       if (referenced.size() == 0) {
           return Collections.emptySet();
       }
       Set<URN> res = new LinkedHashSet<URN>();
       for (String r : referenced) {
           res.add(new UrnWithRevisionNumber(r).getUrn());
       }
       return res;
   }

    public List<UrnWithRevisionNumber> getReferencedDocumentUrnsWithRevisionNumbers() {
       // Unlike getReferencedDocuments, keeps revision numbers and duplicates, parsing each stored
       // string.
       List<String> referenced = getReferencedDocumentsAsStrings();
       if (referenced.size() == 0) {
           return Collections.emptyList();
       }
       List<UrnWithRevisionNumber> res = new ArrayList<UrnWithRevisionNumber>();
       for (String r : referenced) {
           res.add(new UrnWithRevisionNumber(r));
       }
       return res;
       }


    /**
     * Replaces the URNs of documents referenced by this document.
     * This will store references to the new URNs and update all occurrences of them within
     * this document.
     *
     * @param map maps the original URN of each referenced document to its new URN
     */
    public void changeReferencedDocumentURNs(Map<URN, URN> map) {
        // An empty map changes nothing and returns before any caches are touched.
        if (map.size() == 0) {
            return;
        }
        Set<URN> current = new HashSet<URN>(getReferencedDocuments());
        current.removeAll(map.keySet());
        current.addAll(map.values());

        // Rebuilds the references in their stored order, keeping each revision number. For
        // example, A#3 and B#5 with the map A→C become C#3 and B#5.
        Set<UrnWithRevisionNumber> newRefs = new LinkedHashSet<UrnWithRevisionNumber>();
        List<UrnWithRevisionNumber> oldOnes = getReferencedDocumentUrnsWithRevisionNumbers();
        for (UrnWithRevisionNumber r : oldOnes) {
            URN n = map.get(r.getUrn());
            if (n != null) {
                newRefs.add(new UrnWithRevisionNumber(n, r.getRevisionNumber()));
            } else {
                newRefs.add(r);
            }
        }

        setReferencedDocuments(newRefs);
        // URNs are rewritten inside the plugin XML element itself; the caches and the held plugin
        // document are then dropped, so the next load parses the edited element.
        IoSetup.replaceUrns(this.getInternalDocumentElement(), map);
        clearInternalDocumentCache();
        this.internalDocument = null;
    }

    @Override
    public void keepDocumentsInMemory(List<AnnotatedPluginDocument> docs) {
        // Entries are appended without checking for duplicates, and an empty list leaves the field
        // null.
        if (docs.isEmpty()) {
            return;
        }
        if (keepDocumentsInMemory == null) {
            keepDocumentsInMemory = new ArrayList<AnnotatedPluginDocument>();            
        }
        keepDocumentsInMemory.addAll(docs);
    }

    @Override
    public void setReferencedDocuments(Set<UrnWithRevisionNumber> urns) {
        List<String> res;
        // An empty set is stored as null; otherwise entries are stored as text in the set's
        // iteration order.
        if (urns.isEmpty()) {
            res = null;
        } else {
            res = new ArrayList<String>();
            for (UrnWithRevisionNumber u : urns) {
                res.add(u.toString());
            }
        }
        setHiddenFieldValue(KEY_REFERENCED_DOCUMENTS, res);
    }

    private void addInterfaceDependentFields(PluginDocument document, ProgressListener progressListener) {
        // Interface-dependent values are capped at 500 characters. Each field definition is
        // appended under fieldLock and its value stored, and the hidden values then go through the
        // typed setter, which checks each value's type.
        List<DocumentFieldAndValue> documentFieldAndValues = DefaultDocumentFields.getFields(this, document, MAXIMUM_DISPLAYABLE_FIELD_SIZE, getInternalDocumentElement(), progressListener);
        for(DocumentFieldAndValue documentFieldAndValue : documentFieldAndValues) {
            synchronized (fieldLock) {
                 displayableFields.add(new Field(documentFieldAndValue.getField()));
            }
            setInternalFieldValue(documentFieldAndValue.getField().getCode(), documentFieldAndValue.getValue());
        }
        documentFieldAndValues = DefaultDocumentFields.getHiddenFields(document);
        for(DocumentFieldAndValue documentFieldAndValue : documentFieldAndValues) {
            setHiddenFieldValue(documentFieldAndValue.getField(), documentFieldAndValue.getValue());
        }
    }

    @Override
    public void setToUniqueURN() {
        // The fresh local URN is also registered in InMemoryDocuments.
        setURN(LocalURN.generateUniqueLocalURN());
    }

    @Override
    public void setURN(URN urn) {
        // Stored as a URN object; getURN also accepts the string form read back from XML.
        setHiddenFieldValue(KEY_CACHE_URN, urn);
        InMemoryDocuments.addDocumentByURN(this);
    }

    public Date getCreationDate() {
        return getCreated();
    }

    /**
     * Always throws; the message names the document class.
     */
    private void documentError(String context) throws RuntimeException {
        throw new RuntimeException(context +" for " + documentClass.getName());
    }

    /**
     * Definition for the legacy summary value, keyed by KEY_CACHE_SUMMARY.
     */
    public static final Field SUMMARY_FIELD = new Field("Summary", "A brief summary of this document (this field is no longer used on new documents)", KEY_CACHE_SUMMARY, String.class, false, true);

    @Override
    public List<DocumentField> getExtendedDisplayableFields() {
        List<DocumentField> displayableFields = new ArrayList<DocumentField>();
        displayableFields.add(DocumentField.NAME_FIELD);
        if(getSummary() != null){
            displayableFields.add(SUMMARY_FIELD.asDocumentField());
        }
        if(isUnread()){
            displayableFields.add(DocumentField.UNREAD_FIELD);
        }
        displayableFields.add(DocumentField.DESCRIPTION_FIELD); 
        displayableFields.add(DocumentField.CREATED_FIELD);
       
        displayableFields.addAll(getDisplayableFields());
        for(Field noteField : getNoteFields()) {
            displayableFields.add(noteField.asDocumentField());
        }
        return displayableFields;
    }

    @Override
    public Map<DocumentField, List<Object>> getSearchableFieldsAndValues() throws IOException {
        // Delegates to DocumentSearching, which reads this wrapper's values.
        return DocumentSearching.getSearchableFieldsAndValues(this);
    }

    @Override
    public List<Field> getNoteFields() {
        // One Field per field of every note, with code "noteTypeCode.fieldCode", so two notes of
        // the same type yield repeated entries. A field is visible by default only when its note
        // type is known and visible by default.
        List<Field> results = new ArrayList<Field>();
        for(DocumentNote currentNote : (List<DocumentNote>) (List) getDocumentNotes(false).getAllNotes()) {
            NoteType type = NoteTypeStorage.getNoteTypeStorage().getNoteType(currentNote.getNoteTypeCode());
            boolean isFieldVisible = type != null && type.isDefaultVisibleInTable();
            for(DocumentNoteField dnf : (List<DocumentNoteField>) (List) currentNote.getFields()) {
                String code = currentNote.getNoteTypeCode() + "." + dnf.getCode();
                String name = dnf.getName();
                // The type name is appended when it differs from the field name, for example field
                // "Score" in type "Hit" becomes "Score (Hit)".
                if(type != null && !name.equalsIgnoreCase(type.getName())) {
                    name = name + " (" + type.getName() + ")";
                }
                Field toAdd = new Field(name, dnf.getDescription(), code, dnf.getValueType(), isFieldVisible, true);
                if(dnf.isEnumeratedField()) {
                    toAdd.setEnumeratedType(true, dnf.getEnumerationValues());
                }
                toAdd.setConstraints((Constraint[]) dnf.getConstraints().toArray(new Constraint[dnf.getConstraints().size()]));
                results.add(toAdd);
            }
        }
        return results;
    }

    public static Field getNoteTypeFieldBySpecialCode(String actualFieldCode) {
        // Finds the note type first; when there is none, the code names no note field and null is
        // returned.
        NoteType noteType = getNoteTypeBySpecialCode(actualFieldCode);
        if(noteType == null) {
            return null;
        }
        DocumentNoteField foundField = null;
        while (foundField == null) {
            if (!actualFieldCode.contains(".")) {
                return null;
            }
            // Strips leading segments until the rest names a field of the type. For "t.x.f", "x.f"
            // is tried, then "f"; null is returned once no dot is left.
            actualFieldCode = actualFieldCode.substring(actualFieldCode.indexOf(".") + 1, actualFieldCode.length());
            foundField = noteType.getField(actualFieldCode);
        }

        return new Field(foundField);
    }

    /**
     * gets the note type of a note specified by a special code.
     *
     * @param specialCode a code in the form of noteType.field
     *
     * @return the note type
     */
    public static NoteType getNoteTypeBySpecialCode(String specialCode) {
        NoteType foundType = null;
        // Strips the last segment repeatedly, so the longest prefix that is a registered note type
        // wins: for "t.x.f", "t.x" is tried before "t". A code without a dot returns null.
        while (foundType == null && specialCode.contains(".")) {
            specialCode = specialCode.substring(0, specialCode.lastIndexOf("."));
            foundType = (NoteType) DocumentNoteUtilities.getNoteType(specialCode);
        }
        return foundType;
    }

    private Object getNoteFieldValue(String fieldCode) {
        // Returns the value from the first note whose type code and field code together equal
        // fieldCode, or null when no note has it.
        synchronized(fieldLock) {
        for(Note currentNote : notes) {
            String noteTypeCode = currentNote.getNoteTypeCode();
            if(fieldCode.startsWith(noteTypeCode + ".")) {
                for(DocumentNoteField currentField : currentNote.getFields()) {
                    if(fieldCode.equals(noteTypeCode + "." + currentField.getCode())) {
                        return currentNote.getFieldValue(currentField.getCode());
                    }
                }
            }
        }
        return null;
        }
    }
    
    private void setNoteFieldValue(String specialFieldCode, Object value) {
        // Sets the value on the first note that has the field; when none has it, a new note of the
        // matching type is created, given the value and appended.
        synchronized(fieldLock) {
        boolean found = false;
        for(Note currentNote : notes) {
            String noteTypeCode = currentNote.getNoteTypeCode();
            if(specialFieldCode.startsWith(noteTypeCode + ".")) {
                for(DocumentNoteField currentField : currentNote.getFields()) {
                    if(specialFieldCode.equals(noteTypeCode + "." + currentField.getCode())) {
                        found = true;
                        currentNote.setFieldValue(currentField.getCode(), value);
                        break;
                    }
                }
                if(found) {
                    break;
                }
            }
        }
        if(!found) {
            // no existing note has this field, so create a new note for it
            DocumentNote newNote = getNoteTypeBySpecialCode(specialFieldCode).createDocumentNote();
            newNote.setFieldValue(getNoteTypeFieldBySpecialCode(specialFieldCode).getCode(), value);
            // The shared empty list cannot be added to, so it is swapped for a mutable list the
            // first time a note is added.
            if(notes == Collections.<Note>emptyList()) {
                notes = new ArrayList<Note>();
            }
            notes.add((Note) newNote);
        }
    }
    }

    @Override
    public Class<? extends PluginDocument> getDocumentClass() {
        return documentClass;
    }

    public Class<? extends PluginDocument> getInnerrmostClass() {
        // For summaries, returns the class recorded under KEY_INNERMOST_CLASS_NAME, falling back
        // to PluginDocument when the name is missing or cannot be resolved; other documents return
        // their own class.
        if(GeneratedSummaryDocument.class.isAssignableFrom(getDocumentClass())) {
            String name = (String)getHiddenFieldValue(KEY_INNERMOST_CLASS_NAME);
            if(name == null) {
                Logs.warning("inner class name is null. Should only happen when collaborating with older version of Geneious.");
                return PluginDocument.class;
            }
            try {
                return DocumentSerializer.getClassFromName(name);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return PluginDocument.class;
            }
        }
        else {
            return getDocumentClass();
        }
    }
    private static final String KEY_INNERMOST_CLASS_NAME = "INNERMOST_CLASS_NAME";

    public PluginDocument getInternalDocumentAndThrowRepositoryExceptionOnFailure(ProgressListener progressListener) throws DocumentLoadException {
        // Passes DocumentLoadException through unchanged, unlike the getDocument variants.
        return getInternalDocument(progressListener); 
    }

    /**
     * An exception type only getDocumentOrNull uses, so catching it there catches exactly the
     * converted load failure.
     */
    private static class MySpecialException extends Exception {
        public MySpecialException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    @Override
    public PluginDocument getDocument() throws DocumentOperationException {
        // Load failures become DocumentOperationException; for local documents a dialog is shown
        // first.
        return getDocumentOrThrow(DocumentOperationException.class);
    }

    @Override
    public PluginDocument getDocumentOrNull() {
        try {
            // Any load failure becomes null instead of an exception.
            return getDocumentOrThrow(MySpecialException.class);
        } catch(MySpecialException e) {
            return null;
        }
    }

    @Override
    public PluginDocument getDocumentOrCrash() throws RuntimeException {
        // Load failures become RuntimeException.
        return getDocumentOrThrow(RuntimeException.class);
    }

    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> exceptionClass) throws T {
        // Shows the error dialog for documents in a local repository and reports no progress.
        return getDocumentOrThrow(true, ProgressListener.EMPTY, exceptionClass);
    }

    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(boolean displayErrorDialogIfInLocalRepository, ProgressListener progress, Class<T> exceptionClass) throws T {

        // Checks up front that exceptionClass can be instantiated, so a class that cannot be
        // created fails here and not while a load failure is being reported.
        if(!ExceptionUtilities.canCreateException(exceptionClass)) {
            ExceptionUtilities.createException(exceptionClass, "", new Throwable());
            throw new RuntimeException("Shouldn't happen");
        }
      
        try {
            return getInternalDocument(progress);
        } catch(DocumentLoadException e) {
            // The dialog appears only for documents in a local repository, only when asked for,
            // and not after the user canceled.
            if(isInLocalRepository() && displayErrorDialogIfInLocalRepository && !progress.isCanceled()) {
                e.printStackTrace();
                displayRepositoryExceptionDialog(e);
            }
            // The message is "Cannot load document: " followed by the cause's message, or nothing
            // when it has none, and the load failure is kept as the cause.
            throw (T) ExceptionUtilities.createException(exceptionClass, "Cannot load document: " + (e.getMessage() != null ? e.getMessage() : ""), e);
        }
    }

    private PluginDocument getInternalDocument(ProgressListener progressListener) throws DocumentLoadException {
        // Every load goes through the proxy path, so callers receive the proxy subclass, except in
        // an applet.
        return getProxyInternalDocument(progressListener);
    }

    /**
     * Returns a cached proxy or real internal document if there is one, otherwise loads the document.
     */
    public <T extends Exception> PluginDocument getRealOrProxyInternalDocument(boolean displayErrorDialogIfInLocalRepository, ProgressListener progress, Class<T> exceptionClass)  throws T {
        // Returns a cached proxy first, then a held or weakly cached real document, and loads only
        // when neither exists.
        PluginDocument toReturn = getProxyInternalDocumentFromCache(null);
        if (toReturn != null) {
            return toReturn;
        }
        toReturn = getRealInternalDocumentIfPresent();
        if (toReturn != null) {
            return toReturn;
        }

        return getDocumentOrThrow(displayErrorDialogIfInLocalRepository, progress, exceptionClass);
    }

    private PluginDocument getRealInternalDocumentIfPresent() {
        // The strong reference is checked before the weak cache.
        if (internalDocument != null) {
            return internalDocument;
        }
        if (internalDocumentCache != null) {
            PluginDocument toReturn = internalDocumentCache.get();
            if (toReturn != null) {
                return toReturn;
            }
        }
        return null;
    }

    /**
     * Returns the real class, not a proxy: an existing instance, else one parsed from the element.
     * Returns null when the element cannot be loaded or fails to parse.
     */
    private PluginDocument getRealInternalDocument() {
        {
            PluginDocument toReturn = getRealInternalDocumentIfPresent();
            if(toReturn != null) {
                return toReturn;
            }
        }
        Element element = getInternalDocumentElement();
        try {
            return createInternalDocumentFromElement(element);
        } catch(XMLSerializationException e) {
            e.printStackTrace();
            return null;
        }
    }

    private PluginDocument createInternalDocumentFromElement(Element element) throws XMLSerializationException {
        // Creates the instance through the no-argument constructor, parses it, and caches it
        // weakly; a null element gives null.
        if (element != null) {
            try {
                PluginDocument toReturn = documentClass.newInstance();
                long startTime = Logs.start();
                toReturn.fromXML(element);
                Logs.duration(startTime, 100, "fromXML for " + documentClass.getName());
                internalDocumentCache = new WeakReference<PluginDocument>(toReturn);
                return toReturn;
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Clears the three weak caches; the strongly held internalDocument and internalDocumentElement
     * are left as they are.
     */
    public synchronized void clearInternalDocumentCache() {
        synchronized (this) {
            if (proxyInternalDocumentCache != null) {
                proxyInternalDocumentCache.clear();
                proxyInternalDocumentCache = null;
            }
        }
        if(internalDocumentCache != null) {
            internalDocumentCache.clear();
            internalDocumentCache = null;
        }
        if(internalDocumentElementCache != null) {
            internalDocumentElementCache.clear();
            internalDocumentElementCache = null;
        }
    }

    /**
     * Counts how often a proxy was cached, across all instances.
     */
    static int proxyInternalDocumentCacheAssignmentCount = 0;
    /**
     * Returns the cached proxy while it is still alive. Otherwise a non-null argument is cached
     * and returned, and a null argument returns null. Because a live cached proxy wins, a caller
     * that built its own proxy concurrently gets the existing one back.
     */
    public PluginDocument getProxyInternalDocumentFromCache(PluginDocument pluginDocumentFromProxy) {
        synchronized (this) {
            if(proxyInternalDocumentCache != null) {
                PluginDocument toReturn = proxyInternalDocumentCache.get();
                if(toReturn != null) {
                    return toReturn;
                }
            }
            if(pluginDocumentFromProxy != null) {
                proxyInternalDocumentCacheAssignmentCount++;
                this.proxyInternalDocumentCache = new WeakReference<PluginDocument>(pluginDocumentFromProxy);
                // Once a proxy is cached, it replaces the strong sources: the plugin XML will be
                // serialized from the proxy and the held element is dropped, leaving one copy in
                // memory.
                if(pluginDocumentToGetInternalDocumentElementFrom != null || internalDocumentElement != null) {
                    //try to clean up memory
                    pluginDocumentToGetInternalDocumentElementFrom = pluginDocumentFromProxy;
                    internalDocumentElement = null;
                }
            }
            return pluginDocumentFromProxy;
        }
    }

    public AnnotatedPluginDocument getAnnotatedPluginDocument() {
        return this;
    }

    /**
     * Builds the plugin document as a proxy subclass whose getName, setName for Renamable classes,
     * getDescription for sequences, and getAnnotatedPluginDocument are forwarded to this wrapper,
     * then parses the plugin XML into it and caches it weakly. Renaming the proxy therefore stores
     * an override name here. Returns null when no element is available.
     */
    private PluginDocument getProxyInternalDocument(ProgressListener progressListener) throws DocumentLoadException {
        PluginDocument toReturn = getProxyInternalDocumentFromCache(null);
        if(toReturn != null) {
            return toReturn;
        }
        // Progress is split between loading the element and parsing it.
        CompositeProgressListener proxyLoadProgress = new CompositeProgressListener(progressListener, 2);
        Element originalDocumentElement = getInternalDocumentElement(proxyLoadProgress);
        proxyLoadProgress.beginNextSubtask();
        // Checked again, because another caller may have cached a proxy while the element was
        // loading.
        toReturn = getProxyInternalDocumentFromCache(null);
        if(toReturn != null) {
            return toReturn;
        }
        if(originalDocumentElement != null) {
            try {
                List<Method> methods = new ArrayList<Method>();
                try {
                    // Methods are looked up on this wrapper's class and passed together with this,
                    // which is the object the proxy forwards to.
                    methods.add(getClass().getMethod("getName", (Class[])null));
                    if (Renamable.class.isAssignableFrom(documentClass)) {
                        methods.add((getClass().getMethod("setName", String.class)));    
                    }

                    if (SequenceDocument.class.isAssignableFrom(documentClass)) {
                        methods.add(getClass().getMethod("getDescription", (Class[])null));
                    }
                    methods.add(getClass().getMethod("getAnnotatedPluginDocument", (Class[])null));

                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(e);
                }

                PluginDocument proxyInternalDocument;
                if(Program.isRunningFromAnApplet()) {
                    //MethodOverriderProxyClass creates a dynamic class at runtime, not allowed for application loaded via JNLP
                    try {
                        proxyInternalDocument = documentClass.newInstance();
                    } catch (InstantiationException e) {
                        throw new DocumentLoadException(e);
                    } catch (IllegalAccessException e) {
                        throw new DocumentLoadException(e);
                    }
                }
                else {
                    proxyInternalDocument = (PluginDocument) MethodOverriderProxyClass.newInstanceNew(documentClass, methods.toArray(new Method[methods.size()]), this);
                    // Confirms the proxy reports this wrapper as its container; otherwise a
                    // RuntimeException is thrown.
                    if (DocumentUtilities.getAnnotatedPluginDocumentThatContains(proxyInternalDocument) != this) {
                        throw new RuntimeException("getAnnotatedPluginDocumentThatContains didn't work!");
                    }
                }

                // Parsing needs at least 20 MB free; below that the load fails as out of memory.
                if(SystemUtilities.isAvailableMemoryLessThan(20)) {
                    throw new DocumentLoadException("out of memory");
                }
                long startTime = Logs.start();
                callFromXML(proxyInternalDocument, originalDocumentElement, (CompositeProgressListener) proxyLoadProgress);
                Logs.duration(startTime, 100, "fromXML for " + documentClass.getName());
                // If another caller cached a proxy meanwhile, that one is returned and this one
                // discarded.
                return getProxyInternalDocumentFromCache(proxyInternalDocument);
            } catch (XMLSerializationException e) {
                // The message is replaced by a user message that also checks for out-of-memory
                // causes.
                throw new DocumentLoadException(ErrorUtilities.getUserMessageCheckForOutOfMemory(e.getMessage()), e);
            }
        }
        return null;
    }

    /**
     * Walks up from the concrete class: the first class declaring fromXML(Element,
     * ProgressListener) wins and is made accessible. A class declaring only fromXML(Element) ends
     * the search with null, so its own override is not skipped in favour of an ancestor's progress
     * version.
     */
    private static Method getFromXmlWithProgressMethod(Class aClass) {
        while(aClass != null) {
            Method method;
            try {
                method = aClass.getDeclaredMethod("fromXML", new Class[]{Element.class, ProgressListener.class});
                method.setAccessible(true);
                return method;
            } catch(NoSuchMethodException e) {
                //do nothing
            }
            try {
                aClass.getDeclaredMethod("fromXML", new Class[]{Element.class});
                return null; //RULE OUT SUPERCLASS                
            } catch(NoSuchMethodException e) {
                //just flow through in this case
            }
            aClass = aClass.getSuperclass();
        }
        return null;
    }

    /**
     * Progress-aware documents are parsed by reflection with the listener, and an
     * XMLSerializationException thrown inside is unwrapped. Everything else uses plain fromXML.
     * UnsupportedOperationException becomes an explanatory RuntimeException, and a
     * RuntimeException caused by XMLSerializationException is unwrapped to that cause.
     */
    private static void callFromXML(PluginDocument document, Element element, ProgressListener progressListener) throws XMLSerializationException {
        if(document instanceof XMLSerializableWithProgress) {
            Method method = getFromXmlWithProgressMethod(document.getClass());
            if(method != null) {
                try {
                    method.invoke(document, new Object[]{element, progressListener});
                    return;
                } catch(IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch(InvocationTargetException e) {
                    if(e.getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException)e.getCause();
                    }
                    throw new RuntimeException(e);
                }
            }
        }
        try {
            document.fromXML(element);
        }
        catch(UnsupportedOperationException e) {
            throw new RuntimeException("PluginDocuments cannot throw an UnsupportedOperationException from fromXML(), the constructor form of deserialization is not supported for PluginDocuments. Class=" + document.getClass());
        }
        catch(RuntimeException e) {
            if(e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException)e.getCause();
            }
            throw e;
        }

    }

    @Override
    public Icons getIcons() {
        // Summaries take the icon of their summarized class, shown grayed out. A resolvable
        // override type replaces the class used for the icon, and an unresolvable one is ignored.
        boolean usedToBeSummary = false;
        Class docClass = getDocumentClass();
        if (GeneratedSummaryDocument.class.isAssignableFrom(docClass)) {
            docClass = getInnerrmostClass();
            usedToBeSummary = true;
        }
        Class iconClass = docClass;
        // check if we must use a specific icon provider
        String overrideType = (String)this.getHiddenFieldValue("overrideDocumentType");
        if (overrideType != null) {
            try {
                iconClass = PluginUtilities.getClass(overrideType);
            } catch (ClassNotFoundException e) { /* do nothing */}
        }
        if (SummaryDocument.class.isAssignableFrom(docClass) || usedToBeSummary) {
            return IconUtilities.createGrayedOutIcons(DocumentTypeManager.getIcons(iconClass), 1.0, 0.5f);
        } else {
            assert iconClass != null;
            return DocumentTypeManager.getIcons(iconClass);
        }
    }

    /**
     * Static definitions, shared by all instances, for hidden values whose type must be known to
     * read them from XML: unread as Boolean and the old annotations as a list of Note.
     */
    private static final List<Field> hiddenFields = new ArrayList<Field>();
    static {
        hiddenFields.add(new Field("Unread", "The document has never been read", DocumentField.UNREAD_FIELD.getCode(), Boolean.class, false));

        hiddenFields.add(new Field("Annotations", "The document's annotations", KEY_ANNOTATIONS_OLD, Note.class,0, Integer.MAX_VALUE));

    }
    /**
     * Guarded by fieldLock; several methods replace the whole list rather than editing it.
     */
    private List<Field>  displayableFields = new ArrayList<Field>();

    /**
     * Weak cache of plugin XML loaded through the provider, or set during a save.
     */
    private WeakReference<Element> internalDocumentElementCache = null;
    /**
     * Weak cache of the proxy document; accessed under this object's monitor.
     */
    private WeakReference<PluginDocument> proxyInternalDocumentCache = null;
    /**
     * Null for wrappers built from a plugin document or by fromXML; documentChanged requires it.
     */
    private ElementProvider pluginDocumentElementProvider;
        
    /**
     * Set when serialization failed during initFromPluginDocument; each later XML request then
     * fails.
     */
    private XMLSerializationException exceptionToThrowWhenRetrievingDocumentElement;
    /**
     * Serialized anew each time its XML is requested, and replaced by the proxy once one is
     * cached.
     */
    private PluginDocument pluginDocumentToGetInternalDocumentElementFrom = null;

    private Element internalDocumentElement; //if we have a legacy (non-ElementProvider) backed document
    /**
     * Held strongly only for summaries and briefly during a rebuild; other paths use the weak
     * caches.
     */
    private PluginDocument internalDocument = null;
    
    /**
     * Weak cache of real, non-proxy instances built by createInternalDocumentFromElement.
     */
    private WeakReference<PluginDocument> internalDocumentCache = null;

    @Override
    public String getURNAsText() {
        // With assertions off, a missing URN ends in NullPointerException from toString.
        URN urn = getURN();
        assert urn != null;
        return urn.toString();
    }

    @Override
    public Date getCreated() {
        // A user-set creation date under the override key wins over the plugin-derived one.
        Date created = (Date)getHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.CREATED_FIELD.getCode());
        if(created == null) {
            created = (Date)getHiddenFieldValue(DocumentField.CREATED_FIELD.getCode());
        }
        return created;
    }

    @Override
    public URN getURN() {
        // May hold a URN object set in memory or a string read from XML; a malformed string gives
        // null.
        Object temp = getHiddenFieldValue(KEY_CACHE_URN);
        if(temp == null) {
            return null;
        }
        else if(temp instanceof URN) {
            return (URN)temp;
        }
        else {
            try {
                return new URN((String)temp);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public String getSummary() {
        // Only the user-set summary counts; there is no fallback to the legacy cached value.
        String string = (String)getHiddenFieldValue(OVERRIDE_PREFIX + KEY_SUMMARY);
        if (string != null) {
            return string;
        }
        return null;
    }

    @Override
    public boolean isUnread() {
        // Missing counts as read.
        Boolean unread = (Boolean)getHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode());
        return unread != null && unread;
    }

    @Override
    public boolean setUnread(boolean unread) {
        if (isUnread() == unread) {
            return false;
        }
        setHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode(), unread, true, false);
        return true;
    }

    @Override
    public Object getExtendedFieldValue(String fieldCode) {
        if(fieldCode.equals(DocumentField.CREATED_FIELD.getCode())) {
            return getCreated();
        }
        else if(fieldCode.equals(DocumentField.NAME_FIELD.getCode())) {
            return getName();
        }
        else if(fieldCode.equals(KEY_CACHE_SUMMARY) || fieldCode.equals(SUMMARY_FIELD.getCode())) {
            return getSummary();
        }
        else if(fieldCode.equals(DocumentField.UNREAD_FIELD.getCode())) {
            return isUnread();
        }
        else if(getTemporaryFieldValue(fieldCode) != null) {
            return getTemporaryFieldValue(fieldCode);
        }
        else {
            synchronized (fieldLock) {
                Object value = getHiddenFieldValue(OVERRIDE_PREFIX + fieldCode);
                if (value != null) {
                    return value;
                }

                value = getNoteFieldValue(fieldCode);
                if (value != null) {
                    return value;
                }

                value = fieldValues.get(fieldCode);

                if (value != null) {
                    return value;
                }

                return getHiddenFieldValue(fieldCode);
            }
        }
    }

    /**
     * Reads under fieldLock because the maps are replaced and written by other threads.
     */
    private Object getHiddenFieldValue(String fieldCode) {
        synchronized(fieldLock) {
            Object toReturn = hiddenFieldValues.get(fieldCode);
            return toReturn;
        }
    }

    private void setInternalFieldValue(String fieldCode, Object value) {
        // A 750-character string is stored as its first 500 characters; the other 250 are kept in
        // a "_restof" hidden field only when storeTruncated is on, which it is not by default.
        if(value instanceof String) {
            String stringValue = (String)value;
            if(stringValue.length() > MAXIMUM_DISPLAYABLE_FIELD_SIZE) {
                value = stringValue.substring(0, MAXIMUM_DISPLAYABLE_FIELD_SIZE);
                if(storeTruncated) {
                    setHiddenFieldValue(fieldCode + "_restof", stringValue.substring(MAXIMUM_DISPLAYABLE_FIELD_SIZE));
                }
            }
        }
        synchronized (fieldLock) {
            fieldValues.put(fieldCode, value);
        }
    }

    public String getFullStringField(String fieldCode) {
        // Joins the parts cut off by setInternalFieldValue when storeTruncated is on; a value that
        // is not a String ends in ClassCastException.
        Object value = getFieldValue(fieldCode);
        if(storeTruncated && value != null) {
            Object rest = getHiddenFieldValue(fieldCode + "_restof");
            if(rest != null) {
                return (String)value + (String)rest;
            }
            else {
                return (String)value;
            }
        }
        return (String)value;
    }

    /**
     * Guards fieldValues, hiddenFieldValues, displayableFields, temporaryDisplayableFields and
     * note access.
     */
    private final Object fieldLock = new Object();
    Object getFieldLock() {
        return fieldLock;
    }

    private void setHiddenFieldValue(String fieldCode, Object value, boolean fireModifiedEvent, boolean createHistoryEntry) {
        synchronized(fieldLock) {
            // The value is stored under the lock, and the event is fired after the lock is
            // released.
            hiddenFieldValues.put(fieldCode, value);
        }
        // Firing passes true for persistence, so a modified event also triggers a save and a
        // revision increase.
        if (fireModifiedEvent) {
            fireDocumentChanged(false, true, createHistoryEntry);
        }
    }

    private void setHiddenFieldValue(String fieldCode, Object value) {
        // Fires no event, so the history flag passed here has no effect.
        setHiddenFieldValue(fieldCode, value, false, true);
    }

    @Override
    public void setHiddenFieldValue(DocumentField field, Object value) {
        // Null is accepted; any other value's class must be assignable to the field's declared
        // type.
        if (value == null || field.getValueType().isAssignableFrom(value.getClass())) {
            setHiddenFieldValue(field.getCode(), value);
        } else {
            throw new IllegalArgumentException("Type of field does not match class of value");
        }

    }

    public void setSummary(String value) {
        // Stores the user summary with no event and no save.
        setHiddenFieldValue(OVERRIDE_PREFIX + KEY_SUMMARY, value);
    }

    @Override
    public void setName(String value) {
        // Stores the user rename under the override key with no event or save; getName reads it
        // first.
        setHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode(), value);
    }

    private void removeHiddenField(String fieldCode) {
        synchronized (fieldLock) {
            hiddenFieldValues.remove(fieldCode);
        }
    }

    @Override
    public int getRevisionNumber() {
        return revisionNumber;
    }

    /**
     * Delegates linking this document to the service.
     */
    public void setSourceService(DatabaseService location) {
        ServiceSourceLinker.link(this, location);
    }

    /**
     * The static flag also decides the format version: "11" when off, "11t" when on.
     */
    private static boolean storeTruncated = false;
    private static String documentVersion = "11"+(storeTruncated?"t":"");

    /**
     * Appends "a", so every stored document compares as outdated and is rebuilt on load.
     */
    public static void testChangingDocumentVersion() {
        documentVersion += "a";
    }

    /**
     * Compared with each element's version attribute in fromElement; currently "1.3-11".
     */
    public static String documentVersion() {
        return "1.3-"+documentVersion;
    }

    /**
     * Codes, and their override_ forms, that findDisplayableFields never gives a displayable
     * definition.
     */
    private static final String[] FIELDS_TO_IGNORE_WHEN_SEARCHING_FOR_DISPLAYABLE_FIELDS = new String[] {
        KEY_CACHE_PLUGINDOC_URN,
        KEY_CACHE_URN,
        DocumentField.DESCRIPTION_FIELD.getCode(),
        DocumentField.UNREAD_FIELD.getCode(),
        DocumentField.NAME_FIELD.getCode(),
        DocumentField.CREATED_FIELD.getCode(),
        DocumentField.PROTEIN_SEQUENCE_COUNT.getCode(),
        DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode()
    };

    /**
     * Created lazily by getDocumentHistory or when saving, and reset by fromElement.
     */
    private DocumentHistoryImplementation documentHistoryImplementation;


    private Element toElement() {
        // Leaves out displayable field definitions.
        return toElement(false);
    }


    @Override
    public final Element toElement(boolean writeDisplayableFields) {
        return toElement(writeDisplayableFields, null);
    }

    /**
     * Replaces the referenced list only when the hidden fields already hold one and a new list is
     * given; with a null list or no existing entry, the element is left unchanged.
     */
    public static void setReferencedDocumentsInAnnotatedPluginDocumentXml(Element annotatedPluginDocumentElement, List<String> urns) {
        Element hiddenFields = annotatedPluginDocumentElement.getChild(KEY_HIDDEN_FIELDS);
        if(hiddenFields != null) {
            if (hiddenFields.getChild(KEY_REFERENCED_DOCUMENTS) != null && urns != null) {
                // we already have referenced documents element, is must be purged
                hiddenFields.removeChild(KEY_REFERENCED_DOCUMENTS);
                hiddenFields.addContent(DocumentSerializer.fieldValueToElement(KEY_REFERENCED_DOCUMENTS, null, urns));
            }
        }

    }

    private Element toElement(boolean writeDisplayableFields, String newClassName) {
        // Documents from a newer version or a missing plugin are written back as a clone of the
        // element they were loaded from. Only the class, the repository ID and the referenced
        // documents are updated in it.
        if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
            Element result = (Element)sourceAnnotatedDocumentElement.clone();
            if(newClassName != null) {
                result.setAttribute("class", newClassName);
            }
            if(originalDocumentRepositoryID != null) {
                result.setAttribute(TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID, originalDocumentRepositoryID);
            }
            synchronized (fieldLock) {
                // make sure the referenced documents are correct.
                setReferencedDocumentsInAnnotatedPluginDocumentXml(result, (List<String>)getHiddenFieldValue(KEY_REFERENCED_DOCUMENTS));
            }
            return result;
        }
        // newClassName is given when writing a summary wrapper.
        String className = newClassName == null ? documentClass.getName() : newClassName;
        // The wrapper carries the class, format version, revision and program version as
        // attributes, then the hidden fields, the plain fields, the notes and, on request, the
        // displayable definitions, all written under fieldLock.
        Element element = new Element("document");
        if(documentClass != null) {
            element.setAttribute("class", className);
            element.setAttribute("version", documentVersion());
            element.setAttribute("revisionNumber", ""+getRevisionNumber());
            element.setAttribute(GENEIOUS_VERSION_TAG, Program.version());
            if(originalDocumentRepositoryID != null) {
                element.setAttribute(TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID, originalDocumentRepositoryID);
            }
        }
        else {
            assert false : "old-style document not supported";
            element.setAttribute("class", getClass().getName());
        }
        synchronized (fieldLock) {
            Element hiddenFieldsElement = DocumentSerializer.fieldValuesToElement(KEY_HIDDEN_FIELDS, hiddenFields, hiddenFieldValues);
            if(hiddenFieldsElement != null) {
                element.addContent(hiddenFieldsElement);
            }
            Element fieldElement = DocumentSerializer.fieldValuesToElement("fields", null, fieldValues);
            if(fieldElement != null) {
                element.addContent(fieldElement);
            }

            Element notesElement = IoSetup.listToElement(KEY_NOTES, "note", notes);
            if(notesElement != null) {
                element.addContent(notesElement);
            }
            if(writeDisplayableFields) {
                Element displayableFieldsElement = DocumentSerializer.fieldDefinitionsToElement("displayableFields", displayableFields);
                if(displayableFieldsElement != null) {
                    element.addContent(displayableFieldsElement);
                }
            }
        }
        return element;
    }

    public String getGeneiousVersionThatLastModifiedThisDocument() {
        // A wrapper never loaded from XML reports the running version; an element without the tag
        // reports a fixed default.
        if (sourceAnnotatedDocumentElement == null) {
            return Program.version();
        }
        String result = sourceAnnotatedDocumentElement.getAttributeValue(GENEIOUS_VERSION_TAG);
        if (result == null || result.length() == 0) {
            result = "3.5.2";
        }
        return result;
    }

    @Override
    public String getName() {
        // The name comes from the override, then the plugin name, then the element part of a
        // non-local URN, else null.
        String name = (String)getHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode());
        if(name != null) {
            return name;
        }
        name = (String)getHiddenFieldValue(DocumentField.NAME_FIELD.getCode());
        if(name != null) {
            return name;
        }
        URN urn = getURN();
        if(urn != null && !LocalURN.isLocal(urn)) {
            return urn.element;
        }
        return null;
    }

    public String getDescription() {
        // Read through the normal field lookup, so a user-set description wins.
        return (String)getFieldValue(DocumentField.DESCRIPTION_FIELD);
    }


    /**
     * Returns the xml for this document plus the current plugin document element
     * @return    The xml representation
     * @throws XMLSerializationException if the plugin document can't be serialized
     */
     public Element toXMLIncludingInternalPluginDocument(ProgressListener progress) throws XMLSerializationException {
        // The plugin element is cloned before being wrapped in the originalElement child, because
        // a JDOM element can have only one parent.
        Element result = toElement(false);
         Element pluginDocumentElement;
         try {
             pluginDocumentElement = getInternalDocumentElement(progress);
         } catch (DocumentLoadException e) {
             throw new XMLSerializationException(e.getMessage(), e);
         }
         pluginDocumentElement = (Element)pluginDocumentElement.clone();
         Element originalElement = new Element( ORIGINAL_ELEMENT_NAME);
         originalElement.addContent(pluginDocumentElement);
        result.addContent(originalElement);
        return result;
    }

    public Element toXML() {
        try {
            // Any serialization failure becomes a RuntimeException.
            return toXMLIncludingInternalPluginDocument(ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the xml for this document excluding the PluginDocument
     * @return    The xml representation
     */
     @Override
     public Element toXMLExcludingInternalPluginDocument() {
         // Same as toElement(false).
         return toElement();
    }

    private static URN toSummaryURN(URN documentURN) {
        URN urn;
        try {
            // Appends ".summary" to the full URN text.
            urn = new URN(documentURN.toString() + ".summary");
        } catch (MalformedURNException e) {
            throw new RuntimeException(e); //this should never happen
        }
        return urn;
    }

    @Override
    public AnnotatedDocumentImplementation toSummaryDocument() {
        // The summary gets this URN plus ".summary", a GeneratedSummaryDocument naming the real
        // class, and the wrapper XML with displayable fields and the class changed, so fromElement
        // treats it as a summary.
        URN urn = toSummaryURN(getURN());
        GeneratedSummaryDocument internalDocument = new GeneratedSummaryDocument(documentClassName);

        Element element = toElement(true, GeneratedSummaryDocument.class.getName());

        AnnotatedDocumentImplementation annotatedDocument;
        try {
            annotatedDocument = new AnnotatedDocumentImplementation(element, internalDocument, urn);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        return annotatedDocument;
    }

    /**
     * get the plugin document elements from the xml
     * @param element    The annotated document xml
     * @return    The plugin document elements
     * @throws XMLSerializationException if the elements can't be extracted from the xml
     */
    private static Element getOriginalDocumentElement(Element element) throws XMLSerializationException {
        // The wrapper must hold an originalElement child with exactly one child element.
        Element originalElementWrapper = element.getChild(ORIGINAL_ELEMENT_NAME);
        if(originalElementWrapper == null){
            throw new XMLSerializationException(ORIGINAL_ELEMENT_DOES_NOT_EXIST_MESSAGE);
        }
        java.util.List originalElementList = originalElementWrapper.getChildren();
        if(originalElementList.size() != 1) {
            throw new XMLSerializationException("original element should have exactly 1 child");
        }
        Element originalElement = (Element)originalElementList.get(0);
        return originalElement;
    }

    public static final String ORIGINAL_ELEMENT_NAME = "originalElement";
    public static final String ORIGINAL_ELEMENT_DOES_NOT_EXIST_MESSAGE = "original element does not exist";

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Keeps the URN stored in the element.
        fromXML(element, null);
    }

    public void fromXML(Element element, URN urn) throws XMLSerializationException {
        // Set before fromElement so a version rebuild can read the plugin XML without a provider;
        // the rebuild clears it, so it is assigned again afterwards.
        internalDocumentElement = getOriginalDocumentElement(element);
        fromElement(element, null, urn);
        internalDocumentElement = getOriginalDocumentElement(element);
    }

    @Override
    public boolean isInLocalRepository() {
        // Only writable database services count as local repositories.
        return location instanceof WritableDatabaseService;
    }
    
    /**
     * Becomes true the first time a writable database is set, and is never reset.
     */
    private boolean hasEverBeenInLocalRepository = false;
    @Override
    public boolean hasEverBeenInLocalRepository() {
        return hasEverBeenInLocalRepository;
    }

    /**
     * Set when fromElement needed to save an updated wrapper but no database was set yet;
     * setDatabase then performs that save.
     */
    private boolean saveAnnotatedDocumentOnlyWhenDatabaseIsSet = false;
    private DatabaseService location = null;
    public void setDatabase(DatabaseService databaseService) {
        // Any service is stored, but only a writable one triggers the pending save.
        this.location = databaseService;
        if(this.location instanceof WritableDatabaseService) {
            hasEverBeenInLocalRepository = true;
            if(saveAnnotatedDocumentOnlyWhenDatabaseIsSet) {
                saveAnnotatedDocumentOnlyWhenDatabaseIsSet = false;
                saveToPersistentStorage(false, false);
            }
        }
    }
    @Override
    public DatabaseService getDatabase() {
        return location;
    }


    @Override
    public long getSize() {
        // Size comes from the DOCUMENT_SIZE field when it holds an IntegerDisplayedAsBytes;
        // anything else gives 0, so loading then needs only the fixed 20 MB margin.
        Object temp = getFieldValue(DefaultDocumentFields.DOCUMENT_SIZE);
        if(temp instanceof IntegerDisplayedAsBytes) {
            return ((IntegerDisplayedAsBytes)temp).intValue();
        }
        return 0;
    }

    private void fireDocumentChanged(boolean internalDocumentChanged, boolean saveToPersistentStorage, boolean createHistoryEntry) {
        // When persisting, documents from a newer version or a missing plugin get a dialog and the
        // method returns before any listener is told. Otherwise plugin changes are validated, the
        // revision rises by one and the save runs.
        if(saveToPersistentStorage) {
            if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
                Utils.invokeLaterReal(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showMessageDialog("You cannot make changes to documents created or modified in newer versions of Geneious than you are using or documents that require plugins you do not have installed. The changes you have made have not been saved!");
                    }
                });
                return;
            }
            if(internalDocumentChanged) {
                checkDocumentValid();
            }
            revisionNumber++;
            saveToPersistentStorage(internalDocumentChanged, createHistoryEntry);
        }
        // Weak listeners receive the history flag; the strong listeners below receive the
        // persistence flag.
        for(DocumentListener listener : listeners.toList()) {
            listener.documentChanged(this, createHistoryEntry);
        }
        for(com.nordedex.core.documents.DocumentListener listener : documentListeners) {
            listener.documentChanged(this, saveToPersistentStorage);
        }
    }

    private boolean isDocumentFromFutureVersionOrFromUnavailablePlugin() {
        // DummyDocument marks a missing plugin class and DocumentFromFutureVersion a newer-version
        // document; both are read-only here.
        return documentClass == DocumentFromFutureVersion.class || documentClass == DummyDocument.class;
    }

    private boolean isDocumentFromUnavailablePlugin() {
        return documentClass == DummyDocument.class;
    }

    @Override
    public void saveDocument() {
        // The save runs through DelayDialog.executeTask with a "Saving ..." message.
        DelayDialog.executeTask("Saving ...", new Runnable() {
            public void run() {
                saveDocumentImplementation();                                                                          
            }
        });
    }

    private void saveDocumentImplementation() {
        // Stamps the modified date with no event, loads the document, serializes it, stores the
        // new XML, parses a fresh instance from it and recomputes the fields without reparsing. It
        // then fires a persisted change and clears the temporary element and the element cache. If
        // the document cannot be loaded or serialized, a message is shown and nothing is saved.
        setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date(), false);
        PluginDocument internal = getDocumentOrNull();
        if(internal == null) {
            Dialogs.showMessageDialog("Document " + getName() + " wasn't saved because it couldn't be loaded.");
            return;
        }
        Element newInternalElement;
        try {
            newInternalElement = IoSetup.serializeDocument(internal, ProgressListener.EMPTY);
        } catch(XMLSerializationException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save document", e);
            return;
        }
        if(newInternalElement == null) {
            throw new IllegalStateException("Document class=" + internal.getClass() + " returned null from toXML()");
        }
        if(internalDocumentElement == null) {
            //this path is taken only when the document already has an elementProvider
            this.temporaryInternalElement = newInternalElement;
            this.internalDocumentElementCache = new WeakReference<Element>(temporaryInternalElement);
        }
        else {
            this.internalDocumentElement = newInternalElement;
        }

        PluginDocument newISToUse = null;
        try {
            // The fresh instance comes from the new XML, so the cached fields match exactly what
            // was written.
            newISToUse = createInternalDocumentFromElement(newInternalElement);
        } catch(XMLSerializationException e) {
            e.printStackTrace();
            ErrorUtilities.displayExceptionMessage("Your document appears to be invalid.  Please email the details below to bug-reports@support.example and we will do our best to fix the problem", e, StringUtilities.formatElement(newInternalElement), false);
            newISToUse = null;
        }

        if (newISToUse != null) {
            initFromPluginDocument(newISToUse, false, false);
        }
        // temporaryInternalElement is still set while this change fires, so getPluginDocumentXml
        // returns the new XML during the save.
        fireDocumentChanged(true, true, true);

        this.temporaryInternalElement = null;
        //clear internalDocumentElementCache since once saved the new xml
        //may differ from the original.
        if(internalDocumentElementCache != null) {
            internalDocumentElementCache.clear();
            internalDocumentElementCache = null;
        }

    }

    @Override
    public void save() {
        // Stamps the modified date with a history entry, which fires a persisted change.
        setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date(), true);
    }

    /**
     * Held through weak references, so registering does not keep a listener alive.
     */
    private WeakReferenceList<DocumentListener> listeners = new WeakReferenceList<DocumentListener>();
    /**
     * Plugin-derived values shown in tables.
     */
    private Map<String, Object> fieldValues = new HashMap<String, Object>(0);
    /**
     * Cached name, created date, URN, references, unread flag and every override_ user edit.
     */
    private Map<String, Object> hiddenFieldValues = new HashMap<String, Object>(0);
    /**
     * The shared empty list marks a document without notes and is swapped for a mutable list
     * before any note is added.
     */
    private List<Note> notes = Collections.emptyList();

    /**
     * Never written by toElement, so these values are not saved.
     */
    private Map<String, Object> temporaryFields = new HashMap<String, Object>(0);
    private List<Field> temporaryDisplayableFields = new ArrayList<Field>(0);
    /** Held strongly and notified from a copy, so a listener may add or remove listeners while notified. */
    private final List<com.nordedex.core.documents.DocumentListener> documentListeners = new CopyOnWriteArrayList<com.nordedex.core.documents.DocumentListener>();
    private String originalDocumentRepositoryID;
    private boolean versionChanged;
    public static final String TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID = "originalDocumentRepositoryID";
    /**
     * Holds new plugin XML only while a save or copy is firing its change.
     */
    private Element temporaryInternalElement = null;
    /**
     * The user data directory removed from location values, restored by getTemporaryFieldValue;
     * one prefix is kept per instance.
     */
    private String temporaryLocationFieldPrefix = "";

    private boolean isTemporaryDocumentLocationField(String key) {
        return "annotatedDocumentLocation".equals(key) || "pluginDocumentLocation".equals(key);
    }

    /**
     * if the key is for a file location, then the prefix is assumed to be the user data directory
     * and is stored separately from the value
     */
    public void setTemporaryFieldValue(String key, Object value) {
        // For example, with data directory "/u/data", the value "/u/data/docs/a.xml" is stored as
        // "/docs/a.xml" and the prefix remembered. A location outside the directory trips the
        // assertion and is stored unchanged.
        if(isTemporaryDocumentLocationField(key) && (value instanceof String)) {
            String userDirectory = DataDirectory.getUserDataDirectory().toString();
            if(value.toString().startsWith(userDirectory)) {
                temporaryLocationFieldPrefix = userDirectory;
                value = ((String)value).substring(userDirectory.length());
            }
            else {
                assert false : "value="+value.toString()+" dataDirectory="+userDirectory;
            }
        }
        temporaryFields.put(key, value);
    }

    @Override
    public void setTemporaryField(Field field, Object value) {
        synchronized (fieldLock) {
            // A field definition is added once, compared by equals, and its value is then stored.
            if(!temporaryDisplayableFields.contains(field)) {
                temporaryDisplayableFields.add(field);
            }
        }
        setTemporaryFieldValue(field.getCode(), value);
    }

    @Override
    public void addDocumentListener(com.nordedex.core.documents.DocumentListener listener) {
        // Held strongly, unlike the weak listeners.
        documentListeners.add(listener);
    }

    /**
     * True when the stored version differed from this program's at load, so the field cache was rebuilt and
     * should be stored again.
     */
    @Override
    public boolean hasVersionChanged() {
        // Set by fromElement when the version attribute was missing or differed from
        // documentVersion().
        return versionChanged;
    }

    @Override
    public String getOriginalDocumentRepositoryID() {
        return originalDocumentRepositoryID;
    }

    @Override
    public void setOriginalDocumentRepositoryID(String originalDocumentRepositoryID) {
        this.originalDocumentRepositoryID = originalDocumentRepositoryID;
    }

    /**
     * Copies through the XML of this document's fields, keeping the repository IDs. The copy reads its plugin
     * document from this one; temporary fields are not copied.
     */
    @Override
    public AnnotatedDocumentImplementation clone() {
        AnnotatedDocumentImplementation copy;
        try {
            // The copy parses this wrapper's XML with displayable fields and reads its plugin XML
            // through this document on demand. With a null URN it keeps this document's URN and is
            // registered under it.
            copy = new AnnotatedDocumentImplementation(documentClass, toElement(true), new ElementProvider() {
                public Element getElement(ProgressListener progressListener) throws IOException {
                    return getPluginDocumentXml(progressListener);
                }
            }, null);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        copy.setRepositoryID(getRepositoryID());
        return copy;
    }

    /**
     * The maps and lists are new containers holding the other document's values. The plugin document and its
     * class are not copied.
     */
    @Override
    public void copyFieldValuesFrom(AnnotatedDocument document, boolean fireEvent) {
        // fireEvent decides both whether the change is saved and whether a history entry is made.
        if(!(document instanceof AnnotatedDocumentImplementation)) {
            throw new IllegalArgumentException("document is not an AnnotatedDocumentImplementation");
        }
        AnnotatedDocumentImplementation other = (AnnotatedDocumentImplementation)document;
        synchronized (fieldLock) {
            fieldValues = new HashMap<String, Object>(other.fieldValues);
            hiddenFieldValues = new HashMap<String, Object>(other.hiddenFieldValues);
            displayableFields = new ArrayList<Field>(other.displayableFields);
            temporaryDisplayableFields = new ArrayList<Field>(other.temporaryDisplayableFields);
            notes = other.notes.isEmpty() ? Collections.<Note>emptyList() : new ArrayList<Note>(other.notes);
        }
        temporaryFields = new HashMap<String, Object>(other.temporaryFields);
        fireDocumentChanged(false, fireEvent, fireEvent);
    }

    public Object getTemporaryFieldValue(String key) {
        Object result =  temporaryFields.get(key);
        // Location values are returned with the remembered data directory in front again.
        if(result instanceof String && isTemporaryDocumentLocationField(key)) {
            result = temporaryLocationFieldPrefix + result.toString();
        }
        return result;
    }

    /**
     * This should be called whenever the plugin document is changed.
     * Reloads the annotated document from the given element.
     */
    public void documentChanged(Element newInternalDocumentElement) {
        // Parses the new wrapper element, keeping the provider and the URN, then fires a plugin
        // change that is not saved but is passed the history flag.
        if(pluginDocumentElementProvider == null) {
            throw new IllegalStateException("documentChanged may only be called on documents previously created using DocumentUtilities.createAnnotatedPluginDocument(Element, ElementProvider, boolean)");
        }
        clearInternalDocumentCache();
        try {
            fromElement(newInternalDocumentElement, pluginDocumentElementProvider, null);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        fireDocumentChanged(true, false, true);
    }

    public void copyContentsFrom(AnnotatedPluginDocument otherDocument) throws DocumentOperationException {
        // The source must have a higher revision: 5 against this document's 3 is accepted, and
        // equal values are rejected. fromElement then takes revision 5 from the source XML, and
        // the persisted change raises it to 6.
        if(otherDocument.getRevisionNumber() <= getRevisionNumber()) {
            throw new IllegalArgumentException("Should be copying data from a later revision of this document " + otherDocument.getRevisionNumber() + "/" + getRevisionNumber());
        }
        clearInternalDocumentCache();
        try {
            // The URN is passed, so this document keeps its identity.
            fromElement(otherDocument.toXMLExcludingInternalPluginDocument(), pluginDocumentElementProvider, getURN());

            Element internalElement = otherDocument.getPluginDocumentXml(ProgressListener.EMPTY);
            if(pluginDocumentElementProvider != null) {
                // A provider-backed document sees the copied XML only while the change is saved;
                // otherwise the copied XML is held strongly.
                this.temporaryInternalElement = internalElement;
                fireDocumentChanged(true, true, true);
                this.temporaryInternalElement = null;
            }
            else {
                this.internalDocumentElement = internalElement;
                fireDocumentChanged(true, true, true);
            }
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to load document", e);
        } catch(IOException e) {
            throw new DocumentOperationException("Failed to load document", e);
        }

    }

    /**
     * replaces the cached urn of the annotated document in the document element.
     * @param element the element to change itself
     * @param newURN the new urn
     * @return the old cached URN, or null if there is none
     */
    public static URN assignNewUrnAndGetOriginalUrn(Element element, URN newURN) {
        // Returns null when the hidden fields or the cache_urn child are missing. The new URN text
        // is written even when the old text is malformed, in which case null is returned.
        Element hiddenFieldsElement = element.getChild(KEY_HIDDEN_FIELDS);
        if(hiddenFieldsElement == null) {
            return null;
        }
        Element urnElement = hiddenFieldsElement.getChild(KEY_CACHE_URN);
        if(urnElement == null) {
            return null;
        }
        String oldURNString = urnElement.getText();
        urnElement.setText(newURN.toString());
        URN result = null;
        try {
            result = new URN(oldURNString);
        } catch (MalformedURNException e) {
            e.printStackTrace();
        }
        return result;
    }

    

    /**
     * Guards the lazy creation of both maps; they are used only when no writable database is set.
     */
    private final Object additionalXmlLock = new Object();
    private Map<String, Element> additionalXmlCache = null;
    private Map<String, Element> additionalXmlCachePerUser = null;

    private Map<String, Element> getAdditionalXmlCache(boolean forCurrentUserOnly) {
        synchronized (additionalXmlLock){
            // Creates only the requested map, per user or shared.
            if(forCurrentUserOnly && additionalXmlCachePerUser == null) {
                additionalXmlCachePerUser = new HashMap<String, Element>();
            }
            else if(!forCurrentUserOnly && additionalXmlCache == null) {
                additionalXmlCache = new HashMap<String, Element>();
            }
        }
        return forCurrentUserOnly ? additionalXmlCachePerUser : additionalXmlCache;
    }

    @Override
    public List<String> getPotentialAdditionalXmlKeys(boolean forCurrentUserOnly) throws IOException {
        // A writable database answers directly, and its errors become an IOException with the same
        // message; otherwise the in-memory keys are returned.
        if(location != null && location instanceof WritableDatabaseService) {
            try {
                return ((WritableDatabaseService)location).getAdditionalPerDocumentXmlKeys(forCurrentUserOnly, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
        synchronized (additionalXmlLock) {
            Map<String, Element> cache = getAdditionalXmlCache(forCurrentUserOnly);
            return new ArrayList<String>(cache.keySet());
        }
    }

    @Override
    public Element getAdditionalXml(String key, boolean forCurrentUserOnly) throws IOException {
        // A writable database is read directly; otherwise the in-memory map is used.
        if(location != null && location instanceof WritableDatabaseService) {
            try {
                return ((WritableDatabaseService)location).getAdditionalPerDocumentXml(this, key, forCurrentUserOnly, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
        synchronized (additionalXmlLock) {
            return getAdditionalXmlCache(forCurrentUserOnly).get(key);
        }
    }

    @Override
    public void setAdditionalXml(String key, boolean forCurrentUserOnly, Element xml) throws IOException {
        // The key "DocumentHistory" accepts only an element named "DocumentHistory", and null is
        // refused for it.
        if(key.equals("DocumentHistory") &&
                (xml == null || !xml.getName().equals("DocumentHistory"))) {
            throw new IllegalArgumentException("Key " + key + " is reserved for document history");
        }
        if(location != null && location instanceof WritableDatabaseService) {
            try {
                ((WritableDatabaseService)location).saveAdditionalPerDocumentXml(this, key, forCurrentUserOnly, xml, ProgressListener.EMPTY);
                return;
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
        synchronized (additionalXmlLock) {
            Map<String, Element> cache = getAdditionalXmlCache(forCurrentUserOnly);
            // Without a database, null removes the key from the in-memory map.
            if(xml == null) {
                cache.remove(key);
            }
            else {
                cache.put(key, xml);
            }
        }
    }

    public Preferences getPreferences(boolean forCurrentUserOnly) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    private static boolean weShouldIgnoreThisField(String fieldCode) {
        // Linear scan over the ignore list.
        for(String temp : FIELDS_TO_IGNORE_WHEN_SEARCHING_FOR_DISPLAYABLE_FIELDS) {
            if(temp.equals(fieldCode)) {
                return true;
            }
        }
        return false;
    }

    private void findDisplayableFieldsForHiddenFields() {
        // Both maps are scanned under fieldLock, so no other thread can change them during the
        // pass.
        synchronized (fieldLock) {
            for (String fieldCode : hiddenFieldValues.keySet()) {
                findDisplayableFields(fieldCode);
            }
            for(String fieldCode : fieldValues.keySet()) {
                findDisplayableFields(fieldCode);
            }
        }
    }

    private void findDisplayableFields(String fieldCode) {
        // Both the code and its override-stripped form are checked, so "override_name" is ignored
        // like "name". A manager definition is added only when none with that code exists yet.
        if(weShouldIgnoreThisField(fieldCode)) {
            return;
        }
        if(fieldCode.startsWith(OVERRIDE_PREFIX)) {
            fieldCode = fieldCode.substring(OVERRIDE_PREFIX.length());
        }
        if(weShouldIgnoreThisField(fieldCode)) {
            return;
        }
        if(getDisplayableField(fieldCode) == null) {
            Field displayableField = DisplayableFieldsManager.getDisplayableField(fieldCode);
            if(displayableField != null) {
                displayableFields.add(displayableField);
            }
        }
    }

    private Field getDisplayableField(String fieldCode) {
        // Linear search by code.
        synchronized (fieldLock) {
            for(Field displayableField : displayableFields) {
                if(displayableField.getCode().equals(fieldCode)) {
                    return displayableField;
                }
            }
            return null;
        }
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        synchronized (fieldLock) {
            List<DocumentField> results = new ArrayList<DocumentField>(displayableFields.size());
            for(Field f : displayableFields) {
                DocumentField documentField = f.asDocumentField();
                if(documentField != null) {
                    results.add(documentField);
                }
            }
            for(Field f : temporaryDisplayableFields) {
                results.add(f.asDocumentField());
            }
            return results;
        }
    }

    private List<Field> getDisplayableFieldsCopy() {
        // A copy, so callers can iterate without holding fieldLock.
        synchronized (fieldLock) {
            return new ArrayList<Field>(displayableFields);
        }
    }

    @Override
    public boolean isMarkedForDeletion() {
        return isMarkedForDeletion > 0;
    }

    @Override
    public void setMarkedForDeletion(boolean isDeleted) {
        isMarkedForDeletion += (isDeleted ? 1 : -1);
        // Fires without saving or a history entry.
        fireDocumentChanged(false, false, false);
    }

    @Override
    public void fireAllDocumentChangesComplete(boolean isMajorChange) {
        // Weak listeners are told first, then the strong listeners also receive
        // allDocumentChangesComplete.
        fireDocumentChanged(false, false, isMajorChange);
        for(com.nordedex.core.documents.DocumentListener listener : documentListeners) {
            listener.allDocumentChangesComplete(this, isMajorChange);
        }
    }

    public int compareTo(Object o) {
        // Compares the toString text, which here is the full pretty-printed XML of both objects.
        return toString().compareTo(o.toString());
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        // Same lookup as getExtendedFieldValue.
        return getExtendedFieldValue(fieldCode);
    }

    private Object getLock() {
        return this;
    }

    
    @Override
    public Object getFieldValue(DocumentField field) {
        // Looks the field up by its code.
        return getExtendedFieldValue(field.getCode());
    }

    @Override
    public AnnotatedPluginDocument.DocumentNotes getDocumentNotes(boolean canAddNote) {
            // Asking to add notes swaps the shared empty list for a mutable one, so notes added
            // through the returned object land in this document's list.
            if(canAddNote && notes == Collections.<Note>emptyList()) {
                notes = new ArrayList<Note>();
            }
            return new DocumentNotesImplementation(notes, canAddNote, this);
    }

    @Override
    public DocumentHistory getDocumentHistory() throws IOException {
        // Created on first use.
        if(documentHistoryImplementation == null) {
            documentHistoryImplementation = new DocumentHistoryImplementation(this);
        }
        return documentHistoryImplementation;
    }

    @Override
    public void setFieldValue(DocumentField field, Object newValue) {
        // Stores the value without firing an event or making a history entry.
        setFieldValue(field, newValue, false);
    }

    private void setFieldValue(DocumentField field, Object newValue, boolean createHistoryEntry) {
        // For unread, createHistoryEntry only decides whether an event fires; no history entry is
        // made. Note codes go to the notes. Every other field is registered globally and locally
        // if needed and stored as an override, with null removing the override so the plugin value
        // shows again.
        String fieldCode = field.getCode();
        if(fieldCode.equals(DocumentField.UNREAD_FIELD.getCode())) {
            boolean newUnread = (Boolean)newValue;
            if(isUnread() == newUnread) {
                return;
            }
            setHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode(), newUnread, createHistoryEntry, false);
            return;
        }
        
        // Codes with a registered note type prefix are treated as note fields.
        if(getNoteTypeBySpecialCode(fieldCode) != null) {
            setNoteFieldValue(fieldCode, newValue);
        }
        else {
            Field our = new Field(field);
            synchronized (fieldLock) {
                if(!displayableFields.contains(our)) {
                    if(DisplayableFieldsManager.getDisplayableField(field.getCode()) == null) {
                        DisplayableFieldsManager.addGeneralDisplayableField(new Field(field));
                    }
                    displayableFields.add(our);
                }
            }
            fieldCode = OVERRIDE_PREFIX + fieldCode;
            if(newValue == null) {
                removeHiddenField(fieldCode);
            }
            else {
                setHiddenFieldValue(fieldCode, newValue);
            }
        }
        // The event is persisted and makes a history entry only when asked for.
        if (createHistoryEntry) {
            fireDocumentChanged(false, true, true);
        }
    }

    @Override
    public void addWeakReferenceDocumentListener(DocumentListener listener) {
        // Listeners are held weakly and are not kept alive by this list.
        listeners.add(listener);
    }

    @Override
    public void removeWeakReferenceDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }

    /**
     * The result of the last successful check, reused until checkDocumentValid resets it.
     */
    private boolean isConfirmedValid = false;
    private String confirmValidMessage = null;
    private void checkDocumentValid() {
        // Resets the cache so the check runs again; an invalid document is reported later on the
        // Swing event thread.
        isConfirmedValid = false;
        final String result = confirmDocumentValid();
        if(result != null) {
            final String userMessage = "The document called '" + getName() + "' is invalid. Please report this bug to us by selecting 'Report Bug' from the help menu " +
                "and tick the option to attach the document to your bug report. Please also describe what you did to cause the error. Error message: " + result;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog(userMessage, "Invalid Document");
                }
            });
        }
    }

    @Override
    public String confirmDocumentValid() {
        try {
            // Loads the document without a dialog. A successful load caches the result, null
            // meaning valid; a failed load is reported and not cached.
            if(isConfirmedValid) {
                return confirmValidMessage;
            }
            PluginDocument document = getRealOrProxyInternalDocument(false, ProgressListener.EMPTY, DocumentOperationException.class);
            isConfirmedValid = true;
            confirmValidMessage = DefaultDocumentFields.confirmDocumentValid(document);
            return confirmValidMessage;
        } catch (DocumentOperationException e) {
            return "Can't load document :" + e.getMessage();
        }
    }

    private void saveToPersistentStorage(final boolean changeInternalDocument, final boolean createHistoryEntry) {
        // Saves the wrapper, adds a "Saved" history entry when asked for and history storage is
        // on, then saves the history if one exists, all through DelayDialog.executeTask.
        DelayDialog.executeTask("Saving ...", new Runnable() {
            public void run() {
                saveToPersistentStorageImplementation(changeInternalDocument);
                if(createHistoryEntry && Utils.isStoreDocumentHistory()) {
                    try {
                        if(documentHistoryImplementation == null) {
                            documentHistoryImplementation = new DocumentHistoryImplementation(AnnotatedDocumentImplementation.this);
                        }
                        DocumentHistoryEntryImplementation entry = new DocumentHistoryEntryImplementation("Saved");
                        entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                        documentHistoryImplementation.addHistoryEntry(entry);
                    } catch (IOException e) {
                        e.printStackTrace();
                        //silently absorb
                    }
                }
                if(documentHistoryImplementation != null) {
                    documentHistoryImplementation.save();
                }
            }
        });
    }


    private void saveToPersistentStorageImplementation(boolean changeInternalDocument) {
        // Documents from a newer version or a missing plugin are never saved.
        if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
            throw new IllegalStateException("Should not have called saveToPersistentStorage on future version documents");
        }
        boolean failed = false;
        if(this.location instanceof WritableDatabaseService) {
            WritableDatabaseService repository = (WritableDatabaseService)location;
            try {
                // A read-only repository is skipped without error.
                if(!repository.isReadOnly()) {
                    NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(this, repository.getDatabaseRoot());
                    repository.saveDocument(this, !changeInternalDocument, ProgressListener.EMPTY);
                }
            } catch(DatabaseServiceException e) {
                failed = true;
                ErrorUtilities.displayExceptionMessage("Failed to save document", e);
            }
        }
        // The stored wrapper element is refreshed after any save that did not fail, including when
        // the repository was read-only or there was no database.
        if(!failed) {
            this.sourceAnnotatedDocumentElement = toXMLExcludingInternalPluginDocument();
        }
    }

    /**
     * Returns the pretty-printed XML of the whole document, produced by DocumentSerializer.
     */
    @Override
    public String toString() {
        Element newElement = DocumentSerializer.convertToXML(this);
        Document document = new Document(newElement);
        XMLOutputter outputter = new XMLOutputter();
        Format format = Format.getPrettyFormat();
        outputter.setFormat(format);
        return outputter.outputString(document);
    }

    public final void getFilterStrings(List filterStrings) {
        // Adds the string of every non-null extended field value, in the order of
        // getExtendedDisplayableFields.
        for(DocumentField displayableField : getExtendedDisplayableFields()) {
            Object value = getExtendedFieldValue(displayableField.getCode());
            if(value == null) {
                continue;
            }
            String stringValue = value.toString();
            filterStrings.add(stringValue);
        }
    }

}
