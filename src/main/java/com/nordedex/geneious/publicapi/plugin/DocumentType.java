package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

/**
 * A kind of document a plugin adds to the program: the document class, the name shown to the user
 * and the icon shown beside documents of this type. Plugins return their new types from
 * {@link GeneiousPlugin#getDocumentTypes()}.
 */
public class DocumentType<T extends PluginDocument> {

    /**
     * The field that holds each document's type name, used to search for documents of one type.
     * Its values are filled in as types are registered.
     */
    public static final DocumentField DOCUMENT_TYPE_FIELD = DocumentField.createEnumeratedField(new DocumentField.EnumerationOptions() {
        public String[] getOptions() {
            return new String[0];
        }
    }, "Type", "The type of document", "documentType", true, false);

    public static final DocumentType<SequenceDocument> SEQUENCE_TYPE =
            new DocumentType<SequenceDocument>("Sequence", SequenceDocument.class, StandardIcons.nucleotide.getIcons());

    public static final DocumentType<OligoSequenceDocument> OLIGO_DOC_TYPE =
            new DocumentType<OligoSequenceDocument>("Primer", OligoSequenceDocument.class, StandardIcons.primer.getIcons());

    /**
     * The name of this type as shown to the user, e.g. "Primer".
     */
    public final String humanReadableName;

    /**
     * The class (or interface) that documents of this type are instances of.
     */
    public final Class<? extends T> classOfDocument;

    /**
     * The icons shown for documents of this type. May be null.
     */
    public final Icons documentIcon;

    public DocumentType(String humanReadableName, Class<? extends T> classOfDocument, Icons documentIcon) {
        this.humanReadableName = humanReadableName;
        this.classOfDocument = classOfDocument;
        this.documentIcon = documentIcon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocumentType)) return false;
        DocumentType other = (DocumentType) o;
        return classOfDocument.equals(other.classOfDocument) && humanReadableName.equals(other.humanReadableName);
    }

    @Override
    public int hashCode() {
        return 31 * classOfDocument.hashCode() + humanReadableName.hashCode();
    }

    @Override
    public String toString() {
        return humanReadableName;
    }

    /**
     * @return true if the document is a sequence (this includes alignments that are also sequences,
     * such as search hits).
     */
    public static boolean isSequence(PluginDocument document) {
        return document instanceof SequenceDocument;
    }

    public static boolean isSequence(AnnotatedPluginDocument document) {
        return document != null && SequenceDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    public static boolean isAlignment(PluginDocument document) {
        return document instanceof SequenceAlignmentDocument;
    }

    public static boolean isAlignment(AnnotatedPluginDocument document) {
        return document != null && SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    public static boolean isSequenceList(PluginDocument document) {
        return document instanceof SequenceListDocument;
    }

    public static boolean isSequenceList(AnnotatedPluginDocument document) {
        return document != null && SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * @return true for an alignment that is not also a sequence.
     */
    public static boolean isAlignmentAndNotSequence(PluginDocument document) {
        return isAlignment(document) && !isSequence(document);
    }

    public static boolean isAlignmentAndNotSequence(AnnotatedPluginDocument document) {
        return isAlignment(document) && !isSequence(document);
    }
}
