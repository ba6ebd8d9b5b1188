/*
 * Wraps a jebl GeneticCode as an Options.OptionValue so genetic codes can be offered in combo-box
 * options, and works out which genetic code applies to a sequence. Options for the standard codes
 * are built once at class load and reused, while custom codes are rebuilt on each call. The combo
 * box from addComboBoxOptionTo therefore lists the standard codes, then the current custom codes,
 * with the universal code as its default. For a sequence, the code is taken from the genetic code
 * field on the annotated document or the sequence, then from annotations on the sequence and on
 * any track holding CDS annotations, and finally from the global default that
 * setDefaultGeneticCode changes.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

public class GeneticCodeOption extends Options.OptionValue {
    private final GeneticCode geneticCode;

    public GeneticCodeOption(GeneticCode gc) {
        // The third argument is the table suffix from getDescription, or null when the code has no
        // table number.
        super(gc.getName(), gc.getDescription(), getDescription(gc));
        this.geneticCode = gc;
    }

    /**
     * @return the genetic code of this option
     */
    public GeneticCode getGeneticCode() {
        return geneticCode;
    }

    public static String getDescription(GeneticCode gc) {
        // A table number of -1 is treated as having no table and gives null; for table 11 this
        // returns "(transl_table 11)".
        if(gc.getNcbiTranslationTableNumber() != -1) {
            return "(transl_table " + gc.getNcbiTranslationTableNumber() + ")";
        } else {
            return null;
        }
    }

    /**
     * Must be declared before the static block below, since static initializers run in source
     * order and that block adds to this list.
     */
    private static final List<GeneticCodeOption> standardGeneticCodes = new ArrayList<GeneticCodeOption>();
    /**
     * A single instance, created once, used as the default selection for every combo box made by
     * addComboBoxOptionTo.
     */
    private static final GeneticCodeOption universalOption = new GeneticCodeOption(GeneticCode.UNIVERSAL);
    static {
        for (GeneticCode gc : GeneticCode.getStandardGeneticCodes()) {
            standardGeneticCodes.add(new GeneticCodeOption(gc));
        }
    }

    public static List<GeneticCodeOption> getStandardGeneticCodes() {
        // A read-only view of the options built at class load, so callers get the same instances
        // each time and cannot change the shared list.
        return Collections.unmodifiableList(standardGeneticCodes);
    }

    /**
     * Built fresh on every call, so custom codes defined after class load are included.
     */
    public static List<GeneticCodeOption> getCustomGeneticCodes() {
        List<GeneticCodeOption> result = new ArrayList<GeneticCodeOption>();
        for(GeneticCode gc : GeneticCode.getCustomGeneticCodes()) {
            result.add(new GeneticCodeOption(gc));
        }
        return result;
    }

    /**
     * Standard codes come first and custom ones after; the combo box shows them in this order.
     */
    public static List<GeneticCodeOption> getAllGeneticCodes() {
        List<GeneticCodeOption> result = new ArrayList<GeneticCodeOption>();
        result.addAll(getStandardGeneticCodes());
        result.addAll(getCustomGeneticCodes());
        return result;
    }

    public static Options.ComboBoxOption<GeneticCodeOption> addComboBoxOptionTo(Options options, String key, String label) {
        List<GeneticCodeOption> allOptions = getAllGeneticCodes();
        return options.addComboBoxOption(key, label,
                allOptions.toArray(new GeneticCodeOption[allOptions.size()]), universalOption);
    }

    /**
     * The annotated document may be null here; when neither fields nor annotations give a code,
     * the result comes from the global default in getDefaultGeneticCode().
     */
    public static GeneticCode getGeneticCode(SequenceDocument sequence) {

        AnnotatedPluginDocument annotatedSequence =
                DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequence);

        GeneticCode geneticCode = getDefaultGeneticCode(annotatedSequence, sequence);
        if (geneticCode != null) {
            return geneticCode;
        } else {
            return getDefaultGeneticCode();
        }
    }

    /**
     * Gets the genetic code from the genetic code field of the document, or if that field is not set,
     * from the annotations of the sequence or of its sequence tracks.
     *
     * @param annotatedSequence     The annotated sequence document, may be null
     * @param sequence              The sequence document
     * @return The genetic code describing the <b>annotatedSequence</b> or <b>sequence</b>, or null if none was found
     */
    public static GeneticCode getDefaultGeneticCode(AnnotatedPluginDocument annotatedSequence, SequenceDocument sequence) {

        // Try to get the genetic code from the AnnotatedPluginDocument
        Object gr = annotatedSequence != null ?
                annotatedSequence.getFieldValue(DocumentField.GENETIC_CODE_FIELD.getCode()) : null;

        // A field on the annotated document takes precedence over one on the sequence itself.
        if(gr == null) {
            gr = sequence.getFieldValue(DocumentField.GENETIC_CODE_FIELD.getCode());
        }

        if (gr != null) {
            // If a field value is present but valueOf gives null, the annotation search in the
            // else branch is not reached and the method returns null.
            GeneticCode gc = GeneticCode.valueOf(gr.toString());
            if (gc != null) {
                return gc;
            }
        } else {
            // Try to get the genetic code from the sequence's annotations
            GeneticCode gc = getGeneticCodeFromAnnotations(sequence.getSequenceAnnotations());
            if(gc != null) {
                return gc;
            }

            // Try to get the genetic code from the sequence track annotations
            SequenceTrack.Manager m = SequenceTrack.getTrackManager(sequence);
            if(m != null) {
                List<SequenceTrack<?>> tracks = m.getTracks();
                for(SequenceTrack<?> track : tracks) {
                    // Only tracks reporting at least one CDS annotation have their annotations
                    // loaded.
                    if(track.getSequenceAnnotationTypeCount("CDS") > 0) {
                        List<SequenceAnnotation> annotations = null;
                        try {
                            annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                        } catch(RuntimeException e) {
                            // A track whose annotation load fails with an
                            // XMLSerializationException cause is skipped; any other runtime
                            // failure is rethrown.
                            if (e.getCause() instanceof XMLSerializationException) {
                                continue;
                            }
                            throw e;
                        }
                        gc = getGeneticCodeFromAnnotations(annotations);
                        if(gc != null) {
                            return gc;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static GeneticCode getGeneticCodeFromAnnotations(List<SequenceAnnotation> annotations) {
        // The first annotation that yields a code wins; an empty list gives null.
        for(SequenceAnnotation annotation : annotations) {
            GeneticCode gc = SequenceExtractionUtilities.getGeneticCode(annotation);
            if(gc != null) {
                return gc;
            }
        }
        return null;
    }

    public static GeneticCode getDefaultGeneticCode() {
        return GeneticCode.getDefaultGeneticCode();
    }

    /**
     * Changes the global default that getGeneticCode falls back to.
     */
    public static void setDefaultGeneticCode(GeneticCode geneticCode) {
        GeneticCode.setDefaultGeneticCode(geneticCode);
    }
}
