package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * A utility class which contains methods for creating and manipulating sequence annotations which are to be output to
 * an ncbi-compatible file format.
 * @noinspection UnusedDeclaration
 */
@SuppressWarnings({"WeakerAccess"})
public class AnnotationConverter {
    // Must be set before any export. buildExportMap calls it for every annotation without a null
    // check.
    static StandardNameResolver nameResolver = null;

    /**
     * Allows you to set a custom name resolver
     *
     * @param standardNameResolver the instance to use
     */
    static void setNameResolver(StandardNameResolver standardNameResolver) {
        nameResolver = standardNameResolver;
    }

    /**
     * The SequenceAnnotationQualifier name for the gene name.
     */
    public static final String LABEL = "label";

    /**
     * The key for the "standard name" qualifier in GenBank annotations.
     */
    private static final String STANDARD_NAME_KEY = "standard_name";

    // Prefix used for name notes, and a name note is added only when the name differs from the
    // type.
    private static final String GENEIOUS_NAME_PREFIX = "Geneious name: ";

    // Marks the note that holds a type which could not be written as an NCBI feature type.
    private static final String GENEIOUS_TYPE_PREFIX = "Geneious type: ";
    private static final String FOREIGN_INTERVALS_QUALIFIER = "Foreign Intervals";

    /**
     * The key for storing the feature key on SequenceAnnotations when they are converted from NCBI-compatible
     * annotations to Geneious annotations.
     */
    public static final String NCBI_FEATURE_KEY = "NCBI Feature Key";

    private static final String NCBI_JOIN_TYPE_QUALIFIER = "NCBI Join Type";

    private static final String FEATURE_TYPES_RESOURCE = "feature.txt";

    private static final String QUALIFIER_FEATURES_RESOURCE = "qualifier_feature.txt";

    // Filled once from feature.txt with original case kept. Every trimmed line is added, blank
    // ones included.
    private static final List<String> featureTypes = new ArrayList<String>();

    // Maps a lowercased qualifier name to the lowercased feature types that allow it.
    private static final Map<String, Set<String>> allowedQualifiersByFeature = new HashMap<String, Set<String>>();
    private static IOException qualifierLoadError = null;
    private static IOException featureLoadError = null;
    private static final String NOTE_QUALIFIER = "note";

    /**
     * The NCBI feature type for "misc. features". Annotations with unsupported feature types will be written with this feature type.
     */
    public static final String TYPE_MISC_FEATURE = "misc_feature";
    // Also serves as the lock. The flag is set before loading, so a failed or partial load is
    // never retried, and the stored error is thrown on every later call.
    private static final AtomicBoolean qualifierLoadStarted = new AtomicBoolean(false);

    private static void ensureQualifierFeaturesLoaded() throws DocumentOperationException {
        synchronized (qualifierLoadStarted) {
            if(!qualifierLoadStarted.getAndSet(true)) {
                try {
                    readResourceLines(QUALIFIER_FEATURES_RESOURCE, new Consumer<String>() {
                        public void accept(String s) {
                            addQualifierFeatureLine(s);
                        }
                    });
                } catch (IOException ex) {
                    qualifierLoadError = ex;
                }
            }
        }

        if(qualifierLoadError != null) {
            throw new DocumentOperationException("Could not create strict annotation.  Reason: " + qualifierLoadError.getMessage());
        }
    }

    // A line reads "qualifier feature". Lines starting with # and empty lines are skipped, and any
    // tokens after the second are ignored. Every other line needs at least two tokens.
    private static void addQualifierFeatureLine(String line) {
        if(!line.startsWith("#") && !"".equals(line)) {
            String[] parts = line.toLowerCase().split(" +");
            allowedQualifiersByFeature.computeIfAbsent(parts[0], new Function<String, Set<String>>() {
                public Set<String> apply(String k) {
                    return new HashSet<String>();
                }
            }).add(parts[1]);
        }
    }

    private static final AtomicBoolean featureLoadStarted = new AtomicBoolean(false);

    private static void ensureFeatureTypesLoaded() throws DocumentOperationException {
        synchronized (featureLoadStarted) {
            if(!featureLoadStarted.getAndSet(true)) {
                try {
                    readResourceLines(FEATURE_TYPES_RESOURCE, new Consumer<String>() {
                        public void accept(String s) {
                            featureTypes.add(s);
                        }
                    });
                } catch (IOException ex) {
                    featureLoadError = ex;
                }
            }
        }
        if(featureLoadError != null) {
            throw new DocumentOperationException("Could not create strict annotation.  Reason: " + featureLoadError.getMessage());
        }
    }

    private static void readResourceLines(String resourceName, Consumer<String> lineConsumer) throws IOException {


        // The name has no leading slash, so it is resolved relative to this class's package.
        InputStream in = AnnotationConverter.class.getResourceAsStream(resourceName);
        if(in == null) {
            throw new IOException("Resource " + resourceName + " not found.  Try reinstalling Geneious.");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        String line;
        while((line = reader.readLine()) != null) {
            // Lines are trimmed before they are stored or parsed, so surrounding spaces in the
            // resource files don't matter.
            lineConsumer.accept(line.trim());
        }

        reader.close();
    }

    /**
     * Sets the type of the specified annotation in the note qualifier.
     *
     * @param annotation The annotation to set the name on
     * @param type The type to set
     * @param ignoreExisting If true then an existing type note is replaced by a new one. Otherwise an existing type note
     * is only removed, and a new note is added only if none existed
     */
    private static void setGeneiousType(SequenceAnnotation annotation, String type, boolean ignoreExisting) {
        // Only the first type note is handled. Removal is followed at once by return or break, so
        // the loop never continues over a changed qualifier list.
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if(qualifier.getName().equals(NOTE_QUALIFIER)) {
                String value = qualifier.getValue();
                if (value.startsWith(GENEIOUS_TYPE_PREFIX)) {
                    annotation.removeQualifier(qualifier);
                    // With ignoreExisting false, finding a type note removes it and adds nothing.
                    if (!ignoreExisting) {
                        return;
                    }
                    break;
                }
            }
        }
        annotation.addQualifier(NOTE_QUALIFIER, GENEIOUS_TYPE_PREFIX + type);
    }


    private static int indexOfIgnoreCase(List<String> list, String s) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks the supplied annotation against lists of known NCBI feature types and qualifiers and returns a new
     * instance of <code>SequenceAnnotation</code> with a supported type (or misc_feature) and unsupported qualifiers
     * removed.
     *
     * @param annotation The annotation to sanitize
     * @return A new instance of <code>SequenceAnnotation</code> with unsupported qualifiers and type removed.
     * @throws DocumentOperationException If an error occurs when loading the feature/qualifier tables required for this
     *                                    method.
     */
    public static SequenceAnnotation getStrictAnnotation(SequenceAnnotation annotation) throws DocumentOperationException {
        ensureFeatureTypesLoaded();
        SequenceAnnotation goodAnnotation = annotation;

        String originalAnnotationType = goodAnnotation.getType();
        // Polymorphism is mapped to the NCBI feature type "variation" before lookup.
        if ("Polymorphism".equals(originalAnnotationType)) {
            originalAnnotationType = "variation";
        }

        // Get the correct type case (see file feature.txt for correct names, they are case sensitive)
        int correctFeatureForGenbankIndex = indexOfIgnoreCase(featureTypes, originalAnnotationType.toLowerCase());
        // An exact-case hit is checked on its own, so a type valid only when case is ignored is
        // still recorded. For example, "cds" is written as the table's casing and a note "Geneious
        // type: cds" is added.
        int correctFeatureCaseIndex = featureTypes.indexOf(originalAnnotationType);
        boolean isValidFeatureForGenbank = correctFeatureForGenbankIndex >= 0;
        String correctFeature = isValidFeatureForGenbank ? featureTypes.get(correctFeatureForGenbankIndex) : TYPE_MISC_FEATURE;
        // The name is set to the feature type, so the original name survives only in qualifiers.
        goodAnnotation = new SequenceAnnotation(correctFeature, correctFeature);
        if(!isValidFeatureForGenbank || correctFeatureCaseIndex < 0) {
            setGeneiousType(goodAnnotation, originalAnnotationType, false);
        }

        goodAnnotation.addIntervals(annotation.getIntervals());


        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {   //go through all the old annotation's qualifiers
            // Qualifiers are checked against the corrected feature, not the original type. Foreign
            // Intervals is kept for every feature.
            if(isAllowedQualifier(correctFeature, qualifier) || isForeignIntervalQualifier(qualifier)) {  //if it is allowed we add it ...
                goodAnnotation.addQualifier(qualifier);
            }

        }
        return goodAnnotation;
    }

    private static boolean isForeignIntervalQualifier(SequenceAnnotationQualifier qualifier) {
        return qualifier.getName().equals(FOREIGN_INTERVALS_QUALIFIER);
    }

    private static boolean isAllowedQualifier(String feature, SequenceAnnotationQualifier qualifier) throws DocumentOperationException {
        // Table loading is deferred until a qualifier is first checked.
        ensureQualifierFeaturesLoaded();//ensure it is only loaded once

        Set<String> allowedForFeatures = allowedQualifiersByFeature.get(qualifier.getName().toLowerCase());
        // Both sides are lowercased to match the case of the loaded table.
        return allowedForFeatures != null && allowedForFeatures.contains(feature.toLowerCase());
    }

    /**
     * Adds a note qualifier in the format "Geneious name: [name]" to the supplied annotation if it has a name other
     * than its type. If no note is required the annotation will be returned unchanged.
     *
     * @param annotation The annotation to add a note to.
     * @return The parameter <code>annotation</code> or, if the annotation needed a note added, a new instance of <code>SequenceAnnotation</code>
     */
    public static SequenceAnnotation getWithNameAddedAsNote(SequenceAnnotation annotation) {
        if (!annotation.getName().equals(annotation.getType())) {
            // Copied before the note is added, so the caller's annotation is never changed. When
            // no note is needed, the same instance is returned.
            annotation = new SequenceAnnotation(annotation);
            annotation.addQualifier("note", GENEIOUS_NAME_PREFIX + annotation.getName());
        }
        return annotation;
    }

    /**
     * Removes hidden annotations from the supplied list.
     *
     * @param annotations The annotations you wish to remove invisible annotations from.
     * @return A list containing only annotations which are visible to the user.
     */
    public static List<SequenceAnnotation> getWithAnnotationsInvisibleToUserRemoved(Iterable<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> filteredAnnotations = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotation annotation : annotations) {
            if (!annotation.isInvisible()) {
                filteredAnnotations.add(annotation);
            }
        }

        return filteredAnnotations;
    }

    /**
     * Removes hidden qualifiers from the supplied annotations
     *
     * @param annotations The annotations you wish to remove hidden qualifiers from.
     * @return A list containing copies of the annotations with hidden qualifiers removed.
     */
    static List<SequenceAnnotation> getWithHiddenQualifiersRemoved(Iterable<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> filteredAnnotations = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotation toAdd = new SequenceAnnotation(annotation);

            // Iterates the source's qualifiers so removals on the copy don't disturb the loop.
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.isHidden()) {
                    toAdd.removeQualifier(qualifier);
                }
            }

            filteredAnnotations.add(toAdd);
        }

        return filteredAnnotations;
    }

    /**
     * Generates a copy of the supplied annotation with any "NCBI Feature Key" and "NCBI Join Type" qualifiers removed.
     * If <code>sourceIsGeneious</code> is true and a feature key differs from the type, the current type is preserved
     * as a note and the type is set to the feature key's value.
     *
     * @param annotation      The SequenceAnnotation to generate a 'fixed' copy of
     * @param sourceIsGeneious if true then this will preserve the Geneious type as a note and set the type back to the NCBI type if
     * the type differs from it
     * @return A new instance of a SequenceAnnotation without those qualifiers.
     */
    public static SequenceAnnotation getWithNcbiFeatureKeyAndJoinTypeQualifierRemoved(SequenceAnnotation annotation, boolean sourceIsGeneious) {
        SequenceAnnotation noFeatureTypeQualifierAnnotation = new SequenceAnnotation(annotation);  //clone the current annotation...
        // Removals happen while iterating, hence the separate list.
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>(noFeatureTypeQualifierAnnotation.getQualifiers()); //copy the list of qualifiers because we will be modifying them

        for (SequenceAnnotationQualifier s : qualifiers) {
            if (NCBI_FEATURE_KEY.equals(s.getName())) { //if it has the "NCBI Feature Key" qualifier...
                noFeatureTypeQualifierAnnotation.removeQualifier(s);   //..then remove it
                // For example, type "gene fragment" with key "misc_feature" becomes type
                // misc_feature plus the note "Geneious type: gene fragment". Any earlier type note
                // is replaced.
                if (sourceIsGeneious && !noFeatureTypeQualifierAnnotation.getType().equals(s.getValue())) {
                    setGeneiousType(noFeatureTypeQualifierAnnotation, noFeatureTypeQualifierAnnotation.getType(), true);
                    noFeatureTypeQualifierAnnotation.setType(s.getValue());
                }
            } else if(NCBI_JOIN_TYPE_QUALIFIER.equals(s.getName())) {
                noFeatureTypeQualifierAnnotation.removeQualifier(s);
            }
        }

        return noFeatureTypeQualifierAnnotation;
    }

    /**
     * Gets the join type stored on the given annotation. The join type might be "join", "order", "bond".
     *
     * @param annotation The annotation to get the join type from
     * @return The join type. Null if there is none.
     */
    public static String getJoinType(SequenceAnnotation annotation) {
        // The first join type qualifier decides. Any value other than join, order or bond is
        // reported as "order". With no such qualifier the result is null.
        for (SequenceAnnotationQualifier s : new ArrayList<SequenceAnnotationQualifier>(annotation.getQualifiers())) {
            if (NCBI_JOIN_TYPE_QUALIFIER.equals(s.getName())) {
                String joinType = s.getValue();
                if("join".equals(joinType) || "order".equals(joinType) || "bond".equals(joinType)) {
                    return joinType;
                }
                return "order";
            }
        }

        return null;
    }

    // Overwrites the name with the type. Export relies on the label or standard_name qualifier set
    // earlier to carry the real name.
    private static SequenceAnnotation withTypeAsName(SequenceAnnotation annotation) {
        SequenceAnnotation annotationWithTypeAsName = new SequenceAnnotation(annotation);
        //noinspection deprecation
        annotationWithTypeAsName.setName(annotationWithTypeAsName.getType());
        return annotationWithTypeAsName;
    }

    /**
     * For an annotation with a type longer than 15 characters, returns a copy with the type set to misc_feature and
     * the original type kept in a note qualifier.
     *
     * @param annotation input
     * @return output
     */
    public static SequenceAnnotation getWithOverlyLongSequenceTypePreserved(SequenceAnnotation annotation) {
        // The limit is more than 15. "restriction site" (16 characters) becomes misc_feature,
        // while a 15-character type is kept. An existing type note on the copy is removed and not
        // replaced.
        if (annotation.getType().length() > 15) {
            SequenceAnnotation annotationCopy = new SequenceAnnotation(annotation);
            annotationCopy.setType(TYPE_MISC_FEATURE);
            setGeneiousType(annotationCopy, annotation.getType(), false);
            return annotationCopy;
        }
        return annotation;
    }

    /**
     * The export table has the following structure:
     *
     * <table border="1"><tr><th>KEY<th>VALUE</tr><tr> <td><code>SequenceAnnotation</code></td> <td>the join type (i.e. order/join) or
     * <code>null</code> if its not joined</td> </tr> </table>
     * <p/>
     * Note: This function excludes annotations (or individual qualifiers) that the user has marked invisible.
     *
     * @param annotations list supplied annotations
     * @param fixNameSpaces if true then the annotations are converted to strict NCBI form (standard_name qualifier, known feature
     * types and qualifiers only, restriction sites skipped)
     * @return a mapping from annotation to join type,  see description above
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          If the feature/qualifier tables could not be loaded.
     */
    public static Map<SequenceAnnotation, String> getModifiedForExport(Iterable<SequenceAnnotation> annotations, boolean fixNameSpaces) throws DocumentOperationException {
        // Always sets a name qualifier.
        return getModifiedForExport(annotations, fixNameSpaces, true);
    }

    /**
     * The export table has the following structure:
     *
     * <table border="1"><tr><th>KEY<th>VALUE</tr><tr> <td><code>SequenceAnnotation</code></td> <td>the join type (i.e. order/join) or
     * <code>null</code> if its not joined</td> </tr> </table>
     * <p/>
     * Note: This function excludes annotations (or individual qualifiers) that the user has marked invisible.
     *
     * @param annotations list supplied annotations
     * @param fixNameSpaces if true then the annotations are converted to strict NCBI form (standard_name qualifier, known feature
     * types and qualifiers only, restriction sites skipped)
     * @param alwaysSetName if true, then a &quot;label&quot; (or &quot;standard_name&quot;) qualifier will always be set with the name of the annotation.
     * @return a mapping from annotation to join type,  see description above
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          If the feature/qualifier tables could not be loaded.
     */
    @SuppressWarnings("ConstantConditions")
    public static Map<SequenceAnnotation, String> getModifiedForExport(Iterable<SequenceAnnotation> annotations, boolean fixNameSpaces, boolean alwaysSetName) throws DocumentOperationException {
        // A length of -1 and a null flag turn off the truncation check.
        return buildExportMap(annotations, fixNameSpaces, alwaysSetName, -1, false, null);
    }

    // Keeps input order. Invisible annotations and hidden qualifiers are dropped first.
    private static Map<SequenceAnnotation, String> buildExportMap(Iterable<SequenceAnnotation> annotations, boolean fixNameSpaces,
                                                                 boolean alwaysSetName, int sequenceLength, boolean circular,
                                                                 AtomicBoolean truncatedFlag) throws DocumentOperationException {

        Map<SequenceAnnotation, String> modifiedAnnotations = new LinkedHashMap<SequenceAnnotation, String>();

        for(SequenceAnnotation annotation : getWithAnnotationsAndQualifiersInvisibleToTheUserRemoved(annotations)) {
            // Must run before the next step, which strips the join type qualifier.
            String joinType = AnnotationConverter.getJoinType(annotation);

            SequenceAnnotation sourceAnnotation = annotation; // Stash the source annotation since we will be mutating "annotation".
            annotation = AnnotationConverter.getWithNcbiFeatureKeyAndJoinTypeQualifierRemoved(annotation, fixNameSpaces);
            //noinspection UnnecessaryLocalVariable
            SequenceAnnotation annotationWithAdjustedLabelQualifier = annotation;

            // Resolved from the unmodified annotation.
            String standardName = nameResolver.getStandardName(sourceAnnotation);
            // A null standard name always gets the name qualifier written.
            if (alwaysSetName || standardName == null || !standardName.equals(annotationWithAdjustedLabelQualifier.getName())) {
                annotationWithAdjustedLabelQualifier.setQualifier(fixNameSpaces ? STANDARD_NAME_KEY : LABEL, annotationWithAdjustedLabelQualifier.getName());
            }

            SequenceAnnotation withGeneiousQualifierStripped;
            if(fixNameSpaces) {
                // In strict mode the type may already have been replaced by the NCBI feature key.
                if(annotationWithAdjustedLabelQualifier.getType().equals("restriction site")) {
                    continue; // Restriction sites are only exported in non-strict mode.
                }
                withGeneiousQualifierStripped = getStrictAnnotation(annotationWithAdjustedLabelQualifier);
            }
            else {
                withGeneiousQualifierStripped = getWithOverlyLongSequenceTypePreserved(annotationWithAdjustedLabelQualifier);
            }

            // Uses the source annotation, so the check sees the original type and intervals.
            if (truncatedFlag != null && isCdsOrOrf(sourceAnnotation) && hasTruncatedOrOutOfRangeInterval(sourceAnnotation, sequenceLength, circular)) {
                truncatedFlag.getAndSet(true);
            }

            modifiedAnnotations.put(withTypeAsName(withGeneiousQualifierStripped), joinType);
        }

        return modifiedAnnotations;
    }

    public static boolean isCdsOrOrf(SequenceAnnotation annotation) {
        return "CDS".equalsIgnoreCase(annotation.getType()) || "ORF".equalsIgnoreCase(annotation.getType());
    }

    // Truncated ends always count. The 1-based range check applies only to linear sequences of
    // positive length. For example, with length 100, interval 95..105 is flagged when linear but
    // not when circular.
    public static boolean hasTruncatedOrOutOfRangeInterval(SequenceAnnotation annotation, int sequenceLength, boolean circular) {
        return annotation.getIntervals().stream().anyMatch(i -> {
            if(i.isTruncatedAtMinimumIndex() || i.isTruncatedAtMaximumIndex()) return true;
            return !circular && sequenceLength > 0 && (i.getMinimumIndex() < 1 || i.getMaximumIndex() > sequenceLength);
        });
    }

    public static List<SequenceAnnotation> getWithAnnotationsAndQualifiersInvisibleToTheUserRemoved(Iterable<SequenceAnnotation> annotations) {
        return AnnotationConverter.getWithHiddenQualifiersRemoved(
                AnnotationConverter.getWithAnnotationsInvisibleToUserRemoved(annotations));
    }

    // Both passes use alwaysSetName false and both may set truncatedFlag. The result depends on
    // equals of SequenceAnnotation.
    private static boolean exportsMatch(Iterable<SequenceAnnotation> annotations, int sequenceLength, boolean circular,
                                        AtomicBoolean truncatedFlag) throws DocumentOperationException {
        Map<SequenceAnnotation, String> geneious = new LinkedHashMap<SequenceAnnotation, String>(
                buildExportMap(annotations, false, false, sequenceLength, circular, truncatedFlag));
        Map<SequenceAnnotation, String> ncbi = new LinkedHashMap<SequenceAnnotation, String>(
                buildExportMap(annotations, true, false, sequenceLength, circular, truncatedFlag));

        return geneious.equals(ncbi);
    }

    /**
     * Returns whether the annotations of the given documents give the same result when exported in strict NCBI mode
     * as in non-strict mode.
     *
     * @param documents input
     * @param truncatedFlag set to true if a nucleotide CDS or ORF annotation is truncated or out of range; may be null
     * @return boolean
     */
    public static boolean isExportStable(AnnotatedPluginDocument[] documents, AtomicBoolean truncatedFlag) {
        try {
            return areSequencesExportStable(SequenceUtilities.getSequences(documents,
                    SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY), truncatedFlag)
                    && areSequencesExportStable(SequenceUtilities.getSequences(documents,
                    SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY), null);
        } catch (DocumentOperationException e) {
            // Table load failures surface here as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean areSequencesExportStable(List<? extends SequenceDocument> sequences,
                                                    AtomicBoolean truncatedFlag)
            throws DocumentOperationException {
        // Stops at the first unstable sequence, so truncatedFlag reflects only the sequences
        // checked up to that point.
        for (SequenceDocument document : sequences) {
            List<SequenceAnnotation> annotations = SequenceUtilities.getSequenceAndTrackAnnotations(document);
            if(!exportsMatch(annotations, document.getSequenceLength(), document.isCircular(), truncatedFlag)) return false;
        }
        return true;
    }

    // A null return means no standard name, and the export then writes the name qualifier.
    public interface StandardNameResolver {
        @Nullable String getStandardName(SequenceAnnotation potentiallyUpdatedAnnotation);
    }
}
