/*
 * Converts sequence, alignment, annotation, track, field and tree documents to and from the JSON
 * transfer objects, in both directions. Export starts at toJsonSequenceAndAnnotations,
 * toJsonAlignment, toFields or toSequenceStream. Field values are flattened by
 * normaliseFieldValue, and annotations are mapped through lazy Guava list views. Import goes the
 * other way: toSequenceDocument rebuilds a document and coerces each metadata value to the type of
 * its field definition, and toAlignmentDocument and toTreeDocument build on it. The direction
 * BiMap and the ISO-8601 date format are static state shared by both directions.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.jsonimportexport.transfer.Direction;
import com.nordedex.jsonimportexport.transfer.JsonAlignment;
import com.nordedex.jsonimportexport.transfer.JsonChromatogram;
import com.nordedex.jsonimportexport.transfer.JsonField;
import com.nordedex.jsonimportexport.transfer.JsonFields;
import com.nordedex.jsonimportexport.transfer.JsonSequence;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAndAnnotations;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAnnotation;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAnnotationInterval;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAnnotationQualifier;
import com.nordedex.jsonimportexport.transfer.JsonTrack;
import com.nordedex.jsonimportexport.transfer.JsonTree;
import com.nordedex.jsonimportexport.transfer.PairInformation;
import com.nordedex.jsonimportexport.transfer.SequenceType;
import com.nordedex.jsonimportexport.transfer.SimpleValueType;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;

/**
 * Stateless holder of static conversions; every member is static and no instance state exists.
 */
public class ConversionUtilities {

    /**
     * Exports without paired-read information, so the result never carries a PairInformation.
     */
    public static JsonSequence toJsonSequence(SequenceDocument sequence) {
        return toJsonSequence(sequence, null);
    }

    /**
     * Builds the JSON form from name, residues, circularity and type; any document that is not a
     * NucleotideSequenceDocument is labelled AminoAcid. Graph sequences also get per-residue
     * qualities and a chromatogram. Pair data is added only when export information is given and
     * its manager reports paired reads.
     */
    public static JsonSequence toJsonSequence(SequenceDocument sequence, PairedReadExportInformation pairedReadExportInformation) {
        SequenceType sequenceType = sequence instanceof NucleotideSequenceDocument ? SequenceType.Nucleotide : SequenceType.AminoAcid;
        JsonSequence jsonSequence = new JsonSequence(sequence.getName(), sequence.getSequenceString(), sequence.isCircular(), sequenceType);

        if (sequence instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument nucleotideGraphSequenceDocument = (NucleotideGraphSequenceDocument) sequence;
            if (nucleotideGraphSequenceDocument.hasSequenceQualities()) {
                // Holds one quality per residue, so for a 300-residue read index 0..299 map to
                // getSequenceQuality(0..299).
                int[] qualities = new int[nucleotideGraphSequenceDocument.getSequenceLength()];
                for(int i = 0; i < nucleotideGraphSequenceDocument.getSequenceLength(); i++) {
                    qualities[i] = nucleotideGraphSequenceDocument.getSequenceQuality(i);
                }

                jsonSequence.setQualities(qualities);
            }
            jsonSequence.setChromatogram(toJsonChromatogram(nucleotideGraphSequenceDocument));
        }

        // A non-null manager with no paired reads leaves pairInformation unset, the same as
        // passing null.
        if(pairedReadExportInformation != null && pairedReadExportInformation.manager.hasAnyPairedReads()) {
            PairInformation pairInfo = new PairInformation();
            // The mate index is looked up by the sequence's position in the exported list, not by
            // name, so sequenceIndex must match that list's order.
            pairInfo.setMateIndex(pairedReadExportInformation.manager.getMateIndex(pairedReadExportInformation.sequenceIndex));
            jsonSequence.setPairInformation(pairInfo);
        }
        return jsonSequence;
    }

    /**
     * Returns null for a zero-length chromatogram, so graph sequences that only carry qualities
     * are exported without a chromatogram object.
     */
    private static JsonChromatogram toJsonChromatogram(NucleotideGraphSequenceDocument nucleotideGraphSequenceDocument) {
        if(nucleotideGraphSequenceDocument.getChromatogramLength() == 0) {
            return null;
        }
        JsonChromatogram chromatogram = new JsonChromatogram();

        // State numbers 0 to 3 map to the A, C, G and T channels in that order; toSequenceDocument
        // reads them back in the same order.
        chromatogram.setA(chromatogramValuesToArray(nucleotideGraphSequenceDocument, 0));
        chromatogram.setC(chromatogramValuesToArray(nucleotideGraphSequenceDocument, 1));
        chromatogram.setG(chromatogramValuesToArray(nucleotideGraphSequenceDocument, 2));
        chromatogram.setT(chromatogramValuesToArray(nucleotideGraphSequenceDocument, 3));

        // Base-call positions are stored per residue, giving one chromatogram index for each base.
        if (nucleotideGraphSequenceDocument.hasChromatogramPositionsForResidues()) {
            int[] basePositions = new int[nucleotideGraphSequenceDocument.getSequenceLength()];
            for (int i = 0; i < nucleotideGraphSequenceDocument.getSequenceLength(); i++) {
                basePositions[i] = nucleotideGraphSequenceDocument.getChromatogramPositionForResidue(i);
            }
            chromatogram.setBaseCallPositions(basePositions);
        }
        return chromatogram;
    }

    @Nullable
    private static int[] chromatogramValuesToArray(NucleotideGraphSequenceDocument nucleotideGraphSequenceDocument, int nucleotideStateNumber) {
        if (!nucleotideGraphSequenceDocument.hasChromatogramValues(nucleotideStateNumber)) {
            return null;
        }
        int length = nucleotideGraphSequenceDocument.getChromatogramLength();
        int[] a = new int[length];

        for (int i = 0; i < length; i++) {
            a[i] = nucleotideGraphSequenceDocument.getChromatogramValue(nucleotideStateNumber, i);
        }

        return a;
    }

    public static JsonSequenceAndAnnotations toJsonSequenceAndAnnotations(SequenceDocument sequence) {
        return toJsonSequenceAndAnnotations(sequence, null);
    }

    /**
     * Only displayable fields with a non-null value go into metadata, in field order because of
     * the LinkedHashMap. A null field list is treated as empty. Annotations are a lazy view, and
     * tracks are null when the sequence has no track manager.
     */
    public static JsonSequenceAndAnnotations toJsonSequenceAndAnnotations(SequenceDocument sequence, @Nullable PairedReadExportInformation pairedReadExportInformation) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        for (DocumentField documentField : sequence.getDisplayableFields() == null ? Collections.<DocumentField>emptyList() : sequence.getDisplayableFields()) {
            // Dates become ISO-8601 strings and unknown types become their toString, so every
            // stored value is a JSON-friendly type.
            Object fieldValue = normaliseFieldValue(sequence.getFieldValue(documentField.getCode()));
            if (fieldValue != null) {
                metadata.put(documentField.getCode(), fieldValue);
            }
        }

        return new JsonSequenceAndAnnotations(toJsonSequence(sequence, pairedReadExportInformation),
                Lists.transform(sequence.getSequenceAnnotations(), new JsonSequenceAnnotationsFunction()),
                metadata,
                getJsonTracks(sequence));
    }

    /**
     * Member sequences are exported without pair information. The consensus carries only
     * annotations and tracks, and the subdocument field definitions let import restore metadata
     * types.
     */
    public static JsonAlignment toJsonAlignment(SequenceAlignmentDocument alignment) {
        JsonAlignment jsonAlignment = new JsonAlignment();
        jsonAlignment.setName(alignment.getName());
        // Lists.transform is lazy, so each member is converted when the list is read (for example
        // during serialisation), not here.
        jsonAlignment.setSequences(Lists.transform(alignment.getSequences(), (SequenceDocument sequence) -> ConversionUtilities.toJsonSequenceAndAnnotations((SequenceDocument) sequence)));
        jsonAlignment.setConsensus(getConsensusInfo(alignment));
        jsonAlignment.setSubdocumentFields(toSubdocumentFields(alignment));
        return jsonAlignment;
    }

    /**
     * Leaves the consensus sequence itself unset; only consensus annotations and consensus tracks
     * are filled in.
     */
    public static JsonSequenceAndAnnotations getConsensusInfo(SequenceAlignmentDocument alignment) {
        JsonSequenceAndAnnotations consensusInfo = new JsonSequenceAndAnnotations();
        consensusInfo.setAnnotations(Lists.transform(alignment.getAnnotationsOnConsensus(), ConversionUtilities::toJsonSequenceAnnotation));
        consensusInfo.setAnnotationTracks(getConsensusTracks(alignment));
        return consensusInfo;
    }

    @Nullable
    private static List<JsonTrack> getJsonTracks(SequenceDocument sequence) {
        // Passing true to getTrackManager asks for an existing manager; a null result is returned
        // as null tracks rather than an empty list.
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence, true);
        if (manager != null) {
            return getJsonTracks(manager);
        }
        return null;
    }
    @Nullable
    public static List<JsonTrack> getConsensusTracks(SequenceAlignmentDocument alignment) {
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(alignment, true);
        if (manager != null) {
            return getJsonTracks(manager);
        }
        return null;
    }

    /**
     * A lazy view: each track's qualifiers and annotations are converted when its element is read.
     */
    public static List<JsonTrack> getJsonTracks(SequenceTrack.Manager manager) {
        return Lists.transform(manager.getTracks(), ConversionUtilities::toJsonTrack);
    }
    public static JsonTrack toJsonTrack(SequenceTrack track) {
        return new JsonTrack(track.getName(),
                track.getQualifiers().stream().map(ConversionUtilities::toJsonSequenceAnnotationQualifier).collect(Collectors.toList()),
                Lists.transform(track.getSequenceAnnotations(ProgressListener.EMPTY), ConversionUtilities::toJsonSequenceAnnotation));

    }

    /**
     * Rebuilds every member with the alignment's shared subdocument field definitions, so custom
     * metadata keeps its declared value type instead of the type of the raw JSON value.
     */
    public static SequenceAlignmentDocument toAlignmentDocument(JsonAlignment jsonAlignment) {
        return new DefaultAlignmentDocument(jsonAlignment.getName(), jsonAlignment.getSequences().stream()
                .map((JsonSequenceAndAnnotations sequence) -> toSequenceDocument(sequence, jsonAlignment.getSubdocumentFields()))
                .toArray(SequenceDocument[]::new));
    }

    public static DefaultPhylogenyDocument toTreeDocument(JsonTree jsonTree) {
        // JsonTree is passed as a JsonAlignment, so the tree's sequences are first rebuilt as an
        // alignment.
        SequenceAlignmentDocument alignment = toAlignmentDocument(jsonTree);

        // Works on a duplicate so that renaming sequences to indices does not touch the alignment
        // whose names are restored further down.
        AnnotatedPluginDocument treeDocContainingSameSequences = DocumentUtilities.duplicateDocument(DocumentUtilities.createAnnotatedPluginDocument(alignment), false);

        try {
            // Renames the copy's sequences to "0", "1", ... before the phylogeny is built with it;
            // the checked exception is rethrown unchecked because this method declares none.
            setSequenceNamesToTheirIndices(treeDocContainingSameSequences);
        } catch (DocumentOperationException e) {
            throw new RuntimeDocumentOperationException(e);
        }

        List<Tree> allTrees = getNewickTrees(jsonTree);

        // getNewickTrees returns null when the JSON holds no Newick strings, and that case is
        // reported as an import error.
        if (allTrees == null) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException(new DocumentImportException("Empty list of trees given!")));
        }

        DefaultPhylogenyDocument phylogenyDocument = new DefaultPhylogenyDocument(allTrees, null, jsonTree.getName(), "",treeDocContainingSameSequences, false, true);

        // Restores real names by position: sequence i of the phylogeny takes the name of sequence
        // i of the alignment, which undoes the index names set above.
        for(int i = 0; i < phylogenyDocument.getNumberOfSequences(); i++) {
            phylogenyDocument.setSequenceName(i, alignment.getSequence(i).getName(), true);
        }

        return phylogenyDocument;
    }

    @Nullable
    private static List<Tree> getNewickTrees(JsonTree tree) {
        List<String> newickStrings = tree.getTrees();

        List<Tree> trees = null;

        for (String newickString : newickStrings) {
            NewickImporter importer = new NewickImporter(new StringReader(newickString), false);

            try {
                trees = importer.importTrees();
            } catch (ImportException | IOException e) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            }
        }
        return trees;
    }

    /**
     * Intervals and qualifiers are lazy views; each interval maps its direction through
     * DIRECTION_CONVERSION_MAP.
     */
    public static JsonSequenceAnnotation toJsonSequenceAnnotation(SequenceAnnotation sequenceAnnotation) {
        List<JsonSequenceAnnotationInterval> intervals = Lists.transform(sequenceAnnotation.getIntervals(), ConversionUtilities::toJsonSequenceAnnotationInterval);
        List<JsonSequenceAnnotationQualifier> qualifiers = Lists.transform(sequenceAnnotation.getQualifiers(), ConversionUtilities::toJsonSequenceAnnotationQualifier);
        return new JsonSequenceAnnotation(sequenceAnnotation.getName(), sequenceAnnotation.getType(), intervals, qualifiers);
    }

    /**
     * One-to-one map between document and JSON interval directions. The inverse view serves
     * import, so a single table keeps both directions consistent.
     */
    private static final BiMap<SequenceAnnotationInterval.Direction, Direction> DIRECTION_CONVERSION_MAP = HashBiMap.create();
    /**
     * Shared by export (formatting Date fields) and import (parsing date strings and date-like
     * text).
     */
    private static final ISO8601DateFormat DATE_FORMAT = new ISO8601DateFormat();

    static {
        // All four directions must be listed: a value without an entry makes either toDirection
        // overload throw IllegalStateException. BiMap.put also rejects a JSON direction already
        // bound to another key.
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.leftToRight, Direction.Right);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.rightToLeft, Direction.Left);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.bothWays, Direction.Both);
        DIRECTION_CONVERSION_MAP.put(SequenceAnnotationInterval.Direction.none, Direction.Undirected);
    }

    /**
     * Export direction, for example rightToLeft becomes Left. Throws rather than returning null so
     * that an unmapped value fails during conversion.
     */
    public static Direction toDirection(SequenceAnnotationInterval.Direction direction) {
        final Direction d = DIRECTION_CONVERSION_MAP.get(direction);
        if (d == null) {
            throw new IllegalStateException("Missing entry for direction: " + direction);
        }
        return d;
    }

    /**
     * Import direction via the inverse map, for example Both becomes bothWays; a null or unmapped
     * JSON direction throws IllegalStateException.
     */
    private static SequenceAnnotationInterval.Direction toDirection(Direction direction) {
        final SequenceAnnotationInterval.Direction d = DIRECTION_CONVERSION_MAP.inverse().get(direction);
        if (d == null) {
            throw new IllegalStateException("Missing entry for SAI direction: " + direction);
        }
        return d;
    }

    public static JsonSequenceAnnotationInterval toJsonSequenceAnnotationInterval(SequenceAnnotationInterval interval) {
        // Minimum and maximum indices and both truncation flags are copied as they are.
        return new JsonSequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), toDirection(interval.getDirection()), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
    }

    public static JsonSequenceAnnotationQualifier toJsonSequenceAnnotationQualifier(SequenceAnnotationQualifier qualifier) {
        return new JsonSequenceAnnotationQualifier(qualifier.getName(), qualifier.getValue());
    }

    public static SequenceAnnotation toSequenceAnnotation(JsonSequenceAnnotation jsonSequenceAnnotation) {
        // The lazy interval view is copied into an array right away by the constructor call below,
        // so each JSON interval is converted once here.
        List<SequenceAnnotationInterval> sequenceIntervals = Lists.transform(jsonSequenceAnnotation.getIntervals(), new Function<JsonSequenceAnnotationInterval, SequenceAnnotationInterval>() {
            @Override
            public SequenceAnnotationInterval apply(JsonSequenceAnnotationInterval jsonSequenceAnnotationInterval) {
                return toSequenceAnnotationInterval(jsonSequenceAnnotationInterval);
            }
        });

        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(jsonSequenceAnnotation.getName(), jsonSequenceAnnotation.getType(),
                sequenceIntervals.toArray(new SequenceAnnotationInterval[sequenceIntervals.size()]));


        // Qualifiers stay a lazy view of the JSON list; what setQualifiers then does with it
        // decides when conversion runs.
        sequenceAnnotation.setQualifiers(Lists.transform(jsonSequenceAnnotation.getQualifiers(), new Function<JsonSequenceAnnotationQualifier, SequenceAnnotationQualifier>() {
            @Override
            public SequenceAnnotationQualifier apply(JsonSequenceAnnotationQualifier jsonSequenceAnnotationQualifier) {
                return toSequenceAnnotationQualifier(jsonSequenceAnnotationQualifier);
            }
        }));
        return sequenceAnnotation;
    }

    public static SequenceAnnotationQualifier toSequenceAnnotationQualifier(JsonSequenceAnnotationQualifier jsonSequenceAnnotationQualifier) {
        return new SequenceAnnotationQualifier(jsonSequenceAnnotationQualifier.getName(), jsonSequenceAnnotationQualifier.getValue());
    }

    public static SequenceAnnotationInterval toSequenceAnnotationInterval(JsonSequenceAnnotationInterval jsonSequenceAnnotationInterval) {
        return new SequenceAnnotationInterval(jsonSequenceAnnotationInterval.getMin(), jsonSequenceAnnotationInterval.getMax(),
                toDirection(jsonSequenceAnnotationInterval.direction), jsonSequenceAnnotationInterval.isTruncatedMin(), jsonSequenceAnnotationInterval.isTruncatedMax());
    }

    /**
     * Uses an empty definition list, so custom metadata fields are typed from their JSON values.
     */
    public static DefaultSequenceDocument toSequenceDocument(JsonSequenceAndAnnotations jsonSequenceAndAnnotations) {
        return toSequenceDocument(jsonSequenceAndAnnotations, new ArrayList<JsonField>());
    }

    /**
     * Picks the document class from the JSON content. Qualities without a chromatogram give a
     * quality-only graph sequence, a chromatogram gives a full graph sequence, and otherwise a
     * plain nucleotide or amino-acid sequence is built by sequence type. It then applies
     * circularity, typed metadata, annotations and tracks.
     */
    public static DefaultSequenceDocument toSequenceDocument(JsonSequenceAndAnnotations jsonSequenceAndAnnotations, List<JsonField> fieldDefinitions) {
        JsonSequence jsonSequence = jsonSequenceAndAnnotations.getSequence();
        JsonChromatogram chromatogram = jsonSequence.getChromatogram();
        int[] jsonQualities = jsonSequence.getQualities();
        DefaultSequenceDocument defaultSequenceDocument;
        // The length is taken from the first non-null channel, so null means either no
        // chromatogram or one with all four channels null.
        Integer chromatogramLength = getChromatogramLength(chromatogram);
        if(chromatogramLength == null && jsonQualities != null) {
            // Quality-only sequences pass zero for the two trailing arguments, with no trace data.
            NucleotideGraph nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraph(jsonQualities, 0, 0);
            defaultSequenceDocument = new DefaultNucleotideGraphSequence(jsonSequence.getName(), null, jsonSequence.getSequence(), null, nucleotideGraph);
        }
        else if (chromatogramLength != null) {
            // The four rows allocated here are replaced by the channel arrays, so a missing
            // channel leaves its row null.
            int[][] traces = new int[4][chromatogramLength];
            traces[0] = chromatogram.getA();
            traces[1] = chromatogram.getC();
            traces[2] = chromatogram.getG();
            traces[3] = chromatogram.getT();

            // Traces, base-call positions and qualities are combined, with the residue count taken
            // from the sequence string and the trace length from the first present channel.
            NucleotideGraph nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraph(traces, chromatogram.getBaseCallPositions(), jsonQualities, jsonSequence.getSequence().length(), chromatogramLength);
            defaultSequenceDocument = new DefaultNucleotideGraphSequence(jsonSequence.getName(), null, jsonSequence.getSequence(), null, nucleotideGraph);
        } else {
            // Only non-graph sequences use the type flag; a graph sequence is built as nucleotide
            // whatever type the JSON states.
            if (jsonSequence.getSequenceType() == SequenceType.Nucleotide) {
                defaultSequenceDocument = new DefaultNucleotideSequence(jsonSequence.getName(), jsonSequence.getSequence());
            } else {
                defaultSequenceDocument = new DefaultAminoAcidSequence(jsonSequence.getName(), jsonSequence.getSequence());
            }
        }
        defaultSequenceDocument.setCircular(jsonSequence.isCircular());

        // Each metadata entry chooses its field definition in this order: a standard displayable
        // field with that code, then the caller's definition with the same code, then a new field
        // typed by the value's runtime class.
        jsonSequenceAndAnnotations.getMetadata().forEach((fieldCode, value) -> {
            Optional<JsonField> matchingField = fieldDefinitions.stream().filter(def -> fieldCode.equals(def.getCode())).findFirst();
            DocumentField documentField;

            DocumentField standardField = DocumentField.getStandardDisplayableField(fieldCode);
            if (standardField != null) {
                documentField = standardField;
            }
            else if (matchingField.isPresent()) {
                documentField = fromField(matchingField.get());
            }
            else {
                // An unknown code becomes a field whose code and name are both the code and whose
                // type is the value's class, so a JSON number stays a number.
                documentField = new DocumentField(fieldCode, "", fieldCode, value.getClass(), true, false);
            }
            // Coerces the value to the field's type. Dates accept a Date, a Long or a parsable
            // string, and percentages and e-values fall back to zero on bad input. Boolean uses
            // Boolean.valueOf, so any text other than "true" (ignoring case) becomes false. The
            // number types throw NumberFormatException on non-numeric text.
            if (Date.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidDate(value);
            }
            else if (Percentage.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidPercentage(value);
            }
            else if (EValue.class.isAssignableFrom(documentField.getValueType())) {
                value = getValidEvalue(value);
            }
            else if (Boolean.class.isAssignableFrom(documentField.getValueType())) {
                value = Boolean.valueOf(value.toString());
            }
            else if (Double.class.isAssignableFrom(documentField.getValueType())) {
                value = Double.valueOf(value.toString());
            }
            else if (Long.class.isAssignableFrom(documentField.getValueType())) {
                value = Long.valueOf(value.toString());
            }
            else if (Integer.class.isAssignableFrom(documentField.getValueType())) {
                value = Integer.valueOf(value.toString());
            }
            else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                try {
                    value = DATE_FORMAT.parse(value.toString());
                    documentField = new DocumentField(fieldCode, "", fieldCode, Date.class, true, false);
                } catch (ParseException ignored) { }
            }

            defaultSequenceDocument.setFieldValue(documentField, value);
        });

        // Annotations are set as a lazy view over the JSON annotations.
        defaultSequenceDocument.setAnnotations(toSequenceAnnotationList(jsonSequenceAndAnnotations.getAnnotations()));
        List<JsonTrack> tracks = jsonSequenceAndAnnotations.getAnnotationTracks();
        // Tracks are added only when the list is non-empty; getTrackManager(false) obtains the
        // manager the tracks are added to.
        if (tracks != null && tracks.size() > 0) {
            SequenceTrack.Manager manager = defaultSequenceDocument.getTrackManager(false);
            for (JsonTrack track : tracks) {
                manager.addTrack(toSequenceTrack(track));
            }
        }
        return defaultSequenceDocument;
    }

    private static List<SequenceAnnotation> toSequenceAnnotationList(List<JsonSequenceAnnotation> jsonAnnotations) {
        return Lists.transform(jsonAnnotations, new Function<JsonSequenceAnnotation, SequenceAnnotation>() {
            @Override
            public SequenceAnnotation apply(JsonSequenceAnnotation jsonSequenceAnnotation) {
                return toSequenceAnnotation(jsonSequenceAnnotation);
            }
        });
    }

    /**
     * Rebuilds a track by name, then sets its qualifiers and annotations as lazy converted views.
     */
    private static SequenceTrack toSequenceTrack(JsonTrack jsonTrack) {
        SequenceTrack track = new SequenceTrack(jsonTrack.getName());
        track.setQualifiers(Lists.transform(jsonTrack.getQualifiers(), new Function<JsonSequenceAnnotationQualifier, SequenceAnnotationQualifier>() {
            @Override
            public SequenceAnnotationQualifier apply(JsonSequenceAnnotationQualifier jsonSequenceAnnotationQualifier) {
                return toSequenceAnnotationQualifier(jsonSequenceAnnotationQualifier);
            }
        }));
        track.setAnnotations(toSequenceAnnotationList(jsonTrack.getAnnotations()));
        return track;
    }

    /**
     * Tries in order: an existing Date, a Long as epoch milliseconds, an ISO-8601 string, then a
     * string of epoch milliseconds. Throws IllegalArgumentException when none fits.
     */
    private static Date getValidDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Long) {
            //noinspection UnnecessaryBoxing
            return new Date(((Long) value).longValue());
        }

        String string = value.toString();
        try {
            return DATE_FORMAT.parse(string);
        }
        catch (ParseException e) {
            // do nothing
        }

        try {
            return new Date(Long.parseLong(string));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid value.  Expected a Date String or a Long, but got " + value);
        }

    }
    /**
     * Accepts only digits, an optional fraction and a trailing percent sign. For "12.50%" group 2
     * is "50", giving value 12.5 with 2 decimal places. "12%" gives 12.0 with 0 places. Anything
     * else, including non-strings, becomes 0%.
     */
    private static Percentage getValidPercentage(Object value) {
        if(value instanceof Percentage) {
            return (Percentage) value;
        }
        if(value instanceof String) {
            String doubleString = value.toString();
            Matcher matcher = Pattern.compile("\\d+(\\.(\\d+))?%").matcher(doubleString);
            if (matcher.matches()) {
                int digitCount = 0;
                String digitsAfterDecimalPoint = matcher.group(2);
                if (digitsAfterDecimalPoint != null) {
                    digitCount = digitsAfterDecimalPoint.length();
                }
                // The regex already forbids whitespace, so trim has no effect for matching input;
                // removing "%" leaves the number for Double.valueOf.
                return new Percentage(Double.valueOf(doubleString.trim().replace("%", "")), digitCount);
            }
        }
        return new Percentage(0d);
    }

    /**
     * Parses the value's text as a double, so "1e-5" gives an EValue of 1e-5. Unparsable text
     * gives 0.0 instead of failing the import.
     */
    private static EValue getValidEvalue(Object value) {
        if(value instanceof EValue) {
            return (EValue) value;
        }
        try {
            return new EValue(Double.valueOf(value.toString()));
        } catch (NumberFormatException e) {
            return new EValue(0.0);
        }
    }

    @Nullable
    private static Integer getChromatogramLength(JsonChromatogram chromatogram) {
        if(chromatogram == null) {
            return null;
        }
        if(chromatogram.getA() != null) {
            return chromatogram.getA().length;
        }
        if(chromatogram.getC() != null) {
            return chromatogram.getC().length;
        }
        if(chromatogram.getG() != null) {
            return chromatogram.getG().length;
        }

        if(chromatogram.getT() != null) {
            return chromatogram.getT().length;
        }
        return null;
    }

    /**
     * Records the value class name so fromField can restore the exact type, plus a coarse
     * SimpleValueType for consumers that do not know Java types.
     */
    public static JsonField toField(DocumentField field) {
        JsonField jsonField = new JsonField();
        jsonField.setCode(field.getCode());
        jsonField.setSimpleValueType(determineSimpleValueType(field.getValueType()));
        jsonField.setJavaType(field.getValueType().getName());
        jsonField.setName(field.getName());
        jsonField.setDescription(field.getDescription());
        return jsonField;
    }

    /**
     * Falls back to String when the recorded class cannot be loaded, so unknown types import as
     * text instead of failing.
     */
    public static DocumentField fromField(JsonField jsonField) {
        Class<?> valueType;
        try {
            valueType = Class.forName(jsonField.getJavaType());
        } catch (ClassNotFoundException e) {
            valueType = String.class;
        }
        // The arguments here are name, description, code, where the fallback in toSequenceDocument
        // passes code, empty description, code.
        return new DocumentField(jsonField.getName(), jsonField.getDescription(), jsonField.getCode(), valueType, true, false);
    }

    /**
     * Checks in order: Number subclasses, then Date exactly, then boxed or primitive boolean.
     * Everything else, including primitive numeric classes, is Text.
     */
    private static SimpleValueType determineSimpleValueType(Class<?> javaType) {
        if (Number.class.isAssignableFrom(javaType)) {
            return SimpleValueType.Number;
        }
        if (javaType == Date.class) {
            return SimpleValueType.Date;
        }
        if (javaType == Boolean.class || javaType == boolean.class) {
            return SimpleValueType.Boolean;
        }
        return SimpleValueType.Text;
    }

    /**
     * Exports every displayable field plus description and both sequence counts. Values are
     * stringified and null values omitted, but a definition is still written for every field.
     */
    public static JsonFields toFields(AnnotatedPluginDocument doc) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();

        List<DocumentField> displayedFields = new ArrayList<>(doc.getDisplayableFields());
        List<JsonField> fieldDefinitions = new ArrayList<>();
        //add the description and sequence count fields as well
        displayedFields.add(DocumentField.DESCRIPTION_FIELD);
        displayedFields.add(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        displayedFields.add(DocumentField.PROTEIN_SEQUENCE_COUNT);
        for (DocumentField displayedField : displayedFields) {
            String code = displayedField.getCode();
            Object fieldValue = normaliseFieldValue(doc.getFieldValue(code));
            if (fieldValue != null) {
                fields.put(code, fieldValue.toString());
            }
            fieldDefinitions.add(toField(displayedField));
        }
        // Written last, so it replaces any field whose code is "documentType".
        fields.put("documentType", doc.getDocumentType().humanReadableName);

        JsonFields jsonFields = new JsonFields();
        jsonFields.setName(doc.getName());
        jsonFields.setFields(fields);
        jsonFields.setFieldDefinitions(fieldDefinitions);
        return jsonFields;
    }

    /**
     * Returns null for null. A Date becomes an ISO-8601 string, Boolean, Double, Long, Integer and
     * String are kept as they are, and anything else becomes its toString. For example, a
     * Percentage is exported as text.
     */
    private static Object normaliseFieldValue(Object fieldValueObject) {
        if (fieldValueObject == null) {
            return null;
        }
        if (fieldValueObject instanceof Date) {
            return DATE_FORMAT.format((Date) fieldValueObject);
        }

        if (isRawTypeAllowableInJson(fieldValueObject.getClass())) {
            return fieldValueObject;
        }
        else {
            return fieldValueObject.toString();
        }
    }

    /**
     * Matches the class or its subclasses; these five classes are final, so in practice the match
     * is exact.
     */
    private static boolean isRawTypeAllowableInJson(Class<?> aClass) {
        return Stream.of(Boolean.class, Double.class, Long.class, Integer.class, String.class).anyMatch(t -> t.isAssignableFrom(aClass));
    }

    // Collects the field definitions of the subdocuments of an alignment or sequence list, each field code only once
    public static List<JsonField> toSubdocumentFields(PluginDocument doc) {
        List<JsonField> fields = new ArrayList<>();
        Set<String> fieldCodesEncountered = new HashSet<>();
        List<SequenceDocument> seqs = new ArrayList<>();

        // The alignment check comes first, so a document that is both an alignment and a sequence
        // list is read as an alignment. Any other document yields an empty list.
        boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(doc.getClass());
        boolean isSeqList = SequenceListDocument.class.isAssignableFrom(doc.getClass());

        if (isAlignment) {
            seqs.addAll(((SequenceAlignmentDocument)doc).getSequences());
        }
        else if (isSeqList) {
            seqs.addAll(((SequenceListDocument)doc).getNucleotideSequences());
            seqs.addAll(((SequenceListDocument)doc).getAminoAcidSequences());
        }

        for (SequenceDocument seq : seqs) {
            List<DocumentField> seqFields = seq.getDisplayableFields();
            for(DocumentField field : (seqFields == null ? Collections.<DocumentField>emptyList() : seqFields)) {
                // The first sequence that carries a code supplies its definition; later sequences
                // with the same code are skipped.
                if (!fieldCodesEncountered.contains(field.getCode())) {
                    fields.add(toField(field));
                    fieldCodesEncountered.add(field.getCode());
                }
            }
        }

        return fields;
    }

    /**
     * Returns the document's sequences of one alphabet as a single list. A lone sequence is
     * included only if it matches, and a sequence list supplies its matching sublist. An alignment
     * is all-or-nothing, judged by its first sequence, and is skipped when empty. Any other
     * document type gives an empty list.
     */
    public static List<? extends SequenceDocument> getSequences(PluginDocument doc, SequenceDocument.Alphabet alphabet) {
        List<List<? extends SequenceDocument>> sequenceLists = new ArrayList<>();
        if (DocumentType.isSequence(doc)) {
            SequenceDocument seq = (SequenceDocument) doc;
            if (SequenceUtilities.getAlphabet(seq) == alphabet) {
                sequenceLists.add(Collections.singletonList(seq));
            }
        } else if (DocumentType.isSequenceList(doc)) {
            SequenceListDocument seqs = (SequenceListDocument) doc;
            sequenceLists.add(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? seqs.getNucleotideSequences() : seqs.getAminoAcidSequences());
        } else if (DocumentType.isAlignment(doc)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
            List<? extends SequenceDocument> sequences = alignment.getSequences();
            if (!sequences.isEmpty() && SequenceUtilities.getAlphabet(sequences.get(0)) == alphabet) {
                sequenceLists.add(sequences);
            }
        }
        return ConcatenatedList.create(sequenceLists);
    }

    /**
     * Streams each selected sequence in JSON form. For paired-read documents each one carries its
     * position, so toJsonSequence can look up the mate index.
     */
    public static Stream<JsonSequenceAndAnnotations> toSequenceStream(PluginDocument doc, SequenceDocument.Alphabet alphabet) {
        List<? extends SequenceDocument> sequences = getSequences(doc, alphabet);
        PairedReadManager readManager = null;
        if(doc instanceof PairedReads) {
            readManager = ((PairedReads) doc).getImmutablePairedReadManager();
        }

        // The manager is copied into an effectively final variable so the lambda below can capture
        // it.
        final PairedReadManager finalReadManager = readManager;
        return IntStream.range(0, sequences.size())
                .mapToObj(i -> new Pair<>(i, sequences.get(i)))
                .map(sequence -> {
                    int index = sequence.getItemA();
                    SequenceDocument seq = sequence.getItemB();
                    if(finalReadManager != null) {
                        return toJsonSequenceAndAnnotations(seq, new PairedReadExportInformation(index, finalReadManager));
                    }
                    return toJsonSequenceAndAnnotations(seq);
                });

    }

    /**
     * Checks only the first non-whitespace character, so an empty or blank string returns false,
     * and a non-JSON string starting with "{" still returns true.
     */
    public static boolean looksLikeJsonObject(String fileContentsStart) {
        return fileContentsStart.trim().startsWith("{");
    }

    public static boolean looksLikeJsonArray(String fileContentsStart) {
        return fileContentsStart.trim().startsWith("[");
    }

    /**
     * Renames sequence i to the string form of i, for example "0", "1", "2". The document must
     * wrap a SequenceAlignmentDocument or the cast throws ClassCastException.
     */
    public static void setSequenceNamesToTheirIndices(AnnotatedPluginDocument copyOfDocBeingEncoded) throws DocumentOperationException {
        SequenceAlignmentDocument copyForEncoding = (SequenceAlignmentDocument)copyOfDocBeingEncoded.getDocument();
        for(int i = 0; i < copyForEncoding.getNumberOfSequences(); i++) {
            copyForEncoding.setSequenceName(i, "" + i, false);
        }
    }
}
