package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Methods for converting annotations from a type used in Geneious to annotations suitable being exported to genbank
 * formats such as genbank xml or genbank flat files
 */
public class AnnotationExportConverter {
    /**
     * Lower-cased feature keys, read once from feature.txt next to GenBankXmlExporter; callers
     * must lower-case a type before looking it up.
     */
    private static final Set<String> knownFeatureTypes;
    /**
     * Maps a lower-cased qualifier name to the lower-cased feature keys it may appear on, built
     * from the "qualifier feature" lines of qualifier_feature.txt.
     */
    private static final Map<String,Set<String>> qualifiersByFeature;
    static {
        knownFeatureTypes = new HashSet<String>();
        qualifiersByFeature = new HashMap<String,Set<String>>();
        // If either resource fails to read, the stack trace is printed and the class still loads
        // with whatever was read so far. With empty tables every type counts as unknown and only
        // foreign interval qualifiers survive toKnownFeatureType.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(GenBankXmlExporter.class.getResourceAsStream("feature.txt")));
            while(reader.ready()) {
                knownFeatureTypes.add(reader.readLine().toLowerCase());
            }
            reader.close();
            BufferedReader reverseReader = new BufferedReader(new InputStreamReader(GenBankXmlExporter.class.getResourceAsStream("qualifier_feature.txt")));
            while(reverseReader.ready()) {
                // Lines are trimmed so that blank and "#" lines can be skipped; every other line
                // must hold at least two space-separated tokens, the qualifier first and the
                // feature key second.
                String line = reverseReader.readLine().trim();
                if(line.startsWith("#") || "".equals(line)) {
                    continue;
                }
                line = line.toLowerCase();
                String[] parts = line.split(" +");
                Set<String> annotations = qualifiersByFeature.get(parts[0]);
                if(annotations == null) {
                    annotations = new HashSet<String>();
                    qualifiersByFeature.put(parts[0], annotations);
                }
                annotations.add(parts[1]);
            }
            reverseReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the Geneious type note for annotation
     *
     * @param annotation The annotation to set the note on
     * @param geneiousType The Geneious type
     * @param replace If there is already a geneious type note, should it be replaced (otherwise the existing one is removed and no new one is added)
     */
    static void setGeneiousType(SequenceAnnotation annotation, String geneiousType, boolean replace) {
        // Only the first "Geneious type: " note is examined. The break falls through to the add
        // below, while the return skips it. When no such note exists, a note is always added
        // whatever replace says.
        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if(qualifier.getName().equals("note") && qualifier.getValue().startsWith("Geneious type: ")) {
                annotation.removeQualifier(qualifier);
                if(replace) {
                    break;
                }
                return;
            }
        }
        annotation.addQualifier("note", "Geneious type: " + geneiousType);
    }

    /**
     * Converts an annotation that has a type not known to GenBank into a known type (most likely "misc_feature").
     * Qualifiers that are standard for the new type are transferred, as are foreign interval qualifiers; other qualifiers are dropped
     *
     * @param annotation The {@link SequenceAnnotation} to convert
     * @return The converted {@link SequenceAnnotation}
     */
    static SequenceAnnotation toKnownFeatureType(SequenceAnnotation annotation) {
        // The lookup ignores case, but a known type keeps its original casing in newType.
        boolean isUnknown = !knownFeatureTypes.contains(annotation.getType().toLowerCase());
        String newType = isUnknown ? "misc_feature" : annotation.getType();
        // A fresh annotation is built instead of a copy, so only the intervals and the qualifiers
        // that pass the filter below carry over. Its name starts out equal to its type.
        SequenceAnnotation newAnnotation = new SequenceAnnotation(newType, newType);
        if(isUnknown) {
            // newAnnotation has no qualifiers yet, so this always just adds the note, and the note
            // comes before every copied qualifier.
            setGeneiousType(newAnnotation, annotation.getType(), false);
        }
        //add the intervals
        newAnnotation.addIntervals(annotation.getIntervals());
        //add the qualifiers
        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            // A qualifier, including a "note", survives only if qualifier_feature.txt lists it for
            // newType; for an unknown type that means it must be valid on misc_feature.
            if(isQualifierOfFeature(newType, qualifier) || isForeignIntervalQualifier(qualifier)) {
                newAnnotation.addQualifier(qualifier);
            }
        }
        return newAnnotation;
    }

    private static boolean isForeignIntervalQualifier(SequenceAnnotationQualifier qualifier) {
        return qualifier.getName().equals("Foreign Intervals");
    }

    private static boolean isQualifierOfFeature(String featureType, SequenceAnnotationQualifier qualifier) {
        // Both sides are lower-cased because the table was stored in lower case.
        Set<String> applicableFeatures = qualifiersByFeature.get(qualifier.getName().toLowerCase());
        return applicableFeatures != null && applicableFeatures.contains(featureType.toLowerCase());
    }

    /**
     * If the annotation name is different to the type, add the annotation name as
     * a qualifier
     *
     * @param annotation The annotation
     * @return The converted annotation, or the original annotation if no change is needed
     */
    static SequenceAnnotation addGeneiousNameNote(SequenceAnnotation annotation) {
        // The caller's annotation is never changed; a copy gets the note. The note is the only
        // record of the name, because mapForExport later sets every name to its type.
        if (!annotation.getName().equals(annotation.getType())) {
            annotation = new SequenceAnnotation(annotation);
            annotation.addQualifier("note", "Geneious name: " + annotation.getName());
        }
        return annotation;
    }

    /**
     * Filters out annotations that are Geneious regions
     *
     * @param annotations The annotations to filter
     * @return The filtered annotations
     */
    static List<SequenceAnnotation> filterOutRegions(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> filtered = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : annotations) {
            // Exact, case-sensitive match on the type; only these two types are removed.
            if(!"translated region".equals(annotation.getType()) && !"extracted region".equals(annotation.getType())) {
                filtered.add(annotation);
            }
        }
        return filtered;
    }

    /**
     * Removes the NCBI feature key and join type qualifiers from a copy of the annotation, optionally using the
     * feature key as the new annotation type
     *
     * @param annotation The annotation
     * @param changeType Should the annotation type be replaced.  If annotation type already matches what was specified then it will NOT be added as a type qualifier
     * @return The converted annotation
     */
    public static SequenceAnnotation fromNcbiFeatureKey(SequenceAnnotation annotation, boolean changeType) {
        // Works on a copy and iterates over a snapshot, because qualifiers are removed inside the
        // loop.
        annotation = new SequenceAnnotation(annotation);
        for(SequenceAnnotationQualifier qualifier : new ArrayList<SequenceAnnotationQualifier>(annotation.getQualifiers())) {
            if("NCBI Feature Key".equals(qualifier.getName())) {
                annotation.removeQualifier(qualifier);
                // When the key differs from the type, the old type is kept in a "Geneious type: "
                // note before the type changes. For example, type "gene" with key "CDS" becomes
                // type "CDS" with the note "Geneious type: gene".
                if(changeType && !annotation.getType().equals(qualifier.getValue())) {
                    setGeneiousType(annotation, annotation.getType(), true);
                    annotation.setType(qualifier.getValue());
                }
            } else if("NCBI Join Type".equals(qualifier.getName())) {
                annotation.removeQualifier(qualifier);
            }
        }
        return annotation;
    }

    /**
     * reads the join type qualifier from an annotation
     * @param annotation an annotation
     * @return "join", "bond", "order" if a qualifier with that value exists on the given annotation.  "order" if the
     * qualifier has any other value, null if the annotation has no join type qualifier
     */
    public static String getJoinType(SequenceAnnotation annotation) {
        // Only the first join type qualifier counts; any value other than join, order or bond is
        // reported as "order".
        for(SequenceAnnotationQualifier qualifier : new ArrayList<SequenceAnnotationQualifier>(annotation.getQualifiers())) {
            if("NCBI Join Type".equals(qualifier.getName())) {
                String joinType = qualifier.getValue();
                if("join".equals(joinType) || "order".equals(joinType) || "bond".equals(joinType)) {
                    return joinType;
                } else {
                    return "order";
                }
            }
        }
        return null;
    }

    private static SequenceAnnotation copyWithNameFromType(SequenceAnnotation annotation) {
        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
        newAnnotation.setName(newAnnotation.getType());
        return newAnnotation;
    }

    /**
     * replaces an annotation type that is longer than 15 characters with "misc_feature", keeping the original type in a note
     *
     *@param annotation the annotation
     */
    static SequenceAnnotation truncateLongType(SequenceAnnotation annotation) {
        // Example: a 16-character type becomes misc_feature, while a 15-character type is kept
        // unchanged.
        if(annotation.getType().length() > 15) {
            SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
            newAnnotation.setType("misc_feature");
            // Passes the original type because the copy's type was already changed. If the copy
            // already carries a "Geneious type: " note, false removes it and adds none.
            setGeneiousType(newAnnotation, annotation.getType(), false);
            return newAnnotation;
        } else {
            return annotation;
        }
    }

    /**
     * Converts a list of annotations for export.  Returns a map contain the annotations and what sort of join type each should have
     *
     * @param original The list of annotations to export
     * @param preserveKeysAndTypes Whether feature keys that are unknown by GenBank should be preserved (in a qualifier) or not
     * @param addNameNote Whether annotations with a name different to the key should have the name as a qualifier
     * @return A map mapping the converted annotations to the join type
     */
    public static Map<SequenceAnnotation,String> mapForExport(List<SequenceAnnotation> original, boolean preserveKeysAndTypes, boolean addNameNote) {
        // LinkedHashMap keeps the input order for the writers. Converted annotations that are
        // equal share one entry, and the later join type wins.
        Map<SequenceAnnotation,String> result = new LinkedHashMap<SequenceAnnotation, String>();
        for(SequenceAnnotation annotation : filterOutRegions(original)) {
            // The join type must be read before fromNcbiFeatureKey strips its qualifier.
            String joinType = getJoinType(annotation);
            annotation = fromNcbiFeatureKey(annotation, preserveKeysAndTypes);
            if(addNameNote) {
                annotation = addGeneiousNameNote(annotation);
            }
            SequenceAnnotation convertedAnnotation;
            if(preserveKeysAndTypes) {
                convertedAnnotation = toKnownFeatureType(annotation);
            } else {
                convertedAnnotation = truncateLongType(annotation);
            }
            // The name is always replaced by the type after conversion, so a differing name
            // survives only as the note added above.
            result.put(copyWithNameFromType(convertedAnnotation), joinType);
        }
        return result;
    }

    /**
     * Determines if an export is lossless for the given list of annotations
     *
     * see equals(SequenceAnnotation) to see which properties are checked
     *
     * @param original A list of annotations to export
     * @return true if exporting these annotations would result in no data loss
     */
    public static boolean isExportLossless(List<SequenceAnnotation> original) {
        // Lossless means that truncating and preserving give equal annotation-to-join-type maps.
        // Any type that feature.txt does not know, or one longer than 15 characters, makes the
        // maps differ.
        Map<SequenceAnnotation,String> gbann = new HashMap<SequenceAnnotation, String>(mapForExport(original, false, false));
        Map<SequenceAnnotation,String> preserved = new HashMap<SequenceAnnotation, String>(mapForExport(original, true, false));
        return gbann.equals(preserved);
    }

    /**
     * Returns true if the documents can be exported without losing any annotations
     *
     * @param documents The documents to check
     * @return true if the documents can be exported losslessly
     */
    public static boolean canExportLosslessly(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument document : documents) {
            // A document that cannot be loaded throws IllegalArgumentException, which getOptions
            // catches. Documents that are not sequences, alignments or lists count as lossless.
            PluginDocument pluginDocument = document.getDocumentOrThrow(IllegalArgumentException.class);
            if(pluginDocument instanceof SequenceDocument) {
                SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;
                if(!isExportLossless(sequenceDocument.getSequenceAnnotations())) {
                    return false;
                }
            }
            else if(pluginDocument instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument sequenceDocument = (SequenceAlignmentDocument) pluginDocument;
                if(!allAnnotationsLossless(sequenceDocument.getSequences())) {
                    return false;
                }
            }
            else if(pluginDocument instanceof SequenceListDocument) {
                SequenceListDocument sequenceDocument = (SequenceListDocument) pluginDocument;
                if(!allAnnotationsLossless(sequenceDocument.getNucleotideSequences()) ||
                    !allAnnotationsLossless(sequenceDocument.getAminoAcidSequences())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean allAnnotationsLossless(List<? extends SequenceDocument> sequences) {
        for(SequenceDocument sequence : sequences) {
            if(!AnnotationExportConverter.isExportLossless(sequence.getSequenceAnnotations())) {
                return false;
            }
        }
        return true;
    }

}
