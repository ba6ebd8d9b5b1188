/*
 * Checks the public sequence API without starting the program. An annotated nucleotide sequence is
 * serialised to XML and back. It is also encoded as an immutable sequence, written to a byte
 * stream and read again. An alignment is checked for the gap positions of one row, RNA codons are
 * translated, and a Nexus data block is imported as an alignment. Each test builds its own inputs,
 * so the tests share no state.
 */
package com.nordedex.geneious.publicapi;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.NexusDocumentImporter;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The public API's sequence documents: XML serialisation, alignments and the immutable sequence encoding.
 */
class SequenceDocumentsTest {

    /**
     * Fourteen residues, including two Ns, with one gene annotation carrying a note qualifier;
     * used both for the XML round trip and for the immutable encoding.
     */
    private static DefaultNucleotideSequence annotatedSequence() {
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("seq1", "a test sequence", "ACGTTGCANNACGT", new Date(1000000L));
        SequenceAnnotation gene = new SequenceAnnotation("gene1", "gene", new SequenceAnnotationInterval(2, 9));
        gene.addQualifier("note", "made in a test");
        sequence.setAnnotations(Arrays.asList(gene));
        return sequence;
    }

    @Test
    void nucleotideSequenceWithAnnotationsSurvivesXml() throws Exception {
        DefaultNucleotideSequence sequence = annotatedSequence();
        Element element = XMLSerializer.classToXML("document", sequence);
        DefaultNucleotideSequence back = XMLSerializer.classFromXML(element, DefaultNucleotideSequence.class);
        assertEquals("ACGTTGCANNACGT", back.getSequenceString());
        assertEquals("seq1", back.getName());
        // Annotations are compared as whole values, and the qualifier is read separately to show
        // it was carried through the XML.
        assertEquals(sequence.getSequenceAnnotations(), back.getSequenceAnnotations());
        assertEquals("made in a test", back.getSequenceAnnotations().get(0).getQualifierValue("note"));
    }

    @Test
    void alignmentKeepsGapsOfItsRows() {
        SequenceDocument[] rows = {
                new DefaultNucleotideSequence("a", "--ACGT-ACG"),
                new DefaultNucleotideSequence("b", "TTACGTAACG")};
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(rows, "test", null, "aln");
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("--ACGT-ACG", alignment.getSequence(0).getSequenceString());
        // Worked case for row a, --ACGT-ACG: positions 0 and 1 are leading gaps, so the leading
        // gap length is 2. Position 6 lies between residues, so it is an internal gap, while
        // position 0 is not. Position 7 holds the A after ACGT, the fifth residue, so its ungapped
        // index is 4.
        SequenceGapInformation gaps = new SequenceGapInformation(alignment.getSequence(0).getCharSequence());
        assertEquals(2, gaps.getLeadingGapsLength());
        assertTrue(gaps.isInternalGap(6));
        assertFalse(gaps.isInternalGap(0));
        assertEquals(4, gaps.getUngappedIndexOfThisOrPreviousResidue(7));
    }

    @Test
    void immutableSequenceEncodingRoundTrip() throws Exception {
        ImmutableSequence immutable = ImmutableSequence.createImmutableSequence(annotatedSequence(), false);
        assertEquals("ACGTTGCANNACGT", immutable.toString());
        // Reversing ACGTTGCANNACGT gives TGCANNACGTTGCA, and complementing each base (A with T, C
        // with G, N unchanged) gives ACGTNNTGCAACGT.
        assertEquals("ACGTNNTGCAACGT", immutable.reverseComplement().toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(bytes, 16);
        immutable.writeObject(out, ProgressListener.EMPTY);
        out.close();
        ImmutableSequence back = ImmutableSequence.readObject(new GeneiousObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(immutable.toString(), back.toString());
    }

    @Test
    void translationOfRnaCodons() {
        // The twelve bases split into the codons AUG, GCU, UGG and UAA, which the universal code
        // reads as M, A, W and a stop shown as *.
        assertEquals("MAW*", SequenceUtilities.asTranslation("AUGGCUUGGUAA", GeneticCode.UNIVERSAL).toString());
    }

    @Test
    void nexusDataBlockBecomesAlignment() throws Exception {
        // Two taxa of six characters each; the gap in the first row is kept as - in its sequence
        // string.
        String nexus = "#NEXUS\nbegin data;\ndimensions ntax=2 nchar=6;\nformat datatype=dna missing=? gap=-;\n"
                + "matrix\nfirst ACGT-A\nsecond ACGTTA\n;\nend;\n";
        List<PluginDocument> documents = NexusDocumentImporter.importDocuments("primates", new StringReader(nexus));
        assertEquals(1, documents.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0);
        // The alignment takes the name passed to the importer, since the Nexus text itself names
        // only its taxa.
        assertEquals("primates", alignment.getName());
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("first", alignment.getSequence(0).getName());
        assertEquals("ACGT-A", alignment.getSequence(0).getSequenceString());
    }
}
