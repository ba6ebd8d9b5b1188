/*
 * Wraps a plugin document together with the metadata stored beside it: hidden fields such as the
 * URN, name, creation date and user overrides, cached displayable field values, and notes. An
 * instance is built either from a live plugin document, where initFromPluginDocument validates it,
 * serializes it and copies its fields, or from saved XML, where fromElement restores the fields
 * and resolves the document class, falling back to placeholder classes when the class is missing
 * or the document is newer. The plugin document's XML is fetched lazily by
 * getInternalDocumentElement and turned into a method-overriding proxy, which is held only by weak
 * references so memory can be reclaimed. Edits become override_ hidden fields or note values, and
 * fireDocumentChanged saves them through a writable database service before telling weakly held
 * listeners. A single fieldLock guards the field maps, the displayable field list and the notes.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.io.DocumentXmlUtilities;
import com.nordedex.core.services.DocumentSourceServices;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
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
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Implements {@link AnnotatedPluginDocument}
 */
@SuppressWarnings("UnusedDeclaration")
final public class AnnotatedDocumentImplementation extends AnnotatedDocument {

    /**
     * Only used in tests to simulate failures when loading document contents.
     */
    static boolean TEST_LOAD_FAILURE = false;
    /**
     * Chance that a load fails when TEST_LOAD_FAILURE is on; with 0.1 the check Math.random() <
     * 0.1 in getInternalDocumentElement fails about one load in ten.
     */
    static double TEST_LOAD_FAILURE_PROBABILITY = 0.1;

    /**
     * Old hidden field key under which annotations were stored; they are now read into the notes.
     */
    static private final String KEY_ANNOTATIONS_OLD = "annotations";

    /**
     * Joined with OVERRIDE_PREFIX, giving "override_summarykey", to hold the manual summary
     * written by setSummary and read back by getSummary.
     */
    public static final String KEY_SUMMARY = "summarykey";

    // hidden fields, internal use only:
    private static final String KEY_NOTES = "notes";

    /**
     * Name of the child element that holds hidden field values; toElement writes it, fromElement
     * reads it, and assignNewUrnAndGetOriginalUrn edits the URN inside it.
     */
    private static final String KEY_HIDDEN_FIELDS = "hiddenFields";
    private static final String KEY_CACHE_SUMMARY = "cache_summary_selected";
    /**
     * Hidden field holding this document's URN; getURN accepts a URN object or its string form
     * here.
     */
    private static final String KEY_CACHE_URN = "cache_urn";
    /**
     * Hidden field holding the inner plugin document's own URN as a string, or an empty string
     * when that document has no URN.
     */
    private static final String KEY_CACHE_PLUGINDOC_URN = "cache_plugin_document_urn";
    /**
     * Hidden field holding the list of referenced URN strings, or null when there are none.
     */
    private static final String KEY_REFERENCED_DOCUMENTS = "referenced_documents";
    /**
     * Prefix for hidden fields that hold user edits; for example setName("x") stores "x" under the
     * prefix plus the name field code, and getName checks that key before the cached name.
     */
    private static final String OVERRIDE_PREFIX = "override_";

    /**
     * Resolved class of the inner document; it is DummyDocument when the class cannot be found,
     * DocumentFromFutureVersion when the XML comes from a newer program version, and
     * GeneratedSummaryDocument for summaries.
     */
    private Class<? extends PluginDocument> documentClass;
    /**
     * Class name as stored in the XML, kept even when documentClass falls back to a placeholder,
     * so pluginChanged can look the class up again later.
     */
    private String documentClassName;

	/**
	 * Longest string kept in the displayable field cache; a 1200-character value is cut to its
	 * first 500 characters by setInternalFieldValue.
	 */
	private static final int MAXIMUM_DISPLAYABLE_FIELD_SIZE = 500;

    /**
     * Strong references to referenced documents that are not in a local repository, kept so they
     * are not collected while this document holds their URNs.
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private List<AnnotatedPluginDocument> keepDocumentsInMemory = null;
	/**
	 * Hidden field key holding the class name of the document a summary was generated from;
	 * getInnerrmostClass reads it.
	 */
	private static final String KEY_INNERMOST_CLASS_NAME = "INNERMOST_CLASS_NAME";

	/**
	 * The XML this document was last loaded from or saved as; pluginChanged reloads from it,
	 * toElement clones it for placeholder documents, and it supplies the version attribute read by
	 * getGeneiousVersionThatLastModifiedThisDocument.
	 */
	private Element sourceAnnotatedDocumentElement = null;

    /**
     * Builds a document from saved XML: the class name is the given one or else the element's
     * class attribute, it passes through DocumentSerializer.getNewName, and it must name a
     * PluginDocument subtype with a public no-argument constructor.
     */
    static AnnotatedDocumentImplementation createDocument(Element annotatedDocumentElement, String papaDocumentClassName, ElementProvider pluginDocumentElementProvider, URN providedPluginDocumentUrn) throws XMLSerializationException, ClassNotFoundException {
		if(pluginDocumentElementProvider == null) {
			throw new NullPointerException("pluginDocumentElementProvider must not be null");
		}
		if(papaDocumentClassName == null) {
			// With no explicit class name, the name written into the element by toElement is used.
			papaDocumentClassName = annotatedDocumentElement.getAttributeValue("class");
		}
		if(papaDocumentClassName == null) {
			throw new ClassNotFoundException("null className");
		}

		String validClassName = DocumentSerializer.getNewName(papaDocumentClassName);
		Class<? extends PluginDocument> documentClass = DocumentSerializer.getClassFromName(validClassName);
		if (!PluginDocument.class.isAssignableFrom(documentClass)) {
			throw new RuntimeException("class " + validClassName + " must be a PluginDocument");
		}
		else {
			try {
				// getConstructor throws NoSuchMethodException rather than returning null, so a
				// missing no-argument constructor goes through the catch to the exception below.
				if (documentClass.getConstructor() != null) {
					return new AnnotatedDocumentImplementation(documentClass, annotatedDocumentElement, pluginDocumentElementProvider, providedPluginDocumentUrn);
				}
			} catch (NoSuchMethodException ex) {
				// pass
			}
			throw new RuntimeException("Class " + validClassName + " must have a public empty constructor");
		}
	}

	/**
	 * Leaves every field at its default; the other constructors call this first and then fill the
	 * state in.
	 */
	public AnnotatedDocumentImplementation() {
		// intentionally do nothing
	}


    /**
     * True when DocumentSerializer.forName returns a class; a ClassNotFoundException counts as
     * false.
     */
    private static boolean canFindClass(String className) {
		try {
			return DocumentSerializer.forName(className) != null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

    /**
     * Reloads this document from its source element if the availability of its plugin document
     * class no longer matches whether it is currently loaded as a {@link DummyDocument}.
     */
    public void pluginChanged() {
        // Cached inner documents are dropped first so the next load builds them again with
        // whatever class is now available.
        clearInternalDocumentCache();
        // Only documents loaded through an element provider have both a provider and a source
        // element; documents built from a live plugin document are left unchanged.
        if (pluginDocumentElementProvider != null && sourceAnnotatedDocumentElement != null) {
            boolean currentlyDummy = !DummyDocument.class.equals(documentClass);
            boolean classAvailable = canFindClass(documentClassName);
            // fromElement runs again only when classAvailable differs from currentlyDummy, and it
            // re-resolves documentClass from the stored class name.
            if(classAvailable != currentlyDummy) {
                try {
                    fromElement(sourceAnnotatedDocumentElement, pluginDocumentElementProvider, null);
                } catch (XMLSerializationException e){
                	// The method declares no checked exceptions, so XML errors are rethrown
                	// unchecked.
                	throw new RuntimeException(e);
                }
            }
        }
    }

    /**
	 * for creating documents from the XML with an internal document
	 */
	private AnnotatedDocumentImplementation(Class<? extends PluginDocument> documentClass, Element annotatedDocumentElement, ElementProvider pluginDocumentElementProvider, URN urn) throws XMLSerializationException {
		this();
		this.documentClass = documentClass;
		this.documentClassName = documentClass.getName();
		// fromElement reads the saved fields, resolves the class again from the element's class
		// attribute, and applies the given URN when it is not null.
		fromElement(annotatedDocumentElement, pluginDocumentElementProvider, urn);
	}

    /**
	 * for creating summary documents
	 */
	private AnnotatedDocumentImplementation(Element annotatedDocumentElement, GeneratedSummaryDocument internalDocument, URN urn) throws XMLSerializationException{
		this();
		// set up internal document and summary fields:
		internalDocumentElement = internalDocument.toXML();
		this.internalDocument = internalDocument;
		documentClass = GeneratedSummaryDocument.class;
		this.documentClassName = documentClass.getName();
		// Records the original class name so getInnerrmostClass and getIcons can work from the
		// class the summary was made from.
		setHiddenFieldValue(KEY_INNERMOST_CLASS_NAME, internalDocument.getOriginalClassName());
		
		// The element passed in from toSummaryDocument carries GeneratedSummaryDocument as its
		// class attribute, so fromElement resolves the same class that was set above.
		fromElement(annotatedDocumentElement, null, urn);
	}
	
	/**
	 * for creating new documents.
	 */
	public AnnotatedDocumentImplementation(PluginDocument pluginDocumentToGetInternalDocumentElementFrom) {
		this();
		// Keeping the source plugin document lets getInternalDocumentElement serialize it again on
		// demand instead of needing an element provider.
		this.pluginDocumentToGetInternalDocumentElementFrom = pluginDocumentToGetInternalDocumentElementFrom;
		// Both flags true: the document is validated and serialized, given a new local URN, and
		// stamped with the current date when it has no creation date of its own.
		initFromPluginDocument(pluginDocumentToGetInternalDocumentElementFrom, true, true);
	}

    /**
     * Same as the constructor above but reports progress, and throws Canceled when the listener is
     * canceled during serialization or field extraction.
     */
    public AnnotatedDocumentImplementation(PluginDocument pluginDocumentToGetInternalDocumentElementFrom, ProgressListener progressListener) throws DocumentOperationException.Canceled {
		this();
		this.pluginDocumentToGetInternalDocumentElementFrom = pluginDocumentToGetInternalDocumentElementFrom;
		initFromPluginDocument(pluginDocumentToGetInternalDocumentElementFrom, true, true, progressListener);
	}

	/**
	 * Rejects a null name and any sequence document that is also a sequence list or is neither an
	 * amino acid nor a nucleotide sequence.
	 */
	private void checkPluginDocumentValid(PluginDocument pluginDocumentToGetInternalDocumentElementFrom) {
		if(pluginDocumentToGetInternalDocumentElementFrom.getName() == null) {
			throw new RuntimeException(pluginDocumentToGetInternalDocumentElementFrom.getClass().getName() + ".getName() should not be null");
		}
		if(pluginDocumentToGetInternalDocumentElementFrom instanceof SequenceDocument) {
			if(pluginDocumentToGetInternalDocumentElementFrom instanceof SequenceListDocument) {
				throw new IllegalArgumentException("PluginDocuments may not be both SequenceDocuments and SequenceListDocuments");
			}
			if(!(pluginDocumentToGetInternalDocumentElementFrom instanceof AminoAcidSequenceDocument) && !(pluginDocumentToGetInternalDocumentElementFrom instanceof NucleotideSequenceDocument)) {
				throw new IllegalArgumentException("SequenceDocuments must be either AminoAcidSequenceDocument or NucleotideSequenceDocument.");				
			}
		}
	}

    /**
     * Runs without progress; Canceled cannot come from ProgressListener.EMPTY in practice, and is
     * wrapped as unchecked if it does.
     */
    private void initFromPluginDocument(PluginDocument pluginDocumentToGetInternalDocumentElementFrom, boolean initInternalDocument, boolean isNewDocument) {
        try {
            initFromPluginDocument(pluginDocumentToGetInternalDocumentElementFrom, initInternalDocument, isNewDocument, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled);
        }
    }

    /**
     * Fills class, inner XML, displayable fields, hidden fields, URN and references from a plugin
     * document; initInternalDocument false keeps the existing class and XML and only rebuilds the
     * caches, and isNewDocument adds validation, a fresh URN and a default creation date.
     */
    private void initFromPluginDocument(PluginDocument internalDocument, boolean initInternalDocument, boolean isNewDocument, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        // Progress is split in two: serialization of the inner document, then extraction of the
        // interface-dependent fields.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);

        if(internalDocument == null) {
			throw new RuntimeException("document can not be null");
		}
		// Summary documents skip validation and field extraction; only the class, the document and
		// its XML are recorded, and the method returns before any URN or hidden field is set.
		if(internalDocument instanceof GeneratedSummaryDocument) {
			documentClass = GeneratedSummaryDocument.class;
			this.documentClassName = documentClass.getName();
			this.internalDocument = internalDocument;
			internalDocumentElement = internalDocument.toXML();
			return; 
		}
		else if(isNewDocument) {
			checkPluginDocumentValid(internalDocument);
		}
		// saveDocumentImplementation passes false here, because it has already installed the new
		// element itself.
		if(initInternalDocument) {
			// Classes whose names start with DynGeneratedClass_ are replaced by their
			// PluginDocument superclass so the stored class name can be loaded later.
			documentClass = getClassOrSuperClassIfIsAGeneratedClass(internalDocument);
			documentClassName = documentClass.getName();
			ensureValidPluginDocumentClass(documentClass);
			this.internalDocument = internalDocument;

            try {
                // A serialization failure is not thrown here; it is stored and then thrown as
                // DocumentLoadException by every later getInternalDocumentElement call.
                internalDocumentElement = DocumentXmlUtilities.toXml(internalDocument, compositeProgressListener);
            } catch (XMLSerializationException e) {
                exceptionToThrowWhenRetrievingDocumentElement = e;
            }

            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            compositeProgressListener.beginNextSubtask();
        }
		
		// The list is rebuilt from scratch, so displayable fields from an earlier initialization
		// are dropped.
		this.displayableFields = new ArrayList<Field>();
		List<DocumentField> fields = internalDocument.getDisplayableFields();
		
		if (fields != null) {

			synchronized (getFieldLock()) {

				for (DocumentField docField : fields) {

					displayableFields.add(new Field(docField));

				}

			}
		}

        // Copied so getIcons can show the icons of a different document type when the plugin
        // document asks for it.
        setHiddenFieldValue("overrideDocumentType", internalDocument.getFieldValue("overrideDocumentType"));
        for (Field field : getDisplayableFieldsCopy()) {
            String fieldCode = field.getCode();
            Object value = internalDocument.getFieldValue(fieldCode);
            // Each value is checked against its declared field type before caching; strings over
            // 500 characters are truncated by setInternalFieldValue.
            DefaultDocumentFields.assertValueIsCorrectType(value, field.asDocumentField(), internalDocument);
            setInternalFieldValue(fieldCode, value);
		}
		
		// Adds the default fields computed by DefaultDocumentFields from the plugin document and
		// its XML, among them the document size later read by getSize.
		addInterfaceDependentFields(internalDocument, compositeProgressListener);
		if(progressListener.isCanceled()) {
			throw new DocumentOperationException.Canceled();
		}
		// When running as an applet the empty list replaces everything collected above; otherwise
		// DisplayableFieldsManager adds further fields for the class, and the result is swapped in
		// under the lock.
		List<Field> newFields = Program.isRunningFromAnApplet() ? Collections.<Field>emptyList() : new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(documentClass, getDisplayableFieldsCopy()));
		synchronized (getFieldLock()) {
			displayableFields = newFields;
		}
		
		// now do URN
		URN uniqueURN = LocalURN.generateUniqueLocalURN();
		if(isNewDocument) {
			setURN(uniqueURN);
		}

		URN pluginURN = internalDocument.getURN();
        
		// Scans the inner XML for URN-typed elements, leaving out the plugin document's own URN.
		List<String> referencedUrnStrs = getReferencedDocuments(pluginURN == null ? null : pluginURN.toString(), getInternalDocumentElement());
		List<String> referencedUrnStrsFiltered = new ArrayList<String>();
        List<AnnotatedPluginDocument> docsToKeep = new ArrayList<AnnotatedPluginDocument>();
        // Only references that parse and resolve to a known document are kept; malformed ones are
        // printed and skipped, and unresolved ones are dropped.
        for (String urnAsString : referencedUrnStrs) {
            try {
                URN referencedUrn = new URN(urnAsString);
                final AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(referencedUrn);
                if(document != null) {
                    referencedUrnStrsFiltered.add(urnAsString);
                    if(!document.isInLocalRepository()) { // if its already in a local repository, there will be a hard reference to it somewhere already, no need to keep in memory
                        docsToKeep.add(document);
                    }
                }
            } catch (MalformedURNException e) {
                e.printStackTrace();
            }
        }
        keepDocumentsInMemory(docsToKeep);
		// An empty result is stored as null, matching setReferencedDocuments, and
		// getReferencedDocumentsAsStrings turns null back into an empty list.
		if(referencedUrnStrsFiltered.size() == 0) {
			referencedUrnStrsFiltered = null;
		}
		setHiddenFieldValue(KEY_REFERENCED_DOCUMENTS, referencedUrnStrsFiltered);

		// The plugin document's date wins; new documents without one get the current time, and on
		// reinitialization with no date the existing hidden value is left as it was.
		Date creationDate = internalDocument.getCreationDate();
		if(creationDate == null && isNewDocument) {
			creationDate = new Date();
		}
		if(creationDate != null) {
			setHiddenFieldValue(DocumentField.CREATED_FIELD, creationDate);
		}
		setHiddenFieldValue(DocumentField.NAME_FIELD, internalDocument.getName());
		// A null description is stored as an empty string.
		String description = internalDocument.getDescription();
		if(description == null) {
			description = "";
		}
		setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, description);
		// The plugin URN is cached as a string, with an empty string marking a document that has
		// none.
		if(pluginURN != null) {
			setHiddenFieldValue(KEY_CACHE_PLUGINDOC_URN, pluginURN.toString());
		}
		else {
			setHiddenFieldValue(KEY_CACHE_PLUGINDOC_URN, "");
		}
	}

	/**
	 * The class must have a fully qualified name containing a dot, must be top-level and not
	 * final, and must have an accessible no-argument constructor; newInstance really builds and
	 * discards an instance to prove the last point.
	 */
	private static void ensureValidPluginDocumentClass(Class<?> documentClass) {
		String className = documentClass.getName();
		if(className.indexOf(".") < 0) {
			throw new RuntimeException("Class " + className + " is not a valid document class name. It should be a fully qualified name, for example com.nordedex.SomeDocumentClass");
		}
		if(documentClass.isMemberClass()) {
			throw new RuntimeException("Class " + className + " is an inner class (member class). PluginDocuments must be public stand-alone classes declared in their own file");
		}
		if(documentClass.isLocalClass()) {
			throw new RuntimeException("Class " + className + " is a local class. PluginDocuments must be public stand-alone classes declared in their own file");
		}
		if(documentClass.isAnonymousClass()) {
			throw new RuntimeException("Class " + className + " is an anonymous class. PluginDocuments must be public stand-alone classes declared in their own file");
		}
		if(Modifier.isFinal(documentClass.getModifiers())) {
			throw new RuntimeException("Class " + className + " is a final class. PluginDocuments must be non-final classes so that Geneious can sub-class them for the purpose of overriding the getName() implementation.");
		}
		try {
			// A non-final class is needed because MethodOverriderProxyClass builds subclasses that
			// override getName.
			documentClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Class " + className + " must have a public empty constructor", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("Class " + className + " must have a public empty constructor", e);
		}
	}
	
	/**
	 * Returns the class to record for the document, replacing a DynGeneratedClass_ class with its
	 * superclass only when that superclass is itself a PluginDocument.
	 */
	private Class<? extends PluginDocument> getClassOrSuperClassIfIsAGeneratedClass(PluginDocument internalDocument) {
		
		Class<?> documentClass = internalDocument.getClass();
		if(documentClass.getName().startsWith("DynGeneratedClass_")) {
			Class<?> superclass = documentClass.getSuperclass();
			if(PluginDocument.class.isAssignableFrom(superclass)) {
				documentClass = superclass;
			}
		}
		// The unchecked cast holds because the class comes from a PluginDocument instance or from
		// a superclass already checked as assignable.
		return (Class<? extends PluginDocument>) documentClass;
	}
	
	@SuppressWarnings("unchecked")
	private List<String> getReferencedDocumentsAsStrings() {
		List<String> referencedUrnStrs = (List<String>) getHiddenFieldValue(KEY_REFERENCED_DOCUMENTS);
		if(referencedUrnStrs == null) {
			referencedUrnStrs = Collections.emptyList();
		}
		return referencedUrnStrs;
	}
	
	/**
	 * Parses every stored URN string into a set, so duplicates collapse.
	 */
	@Override
    public Set<URN> getReferencedDocuments() {

		List<String> urnStringsAsList = getReferencedDocumentsAsStrings();
		if(urnStringsAsList.size() == 0) {
			return Collections.emptySet();
		}
		Set<URN> urnSet = new HashSet<URN>();
		for (String urnStr : urnStringsAsList) {
			try {
				URN referencedUrn = new URN(urnStr);
				urnSet.add(referencedUrn);
			} catch (MalformedURNException e) {
				// A malformed stored entry is treated as corrupt state and raises
				// IllegalStateException rather than being skipped.
				throw new IllegalStateException("Document " + getURN() + " references invalid URN: " + urnStr);
			}
		}
		return urnSet;
	}

    /**
     * Replaces referenced URNs: with the map {A to B}, the set {A, C} becomes {C, B}; the same
     * URNs are then rewritten inside the inner XML, and the caches and strong inner document are
     * dropped so the next load uses the rewritten XML.
     */
    public void changeReferencedDocumentURNs(Map<URN, URN> oldToNewURNMap) {
		if(oldToNewURNMap.size() == 0) {
			return;
		}
		Set<URN> referencedDocuments = new HashSet<URN>(getReferencedDocuments());
		// Keys are removed before the new values are added, so a URN that appears both as an old
		// key and as a new value stays in the set.
		referencedDocuments.removeAll(oldToNewURNMap.keySet());
		referencedDocuments.addAll(oldToNewURNMap.values());
		setReferencedDocuments(referencedDocuments);
		// Works on the element getInternalDocumentElement returns, which is edited in place.
		DocumentXmlUtilities.replaceUrns(getInternalDocumentElement(), oldToNewURNMap);
		clearInternalDocumentCache();
		internalDocument = null;
	}

	@Override
    public void keepDocumentsInMemory(List<AnnotatedPluginDocument> docsToKeep) {

        // An empty list leaves the field null, so documents that never keep anything allocate no
        // list.
        if(docsToKeep.isEmpty()) {
            return;
        }
        if(keepDocumentsInMemory == null) {
            keepDocumentsInMemory = new ArrayList<AnnotatedPluginDocument>();
        }
        keepDocumentsInMemory.addAll(docsToKeep);
    }

	@Override
    public void setReferencedDocuments(Set<URN> referencedDocuments) {
		List<String> urnStringsAsList;
		if(referencedDocuments.isEmpty()) {
			urnStringsAsList = null;
		}
		else {
			urnStringsAsList = new ArrayList<String>();			
		}
		for (URN referencedDocument : referencedDocuments) {
			urnStringsAsList.add(referencedDocument.toString());
		}
		setHiddenFieldValue(KEY_REFERENCED_DOCUMENTS, urnStringsAsList);
	}

    /**
     * Walks the element tree depth first; an element counts as a URN when its class attribute, or
     * failing that its type attribute, contains "URN" or "urn" and resolves to URN.class, and its
     * text is collected unless it equals the plugin document's own URN.
     */
    private static void getReferencedDocuments(String pluginDocumentURNAsString, Element currentElement, List<String> putUrnsHere) {
		if(currentElement == null) {
			return;
		}

		String className = currentElement.getAttributeValue("class");
		if(className == null) {
			className = currentElement.getAttributeValue("type");
		}
		if(className != null) {
			// The cheap text test avoids a class lookup for every element; names that fail to
			// resolve are ignored.
			if(className.indexOf("URN") >= 0 || className.indexOf("urn") >= 0) {
				try {
					Class<?> fieldValueClass = PluginUtilities.getClass(className);
					if(fieldValueClass == URN.class) {
						String urnAsString = currentElement.getText();
						if(!urnAsString.equals(pluginDocumentURNAsString)) {
							putUrnsHere.add(urnAsString);
						}
					}
				} catch (ClassNotFoundException e) {
				}
			}
		}
		
		// Every child is visited whether or not the parent matched, and duplicates are not
		// removed.
		List<?> children = currentElement.getChildren();
		for (Object child : children) {
			if(child instanceof Element) {
				getReferencedDocuments(pluginDocumentURNAsString, (Element)child, putUrnsHere);
			}
		}
	}
	
	private static List<String> getReferencedDocuments(String pluginDocumentURNAsString, Element currentElement) {
		List<String> referencedUrnStrs = new ArrayList<String>();
		getReferencedDocuments(pluginDocumentURNAsString, currentElement, referencedUrnStrs);
		return referencedUrnStrs;
	}

	/**
	 * Each default field is added as displayable and its value cached with the usual truncation;
	 * hidden default fields go through the typed setter, which rejects values of the wrong class.
	 */
	private void addInterfaceDependentFields(PluginDocument internalPluginDocument, ProgressListener progress) {
		List<DocumentFieldAndValue> fields = DefaultDocumentFields.getFields(this, internalPluginDocument, MAXIMUM_DISPLAYABLE_FIELD_SIZE, getInternalDocumentElement(), progress);

		for (DocumentFieldAndValue documentFieldAndValue : fields) {
			synchronized (getFieldLock()) {
				displayableFields.add(new Field(documentFieldAndValue.getField()));
			}
			setInternalFieldValue(documentFieldAndValue.getField().getCode(), documentFieldAndValue.getValue());
		}
		
		// These hidden defaults are stored without firing a change event.
		List<DocumentFieldAndValue> hiddenFields = DefaultDocumentFields.getHiddenFields(internalPluginDocument);
		for (DocumentFieldAndValue documentFieldAndValue : hiddenFields) {
			setHiddenFieldValue(documentFieldAndValue.getField(), documentFieldAndValue.getValue());
		}
	}

	@Override
    public void setToUniqueURN() {
		setURN(LocalURN.generateUniqueLocalURN());
	}

	@Override
    public void setURN(URN uniqueURN) {
		setHiddenFieldValue(KEY_CACHE_URN, uniqueURN);
		InMemoryDocuments.addDocumentByURN(this);
	}

	/**
	 * @return the date the document was imported
	 */
	public Date getCreationDate() {
		// Delegates to getCreated, so a user override of the created field takes precedence.
		return getCreated();
	}

    /**
     * Always throws, adding the document class name to the message.
     */
    private void documentError(String string) throws RuntimeException{
		throw new RuntimeException(string + " for " + documentClass.getName());
    }

    /**
     * Keyed by KEY_CACHE_SUMMARY; getExtendedFieldValue maps that code to getSummary, so the shown
     * value comes from the override key rather than from a value stored under this code.
     */
    public static final Field SUMMARY_FIELD = new Field("Summary", "A brief summary of this document (this field is no longer used " +
            "on new documents)", KEY_CACHE_SUMMARY, String.class, false, true);

	@Override
    public List<DocumentField> getExtendedDisplayableFields() {
		List<DocumentField> fieldsList = new ArrayList<DocumentField>();
		fieldsList.add(DocumentField.NAME_FIELD);
		
		if (getSummary() != null) {
			fieldsList.add(SUMMARY_FIELD.asDocumentField());
		}
		
		if (isUnread()) {
			fieldsList.add(DocumentField.UNREAD_FIELD);
		}
		fieldsList.add(DocumentField.DESCRIPTION_FIELD);
        fieldsList.add(DocumentField.CREATED_FIELD);
		
		fieldsList.addAll(getDisplayableFields());
		
		List<Field> noteFields = getNoteFields();
		for (Field field : noteFields) {
			fieldsList.add(field.asDocumentField());
		}
		
		return fieldsList;
	}

	@Override
    public Map<DocumentField, List<Object>> getSearchableFieldsAndValues() throws IOException {
		return DocumentSearching.getSearchableFieldsAndValues(this);
	}

	@Override
    public List<Field> getNoteFields() {
		List<Field> fieldsList = new ArrayList<Field>();
		
		
		NoteType noteType = null; 
		
		List<DocumentNote> notes = getDocumentNotes(false).getAllNotes();
		for (DocumentNote documentNote : notes) {
			noteType = NoteTypeStorage.getNoteTypeStorage().getNoteType(documentNote.getNoteTypeCode());
			
			boolean shouldBeVisible = noteType != null && noteType.isDefaultVisibleInTable();
			
			List<DocumentNoteField> noteFields = documentNote.getFields();
			
			for (DocumentNoteField documentNoteField : noteFields) {
				String code = documentNote.getNoteTypeCode() + "." + documentNoteField.getCode();
				String name = documentNoteField.getName();
				// When the field name differs from the note type name, the type is appended, so
				// field "Date" in note type "Sample" becomes "Date (Sample)"; a note type that
				// cannot be found leaves the field hidden by default.
				if(noteType != null && !name.equalsIgnoreCase(noteType.getName())) {
					name += " (" + noteType.getName() + ")";
				}
				Field field = new Field(
						name,
						documentNoteField.getDescription(),
						code,
						documentNoteField.getValueType(),
						shouldBeVisible,
						true);
				if(documentNoteField.isEnumeratedField()) {
					field.setEnumeratedType(true, documentNoteField.getEnumerationValues());
				}
				// The constraint list is copied into an array of exactly its size.
				Constraint[] converted = new Constraint[documentNoteField.getConstraints().size()];
				converted = documentNoteField.getConstraints().toArray(converted);
				field.setConstraints(converted);
					
				fieldsList.add(field);
			}
		
		}
		
		return fieldsList;
	}


	/**
	 * Resolves the note type from the longest dotted prefix, then strips leading segments until
	 * the rest names a field of that type; for "a.b.c" it tries "b.c" and then "c", and returns
	 * null when the code runs out of dots.
	 */
	public static Field getNoteTypeFieldBySpecialCode(String specialCode) {


		NoteType noteType = getNoteTypeBySpecialCode(specialCode);
		if (noteType != null) {
			DocumentNoteField field = null;
			// strip leading parts of the code until the note type has a field with that code
            while (field == null) {
				if (specialCode.contains(".")) {
					specialCode = specialCode.substring(specialCode.indexOf(".") + 1, specialCode.length());
				} else {
					return null;
				}
				field = noteType.getField(specialCode);
			}


			Field f = new Field(field);


			return f;
		} else {
			return null;
		}


	}

	/**
	 * Drops the last segment repeatedly, so "a.b.c" tries "a.b" and then "a"; the full code itself
	 * is never tried, and a code without dots gives null at once.
	 */
	public static NoteType getNoteTypeBySpecialCode(String specialCode) {
		NoteType noteType = null;
		while (noteType == null && specialCode.contains(".")) {
			specialCode = specialCode.substring(0, specialCode.lastIndexOf("."));
			noteType = (NoteType) DocumentNoteUtilities.getNoteType(specialCode);
		}
		return noteType;
	}

    /**
     * Returns the value from the first note whose type code prefixes the code and which has a
     * field whose code matches exactly; with several notes of one type, the first in the list
     * wins, and null covers both no match and a null value.
     */
    private Object getNoteFieldValue(String code) {
    	synchronized (getFieldLock()) {
			for (Note note : notes) {
				String noteCode = note.getNoteTypeCode();
				if(code.startsWith(noteCode + ".")) {
					for (DocumentNoteField noteField : note.getFields()) {
						if(code.equals(noteCode + "." + noteField.getCode())) {
							return note.getFieldValue(noteField.getCode());
						}
					}
				}
			}
		}
		return null;
	}
    
    /**
     * Updates the first matching note field; when there is none, a new note of the type resolved
     * from the code is created and appended.
     */
    private void setNoteFieldValue(String code, Object value) {
    	synchronized (getFieldLock()) {
			for (Note note : notes) {
				String noteCode = note.getNoteTypeCode();
				if(code.startsWith(noteCode + ".")) {
					for (DocumentNoteField noteField : note.getFields()) {
						if(code.equals(noteCode + "." + noteField.getCode())) {
							note.setFieldValue(noteField.getCode(), value);
							return;
						}
					}
				}
			}
			// add a new note
			NoteType noteType = getNoteTypeBySpecialCode(code);
			// Callers reach this only after getNoteTypeBySpecialCode has returned a note type for
			// the same code.
			DocumentNote documentNote = noteType.createDocumentNote();
			Field field = getNoteTypeFieldBySpecialCode(code);
			documentNote.setFieldValue(field.getCode(), value);
			// The shared immutable empty list is compared by identity and replaced with a real
			// list before anything is added to it.
			if(notes == (List) Collections.emptyList()) {
				notes = new ArrayList<Note>();
			}
			notes.add((Note) documentNote);
		}
	}

	@Override
    public Class<? extends PluginDocument> getDocumentClass() {
		return documentClass;
	}
	
	
	/**
	 * For summaries, resolves the recorded original class name, returning PluginDocument when the
	 * name is missing or the class cannot be loaded; for every other document, the document class.
	 */
	public Class<? extends PluginDocument> getInnerrmostClass() {
		boolean isSummaryDocument = GeneratedSummaryDocument.class.isAssignableFrom(getDocumentClass());
		if(isSummaryDocument) {
			String innerClassName = (String)getHiddenFieldValue(KEY_INNERMOST_CLASS_NAME);
			if(innerClassName == null) {
				Logs.warning("inner class name is null. Should only happen when collaborating with older version of Geneious.");
				return PluginDocument.class;
			}
			try {
				return DocumentSerializer.getClassFromName(innerClassName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return PluginDocument.class;
			}
		}
		return getDocumentClass();
	}
	
	// INTERNAL DOCUMENT
	private PluginDocument internalDocument = null;
	
	/**
	 * Weak caches: internalDocumentCache holds a plain instance made by
	 * createInternalDocumentFromElement and proxyInternalDocumentCache holds the proxy from
	 * getProxyInternalDocument, and either may be cleared by the collector once nothing else holds
	 * it; the strong internalDocument above is set only while building from a live or summary
	 * document.
	 */
	WeakReference<PluginDocument> internalDocumentCache = null;
	WeakReference<PluginDocument> proxyInternalDocumentCache = null;

	/**
	 * Same load path as getDocument, but passes DocumentLoadException through without showing a
	 * dialog.
	 */
	public PluginDocument getInternalDocumentAndThrowRepositoryExceptionOnFailure(ProgressListener progressListener) throws DocumentLoadException {
		return getInternalDocument(progressListener);
	}

    /**
     * Private checked exception used only by getDocumentOrNull, so any load failure arrives as
     * this type and can be caught to return null.
     */
    private static class MySpecialException extends Exception {

        public MySpecialException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }

    /**
	 * This is a Weak reference
	 */
    @Override
    public PluginDocument getDocument() throws DocumentOperationException {
        // Failures show a dialog for documents in a local repository and arrive as
        // DocumentOperationException.
        return getDocumentOrThrow(DocumentOperationException.class);
    }

    /**
     * This is a Weak reference
     */
    @Override
    public PluginDocument getDocumentOrNull() {
        try {
            // No outside code can throw MySpecialException, so catching it covers exactly the load
            // failures.
            return getDocumentOrThrow(MySpecialException.class);
        } catch (MySpecialException e) {
            return null;
        }
    }

    /**
     * This is a Weak reference
     */
    @Override
    public PluginDocument getDocumentOrCrash() throws RuntimeException {
        return getDocumentOrThrow(RuntimeException.class);
    }

    /**
     * This is a Weak reference
     */
    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> exceptionClass) throws T{
        // Alerts the user on error and reports no progress.
        return getDocumentOrThrow(true, ProgressListener.EMPTY, exceptionClass);
    }

    /**
     * This is a Weak reference
     */
    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(boolean alertUserOnError, ProgressListener progressListener, Class<T> exceptionClass) throws T{

        // The exception class must be constructible by ExceptionUtilities; otherwise
        // createException is called to surface the problem, and the RuntimeException follows if
        // that does not throw.
        if(!ExceptionUtilities.canCreateException(exceptionClass)) {
            ExceptionUtilities.createException(exceptionClass,"", new Throwable());
            throw new RuntimeException("Shouldn't happen");
        }

        try {
            // Load errors are turned into the caller's exception type below; anything else
            // propagates unchanged.
            return getInternalDocument(progressListener);
        } catch (DocumentLoadException e) {
            // only alert the user for documents in the local repository when loading wasn't canceled
            if (isInLocalRepository() && alertUserOnError && !progressListener.isCanceled()) {
                e.printStackTrace();
                displayRepositoryExceptionDialog(e);

            }
            // The message is prefixed with "Cannot load document: " and the cause is attached; the
            // cast holds because createException builds an instance of exceptionClass.
            throw (T) ExceptionUtilities.createException(exceptionClass, "Cannot load document: " + (e.getMessage() != null ? e.getMessage() : ""), e);
        }
    }

    /**
     * Every public load goes through the proxy path; getRealInternalDocument is used only to
     * rebuild fields.
     */
    private PluginDocument getInternalDocument(ProgressListener progressListener) throws DocumentLoadException {
		return getProxyInternalDocument(progressListener);
	}

	/**
	 * Uses the strong reference, then the weak cache, then deserializes a plain instance without a
	 * proxy; XML errors are printed and give null, which rebuildFieldCacheFromPluginDocument logs.
	 */
	private PluginDocument getRealInternalDocument() {
		if(internalDocument != null) {
			return internalDocument;
		}
		if(internalDocumentCache != null) {
			PluginDocument cachedDocument = internalDocumentCache.get();
			if(cachedDocument != null) {
				return cachedDocument;
			}
		}
		
		Element xml = getInternalDocumentElement();
		try {
			return createInternalDocumentFromElement(xml);
		} catch (XMLSerializationException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the instance with the no-argument constructor, runs fromXML and caches the result
	 * weakly; a null element gives null.
	 */
	private PluginDocument createInternalDocumentFromElement(Element xml) throws XMLSerializationException {
		if(xml != null) {
			try {
				PluginDocument document = documentClass.newInstance();
				long start = Logs.start();
				document.fromXML(xml);
				Logs.duration(start, 100, "fromXML for " + documentClass.getName());
				internalDocumentCache = new WeakReference<PluginDocument>(document);
				return document;
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}
	
	/**
	 * The nested synchronized block takes the same monitor as the method and re-enters it; all
	 * three weak caches are cleared, but the strong internalDocument and internalDocumentElement
	 * stay.
	 */
	public synchronized void clearInternalDocumentCache() {
		synchronized (this) {
			if(proxyInternalDocumentCache != null) {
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
     * if fromDocumentIfCacheEmpty is not null, update to new cache pointer.
     */
    public PluginDocument getProxyInternalDocumentFromCache(PluginDocument fromDocumentIfCacheEmpty) {
		// A null argument makes this a pure lookup; otherwise the argument is cached only when no
		// live proxy exists, so when two threads build proxies at once both get the one cached
		// first.
		synchronized (this) {
			if(proxyInternalDocumentCache != null) {
				PluginDocument cachedProxyDocument = proxyInternalDocumentCache.get();
				if(cachedProxyDocument != null) {
					return cachedProxyDocument;
				}
			}
			if (fromDocumentIfCacheEmpty != null) {
				proxyInternalDocumentCache = new WeakReference<PluginDocument>(fromDocumentIfCacheEmpty);
				// For documents built from a live plugin document, the proxy becomes the
				// serialization source and the strong element is dropped, so later element
				// requests serialize the proxy.
				if(pluginDocumentToGetInternalDocumentElementFrom != null) {
					pluginDocumentToGetInternalDocumentElementFrom = fromDocumentIfCacheEmpty;
					internalDocumentElement = null;
				}
			}
			return fromDocumentIfCacheEmpty;
		}
	}

    /**
	 * Returns the cached proxy document, or deserializes a new proxy document from the internal document element.
	 * @throws DocumentLoadException if for some reason we can not initialize a document.
	 */
	private PluginDocument getProxyInternalDocument(ProgressListener progressListener) throws DocumentLoadException {
		
		{
			// Fast path that avoids fetching and parsing XML when a live proxy exists.
			PluginDocument cachedDocument = getProxyInternalDocumentFromCache(null);
			if(cachedDocument != null) {
				return cachedDocument;
			}
		}
		// Progress is split into loading the element and deserializing it.
		CompositeProgressListener p = new CompositeProgressListener(progressListener, 2);

        Element annotatedDocumentElement = getInternalDocumentElement(p);

        p.beginNextSubtask();
       
        // other threads might have this task already, so might be cached
        {
    		// Checked again because fetching the element may be slow and another thread may have
    		// cached a proxy meanwhile.
    		PluginDocument cachedDocument = getProxyInternalDocumentFromCache(null);
    		if(cachedDocument != null) {
    			return cachedDocument;
    		}
        }
		
		if(annotatedDocumentElement != null) {
			try {
				String[] methodsToOverride;
				
				// Sequence documents also have getDescription overridden; the proxy receives this
				// object so the overridden methods can read its name and description.
				if(SequenceDocument.class.isAssignableFrom(documentClass)) {
					methodsToOverride = new String[] {"getName", "getDescription"};
				}
				else {
					methodsToOverride = new String[] {"getName"};
				}
				
				PluginDocument internalDocument;
				// In an applet a plain instance is used, so name overrides do not reach the plugin
				// document.
				if(Program.isRunningFromAnApplet()){
					try {
						internalDocument = documentClass.newInstance();
					} catch (InstantiationException e) {
						throw new DocumentLoadException(e);
					} catch (IllegalAccessException e) {
						throw new DocumentLoadException(e);
					}
				}
				else {
					internalDocument = (PluginDocument)MethodOverriderProxyClass.newInstanceNew(documentClass, methodsToOverride, this);
				}
				
				// CHECK FOR OUT OF MEMORY
                //we should be able to inform the user that memory was not enough
                if(SystemUtilities.isAvailableMemoryLessThan(20)) {
					// Failing before fromXML turns a low-memory condition into a
					// DocumentLoadException, using the same 20 threshold as
					// getInternalDocumentElement.
					throw new DocumentLoadException("out of memory");
				}
				long start = Logs.start();
				callFromXML(internalDocument, annotatedDocumentElement, p);
				Logs.duration(start, 100, "fromXML for " + documentClass.getName());
				
				// Returns whichever proxy ended up in the cache, which may be another thread's.
				return getProxyInternalDocumentFromCache(internalDocument);
				
			} catch (XMLSerializationException e) {
				throw new DocumentLoadException(e.getMessage(), e);
			}
		}
		else {
			return null;
		}		
	}
	
	/**
	 * Walks up from the concrete class; the first class that declares fromXML(Element,
	 * ProgressListener) wins and is made accessible, but a class that declares only
	 * fromXML(Element) first gives null, so a lower override of the single-argument form is never
	 * bypassed.
	 */
	private static Method getFromXmlWithProgressMethod(Class cls) {
		Method method;
		while (cls != null) {
			try {
				method = cls.getDeclaredMethod("fromXML", Element.class, ProgressListener.class);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				try {
					// Only checks existence; the plain method is then called directly by
					// callFromXML.
					cls.getDeclaredMethod("fromXML", Element.class);
					return null;
				} catch (NoSuchMethodException e1) {
					cls = cls.getSuperclass();
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the progress-aware fromXML by reflection for XMLSerializableWithProgress documents and
	 * otherwise plain fromXML; in both cases an XMLSerializationException wrapped by reflection or
	 * by a RuntimeException is unwrapped so callers see the checked type.
	 */
	private static void callFromXML(PluginDocument doc, Element pluginDoc, ProgressListener progress) throws XMLSerializationException {
		if (doc instanceof XMLSerializableWithProgress) {
			Method method = getFromXmlWithProgressMethod(doc.getClass());
			if (method != null) {
				try {
					method.invoke(doc, pluginDoc, progress);
					return;
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException targetException) {
					Throwable cause = targetException.getCause();
					// Other causes from the invoked method are wrapped in RuntimeException.
					if(cause instanceof XMLSerializationException) {
						throw (XMLSerializationException)cause;
					}
					else {
						throw new RuntimeException(targetException);
					}
				}
			}
		}
		try {
			doc.fromXML(pluginDoc);
		}
		catch(UnsupportedOperationException e) {
			throw new RuntimeException("PluginDocuments cannot throw an UnsupportedOperationException from fromXML(), the constructor form of deserialization is not supported for PluginDocuments. Class=" + doc.getClass());
		} catch(RuntimeException runtimeException) {
			// A RuntimeException with any other cause is rethrown unchanged.
			Throwable cause = runtimeException.getCause();
			if(cause instanceof XMLSerializationException) {
				throw (XMLSerializationException)cause;
			}
			else {
				throw runtimeException;
			}
		}
	}

	/**
	 * Summaries take the icons of their original class and are greyed out; a resolvable
	 * overrideDocumentType hidden field swaps in another class's icons, and SummaryDocument
	 * subtypes are greyed too.
	 */
	@Override
	public Icons getIcons() {
		Class<? extends PluginDocument> documentClass = getDocumentClass();
		boolean shouldGreyOutIcon = false;
		if(GeneratedSummaryDocument.class.isAssignableFrom(documentClass)) {
			// get inner class
			documentClass = getInnerrmostClass();
			shouldGreyOutIcon = true;
		}
		Class iconClass = documentClass;
		String overrideDocumentSourceDocument = (String)getHiddenFieldValue("overrideDocumentType");
		if(overrideDocumentSourceDocument != null) {
			try {
				// An override class that cannot be found is ignored and the document class's icons
				// are used.
				iconClass = PluginUtilities.getClass(overrideDocumentSourceDocument);
			} catch (ClassNotFoundException e) {}
		}

		// The greyed test uses documentClass, so an override changes which icons are greyed but
		// not whether they are.
		if(SummaryDocument.class.isAssignableFrom(documentClass) || shouldGreyOutIcon) {
			Icons icons = DocumentTypeManager.getIcons(iconClass);
			return IconUtilities.createGrayedOutIcons(icons, 1, 0.5f);
		}

		assert iconClass != null;
		return DocumentTypeManager.getIcons(iconClass);
	}
	
	/** Definitions of the hidden fields that are serialized with every document */
	private static final List<Field> hiddenFields = new ArrayList<Field>();
	static
	{

		// Field definitions passed to DocumentSerializer when hidden values are written and read;
		// the old annotations key is declared with Note values so fromElement can still read saved
		// annotation lists.
		hiddenFields.add(new Field("Unread", "The document has never been read", DocumentField.UNREAD_FIELD.getCode(), Boolean.class, false));
		hiddenFields.add(new Field("Annotations", "The document's annotations", KEY_ANNOTATIONS_OLD, Note.class, 0, Integer.MAX_VALUE));
	}
	
	/**
	 * Replaced as a whole during initialization and loading; most other reads and writes take
	 * fieldLock.
	 */
	private List<Field> displayableFields = new ArrayList<Field>();
	
	@Override
    public String getURNAsText() {
		URN urn = getURN();
		assert urn != null;
		return urn.toString();
	}

    @Override
    public Date getCreated() {
        Date date = (Date) getHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.CREATED_FIELD.getCode());
        if(date == null) {
            date = (Date) getHiddenFieldValue(DocumentField.CREATED_FIELD.getCode());
        }
        return date;
    }

	@Override
    public URN getURN() {
        Object o = getHiddenFieldValue(KEY_CACHE_URN);
        if(o == null) {
			return null;
		}
		else if(o instanceof URN) {
			return (URN)o;
		}
		else {
			// A non-URN value is assumed to be the string form.
			String urnAsString = (String)o;
			
			try {
				return new URN(urnAsString);
			} catch (MalformedURNException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	static final String GENEIOUS_VERSION_TAG = "geneiousVersion";
	/**
	 * Raised by one on each persisted change, written as an attribute by toElement and read back
	 * by fromElement.
	 */
	private int revisionNumber = 0;

	@Override
    public String getSummary() {
		final String manualSummary = (String)getHiddenFieldValue(OVERRIDE_PREFIX + KEY_SUMMARY);
		if (manualSummary != null) {
			return manualSummary;
		}
        return null;
	}

	@Override
    public boolean isUnread() {
		Boolean unread = (Boolean)getHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode());
        return unread != null && unread.booleanValue();
    }

	@Override
	public boolean setUnread(boolean unreadValue) {
		if (isUnread() == unreadValue) {
			return false;
		}
        // The flags fire an event that saves but marks the document as not changed.
        setHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode(), Boolean.valueOf(unreadValue), true, false);
		return true;
	}

	/**
	 * Returns the loaded or last saved XML, or builds fresh XML without the inner plugin document
	 * when there is none.
	 */
	public Element getAnnotatedDocumentSourceElement() {
		if(sourceAnnotatedDocumentElement != null) {
			return sourceAnnotatedDocumentElement;
		}
		else {
			return toXMLExcludingInternalPluginDocument();
		}
	} 

	@Override
    public Object getExtendedFieldValue(String fieldCodeIn) {
		String fieldCode = fieldCodeIn;
		if(fieldCode.equals(DocumentField.CREATED_FIELD.getCode())) {
            return getCreated();
		}
		if(fieldCode.equals(DocumentField.NAME_FIELD.getCode())) {
			return getName();
		}
		if(fieldCode.equals(KEY_CACHE_SUMMARY) || fieldCode.equals(SUMMARY_FIELD.getCode())) {
			return getSummary();
		}
		if(fieldCode.equals(DocumentField.UNREAD_FIELD.getCode())) {
			return isUnread();
		}
		
		synchronized (getFieldLock()) {
			
			// A stored null override is not found here; setFieldValue removes the key instead of
			// storing null.
			Object overrideValue = getHiddenFieldValue(OVERRIDE_PREFIX + fieldCode);
			if(overrideValue != null) {
				return overrideValue;
			}
			// note fields
			Object noteFieldValue = getNoteFieldValue(fieldCode);
			if(noteFieldValue != null) {
				return noteFieldValue;
			}
			// check if interface dependent field
			Object fieldValue = fieldValues.get(fieldCode);
			if(fieldValue != null) {
				return fieldValue;
			}
			// check if hidden field
			Object hiddenValue = getHiddenFieldValue(fieldCode);
			return hiddenValue;
		}
	}
	
	private Object getHiddenFieldValue(String hiddenField) {
		synchronized (getFieldLock()) {
			return hiddenFieldValues.get(hiddenField);
		}
	}
	
    /**
     * Strings over 500 characters are cut; with storeTruncated on, a 1200-character value keeps
     * 500 characters here and 700 under the code plus "_restof", but storeTruncated is set false
     * and never reassigned in this class, so the rest is dropped.
     */
    private void setInternalFieldValue(String fieldCode, Object fieldValue) {
		if(fieldValue instanceof String) {
			String stringFieldValue = (String)fieldValue;
			if(stringFieldValue.length() > MAXIMUM_DISPLAYABLE_FIELD_SIZE) {
				fieldValue = stringFieldValue.substring(0, MAXIMUM_DISPLAYABLE_FIELD_SIZE);
				// The rest goes to a hidden field so it is saved with the document without showing
				// in tables.
				if(storeTruncated) {
					String restOfString = stringFieldValue.substring(MAXIMUM_DISPLAYABLE_FIELD_SIZE);
					setHiddenFieldValue(fieldCode + "_restof", restOfString);
				}
			}
		}
		synchronized (getFieldLock()) {
			fieldValues.put(fieldCode, fieldValue);			
		}
	}
	
	/**
	 * Joins the cut value with its stored rest when storeTruncated is on; otherwise returns the
	 * possibly truncated value, and a non-string value makes the cast throw.
	 */
	public String getFullStringField(String fieldCode) {
		Object firstValue = getFieldValue(fieldCode);
		if(storeTruncated && firstValue != null) {
			String restOfString = (String)getHiddenFieldValue(fieldCode + "_restof");
			if(restOfString != null) {
				return (String)firstValue + restOfString;
			}
			else {
				return (String)firstValue;
			}
		}
		return (String)firstValue;
	}

	/**
	 * Guards fieldValues, hiddenFieldValues, displayableFields and note lookups; the document's
	 * own monitor is used only for the proxy cache.
	 */
	private final Object fieldLock = new Object();

	Object getFieldLock() {
		return fieldLock;
	}

    /**
     * The map is updated under the lock, and the event is fired after the lock is released so
     * saving and listeners never run while holding it.
     */
    private void setHiddenFieldValue(String hiddenField, Object value, boolean fireDocumentChanged, boolean changed) {
		synchronized (getFieldLock()) {
			hiddenFieldValues.put(hiddenField, value);			
		}
    	// fireDocumentChanged is called with persistence on, so this path both saves and notifies.
    	if(fireDocumentChanged) {
    		fireDocumentChanged(false, true, changed);
    	}
    }
    
    /**
     * The default fires no event, so writes made during initialization neither save nor notify.
     */
    private void setHiddenFieldValue(String hiddenField, Object value) {
    	setHiddenFieldValue(hiddenField, value, false, true);
    }

	@Override
	public void setHiddenFieldValue(DocumentField field, Object value) {
		// A null value is allowed; otherwise its class must be assignable to the field's value
		// type.
		if(value != null && !field.getValueType().isAssignableFrom(value.getClass())) {
			throw new IllegalArgumentException("Type of field does not match class of value");
		}
		setHiddenFieldValue(field.getCode(), value);
	}
	
	/**
	 * Stored as an override without firing an event; a null summary makes getSummary return null.
	 */
	public void setSummary(String summary) {
		setHiddenFieldValue(OVERRIDE_PREFIX + KEY_SUMMARY, summary);
	}
	
	@Override
	public void setName(String name) {
		// Stored as an override without an event, so the caller decides when to save.
		setHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode(), name);
	}
	
	private void removeHiddenField(String hiddenField) {
		synchronized (getFieldLock()) {
			hiddenFieldValues.remove(hiddenField);
		}
	}
	
	// filter
	@Override
	public String toString() {
		// Serializes the whole document through DocumentSerializer and pretty-prints it, which
		// costs time on large documents and is also used by compareTo.
		Element element = DocumentSerializer.convertToXML(this);
		org.jdom.Document xmlDocumnt = new org.jdom.Document(element);

		XMLOutputter outputter = new XMLOutputter();
		outputter.setFormat(Format.getPrettyFormat());
		return outputter.outputString(xmlDocumnt);
	}
	
	/**
	 * Appends the string form of each non-null extended field value in the order of
	 * getExtendedDisplayableFields.
	 */
	public final void getFilterStrings(List target) {
		for (DocumentField field : getExtendedDisplayableFields()) {

			Object valueO = getExtendedFieldValue(field.getCode());
			if (valueO == null) {
				continue;
			}
			String valueAsString = valueO.toString();
			
			target.add(valueAsString);
		}
	}

	/**
	 * @return this
	 */
	private Object getLock() {
		return this;
	}

	@Override
    public void setFieldValue(DocumentField field, Object value) {
		setFieldValue(field, value, false);
	}
	
	private void setFieldValue(DocumentField field, Object value, boolean fireChanged) {
		// The unread field is handled apart: an unchanged value is a no-op, and a change is stored
		// with changed reported as false.
		if(field.getCode().equals(DocumentField.UNREAD_FIELD.getCode())) {
			// The value must be a non-null Boolean here, since it is unboxed.
			boolean unreadValue = (Boolean)value;
			if(isUnread() == unreadValue) {
				return;
			}
            setHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode(), Boolean.valueOf(unreadValue), fireChanged, false);
            return;
		}
		
		// A code whose dotted prefix names a note type is routed to the notes rather than the
		// hidden fields.
		NoteType noteType = getNoteTypeBySpecialCode(field.getCode());
		if(noteType != null) {
			setNoteFieldValue(field.getCode(), value);
		}
		else {
			// it is a hidden field or interface specific field. Set the hidden field 'override_' + field.getCode()
			Field nonDocumentField = new Field(field);
			// The field is added as displayable when missing so the override shows in tables;
			// contains relies on Field equality.
			synchronized (getFieldLock()) {
				if(!displayableFields.contains(nonDocumentField)) {
					displayableFields.add(nonDocumentField);
				}
			}
			String hiddenFieldKey = OVERRIDE_PREFIX + field.getCode();
			// A null value removes the override so lookups fall back to the cached or hidden
			// value.
			if(value == null) {
				removeHiddenField(hiddenFieldKey);
			}
			else {
				setHiddenFieldValue(hiddenFieldKey, value);
			}
		}
		if(fireChanged) {
			fireDocumentChanged(false, true, true);
		}
	}

	@Override
    public void addWeakReferenceDocumentListener(DocumentListener listener) {
        listeners.add(listener);
	}

	@Override
    public void removeWeakReferenceDocumentListener(DocumentListener lsner) {
        listeners.remove(lsner);
	}
	
	// Document changed stuff

    private void fireDocumentChanged(boolean checkDocumentValid, boolean saveToPersistantStorage, boolean changed) {
		// When saving is asked for, placeholder documents refuse with a message and return without
		// telling listeners; otherwise the document is validated when asked, the revision is
		// raised, it is saved, and listeners are told.
		if(saveToPersistantStorage) {
			if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
				// The message is shown later on the UI thread so the caller is not blocked.
				Utils.invokeLaterReal(new Runnable() {
					public void run() {
						Dialogs.showMessageDialog("You cannot make changes to documents created or modified in newer versions " +
								"of Geneious than you are using or documents that require plugins you do not have installed. The changes " +
								"you have made have not been saved!");
					}
				});
				return;
			}
			// Validation only shows a message; it does not stop the save.
			if(checkDocumentValid) {
				checkDocumentValid();
			}


            // Raised before saving so the saved XML carries the new revision number.
            this.revisionNumber++;
            saveToPersistentStorage(checkDocumentValid);
        }
		// toList takes a snapshot, so listeners may add or remove themselves during the callbacks.
		for (DocumentListener listener : listeners.toList()) {
            listener.documentChanged(this, changed);
        }
	}
	
	private void checkDocumentValid() {
		// A document that cannot be loaded is not checked.
		PluginDocument pluginDocument = getDocumentOrNull();
		if(pluginDocument == null) {
			return;
		}
		String errorMessage = DefaultDocumentFields.confirmDocumentValid(pluginDocument);
		if(errorMessage != null) {
			final String message = "The document called '" + getName() + "' is invalid. " +
								"Please report this bug to us by selecting 'Report Bug' from the help menu " +
								"and tick the option to attach the document to your bug report. " +
								"Please also describe what you did to cause the error. Error message: " +
								errorMessage;
			// The message is shown asynchronously on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Dialogs.showMessageDialog(message, "Invalid Document");
				}
			});
		}
	}

	private boolean isDocumentFromFutureVersionOrFromUnavailablePlugin() {
		// Placeholder documents are those from a newer version and those whose plugin class is
		// missing.
		return documentClass == DocumentFromFutureVersion.class || documentClass == DummyDocument.class;
	}
	
	@SuppressWarnings("unused")
	private boolean isDocumentFromUnavailablePlugin() {
		return documentClass == DummyDocument.class;
	}
	
	@Override
    public boolean isMarkedForDeletion() {
		// A counter lets nested marks balance: marked twice and unmarked once still counts as
		// marked.
		return isMarkedForDeletion > 0;
	}
	
	@Override
    public void  setMarkedForDeletion(boolean isMarkedForDeletion) {
		// Fires an event without saving and reports it as not changed.
		this.isMarkedForDeletion += isMarkedForDeletion ? 1 : -1;
		fireDocumentChanged(false, false, false);
	}
	
	private int isMarkedForDeletion;
	private void saveToPersistentStorage(final boolean internalChanged) {
        // Runs the save through DelayDialog.executeTask under the label "Saving ...".
        DelayDialog.executeTask("Saving ...", new Runnable() {
            public void run() {
                saveToPersistentStorageImplementation(internalChanged);
            }
        });
	}
	
	private void saveToPersistentStorageImplementation(boolean internalChanged) {
		// fireDocumentChanged already returns early for placeholders, so reaching here with one is
		// treated as a programming error.
		if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
			throw new IllegalStateException("Should not have called saveToPersistentStorage on future version documents");
		}
		boolean errorSaving = false;
		// Only writable, non-read-only services save; NoteTypeStorage is told first, and
		// saveDocument gets the inverse of internalChanged.
		if(location instanceof WritableDatabaseService) {
			WritableDatabaseService service = (WritableDatabaseService)location;
			try {
			// A read-only service skips saving without counting as an error.
			if(!service.isReadOnly()) {
				NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(this, service.getDatabaseRoot());
				service.saveDocument(this, !internalChanged, ProgressListener.EMPTY);
			}
			} catch (DatabaseServiceException e) {
				errorSaving = true;
				ErrorUtilities.displayExceptionMessage("Failed to save document", e);
			}
		}

        // The source element is refreshed after a successful save, and also when there is no
        // writable service, so reloads and placeholder XML use the latest state.
        if (!errorSaving) {
			sourceAnnotatedDocumentElement = toXMLExcludingInternalPluginDocument();
		}
	}

    /**
     * Weakly held listeners notified by fireDocumentChanged.
     */
    private WeakReferenceList<DocumentListener> listeners = new WeakReferenceList<DocumentListener>();
    /**
     * Cached displayable field values by code, filled from the plugin document or from the saved
     * fields element.
     */
    private Map<String, Object> fieldValues = new HashMap<String, Object>(0);
    /**
     * Hidden values by key, including URN, name, dates, references and override_ entries.
     */
    private Map<String, Object> hiddenFieldValues = new HashMap<String, Object>(0);
    /**
     * Starts as the shared immutable empty list, which stands for no notes until a modifiable list
     * is needed.
     */
    private List<Note> notes = Collections.emptyList();

    private static String documentVersion;
	/**
	 * Appends "a" to the static version, so documents saved earlier no longer match
	 * documentVersion() and fromElement rebuilds their fields.
	 */
	public static void testChangingDocumentVersion() {
		documentVersion += "a";
	}
	/**
	 * Set when serializing the plugin document failed during initialization, and thrown on every
	 * later element request.
	 */
	private XMLSerializationException exceptionToThrowWhenRetrievingDocumentElement;

	@Override
	public int getRevisionNumber() {
		return revisionNumber;
	}
	
    public void setSourceService(DatabaseService service) {
		// Delegates to DocumentSourceServices, which keeps the association outside this object.
		DocumentSourceServices.setSourceService(this, service);
	}
	
	private Element toElement() {
		return toElement(false);
	}

	@Override
    public final Element toElement(boolean complete) {
		return toElement(complete, null);
	}

	/**
	 * Obtains the version of the document structure. 
	 * Can't just have geneious version as document may not be modified for a while
	 * so can still be loaded in older/ newer versions of Geneious.
	 * 
	 * @return document version that will be written out
	 */
	public static String documentVersion() {
		// Gives "1.3-11" with storeTruncated off; a stored value that differs makes fromElement
		// rebuild the fields from the plugin document.
		return "1.3-" + documentVersion;
	}
	
	/**
	 * Off, so cut strings lose their remainder and the version string gets no "t" suffix.
	 */
	private static boolean storeTruncated = false;
	
	static {
		// The "t" suffix marks documents written with truncation storage, so a change of setting
		// forces a rebuild.
		documentVersion = "11" + (storeTruncated ? "t" : "");				
	}
	
	private Element toElement(boolean complete, String classNameToUse) {
		// Placeholder documents return a clone of their source XML, changing only the class
		// attribute when given and the reference list, so content this program cannot interpret is
		// kept intact.
		if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
			Element annotatedDocumentElement = (Element)sourceAnnotatedDocumentElement.clone();
			if(classNameToUse != null) {
				annotatedDocumentElement.setAttribute("class", classNameToUse);
			}
			Element hiddenFieldsElement = annotatedDocumentElement.getChild(KEY_HIDDEN_FIELDS);

			// Support referenced document changes
			if (hiddenFieldsElement != null && hiddenFieldsElement.getChild(KEY_REFERENCED_DOCUMENTS) != null) {
				// The reference list is replaced only when the source already had one and the
				// current value is not null.
				synchronized (getFieldLock()) {
					List<String> referencedDocuments = (List<String>) getHiddenFieldValue(KEY_REFERENCED_DOCUMENTS);
					if(referencedDocuments != null) {
						hiddenFieldsElement.removeChild(KEY_REFERENCED_DOCUMENTS);
						hiddenFieldsElement.addContent(DocumentSerializer.fieldValueToElement(KEY_REFERENCED_DOCUMENTS, null, referencedDocuments));
					}
				}
			}

			return annotatedDocumentElement;
		}
		// The class name override is used by toSummaryDocument to write GeneratedSummaryDocument
		// in place of the real class.
		String className = classNameToUse != null ? classNameToUse :  documentClass.getName();
		Element e = new Element("document");
		if(documentClass != null) {
			e.setAttribute("class", className);
			e.setAttribute("version", documentVersion());
			e.setAttribute("revisionNumber", ""+getRevisionNumber());
			e.setAttribute(GENEIOUS_VERSION_TAG, Program.version());
		}
		else {
			assert false : "old-style document not supported";
			e.setAttribute("class", getClass().getName());
		}
		synchronized (getFieldLock()) {
			// Hidden values, field values and notes are written under the field lock so the three
			// are consistent with each other.
			Element hiddenFieldsE = DocumentSerializer.fieldValuesToElement(KEY_HIDDEN_FIELDS, hiddenFields, hiddenFieldValues);
			if(hiddenFieldsE != null) {
                e.addContent(hiddenFieldsE);
            }
		
			Element fields = DocumentSerializer.fieldValuesToElement("fields", null, fieldValues);
			if(fields != null) {
                e.addContent(fields);
            }	

			Element notesE = DocumentXmlUtilities.listToElement(KEY_NOTES, "note", notes);
			if(notesE != null) {
                e.addContent(notesE);
            }

			// Field definitions are written only for complete output, which toSummaryDocument
			// needs because the summary has no plugin class to derive them from.
			if (complete) {
				Element displayableFieldsE = DocumentSerializer.fieldDefinitionsToElement("displayableFields", displayableFields);
				if (displayableFieldsE != null) {
	                e.addContent(displayableFieldsE);
	            }
			}
		}
		return e;
	}
	
	public String getGeneiousVersionThatLastModifiedThisDocument() {
		// A document not loaded from XML reports the running program version.
		if(sourceAnnotatedDocumentElement == null) {
			return Program.version();
		}
		else {
			String geneiousVersion = sourceAnnotatedDocumentElement.getAttributeValue(GENEIOUS_VERSION_TAG);
			if(geneiousVersion == null || geneiousVersion.length() == 0) {
				// A missing or empty attribute falls back to a fixed default version.
				geneiousVersion = "3.5.2";
			}
			return geneiousVersion;
		}
	}

	/**
     * Initialises this document from its serialized form.
     * @param element the xml for the AnnotatedPluginDocument
     * @throws XMLSerializationException if any errors occurred
     */
    private void fromElement(Element element, ElementProvider pluginDocumentElementProvider, URN forceURN) throws XMLSerializationException {

		// Set when the stored structure version differs, which makes this method rebuild the
		// fields from the plugin document and then save.
		boolean needToRebuildFields = false;
		
		this.pluginDocumentElementProvider = pluginDocumentElementProvider;
		boolean isFromFutureVersion = false;
		String geneiousVersion = element.getAttributeValue(GENEIOUS_VERSION_TAG);
		if(geneiousVersion != null && geneiousVersion.length() > 0) {
			// A document from a newer version, minor numbers ignored, becomes a
			// DocumentFromFutureVersion placeholder whose edits are refused.
			if(VersionNumberUtilities.compareIgnoringMinorVersionNumbers(geneiousVersion, Program.version()) > 0) {
				isFromFutureVersion = true;
			}
		}
		// Stored before parsing so placeholder documents can always be written back from it.
		sourceAnnotatedDocumentElement = element;

		String className = element.getAttributeValue("class");
		if(className == null) {
			throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
		}

		// A null result from getNewName falls back to the DummyDocument name.
		documentClassName = DocumentSerializer.getNewName(className);

        if(documentClassName == null) {
			documentClassName = DummyDocument.class.getName();
		}
		if(isFromFutureVersion) {
			documentClass = DocumentFromFutureVersion.class;
		}
		else {
			try {
				// On ClassNotFoundException the DummyDocument placeholder is used, while
				// documentClassName keeps the stored name so pluginChanged can try again.
				documentClass = DocumentSerializer.getClassFromName(documentClassName);
			} catch (ClassNotFoundException e) {
				Logs.warning("Can't find class " + documentClassName);
				documentClass = DummyDocument.class;
			}
		}
		String documentVersion = element.getAttributeValue("version");
		
		// The && binds tighter than ||, so a missing version always forces a rebuild, while a
		// differing version forces one only for real classes; for example "1.3-10" on a
		// DummyDocument is left as it is.
		if(documentVersion == null || !documentVersion.equals(documentVersion()) && !isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
			needToRebuildFields = true;
		}
		
		String revisionNumberAsString = element.getAttributeValue("revisionNumber");
		// An unparsable revision is printed and the previous value is kept.
		if(revisionNumberAsString != null) {
			try {
				revisionNumber = Integer.parseInt(revisionNumberAsString);
			} catch (NumberFormatException e) {
				// dont worry.
				e.printStackTrace();
			}
		}

		Element notesE = element.getChild(KEY_NOTES);
		try {
			// A failure to read notes shows a message and leaves the notes as they were.
			notes = DocumentXmlUtilities.listFromElement(notesE, Note.class);
			if(notes.isEmpty()) { // if we don't do this, later on the test for notes existing always comes out true
				notes = Collections.emptyList();
			}
		} catch (XMLSerializationException e) {
			e.printStackTrace();
			ErrorUtilities.displayExceptionMessage("failed to load notes", e);
		}

        Element hiddenFieldsE = element.getChild(KEY_HIDDEN_FIELDS);
		if(hiddenFieldsE != null) {
			// Hidden values are read with the hiddenFields definitions, which include the old
			// annotations key.
			DocumentSerializer.fieldsFromElement(hiddenFieldsE, hiddenFields, hiddenFieldValues);

			// Preserve annotations for existing annotated documents.
			Object annotationsObject = hiddenFieldValues.get(KEY_ANNOTATIONS_OLD);
			// Annotations saved under the old key are moved into the notes and the old key is
			// removed, so they are written back as notes.
			if (annotationsObject != null) {
				notes = (List<Note>) annotationsObject;
				if (notes.isEmpty()) {
                    notes = Collections.emptyList();
				}
				hiddenFieldValues.remove(KEY_ANNOTATIONS_OLD);
			}
		}
		Element fieldsE = element.getChild("fields");
		if(fieldsE != null) {
			// Name and created are removed from the cached values because getName and getCreated
			// serve them from the hidden fields.
			DocumentSerializer.fieldsFromElement(fieldsE, null, fieldValues);
			if(documentClass != null) {
				// Removing them keeps a stale stored value from hiding the hidden-field value in
				// getExtendedFieldValue.
				fieldValues.remove("name");
				fieldValues.remove("created");
			}
		}
		Element displayableFieldsE = element.getChild("displayableFields");
		
		if(displayableFieldsE != null) {
			displayableFields = DocumentSerializer.fieldDefinitionsFromElement(displayableFieldsE);
            if(documentClass != null) {
				List<Field> removeDocumentFields = new ArrayList<Field>();
				for (Field field : displayableFields) {
					String fieldCode = field.getCode();
					// The same two codes are removed from the stored field definitions so they are
					// not listed twice.
					if(fieldCode.equals("name") || fieldCode.equals("created")) {
						removeDocumentFields.add(field);
                        // The loop stops at the first match.
                        break;
					}
				}
				displayableFields.removeAll(removeDocumentFields);
			}
		}

		// Add any new fields that have become available
		if (documentClass.equals(GeneratedSummaryDocument.class)) {
			// Summaries gain fields from their original class, others from their own class, so
			// fields defined since the XML was saved appear.
			displayableFields = new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(getInnerrmostClass(), displayableFields));
		} else {
			displayableFields = new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(documentClass, displayableFields));
		}
		
		// Hidden values with a known displayable definition get one, so values set on documents of
		// other types still show.
		findDisplayableFieldsForHiddenFields();
		// When a strong inner document is already set, as in the summary constructor, the loaded
		// field values are pushed back onto it.
		if (internalDocument instanceof AbstractPluginDocument) {
			AbstractPluginDocument doc = (AbstractPluginDocument) internalDocument;
			//set the values of fields back on to the internalDocument. 
			Set<String> keys = fieldValues.keySet();
			for (String key : keys) {
				doc.setFieldValue(key, fieldValues.get(key));
			}
		}
		// A document without a URN after loading is rejected, since lookup and registration depend
		// on it.
		if(getURN() == null) {
			documentError("after loading document, cached URN is null");
		}
		if(needToRebuildFields) {
			rebuildFieldCacheFromPluginDocument();
		}
		if(forceURN != null) {
			// a summary document keeps a summary URN that isn't used by another document
			if(getURNAsText().endsWith(".summary") && !forceURN.toString().endsWith(".summary")) {
				// Appends ".summary" until no known document uses the URN, so "x.summary" forced
				// to "y" becomes "x.summary.summary", and one more suffix is added if that is
				// taken.
				forceURN = toSummaryURN(getURN());
				while(DocumentUtilities.getDocumentByURN(forceURN) != null) {
					forceURN = toSummaryURN(forceURN);
				}
			}
			// setURN also registers the document under the forced URN.
			setURN(forceURN); 

			if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
				// if setting urn on file from geneious, then if resave it, then want the new urn to be used
				// but if it gets re-loaded from the same document element, then we want the original urn
				
				// make copy of sourceAnnotatedDocumentElement and put forceURN into that.

				sourceAnnotatedDocumentElement = (Element)sourceAnnotatedDocumentElement.clone();
				// The URN is written into the clone, so a re-save of the placeholder keeps the new
				// URN while the caller's element still holds the original.
				assignNewUrnAndGetOriginalUrn(sourceAnnotatedDocumentElement, forceURN);
			}
		}
		else {
            // Without a forced URN the document is registered under its loaded URN.
            InMemoryDocuments.addDocumentByURN(this);
        }
		// when there is no database yet, saving is deferred until one is set
		if(needToRebuildFields) {
			// The save waits for setDatabase when there is no database, through
			// saveAnnotatedDocumentOnlyWhenDatabaseIsSet.
			if(location == null) {
				saveAnnotatedDocumentOnlyWhenDatabaseIsSet = true;
			}
			else {
				saveToPersistentStorage(false);
			}
		}
	}
	
	/**
	 * Deserializes a plain instance and reinitializes the fields from it without assigning a new
	 * URN, then drops the strong inner document and element so the memory can be reclaimed.
	 */
	public void rebuildFieldCacheFromPluginDocument() {
		PluginDocument pluginDocument = getRealInternalDocument();
		if(pluginDocument != null) {
			initFromPluginDocument(pluginDocument, true, false);
		}
		else {
			Logs.warning("failed to load OriginalDocument for " + getURNAsText() + " when updating version");
		}			
		// After this, getInternalDocumentElement must fetch from the live source, the weak cache
		// or the provider again.
		internalDocument = null;
		internalDocumentElement = null;
	}

	/**
	 * Live plugin document serialized on each element request while internalDocumentElement is
	 * null; getProxyInternalDocumentFromCache swaps in the proxy.
	 */
	private PluginDocument pluginDocumentToGetInternalDocumentElementFrom = null;
	/**
	 * Strong copy of the inner XML; set from summaries, fromXML and saves, and cleared by rebuilds
	 * and proxy caching.
	 */
	private Element internalDocumentElement; 
	/**
	 * Element that wraps the plugin XML in toXML output; getOriginalDocumentElement unwraps it.
	 */
	public static final String ORIGINAL_ELEMENT_NAME = "originalElement";
	public static final String ORIGINAL_ELEMENT_DOES_NOT_EXIST_MESSAGE = "original element does not exist";

	/**
	 * Failures are shown to the user and null is returned.
	 */
	private Element getInternalDocumentElement() {
        try {
			return getInternalDocumentElement(ProgressListener.EMPTY);
		} catch (DocumentLoadException e) {
			displayRepositoryExceptionDialog(e);
			return null;
		}
	}
	
	/**
	 * No dialog appears while the database is shutting down; the failure is only logged.
	 */
	private void displayRepositoryExceptionDialog(DocumentLoadException e) {
		if(location != null && location.hasShutdownOrStartedShuttingDown()) {
            Logs.warning("Ignoring failure to load document " + getName() + " because database is shutting down");

			return;
		}
		else {
			ErrorUtilities.displayExceptionMessage("Failed to load document contents of " + getName(), e, getDocumentLocationInformation());
		}
	}

	/**
	 * Both temporary location fields must be strings; otherwise null, and the error dialog gets no
	 * location line.
	 */
	private String getDocumentLocationInformation() {
		Object annotatedDocumentLocation = getTemporaryFieldValue("annotatedDocumentLocation");
		Object pluginDocumentLocation = getTemporaryFieldValue("pluginDocumentLocation");
		if(pluginDocumentLocation instanceof String && annotatedDocumentLocation instanceof String) {
			return "Document Location: " + annotatedDocumentLocation + " and " + pluginDocumentLocation; 
		}
		else {
			return null;
		}
	}

    /**
     * DocumentLoadException becomes an IOException with the same message and the original as its
     * cause.
     */
    public Element getPluginDocumentXml(ProgressListener progressListener) throws IOException {
        try {
            return getInternalDocumentElement(progressListener);
        } catch (DocumentLoadException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }

    /**
     * Sources in order: the stored serialization failure, the temporary element of an ongoing
     * save, the strong element, a fresh serialization of the live source document, the weak cache,
     * then the element provider.
     */
    private Element getInternalDocumentElement(ProgressListener progressListener) throws DocumentLoadException {
		if(exceptionToThrowWhenRetrievingDocumentElement != null) {
			throw new DocumentLoadException(exceptionToThrowWhenRetrievingDocumentElement);
		}
		if(temporaryInternalElement != null) {
			return temporaryInternalElement;
		}
		if(internalDocumentElement != null) {
			return internalDocumentElement;
		}
		// The live document is serialized each time and the result is not cached.
		if(pluginDocumentToGetInternalDocumentElementFrom != null) {
			try {
				return DocumentXmlUtilities.toXml(pluginDocumentToGetInternalDocumentElementFrom, ProgressListener.EMPTY);
			} catch (XMLSerializationException e) {
				throw new DocumentLoadException(e);
			}
		}
		else {
			if(internalDocumentElementCache != null) {
				Element cachedElement = internalDocumentElementCache.get();
				if(cachedElement != null) {
					return cachedElement;
				}
			}
		}
		// Past this point the XML can only come from a provider, so a missing one is a programming
		// error.
		if(pluginDocumentElementProvider == null) {
			throw new RuntimeException("Element provider should not be null!");
		}

        // Estimates memory as twice the size in megabytes rounded up: 15,728,640 bytes is 15 MB,
        // giving 30, so 50 must be free with the 20 of headroom; a document without a size field
        // gives 0.
        long requiredMemory = 2 * (long)Math.ceil(getSize() / (1024.0 * 1024.0));// (approximate) take into account both the String version (xml in memory) and fully loaded into memory (internal document) versions
        if(requiredMemory > 10) {
            Logs.temp("We require at least "+requiredMemory+" MB to load document "+getName()+" into memory.");
        }

		// Checked before fetching so a large document fails with a clear message instead of
		// running out of memory during parsing.
		if(SystemUtilities.isAvailableMemoryLessThan(20 + requiredMemory)) {
			throw new DocumentLoadException("Insufficient free memory to load document. Required memory = "+requiredMemory+" MB. " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION);
		}

		long timeBefore = System.currentTimeMillis();
        Element element;
        try {
            // Provider I/O errors become DocumentLoadException.
            element = pluginDocumentElementProvider.getElement(progressListener);
        } catch (IOException e) {
            throw new DocumentLoadException(e);
        }

        // Sometimes to load an element you might have to inflate it, so that temporarily more memory will get used by the JVM.
        if(SystemUtilities.isAvailableMemoryLessThan(20)) {
            element = null;
			throw new DocumentLoadException("out of memory");
		}

        if(TEST_LOAD_FAILURE && (Math.random() < TEST_LOAD_FAILURE_PROBABILITY)) {
			throw new DocumentLoadException("test failure");
		}

        long timeAfter = System.currentTimeMillis();
		long loadTime = timeAfter - timeBefore;
		// Loads slower than one second are logged.
		if(loadTime > 1000) {
			Logs.info("Took " + loadTime + " milliseconds to load original document");
		}
		// Cached weakly, so repeated loads reuse the element until it is collected.
		internalDocumentElementCache = new WeakReference<Element>(element);
		return element;
	}
	private WeakReference<Element> internalDocumentElementCache = null;

    @Override
	public String getName() {
		String manualName = (String)getHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode());
		if(manualName != null) {
			return manualName;
		}
		String cachedName = (String)getHiddenFieldValue(DocumentField.NAME_FIELD.getCode());
		if(cachedName != null) { // for instance when unloaded version
			return cachedName;
		}
		URN urn = getURN();
		// Local URNs are skipped because they carry no meaningful name.
		if(urn != null && !LocalURN.isLocal(urn)) { // URN not set when document first constructed
			return urn.element;
		}
		return null;
	}

	/**
	 * Usually found as the hidden description value, unless an override_ value exists.
	 */
	public String getDescription() {
		return (String)getFieldValue(DocumentField.DESCRIPTION_FIELD);
	}
	
    /**
     * Fields whose asDocumentField is null are left out.
     */
    public List<DocumentField> getDisplayableFields() {
		synchronized (getFieldLock()) {
			List<DocumentField> docFields = new ArrayList<DocumentField>(displayableFields.size());
			for (Field field : displayableFields) {
				DocumentField docField = field.asDocumentField();
				if(docField != null) {
					docFields.add(docField);
				}
			}
			return docFields;
		}
	}
	/**
	 * A copy lets callers iterate without holding the lock while other threads replace or extend
	 * the list.
	 */
	private List<Field> getDisplayableFieldsCopy() {
		synchronized (getFieldLock()) {
			return new ArrayList<Field>(displayableFields);
		}
	}
	
    /**
     * Compares the full serialized XML of both objects, so the order follows content and each
     * comparison serializes two documents.
     */
    public int compareTo(Object object2) {
		String thisString = toString();
		String otherString = object2.toString();
		return thisString.compareTo(otherString);
	}
	
	@Override
    public Object getFieldValue(String fieldName) {
		return getExtendedFieldValue(fieldName);
	}

	@Override
	public Object getFieldValue(DocumentField field) {
		return getExtendedFieldValue(field.getCode());
	}
	
	@Override
    public DocumentNotes getDocumentNotes(boolean allowModification) {
		// A modifiable view needs a real list in place of the shared empty list.
		if(allowModification && notes == (List) Collections.emptyList()) {
			notes = new ArrayList<Note>();
		}
		DocumentNotes documentNotes = new DocumentNotesImplementation(notes, allowModification, this);
		return documentNotes;
	}
	
	@Override
	public Element toXML() {
		// The metadata element is built first, then the plugin XML is attached under
		// originalElement.
		Element propertyElement = toElement();
		Element docElement = getInternalDocumentElement();
		if(docElement != null) {
			// Cloned because a JDOM element can have only one parent, and the cached element must
			// stay usable.
			docElement = (Element)docElement.clone();
			Element originalElement = new Element(ORIGINAL_ELEMENT_NAME);
			originalElement.addContent(docElement);
			propertyElement.addContent(originalElement);
		}
		else {
			Logs.warning("Can't load original document in toXML() - not including it (have already notified user, so should be okay)");
		}
		return propertyElement;
	}

	public Element toXMLExcludingInternalPluginDocument() {
		return toElement();
	}
	
	/**
	 * Appends ".summary" to the URN text; a result that fails to parse is rethrown unchecked.
	 */
	private static URN toSummaryURN(URN urn) {
		try {
			return new URN(urn.toString() + ".summary");
		} catch (MalformedURNException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
    public AnnotatedDocumentImplementation toSummaryDocument() {
		// The summary takes a derived URN so it never collides with the document it summarizes.
		URN urn = toSummaryURN(getURN());
		String innerClassName = documentClassName;
		GeneratedSummaryDocument pluginDocument = new GeneratedSummaryDocument(innerClassName);
		// Complete output includes the field definitions, and the class attribute is replaced so
		// fromElement resolves GeneratedSummaryDocument.
		Element annotatedDocumentElement = toElement(true, GeneratedSummaryDocument.class.getName());
		try {
			return new AnnotatedDocumentImplementation(annotatedDocumentElement, pluginDocument, urn);
		} catch (XMLSerializationException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Requires an originalElement child that holds exactly one element, as written by toXML.
	 */
	private static Element getOriginalDocumentElement(Element element) throws XMLSerializationException {
		Element originalElementE = element.getChild(ORIGINAL_ELEMENT_NAME);
		if(originalElementE == null) {
			throw new XMLSerializationException(ORIGINAL_ELEMENT_DOES_NOT_EXIST_MESSAGE);
		}
		List<?> children = originalElementE.getChildren();
		// Zero or several children are rejected.
		if(children.size() != 1) {
			throw new XMLSerializationException("original element should have exactly 1 child");
		}
		return (Element)children.get(0);
	}
	
	@Override
    public void fromXML(Element element) throws XMLSerializationException {
		fromXML(element, null);
	}
	
	public void fromXML(Element element, URN urn) throws XMLSerializationException {
		// Set before fromElement so a field rebuild inside it can read the plugin XML.
		internalDocumentElement = getOriginalDocumentElement(element);
		fromElement(element, null, urn);
		// Set again because rebuildFieldCacheFromPluginDocument clears internalDocumentElement.
		internalDocumentElement = getOriginalDocumentElement(element);
	}
	
	@Override
    public boolean isInLocalRepository() {
		// A local repository is any writable database service.
		return location instanceof WritableDatabaseService;
	}
	/**
	 * Sticky: once true it stays true even after the database changes.
	 */
	private boolean hasEverBeenInLocalRepository = false;
	private DatabaseService location = null;
	
	/**
	 * Moving into a writable database also runs a save deferred by fromElement.
	 */
	public void setDatabase(DatabaseService db) {
		location = db;
		if(location instanceof WritableDatabaseService) {
			hasEverBeenInLocalRepository = true;
			if(saveAnnotatedDocumentOnlyWhenDatabaseIsSet) {
				saveAnnotatedDocumentOnlyWhenDatabaseIsSet = false;
				saveToPersistentStorage(false);
			}
		}
	}
	
	@Override
    public DatabaseService getDatabase() {
		return location;
	}
	@Override
    public boolean hasEverBeenInLocalRepository() {
		return hasEverBeenInLocalRepository;
	}

	@Override
    public long getSize() {
		// Only an IntegerDisplayedAsBytes value counts; any other value or none gives 0.
		final Object value = getFieldValue(DefaultDocumentFields.DOCUMENT_SIZE);
		if (value instanceof IntegerDisplayedAsBytes) {
			return ((IntegerDisplayedAsBytes) value).intValue();
		}
		return 0;
	}

	/**
	 * Set during saveDocumentImplementation for documents with no strong element, and served first
	 * by getInternalDocumentElement.
	 */
	private Element temporaryInternalElement = null;
	
	@Override
    public void saveDocument() {
		// The save runs through DelayDialog.executeTask under the label "Saving ...".
		DelayDialog.executeTask("Saving ...", new Runnable() {
            public void run() {
                saveDocumentImplementation();
            }
        });
	}

    private void saveDocumentImplementation() {
        // The modified date is stamped without firing, because one event is fired at the end.
        setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date(), false);
		
		// Goes through the proxy, so a document that cannot be loaded is reported and not saved.
		PluginDocument document = getDocumentOrNull();
		if(document == null) {
			Dialogs.showMessageDialog("Document " + getName() + " wasn't saved because it couldn't be loaded.");
			return;
		}
		Element element;
        try {
            element = DocumentXmlUtilities.toXml(document, ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save document", e);
            return;
        }

        if(element == null) {
			throw new IllegalStateException("Document class=" + document.getClass() + " returned null from toXML()");
		}
		if(internalDocumentElement == null) {
			// Keeps the new element available while the document is being saved, so the state
			// of the document can be recovered if saving to the database fails.
			temporaryInternalElement = element;
			internalDocumentElementCache = new WeakReference<Element>(temporaryInternalElement);
		}
		else {
			// Documents holding a strong element simply switch to the new one.
			internalDocumentElement = element;
		}
		PluginDocument internalPluginDocument = null;
		try {
			// A fresh plain instance is deserialized so the fields are derived from exactly what
			// was saved.
			internalPluginDocument = createInternalDocumentFromElement(element);
		} catch (XMLSerializationException e) {
			e.printStackTrace();
			ErrorUtilities.displayExceptionMessage("Your document appears to be invalid.  Please email the details below to bugs@vendor.example and we will do our best to fix the problem", e, StringUtilities.formatElement(element));
		}
		if(internalPluginDocument != null) {
			// initInternalDocument and isNewDocument false keep the class, the element and the
			// URN.
			initFromPluginDocument(internalPluginDocument, false, false); // re-make fields	(e.g. name) from plugin document
		}
		// Validates, raises the revision and saves; the temporary element is still in place for
		// this.
		fireDocumentChanged(true, true, true);
		// Cleared after the save along with the weak cache, so later reads go back to the
		// provider.
		temporaryInternalElement = null;
		if(internalDocumentElementCache != null) {
			internalDocumentElementCache.clear();
			internalDocumentElementCache = null;
		}
    }

	@Override
    public void save() {
		setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date(), true);
	}
	
	private boolean saveAnnotatedDocumentOnlyWhenDatabaseIsSet = false;
	private ElementProvider pluginDocumentElementProvider;

	/**
	 * Values kept only in memory; toElement never writes them.
	 */
	private Map<String, Object> temporaryFields = new HashMap<String, Object>(0);

    /**
     * Set fields which are not stored
     */
    public void setTemporaryFieldValue(String name, Object value) {
		// Used for location details shown in load-error dialogs.
		temporaryFields.put(name, value);
	}
	
	public Object getTemporaryFieldValue(String name) {
		return temporaryFields.get(name);
	}

    public void documentChanged(Element newElement) {
		// Only documents created from an element provider can be reloaded this way.
		if(pluginDocumentElementProvider == null) {
			throw new IllegalStateException("documentChanged may only be called on documents previously created using DocumentUtilities.createAnnotatedPluginDocument(Element, ElementProvider, boolean)");
		}
		clearInternalDocumentCache();
		try {
			// Caches are cleared first so the reload does not return inner documents built from
			// the old XML.
			fromElement(newElement, pluginDocumentElementProvider, null);
		} catch (XMLSerializationException e) {
			throw new RuntimeException(e);
		}
		// Listeners are told with validation but without saving, because the new XML already came
		// from storage.
		fireDocumentChanged(true, false, true);
	}

	/**
	 * Rewrites the URN text in place and returns the old URN; returns null when the hidden fields
	 * or URN element is missing, or when the old text does not parse, in which case the new text
	 * has still been written.
	 */
	public static URN assignNewUrnAndGetOriginalUrn(final Element element, final URN urn) {
		Element hiddenFieldElement = element.getChild(KEY_HIDDEN_FIELDS);
		if(hiddenFieldElement == null) {
			return null;
		}
		Element urnElement = hiddenFieldElement.getChild(AnnotatedDocumentImplementation.KEY_CACHE_URN);
		if(urnElement == null) {
			return null;
		}
		String originalUrnAsString = urnElement.getText();
		// Mutates the element the caller passed in, which is why fromElement passes a clone.
		urnElement.setText(urn.toString());
		try {
			return new URN(originalUrnAsString);
		} catch (MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
	}
	
	/**
	 * Guards lazy creation and use of the two in-memory maps below.
	 */
	private final Object additionalXmlLock = new Object();
	private Map<String, Element> additionalXmlCache = null;
	private Map<String, Element> additionalXmlCachePerUser = null;
	
	/**
	 * Creates the per-user or shared map on first use.
	 */
	private Map<String, Element> getAdditionalXmlCache(boolean perUser) {
		synchronized (additionalXmlLock) {
			if(perUser && additionalXmlCachePerUser == null) {
				additionalXmlCachePerUser = new HashMap<String, Element>();
			}
			else if(!perUser && additionalXmlCache == null) {
				additionalXmlCache = new HashMap<String, Element>();
			}
		}
		return perUser ? additionalXmlCachePerUser : additionalXmlCache;
	}
	
    public List<String> getPotentialAdditionalXmlKeys(boolean perUser) throws IOException {
		// Without a writable database the keys come from memory; with one they come from the
		// database, and its exception becomes an IOException carrying only the message.
		if(location == null || !(location instanceof WritableDatabaseService)) {
			synchronized (additionalXmlLock) {
				Map<String, Element> cache = getAdditionalXmlCache(perUser);
				return new ArrayList<String>(cache.keySet());
			}
		}
		else {
            try {
                return ((WritableDatabaseService)location).getAdditionalPerDocumentXmlKeys(perUser, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
	}

	@Override
    public Element getAdditionalXml(String key, boolean perUser) throws IOException {
		// Same routing as the key list: memory without a writable database, otherwise the
		// database.
		if(location == null || !(location instanceof WritableDatabaseService)) {
			synchronized (additionalXmlLock) {
				Map<String, Element> cache = getAdditionalXmlCache(perUser);
				return cache.get(key);
			}
		}
		else {
            try {
                return ((WritableDatabaseService)location).getAdditionalPerDocumentXml(this, key, perUser, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
	}

    public void setAdditionalXml(String key, boolean perUser, Element element) throws IOException {
		// In memory a null element removes the key; with a database the null is passed on to
		// saveAdditionalPerDocumentXml.
		if(location == null || !(location instanceof WritableDatabaseService)) {
			synchronized (additionalXmlLock) {
				Map<String, Element> cache = getAdditionalXmlCache(perUser);
				// Storing only non-null elements keeps get from confusing a stored null with a
				// missing key.
				if(element == null) {
					cache.remove(key);
				}
				else {
					cache.put(key, element);
				}
			}
		}
		else {
            try {
                ((WritableDatabaseService)location).saveAdditionalPerDocumentXml(this, key, perUser, element, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
               throw new IOException(e.getMessage());
            }
        }
	}

    public Preferences getPreferences(boolean perUser) throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/**
	 * Hidden keys that are never given displayable definitions by
	 * findDisplayableFieldsForHiddenFields.
	 */
	private static String[] STANDARD_HIDDEN_FIELDS = new String[] {KEY_CACHE_PLUGINDOC_URN, KEY_CACHE_URN, DocumentField.DESCRIPTION_FIELD.getCode(), DocumentField.UNREAD_FIELD.getCode(), DocumentField.NAME_FIELD.getCode(), DocumentField.CREATED_FIELD.getCode()};

	private static boolean isStandardHiddenField(String fieldCode) {
		for (String standardHiddenField : STANDARD_HIDDEN_FIELDS){
			if(standardHiddenField.equals(fieldCode)){
				return true;
			}
		}
		return false;
	}
	
    
	private void findDisplayableFieldsForHiddenFields() {
		// For each hidden key, strips override_, skips standard keys and keys that already have a
		// displayable field, and asks DisplayableFieldsManager for a definition for the rest.
		Set<String> hiddenFields = hiddenFieldValues.keySet();
		for (String hiddenField : hiddenFields) {
			if(isStandardHiddenField(hiddenField)) {
				continue;
			}
			// either get actual field code, or one with 'override_' prefix removed.
			if(hiddenField.startsWith(OVERRIDE_PREFIX)) {
				// So "override_name" becomes "name", which is standard and skipped, while
				// "override_length" is looked up as "length".
				hiddenField = hiddenField.substring(OVERRIDE_PREFIX.length());
			}
			if(isStandardHiddenField(hiddenField)) {
				continue;
			}
			
			// Avoids adding a second definition for a code already listed.
			if(getDisplayableField(hiddenField) != null) {
				continue;
			}
			
			// means not a displayable field. Check if need to create one
			Field displayableField = DisplayableFieldsManager.getDisplayableField(hiddenField);
			// Only codes DisplayableFieldsManager knows get a definition; others stay hidden.
			if(displayableField != null) {
				Logs.temp("Found displayable field for " + hiddenField + " This message should only be appearing if you have assigned added fields values to a document that does not normally define those displayable fields.");
				displayableFields.add(displayableField);
			}
		}
	}

	private Field getDisplayableField(String fieldName) {
		// Linear search by code; returns the first match or null.
		for (Field field : displayableFields) {
			if(field.getCode().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

}
