/*
 * Holds nucleotide and amino acid sequences together as one document. It can also keep optional
 * per-index lists of annotated documents and a paired-read table that covers the nucleotide
 * sequences only. Factory methods and constructors fill the two sequence lists, and large lists
 * are compacted. toXML writes either a binary temp file or per-sequence XML elements, depending on
 * estimated size and sequence types. fromXML reads either form back, choosing by the binaryFormat
 * attribute. Edit methods change a sequence list, its annotated list and the paired-read table
 * together so that indexes stay aligned.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.PluginDocumentXmlCollection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Nucleotide and amino acid sequences are indexed separately, each list starting at 0.
 */
public class DefaultSequenceListDocument extends AbstractPluginDocument implements SequenceListDocument, PairedReads,
    XMLSerializableWithProgress, ExtendedEditableSequenceListDocument {

    /**
     * Either owned copies of the caller's lists or lists built by this class; never null after
     * construction or fromXML.
     */
    private List<NucleotideSequenceDocument> nucleotideSequences;
    private List<AminoAcidSequenceDocument> aminoAcidSequences;
    /**
     * Null until a sequence is added with an annotated document. Once created, each list is
     * exactly as long as its sequence list, with null entries for sequences that have no annotated
     * document.
     */
    private List<AnnotatedPluginDocument> annotatedPluginDocumentsForNucleotideSequences;
    private List<AnnotatedPluginDocument> annotatedPluginDocumentsForAminoAcidSequences;
    /**
     * Null means getName builds a name from the sequence counts.
     */
    private String overrideName = null;
    /**
     * Checked before each fragment is appended, so the HTML can exceed this by up to one fragment.
     */
    private static final int MAX_HTML_LENGTH = 60000;
    /**
     * Package-visible switches for the two file-backed serialization paths in toXML.
     */
    static boolean FILE_XML_SERIALIZATION_ENABLED = false;
    static boolean FILE_BINARY_SERIALIZATION_ENABLED = true;
    /**
     * Sized to the nucleotide count. Every change returns a new manager that replaces this field,
     * so the result must always be stored back.
     */
    private PairedReadManager pairedReads;

    /**
     * Readers accept this version or older: files below 3 have no per-sequence type byte, and
     * files below 1 carry no paired-read data.
     */
    private static final int BINARY_FORMAT_VERSION = 3;

    /**
     * Written first in the binary file; fromXML rejects a file whose first int differs.
     */
    private static final int BINARY_FORMAT_IDENTIFIER = 5235612;

    public DefaultSequenceListDocument() {
        this(Collections.<NucleotideSequenceDocument>emptyList(), Collections.<AminoAcidSequenceDocument>emptyList(), ProgressListener.EMPTY, true);
    }

    /**
     * Leaves all state to fromXML, so pairedReads is still null while the XML elements are being
     * added.
     */
    DefaultSequenceListDocument(Element e, ProgressListener progressListener) throws XMLSerializationException {
        fromXML(e, progressListener);
    }

    /**
     * With createCopyOfLists false the given lists are adopted directly, so the caller must not
     * keep using them.
     */
    private DefaultSequenceListDocument(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progressListener, boolean createCopyOfLists) {
        this.nucleotideSequences = createCopyOfLists ? new ArrayList<NucleotideSequenceDocument>(nucleotideSequences) : nucleotideSequences;
        this.aminoAcidSequences = createCopyOfLists ? new ArrayList<AminoAcidSequenceDocument>(aminoAcidSequences) : aminoAcidSequences;


        setupIcon();

        // Lists over 10000 entries are compacted. When both lists are that large, progress is
        // split into two halves: nucleotides first, then beginNextSubtask so the amino acid
        // compaction reports into the second half. If only the amino acid list is large, it gets
        // the whole listener.
        if (this.nucleotideSequences.size() > 10000) {
            CompositeProgressListener compositeProgressListener = null;
            if (this.aminoAcidSequences.size() > 10000) {
                compositeProgressListener = new CompositeProgressListener(progressListener, 2);
            }
            ImmutableSequence.compactNucleotideSequences(this.nucleotideSequences, compositeProgressListener != null ? compositeProgressListener : progressListener);
            if (compositeProgressListener != null) {
                compositeProgressListener.beginNextSubtask();
                progressListener = compositeProgressListener;
            }
        }
        if (this.aminoAcidSequences.size() > 10000) {
            ImmutableSequence.compactAminoAcidSequences(this.aminoAcidSequences, progressListener);
        }
        // Only nucleotide sequences take part in pairing.
        pairedReads = new PairedReadManager(this.nucleotideSequences.size());
    }

    /**
     * Marks the document as a protein list only when it has amino acids and no nucleotides; for
     * example 0 nucleotides and 3 proteins sets the marker, while 1 nucleotide and 3 proteins
     * clears it. Called after every add and remove so the marker follows the contents.
     */
    private void setupIcon() {
        if(aminoAcidSequences.size() > 0 && nucleotideSequences.isEmpty()) {
            setFieldValue("overrideDocumentType", ProteinSequenceList.class.getName());
        } else{
            setFieldValue("overrideDocumentType", null);
        }
    }

    /**
     * Only the class name is used, as the override document type value.
     */
    private interface ProteinSequenceList { }

    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences) {
        return forBothSequenceTypes(nucleotideSequences, aminoAcidSequences, ProgressListener.EMPTY);
    }

    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progressListener) {
        return new DefaultSequenceListDocument(nucleotideSequences, aminoAcidSequences, progressListener, true);
    }

    /**
     * Any sequence that is not a NucleotideSequenceDocument is cast to AminoAcidSequenceDocument,
     * so any other type fails with ClassCastException. The new lists are trimmed and then adopted
     * without copying.
     */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<? extends SequenceDocument> sequences, ProgressListener progressListener) {
        ArrayList<NucleotideSequenceDocument> nucleotideSequenceDocuments = new ArrayList<NucleotideSequenceDocument>();
        ArrayList<AminoAcidSequenceDocument> aminoAcidSequenceDocuments = new ArrayList<AminoAcidSequenceDocument>();
        for(SequenceDocument sequenceDocument : sequences) {
            if(sequenceDocument instanceof NucleotideSequenceDocument) {
                nucleotideSequenceDocuments.add((NucleotideSequenceDocument) sequenceDocument);
            }
            else {
                aminoAcidSequenceDocuments.add((AminoAcidSequenceDocument) sequenceDocument);
            }
        }
        nucleotideSequenceDocuments.trimToSize();
        aminoAcidSequenceDocuments.trimToSize();
        return new DefaultSequenceListDocument(nucleotideSequenceDocuments, aminoAcidSequenceDocuments, progressListener, false);
    }

    public static DefaultSequenceListDocument forNucleotideSequences(List<NucleotideSequenceDocument> nucleotideSequences) {
        return new DefaultSequenceListDocument(nucleotideSequences, Collections.<AminoAcidSequenceDocument>emptyList(), ProgressListener.EMPTY, true);
    }

    public static DefaultSequenceListDocument forAminoAcidSequences(List<AminoAcidSequenceDocument> aminoAcidSequences) {
        return new DefaultSequenceListDocument(Collections.<NucleotideSequenceDocument>emptyList(), aminoAcidSequences, ProgressListener.EMPTY, true);
    }

    public String getName() {
        if (overrideName != null) {
            return overrideName;
        }

        return getDefaultName();
    }

    /**
     * For example, 5 nucleotides and 2 proteins gives "5 nucleotide sequences and 2 protein
     * sequences", and an empty document gives an empty string.
     */
    private String getDefaultName() {
        String name = "";
        if (!nucleotideSequences.isEmpty()) {
            name += nucleotideSequences.size() + " nucleotide sequences";
            if (!aminoAcidSequences.isEmpty()) {
                name += " and ";
            }
        }
        if (!aminoAcidSequences.isEmpty()) {
            name += aminoAcidSequences.size() + " protein sequences";
        }
        return name;
    }

    public void setName(String s) {
        overrideName = s;
    }

    public String getDescription() {
        return null;
    }

    /**
     * The heading uses the generated name even when an override name is set.
     */
    public String toHTML() {
        StringBuilder builder = new StringBuilder("<h2>" + getDefaultName() + "</h2>");
        boolean isTooMany = false;
        // Once the nucleotide loop stops on the length limit, the amino acid loop also stops on
        // its first check, because the length is still over the limit.
        for (NucleotideSequenceDocument document : nucleotideSequences) {
            if(builder.length() > MAX_HTML_LENGTH) {
                isTooMany = true;
                break;
            }

            builder.append(SequenceUtilities.toHTMLFragment(document, null));
        }
        for (AminoAcidSequenceDocument document : aminoAcidSequences) {
            if(builder.length() > MAX_HTML_LENGTH) {
                isTooMany = true;
                break;                
            }
            builder.append(SequenceUtilities.toHTMLFragment(document, null));
        }

        if(isTooMany) {
            builder.append("<p><b>This list contains too many sequences to display in the text view.</b></p>");
        }
        return builder.toString();
    }

    /**
     * Returns the live internal list, so changes by callers bypass the annotated lists and
     * pairedReads.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return nucleotideSequences;
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return aminoAcidSequences;
    }

    /**
     * May be null when no sequence was added with an annotated document.
     */
    public List<AnnotatedPluginDocument> getAnnotatedPluginDocumentsForNucleotideSequences() {
        return annotatedPluginDocumentsForNucleotideSequences;
    }

    public List<AnnotatedPluginDocument> getAnnotatedPluginDocumentsForAminoAcidSequences() {
        return annotatedPluginDocumentsForAminoAcidSequences;
    }

    public Element toXML() {
        return toXML(ProgressListener.EMPTY);
    }

    /** return true if every sequence is an ImmutableSequence or a standard DefaultSequenceDocument implementation */
    private static boolean allAreStreamSerializable(List<? extends SequenceDocument> sequences) {
        // An empty list counts as stream serializable.
        for(SequenceDocument sequence : sequences) {
            if(sequence instanceof ImmutableSequence) {
                continue;
            }
            if(!(sequence instanceof DefaultSequenceDocument)) {
                return false;
            }
            DefaultSequenceDocument defaultSequenceDocument = (DefaultSequenceDocument) sequence;
            if(!defaultSequenceDocument.isStandardImplementation()) {
                return false;
            }
        }
        return true;
    }

    public Element toXML(final ProgressListener progressListener) {
        final Element e = super.toXML();
        
        long start = System.currentTimeMillis();

        // Rough size estimate: 100 plus the length of each sequence, and summing stops as soon as
        // the threshold is reached. For example, 5000 sequences of length 150 add 250 each and
        // reach 1,000,000 at the 4000th sequence.
        long totalSize = 0;
        final long sizeRequiredForFileSerialization = 1000*1000;
        for(SequenceDocument sequenceDocument : nucleotideSequences) {
            totalSize += 100+sequenceDocument.getSequenceLength();
            if(totalSize >= sizeRequiredForFileSerialization) {
                break;
            }
        }
        for(SequenceDocument sequenceDocument : aminoAcidSequences) {
            totalSize += 100+sequenceDocument.getSequenceLength();
            if(totalSize >= sizeRequiredForFileSerialization) {
                break;
            }
        }

        // File-backed output is only considered when neither annotated list exists, because the
        // binary layout has no place for annotated documents.
        final boolean allowFileSerialization = annotatedPluginDocumentsForAminoAcidSequences == null && annotatedPluginDocumentsForNucleotideSequences == null && totalSize >= sizeRequiredForFileSerialization;
        
        // If any sequence is neither an ImmutableSequence nor a standard DefaultSequenceDocument,
        // the XML path below is used instead.
        if(allowFileSerialization && FILE_BINARY_SERIALIZATION_ENABLED && allAreStreamSerializable(nucleotideSequences) && allAreStreamSerializable(aminoAcidSequences)) {
            try {
                File file = FileUtilities.createTempFile("DefaultSequenceListDocument", ".dat", true);
                // One subtask per sequence; binarySerializeSequence begins each subtask.
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, nucleotideSequences.size()+aminoAcidSequences.size());
                FileOutputStream FileOutputStream = new FileOutputStream(file);
                GeneiousObjectOutputStream objectOutputStream = new GeneiousObjectOutputStream(new BufferedOutputStream(FileOutputStream), 100);
                // Layout: identifier, version, nucleotide count and records, amino acid count and
                // records, then paired reads. fromXML reads the same fields in the same order.
                objectOutputStream.writeInt(BINARY_FORMAT_IDENTIFIER);
                objectOutputStream.writeInt(BINARY_FORMAT_VERSION);
                objectOutputStream.writeInt(nucleotideSequences.size());
                for(SequenceDocument sequenceDocument : nucleotideSequences) {
                    binarySerializeSequence(e, compositeProgressListener, objectOutputStream, sequenceDocument);
                }
                objectOutputStream.writeInt(aminoAcidSequences.size());
                for(SequenceDocument sequenceDocument : aminoAcidSequences) {
                    binarySerializeSequence(e, compositeProgressListener, objectOutputStream, sequenceDocument);
                }
                pairedReads.toOutputStream(objectOutputStream);
                objectOutputStream.close();
                // The XML keeps only the temp file path and the binary flag, plus any referenced
                // URN children added per sequence.
                e.setAttribute("xmlFileData", file.toString());
                e.setAttribute("binaryFormat", "true");
            } catch (IOException e1) {
                // toXML declares no checked exceptions, so I/O failures are rethrown unchecked.
                throw new RuntimeException(e1);
            }
        }
        else {
            // A lazy view in which indexes below the amino acid count are amino acids and the rest
            // are nucleotides shifted down by that count. With 3 amino acids and 5 nucleotides,
            // index 4 becomes nucleotide 1. Each element is built when get is called.
            List<Element> childElements = new AbstractList<Element>() {
                final int bothSize = aminoAcidSequences.size() + nucleotideSequences.size();
                final int aminoAcidSequencesSize = aminoAcidSequences.size();

                @Override
                public Element get(int index) {
                    boolean isAminoAcid = index < aminoAcidSequencesSize;
                    if (isAminoAcid) {
                        // When an annotated entry exists at this index, it is written under a
                        // separate element name instead of the bare sequence, and fromXML uses
                        // that name to rebuild the annotated list.
                        AnnotatedPluginDocument apd = annotatedPluginDocumentsForAminoAcidSequences != null ? annotatedPluginDocumentsForAminoAcidSequences.get(index) : null;
                        if (apd != null) {
                            return XMLSerializer.classToXML("aminoAcidAnnotatedPluginDocument", apd);
                        }
                        return XMLSerializer.classToXML("aminoAcidSequence", aminoAcidSequences.get(index));
                    } else {
                        index -= aminoAcidSequencesSize;
                        AnnotatedPluginDocument apd = annotatedPluginDocumentsForNucleotideSequences != null ? annotatedPluginDocumentsForNucleotideSequences.get(index) : null;
                        if (apd != null) {
                            return XMLSerializer.classToXML("nucleotideAnnotatedPluginDocument", apd);
                        }
                        return XMLSerializer.classToXML("nucleotideSequence", nucleotideSequences.get(index));
                    }

                }

                @Override
                public int size() {
                    return bothSize;
                }
            };
            try {
                // File storage is only allowed when the size and annotated-list conditions hold
                // and the XML file flag is on.
                PluginDocumentXmlCollection.toXml(e, childElements, aminoAcidSequences.size() + nucleotideSequences.size(), progressListener, allowFileSerialization && FILE_XML_SERIALIZATION_ENABLED);
            } catch (XMLSerializationException serializationException) {
                throw new RuntimeException(serializationException);
            }

            // In this path paired reads go into a child element; the binary path writes them into
            // the stream instead.
            e.addContent(pairedReads.toXml("pairedReads"));
        }
        
        if (overrideName != null) {
            e.addContent(new Element("overrideName").setText(overrideName));
        }

        // Slow serializations of 500 ms or more are reported on standard output.
        long duration = System.currentTimeMillis() - start;
        if(duration >= 500) {
            System.out.println("DefaultSequenceListDocument.toXML took " + duration);
        }

        return e;
    }

    /**
     * Begins a new progress subtask for each sequence. A DefaultSequenceDocument is preceded by
     * type byte 0, and fromXML treats any other byte as an ImmutableSequence record. Any other
     * sequence is cast to ImmutableSequence, which relies on the allAreStreamSerializable check.
     */
    private void binarySerializeSequence(Element e, CompositeProgressListener compositeProgressListener, GeneiousObjectOutputStream objectOutputStream, SequenceDocument sequenceDocument) throws IOException {
        compositeProgressListener.beginSubtask();
        if(sequenceDocument instanceof DefaultSequenceDocument) {
            objectOutputStream.writeByte(0);
            DefaultSequenceDocument s =(DefaultSequenceDocument) sequenceDocument;
            s.writeObject(objectOutputStream, compositeProgressListener);
            // Referenced URNs are appended to the element in sequence order; fromXML hands them
            // back by walking the sequences in the same order.
            serializeReferencedUrnsToXml(e, s);
        }
        else {
            ImmutableSequence s =(ImmutableSequence) sequenceDocument;
            s.writeObject(objectOutputStream, compositeProgressListener);

        }
    }

    public void fromXML(Element root) throws XMLSerializationException {
        fromXML(root, ProgressListener.EMPTY);

    }

    /**
     * Checked every 1024 sequences, so a large load fails with a readable message before memory
     * runs out.
     */
    private void assertSomeMemoryLeft() throws XMLSerializationException {
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new XMLSerializationException("Not enough free memory to load document. Try increasing available memory in the preferences general tab.");
        }
    }

    public void fromXML(Element root, ProgressListener progressListener) throws XMLSerializationException {
        super.fromXML(root);

        long start = System.currentTimeMillis();
        // Only used when the binary flag is set.
        String fileName = root.getAttributeValue("xmlFileData");
        final boolean isBinaryFormat = "true".equals(root.getAttributeValue("binaryFormat"));
        if(isBinaryFormat) {
            // All URNs are read up front. The index moves forward as each DefaultSequenceDocument
            // takes its share.
            List<URN> referencedUrns = getReferencedUrnsFromXml(root);
            int currentReferencedUrnIndex = 0;
            File f = new File(fileName);
            try  {
                GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(new ProgressInputStream(progressListener, f)));
                // A wrong identifier raises a RuntimeException, not an XMLSerializationException.
                if(in.readInt() != BINARY_FORMAT_IDENTIFIER) {
                    throw new RuntimeException("Unexpected data reading from " + fileName);
                }
                int version = in.readInt();
                // Newer versions are rejected; older ones are read with the fallbacks below.
                if(version > BINARY_FORMAT_VERSION) {
                    throw new RuntimeException("Core Geneious should have prevented accesss to future format document version " + version);
                }
                int n = in.readInt();
                nucleotideSequences = new ArrayList<NucleotideSequenceDocument>(n);
                for(int i = 0; i < n; i++) {
                    if(i % 1024 == 0) {
                        assertSomeMemoryLeft();
                    }
                    int sequenceType = version >= 3 ? in.readByte() : 0; // no type recorded in earlier versions: DefaultSequenceDocument was used
                    // Any nonzero type byte is read as an ImmutableSequence.
                    if(sequenceType == 0) {
                        DefaultSequenceDocument sequenceDocument = DefaultSequenceDocument.readObject(in);
                        // Replaces the URNs restored from the stream with the matching entries
                        // from the XML, keeping the shared index in step.
                        currentReferencedUrnIndex = deserializeReferencedUrnsFromXml(referencedUrns, currentReferencedUrnIndex, sequenceDocument);
                        // If the stored sequence is not of the expected kind, this cast fails with
                        // ClassCastException.
                        nucleotideSequences.add((NucleotideSequenceDocument) sequenceDocument);
                    }
                    else {
                        ImmutableSequence sequence = ImmutableSequence.readObject(in, false);
                        nucleotideSequences.add((NucleotideSequenceDocument) sequence);
                    }
                }
                n = in.readInt();
                aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>(n);
                for(int i = 0; i < n; i++) {
                    if(i % 1024 == 0) {
                        assertSomeMemoryLeft();
                    }
                    int sequenceType = version >= 3 ? in.readByte() : 0;
                    if(sequenceType == 0) {
                        DefaultSequenceDocument sequenceDocument = DefaultSequenceDocument.readObject(in);
                        currentReferencedUrnIndex = deserializeReferencedUrnsFromXml(referencedUrns, currentReferencedUrnIndex, sequenceDocument);
                        aminoAcidSequences.add((AminoAcidSequenceDocument) sequenceDocument);
                    }
                    else {
                        ImmutableSequence sequence = ImmutableSequence.readObject(in, false);
                        aminoAcidSequences.add((AminoAcidSequenceDocument) sequence);
                    }
                }

                // Version 0 files have no paired-read data, so an empty manager sized to the
                // nucleotide count is used.
                if(version >= 1) {
                    pairedReads = new PairedReadManager(in);
                }
                else {
                    pairedReads = new PairedReadManager(nucleotideSequences.size());
                }
            }
            catch (IOException e) {
                // Unlike toXML, I/O failures here surface as XMLSerializationException.
                throw new XMLSerializationException(e);
            }
        }
        else {
            aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();
            nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();

            // Reset so that annotated lists exist only if the XML contains annotated elements; the
            // add helpers recreate them and back-fill nulls.
            annotatedPluginDocumentsForAminoAcidSequences = null;
            annotatedPluginDocumentsForNucleotideSequences = null;

            // Handles the four element names toXML writes, in order. Elements with any other name
            // are ignored.
            PluginDocumentXmlCollection.fromXml(root, new PluginDocumentXmlCollection.ElementHandler() {
                public void handleElement(Element element) throws XMLSerializationException {
                    String name = element.getName();
                    if ("aminoAcidAnnotatedPluginDocument".equals(name)) {
                        AnnotatedPluginDocument apd = XMLSerializer.classFromXML(element, AnnotatedPluginDocument.class);
                        addAminoAcidSequence(apd, (AminoAcidSequenceDocument) apd.getDocumentOrThrow(XMLSerializationException.class));
                    } else if ("nucleotideAnnotatedPluginDocument".equals(name)) {
                        AnnotatedPluginDocument apd = XMLSerializer.classFromXML(element, AnnotatedPluginDocument.class);
                        addNucleotideSequence(apd, (NucleotideSequenceDocument) apd.getDocumentOrThrow(XMLSerializationException.class));
                    } else if ("aminoAcidSequence".equals(name)) {
                        addAminoAcidSequence(null, XMLSerializer.classFromXML(element, AminoAcidSequenceDocument.class));
                    } else if ("nucleotideSequence".equals(name)) {
                        // Read as a general XMLSerializable and checked, so a wrong type produces
                        // a descriptive error instead of a ClassCastException.
                        XMLSerializable seq = XMLSerializer.classFromXML(element, XMLSerializable.class);
                        if (!(seq instanceof NucleotideSequenceDocument)) {
                            throw new XMLSerializationException("Expected class NucleotideSequenceDocument but got " + seq.getClass());
                        }
                        addNucleotideSequence(null, ((NucleotideSequenceDocument) seq));
                    }
                }
            },
            progressListener
            );
            // Replaces any manager left over from the add helpers during a reload.
            Element pairedReadsElement = root.getChild("pairedReads");
            if(pairedReadsElement != null) {
                pairedReads = new PairedReadManager(pairedReadsElement);
            }
            else{
                pairedReads = new PairedReadManager(nucleotideSequences.size());
            }
        }

        // JDOM returns null when the child is absent, which clears any earlier override.
        overrideName = root.getChildText("overrideName");

        long duration = System.currentTimeMillis() - start;
        if(duration >= 500) {
            GeneralUtilities.println("DefaultSequenceListDocument.fromXML took " + duration);
        }
    }

    /**
     * Reorders the sequences, their annotated entries and the paired reads with the same ordering
     * so they stay aligned.
     */
    public void reorderNucleotideSequences(int[] ordering) {
        GeneralUtilities.reorder(nucleotideSequences, ordering);
        GeneralUtilities.reorder(annotatedPluginDocumentsForNucleotideSequences, ordering);
        pairedReads = pairedReads.reorderSequences(ordering);
    }

    /**
     * No paired-read update, because pairing covers nucleotides only.
     */
    public void reorderAminoAcidSequences(int[] ordering) {
        GeneralUtilities.reorder(aminoAcidSequences, ordering);
        GeneralUtilities.reorder(annotatedPluginDocumentsForAminoAcidSequences, ordering);
    }

    /**
     * Later indexes shift down by one. pairedReads is updated the same way, and setupIcon runs
     * because removing the last nucleotide can turn this into a protein list.
     */
    public void removeNucleotideSequence(int index) {
        nucleotideSequences.remove(index);
        if (annotatedPluginDocumentsForNucleotideSequences != null) {
            annotatedPluginDocumentsForNucleotideSequences.remove(index);
        }
        pairedReads = pairedReads.removeSequence(index);
        setupIcon();
    }

    public void removeAminoAcidSequence(int index) {
        aminoAcidSequences.remove(index);
        if (annotatedPluginDocumentsForAminoAcidSequences != null) {
            annotatedPluginDocumentsForAminoAcidSequences.remove(index);
        }
        setupIcon();
    }

    /**
     * The old annotated entry no longer describes the new sequence, so it is cleared. Counts are
     * unchanged, so pairedReads and the icon stay as they are.
     */
    public void replaceNucleotideSequence(int index, NucleotideSequenceDocument newSequence) {
        nucleotideSequences.set(index, newSequence);
        if (annotatedPluginDocumentsForNucleotideSequences != null) {
            annotatedPluginDocumentsForNucleotideSequences.set(index, null);
        }
    }

    public void replaceAminoAcidSequence(int index, AminoAcidSequenceDocument newSequence) {
        aminoAcidSequences.set(index, newSequence);
        if (annotatedPluginDocumentsForAminoAcidSequences != null) {
            annotatedPluginDocumentsForAminoAcidSequences.set(index, null);
        }
    }

    /**
     * getDocument may throw DocumentOperationException. A document of the wrong kind raises
     * IllegalArgumentException and adds nothing.
     */
    public void addNucleotideSequence(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument pluginDocument = document.getDocument();
        if (pluginDocument instanceof NucleotideSequenceDocument) {
            NucleotideSequenceDocument sequenceDocument = (NucleotideSequenceDocument) pluginDocument;
            addNucleotideSequence(document, sequenceDocument);
            setupIcon();
        } else {
            throw new IllegalArgumentException("Document is not a NucleotideSequenceDocument. Its a " + pluginDocument.getClass());
        }
    }

    public void addNucleotideSequence(NucleotideSequenceDocument sequence) {
        addNucleotideSequence(null, sequence);
        setupIcon();
    }

    /**
     * The first annotated add creates the annotated list back-filled with nulls. For example, with
     * 3 existing sequences it becomes [null, null, null, doc]. After that, every add appends the
     * document or null so both lists keep the same length.
     */
    private void addNucleotideSequence(AnnotatedPluginDocument document, NucleotideSequenceDocument sequence) {
        if (document != null && annotatedPluginDocumentsForNucleotideSequences == null) {
            annotatedPluginDocumentsForNucleotideSequences = new ArrayList<AnnotatedPluginDocument>();
            int count = nucleotideSequences.size();
            for (int i = 0; i < count; i++) {
                annotatedPluginDocumentsForNucleotideSequences.add(null);
            }
        }
        nucleotideSequences.add(sequence);
        if (annotatedPluginDocumentsForNucleotideSequences != null) {
            annotatedPluginDocumentsForNucleotideSequences.add(document);
        }
        // pairedReads is null while the Element constructor runs fromXML, and it is assigned after
        // the elements are read.
        if(pairedReads!=null) {
           pairedReads = pairedReads.addSequence();
        }
    }

    /**
     * Same checks as the nucleotide version, with IllegalArgumentException for other document
     * types.
     */
    public void addAminoAcidSequence(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument pluginDocument = document.getDocument();
        if (pluginDocument instanceof AminoAcidSequenceDocument) {
            AminoAcidSequenceDocument sequenceDocument = (AminoAcidSequenceDocument) pluginDocument;
            addAminoAcidSequence(document, sequenceDocument);
            setupIcon();
        } else {
            throw new IllegalArgumentException("Document is not an AminoAcidSequenceDocument. Its a " + pluginDocument.getClass());
        }
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument sequence) {
        addAminoAcidSequence(null, sequence);
        setupIcon();
    }

    /**
     * Same lazy back-fill as the nucleotide helper, but amino acids have no paired-read entry.
     */
    private void addAminoAcidSequence(AnnotatedPluginDocument document, AminoAcidSequenceDocument sequence) {
        if (document != null && annotatedPluginDocumentsForAminoAcidSequences == null) {
            annotatedPluginDocumentsForAminoAcidSequences = new ArrayList<AnnotatedPluginDocument>();
            int count = aminoAcidSequences.size();
            for (int i = 0; i < count; i++) {
                annotatedPluginDocumentsForAminoAcidSequences.add(null);
            }
        }
        aminoAcidSequences.add(sequence);
        if (annotatedPluginDocumentsForAminoAcidSequences != null) {
            annotatedPluginDocumentsForAminoAcidSequences.add(document);
        }
    }

    /**
     * Child element name shared by the URN writer and reader, which must agree.
     */
    private String REFERENCED_URN_ELEMENT_NAME = "referencedUrn";

    /**
     * Null is ignored. Each URN becomes one child element, in list order.
     */
    private void serializeReferencedUrnsToXml(Element root, DefaultSequenceDocument s) {
        if (s == null)  {
            return;
        }
        List<URN> referencedUrns = s.getReferencedDocumentUrns();
        if (!referencedUrns.isEmpty()) {
            for (URN referencedUrn : referencedUrns) {
                root.addContent(referencedUrn.toXML(REFERENCED_URN_ELEMENT_NAME));
            }
        }
    }

    /**
     * Returns the URNs in document order. A malformed URN fails the whole load with
     * XMLSerializationException.
     */
    private List<URN> getReferencedUrnsFromXml(Element rootElement) throws XMLSerializationException {
        List<Element> referencedUrnElements = rootElement.getChildren(REFERENCED_URN_ELEMENT_NAME);
        List<URN> referencedUrns = new ArrayList<URN>();
        for (Element referencedUrnElement : referencedUrnElements) {
            try {
                referencedUrns.add(URN.fromXML(referencedUrnElement));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e);
            }
        }
        return referencedUrns;
    }

    /**
     * Only the count of URNs the freshly read document already holds is used. Those URNs are
     * replaced with the next entries from the shared list, and the advanced index is returned. For
     * example, starting at index 2 with 3 references takes entries 2, 3 and 4 and returns 5.
     */
    private int deserializeReferencedUrnsFromXml(List<URN> referencedUrns, int currentReferencedUrnIndex, DefaultSequenceDocument sequenceDocument) {
        int numberOfReferences = sequenceDocument.getReferencedDocumentUrns().size();
        if (numberOfReferences > 0) {
            sequenceDocument.clearReferencedDocumentUrns();
            for (int j = 0; j < numberOfReferences; j++) {
                sequenceDocument.addReferencedDocumentUrn(referencedUrns.get(currentReferencedUrnIndex++));
            }
        }
        return currentReferencedUrnIndex;
    }

    /**
     * Index refers to the nucleotide list, the only list pairedReads covers.
     */
    public int getMateExpectedDistance(int sequenceIndex){
        return pairedReads.getMateExpectedDistance(sequenceIndex);
    }

    public int getMateIndex(int sequenceIndex){
        return pairedReads.getMateIndex(sequenceIndex);
    }

    /**
     * The manager returned by setMates replaces the field, like every other pairing change.
     */
    public  void setMates(int sequenceIndex, int mateIndex, int expectedMateDistance){
        pairedReads = pairedReads.setMates(sequenceIndex, mateIndex, expectedMateDistance);
    }

    boolean hasCompactMateDistances() {
        return pairedReads.isInterlacedWithAllReadsHavingSameExpectedDistance();
    }

    boolean hasInterlacedMates() {
        return pairedReads.hasInterlacedMates();
    }

    /**
     * Delegates to the current manager, which may be replaced by the next edit.
     */
    public PairedReadManager getImmutablePairedReadManager() {
        return  pairedReads.getImmutablePairedReadManager();
    }


}
