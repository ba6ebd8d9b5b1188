/*
 * Wraps a PluginDocument with cached metadata and converts it to and from a JDOM "document"
 * element. The cached metadata covers displayable field values, hidden values (summary, URN,
 * creation date, name, unread flag, annotation list), temporary fields and user overrides. An
 * instance is filled either from a live PluginDocument through initFromPluginDocument, which
 * snapshots its fields, size and sequence details, or from XML through fromElement, which restores
 * the maps and rebuilds the cache when the stored version string differs from the current one.
 * When the wrapped document is not held in memory, getInternalDocument recreates it from the
 * original element, which may be loaded by id from the local repository. getExtendedFieldValue
 * resolves a code across all these sources in a fixed order, and annotation and override edits
 * notify registered DocumentListeners.
 */
package com.nordedex.core.documents;

import com.nordedex.core.annotations.AnnotationStorage;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.core.Percentage;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.DocumentAnnotation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.DocumentAnnotations;
import com.nordedex.geneious.publicapi.documents.AnySummaryDocument;
import com.nordedex.geneious.publicapi.documents.CompatibleTreeSetDocument;
import com.nordedex.geneious.publicapi.documents.DefaultDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.JournalArticle;
import com.nordedex.geneious.publicapi.documents.PhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.TreeDocument;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.geneious.publicapi.sequence.structure.MolecularStructure;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.IntegerDisplayedAsBytes;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

// Document to xml
public class AnnotatedDocumentImplementation implements AnnotatedDocument {
    /**
     * Code answered by getExtendedFieldValue from the in-memory similarityScore field rather than
     * from any stored map.
     */
    public static final String KEY_SIMILARITY_SCORE = "similarity_score";

    public static final String KEY_SUMMARY = "summarykey";
    /**
     * Hidden key for the read flag; getUnread treats a missing value as false, so new documents
     * read as already read until the flag is set.
     */
    private static final String KEY_UNREAD = "unread";

    /**
     * Hidden key whose value is the live List of annotations, so annotations are serialized along
     * with the other hidden fields.
     */
    private static final String KEY_ANNOTATIONS = "annotations";
    private static final String KEY_HIDDEN_FIELDS = "hiddenFields";

    /**
     * Keys of values cached from the wrapped document by initFromPluginDocument, so the summary,
     * URN, creation date and name can be answered without loading the document.
     */
    private static final String KEY_CACHE_SUMMARY = "cache_summary_selected";
    private static final String KEY_CACHE_CREATED = "cache_created";
    private static final String KEY_CACHE_DOCNAME = "cache_name";
    private static final String KEY_CACHE_URN = "cache_urn";
    /**
     * Keys of the extra displayable fields that initFromPluginDocument adds for non-summary
     * documents and for sequences.
     */
    private static final String KEY_SEQUENCE_LENGTH = "sequence_length";
    private static final String KEY_DOCUMENT_SIZE = "document_size";
    private static final String KEY_SEQUENCE_RESIDUES = "sequence_residues";
    private static final String KEY_DESCRIPTION = "description";
    /**
     * Prefixed to a field code to store a user-set value in hiddenFieldValues that wins over the
     * cached one; for example the name override lives under "override_" + KEY_CACHE_DOCNAME.
     */
    private static final String OVERRIDE_PREFIX = "override_";

    public static final String TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID = "originalDocumentRepositoryID";

    
    /**
     * Live wrapped document; stays null when the instance was built from XML, and then
     * getInternalDocument makes a fresh instance on every call without storing it here.
     */
    private PluginDocument document = null;
    // If document is null then we can get the xml representation to create the document, to get extended fields
    // documentClass is used to figure out what type of document is needed
    private Class documentClass;

    /**
     * String field values longer than this are cut to their first 500 characters before storage;
     * for example an 800-character description keeps only characters 0 to 499.
     */
    private static final int MAXIMUM_DISPLAYABLE_FIELD_SIZE = 500;


    /**
     * Both maps are keyed by "definitionCode.fieldCode" and are cleared and refilled by each
     * getAnnotationFields call, so getAnnotationDefinitionField, getAnnotationDefinition and
     * updateAnnotationField only see annotations present at the last such call.
     */
    private HashMap annotationDefintionFields = new HashMap();
    private HashMap annotationDefinitions = new HashMap();

    /**
     * Takes the class from alternateClass, or from the element's "class" attribute when that is
     * null, and passes the name through DocumentSerializer.getNewName. It then requires a
     * PluginDocument type with a public no-argument constructor before building through the
     * private constructor, which runs fromElement. A missing constructor makes getConstructor
     * throw, and the empty catch falls through to the RuntimeException below.
     */
    public static AnnotatedDocumentImplementation createDocument(Element element, String alternateClass) throws ClassNotFoundException {
        String classStr = alternateClass;
        if (classStr == null) {
            classStr = element.getAttributeValue( "class" );
        }
        classStr = DocumentSerializer.getNewName(classStr);
        Class c = DocumentSerializer.getClassFromName( classStr );
        Logs.logFineSilently("class ="+c.getName() );
        //check that the class is a document
        if (!PluginDocument.class.isAssignableFrom( c ) ) {
            throw new RuntimeException( "class "+classStr + " must be a PluginDocument" );
        }
        //check that the class has a public empty constructor
        try {
            if (c.getConstructor() != null) {
                return new AnnotatedDocumentImplementation(c, element);
            }
        } catch (NoSuchMethodException nsme) {
        }
        throw new RuntimeException( "Class "+classStr + " must have a public empty constructor" );

    }
    
    /**
     * Registers the Unread and Annotations hidden field definitions. Every other constructor calls
     * this first, so these definitions are in hiddenFields before fromElement reads hidden values
     * or toElement writes them.
     */
    private AnnotatedDocumentImplementation() {
    	addHiddenField( new Field("Unread", "The document has never been read",KEY_UNREAD, Boolean.class, false));

    	//used simply to cause extended document fields to include annotation fields, formatted nicely
        addHiddenField(new Field("Annotations", "The document's annotations",KEY_ANNOTATIONS, Annotation.class, 0, Integer.MAX_VALUE));
    }

    /**
     * documentClass is set before fromElement so it has a value for error messages; fromElement
     * replaces it whenever the element carries a class attribute.
     */
    private AnnotatedDocumentImplementation( Class c, Element element ) {
        this();
        this.documentClass = c;
        fromElement( element );


    }

    public AnnotatedDocumentImplementation(PluginDocument document) {
        this();
        initFromPluginDocument( document );
    }

    /**
     * Validates the document, stores it and snapshots everything needed to show it without
     * reloading. Called by the public constructor and again by fromElement after a version change,
     * where it replaces the field lists and overwrites the cached hidden values.
     */
    private void initFromPluginDocument(PluginDocument document) {
        if (document == null)
            throw new RuntimeException("document can not be null");
        documentClass = document.getClass();
        // Only package-qualified names are accepted; a class in the default package has no dot and
        // is rejected.
        String className = document.getClass().getName();
        if(className.indexOf(".") < 0) {
            throw new RuntimeException("Class "+className+
                    " is not a valid document class name. It should be a fully qualified name, " +
                    "for example com.nordedex.SomeDocumentClass");
        }
        // The instance built here is discarded; the call only proves the class can be built with
        // no arguments, which getInternalDocument later relies on.
        try {
            documentClass.newInstance();
        } catch (IllegalAccessException illeg)  {
            throw new RuntimeException( "Class "+className + " must have a public empty constructor" );
        } catch (InstantiationException inst) {
            throw new RuntimeException( "Class "+className + " must have a public empty constructor" );
        }

        this.document = document;
        // Keeps the serialized element so getInternalDocument can rebuild the document; the
        // reported size is the character length of its string form, not a byte count.
        originalDocument = document.toElement();
        int documentSize = Utils.elementToString(originalDocument).length();


        // Fresh lists are assigned so a rebuild after a version change does not keep field
        // definitions from the stored XML.
        this.displayableFields = new ArrayList();
        temporaryFields = new ArrayList();
        List displayableFields = document.getDisplayableFields();
        if(displayableFields != null) {
            // Temporary fields are kept apart and get no stored value; getExtendedFieldValue asks
            // the live document for them instead.
            for(DocumentField field : (List<DocumentField>)displayableFields) {
                (field.isTemporary() ? temporaryFields : this.displayableFields).add(new Field(field));
            }
        }

        // Only non-temporary fields are copied into fieldValues, each truncated to
        // MAXIMUM_DISPLAYABLE_FIELD_SIZE characters when it is a String.
        for (Field field : (List<Field>)this.displayableFields) {
            String code = field.getCode();
            Object value = document.getFieldValue(code);
            if (value instanceof String) {
                String stringValue = (String)value;
                if (stringValue.length() > MAXIMUM_DISPLAYABLE_FIELD_SIZE) {
                    value = stringValue.substring(0, MAXIMUM_DISPLAYABLE_FIELD_SIZE);
                }
            }
            setFieldValue( code, value );
        }

        // Summary documents get no Size column; every other document gets one, holding the element
        // length measured above.
        if (!(document instanceof AnySummaryDocument)) {
            DocumentField f = DocumentField.createCustomField("Size", "Size of the document", KEY_DOCUMENT_SIZE, IntegerDisplayedAsBytes.class);
            this.displayableFields.add(new Field(f));
            setFieldValue(KEY_DOCUMENT_SIZE, new IntegerDisplayedAsBytes(documentSize));
        }
        
        // Sequences get three extra fields read from the full sequence string. A 1200-residue
        // sequence stores length 1200, while the residues value is cut by setFieldValue to its
        // first 500 characters.
        if (document instanceof Sequence) {
            DocumentField f = DocumentField.createIntegerField("Sequence Length", "Residue length of the sequence", KEY_SEQUENCE_LENGTH);
            this.displayableFields.add(new Field(f));
            Sequence sd = (Sequence)document;
            setFieldValue( KEY_SEQUENCE_LENGTH, sd.getSequenceString().length() );

            f = DocumentField.createStringField("Sequence Residues", "Sequence Residues", KEY_SEQUENCE_RESIDUES);
            this.displayableFields.add(new Field(f));
            setFieldValue(KEY_SEQUENCE_RESIDUES, sd.getSequenceString());

            f = DocumentField.createStringField("Description", "A description of the sequence", KEY_DESCRIPTION, true, true);
            this.displayableFields.add(new Field(f));
            setFieldValue(KEY_DESCRIPTION, sd.getDescription());
        }

        // the following fields are cached items that could be derived
        // from a PluginDocument when required
        setHiddenFieldValue(KEY_CACHE_SUMMARY, document.getSummary());
        URN urn = document.getURN();
        // A document without a URN gets a generated local one, so getURN is non-null after
        // initialization; fromElement treats a null URN as an error.
        setHiddenFieldValue(KEY_CACHE_URN, urn == null ? LocalURN.generateUniqueLocalURN() : urn);
        
        setHiddenFieldValue(KEY_CACHE_CREATED, document.creationDate() );
        setHiddenFieldValue(KEY_CACHE_DOCNAME, document.getName());

    }

	/**
	 * Replaces the cached URN with a newly generated local URN without firing a change event.
	 */
	public void setToUniqueURN() {
        setHiddenFieldValue(KEY_CACHE_URN, LocalURN.generateUniqueLocalURN());		
	}

    public void setURN( URN urn ) {
        setHiddenFieldValue(KEY_CACHE_URN, urn);
    }

    public Date creationDate() {
        return getCreated();
    }

    /**
     * Always throws, appending the document class name; documentClass must be non-null when this
     * runs.
     */
    private void documentError(String error) throws RuntimeException {
        throw new RuntimeException( error + " for "+ documentClass.getName());
    }


    /**
     * Static list filled once by the static block and returned as-is by
     * getCommonDisplayableFields, so every caller shares the same list object.
     */
    private static List commonDisplayableFields = new ArrayList();

    /**
     * Fallback icons for getIcon, loaded once in the static block; any that did not load stay
     * null.
     */
    static private javax.swing.Icon nucleotideIcon;
    static private javax.swing.Icon aminoAcidIcon;
    static private javax.swing.Icon publicationIcon;
    static private javax.swing.Icon documentIcon;
    static private javax.swing.Icon phylogenyIcon;
    static private javax.swing.Icon treeIcon;
    static private javax.swing.Icon taxonomyIcon;
    static private javax.swing.Icon sequenceAlignmentIcon;
    static private javax.swing.Icon threedeeIcon;

    static public List getCommonDisplayableFields() {
        return commonDisplayableFields;
    }

    /**
     * gets fields not including annotation fields
     */
    public List getDocumentDisplayableFields() {
        return displayableFields;
    }

    /**
     * gets fields including original document fields, temporary fields and annotation fields
     */
    public List getExtendedDisplayableFields() {
        // Order is document fields, then temporary fields, then annotation fields. Calling
        // getAnnotationFields here also refreshes the annotation lookup maps used by
        // updateAnnotationField.
        List fields = new ArrayList();
        fields.addAll( displayableFields );
        fields.addAll(temporaryFields);
        fields.addAll( getAnnotationFields() );
        return fields;
    }

    /**
     * Builds one display field per field of each annotation and records its composite code in the
     * two lookup maps. Null entries and annotations without a definition are skipped.
     */
    public List getAnnotationFields() {
        annotationDefinitions.clear();
        annotationDefintionFields.clear();
        List annotationFields = new ArrayList();
        Annotation [] annotations = getAnnotations();
        if (annotations != null) {
            for (Annotation annotation : annotations) {
                if (annotation == null) {
                    System.out.println("");
                    continue;
                }
                DocumentDefinition annotationDefinition = annotation.getDocumentDefinition();
                if (annotationDefinition != null) {
                    String code = annotationDefinition.getCode();
                    String annotationName = annotationDefinition.getName();
                    List displayableFields = annotation.getDisplayableFields();
                    // if only one field then use the annotation name
                    // else if multiple fields use the field name
                    boolean fieldNameAvailable = (displayableFields.size()>1);
                    for (Iterator it=displayableFields.iterator(); it.hasNext(); ) {
                        Field field = (Field)it.next();
                        String name = annotationName+": "+field.getName();
                        if (!fieldNameAvailable) name = annotationName;
                        // The composite code is what getExtendedFieldValue and
                        // updateAnnotationField receive; getAnnotationValue splits the lookup the
                        // same way.
                        String fieldCode = code+"."+field.getCode();
                        annotationDefintionFields.put(fieldCode, field);
                        annotationDefinitions.put(fieldCode, annotationDefinition);
                        // A copy carrying the display name and composite code, plus the original's
                        // type, visibility, enumeration and constraints, so edits are checked
                        // against the same rules.
                        Field f = new Field(name, field.getDescription(), fieldCode, field.getType(), field.isVisibleByDefault());
                        f.setEnumeratedType(field.isEnumeratedType(), field.getValueSet());
                        f.setConstraints(field.getConstraints());
                        annotationFields.add(f);
                    }
                }
            }
        }
        return annotationFields;
    }

    public Field getAnnotationDefinitionField(String code) {
        return (Field)annotationDefintionFields.get(code);
    }

    public DocumentDefinition getAnnotationDefinition(String code) {
        return (DocumentDefinition)annotationDefinitions.get(code);
    }

    /**
     * Linear scan over every annotation and field, returning the value of the first composite-code
     * match, or null when nothing matches or there are no annotations.
     */
    private Object getAnnotationValue( String code) {
        Annotation [] annotations = getAnnotations();
        if (annotations != null) {

            for (Annotation annotation : annotations) {
                DocumentDefinition annotationDefinition = annotation.getDocumentDefinition();
                if (annotationDefinition != null) {
                    String aCode = annotationDefinition.getCode();
                    List displayableFields = annotation.getDisplayableFields();
                    for (Iterator it=displayableFields.iterator(); it.hasNext(); ) {
                        Field field = (Field)it.next();
                        if (code.equals( aCode + "."+field.getCode()) ) {
                            return annotation.getFieldValue(field.getCode());
                        }
                    }
                }
            }
        }
        return null;
    }





    /**
     * Uses the given document when supplied; otherwise it rebuilds one through getInternalDocument
     * and returns a fixed message string when that fails.
     */
    private String toHTMLFragment(PluginDocument document) {
        if (document == null) {
            // need to load the document to create the HTML
            document = getInternalDocument();
            if (document == null) {
                return "Failed to load document from disk";
            }
        }
        return document.toHTML();
    }

    public Class getInternalDocumentClass() {
        return documentClass;
    }

    /**
     * Returns the held document, or builds a new instance from the original element on each call.
     * Reflection failures print a stack trace and give null, as does a missing original element.
     */
    public PluginDocument getInternalDocument() {
        // if document already exists then return it
        if (document != null) return document;
        Element e = getOriginalDocument();
        if (e != null) {
            try {
                PluginDocument d = (PluginDocument)documentClass.newInstance();
                d.fromElement( e );
                return d;
            } catch (InstantiationException e2) {
                e2.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }
    private void addHiddenField(Field field) {
        hiddenFields.add( field );
    }

    /**
     * An icon registered with DocumentTypeManager wins. Otherwise the type is tested against
     * interfaces in a fixed order, and a class matching several takes the first. A non-nucleotide
     * Sequence gets the amino acid icon, and an unmatched type gets documentIcon, which may be
     * null if static loading failed.
     */
    public Icon getIcon() {
        Class<?> type = getInternalDocumentClass();
        assert(type!=null);
        Icons icon = DocumentTypeManager.getIcon( type );
        if (icon != null) {
            return icon.getOriginalIcon();
        } else {
            if (PhylogenyDocument.class.isAssignableFrom( type )) return phylogenyIcon;
            else if (MolecularStructure.class.isAssignableFrom( type )) return threedeeIcon;
            else if (Sequence.class.isAssignableFrom( type )) {
                if (NucleotideSequence.class.isAssignableFrom( type )) { 
                    return nucleotideIcon;
                } else {
                    return aminoAcidIcon;
                }
            }
            else if (JournalArticle.class.isAssignableFrom( type )) return publicationIcon;
            else if (TaxonomyDocument.class.isAssignableFrom( type )) return taxonomyIcon;
            else if (SequenceAlignment.class.isAssignableFrom( type )) return sequenceAlignmentIcon;
            else if (TreeDocument.class.isAssignableFrom( type ) 
                    || CompatibleTreeSetDocument.class.isAssignableFrom( type )) {
                return treeIcon;
            }
        }
        return documentIcon;
    }

    public String getURNAsText() {
        URN urn = getURN();
        assert(urn!=null);
        return urn.toString();
    }

    /**
     * Definitions of hidden fields; toElement and fromElement pass them to DocumentSerializer
     * alongside hiddenFieldValues.
     */
    private List hiddenFields = new ArrayList();

    private List displayableFields = new ArrayList();
    private List temporaryFields = new ArrayList();
    /**
     * repositoryID is written to XML only when toElement is asked to include it.
     * originalDocumentRepositoryID is always written and drives lazy loading of the original
     * element.
     */
    private String repositoryID;
    private String originalDocumentRepositoryID;

    public String getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID( String id ) {
        Logs.logFineSilently("set repository ID ="+id);
        this.repositoryID = id;
    }

    /**
     * A user override of the creation date takes precedence over the date cached from the
     * document.
     */
    public Date getCreated() {
        Date d= (Date)getHiddenFieldValue( OVERRIDE_PREFIX + KEY_CACHE_CREATED);
        if (d == null) {
            d = (Date)getHiddenFieldValue( KEY_CACHE_CREATED);
        }
        return d;
    }
    public URN getURN() {
        return (URN)getHiddenFieldValue( KEY_CACHE_URN );
    }


    /**
     * The override is stored under OVERRIDE_PREFIX + KEY_SUMMARY while the cached summary uses
     * KEY_CACHE_SUMMARY, so the two keys differ in more than the prefix.
     */
    public String getSummary() {
        String s = (String)getHiddenFieldValue(OVERRIDE_PREFIX+KEY_SUMMARY);
        if (s != null) return s;
        return (String)getHiddenFieldValue( KEY_CACHE_SUMMARY );
    }

    public boolean getUnread() {
    	Boolean unread = (Boolean)(getHiddenFieldValue( KEY_UNREAD ));
    	if(unread != null && unread.booleanValue()) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns false and fires nothing when the flag already has the requested value; otherwise it
     * stores the flag and notifies listeners.
     */
    public boolean setUnread( boolean b ) {
    	if (getUnread() == b) return false;
    	setHiddenFieldValue(KEY_UNREAD, b, true);
    	return true;
    }
    
    /**
     * Resolves a code in this order: creation date, name and similarity score as special cases,
     * then temporary values, live temporary fields, overrides, annotation values and plain field
     * values. A source holding null falls through to the next one, so a null override cannot hide
     * a cached value.
     */
    public Object getExtendedFieldValue( String code ) {
        if (code.equals( KEY_CACHE_CREATED )) return getCreated(); // always display created date
        if (code.equals(KEY_CACHE_DOCNAME)) return getName();
        if (code.equals(KEY_SIMILARITY_SCORE)) return similarityScore;
        Object value = null;
        // temporary fields take precedence
        value = temporaryFieldValues.get(code);
        if(value != null) {
            return value;
        }
        // Temporary fields without a stored value are read live from the wrapped document, and
        // only while one is held in memory.
        if(document != null) {
            for(Field field : (List<Field>)temporaryFields) {
                if(field.getCode().equals(code)) {
                    return document.getFieldValue(code);
                }
            }
        }
        value = getHiddenFieldValue( OVERRIDE_PREFIX + code );
        if(value != null) {
            return value;
        }
        value = getAnnotationValue( code );
        if (value != null) return value;
        return fieldValues.get( code );
    }
    private Object getHiddenFieldValue(String code) {
        return hiddenFieldValues.get( code );
    }

    /**
     * Set by callers per search result; toElement does not write it, so it is lost on save and
     * clone.
     */
    private Percentage similarityScore;// not persisted
    public void setSimilarityScore( Percentage score ) {
        similarityScore = score;
    }

    /**
     * An empty fragment is returned unchanged. A fragment longer than six characters whose
     * lowercased first six characters are "<html>" is also returned unchanged. Anything else is
     * wrapped with the shared HTML head inside a body element.
     */
    public String toHTML(PluginDocument pluginDocument) {
        String fragment = toHTMLFragment(pluginDocument);
        if (fragment.length() == 0) return fragment;
        if (fragment.length()>6) {
            String str=fragment.substring(0, 6).toLowerCase();
            if (str.matches("\\r?\\n?<html>")) return fragment;
        }
        StringBuilder sb = new StringBuilder("<html>");
        sb.append(AnnotatedDocument.Utilities.getHTMLHead());
        sb.append("<body>");
        sb.append(fragment);
        sb.append("</body></html>");
        return sb.toString();
    }



    /**
     * Stores into fieldValues after the same 500-character cut used at initialization; no change
     * event is fired.
     */
    public void setFieldValue( String code, Object value ) {
        if (value instanceof String) {
            String stringValue = (String)value;
            if (stringValue.length() > MAXIMUM_DISPLAYABLE_FIELD_SIZE) {
                value = stringValue.substring(0, MAXIMUM_DISPLAYABLE_FIELD_SIZE);
            }
        }
        fieldValues.put( code, value );
    }
    /**
     * Any key may be stored, not only codes defined in hiddenFields; listeners are told only when
     * fireEvent is true.
     */
    public void setHiddenFieldValue( String code, Object value, boolean fireEvent ) {
       hiddenFieldValues.put( code, value);
       if (fireEvent) fireDocumentChanged(true);     	
    }
    
    public void setHiddenFieldValue( String code, Object value ) {
    	setHiddenFieldValue( code, value, false );
    }
    
    private void removeHiddenField( String code ) {
        hiddenFieldValues.remove( code );
    }

    /**
     * Serializes through DocumentSerializer.convertToXML and pretty-prints the result, mainly for
     * logging and debugging.
     */
    public String toString() {
        Element e = DocumentSerializer.convertToXML(this);
        Document d = new Document(e);
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getPrettyFormat());
        return outputter.outputString(d);
    }
    /**
     * Collects the string form of every non-null extended field value, then the summary, which is
     * appended even when it is null.
     */
    public final void getFilterStrings( List filterStrings ) {
        for ( Iterator it = getExtendedDisplayableFields().iterator(); it.hasNext(); ) {
            Field f = (Field)it.next();
            Object o = getExtendedFieldValue(f.getCode());
            if (o == null) continue;
            filterStrings.add(o.toString());
        }
        filterStrings.add(this.getSummary());
    }

    /**
     * Creates and stores the annotation list on first use. When an annotation with the same
     * definition code exists, it returns false if replace is false; if replace is true, it removes
     * every such annotation (one event each) and then appends the new one at the end.
     */
    public boolean annotate( Annotation annotation, boolean replace ) {
        List annotations = getAnnotationsList();
        if (annotations == null) {
            annotations = new ArrayList();
            hiddenFieldValues.put(KEY_ANNOTATIONS, annotations);
        }

        boolean found = hasAnnotation(annotation.getDocumentDefinition().getCode() );
        if (replace == false && found) return false;
        if (found) removeAnnotationByCode(annotation.getDocumentDefinition().getCode() );
        annotations.add( annotation );
        fireDocumentChanged(true);
        return true;
    }

    
    /**
     * Matches are gathered first and removed in a second loop, so the list is not changed while
     * its iterator is in use.
     */
    private void removeAnnotationByCode( String code ) {
        List toBeRemoved = new ArrayList();
        for ( Iterator it = getAnnotationsList().iterator(); it.hasNext(); ) {
            Annotation a = (Annotation)it.next();
            if ( a.getDocumentDefinition().getCode().equals( code ) ) {
               toBeRemoved.add( a );
            }
        }
        for ( Iterator it = toBeRemoved.iterator(); it.hasNext(); ) {
            Annotation a = (Annotation)it.next();
            removeAnnotation( a );
        }
    }

    /**
     * Removal uses List.remove, matching by equals; listeners are notified even when nothing was
     * removed.
     */
    public boolean removeAnnotation( Annotation toBeRemoved ) {
        List annotations = getAnnotationsList();
        if (annotations == null) return false;
        boolean removed = annotations.remove( toBeRemoved );
        fireDocumentChanged(true);
        return removed;
    }

    /**
     * Replaces the first element equal to original at the same index, so annotation order is kept.
     */
    public boolean updateAnnotation( Annotation original, Annotation modified ) {
        List annotations = getAnnotationsList();
        if (annotations == null) return false;
        int index = annotations.indexOf( original );
        if (index == -1) return false;
        annotations.set( index, modified );
        fireDocumentChanged(true);
        return true;
    }

    public boolean hasAnnotation( String code ) {
        List annotations = getAnnotationsList();
        if (annotations == null) return false;
        for (Iterator it=annotations.iterator(); it.hasNext(); ) {
            Annotation annotation = (Annotation)it.next();
            if ( code.equals( annotation.getDocumentDefinition().getCode()) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored list itself, not a copy; changes through it alter the document without
     * firing events.
     */
    public List getAnnotationsList() {
        return (List)hiddenFieldValues.get(KEY_ANNOTATIONS);
    }


    /**
     * code is a composite code from getAnnotationFields, which must have run since the annotation
     * appeared. A non-null value must pass the field constraints, and null clears the field. Only
     * the first annotation with the matching definition is edited, and it is dropped once it has
     * no values left. Returns false when no annotation matches.
     */
    public boolean updateAnnotationField(String code, Object value) {
        Field field = getAnnotationDefinitionField(code);
        if ( value != null && !field.conformsToConstraints( value )) {
            return false;
        }
        DocumentDefinition dd = getAnnotationDefinition(code);
        String docCode = dd.getCode();
        Annotation [] annotations = getAnnotations();
        if (annotations != null) {
            for (Annotation annotation : annotations) {
                if (annotation.getDocumentDefinition().getCode().equals( docCode ) ){
                    String fieldCode = field.getCode();
                    Map fieldValues = annotation.getFieldValues();
                    fieldValues.remove( fieldCode );
                    if (value != null) {
                        fieldValues.put(fieldCode, value);
                    }
                    //remove the annotation if the annotation doesn't contain any values
                    if (annotation.getFieldValues().size()<=0) {
                        List annotations2 = (List)hiddenFieldValues.get(KEY_ANNOTATIONS);
                        annotations2.remove(annotation);
                    }
                    fireDocumentChanged(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Snapshot array of the annotation list, or null when no annotation was ever added.
     */
    public Annotation [] getAnnotations() {
        List annotations = getAnnotationsList();
        if (annotations == null) return null;
        return (Annotation[])annotations.toArray(new Annotation[0]);
    }

    /**
     * A null value removes the override so the cached value shows again; always fires a change and
     * returns true.
     */
    public boolean updateOverrideField(Field field, Object value) {
        String code = field.getCode();
        String overrideCode = OVERRIDE_PREFIX + code;
        if (value == null) {
            removeHiddenField( overrideCode );
        } else {
            setHiddenFieldValue(overrideCode, value);
        }
        fireDocumentChanged(true);
        return true;
    }


    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }
    
    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Iterates over a copy so a listener can add or remove listeners during notification without
     * disturbing the loop.
     */
    private void fireDocumentChanged(boolean allDocumentChangesComplete) {
        Vector listenersCopy = new Vector(listeners);
        for(Iterator i = listenersCopy.iterator(); i.hasNext();) {
            DocumentListener listener = (DocumentListener)i.next();
            listener.documentChanged(this, allDocumentChangesComplete);
        }
    }

    public void fireAllDocumentChangesComplete(boolean undoable) {
        Vector listenersCopy = new Vector(listeners);
        for(Iterator i = listenersCopy.iterator(); i.hasNext();) {
            DocumentListener listener = (DocumentListener)i.next();
            listener.allDocumentChangesComplete(this, undoable);
        }
    }

    private Vector listeners = new Vector();

    /**
     * fieldValues holds displayable values, hiddenFieldValues holds cached, override and
     * annotation data, and temporaryFieldValues holds values set through setTemporaryField, which
     * are not written to XML.
     */
    private Map fieldValues = new HashMap();
    private Map hiddenFieldValues = new HashMap();
    private Map temporaryFieldValues = new HashMap();
    /**
     * Combined with Program.getVersion in documentVersion; a change in either makes fromElement
     * flag stored documents and rebuild their cache.
     */
    private static String documentVersion = "5";
    private boolean versionChanged;


    /**
     * Set only by initFromPluginDocument; when null, getOriginalDocument fetches the element from
     * the repository on every call.
     */
    private Element originalDocument;



    static {
        // Creation Date and Name are answered by getExtendedFieldValue through getCreated and
        // getName rather than from fieldValues.
        commonDisplayableFields.add( new Field("Creation Date", "The date this document was originally created", KEY_CACHE_CREATED, Date.class, true, true));
        commonDisplayableFields.add( new Field( "Name", "document name", KEY_CACHE_DOCNAME, String.class, false, true ));
        // An exception from any load stops the remaining loads, leaving those icons null; getIcon
        // may then return null.
        try {
            nucleotideIcon = GuiUtils.getIcon( "nucleotide.png" ).getOriginalIcon();
            aminoAcidIcon = GuiUtils.getIcon( "peptide.png" ).getOriginalIcon();
            publicationIcon = GuiUtils.getIcon( "publication.png" ).getOriginalIcon();
            documentIcon = GuiUtils.getIcon( "document.png" ).getOriginalIcon();
            taxonomyIcon = GuiUtils.getIcon( "tree.png" ).getOriginalIcon();
            sequenceAlignmentIcon = GuiUtils.getIcon( "pairwiseAlignment.png" ).getOriginalIcon();
            phylogenyIcon = GuiUtils.getIcon( "phylogenyDocument.png" ).getOriginalIcon();
            treeIcon = GuiUtils.getIcon( "tree.png" ).getOriginalIcon();
            threedeeIcon = GuiUtils.getIcon( "3dstructure.png" ).getOriginalIcon();
        } catch (Exception ex) {
        }


    }
    
    /**
     * Appends the definition without checking for duplicates, so repeating a code adds another
     * definition while the value is replaced.
     */
    public void setTemporaryField(Field field, Object value) {
        temporaryFields.add(field);
        temporaryFieldValues.put(field.getCode(), value);
    }

    public void addOriginalDocumentTag(Element result, String docRepositoryID) {
        result.setAttribute( TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID, docRepositoryID);
    }

    private String documentVersion() {
        return Program.getVersion() + "-"+documentVersion;
    }


    /**
     * Writes the class and version attributes, the optional repository ids, then hidden values,
     * plain values and displayable field definitions. Temporary fields, listeners, the similarity
     * score and the deletion count are not written.
     */
    public final Element toElement(boolean includeRepositoryID) {
        Element result = new Element ("document");
        if (documentClass != null) {
            result.setAttribute("class", (documentClass.getName()));
            result.setAttribute("version", documentVersion());
        } else {
            assert( false ) : "old-style document not supported";
            
            result.setAttribute("class", (this.getClass().getName()));
        }
        String id = getRepositoryID();
        // clone passes true so the copy keeps its repository ID; callers that pass false omit it.
        if (id != null && includeRepositoryID) {
            result.setAttribute("repositoryID", id);
        }
        String originalID = getOriginalDocumentRepositoryID();
        if (originalID != null) {
            addOriginalDocumentTag(result, originalID);
        }
        //hidden fields
        Element e = DocumentSerializer.fieldValuesToElement( KEY_HIDDEN_FIELDS, hiddenFields, hiddenFieldValues );
        if (e != null) {
            result.addContent(e);
        }
        //fields
        e = DocumentSerializer.fieldValuesToElement( "fields", null, fieldValues );
        if (e != null) {
            result.addContent(e);
        }
        e = DocumentSerializer.fieldDefinitionsToElement( "displayableFields", displayableFields );
        if (e != null) {
            result.addContent(e);
        }
        Logs.logFineSilently("created document ="+result);
        return result;
    }

    public boolean hasVersionChanged() {
        return versionChanged;
    }

    /**
     * Restores class, version flag, ids, hidden values, plain values and field definitions, then
     * requires a URN and a summary. If the class name is not found, the stack trace is printed and
     * the previous documentClass is kept.
     */
    public final void fromElement( Element element) {
        String classStr = element.getAttributeValue( "class" );
        classStr = DocumentSerializer.getNewName(classStr);
        try {
            if (classStr != null) {
                this.documentClass = DocumentSerializer.getClassFromName(classStr);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // if version is not current then need to rebuild cached items
        String value = element.getAttributeValue("version");
        // A missing version attribute also counts as changed, so elements without one always
        // trigger a rebuild below.
        versionChanged = (value == null || !value.equals(documentVersion()));
        setRepositoryID( element.getAttributeValue("repositoryID") );
        setOriginalDocumentRepositoryID(element.getAttributeValue(TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID));
        // hidden fields
        Element hiddenFieldsElement = element.getChild( KEY_HIDDEN_FIELDS );
        if (hiddenFieldsElement != null) {
            DocumentSerializer.fieldsFromElement( hiddenFieldsElement, hiddenFields, hiddenFieldValues);
        }

        // more fields
        Element fieldsEl = element.getChild( "fields" );
        if (fieldsEl != null) {
            DocumentSerializer.fieldsFromElement( fieldsEl, null, fieldValues );
        }
        Element el = element.getChild( "displayableFields" );
        if (el != null) {
            displayableFields = DocumentSerializer.fieldDefinitionsFromElement( el );
        }
        // document is null after createDocument or clone, so this copy only happens when
        // fromElement runs on an instance already wrapping a DefaultDocument.
        if (document instanceof DefaultDocument) {
        	//copy the loaded field values into the default document
        	DefaultDocument tempDoc = (DefaultDocument)document;
        	Set<String> keySet = fieldValues.keySet();
        	for (String key : keySet) {
        		tempDoc.setFieldValue(key, fieldValues.get(key));
			}
        }

        if (getURN() == null) {
            documentError( "after loading document, cached URN is null" );
        }
        String tempSummary = getSummary();
        if (tempSummary == null) {
            Logs.logWarning("null summary for document ="+ Logs.xmlToString(element));
            documentError( "document summary cannot be null");
        }

        // if the version changed then rebuild the cached items, keeping the URN
        if (versionChanged) {
            URN urn = getURN();
            initFromPluginDocument(getInternalDocument());
            setURN( urn );
        }

    }
    /**
     * Without a cached element, the element is loaded by id from the default local repository on
     * each call and not stored; loads over 1000 ms are logged.
     */
    public final Element getOriginalDocument() {
        if (originalDocument != null) {
            return originalDocument;
        }
        // the default is lazy loading
        String id = getOriginalDocumentRepositoryID();
        if (id != null) {
            long start = System.currentTimeMillis();
            Element e = LocalRepository.getDefaultRepository().getDocumentElement(id);
            long diff = System.currentTimeMillis() - start;
            if (diff > 1000) {  
                Logs.logInfo("Took "+diff+" milliseconds to load original document for "+id);
            }
            return e;
        }
        return null;
    }



    public String getOriginalDocumentRepositoryID() {
        return originalDocumentRepositoryID;
    }

    /**
     * Round-trips through XML with the repository ID included. The copy shares no listeners and
     * has no temporary fields, similarity score or live document, and it keeps the
     * original-document id rather than the cached element.
     */
    public AnnotatedDocumentImplementation clone() {
        Element e = toElement(true);
        AnnotatedDocumentImplementation d = new AnnotatedDocumentImplementation();
        d.fromElement(e);
        return d;
    }


    public void setOriginalDocumentRepositoryID( String newID ) {
        originalDocumentRepositoryID = newID;
    }
   
	public PluginDocument getDocument() {
		return getInternalDocument();
	}

	/**
	 * Tries the name override, then the cached name, then the element of a non-local URN; a local
	 * document with no cached name gives null.
	 */
	public String getName() {
	    String name = (String)getHiddenFieldValue(OVERRIDE_PREFIX + KEY_CACHE_DOCNAME);
        if(name != null) {
            return name;
        }
	    name = (String)getHiddenFieldValue(KEY_CACHE_DOCNAME);
        if(name != null) {
            return name;
        }
        URN urn = getURN();
        if(!LocalURN.isLocal(urn)) {
            return urn.element;
        }
        return null; // Name should always be set for local documents
	}
	
	//how many times this document has been marked for deletion
	private int isMarkedForDeletion;

    public boolean isMarkedForDeletion() {
        if (isMarkedForDeletion > 0) return true;
        return false;
    }

    /**
     * Notifies listeners with allDocumentChangesComplete false, so they see an intermediate
     * change.
     */
    public void setMarkedForDeletion( boolean markForDeletion ) {
        if (markForDeletion) {
            isMarkedForDeletion ++;
        } else {
            isMarkedForDeletion --;
        }
        fireDocumentChanged(false);
    }
    

	/**
	 * Converts each stored Field to its public DocumentField form, leaving out fields whose
	 * conversion gives null.
	 */
	public List getDisplayableFields() {
	    List result = new ArrayList(displayableFields.size());
	    for(Field field : (List<Field>)displayableFields) {
	        DocumentField documentField = field.asDocumentField();
	        if(documentField != null) {
	            result.add(documentField);
	        }
	    }
		return result;
	}
	
	public Object getFieldValue(String code) {
		return getExtendedFieldValue(code);
	}
	
	/**
	 * Returns a view over the annotation list as it stood when the view was made. Each edit
	 * through the view fires allDocumentChangesComplete and re-reads the list, so the view also
	 * sees a list created by its first add.
	 */
	public DocumentAnnotations getDocumentAnnotations() {
		return new DocumentAnnotations() {
			private List an = getAnnotationsList();
			
			public int size() {
				if (an == null) {
					return 0;
				}
				return an.size();
			}
			
			// Out-of-range indexes give null; in range, the returned object reads through to the
			// stored annotation, so later edits to it show up.
			public DocumentAnnotation get(int i) {
				if(0 <= i && i < size()) {
					return new DocumentAnnotation() {
						public Annotation annotation = (Annotation)an.get(i);
						
						public String getName() {
							return annotation.getDocumentDefinition().getName();
						}
						
						public String getCode() {
                            return annotation.getDocumentDefinition().getCode();
						}
						
						public List getFields() {
							List l = annotation.getDisplayableFields();
							List s = new ArrayList(l.size());
							for (Iterator iter = l.iterator(); iter.hasNext();) {
								Field field = (Field) iter.next();
                                s.add(field.asDocumentField());
							}
							return s;
						}
						
						public Object getValue(String fieldCode) {
							return annotation.getFieldValue(fieldCode);
						}
					};
				}
				return null;
			}
			
			// Fires the undoable completion event after the per-annotation events from annotate or
			// removeAnnotation, then refreshes the cached list reference.
			private void finalizeChanges() {
                AnnotatedDocumentImplementation.this.fireAllDocumentChangesComplete(true);
				an = getAnnotationsList();
			}
			
			// Each annotation goes through addAnnotation, which replaces any existing annotation
			// with the same definition code.
			public void add(DocumentAnnotations a) {
				for(int i=0; i<a.size(); i++) {
                    AnnotatedDocumentImplementation.this.addAnnotation(a.get(i));
				}
				finalizeChanges();
			}
			
			public void add(List l) {
				for (Iterator iter = l.iterator(); iter.hasNext();) {
					DocumentAnnotation da = (DocumentAnnotation) iter.next();
                    AnnotatedDocumentImplementation.this.addAnnotation(da);
				}
				finalizeChanges();
			}
			
			public boolean delete(int i) {
				boolean b = false;
				if(0 <= i && i < size()) {
                    b = AnnotatedDocumentImplementation.this.removeAnnotation((Annotation)an.get(i));
					finalizeChanges();
				}
				return b;
			}
			
			// Definitions are fetched from AnnotationStorage once per view and kept, so later
			// storage changes are not seen by this view.
			private List visibleAnnotationDefinitions = null;
			
			public int getNumberOfAnnotationsTypes() {
				if(visibleAnnotationDefinitions == null) {
					visibleAnnotationDefinitions = AnnotationStorage.getDefinitions();
				}
				return visibleAnnotationDefinitions.size();
			}
			
			// Template for index i of the storage definitions, with every value null, for building
			// a new annotation.
			public DocumentAnnotation getEmptyAnnotation(int i) {
				int l = getNumberOfAnnotationsTypes();
				if(0 <= i && i < l) {
					final DocumentDefinition dd = (DocumentDefinition)visibleAnnotationDefinitions.get(i);
					final List dfl = new ArrayList();
					for (Field field : (List<Field>)dd.getFields()) {
						dfl.add(field.asDocumentField());
					}
					return new DocumentAnnotation() {
						public String getName() {
							return dd.getName();
						}
						
						public String getCode() {
							return dd.getCode();
						}
						
						public List getFields() {
							return dfl;
						}
						public Object getValue(String fieldCode) {
							return null;
						}
					};
				}
				return null;
			}
		};
	}
	
	/**
	 * Deep-copies each value through DocumentSerializer so the new annotation shares no mutable
	 * objects with the source. A value that fails to copy is left out, and only an assertion
	 * reports it. The definition is looked up by code in AnnotationStorage, and the annotation
	 * replaces any existing one with that code.
	 */
	private void addAnnotation(DocumentAnnotation da) {
		Map values = new HashMap(); 
		for (Iterator i = da.getFields().iterator(); i.hasNext();) {
			DocumentField df = (DocumentField) i.next();
			Object o = da.getValue(df.code);
			try {
				o = DocumentSerializer.cloneSerializableObject(o);
				values.put(df.code, o);
			} catch (XMLConversionException e) {
				assert(false) : e.toString();
			}
		}
		
		
		DocumentDefinition dd = AnnotationStorage.getDefinition(da.getCode());
		AnnotationDocument ad = new AnnotationDocument(values);
		ad.setDocumentDefinition(dd);
		annotate(ad, true);
	}

    /**
     * Copies maps and lists into new containers holding the same element objects, so the
     * annotation List stored under the annotations key ends up shared by both documents. The
     * class, live document and repository ids are not copied. The boolean is passed to listeners
     * as the completion flag, and the event fires in both cases.
     */
    public void copyFieldValuesFrom(AnnotatedDocument document, boolean fireEvent) {
        if (document instanceof AnnotatedDocumentImplementation) {
            AnnotatedDocumentImplementation other = ((AnnotatedDocumentImplementation)document);
            annotationDefintionFields = new HashMap(other.annotationDefintionFields);
            annotationDefinitions = new HashMap(other.annotationDefinitions);
            fieldValues = new HashMap(other.fieldValues);
            hiddenFieldValues = new HashMap(other.hiddenFieldValues);
            temporaryFieldValues = new HashMap(other.temporaryFieldValues);
            hiddenFields = new ArrayList(other.hiddenFields);
            displayableFields = new ArrayList(other.displayableFields);
            temporaryFields = new ArrayList(other.temporaryFields);
            fireDocumentChanged(fireEvent);
        } else {
            throw new IllegalArgumentException("document is not an AnnotatedDocumentImplementation");
        }
    }
}
