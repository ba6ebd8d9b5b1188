/*
 * Turns a Pfam-A alignment file into one domain document per parse. parseDocument runs an inner
 * parser over the whole reader, and the parser's buildDocument packs the collected header values
 * into a PfamDomain. It then calls back into the enclosing file's createDomainDocument with the
 * built sequence documents and references. The parser is a non-static inner class, so that
 * callback reaches whichever subclass supplied createDomainDocument, and that subclass decides
 * between the seed and full document types.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.plugins.pfam.document.PfamAAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamADomainDocument;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

abstract class PfamADomainFile extends PfamFileBase {
    PfamADomainFile(boolean seedFlag, String fileName) {
        // The seed flag only chooses the label, "Pfam-A (seed)" or "Pfam-A (full)"; the file name
        // is passed through unchanged.
        super("Pfam-A (" + (seedFlag ? "seed" : "full") + ")", fileName);
    }

    @Override
    protected PluginDocument parseDocument(BufferedReader inReader, Query query) throws IOException {
        PfamADomainParser parser = new PfamADomainParser(inReader);
        parser.parseAll();
        return parser.toDocument(query);
    }

    protected abstract PfamADomainDocument createDomainDocument(PfamDomain domain, List<PfamAlignmentSequenceDocument> seqDocs, List<PfamReference> references);

    private class PfamADomainParser extends PfamAlignmentParser {
        PfamADomainParser(BufferedReader inReader) throws IOException {
            super(inReader);
        }

        @Override
        protected PfamAlignmentSequenceDocument createSequenceDocument(String domainName, String seqName, String nucSeq, SequenceAnnotationInterval interval) {
            // Only the interval's two ends are kept, as the start and end positions of the
            // sequence.
            return new PfamAAlignmentSequenceDocument(domainName, seqName, nucSeq, interval.getFrom(), interval.getTo());
        }

        @Override
        protected PluginDocument buildDocument() throws IOException {
            PfamDomain domain = new PfamDomain(accession, identification, definition, comment, author);
            return PfamADomainFile.this.createDomainDocument(domain, buildSequenceDocuments(), references);
        }
    }

}
