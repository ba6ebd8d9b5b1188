/*
 * Holds aligned strings together with the original sequences or documents they came from, and
 * presents each aligned string as a Sequence. A constructor or fromElement fills three
 * index-parallel lists: aligned strings, originals and documents, where a document entry may be
 * null. createResults then pairs each aligned string with its original in an amino acid or
 * nucleotide wrapper. toElement writes the date, alphabet, options and, per sequence, the
 * alignment, name and URN. fromElement reads these back, looks up documents by URN, and builds a
 * plain sequence from the aligned text when no document is found.
 */
package com.nordedex.geneious.publicapi.sequence;

import com.nordedex.geneious.publicapi.core.MalformedURNException;
import com.nordedex.geneious.publicapi.core.Percentage;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SequenceDocument;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;

import org.jdom.Element;

/** Alignment results.
 *
 */
public class DefaultAlignmentDocument implements PluginDocument, SequenceDocumentAlignment {

    /**
     * Used both as the XML child name and as the displayable field code, so one value covers
     * storage and display.
     */
    private static final String KEY_ALIGNMENT_OPTIONS = "alignment_options";

    /**
     * Leaves the date and alphabet null, so fromElement has to fill them before toElement or a
     * dated description can run.
     */
    public DefaultAlignmentDocument() {
    }

    /**
     * Both input arrays are read by index. A non-null document wins over the raw sequence at the
     * same position, and alignedSequences[i] is paired with original i.
     */
    public DefaultAlignmentDocument(Sequence sequences[], AnnotatedPluginDocument[] annotatedPluginDocuments, String[] alignedSequences, String alignmentOptions) {
        creationDate = new Date(System.currentTimeMillis());
        this.alignmentOptions = alignmentOptions;
        // Originals have to be in place first, because createResults looks up original i for each
        // aligned string.
        setOriginalSequences(annotatedPluginDocuments, sequences);
        for (String align : alignedSequences) {
            matchResults.add(align);
        }
        createResults();
    }

    /**
     * With no raw sequences, every document slot must be non-null to pass the assert in
     * setOriginalSequences.
     */
    public DefaultAlignmentDocument(AnnotatedPluginDocument sequences[], String[] alignedSequences, String alignmentOptions) {
        this(null, sequences, alignedSequences, alignmentOptions);
    }

    /**
     * No options are recorded, so alignmentOptions stays null and the options field is not
     * offered.
     */
    public DefaultAlignmentDocument(AnnotatedPluginDocument[] sequences, List<jebl.evolution.sequences.Sequence> aligned) {
        creationDate = new Date(System.currentTimeMillis());
        setOriginalSequences(sequences, null);
        for (jebl.evolution.sequences.Sequence seq : aligned) {
            matchResults.add(seq.getString());
        }
        createResults();
    }

    private void setOriginalSequences(AnnotatedPluginDocument[] annotatedPluginDocuments, Sequence[] sequences) {
        originalDocuments.clear();
        originalSequences.clear();
        // The count comes from the document array when there is one, otherwise from the raw
        // sequences.
        int nSeqs = annotatedPluginDocuments != null ? annotatedPluginDocuments.length : sequences.length;
        for (int k = 0; k < nSeqs; k++) {
            // A missing document falls back to the raw sequence. The null kept in
            // originalDocuments makes toElement write only a name, with no URN.
            if (annotatedPluginDocuments == null || annotatedPluginDocuments[k] == null) {
                assert sequences != null && sequences[k] != null;
                originalDocuments.add(null);
                originalSequences.add(sequences[k]);
            } else {
                AnnotatedPluginDocument annotatedPluginDocument = annotatedPluginDocuments[k];
                originalDocuments.add(annotatedPluginDocument);
                // The document's content is cast to Sequence, so it must implement that interface.
                originalSequences.add((Sequence) annotatedPluginDocument.getDocument());
            }
        }
        // The alphabet is taken from the first original only, so at least one sequence is needed.
        alphabet = Sequence.Utils.getAlphabet(getSequence(0));
    }

    private Sequence getSequence(int i) {
        return originalSequences.get(i);
    }

    public List<Sequence> getOriginalSequences() {
        return originalSequences;
    }

    public List<AnnotatedPluginDocument> getOriginalSequenceAnnotatedDocuments() {
        return originalDocuments;
    }

    /**
     * Appends one wrapper per aligned string, pairing index i with original i.
     */
    private void createResults() {
        for (int i = 0; i < matchResults.size(); i++) {
            final Sequence sequence = getSequence(i);
            final AlignmentSequence alignment;
            // Every original that is not an AminoAcidSequence gets a nucleotide wrapper.
            if (sequence instanceof AminoAcidSequence) {
                alignment = new AminoAcidAlignmentSequence(
                    sequence, matchResults.get(i)
                );
            } else {
                alignment = new NucleotideAlignmentSequence(
                        sequence, matchResults.get(i)
                );
            }
            results.add(alignment);
        }
    }

    private static void addTextElement(Element parent, String childName, String value) {
        Element child = new Element(childName);
        child.setText(value);
        parent.addContent(child);
    }

    /**
     * The options child is written only when the options are non-null, and fromElement reads a
     * missing child back as null.
     */
    public Element toElement() {
        Element root = new Element("DefaultAlignmentDocument");
        Element top = new Element("sequences");
        // The date is stored as milliseconds since the epoch, written as decimal text.
        addTextElement(root, "date", "" + creationDate.getTime());
        addTextElement(root, "alphabet", alphabet.name());
        if (alignmentOptions != null) {
            addTextElement(root, KEY_ALIGNMENT_OPTIONS, alignmentOptions);
        }

        // Reads results, originalDocuments and matchResults at the same index, which relies on the
        // three lists having equal length.
        for (int i = 0; i < results.size(); i++) {
            AnnotatedPluginDocument original = originalDocuments.get(i);
            Element sub = new Element("sequence");
            addTextElement(sub, "alignment", matchResults.get(i));
            if (original != null) {
                addTextElement(sub, "name", original.getName());
                // The URN lets fromElement find the original document again. Entries without a
                // document store only a name.
                sub.addContent(original.getURN().toElement("URN"));
            }
            else addTextElement(sub, "name", originalSequences.get(i).getName());
            top.addContent(sub);
        }

        root.addContent(top);

        return root;
    }

    public void fromElement(Element doc) {
        // A missing alphabet defaults to nucleotide. An unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        String s = doc.getChildText("alphabet");
        if (s != null) {
            alphabet = Sequence.Alphabet.valueOf(s);
        }
        else alphabet = Sequence.Alphabet.NUCLEOTIDE;
        s = doc.getChildText("date");
        // The current time is used unless the stored text parses as a long. For example, "abc"
        // keeps the current time.
        creationDate = new Date(System.currentTimeMillis());
        alignmentOptions = doc.getChildText(KEY_ALIGNMENT_OPTIONS);
        if (s != null) {
            try {
                long time = Long.parseLong(s);
                creationDate = new Date(time);
            } catch (NumberFormatException e) { // do nothing
            }
        }
        Element top = doc.getChild("sequences");
        for (Object o : top.getChildren("sequence")) {
            if (!(o instanceof Element)) {
                continue;
            }
            Element element = (Element) o;
            String aligned = element.getChildText("alignment");
            String name = element.getChildText("name");
            // Skipped before anything is added, so the parallel lists stay in step.
            if (name == null || aligned == null) {
                System.err.println("null value when parsing alignment document");
                continue;
            }
            Element uelement = element.getChild("URN");
            URN urn = null;
            try {
                urn = URN.fromElement(uelement);
            }
            catch (MalformedURNException e) {
                // fall back to reading the URN as plain text
                String urnString = element.getChildText("URN");
                if (urnString != null) {
                    try {
                        urn = new URN(urnString);
                    }
                    catch (MalformedURNException ee) {
                        System.err.println("malformed URN in alignment document =" + urnString); //$NON-NLS-1$
                        continue;
                    }
                }
            }
            // Each accepted entry adds exactly one item to each of the three lists, starting here.
            matchResults.add(aligned);
            AnnotatedPluginDocument original = urn != null ? DocumentUtilities.getUtilities().getDocumentByURN(urn) : null;
            // When no sequence document is found, a new sequence is built from the aligned string.
            // Its type follows the stored alphabet, and it keeps the gap characters.
            if (original == null || !(original.getDocument() instanceof SequenceDocument)) {
                originalDocuments.add(null);
                SequenceDocument seq;
                if (alphabet == Sequence.Alphabet.NUCLEOTIDE) {
                    seq = new DefaultNucleotideSequence(
                            name, "", aligned, creationDate);
                }
                else {
                    seq = new DefaultAminoAcidSequence(
                            name, "", aligned, creationDate);
                }
                originalSequences.add(seq);
            }
            else {
                originalDocuments.add(original);
                originalSequences.add((SequenceDocument)original.getDocument());
            }
        }
        // Wrappers are built only after all originals are known, because createResults reads them
        // by index.
        createResults();
    }

    public List<DocumentField> getDisplayableFields() {
        ArrayList<DocumentField> fields = new ArrayList<DocumentField>();
        if (alignmentOptions != null) {
            fields.add(DocumentField.createStringField("Alignment options", "The options used to create the alignment", KEY_ALIGNMENT_OPTIONS));
        }

        // Similarity is offered only when hasPercentSimilarity holds.
        if (hasPercentSimilarity()) fields.add(SequenceAlignment.Utils.getPercentageSimilarityField());
        return fields;
    }

    /**
     * Any code name other than these two returns null.
     */
    public Object getFieldValue(String fieldCodeName) {
        if (fieldCodeName.equals(KEY_ALIGNMENT_OPTIONS)) {
            return alignmentOptions;
        }
        if (fieldCodeName.equals("percentage_similarity")) {
            return getPercentageSimilarity();
        }
        return null;
    }

    /**
     * Needs at least two results, all with the same nonzero length. For example, lengths 10, 10
     * and 9 give false.
     */
    private boolean hasPercentSimilarity() {
        if (results.size() < 2) return false;
        String first = results.get(0).getSequenceString();
        int length = first.length();
        if (length == 0) return false;
        for (Sequence alignment : results) {
            if (alignment.getSequenceString().length() != length) {
                return false;
            }
        }
        return true;
    }

    private Percentage getPercentageSimilarity() {
        assert hasPercentSimilarity();
        double d = SequenceAlignment.Utils.getPercentageSimilarity(results);
        // The utility's result is scaled by 100 before being wrapped with 1 as the second
        // Percentage argument.
        return new Percentage(d * 100.0, 1);
    }

    /**
     * This document gives no name and no URN of its own.
     */
    public String getName() {
        return null;
    }

    public URN getURN() {
        return null;
    }

    public Date creationDate() {
        return creationDate;
    }

    public String getDescription() {
        return getDescription(true);
    }

    /**
     * Results named a and b give "Alignment of 2 sequences: a, b". With includeDate,
     * "<br>Generated at" and the time and date are added.
     */
    public String getDescription(boolean includeDate) {
        String s = "Alignment of " + results.size() + " sequences: ";
        boolean first = true;
        for (Sequence result : results) {
            if (first) first = false;
            else s += ", ";
            s += result.getName();
        }
        if (includeDate) {
            s += "<br>";
            //get formatters
            DateFormat timeF = DateFormat.getTimeInstance(DateFormat.SHORT);
            DateFormat dateF = DateFormat.getDateInstance(DateFormat.FULL);
            s += "Generated at " + timeF.format(creationDate) + " on " + dateF.format(creationDate);
        }
        return s;
    }

    public String getSummary() {
        return getDescription(false);
    }

    // return doc string in HTML
    public String toHTML() {
        return SequenceAlignment.Utils.toHTMLFragment(this);
    }

    // return list of sequences in the order they were aligned
    public List<Sequence> getSequences() {
        return results;
    }

    /**
     * Keeps only the first sequence for each name, because BasicAlignment is built from the
     * de-duplicated list. For example, names x, y, x give two sequences, x and y.
     */
    public Alignment getALignment() {
        Collection<jebl.evolution.sequences.Sequence> seqsWithUniqeName = new ArrayList<jebl.evolution.sequences.Sequence>();
        for (Sequence sequence : getSequences()) {
            boolean isUniqe = true;
            for (jebl.evolution.sequences.Sequence s : seqsWithUniqeName) {
                if (s.getTaxon().getName().equals(sequence.getName())) {
                    isUniqe = false;
                    break;
                }
            }
            if (isUniqe) seqsWithUniqeName.add(Sequence.Utils.asJeblSequence(sequence));
        }
        return new BasicAlignment(seqsWithUniqeName);
    }

    /**
     * Aligned strings as given, index-parallel with originalSequences and originalDocuments.
     */
    private List<String> matchResults = new ArrayList<String>();
    /**
     * Wrappers built by createResults and returned by getSequences.
     */
    private List<Sequence> results = new ArrayList<Sequence>();
    private List<Sequence> originalSequences = new ArrayList<Sequence>();
    /**
     * A null entry marks an original that has no document.
     */
    private List<AnnotatedPluginDocument> originalDocuments = new ArrayList<AnnotatedPluginDocument>();
    private Date creationDate;
	/**
	 * Written by toElement, and used by fromElement to choose the type of a rebuilt sequence.
	 */
	private Sequence.Alphabet alphabet;
    private String alignmentOptions;
}
