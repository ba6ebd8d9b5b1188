/*
 * Collects annotations to be transferred onto a target sequence and merges every transferred copy
 * that shares an AnnotationKey into one result annotation, skipping keys the target already has.
 * Call addExisting before addTransferred, because addTransferred checks only the keys known at the
 * time of that call. buildResult walks the groups in the order their first hit arrived. Primer
 * binding sites are regrouped by primer name and extension; every other group becomes one merged
 * annotation, filed into a track named after its primary candidate name, or added directly when
 * that name is empty. Each output annotation records its sources and similarity scores as
 * qualifiers.
 */
package com.nordedex.geneious.common.annotationtransfer;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.QualifierNames;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnnotationTransfer {

    /**
     * These names are written onto each produced annotation, and isTransferQualifier matches any
     * qualifier name containing one of them, so an annotation that was already transferred is
     * recognised when it is transferred again.
     */
    public static final String TRANSFERRED_FROM_QUALIFIER = "Transferred From";
    public static final String TRANSFERRED_SIMILARITY_QUALIFIER = "Transferred Similarity";
    public static final String TRANSFERRED_TRANSLATION_SIMILARITY_QUALIFIER = "Transferred Translation Similarity";
    public static final String TRANSFERRED_TRANSLATION_QUALIFIER = "Transferred Translation";

    /**
     * Insertion-ordered, so groups come out in the order their first hit arrived.
     */
    private final Map<AnnotationKey, TransferGroup> resultsByKey = new LinkedHashMap<>();
    /**
     * Passed into every AnnotationKey, so the mode takes part in deciding which annotations count
     * as equal.
     */
    private final boolean translationMode;

    /**
     * Keys of annotations already on the target; a transferred annotation with an equal key is
     * dropped.
     */
    Set<AnnotationKey> existingKeys = new HashSet<>();

    public AnnotationTransfer(boolean translationMode) {
        this.translationMode = translationMode;
    }

    /**
     * Only affects later addTransferred calls; a group collected earlier under the same key is
     * kept.
     */
    public void addExisting(Iterable<SequenceAnnotation> existings) {
        for (SequenceAnnotation existing : existings) {
            existingKeys.add(new AnnotationKey(existing, translationMode));
        }
    }

    /**
     * sourceName feeds Transferred From; candidateName only chooses the track in buildResult;
     * translation selects which similarity qualifier the score is reported under.
     */
    public void addTransferred(SequenceAnnotation annotation, String sourceName, String candidateName, double similarity, boolean translation) {
        AnnotationKey key = new AnnotationKey(annotation, translationMode);
        if (existingKeys.contains(key)) {
            return;
        }
        // Hits with equal keys accumulate in one group and later become one annotation, or several
        // for primers.
        TransferGroup results = resultsByKey.get(key);
        if (results == null) {
            results = new TransferGroup();
            resultsByKey.put(key, results);
        }
        results.add(annotation, sourceName, candidateName, similarity, translation);
    }

    /**
     * Reads the collected state without clearing it, so repeated calls rebuild the same result.
     */
    public SequenceAnnotationGenerator.AnnotationGeneratorResult buildResult() {
        SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
        Map<String, List<SequenceAnnotation>> tracks = new LinkedHashMap<>();

        for (Map.Entry<AnnotationKey, TransferGroup> entry : resultsByKey.entrySet()) {
            AnnotationKey key = entry.getKey();
            TransferGroup value = entry.getValue();

            String type = key.getType();
            // Primer sites are not merged blindly by key; createGroupedAnnotations splits them per
            // primer name and extension.
            if (type.equals("primer_bind") || type.equals("primer_bind_reverse")) {
                for (SequenceAnnotation annotation : createGroupedAnnotations(value, key)) {
                    result.addAnnotationToAdd(annotation);
                }
            } else {
                SequenceAnnotation annotation = createMergedAnnotation(value, key);
                String name = value.primaryName();
                // primaryName is the first candidate name after sorting; an empty name means no
                // track, so the annotation is added on its own.
                if (name.isEmpty()) {
                    result.addAnnotationToAdd(annotation);
                } else {
                    // Groups with the same primary name share one track, and tracks keep the order
                    // in which their names first appeared.
                    List<SequenceAnnotation> annotations = tracks.get(name);
                    if (annotations == null) {
                        annotations = new ArrayList<>();
                        tracks.put(name, annotations);
                    }
                    annotations.add(annotation);
                }
            }
        }
        for (Map.Entry<String, List<SequenceAnnotation>> entry : tracks.entrySet()) {
            SequenceTrack track = new SequenceTrack(entry.getKey());
            track.setAnnotations(entry.getValue());
            result.addSequenceTrackToAdd(track);
        }
        return result;
    }

    private SequenceAnnotation createMergedAnnotation(TransferGroup group, AnnotationKey key) {
        // The set drops repeated SourceMatch entries while keeping first-seen order, which sets
        // the order of names joined below.
        Set<SourceMatch> matchesBuilder = new LinkedHashSet<>();
        QualifierAccumulator qualifiers = new QualifierAccumulator();

        for (SourceHit hit : group.hits) {
            matchesBuilder.add(new SourceMatch(hit.annotation.getName(), hit.similarity));
            for (SequenceAnnotationQualifier qualifier : hit.annotation.getQualifiers()) {
                if (isTransferQualifier(qualifier)) {
                    // Earlier transfer qualifiers hold comma or semicolon lists, so each part is
                    // accumulated separately and repeats can collapse; for example "A, B;C" yields
                    // "A", "B" and "C".
                    for (String value : Splitter.on(CharMatcher.anyOf(",;")).trimResults().split(qualifier.getValue())) {
                        qualifiers.addValue(new SequenceAnnotationQualifier(qualifier.getName(), value), hit.similarity);
                    }
                } else if (!qualifier.getName().equals("annotation group")) {
                    qualifiers.addValue(qualifier, hit.similarity);
                }
            }
        }
        // For example, hits named "geneX" and "geneY" give the name "geneX; geneY".
        String name = StringUtilities.join("; ", SourceMatch.namesOf(matchesBuilder));

        // Location and type come from the key, not from any single hit.
        SequenceAnnotationInterval[] intervals = key.getIntervals();
        SequenceAnnotation result = new SequenceAnnotation(name, key.getType(), intervals);
        for (SequenceAnnotationQualifier qualifier : qualifiers.toQualifiers()) {
            // Passing through addTransferredQualifier renames old transfer qualifiers with an "X-"
            // prefix, so they do not clash with the fresh ones added below.
            addTransferredQualifier(result, qualifier);
        }

        List<SourceMatch> sources = group.sortedSources();
        List<String> sourceNames = new ArrayList<>();
        for (SourceMatch source : sources) {
            sourceNames.add(source.name);
        }
        result.addQualifier(TRANSFERRED_FROM_QUALIFIER, StringUtilities.join(", ", sourceNames));
        // Called twice so nucleotide and translation scores are reported under separate
        // qualifiers.
        addSimilarityQualifier(result, sources, false);
        addSimilarityQualifier(result, sources, true);

        return result;
    }

    private void addSimilarityQualifier(SequenceAnnotation result, List<SourceMatch> sources, boolean translation) {
        // Sentinels lie outside 0..1 so the first real score replaces both; when no source has the
        // requested translation flag, min stays 2.0 above max -1.0.
        double max = -1.0;
        double min = 2.0;
        for (SourceMatch source : sources) {
            if (source.translation != translation) {
                continue;
            }
            if (source.score < min) {
                min = source.score;
            }
            if (source.score > max) {
                max = source.score;
            }
        }
        if (min > max) {
            // can happen if we have no similarity score
            return;
        }
        // Highest score first, lowest after the arrow: scores 0.95 and 0.80 give "95.00% ->
        // 80.00%", while a single 0.9 gives "90.00%".
        String value = String.format("%1.2f%%", max * 100);
        if (min < max) {
            value += String.format(" -> %1.2f%%", min * 100);
        }
        String qualifier = translation ? TRANSFERRED_TRANSLATION_SIMILARITY_QUALIFIER : TRANSFERRED_SIMILARITY_QUALIFIER;
        result.addQualifier(qualifier, value);
    }

    private List<SequenceAnnotation> createGroupedAnnotations(TransferGroup group, final AnnotationKey key) {
        List<SequenceAnnotation> results = new ArrayList<>();
        Map<Pair<String, String>, Set<SourceHit>> byCategories = new HashMap<>();
        Set<SourceHit> uncategorized = new HashSet<>();

        // Hits with more than one interval produce nothing here. The HashSet and HashMap below
        // give no fixed output order.
        for (SourceHit hit : group.hits) {
            if (hit.annotation.getIntervals().size() > 1) {
                continue;
            }
            String category = hit.annotation.getQualifierValue(QualifierNames.PRIMER_NAME);
            // Hits without a primer name are emitted one by one; named hits are grouped by the
            // pair of primer name and "Extension" value.
            if(category.isEmpty()) {
                uncategorized.add(hit);
            } else {
                byCategories.computeIfAbsent(new Pair<>(category, hit.annotation.getQualifierValue("Extension")), (x) -> new HashSet<>()).add(hit);
            }
        }

        uncategorized.forEach(hit -> results.add(createSingleAnnotation(hit)));


        for (Set<SourceHit> hits : byCategories.values()) {
            if(hits.size() == 1) {
                // only one with this combo of name/extension - don't bother grouping them
                results.add(createSingleAnnotation(Iterables.getOnlyElement(hits)));
            } else {
                TransferGroup groupInCategory = new TransferGroup();
                for (SourceHit hit : hits) {
                    // Uses an empty candidate name and a non-translation flag, so the scores land
                    // only in Transferred Similarity.
                    groupInCategory.add(hit.annotation, hit.sourceName(), "", hit.similarity, false);
                }
                // The merged primer annotation takes its type and intervals from the outer key.
                results.add(createMergedAnnotation(groupInCategory, key));
            }
        }

        return results;
    }

    private SequenceAnnotation createSingleAnnotation(SourceHit hit) {
        SequenceAnnotation existing = hit.annotation;
        // Copies the hit's single interval; hits with more than one interval never reach here.
        SequenceAnnotation result = new SequenceAnnotation(existing.getName(), existing.getType(), new SequenceAnnotationInterval[]{existing.getInterval()});
        for (SequenceAnnotationQualifier qualifier : existing.getQualifiers()) {
            if (qualifier.getName().equals("annotation group")) {
                continue;
            }
            addTransferredQualifier(result, qualifier);
        }
        result.addQualifier(TRANSFERRED_FROM_QUALIFIER, hit.sourceName());
        // For example, a similarity of 0.875 is written as "87.50%".
        result.addQualifier(TRANSFERRED_SIMILARITY_QUALIFIER, String.format("%1.2f%%", hit.similarity * 100));
        return result;
    }

    private void addTransferredQualifier(SequenceAnnotation annotation, SequenceAnnotationQualifier qualifier) {
        // The 10,000-character trim is applied only to the "X-" copies below; other qualifiers
        // keep their full value.
        String value = StringUtilities.trimToLength(qualifier.getValue(), 10_000, true);
        if(isTransferQualifier(qualifier)) {
            // we have already transferred this so don't nest it
            if (!qualifier.getName().startsWith("X-")) {
                annotation.addQualifier("X-" + qualifier.getName(), value);
            }
        } else if (qualifier.getName().equalsIgnoreCase("translation")) {
            annotation.addQualifier(TRANSFERRED_TRANSLATION_QUALIFIER, qualifier.getValue());
        } else {
            annotation.addQualifier(qualifier.getName(), qualifier.getValue());
        }
    }

    private static boolean isTransferQualifier(SequenceAnnotationQualifier qualifier) {
        // Uses contains, not equals, so "X-" prefixed names and longer names built on these also
        // match.
        return qualifier.getName().contains(TRANSFERRED_FROM_QUALIFIER) ||
                qualifier.getName().contains(TRANSFERRED_SIMILARITY_QUALIFIER) ||
                qualifier.getName().contains(TRANSFERRED_TRANSLATION_QUALIFIER) ||
                qualifier.getName().contains(TRANSFERRED_TRANSLATION_SIMILARITY_QUALIFIER);
    }

    /**
     * Everything gathered for one key: hits hold the annotations for merging, sources feed
     * Transferred From and the similarity ranges, and names pick the track.
     */
    private static class TransferGroup {
        Set<SourceHit> hits = new LinkedHashSet<>();
        Set<SourceMatch> sources = new LinkedHashSet<>();
        Set<SourceMatch> names = new LinkedHashSet<>();

        public TransferGroup() {
        }

        /**
         * sourceName1 is the source document name; sourceName2 is the candidate name used only by
         * primaryName.
         */
        public void add(SequenceAnnotation annotation, String sourceName1, String sourceName2, double similarity, boolean translation) {
            hits.add(new SourceHit(annotation, similarity, sourceName1));
            sources.add(new SourceMatch(sourceName1, similarity, translation));
            names.add(new SourceMatch(sourceName2, similarity, translation));
        }

        public List<SourceMatch> sortedSources() {
            ArrayList<SourceMatch> sorted = new ArrayList<>(sources);
            GeneralUtilities.sort(sorted);
            return sorted;
        }

        public String primaryName() {
            List<SourceMatch> sorted = new ArrayList<>(names);
            GeneralUtilities.sort(sorted);
            // Needs at least one add; addTransferred always adds right after creating a group.
            return sorted.get(0).getName();
        }
    }
}
