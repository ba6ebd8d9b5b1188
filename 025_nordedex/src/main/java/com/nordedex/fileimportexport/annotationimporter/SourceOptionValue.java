/*
 * Base for the sequence sources offered as radio choices. Each subclass imports its sequences
 * through addSequences and returns a description of where they came from. Static helpers decide
 * which documents can serve as sequences.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

public abstract class SourceOptionValue extends Options.OptionValue {

    protected SourceOptionValue(String name, String label, String description) {
        super(name, label, description);
    }
    /**
     * Adds sequences from this source to the given sequence source, counting the names found in the name tracker.
     *
     * @return a description of where the sequences came from
     */
    protected abstract String addSequences(SequenceSource sequences, ProgressListener progress, SequenceNameTracker nameTracker) throws DocumentImportException, IOException;

    /**
     * SourceOptions puts a value in its radio list only when this returns true.
     */
    boolean isAvailable() {
        return true;
    }

    /**
     * Returns true for an empty list.
     */
    protected static boolean allUsable(List<AnnotatedPluginDocument> docs, boolean allowContigs) {
        for (AnnotatedPluginDocument doc : docs) {
            if (!isUsableDocument(doc, allowContigs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sequences and sequence lists always qualify. Alignments qualify only when contigs are
     * allowed and the alignment loads, is a contig and has a reference index other than -1.
     */
    public static boolean isUsableDocument(AnnotatedPluginDocument doc, boolean allowContigs) {
        if (DocumentType.isSequence(doc) || DocumentType.isSequenceList(doc)) {
            return true;
        }
        if (allowContigs && DocumentType.isAlignment(doc)) {
            SequenceAlignmentDocument aln = (SequenceAlignmentDocument) doc.getDocumentOrNull();
            return aln != null && aln.isContig() && aln.getContigReferenceSequenceIndex() != -1;
        }
        return false;
    }
}
