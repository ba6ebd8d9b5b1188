package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption.DocumentOrderingOption;
import com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption.DocumentOrderingOptionFactory;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * Options commonly required by operations that perform sequence concatenation.
 *
 */
public class ConcatenationOptions extends Options {

    private final DocumentOrderingOption documentOrderingOption;
    private final BooleanOption circularOption;
    private final ComboBoxOption<OriginValue> originOption;
    private final List<OriginValue> originValues;
    /**
     * @param documents the documents to use in the list of documents to order.  These must be a context compatible with {@link DocumentOrderingOptionFactory#getDocumentOrderingOption}
     * @throws DocumentOperationException if there is a problem initialising the options
     */
    public ConcatenationOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        super(ConcatenationOptions.class);
        addLabel("Choose order:").setSpanningComponent(true);
        // The ordering option supplies the initial order, and the first document in it decides
        // nucleotide versus protein handling for all of them.
        documentOrderingOption = DocumentOrderingOptionFactory.getDocumentOrderingOption("order", "", documents, false);
        List<AnnotatedPluginDocument> toConcatenate = (List<AnnotatedPluginDocument>)documentOrderingOption.getValue();
        boolean isNucleotide = toConcatenate.get(0).getDocument() instanceof NucleotideSequenceDocument;
        // Circular nucleotide inputs are rejected before any option is added.
        if(isNucleotide && atLeastOneIsCircular(toConcatenate)) {
            throw new DocumentOperationException("Cannot concatenate these sequences; at least one is circular");
        }
        documentOrderingOption.setSpanningComponent(true);
        addCustomOption(documentOrderingOption);
        addLabel(" ");

        if(isNucleotide) {
            List<AnnotatedPluginDocument> docsWithOrigins = getDocumentsContainingOrigin(toConcatenate);
            // Circularize defaults to on only when at least one input carries an origin.
            circularOption = addBooleanOption("circular", "Circularize sequences", !docsWithOrigins.isEmpty());
            SimpleListener circularListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    documentOrderingOption.setCircular((Boolean)circularOption.getValue());
                }
            };
            // Invoked once immediately so the ordering option matches the default before any user
            // change.
            circularListener.objectChanged();
            circularOption.addChangeListener(circularListener);
            //we don't make orgin a user-visible option unless it contains at least one document with an origin
            if(docsWithOrigins.isEmpty()) {
                originOption = null;
                originValues = null;
            } else {
                originValues = new ArrayList<OriginValue>();
                for (int i = 0; i < docsWithOrigins.size(); i++) {
                    AnnotatedPluginDocument doc = docsWithOrigins.get(i);
                    // Value names are the indices "0", "1", and so on. The default is the first
                    // document with an origin, and "start" is always the last choice.
                    originValues.add(new OriginValue("" + i, doc));
                }
                originValues.add(OriginValue.START_VALUE);
                originOption = addComboBoxOption("origin", "Start numbering from:", originValues, originValues.get(0));
                // The origin choice is tied to the circular checkbox.
                circularOption.addDependent(originOption, true);
            }
        }
        else {
            circularOption = null;
            originOption = null;
            originValues = null;
        }
    }

    /**
     * Sets the circular option to be true or false
     *
     * @param circular whether the result should be circular
     */
    public void setCircular(boolean circular) {
        // Only valid for nucleotide input, because circularOption is null for proteins.
        circularOption.setValue(circular);
    }

    /**
     * Whether the resulting concatenated document should be circular
     *
     * @return true if the result should be circular
     */
    public boolean isCircular() {
        // Protein input, where there is no option, always reads as not circular.
        return circularOption != null && circularOption.getValue();
    }

    /**
     * Sets the document from which to use the final annotation for the origin of the result document.
     * <p/>
     * If <code>toUse</code> does not contain an origin, the next annotation back from the end is used.
     * This gives the net result of the origin annotation being at the first base of the document after <code>toUse</code>
     *
     * @param toUse the document from which to use an origin for the resulting concatenated document
     */
    public void setDocumentToUseForOrigin(AnnotatedPluginDocument toUse) {
        if(originOption != null) {
            for (OriginValue originValue : originValues) {
                // Matched by identity, so toUse must be the same instance that was passed to the
                // constructor. An unmatched document leaves the selection unchanged.
                if(originValue.getDocument() == toUse) {
                    originOption.setValue(originValue);
                }
            }
        }
    }

    /**
     * Returns the Document to use for the origin of the concatenated document.
     * <p/>
     * If the document returned does not contain an origin, the next annotation back from the end is used.
     * This gives the net result of the origin annotation being at the first base of the document after the returned document
     *
     * @return the next document's final annotation to use as the origin.  <code>null</code> if there is no specified document for
     * origin or if the result should not be circular
     */
    public AnnotatedPluginDocument getDocumentToUseForOrigin() {
        if(originOption == null) {
            return null;
        }
        // START_VALUE has no document, so choosing "start" returns null.
        return originOption.getValue().getDocument();
    }

    /**
     * We need an option that keeps the {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument}  but
     * still gives us a nice name, so we return this.
     */
    private static class OriginValue extends Options.OptionValue {
        private final AnnotatedPluginDocument document;

        OriginValue(String name, AnnotatedPluginDocument document) {
            super(name, "Origin of " + document.getName());
            this.document = document;
        }

        /**
         * Shared across instances, with a null document.
         */
        static final OriginValue START_VALUE = new OriginValue("start", "Start of first sequence");

        private OriginValue(String name, String label) {
            super(name, label);
            document = null;
        }

        AnnotatedPluginDocument getDocument() {
            return document;
        }
    }

    /**
     * Determine whether any of the documents are circular
     *
     * @param toCheck must be equivalent to {@link DocumentOrderingOptionFactory#getDocumentOrderingOption}'s result to work
     * @return true if the passed documents are NucleotideSequences and at least one of them isCircular()
     * @throws java.lang.IllegalArgumentException if the documents are not nucleotide sequences
     */
    private static boolean atLeastOneIsCircular(List<AnnotatedPluginDocument> toCheck) throws DocumentOperationException {
        // Only the first document's type is checked, and the rest are cast on that basis.
        if(!(toCheck.get(0).getDocument() instanceof NucleotideSequenceDocument)) {
            throw new IllegalArgumentException("Tried to check for circular documents when they weren't nucelotide documents");
        }
        for (AnnotatedPluginDocument document : toCheck) {
            if(((NucleotideSequenceDocument)document.getDocument()).isCircular()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The documents in the order that was selected by the user.
     * @throws DocumentOperationException if there is a problem getting the ordered documents.  Usually means the documentss are not concatenation compatible
     */
    public AnnotatedPluginDocument[] getDocumentsInOrder() throws DocumentOperationException {
        List<AnnotatedPluginDocument> orderedDocuments = (List<AnnotatedPluginDocument>)documentOrderingOption.getValue();
        // Overhang compatibility is checked on every call against the current user order, not at
        // construction.
        if(!documentOrderingOption.overhangsAreCompatible()) {
            throw new DocumentOperationException((orderedDocuments.size() == 1 ? "Sequence has" : "Sequences have")+" incompatible overhangs");
        }
        return orderedDocuments.toArray(new AnnotatedPluginDocument[orderedDocuments.size()]);
    }

    private static List<AnnotatedPluginDocument> getDocumentsContainingOrigin(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        if(!(documents.get(0).getDocument() instanceof NucleotideSequenceDocument)) {
            throw new IllegalArgumentException("Tried to check for circular documents when they weren't nucelotide documents");
        }
        List<AnnotatedPluginDocument> docsWithOrigins = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if(documentContainsOrigin((NucleotideSequenceDocument)document.getDocument())) {
                docsWithOrigins.add(document);
            }
        }
        return docsWithOrigins;
    }

    private static boolean documentContainsOrigin(NucleotideSequenceDocument document) {
        // An origin position other than 1 counts as an origin being present.
        return SequenceConcatenationUtilities.getOrigin(document) != 1;
    }
}
