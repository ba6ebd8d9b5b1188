/*
 * Holds a list of nucleotide sequences and a list of amino acid sequences as one document, with
 * optional parallel lists of the records each sequence came from, a paired-read manager that
 * tracks mates among the nucleotide sequences, and a revision counter bumped on removal and
 * reordering. Either list may be a disk-backed SequenceListOnDisk, which is converted to an
 * ArrayList just before any change. toXML writes large lists of plain sequences to a binary temp
 * file named in an attribute and everything else as child elements; fromXML reads back either form
 * in the same order, then the disk-backed list elements. Transformations run sequences, and mate
 * pairs together, through a multi-threaded processor into builders that create a new document.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.PluginDocumentXmlCollection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The nucleotide list, its record list (when non-null) and pairedReadManager are index-aligned;
 * every add, remove and reorder of nucleotides updates them together, and the amino acid list and
 * its record list are kept aligned the same way.
 */
public class DefaultSequenceListDocument extends AbstractPluginDocument implements PluginDocument.SizeRequiredToLoadIntoMemoryProvider,
        Renamable, XMLSerializable.OldVersionCompatible, XMLSerializableWithProgress, ExtendedEditableSequenceListDocument, PairedReads, SequenceListDocument {
    /**
     * Either an ArrayList owned by this document or a SequenceListOnDisk; mutators copy the latter
     * into an ArrayList before changing it, so other list types are assumed to be mutable.
     */
    private List<NucleotideSequenceDocument> nucleotideSequences;
    private List<AminoAcidSequenceDocument> aminoAcidSequences;

    // Records the sequences were added from; null entries for sequences added directly.
    private List<AnnotatedPluginDocument> nucleotideAnnotatedDocuments;
    /**
     * Null until the first amino acid sequence is added together with a record; once created it
     * has one entry per amino acid sequence, with null for sequences added directly.
     */
    private List<AnnotatedPluginDocument> aminoAcidAnnotatedDocuments;

    /**
     * Null means getName derives the name from the sequence counts; it is written to XML only when
     * non-null.
     */
    private String overrideName = null;
    /**
     * Character limit on the HTML view; the text is checked against it as it grows, so the result
     * can exceed it by up to one sequence fragment plus the closing message.
     */
    private static final int MAX_HTML_LENGTH = 60000;
    /**
     * Passed to PluginDocumentXmlCollection.toXml as the split flag, but only when the list is
     * very large and the XML path is taken.
     */
    static boolean forceSplitXml = false;
    /**
     * When false, toXML takes the XML path even for very large lists of plain sequences.
     */
    static boolean binaryFormatEnabled = true;

    /**
     * Tracks mates among the nucleotide sequences only and is sized to the nucleotide count; its
     * mutating methods return a manager, which is stored back here each time.
     */
    private PairedReadManager pairedReadManager;

    /**
     * Starts at 0, is incremented on every removal or reorder, is written to XML only when above 0
     * and is read back as 0 when absent.
     */
    private int orderingRevisionNumber = 0;

    /**
     * Version of the binary format written by toXML. Version 1 added the paired reads manager and
     * version 3 added a type byte before each sequence.
     */
    private static final int BINARY_FORMAT_VERSION = 3;
    /**
     * First int of the binary file; fromXML rejects a file whose first int differs.
     */
    private static final int BINARY_FORMAT_MAGIC = 5235612;

    /**
     * The empty lists are copied into ArrayLists by the clone flag, so the new document accepts
     * adds straight away.
     */
    public DefaultSequenceListDocument() {
        this(Collections.<NucleotideSequenceDocument>emptyList(), Collections.<AminoAcidSequenceDocument>emptyList(), ProgressListener.EMPTY, true);
    }

    /**
     * All state, including the lists and pairedReadManager, is set by fromXML; nothing is
     * initialised beforehand.
     */
    DefaultSequenceListDocument(Element xml, ProgressListener progressListener) throws XMLSerializationException {
        fromXML(xml, progressListener);
    }

    /**
     * With clone true, each list is copied into a new ArrayList unless it is disk-backed; with
     * clone false the caller's list objects become this document's own lists and later changes
     * through either side affect both.
     */
    private DefaultSequenceListDocument(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progress, boolean clone) {
        // A disk-backed list is kept as the same object even when a copy was requested.
        boolean cloneNucleotideSequences = clone && !(nucleotideSequences instanceof SequenceListOnDisk);
        boolean cloneAminoAcidSequences = clone && !(aminoAcidSequences instanceof SequenceListOnDisk);
        this.nucleotideSequences = cloneNucleotideSequences ? new ArrayList<NucleotideSequenceDocument>(nucleotideSequences) : nucleotideSequences;
        this.aminoAcidSequences = cloneAminoAcidSequences ? new ArrayList<AminoAcidSequenceDocument>(aminoAcidSequences) : aminoAcidSequences;
        // A single cache is shared by every DefaultSequenceDocument in the copied lists; sequences
        // in lists that were not copied keep whatever cache they had.
        DefaultSequenceDocument.Cache cache = new DefaultSequenceDocument.Cache();
        if(cloneNucleotideSequences) {
            for (NucleotideSequenceDocument nucleotideSequence : this.nucleotideSequences) {
                if(nucleotideSequence instanceof DefaultSequenceDocument) {
                    ((DefaultSequenceDocument)nucleotideSequence).setCache(cache);
                }
            }
        }
        if(cloneAminoAcidSequences) {
            for (AminoAcidSequenceDocument aminoAcidSequence : this.aminoAcidSequences) {
                if(aminoAcidSequence instanceof DefaultSequenceDocument) {
                    ((DefaultSequenceDocument)aminoAcidSequence).setCache(cache);
                }
            }
        }
        // Must run after both lists are assigned, since it reads their sizes; the paired-read
        // manager starts with one unpaired slot per nucleotide sequence.
        updateOverrideDocumentType();
        pairedReadManager = new PairedReadManager(this.nucleotideSequences.size());

    }

    /**
     * Stores a document-type override: the ProteinSequenceList class name when only amino acids
     * are present, the NucleotideSequenceList name when only nucleotides are present, and null
     * when both lists are empty or both are non-empty. For example 3 nucleotides and 0 amino acids
     * gives the nucleotide marker, while 3 and 2 clear it.
     */
    private void updateOverrideDocumentType() {
        if(aminoAcidSequences.size() > 0 && nucleotideSequences.isEmpty()) {
            setFieldValue("overrideDocumentType", ProteinSequenceList.class.getName());
        }
        else if(nucleotideSequences.size() > 0 && aminoAcidSequences.isEmpty()){
            setFieldValue("overrideDocumentType", NucleotideSequenceList.class.getName());
        } else {
            setFieldValue("overrideDocumentType", null);
        }
    }

    /**
     * Creates a SequenceListDocument for both amino acid and nucleotide sequences.
     *
     * @param nucleotideSequences The nucleotide sequences for the document to use.
     * @param aminoAcidSequences  The amino acid sequences for the document to use.
     * @see #forBothSequenceTypes(java.util.List, java.util.List, ProgressListener)
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences) {
        // Delegates with an empty progress listener; both lists are copied unless disk-backed.
        return forBothSequenceTypes(nucleotideSequences, aminoAcidSequences, ProgressListener.EMPTY);
    }

    /**
     * Creates a SequenceListDocument for both amino acid and nucleotide sequences
     *
     * @param sequences sequences for the new document
     * @see #forBothSequenceTypes(java.util.List, ProgressListener)
     */
    @SuppressWarnings("UnusedDeclaration")
    public static DefaultSequenceListDocument forBothSequenceTypes(SequenceDocument... sequences) {
        // Wraps the varargs in a list and sorts the sequences by their type in the list overload
        // below.
        return forBothSequenceTypes(Arrays.asList(sequences), ProgressListener.EMPTY);
    }

    /**
     * Creates a SequenceListDocument for both amino acid and nucleotide sequences
     *
     * @param nucleotideSequences The nucleotide sequences for the document to use.
     * @param aminoAcidSequences  The amino acid sequences for the document to use.
     * @param progressListener    A progress listener
     * @return The new document.
     * @see #forBothSequenceTypes(java.util.List, ProgressListener)
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progressListener){
        // Copies both lists (unless disk-backed) and gives the copied default sequences a shared
        // cache.
        return new DefaultSequenceListDocument(nucleotideSequences, aminoAcidSequences, progressListener, true);
    }

    /**
     * Create a new sequence list document from a cross of amino acid and nucleotides, inferring their type from their
     * class
     *
     * @param sequences        sequences for the document
     * @param progressListener a progress listener
     * @return a DefaultSequenceListDocument containing the supplied sequences
     */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<? extends SequenceDocument> sequences, ProgressListener progressListener) {
        // A disk-backed list is used uncopied as the nucleotide list when its summary's a_3() is
        // true and as the amino acid list otherwise, with an empty ArrayList for the other
        // alphabet.
        if(sequences instanceof SequenceListOnDisk) {
            if(((SequenceListOnDisk) sequences).getSummary().a_3()) {
                @SuppressWarnings("unchecked")List<NucleotideSequenceDocument> seqs = (List<NucleotideSequenceDocument>) sequences;
                return new DefaultSequenceListDocument(seqs, new ArrayList<AminoAcidSequenceDocument>(), progressListener, false);
            } else {
                @SuppressWarnings("unchecked")List<AminoAcidSequenceDocument> seqs = (List<AminoAcidSequenceDocument>) sequences;
                return new DefaultSequenceListDocument(new ArrayList<NucleotideSequenceDocument>(), seqs, progressListener, false);
            }
        }
        ArrayList<NucleotideSequenceDocument> nucs = new ArrayList<NucleotideSequenceDocument>();
        ArrayList<AminoAcidSequenceDocument> aa = new ArrayList<AminoAcidSequenceDocument>();
        // Anything that is not a NucleotideSequenceDocument is cast to AminoAcidSequenceDocument,
        // so a sequence of any other type fails here with a ClassCastException.
        for (SequenceDocument s : sequences) {
            if (s instanceof NucleotideSequenceDocument) {
                nucs.add((NucleotideSequenceDocument) s);
            } else {
                aa.add((AminoAcidSequenceDocument) s);
            }
        }
        // The freshly built lists are trimmed and handed over without a further copy, since no one
        // else holds them.
        nucs.trimToSize();
        aa.trimToSize();

        return new DefaultSequenceListDocument(nucs, aa, progressListener, false);
    }

    /**
     * Creates a SequenceListDocument for just nucleotide sequences.
     *
     * @param nucleotideSequences The nucleotide sequences for the document to use.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static DefaultSequenceListDocument forNucleotideSequences(List<NucleotideSequenceDocument> nucleotideSequences) {
        // The nucleotide list is copied unless disk-backed; the empty amino acid list is replaced
        // by a new ArrayList by the clone flag.
        return new DefaultSequenceListDocument(nucleotideSequences, Collections.<AminoAcidSequenceDocument>emptyList(), ProgressListener.EMPTY, true);
    }

    /**
     * Creates a SequenceListDocument for just amino acid sequences.
     *
     * @param aminoAcidSequences The amino acid sequences for the document to use.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static DefaultSequenceListDocument forAminoAcidSequences(List<AminoAcidSequenceDocument> aminoAcidSequences) {
        // The amino acid list is copied unless disk-backed; the empty nucleotide list is replaced
        // by a new ArrayList by the clone flag.
        return new DefaultSequenceListDocument(Collections.<NucleotideSequenceDocument>emptyList(), aminoAcidSequences, ProgressListener.EMPTY, true);
    }

    /**
     * The set name wins; otherwise the name is rebuilt from the current counts on each call, so it
     * follows adds and removes.
     */
    public String getName() {
        if (overrideName != null) {
            return overrideName;
        } else {
            return buildDefaultName();
        }
    }

    /**
     * Counts are formatted by StringUtilities.commaFormat; " and " is inserted only when both
     * lists are non-empty, a single non-empty list gives just its own phrase, and two empty lists
     * give the empty string.
     */
    private String buildDefaultName() {
        String name = "";
        if (!nucleotideSequences.isEmpty()) {
            name += StringUtilities.commaFormat(nucleotideSequences.size()) + " nucleotide sequences";

            if (!aminoAcidSequences.isEmpty()) {
                name += " and ";
            }
        }
        if (!aminoAcidSequences.isEmpty()) {
            name += StringUtilities.commaFormat(aminoAcidSequences.size()) + " protein sequences";
        }
        return name;
    }

    /**
     * Passing null restores the name derived from the counts.
     */
    public void setName(String name) {
        this.overrideName = name;
    }

    public String getDescription() {
        return null;
    }

    /**
     * Returns an html view of this list document.
     *
     * @return an HTML string.
     */
    public String toHTML() {
        // The heading uses the derived name, not the override name.
        StringBuilder html = new StringBuilder("<h2>" + buildDefaultName() + "</h2>");
        boolean showingTooLongMessage = false;

        // The nucleotide loop tests the length after appending, so at least one fragment is
        // written before it can stop.
        for (SequenceDocument document : nucleotideSequences) {
            html.append(SequenceUtilities.toHTMLFragment(document, null));
            if (html.length() > MAX_HTML_LENGTH) {
                showingTooLongMessage = true;
                break;
            }
        }

        // The amino acid loop tests before appending, so if the nucleotide loop already passed the
        // limit no amino acid fragment is added.
        for (SequenceDocument document : aminoAcidSequences) {
            if (html.length() > MAX_HTML_LENGTH) {
                showingTooLongMessage = true;
                break;
            }
            html.append(SequenceUtilities.toHTMLFragment(document, null));
        }

        // The message is appended only when a loop stopped early, which tells the reader the view
        // is truncated.
        if (showingTooLongMessage) {
            html.append("<p><b>This list contains too many sequences to display in the text view.</b></p>");
        }

        return html.toString();
    }

    /**
     * Returns the nucleotide sequences that this document contains.
     *
     * @return The nucleotide sequences in this document. The list is returned directly, not copied.
     * @see #getAminoAcidSequences()
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        // Callers get the live list, which may be disk-backed; changing it directly bypasses the
        // record list and paired-read manager kept in step by this class.
        return nucleotideSequences;
    }

    /**
     * Returns the amino acid sequences that this document contains.
     *
     * @return The amino acid sequences in this document. The list is returned directly, not copied.
     * @see #getNucleotideSequences()
     */
    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return aminoAcidSequences;
    }

    /**
     * Gets the AnnotatedPluginDocuments for the nucleotide sequences.
     * <p/>
     * If a nucleotide sequence was added using {@link #addNucleotideSequence(NucleotideSequenceDocument)} then the item in the list for
     * that sequence will be null.
     *
     * @return The records for the nucleotide sequences. This may be null if no sequences are from records. Null entries can also
     *         occur in this list.
     */
    public List<AnnotatedPluginDocument> getAnnotatedPluginDocumentsForNucleotideSequences() {
        // Null until a nucleotide sequence is added with a record; otherwise one entry per
        // nucleotide sequence.
        return nucleotideAnnotatedDocuments;
    }

    /**
     * Gets the AnnotatedPluginDocuments for the amino acid sequences.
     * <p/>
     * If an amino acid sequence was added using {@link #addAminoAcidSequence(AminoAcidSequenceDocument)} then the item in the list for
     * that sequence will be null.
     *
     * @return The records for the amino acid sequences. This may be null if no sequences are from records. Null entries can also
     *         occur in this list.
     */
    public List<AnnotatedPluginDocument> getAnnotatedPluginDocumentsForAminoAcidSequences() {
        return aminoAcidAnnotatedDocuments;
    }

    public Element toXML() {
        // Delegates with an empty progress listener and the current major version.
        return toXML(ProgressListener.EMPTY);
    }

    /**
     * Decides whether a list can go into the binary file: immutable sequences are accepted, any
     * other sequence must be a standard DefaultSequenceDocument, and an empty list passes. With
     * mustBeMoreEfficientThanXml set, a list of fewer than 5000 sequences is also refused if any
     * sequence prefers XML; for example 4999 sequences with one such sequence gives false, while
     * 5000 ignores that preference.
     */
    private static boolean canUseBinaryFormat(List<? extends SequenceDocument> sequences, boolean mustBeMoreEfficientThanXml) {
        for (SequenceDocument seq : sequences) {
            if(seq instanceof ImmutableSequence) {
                continue;
            }
            if(seq instanceof DefaultSequenceDocument == false) {
                return false;
            }
            DefaultSequenceDocument defaultSeq = (DefaultSequenceDocument)seq;
            if(!defaultSeq.isStandardImplementation()) {
                return false;
            } else if(mustBeMoreEfficientThanXml && sequences.size() < 5000 && defaultSeq.isBestSerializedToXmlRatherThanBinaryFormat()) {
                return false;
            }
        }
        return true;
    }

    public Element toXML(ProgressListener progress) {
        // Targets the running program's major version.
        return toXML(Geneious.getMajorVersion(), progress);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        // The result is the highest version needed by the base document, either sequence list and
        // the paired-read manager.
        Geneious.MajorVersion version = super.getVersionSupport(versionSupportType);
        version = Geneious.MajorVersion.max(version,
                getListVersionSupport(nucleotideSequences, versionSupportType),
                getListVersionSupport(aminoAcidSequences, versionSupportType));
        if(pairedReadManager != null) {
            version = Geneious.MajorVersion.max(version, pairedReadManager.getVersionSupport(versionSupportType));
        }
        return version;
    }

    /**
     * A disk-backed list reports its own requirement; an in-memory list starts at Version6_0 (also
     * the answer for an empty list) and rises to the highest version any sequence needs, but a
     * single sequence that cannot report one forces the current major version.
     */
    private Geneious.MajorVersion getListVersionSupport(List<? extends SequenceDocument> list, VersionSupportType versionSupportType) {
        if(list instanceof SequenceListOnDisk) {
            return ((SequenceListOnDisk)list).getVersionSupport(versionSupportType);
        } else {
            Geneious.MajorVersion version = Geneious.MajorVersion.Version6_0;
            for (SequenceDocument seq : list) {
                if(seq instanceof OldVersionCompatible) {
                    version = Geneious.MajorVersion.max(version, ((OldVersionCompatible)seq).getVersionSupport(versionSupportType));
                } else {
                    return Geneious.getMajorVersion();
                }

            }
            return version;
        }
    }

    public Element toXML(Geneious.MajorVersion targetVersion, ProgressListener progress) {
        // Progress is split in the ratio 1 to 9 between the base document's XML and the writing of
        // the sequences.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 1, 9);

        Element root = super.toXML(targetVersion, compositeProgress);

        compositeProgress.beginSubtask();

        long timeStart = System.currentTimeMillis();

        List<NucleotideSequenceDocument> nucs;
        // A disk-backed list writes its own element through a(...) and is then treated as empty
        // below, so its sequences are not written again in the body; fromXML restores it from that
        // element.
        if(nucleotideSequences instanceof SequenceListOnDisk) {
            root.addContent(((SequenceListOnDisk)nucleotideSequences).a(targetVersion, "nucleotideSequencesOnDisk"));
            nucs = Collections.emptyList();
        } else {
            nucs = nucleotideSequences;
        }
        List<AminoAcidSequenceDocument> aas;
        if(aminoAcidSequences instanceof SequenceListOnDisk) {
            root.addContent(((SequenceListOnDisk)aminoAcidSequences).a(targetVersion, "aminoAcidSequencesOnDisk"));
            aas = Collections.emptyList();
        } else {
            aas = aminoAcidSequences;
        }

        // Estimates size as 100 plus the length of each sequence and stops once 1,000,000 is
        // reached, so huge lists are not fully scanned. For example ten sequences of 100,000
        // residues reach 1,001,000 on the tenth; the amino acid loop continues from the nucleotide
        // total.
        long total = 0;
        long threshold = 1000000;
        for (SequenceDocument nucleotideSequence : nucs) {
            total += 100 + nucleotideSequence.getSequenceLength();
            if(total >= threshold) {
                break;
            }
        }
        for (SequenceDocument aminoAcidSequence : aas) {
            total += 100 + aminoAcidSequence.getSequenceLength();
            if(total >= threshold) {
                break;
            }
        }
        // Lists that carry records are never treated as very large, so they take the XML path,
        // which can store the records.
        final boolean veryLarge = nucleotideAnnotatedDocuments == null && aminoAcidAnnotatedDocuments == null && total >= threshold;
        // The binary file is used only when the list is very large, binary output is enabled and
        // both in-memory lists pass the stricter efficiency test.
        if(veryLarge && binaryFormatEnabled &&
                canUseBinaryFormat(nucs, true) && canUseBinaryFormat(aas, true))
        {
            try {
                // The file's path is stored in the xmlFileData attribute, and fromXML reads the
                // sequences from that path.
                File tempFile = FileUtilities.createTempFile("DefaultSequenceListDocument", ".dat", true);
                // One progress subtask per sequence across both lists.
                CompositeProgressListener writingProgress = new CompositeProgressListener(compositeProgress, nucs.size() + aas.size());
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new BufferedOutputStream(fileOutputStream), 100);
                // The stream layout is magic, format version, nucleotide count, each nucleotide,
                // amino acid count, each amino acid, then the paired reads; fromXML reads it back
                // in exactly this order.
                out.writeInt(BINARY_FORMAT_MAGIC);
                out.writeInt(BINARY_FORMAT_VERSION);
                out.writeInt(nucs.size());
                for (SequenceDocument nucleotideSequence :nucs) {
                    writingProgress.beginSubtask();
                    // A cancellation is turned into an IOException so the catch below can tell it
                    // apart by checking the progress listener.
                    if (writingProgress.isCanceled()) {
                        throw new IOException("Cancelled");
                    }
                    // Besides the sequence bytes, this appends the sequence's referenced URNs to
                    // root as child elements, which fromXML consumes in the same order.
                    writeSequence(root, writingProgress, out, nucleotideSequence);
                }
                out.writeInt(aas.size());
                for (SequenceDocument aminoAcidSequence : aas) {
                    writingProgress.beginSubtask();
                    if (writingProgress.isCanceled()) {
                        throw new IOException("Cancelled");
                    }
                    writeSequence(root, writingProgress, out, aminoAcidSequence);
                }
                // In this form the paired reads go into the stream rather than into a pairedReads
                // element.
                pairedReadManager.toOutputStream(out);
                out.close();
                root.setAttribute("xmlFileData", tempFile.toString());
                root.setAttribute("binaryFormat", "true");
            } catch(IOException e) {
                // A cancelled write returns null instead of an element; any other I/O failure is
                // rethrown unchecked.
                if(progress.isCanceled()) {
                    return null;
                }
                throw new RuntimeException(e);
            }
        } else {//XML format
            final List<AminoAcidSequenceDocument> aasFinal = aas;
            final List<NucleotideSequenceDocument> nucsFinal = nucs;
            // A lazy list that builds each child element only when get is called, listing amino
            // acids first and then nucleotides. With 2 amino acids and 3 nucleotides, index 3
            // becomes nucleotide 1; a non-null record at that position is written in place of the
            // bare sequence.
            List<Element> xmlElements = new AbstractList<Element>() {
                final int total = aasFinal.size() + nucsFinal.size();
                final int aminoAcidCount = aasFinal.size();

                @Override
                public Element get(int i) {
                    if (i < aminoAcidCount) {
                        AnnotatedPluginDocument aa = null;
                        if (aminoAcidAnnotatedDocuments != null) {
                            aa = aminoAcidAnnotatedDocuments.get(i);
                        }

                        if (aa != null) {
                            return XMLSerializer.classToXML("aminoAcidAnnotatedPluginDocument", aa);
                        } else {
                            return XMLSerializer.classToXML("aminoAcidSequence", aasFinal.get(i));
                        }
                    } else {
                        i -= aminoAcidCount;
                        AnnotatedPluginDocument nu = null;
                        if (nucleotideAnnotatedDocuments != null) {
                            nu = nucleotideAnnotatedDocuments.get(i);
                        }
                        if (nu != null) {
                            return XMLSerializer.classToXML("nucleotideAnnotatedPluginDocument", nu);
                        } else {
                            return XMLSerializer.classToXML("nucleotideSequence", nucsFinal.get(i));
                        }
                    }
                }

                @Override
                public int size() {
                    return total;
                }
            };

            try {
                // The final flag asks for split output only when the list is very large and
                // forceSplitXml is set.
                PluginDocumentXmlCollection.toXml(root, xmlElements, aminoAcidSequences.size() + nucs.size(), compositeProgress, veryLarge && forceSplitXml);
            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }

            // fromXML looks for this pairedReads child on the XML path and starts a fresh manager
            // when it is absent.
            root.addContent(pairedReadManager.toXml("pairedReads"));
        }

        if (overrideName != null) {
            root.addContent(new Element("overrideName").setText(overrideName));
        }

        if (orderingRevisionNumber > 0) {
            // Stored as text and parsed back with Integer.parseInt in fromXML.
            root.addContent(new Element("orderingRevisionNumber").setText("" + orderingRevisionNumber));
        }

        long timeTaken = System.currentTimeMillis() - timeStart;
        // Writes a timing line to standard output only when serialization took 500 ms or more.
        if (timeTaken >= 500) {
            System.out.println("DefaultSequenceListDocument.toXML took " + timeTaken);
        }

        return root;
    }

    /**
     * Serves both lists despite the parameter name. A DefaultSequenceDocument is preceded by a
     * type byte of 0 and has its referenced URNs added to root; anything else is cast to
     * ImmutableSequence, which canUseBinaryFormat has checked, and writes its own type byte, which
     * fromXML treats as non-zero.
     */
    private void writeSequence(Element root, ProgressListener progressListener, GeneiousObjectOutputStream out, SequenceDocument aminoAcidSequence) throws IOException {
        if(aminoAcidSequence instanceof DefaultSequenceDocument) {
            out.writeByte(0);
            DefaultSequenceDocument seq = (DefaultSequenceDocument)aminoAcidSequence;
            seq.writeObject(out, progressListener);
            addReferencedUrnElements(root, seq);
        } else {
            ImmutableSequence seq = (ImmutableSequence)aminoAcidSequence;
            seq.writeObject(out, progressListener); // Writes object type internally
        }
    }

    public void fromXML(Element xmlElement) throws XMLSerializationException {
        fromXML(xmlElement, ProgressListener.EMPTY);
    }

    /**
     * Call periodically while loading sequence list to check if free memory has dropped below a critical threshold
     *
     * @param checker an instance of LowMemoryChecker which is held on to for the whole load.
     * @throws XMLSerializationException if the current free memory is below a critical threshold.
     */
    private void checkLowMemory(SystemUtilities.LowMemoryChecker checker) throws XMLSerializationException {
        // Aborts loading with an XMLSerializationException whose message suggests raising
        // available memory.
        if(checker.isLowOnMemory()) {
            throw new XMLSerializationException("Not enough free memory to load document. " +
                    "Try increasing available memory in the preferences general tab.");
        }
    }

    public void fromXML(Element xmlElement, ProgressListener progress) throws XMLSerializationException {
        // The base document is restored first, then the sequences from the binary file or the
        // child elements, then any disk-backed lists, the name and the revision number.
        super.fromXML(xmlElement);
        long timeStart = System.currentTimeMillis();
        String fileNameAttr = xmlElement.getAttributeValue("xmlFileData");
        boolean isBinaryFormat = "true".equals(xmlElement.getAttributeValue("binaryFormat"));

        SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();

        if(isBinaryFormat) {
            // URNs are read in document order and handed out with a single index that runs on from
            // the nucleotides into the amino acids, matching the order they were written.
            List<URN> referencedUrns = readReferencedUrns(xmlElement);
            int referencedUrnIndex = 0;
            GeneiousObjectInputStream in = null;
            File binaryFile = new File(fileNameAttr);
            try {
                in = new GeneiousObjectInputStream(new BufferedInputStream(new ProgressInputStream(progress, binaryFile)));
                // A wrong first int means the file is not this format and loading fails unchecked.
                if(in.readInt() != BINARY_FORMAT_MAGIC) {
                    throw new RuntimeException("Unexpected data reading from " + fileNameAttr);
                }
                int version = in.readInt();
                // Versions above 3 are refused; older ones are read with their missing parts
                // filled in, namely no type byte before version 3 and no paired reads before
                // version 1.
                if(version > BINARY_FORMAT_VERSION) {
                    throw new RuntimeException("Core Geneious should have prevented access to future format document version "+version);
                }
                int nucsCount= in.readInt();
                nucleotideSequences= new ArrayList<NucleotideSequenceDocument>(nucsCount);
                for(int i=0; i < nucsCount; i++) {
                    // Memory is checked every 128 sequences, at indices 0, 128, 256 and so on, so
                    // a load that would exhaust memory stops early.
                    if(i % 128 == 0) {
                        checkLowMemory(lowMemoryChecker);
                    }
                    // Type 0 is a mutable DefaultSequenceDocument; anything else is an immutable sequence
                    byte objectType = version >= 3 ? in.readByte() : (byte) 0;
                    if(objectType == 0) {
                        DefaultSequenceDocument doc = DefaultSequenceDocument.readObject(in);
                        // The just-read document's own URN count decides how many URNs it takes
                        // from the shared list.
                        referencedUrnIndex = restoreReferencedUrns(referencedUrns, referencedUrnIndex, doc);
                        nucleotideSequences.add((NucleotideSequenceDocument)doc);
                    } else {
                        ImmutableSequence immutableSequence = ImmutableSequenceImplementation.readObject(in, objectType);
                        nucleotideSequences.add((NucleotideSequenceDocument)immutableSequence);
                    }
                }
                int aaCount = in.readInt();
                aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>(aaCount);
                for(int i=0; i < aaCount; i++) {
                    if(i % 128 == 0) {
                        checkLowMemory(lowMemoryChecker);
                    }
                    // Same handling as for nucleotides: files older than version 3 have no type
                    // byte and hold only mutable sequences.
                    byte objectType = version >= 3 ? in.readByte() : (byte) 0;
                    if(objectType == 0) {
                        DefaultSequenceDocument doc = DefaultSequenceDocument.readObject(in);
                        referencedUrnIndex = restoreReferencedUrns(referencedUrns, referencedUrnIndex, doc);
                        aminoAcidSequences.add((AminoAcidSequenceDocument)doc);
                    } else {
                        ImmutableSequence immutableSequence = ImmutableSequenceImplementation.readObject(in, objectType);
                        aminoAcidSequences.add((AminoAcidSequenceDocument)immutableSequence);
                    }
                }
                // Files from version 1 onward end with the paired reads; older files get a manager
                // with every nucleotide unpaired.
                if(version >= 1) {
                    pairedReadManager = new PairedReadManager(in);
                } else {
                    pairedReadManager = new PairedReadManager(nucleotideSequences.size());
                }
            } catch (IOException e) {
                // I/O errors are wrapped as XMLSerializationException, and the stream is closed in
                // either case by the finally block.
                throw new XMLSerializationException(e);
            } finally {
                GeneralUtilities.attemptClose(in);
            }
        } else {
            // Record lists are reset so they are only recreated if record elements are found; one
            // cache is shared by the DefaultNucleotideSequence elements read below.
            aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();
            nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
            nucleotideAnnotatedDocuments = null;
            aminoAcidAnnotatedDocuments = null;
            final DefaultSequenceDocument.Cache cache = new DefaultSequenceDocument.Cache();

            // Dispatches each child on its tag name; tags other than the four sequence and record
            // tags are ignored by this handler, leaving pairedReads, overrideName and similar
            // children to the code after it.
            PluginDocumentXmlCollection.fromXml(xmlElement, new PluginDocumentXmlCollection.ElementHandler(){
                public void handleElement(Element child) throws XMLSerializationException {
                    String tagName = child.getName();
                    if ("aminoAcidAnnotatedPluginDocument".equals(tagName)) {
                        AnnotatedPluginDocument ad = XMLSerializer.classFromXML(child, AnnotatedPluginDocument.class);
                        // A record whose document is not an amino acid sequence fails the cast
                        // here.
                        AminoAcidSequenceDocument doc = (AminoAcidSequenceDocument) ad.getDocumentOrThrow(XMLSerializationException.class);
                        addAminoAcidSequenceInternal(ad, doc);
                    } else if ("nucleotideAnnotatedPluginDocument".equals(tagName)) {
                        AnnotatedPluginDocument ad = XMLSerializer.classFromXML(child, AnnotatedPluginDocument.class);
                        NucleotideSequenceDocument doc = (NucleotideSequenceDocument) ad.getDocumentOrThrow(XMLSerializationException.class);
                        addNucleotideSequenceInternal(ad, doc);
                    } else if ("aminoAcidSequence".equals(tagName)) {
                        AminoAcidSequenceDocument sd = XMLSerializer.classFromXML(child, AminoAcidSequenceDocument.class);
                        addAminoAcidSequenceInternal(null, sd);
                    } else if ("nucleotideSequence".equals(tagName)) {
                        // Read as a general XMLSerializable so a DefaultNucleotideSequence can be
                        // given the shared cache; any non-nucleotide result fails with an
                        // XMLSerializationException.
                        XMLSerializable ns = XMLSerializer.classFromXML(child, XMLSerializable.class);
                        if (ns instanceof DefaultNucleotideSequence) {
                            DefaultNucleotideSequence dns = (DefaultNucleotideSequence) ns;
                            dns.setCache(cache);
                            addNucleotideSequenceInternal((AnnotatedPluginDocument)null, (NucleotideSequenceDocument) dns);
                        } else if (ns instanceof NucleotideSequenceDocument){
                            addNucleotideSequenceInternal((AnnotatedPluginDocument)null, (NucleotideSequenceDocument) ns);
                        } else {
                            throw new XMLSerializationException("Expected class NucleotideSequenceDocument but got " + ns.getClass());
                        }
                    }
                }
            }, progress);

            // The elements were already added one at a time above, so the manager read here
            // replaces the one grown during those adds.
            Element areMatedElement = xmlElement.getChild("pairedReads");
            if (areMatedElement != null) {
                pairedReadManager = new PairedReadManager(areMatedElement);
            } else {
                pairedReadManager = new PairedReadManager(nucleotideSequences.size());
            }
        }
        // A disk-backed list element replaces whatever the binary or XML body gave for that
        // alphabet; toXML wrote an empty body for such a list.
        Element nucleotideSequencesOnDiskElement = xmlElement.getChild("nucleotideSequencesOnDisk");
        if(nucleotideSequencesOnDiskElement != null) {
            nucleotideSequences = SequenceListOnDisk.fromXml(nucleotideSequencesOnDiskElement);
        }
        Element aminoAcidSequencesOnDiskElement = xmlElement.getChild("aminoAcidSequencesOnDisk");
        if(aminoAcidSequencesOnDiskElement != null) {
            aminoAcidSequences = SequenceListOnDisk.fromXml(aminoAcidSequencesOnDiskElement);
        }

        // JDOM's getChildText gives null when the child is absent, which restores the derived
        // name.
        overrideName = xmlElement.getChildText("overrideName");

        String orderingRevisionString = xmlElement.getChildText("orderingRevisionNumber");
        if (orderingRevisionString != null) {
            // Non-numeric text makes Integer.parseInt throw NumberFormatException.
            orderingRevisionNumber = Integer.parseInt(orderingRevisionString);
        } else {
            orderingRevisionNumber = 0;
        }

        long timeTaken = System.currentTimeMillis() - timeStart;
        if (timeTaken >= 500) {
            // Logs only loads that took 500 ms or more.
            GeneralUtilities.println("DefaultSequenceListDocument.fromXML took " + timeTaken);
        }
    }

    public void setUrn(URN urn) {
        // Delegates to the base class's setURN.
        super.setURN(urn);
    }

    /**
     * Increments the ordering revision number. Called when sequences are removed or reordered.
     */
    public void incrementOrderingRevisionNumber() {
        orderingRevisionNumber++;
    }

    /**
     * The same index array is applied to the sequences, their records and the paired reads so that
     * the three stay aligned, and the revision number is bumped.
     */
    public void reorderNucleotideSequences(int[] oldForNewIndices) {
        ensureNucleotideListMutable();
        // A disk-backed list has already been copied into an ArrayList above, since it cannot be
        // reordered in place.
        GeneralUtilities.reorder(nucleotideSequences, oldForNewIndices);
        GeneralUtilities.reorder(nucleotideAnnotatedDocuments, oldForNewIndices);
        pairedReadManager = pairedReadManager.reorderSequences(oldForNewIndices);
        incrementOrderingRevisionNumber();
    }

    public void reorderAminoAcidSequences(int[] oldForNewIndices) {
        // Amino acids have no paired reads, so only the sequences and records are reordered.
        ensureAminoAcidListMutable();
        GeneralUtilities.reorder(aminoAcidSequences, oldForNewIndices);
        GeneralUtilities.reorder(aminoAcidAnnotatedDocuments, oldForNewIndices);
        incrementOrderingRevisionNumber();
    }

    /**
     * Later indices shift down by one in the sequences, records and paired reads; the
     * document-type override is recomputed because the list may now be empty.
     */
    public void removeNucleotideSequence(int index) {
        ensureNucleotideListMutable();
        nucleotideSequences.remove(index);
        if (nucleotideAnnotatedDocuments != null) {
            nucleotideAnnotatedDocuments.remove(index);
        }
        pairedReadManager = pairedReadManager.removeSequence(index);
        updateOverrideDocumentType();
        incrementOrderingRevisionNumber();
    }

    /**
     * Later amino acid indices shift down by one; the override is recomputed in case the list
     * becomes empty.
     */
    public void removeAminoAcidSequence(int index) {
        ensureAminoAcidListMutable();
        aminoAcidSequences.remove(index);
        if (aminoAcidAnnotatedDocuments != null) {
            aminoAcidAnnotatedDocuments.remove(index);
        }
        updateOverrideDocumentType();
        incrementOrderingRevisionNumber();
    }

    /**
     * The record slot is set to null because the replacement no longer comes from that record;
     * mates, the revision number and the type override are left unchanged.
     */
    public void replaceNucleotideSequence(int index, NucleotideSequenceDocument replacement) {
        ensureNucleotideListMutable();
        nucleotideSequences.set(index, replacement);
        if(nucleotideAnnotatedDocuments != null) {
            nucleotideAnnotatedDocuments.set(index, null);
        }
    }

    /**
     * The record slot is set to null because the replacement no longer comes from that record; the
     * revision number is not bumped.
     */
    public void replaceAminoAcidSequence(int index, AminoAcidSequenceDocument replacement) {
        ensureAminoAcidListMutable();
        aminoAcidSequences.set(index, replacement);
        if(aminoAcidAnnotatedDocuments != null) {
            aminoAcidAnnotatedDocuments.set(index, null);
        }
    }

    /**
     * Copies a disk-backed list into an ArrayList so it can be changed; from then on toXML writes
     * that list in the body rather than as a disk-backed element.
     */
    private void ensureNucleotideListMutable() {
        if(nucleotideSequences instanceof SequenceListOnDisk) {
            nucleotideSequences = new ArrayList<NucleotideSequenceDocument>(nucleotideSequences);
        }
    }
    private void ensureAminoAcidListMutable() {
        if(aminoAcidSequences instanceof SequenceListOnDisk) {
            aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>(aminoAcidSequences);
        }
    }

    /**
     * getDocument may throw DocumentOperationException; a record whose document is not a
     * nucleotide sequence is rejected with IllegalArgumentException before anything changes.
     */
    public void addNucleotideSequence(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        PluginDocument pd = annotatedDocument.getDocument();
        if (pd instanceof NucleotideSequenceDocument) {
            addNucleotideSequenceInternal(annotatedDocument, (NucleotideSequenceDocument) pd);
            updateOverrideDocumentType();
        } else {
            throw new IllegalArgumentException("Document is not a NucleotideSequenceDocument. Its a " + pd.getClass());
        }
    }

    /**
     * Adds a nucleotide sequence to this
     *
     * @param sequence the sequence to add
     */
    public void addNucleotideSequence(NucleotideSequenceDocument sequence) {
        // The sequence has no record, so its record slot is null if a record list exists.
        addNucleotideSequenceInternal(null, sequence);
        updateOverrideDocumentType();
    }

    /**
     * Shared by the public adds and fromXML, neither of which updates the type override here. The
     * first record-backed add back-fills nulls for existing sequences: with 3 existing sequences,
     * the record list becomes [null, null, null, record].
     */
    private void addNucleotideSequenceInternal(AnnotatedPluginDocument annotatedDocument, NucleotideSequenceDocument doc) {
        ensureNucleotideListMutable();

        if (annotatedDocument != null && nucleotideAnnotatedDocuments == null) {
            nucleotideAnnotatedDocuments = new ArrayList<AnnotatedPluginDocument>();
            for (int i = 0, count = nucleotideSequences.size(); i < count; i++) {
                nucleotideAnnotatedDocuments.add(null);
            }
        }
        nucleotideSequences.add(doc);
        if (nucleotideAnnotatedDocuments != null) {
            nucleotideAnnotatedDocuments.add(annotatedDocument);
        }
        // The manager is null while fromXML is still building a document, and is set after all
        // sequences are added.
        if (pairedReadManager != null) {
            // The returned manager has one more slot, so its size keeps matching the nucleotide
            // list.
            pairedReadManager = pairedReadManager.addSequence();
        }
    }

    /**
     * A record whose document is not an amino acid sequence is rejected with
     * IllegalArgumentException before anything changes.
     */
    public void addAminoAcidSequence(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        PluginDocument pd = annotatedDocument.getDocument();
        if (pd instanceof AminoAcidSequenceDocument) {
            addAminoAcidSequenceInternal(annotatedDocument, (AminoAcidSequenceDocument) pd);
            updateOverrideDocumentType();
        } else {
            throw new IllegalArgumentException("Document is not an AminoAcidSequenceDocument. Its a " + pd.getClass());
        }
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument aminoAcidSequenceDocument) {
        addAminoAcidSequenceInternal(null, aminoAcidSequenceDocument);
        updateOverrideDocumentType();
    }

    /**
     * Works like the nucleotide version, back-filling nulls on the first record, but has no paired
     * reads to extend.
     */
    private void addAminoAcidSequenceInternal(AnnotatedPluginDocument annotatedDocument, AminoAcidSequenceDocument aminoAcidSequenceDocument) {
        ensureAminoAcidListMutable();
        if (annotatedDocument != null && aminoAcidAnnotatedDocuments == null) {
            aminoAcidAnnotatedDocuments = new ArrayList<AnnotatedPluginDocument>();
            for (int i = 0, count = aminoAcidSequences.size(); i < count; i++) {
                aminoAcidAnnotatedDocuments.add(null);
            }
        }
        aminoAcidSequences.add(aminoAcidSequenceDocument);
        if (aminoAcidAnnotatedDocuments != null) {
            aminoAcidAnnotatedDocuments.add(annotatedDocument);
        }
    }

    /**
     * Tag name shared by the writer and reader of referenced URN elements.
     */
    private String referencedUrnElementName = "referencedUrn";

    /**
     * Appends one element per referenced URN in the sequence's order; a null sequence adds
     * nothing.
     */
    private void addReferencedUrnElements(Element root, DefaultSequenceDocument seq) {
        if(seq == null) {
            return;
        }
        List<URN> referencedDocumentUrns = seq.getReferencedDocumentUrns();
        if (!referencedDocumentUrns.isEmpty()) {
            for (URN urn : referencedDocumentUrns) {
                root.addContent(urn.toXML(referencedUrnElementName));
            }
        }
    }

    /**
     * Returns the URNs in the order their elements appear; a malformed URN fails the whole load.
     */
    private List<URN> readReferencedUrns(Element xmlElement) throws XMLSerializationException {
        List children = xmlElement.getChildren(referencedUrnElementName);

        List<URN> urns = new ArrayList<URN>();
        for (Object child : children) {
            Element xmlElement1 = (Element) child;
            try {
                urns.add(URN.fromXML(xmlElement1));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e);
            }
        }
        return urns;
    }

    /**
     * Replaces a just-read document's URNs with the next ones from the shared list and returns the
     * advanced index. For example if the first document holds 2 URNs and the second 1, the first
     * gets entries 0 and 1, the second gets entry 2, and 3 is returned.
     */
    private int restoreReferencedUrns(List<URN> referencedUrns, int referencedUrnIndex, DefaultSequenceDocument doc) {
        int count = doc.getReferencedDocumentUrns().size();
        if(count > 0) {
            doc.clearReferencedDocumentUrns();
            for (int i = 0; i < count; i++) {
                doc.addReferencedDocumentUrn(referencedUrns.get(referencedUrnIndex++));
            }
        }
        return referencedUrnIndex;
    }

    /**
     * Marks two nucleotide sequences in this list as mates.
     * @param sequenceIndex The position of the first sequence. The counting starts at zero.
     * @param mateIndex The position of the mate of the first sequence. The counting starts at zero.
     * @param expectedMateDistance The expected distance between the sequence and its mate.
     */
    public void setMates(final int sequenceIndex, final int mateIndex, final int expectedMateDistance) {
        // The manager's setMates result replaces the current manager.
        pairedReadManager = pairedReadManager.setMates(sequenceIndex, mateIndex, expectedMateDistance);
    }

    /**
     * Null is replaced by a manager with every nucleotide unpaired; the stored manager is an
     * immutable copy, and one sized for a different nucleotide count is rejected with
     * IllegalArgumentException.
     */
    public void setPairedReadsManager(PairedReadManager pairedReadsManager) {
        if(pairedReadsManager == null) {
            pairedReadsManager = new PairedReadManager(getNucleotideSequences().size());
        }
        pairedReadsManager = pairedReadsManager.getImmutablePairedReadManager();
        if (pairedReadsManager.getNumberOfSequences() != getNucleotideSequences().size()) {
            throw new IllegalArgumentException("pairedReadsManager has " + pairedReadsManager.getNumberOfSequences() + " but expected " + getNucleotideSequences().size());
        }
        this.pairedReadManager = pairedReadsManager;
    }

    boolean isInterlacedWithSameExpectedDistance() {
        // Delegates to the current paired-read manager.
        return pairedReadManager.isInterlacedWithAllReadsHavingSameExpectedDistance();
    }

    public PairedReadManager getImmutablePairedReadManager() {
        // Returns an immutable copy, so callers cannot change this document's mates through it.
        return pairedReadManager.getImmutablePairedReadManager();
    }

    public DefaultSequenceListDocument createNewDocumentByTransformingSequences(
            final SequenceDocument.Alphabet alphabetOfSequencesToTransform,
            final SequenceDocument.Transformer transformer,
            ProgressListener progress) throws DocumentOperationException {
        // Allows multiple threads.
        return createNewDocumentByTransformingSequences(alphabetOfSequencesToTransform, transformer, progress, true);
    }

    /**
     * Create a new DefaultSequenceListDocument by transforming an existing one
     * @param alphabetOfSequencesToTransform transform only the sequences of this alphabet, or all sequences if null
     * @param transformer tranformation to apply
     * @param progress Progress listener to report progress to
     * @param allowMultipleThreads use multiple threads to speed up
     * @return new DefaultSequenceListDocument with transform applied to sequences
     * @throws DocumentOperationException exception thrown during the transform
     */
    public DefaultSequenceListDocument createNewDocumentByTransformingSequences(
            final SequenceDocument.Alphabet alphabetOfSequencesToTransform,
            final SequenceDocument.Transformer transformer,
            ProgressListener progress, boolean allowMultipleThreads) throws DocumentOperationException{
        // A null alphabet transforms both lists; an alphabet that is not transformed is passed
        // through to the new document unchanged.
        final boolean transformNucleotides = alphabetOfSequencesToTransform == SequenceDocument.Alphabet.NUCLEOTIDE || alphabetOfSequencesToTransform == null;
        final boolean transformAminoAcids = alphabetOfSequencesToTransform == SequenceDocument.Alphabet.PROTEIN || alphabetOfSequencesToTransform == null;
        List<NucleotideSequenceDocument> nucSequences = getNucleotideSequences();
        List<AminoAcidSequenceDocument> aaSequences = getAminoAcidSequences();
        // Gives weight 40 to each non-empty list, 1 to building the amino acid list and 1 to
        // building the new document; both lists present gives {40, 40, 1, 1}, nucleotides only
        // gives {40, 1, 1}.
        int numSubTasks = 2 + (nucSequences.size() > 0 ? 1 : 0) + (aaSequences.size() > 0 ? 1 : 0);
        double[] weights = new double[numSubTasks];
        int weightIndex = 0;
        if(nucSequences.size() > 0) {
            weights[weightIndex++] = 40;
        }
        if(aaSequences.size() > 0) {
            weights[weightIndex++] = 40;
        }
        weights[weightIndex++] = 1;
        //indicates building new SequenceListDocument
        weights[weightIndex] = 1;
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, weights);

        // Results are collected into these builders rather than into lists; the nucleotide builder
        // can also record mates.
        @SuppressWarnings("unchecked")SequenceListOnDisk.Builder nucSeqBuilder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        @SuppressWarnings("unchecked")SequenceListOnDisk.Builder aaSeqBuilder = new SequenceListOnDisk.Builder<AminoAcidSequenceDocument>(false, SequenceDocument.Alphabet.PROTEIN, false);

        // Snapshot of the pairing used to feed mates to the processor together.
        final PairedReadManager immutablePairedReadManager = getImmutablePairedReadManager();

        // Nucleotides are processed before amino acids, and the processor finishes each alphabet
        // before the next starts.
        for (boolean doNucleotides : new boolean[]{true,false}) {
            final List<? extends SequenceDocument> sequences = doNucleotides ? nucSequences : aaSequences;
            final int numSequences = sequences.size();
            if(numSequences > 0) {
                final boolean finalDoNucleotides = doNucleotides;
                // Runs on one thread when multiple threads are not allowed, otherwise on the count
                // from getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors.
                MultiThreadedProcessingSystem<SequenceWithPossibleMate> processor = new MultiThreadedProcessingSystem<SequenceWithPossibleMate>("TransformSequences", 10, 500, allowMultipleThreads ? MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors() : 1) {
                    AtomicInteger processedCount = new AtomicInteger(0);

                    @Override
                    public void process(SequenceWithPossibleMate sequence) throws DocumentOperationException {
                        // Sequences of an alphabet that is not being transformed pass through
                        // unchanged but still count towards progress.
                        if ((finalDoNucleotides && transformNucleotides) || (!finalDoNucleotides && transformAminoAcids)) {
                            SequenceDocument newSeq = transformer.transformSequence(sequence.sequence);
                            if(sequence.mateSequence != null) {
                                SequenceDocument newMate = transformer.transformSequence(sequence.mateSequence);
                                // A null result for either mate drops both, so a pair is never
                                // split into one transformed read with a missing mate.
                                if(newSeq == null || newMate == null) {
                                    newSeq = null;
                                    newMate = null;
                                }
                                if(newSeq != null && newMate != null) {
                                    // If the transform changes whether a read is
                                    // reverse-complemented, its expected distance changes sign,
                                    // for example 300 becomes -300; each mate is checked
                                    // separately.
                                    boolean oldSequenceIsReverseComplement = SequenceExtractionUtilities.isReversedSequence(sequence.sequence);
                                    boolean newSequenceIsReverseComplement = SequenceExtractionUtilities.isReversedSequence(newSeq);
                                    if(oldSequenceIsReverseComplement != newSequenceIsReverseComplement) {//reversed
                                        sequence.expectedDistance = -sequence.expectedDistance;
                                    }
                                    oldSequenceIsReverseComplement = SequenceExtractionUtilities.isReversedSequence(sequence.mateSequence);
                                    newSequenceIsReverseComplement = SequenceExtractionUtilities.isReversedSequence(newMate);
                                    if(oldSequenceIsReverseComplement != newSequenceIsReverseComplement) {//reversed
                                        sequence.mateExpectedDistance = -sequence.mateExpectedDistance;
                                    }
                                }

                                sequence.mateSequence = newMate;
                            }
                            sequence.sequence = newSeq;
                        }
                        if(compositeProgress.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                        int processed = processedCount.incrementAndGet();
                        // Progress is reported for each item below 100, every tenth below 1000,
                        // then every hundredth; 150 and 1500 report, 155 and 1550 do not.
                        if(processed < 100 || (processed < 1000 && processed % 10 == 0) || processed % 100 == 0) {
                            // The lock keeps threads from reporting at the same time; a true
                            // result from setProgress means the user cancelled.
                            synchronized (progressLock) {
                                if(compositeProgress.setProgress(processedCount.get(), numSequences)) {
                                    throw new DocumentOperationException.Canceled();
                                }
                            }
                        }
                    }

                    private final Object progressLock = new Object();

                    @Override
                    public void finishedProcessing(SequenceWithPossibleMate sequence) throws DocumentOperationException {
                        if(sequence.sequence instanceof NucleotideSequenceDocument && sequence.mateSequence instanceof NucleotideSequenceDocument) {
                            nucSeqBuilder.addSequenceWithMate((NucleotideSequenceDocument) sequence.sequence,
                                    (NucleotideSequenceDocument) sequence.mateSequence,
                                    sequence.expectedDistance, sequence.mateExpectedDistance, ProgressListener.EMPTY);
                        } else {
                            if (sequence.sequence != null) {
                                if(sequence.sequence instanceof NucleotideSequenceDocument) {
                                    nucSeqBuilder.addSequence((NucleotideSequenceDocument)sequence.sequence, ProgressListener.EMPTY);
                                } else {
                                    aaSeqBuilder.addSequence(sequence.sequence, ProgressListener.EMPTY);
                                }
                            }
                            if (sequence.mateSequence != null) {
                                if(sequence.mateSequence instanceof NucleotideSequenceDocument) {
                                    nucSeqBuilder.addSequence((NucleotideSequenceDocument) sequence.mateSequence, ProgressListener.EMPTY);
                                } else {
                                    aaSeqBuilder.addSequence(sequence.mateSequence, ProgressListener.EMPTY);
                                }
                            }
                        }
                    }
                };
                processor.setThresholdToStartThreads(100);

                for (int i = 0; i < numSequences; i++) {
                    if(compositeProgress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    // Only nucleotides have mates; amino acids are queued one at a time.
                    if(finalDoNucleotides && immutablePairedReadManager != null) {
                        int mateIndex = immutablePairedReadManager.getMateIndex(i);
                        if(mateIndex >= 0) {
                            // Each pair is queued once, at its lower index; for mates at 2 and 5
                            // the pair is queued at 2 and skipped at 5.
                            if(mateIndex < i) {
                                //only process pairs once
                                continue;
                            }
                            processor.add(new SequenceWithPossibleMate(sequences.get(i), sequences.get(mateIndex),
                                    immutablePairedReadManager.getMateExpectedDistance(i), immutablePairedReadManager.getMateExpectedDistance(mateIndex)));
                        } else {
                            processor.add(new SequenceWithPossibleMate(sequences.get(i)));
                        }
                    } else {
                        processor.add(new SequenceWithPossibleMate(sequences.get(i)));
                    }
                }
                // Every sequence of this alphabet must be finished before moving the progress to
                // the next subtask.
                processor.waitForCompletion();
                compositeProgress.beginNextSubtask();
            }
        }

        // The amino acid list is built first; when nucleotide results exist, the new document
        // comes from the nucleotide builder and the amino acids are appended, otherwise an amino
        // acid only document is made.
        List<AminoAcidSequenceDocument> aaSeqs = aaSeqBuilder.getNumberOfSequences() > 0
                ? (List<AminoAcidSequenceDocument>)aaSeqBuilder.toSequenceList(compositeProgress) : Collections.<AminoAcidSequenceDocument>emptyList();
        compositeProgress.beginNextSubtask();
        if(nucSeqBuilder.getNumberOfSequences() > 0) {
            DefaultSequenceListDocument newDocument = (DefaultSequenceListDocument)nucSeqBuilder.toSequenceListDocument(compositeProgress);
            for (AminoAcidSequenceDocument aaSeq : aaSeqs) {
                newDocument.addAminoAcidSequence(aaSeq);
            }
            return newDocument;
        } else {
            return forAminoAcidSequences(aaSeqs);
        }

    }

    /**
     * Work item for the processor; process overwrites its sequences and distances in place with
     * the transformed results.
     */
    private static class SequenceWithPossibleMate {
        private SequenceDocument sequence;
        private SequenceDocument mateSequence;
        private int expectedDistance;
        private int mateExpectedDistance;

        public SequenceWithPossibleMate(SequenceDocument sequence, SequenceDocument mateSequence, int expectedDistance, int mateExpectedDistance) {
            this.sequence = sequence;
            this.mateSequence = mateSequence;
            this.expectedDistance = expectedDistance;
            this.mateExpectedDistance = mateExpectedDistance;
        }
        public SequenceWithPossibleMate(SequenceDocument sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * Used only for their class names, stored as the document-type override by
     * updateOverrideDocumentType.
     */
    private static interface ProteinSequenceList{}
    private static interface NucleotideSequenceList{}

    /**
     * Disk-backed lists are shared with the source, while in-memory lists and record lists are
     * copied. The paired reads are set after the nucleotide list, since setPairedReadsManager
     * checks their count against it; the name and revision number are kept.
     */
    public void replaceContents(DefaultSequenceListDocument sequenceListToCopyContentsFrom) {
        this.nucleotideSequences = sequenceListToCopyContentsFrom.nucleotideSequences instanceof SequenceListOnDisk ? sequenceListToCopyContentsFrom.nucleotideSequences
                : new ArrayList<NucleotideSequenceDocument>(sequenceListToCopyContentsFrom.nucleotideSequences);
        this.aminoAcidSequences = sequenceListToCopyContentsFrom.aminoAcidSequences instanceof SequenceListOnDisk ? sequenceListToCopyContentsFrom.aminoAcidSequences
                : new ArrayList<AminoAcidSequenceDocument>(sequenceListToCopyContentsFrom.aminoAcidSequences);
        setPairedReadsManager(sequenceListToCopyContentsFrom.getImmutablePairedReadManager());
        this.nucleotideAnnotatedDocuments = null;
        this.aminoAcidAnnotatedDocuments = null;
        if(sequenceListToCopyContentsFrom.nucleotideAnnotatedDocuments != null) {
            this.nucleotideAnnotatedDocuments = new ArrayList<AnnotatedPluginDocument>(sequenceListToCopyContentsFrom.nucleotideAnnotatedDocuments);
        }
        if(sequenceListToCopyContentsFrom.aminoAcidAnnotatedDocuments != null) {
            this.aminoAcidAnnotatedDocuments = new ArrayList<AnnotatedPluginDocument>(sequenceListToCopyContentsFrom.aminoAcidAnnotatedDocuments);
        }

    }

    public long getSizeRequiredToLoadIntoMemory() {
        // True when the list is empty or disk-backed; the names read as "in memory" but describe
        // those two cases.
        boolean nucsInMemory = nucleotideSequences.isEmpty() || nucleotideSequences instanceof SequenceListOnDisk;
        boolean aasInMemory = aminoAcidSequences.isEmpty() || aminoAcidSequences instanceof SequenceListOnDisk;
        // Only a mostly-in-memory nucleotide list of fewer than 1000 sequences, with no in-memory
        // amino acids, gets a size estimate.
        if(!nucsInMemory && aasInMemory && nucleotideSequences.size() < 1000) {
            int numXmlSerialized = 0;
            long estimatedSizeInMemory = 0;
            for (NucleotideSequenceDocument nucleotideSequence : nucleotideSequences) {
                if(nucleotideSequence instanceof DefaultNucleotideSequence && ((DefaultNucleotideSequence)nucleotideSequence).isBestSerializedToXmlRatherThanBinaryFormat()) {
                    numXmlSerialized++;
                } else {
                    // Estimates 2 per residue plus 1000 per annotation for sequences that do not
                    // prefer XML.
                    estimatedSizeInMemory += nucleotideSequence.getSequenceLength() * 2 + nucleotideSequence.getSequenceAnnotations().size() * 1000;
                }
            }
            // When at least half prefer XML (and at least one does), the base 5,000,000 plus the
            // estimate is returned; ten sequences with five preferring XML and five of 1000
            // residues with two annotations gives 5,000,000 + 20,000.
            if(numXmlSerialized > 0 && numXmlSerialized >= nucleotideSequences.size()/2) {
                return 500 * 10000 + estimatedSizeInMemory;
            }
        }
        // Otherwise 5,000,000 when both lists are empty or disk-backed, and 0 in every other case.
        return nucsInMemory && aasInMemory ? 500 * 10000 : 0;
    }

    public int getOrderingRevisionNumber() {
        // Lets callers detect removals and reorders since they last read the value.
        return orderingRevisionNumber;
    }
}
