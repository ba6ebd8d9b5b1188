/*
 * Scans a nucleotide alignment or contig column by column and turns variable columns into
 * Polymorphism annotations. Each annotation carries qualifiers for the change, coverage and
 * frequencies and, inside CDS features of a contig reference, the codon and protein effect.
 * findVariations counts each column with CharacterCounts, builds a Variation from the Variants
 * that pass the coverage and frequency thresholds, and either emits it at once or holds it in a
 * VariationGroup merge buffer, so that runs of adjacent single-variant columns become one
 * annotation. All emission goes through Variation.emitVariationGroup and createAnnotation, which
 * may return null to drop a result under the SNP-only and synonymous/non-synonymous options. The
 * merge buffer is mutable state shared across the column loop: it must be flushed whenever a
 * column breaks the run, and once more after the last column.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * A Sequence annotation generator that finds variations/SNPs/INDELS in nucleotide alignments.
 *
 */
public class MutationFinderAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Shared by the menu entry and getHelp, so both show the same text.
     */
    private final String description = "Find variations such as SNPs and INDELs in nucleotide alignments and contigs";

    /**
     * Places the action under Annotate and Predict at position 0.25, keeps it out of the popup
     * menu and flags it as pro-only.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find Variations/SNPs...", description)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.25)
                .setInPopupMenu(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
        };
    }

    /**
     * Looks only at the first selected document. The CDS flag stays false unless a contig
     * reference exists and carries at least one annotation whose type is CDS in any letter case.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents[0].getDocument();
        // Row 0 alone decides the sequence type passed on as the nucleotide flag.
        SequenceType sequenceType = SequenceUtilities.getSequenceType(alignment.getSequence(0));

        boolean hasContigReference = alignment.getContigReferenceSequenceIndex() >= 0;
        boolean containsCds = false;

        if(hasContigReference) {
            SequenceDocument contigReference = alignment.getSequence(alignment.getContigReferenceSequenceIndex());
            for (SequenceAnnotation sequenceAnnotation : contigReference.getSequenceAnnotations()) {
                if(isCds(sequenceAnnotation)) {
                    containsCds = true;
                    break;
                }
            }
        }
        return new MutationFinderOptions(sequenceType == SequenceType.NUCLEOTIDE, hasContigReference, containsCds, selectionRange, alignment.isContig());
    }

    /**
     * Runs findVariations once on the first selected alignment and returns one result per
     * alignment row, plus one extra trailing slot when there is no contig reference. Only one slot
     * holds the annotations found.
     */
    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocuments[0].getDocument();
        final int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
        final int sequenceCount = alignment.getNumberOfSequences();
        AnnotationGeneratorResult annotationGeneratorResult = findVariations(
                alignment,
                (MutationFinderOptions) options,
                selectionRange,
                progressListener
        );
        //we can just return a List view backed by a constant AnnotationGeneratorResult - we don't need to make and maintain an ArrayList
        final AnnotationGeneratorResult blank = new AnnotationGeneratorResult();
        // Without a contig reference (index -1), the annotations go to the extra slot at index
        // sequenceCount; with one, they go to the reference row's slot. Example: 5 rows and no
        // reference give a list of size 6 whose element 5 is the real result.
        final boolean addImaginaryResult = contigReferenceSequenceIndex < 0;
        final int index = addImaginaryResult ? sequenceCount : contigReferenceSequenceIndex;
        return new AbstractList<AnnotationGeneratorResult>() {
            @Override
            public AnnotationGeneratorResult get(int index1) {
                // Every other index returns the same empty result object.
                return index1 == index ? annotationGeneratorResult : blank;
            }

            @Override
            public int size() {
                return sequenceCount + (addImaginaryResult ? 1 : 0);
            }
        };
    }

    /**
     * One non-reference character of a column, with its count and its share of the column coverage
     * that findVariations passes as total, which excludes the reference row.
     */
    private static class Variant implements Comparable<Variant>{
        char base;
        double frequency;
        private int count;

        private Variant(char base, int count, int total) {
            this.base = base;
            // Example: 3 of 8 reads gives 0.375.
            this.frequency = (double)count / total;
            this.count = count;
        }

        /**
         * Orders by ascending frequency. emitVariationGroup sorts and then reverses the list, so
         * the final order is highest frequency first.
         */
        @Override
        public int compareTo(Variant o) {
            final double diff = frequency - o.frequency;
            if(diff < 0) {
                return -1;
            } else if(diff > 0) {
                return 1;
            }
            // Equal frequencies with the same base (ignoring case) compare equal. Otherwise a gap
            // sorts lowest, and letters sort in reverse alphabetical order. Example: A and C both
            // at 0.3 give A.compareTo(C) = 'C' - 'A' = 2, so C sorts before A, and after the
            // reverse the list reads A, C with any gap last.
            char otherBase = Character.toUpperCase(o.base);
            char thisBase = Character.toUpperCase(base);
            if(otherBase == thisBase) {
                return 0;
            }
            if(otherBase == '-') {
                return 1;
            } else if(thisBase == '-') {
                return -1;
            }
            return otherBase - thisBase;
        }
    }

    /**
     * One variable alignment column: the variants kept after the frequency filter, the column's
     * reference base and counts, and the CDS annotation, CDS interval and 1-based CDS position
     * covering it. The last three are null, null and -1 outside any CDS.
     */
    private static class Variation {
        final List<Variant> variants = new ArrayList<Variant>();
        private final boolean isNucleotide;
        private final SequenceAnnotation cds;
        private final SequenceAnnotationInterval interval;
        private final int cdsPosition;
        /**
         * Holds 0 when the alignment has no contig reference; createAnnotation and isMergeable
         * test for that value.
         */
        final char referenceBase;
        /**
         * Count of the reference base in the column minus one for the reference row itself. It is
         * only read when a reference exists.
         */
        final int referenceCount;
        final int totalCount;

        public Variation(SequenceAnnotation cds, SequenceAnnotationInterval interval, int cdsPosition, boolean nucleotide, char referenceBase, int referenceCount, int totalCount) {
            this.cds = cds;
            this.interval = interval;
            this.cdsPosition = cdsPosition;
            isNucleotide = nucleotide;
            this.referenceBase = referenceBase;
            this.referenceCount = referenceCount;
            this.totalCount = totalCount;
        }

        /**
         * @param pt  0 based position just after the last position of the variation group
         * @param context the annotation settings
         * @param definitelyNoGaps true if no variant is a gap
         * @return the newly created annotation, or null if it is filtered out
         */
        public static SequenceAnnotation createAnnotation(int pt, AnnotationSettings context, VariationGroup variations, boolean definitelyNoGaps) {
            // pt is one past the group's last column, so the group covers columns start to pt - 1.
            // Example: a 3-column group flushed at column 10 gives start 7, covering 0-based
            // columns 7, 8 and 9.
            final int start = pt - variations.variations.size();

            StringBuilder variantBuilder = new StringBuilder();
            StringBuilder referenceBuilder = new StringBuilder();

            // Slash mode applies only to a single column with several variants. The variants and
            // their frequencies are then joined as in A/G and 60.0%/30.0%.
            boolean useSlash = variations.variations.size() == 1 && variations.variations.get(0).variants.size() > 1;

            // a single column with several variants against a non-gap reference counts as a SNP unless one variant is a gap
            boolean definitelyNotSnp = useSlash && variations.variations.get(0).referenceBase != '-';
            StringBuilder freqBuilder = useSlash ? new StringBuilder() : null;

            int minCoverage = Integer.MAX_VALUE;
            double minFreq = 1;
            double maxFreq = 0;
            // A multi-column group only ever holds variations with a reference, so the first
            // variation decides for the whole group.
            final boolean hasRef = variations.variations.get(0).referenceBase != 0;

            for (Variation variation : variations.variations) {
                // Multi-variant variations are never merged, and emitVariationGroup splits them
                // when they lie in a CDS, so they only arrive here alone and outside a CDS.
                if(variation.variants.size() > 1) {
                    assert (variations.variations.size() == 1 && variation.cds == null);
                }
                if(hasRef) {
                    referenceBuilder.append(variation.referenceBase);
                }
                // The reported coverage is the lowest of the group's columns.
                minCoverage = Math.min(minCoverage, variation.totalCount);

                for (Variant variant : variation.variants) {
                    if(useSlash) {
                        if(variantBuilder.length() > 0) {
                            variantBuilder.append('/');
                            freqBuilder.append('/');
                        }
                        if(variant.base == '-')
                            definitelyNotSnp = false;
                        freqBuilder.append(formatPercent(variant.frequency));
                    }
                    variantBuilder.append(variant.base);
                    // Frequencies are pooled over every variant of every column to give the range
                    // reported below.
                    minFreq = Math.min(minFreq, variant.frequency);
                    maxFreq = Math.max(maxFreq, variant.frequency);
                }
            }
            String variant = variantBuilder.toString();
            String reference = referenceBuilder.toString();

            // Slash mode keeps gap characters, so a gap variant still shows as '-'. Otherwise gap
            // columns of a merged run vanish, and a pure insertion or deletion leaves one side
            // empty.
            String variantWithoutGaps = useSlash ? variant : removeGaps(variant);
            String referenceWithoutGaps = useSlash ? reference : removeGaps(reference);
            int length = variantWithoutGaps.length();

            SequenceAnnotation annotation = new SequenceAnnotation(variantWithoutGaps, context.annotationType);
            // Intervals are 1-based and inclusive: start 7 with 3 columns gives 8 to 10.
            annotation.addInterval(start + 1, start + variations.variations.size(), SequenceAnnotationInterval.Direction.none);
            if(hasRef) {
                addChangeQualifier(annotation, referenceWithoutGaps, variantWithoutGaps);
            }

            // Outside slash mode, a SNP needs exactly one gap-free base on each side. A merged run
            // such as AC -> GT is therefore not a SNP.
            boolean isSNP = definitelyNotSnp || (referenceWithoutGaps.length() == 1 && length == 1);
            // The SNP-only option drops everything else here, before any protein-effect work.
            if(context.snpsOnly && !isSNP) {
                return null;
            }
            String aminoAcidOrNucleotides = context.nucleotide ? "Nucleotide(s)" : "Amino Acid(s)";

            Variation firstVariation = variations.variations.get(0);
            if(hasRef) {
                annotation.addQualifier("Reference " + aminoAcidOrNucleotides, referenceWithoutGaps);
                if(isSNP) {
                    // Example: 3 reference reads out of a coverage of 10 gives 30.0%. The
                    // qualifier is left out when no read carries the reference base.
                    if(firstVariation.referenceCount > 0) {
                        annotation.addQualifier("Reference Frequency", formatPercent((double)firstVariation.referenceCount / firstVariation.totalCount));
                    }
                }
            }
            annotation.addQualifier("Coverage", minCoverage + "");
            // Without a reference the raw string is used, so a lone gap variant shows as '-'
            // rather than as an empty string.
            annotation.addQualifier("Variant " + aminoAcidOrNucleotides, hasRef ? variantWithoutGaps : variant);
            if(useSlash) {
                annotation.addQualifier("Variant Frequency", freqBuilder.toString());
            } else {
                // A merged run reports a range, such as 85.0% -> 100.0%, when its columns differ.
                annotation.addQualifier("Variant Frequency", minFreq == maxFreq ? formatPercent(minFreq) : formatPercent(minFreq) + " -> " + formatPercent(maxFreq));
            }
            if(hasRef) {
                // A false result means the synonymous or non-synonymous option excludes this
                // change, so the annotation is dropped.
                if(!addProteinEffect(annotation, firstVariation.cds, firstVariation.cdsPosition, context, start, pt - 1, referenceWithoutGaps, variantWithoutGaps)) {
                    return null;
                }
            } else {
                String polyMorphismType;
                // With no reference there is no Change or protein effect. The type rests only on
                // whether any variant of the column was a gap.
                if(definitelyNoGaps) {
                    if(context.nucleotide) {
                        polyMorphismType = "SNP";
                    } else {
                        polyMorphismType = "Substitution";
                    }
                } else {
                    polyMorphismType = "Indel";
                }
                annotation.addQualifier("Polymorphism Type", polyMorphismType);

            }
            return annotation;
        }

        /**
         * Examples: an empty reference with variant AT gives +AT; reference AT with an empty
         * variant gives -AT; anything else shows both sides, as in C -> T.
         */
        private static void addChangeQualifier(SequenceAnnotation annotation, String reference, String variant) {
            if(reference.length() == 0 && variant.length() > 0) {
                annotation.addQualifier("Change", '+' + variant);
            } else if(variant.length() == 0 && reference.length() > 0) {
                annotation.addQualifier("Change",  '-' + reference);
            } else {
                annotation.addQualifier("Change", reference + " -> " + variant);
            }
        }

        /**
         * @return true if this variation has a reference base and exactly one variant, and that variant is
         * a clear majority (at least 80%, or all but one of a coverage between 3 and 5)
         */
        public boolean isMergeable() {
            if(referenceBase == 0) {
                return false;
            }

            if(variants.size() != 1) {
                return false;
            }
            Variant variant = variants.get(0);
            // Example: coverage 4 with 3 variant reads is 0.75, below 0.8, but 3 >= 4 - 1, so it
            // merges. Coverage 10 with 7 reads (0.7) does not merge.
            if(variant.frequency >= 0.8) {
                return true;
            } else if(totalCount >= 3 && totalCount <= 5 && variant.count >= totalCount - 1) {
                return true;
            }
            return false;
        }

        /**
         * @param s sequence to measure
         * @return 1 if no repeating period found, else the length of the shortest period
         */
        private static int getRepeatUnitLength(String s) {
            // Tries unit lengths from half the length down to 2 and returns the first one that
            // divides the length and repeats exactly, which is the longest such unit. ATATATAT
            // gives 4 (ATAT twice) before 2 is tried, AAAA gives 2, and any string shorter than 4
            // gives 1.
            final int length = s.length();
            for(int unitLength = length / 2; unitLength >= 2; unitLength--) {
                if(length % unitLength != 0) {
                    continue;
                }
                int numberOfRepeats = length / unitLength;
                boolean isPeriodicWithCurrentPeriod = true;
                // Each later copy is compared with the first unitLength characters; the first
                // mismatch abandons this unit length.
                for (int repeat = 1; repeat < numberOfRepeats && isPeriodicWithCurrentPeriod; repeat++) {
                    for (int i = 0; i < unitLength && isPeriodicWithCurrentPeriod; i++) {
                        if(s.charAt(i) != s.charAt(i + unitLength * repeat)) {
                            isPeriodicWithCurrentPeriod = false;
                        }
                    }
                }
                if(isPeriodicWithCurrentPeriod) {
                    return unitLength;
                }
            }
            return 1;
        }

        /**
         * Always records the polymorphism type. Inside a CDS it then adds the CDS position, the
         * CDS's product and gene qualifiers and, for nucleotide data, the codon and amino-acid
         * effect. It returns false when the options exclude the resulting effect, and
         * createAnnotation then returns null.
         */
        private static boolean addProteinEffect(SequenceAnnotation annotation, SequenceAnnotation cds, int cdsPosition, AnnotationSettings context, int start, int end, String reference, String variant) {
            addPolymorphismType(annotation, context, start, end, reference, variant);
            if(cds == null) {
                return true;
            }
            annotation.addQualifier("CDS Position", cdsPosition + "");

            String referenceWithoutGaps = removeGaps(reference);
            String variantWithoutGaps = removeGaps(variant);

            copyQualifier(annotation, cds, "product");
            copyQualifier(annotation, cds, "gene");

            if(context.nucleotide) {
                // Reads the same codons twice: once from the reference row, and once with the
                // variant bases put in place of columns start to end.
                String cdsSequence = getCodingSequence(cds, context.referenceSequence, start, end, null);
                String variantCdsSequence = getCodingSequence(cds, context.referenceSequence, start, end, variant);
                // A genetic code on the CDS itself wins over the default from the options.
                GeneticCode geneticCode = SequenceExtractionUtilities.getGeneticCode(cds);
                if(geneticCode == null) {
                    geneticCode = context.geneticCode;
                }
                String proteins = translate(geneticCode, cdsSequence);
                String variantProteins = translate(geneticCode, variantCdsSequence);

                // Identical translations mean a synonymous change. It is kept only when the
                // synonymous option is on, and then carries an empty amino acid change.
                if(proteins.equals(variantProteins)) {
                    if(context.synonymous) {
                        addCodonChange(annotation, cdsSequence, variantCdsSequence);
                        annotation.addQualifier("Amino Acid Change", "");
                        annotation.addQualifier("Protein Effect", "None");
                    } else {
                        return false;
                    }
                } else {
                    // Non-synonymous effects are tested in order: '*' gained, '*' lost, equal
                    // gap-free length, length changed by a non-multiple of three, and finally an
                    // in-frame insertion or deletion. The first match wins.
                    if(!context.nonSynonymous) {
                        return false;
                    } else if(!proteins.contains("*") && variantProteins.contains("*")) {
                        annotation.addQualifier("Protein Effect", "Truncation");
                    } else if(proteins.contains("*") && !variantProteins.contains("*")) {
                            annotation.addQualifier("Protein Effect", "Extension");
                    } else if(variantWithoutGaps.length() == referenceWithoutGaps.length()) {
                        addCodonChange(annotation, cdsSequence, variantCdsSequence);
                        annotation.addQualifier("Amino Acid Change", proteins + " -> " + variantProteins);
                        annotation.addQualifier("Protein Effect", "Substitution");
                    } else if(variantWithoutGaps.length() % 3 != referenceWithoutGaps.length() % 3) {
                        annotation.addQualifier("Protein Effect", "Frame Shift");
                    } else {
                        addCodonChange(annotation, cdsSequence, variantCdsSequence);
                        annotation.addQualifier("Amino Acid Change", proteins + " -> " + variantProteins);
                        annotation.addQualifier("Protein Effect", variantWithoutGaps.length() > referenceWithoutGaps.length() ? "Insertion" : "Deletion");
                    }
                }
            }            
            return true;
        }

        private static void addCodonChange(SequenceAnnotation annotation, String cdsSequence, String variantCdsSequence) {
            annotation.addQualifier("Codon Change", groupCodons(cdsSequence) + " -> " + groupCodons(variantCdsSequence));
        }

        /**
         * Classifies by comparing gap-free lengths. A longer reference is a deletion, a longer
         * variant an insertion, equal single nucleotide bases a SNP, and anything else a
         * substitution. Pure insertions and deletions of a periodic sequence are checked against
         * the flanking reference for a tandem repeat, which overwrites the Change qualifier set
         * earlier by addChangeQualifier.
         */
        private static void addPolymorphismType(SequenceAnnotation annotation, AnnotationSettings context, int start, int end, String reference, String variant) {        
            String polymorphismType;
            reference = removeGaps(reference);
            variant = removeGaps(variant);
            if(reference.length() > variant.length()) {
                polymorphismType = "Deletion";
                if(variant.length() == 0) {
                    int tandemRepeatPeriod = getRepeatUnitLength(reference);
                    // Deleted stretches shorter than four bases always get period 1 and skip the
                    // tandem check.
                    if(tandemRepeatPeriod >= 2) {
                        int initilaRefRepeats = reference.length() / tandemRepeatPeriod;
                        String annotationSequence = reference.subSequence(0, tandemRepeatPeriod).toString();
                        // Example: reference row GATATATATC with columns 3 to 6 (ATAT) deleted
                        // gives unit AT. Two matching bases on the left and two on the right give
                        // (2 + 2) / 2 = 2 flanking copies. Adding the 2 deleted copies gives a
                        // Change of (AT)4 -> (AT)2.
                        int leftRepeats = countLeftRepeats(annotationSequence, context.referenceSequence, start);
                        int totalRepeats = leftRepeats;
                        totalRepeats += countRightRepeats(annotationSequence, context.referenceSequence, end);
                        totalRepeats /= tandemRepeatPeriod;
                        if(totalRepeats > 1) {
                            // Rotates the unit so that it starts where the repeat run begins in
                            // the reference. For example, one extra matching base on the left with
                            // period 2 turns TA into AT.
                            int offset = leftRepeats % tandemRepeatPeriod;
                            annotationSequence = annotationSequence.substring(annotationSequence.length() - offset) + annotationSequence.substring(0, annotationSequence.length() - offset);
                            annotation.setQualifier("Change", "(" + annotationSequence + ")" + (totalRepeats + initilaRefRepeats) + " -> (" + annotationSequence + ")" + totalRepeats);
                            polymorphismType = "Deletion (tandem repeat)";
                        }
                    }
                }
            } else if(reference.length() < variant.length()) {
                polymorphismType = "Insertion";
                // Mirrors the deletion case. Copies are counted in the reference around the gap
                // columns, and the Change goes from that count to the count plus the inserted
                // copies. Example: ATAT inserted after GATAT in the reference row gives (AT)2 ->
                // (AT)4.
                if(reference.length() == 0) {
                    int tandemRepeatPeriod = getRepeatUnitLength(variant);
                    if(tandemRepeatPeriod >= 2) {
                        int initialVariantRepeats = variant.length() / tandemRepeatPeriod;
                        String annotationSequence = variant.subSequence(0, tandemRepeatPeriod).toString();
                        int leftRepeats = countLeftRepeats(annotationSequence, context.referenceSequence, start);
                        int totalRepeats = leftRepeats;
                        totalRepeats += countRightRepeats(annotationSequence, context.referenceSequence, end);
                        totalRepeats /= tandemRepeatPeriod;
                        if(totalRepeats > 1) {
                            int offset = leftRepeats % tandemRepeatPeriod;
                            annotationSequence = annotationSequence.substring(annotationSequence.length() - offset) + annotationSequence.substring(0, annotationSequence.length() - offset);
                            annotation.setQualifier("Change", '(' + annotationSequence + ')' + totalRepeats + " -> (" + annotationSequence + ')' + (totalRepeats + initialVariantRepeats));
                            polymorphismType = "Insertion (tandem repeat)";
                        }
                    }
                }
            } else if(reference.length() == 1 && context.nucleotide) {
                polymorphismType = "SNP";

                NucleotideState referenceState = Nucleotides.getState(reference);
                NucleotideState variantState = Nucleotides.getState(variant);
                // If either base is not a recognized nucleotide state, the plain SNP type stays.
                if(referenceState != null && variantState != null) {
                    if(Nucleotides.isTransition(referenceState, variantState)) {
                        polymorphismType = "SNP (transition)";
                    } else if(Nucleotides.isTransversion(referenceState, variantState)) {
                        polymorphismType = "SNP (transversion)";
                    }
                }
            } else {
                polymorphismType = "Substitution";
            }
            annotation.addQualifier("Polymorphism Type", polymorphismType);
        }

        /**
         * Counts reference bases directly left of start that continue the unit backwards,
         * beginning with its last character and cycling. The result is a number of bases, not of
         * copies. It stops at the first mismatch, including a gap character, or at column 0.
         */
        private static int countLeftRepeats(CharSequence tandemRepeat, SequenceCharSequence referenceSequence, int start) {
            int i = 0;
            int sequencePosition = start - 1;
            int tandemPosition = tandemRepeat.length() - 1;
            while(sequencePosition >= 0 && referenceSequence.charAt(sequencePosition) == tandemRepeat.charAt(tandemPosition)) {
                sequencePosition--;
                // Steps one character back in the unit, wrapping from index 0 to the last index.
                tandemPosition = (tandemPosition + tandemRepeat.length() - 1) % tandemRepeat.length();
                i++;
            }
            return i;
        }

        /**
         * Same as countLeftRepeats but moving rightwards from end + 1, starting with the unit's
         * first character, until a mismatch or the end of the reference.
         */
        private static int countRightRepeats(CharSequence tandemRepeat, SequenceCharSequence referenceSequence, int end) {
            int i = 0;
            int sequencePosition = end + 1;
            int tandemPosition = 0;
            while(sequencePosition < referenceSequence.length() &&
                    referenceSequence.charAt(sequencePosition) == tandemRepeat.charAt(tandemPosition)) {
                sequencePosition++;
                tandemPosition = (tandemPosition + 1) % tandemRepeat.length();
                i++;
            }
            return i;
        }

        /**
         * Translates each complete codon of the sequence.
         *
         * @param geneticCode GeneticCode to translate with
         * @param cdsSequence the coding sequence
         */
        private static String translate(GeneticCode geneticCode, String cdsSequence) {
            StringBuilder proteinBuilder = new StringBuilder();
            // The bound i < length - 2 keeps only complete codons. Length 7 translates bases 0 to
            // 5 and drops the last base, and anything shorter than 3 gives an empty string.
            for (int i = 0; i < cdsSequence.length() - 2; i+=3) {
                proteinBuilder.append(geneticCode.getTranslation(cdsSequence.substring(i, i+3)));
            }
            return proteinBuilder.toString();
        }

        /**
         * Returns the whole codons of the CDS that overlap columns start to end, read in the CDS's
         * reading direction; with a non-null variant, its bases replace those columns. Example: a
         * forward CDS from column 0 with codon_start 1 and a SNP at column 4 returns the codon of
         * columns 3 to 5. Codons completed before the start column are discarded.
         */
        static String getCodingSequence(SequenceAnnotation cds, SequenceCharSequence sequence, int start, int end, String variant) {
            StringBuilder cdsSequence = new StringBuilder();
            boolean recordedStart = false;
            boolean recordedEnd = false;
            char[] characters = new char[3];
            int index = 0;
            // codon_start 2 or 3 makes a negative index that skips one or two leading bases before
            // the first codon. Any other value, or a value that cannot be parsed, leaves no skip.
            String qualifier = cds.getQualifierValue("codon_start");
            if(qualifier != null && qualifier.length() > 0) {
                try {
                    int codonStart = Integer.parseInt(qualifier);
                    codonStart--;
                    if(codonStart == 1) {
                        index = -1;
                    }
                    if(codonStart == 2) {
                        index = -2;
                    }
                } catch (NumberFormatException e) {
                    //assume 1
                }
            }

            // Intervals are read in their listed order. An interval that lies between bases holds
            // no bases and is skipped.
            for (SequenceAnnotationInterval interval : cds.getIntervals()) {
                if(interval.isBetweenBases()) {
                    continue;
                }
                // Leftward intervals are walked from their highest column down, complementing each
                // base, so the codons come out reverse-complemented. Walking down, the end column
                // is met first, so it is where recording begins.
                if(interval.getDirection().isDirectedLeft()) {
                    loop: for (int i = interval.getMaximumIndex() - 1; i >= interval.getMinimumIndex() - 1; i--) {
                        if(i == end) {
                            recordedStart = true;
                        }
                        // The variant bases are fed in reverse and complemented in place of the
                        // whole affected range. Setting i to start makes the loop continue at
                        // start - 1.
                        if(variant != null && i >= start && i <= end) {
                            for (int j = variant.length() - 1; j >= 0; j--) {
                                index = appendCodonBase(characters, index, complementTable[variant.charAt(j)], recordedStart, cdsSequence);
                            }
                            i = start;
                        } else {
                            index = appendCodonBase(characters, index, complementTable[sequence.charAt(i)], recordedStart, cdsSequence);
                        }

                        if(recordedStart && i == start) {
                            recordedEnd = true;
                        }
                        // Ends the walk of this interval once the codon holding the last affected
                        // base is complete. If the variant's length is not a multiple of three,
                        // the following reference bases fill that codon.
                        if(recordedEnd && index == 0) {
                            break loop;
                        }
                    }
                } else {
                    // Forward intervals are read left to right unchanged, with start met first.
                    // Setting i to end after the variant resumes at end + 1.
                    loop: for (int i = interval.getMinimumIndex() - 1; i <= interval.getMaximumIndex() - 1; i++) {
                        if(i == start) {
                            recordedStart = true;
                        }
                        if(variant != null && i >= start && i <= end) {
                            for (int j = 0; j < variant.length(); j++) {
                                index = appendCodonBase(characters, index, variant.charAt(j), recordedStart, cdsSequence);
                            }
                            i = end;
                        } else {
                            index = appendCodonBase(characters, index, sequence.charAt(i), recordedStart, cdsSequence);
                        }

                        if(recordedStart && i == end) {
                            recordedEnd = true;
                        }
                        if(recordedEnd && index == 0) {
                            break loop;
                        }
                    }
                }
            }
            return cdsSequence.toString();
        }
        
        /**
         * Example: ATGGCC becomes ATG,GCC.
         */
        private static String groupCodons(String cdsSequence) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < cdsSequence.length(); i++) {
                if(i > 0 && i % 3 == 0) {
                    builder.append(",");
                }
                builder.append(cdsSequence.charAt(i));
            }
            return builder.toString();
        }

        /**
         * Adds one base to the 3-character codon buffer and returns the new fill position. A
         * completed codon is appended only once recording has begun.
         */
        private static int appendCodonBase(char[] characters, int index, char c, boolean recordedStart, StringBuilder cdsSequence) {
            // Gap characters are ignored, so gap columns in the reference row never shift the
            // reading frame.
            if(c != '-') {
                // A negative index counts down the bases still to skip for codon_start.
                if(index < 0) {
                    index++;
                } else {
                    characters[index] = c;
                    index = (index + 1) % 3;
                    if(recordedStart) {
                        if(index == 0) {
                            cdsSequence.append(characters);
                        }
                    }
                }
            }
            return index;
        }

        /**
         * Copies a qualifier from the CDS only when it is present and non-empty.
         */
        private static void copyQualifier(SequenceAnnotation annotation, SequenceAnnotation cds, String qualifierName) {
            String qualifier = cds.getQualifierValue(qualifierName);
            if(qualifier != null && qualifier.length() > 0) {
                annotation.addQualifier(qualifierName, qualifier);                    
            }
        }

        /**
         * Wraps a single column in a new group, so the clear at the end of emitVariationGroup does
         * not touch the shared merge buffer.
         */
        public static void emitVariation(AnnotationGeneratorResult annotationGeneratorResult, Variation variation, AnnotationSettings context, int start) {
            emitVariationGroup(annotationGeneratorResult, new VariationGroup(variation), context, start);
        }

        /**
         * Turns a group into zero or more annotations and then clears it, so the merge buffer can
         * be refilled. An empty group returns before the clear, and start is passed on as
         * createAnnotation's pt.
         */
        public static void emitVariationGroup(AnnotationGeneratorResult annotationGeneratorResult, VariationGroup variations, AnnotationSettings context, int start) {
            if(variations.variations.isEmpty()) {
                return;
            } else if(variations.variations.size() == 1) {
                Variation variation = variations.variations.get(0);
                //order the variants by descending frequency
                Collections.sort(variation.variants);
                Collections.reverse(variation.variants);

                // Computed over all the column's variants, so a gap variant makes every split
                // annotation of that column an Indel when there is no reference.
                boolean definitelyNoGaps = true;
                for (Variant variant : variation.variants) {
                    if(variant.base == '-') {
                        definitelyNoGaps = false;
                    }
                }
                // A column outside any CDS, with separate annotations off, becomes one annotation
                // listing all variants. Otherwise each variant gets its own annotation, so codon
                // effects and filtering apply per variant.
                if(variation.cds == null && !context.separateAnnotations) {
                    SequenceAnnotation annotation = createAnnotation(start, context, new VariationGroup(variation), definitelyNoGaps);
                    if(annotation != null) {
                        annotationGeneratorResult.addAnnotationToAdd(annotation);
                    }
                } else {
                    for (int i = 0; i < variation.variants.size(); i++) {
                        Variant variant = variation.variants.get(i);
                        // Each copy carries the column's reference data and CDS context, but holds
                        // only one variant.
                        Variation splitVariation = new Variation(variation.cds, variation.interval, variation.cdsPosition, variation.isNucleotide, variation.referenceBase, variation.referenceCount, variation.totalCount);
                        splitVariation.variants.add(variant);
                        SequenceAnnotation annotation = createAnnotation(start, context, new VariationGroup(splitVariation), definitelyNoGaps);
                        if(annotation != null) {
                            annotationGeneratorResult.addAnnotationToAdd(annotation);
                        }
                    }
                }
            } else {
                // Groups of several columns only hold variations with a reference, so
                // createAnnotation takes the protein-effect path and never reads the false flag.
                SequenceAnnotation annotation = createAnnotation(start, context, variations, false);
                if(annotation != null) {
                    annotationGeneratorResult.addAnnotationToAdd(annotation);
                }
            }
            variations.variations.clear();
        }
    }

    /**
     * A run of consecutive mergeable columns collected by findVariations and emitted as one
     * annotation.
     */
    private static class VariationGroup {
        List<Variation> variations = new ArrayList<Variation>();

        private VariationGroup(Variation variation) {
            variations.add(variation);
        }

        private VariationGroup() {
        }

        /**
         * Accepts only mergeable variations. A non-empty group also needs the same CDS and the
         * same CDS interval, compared by identity, so a run never crosses an interval boundary.
         * Adjacency is kept by the caller, which flushes the group on every column that is not
         * added.
         */
        public boolean canAdd(Variation variation) {
            if(!variation.isMergeable()) {
                return false;
            } else if(variations.isEmpty()) {
                return true;
            } else {
                return variation.cds == variations.get(0).cds && variation.interval == variations.get(0).interval;
            }
        }
    }

    /**
     * Skips the library call when there is no '-' to remove.
     */
    private static String removeGaps(String variant) {
        if(variant.contains("-")) {
            return SequenceUtilities.removeGaps(variant).toString();
        } else {
            return variant;
        }
    }

    private String getAnnotationType() {
        return "Polymorphism";
    }

    /**
     * Example: 0.256 gives 25.6%. String.format uses the default locale, so the decimal separator
     * can differ between systems.
     */
    private static String formatPercent(double v) {
        return String.format("%1.1f%%", v * 100);
    }

    /**
     * A null document, as in an alignment without a contig reference, gives an empty list.
     */
    private List<SequenceAnnotation> getCdsAnnotations(SequenceDocument doc) {
        List<SequenceAnnotation> cdsAnnotations = new ArrayList<SequenceAnnotation>();
        if(doc != null) {
            for (SequenceAnnotation sequenceAnnotation : doc.getSequenceAnnotations()) {
                if(isCds(sequenceAnnotation)) {
                    cdsAnnotations.add(sequenceAnnotation);
                }
            }
        }
        return cdsAnnotations;
    }

    private boolean isCds(SequenceAnnotation sequenceAnnotation) {
        return "CDS".equalsIgnoreCase(sequenceAnnotation.getType());
    }
    
    /**
     * Per-run settings handed unchanged to every createAnnotation call. referenceSequence is null
     * when there is no contig reference.
     */
    private static class AnnotationSettings {
        String annotationType;
        SequenceCharSequence referenceSequence;
        boolean nucleotide;
        GeneticCode geneticCode;
        boolean snpsOnly;
        private boolean synonymous;
        private boolean nonSynonymous;
        private boolean separateAnnotations;

        private AnnotationSettings(String annotationType, SequenceCharSequence referenceSequence, boolean nucleotide, GeneticCode geneticCode, boolean snpsOnly, boolean synonymous, boolean nonSynonymous, boolean separateAnnotations) {
            this.geneticCode = geneticCode;
            this.annotationType = annotationType;
            this.referenceSequence = referenceSequence;
            this.nucleotide = nucleotide;
            this.snpsOnly = snpsOnly;
            this.synonymous = synonymous;
            this.nonSynonymous = nonSynonymous;
            this.separateAnnotations = separateAnnotations;
        }
    }

    /**
     * Walks the columns from startResidue up to endResidue, keeping one merge buffer across
     * iterations. Every column that is skipped, uniform, under-covered or not mergeable flushes
     * the buffer at its own index, so a buffered group always ends on the previous column. The
     * last flush after the loop uses endResidue.
     */
    AnnotationGeneratorResult findVariations(SequenceAlignmentDocument alignment, MutationFinderOptions options, SelectionRange selection, ProgressListener progress) throws DocumentOperationException {
        EndGapsManager endGapsManager = new EndGapsManager(alignment, 100);
        SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever = SequenceGraph.SequencePropertyRetriever.forAlignment(alignment);
        CharacterCounts characterCounts = new CharacterCounts(endGapsManager, sequencePropertyRetriever, SequenceUtilities.getSequenceType(alignment.getSequence(0)));

        AnnotationGeneratorResult annotationGeneratorResult = new AnnotationGeneratorResult();

        boolean nucleotide = alignment.getSequence(0) instanceof NucleotideSequenceDocument;        
        // The column count is taken from row 0 as seen through the end-gap manager.
        int columns = endGapsManager.getSequence(0).length();

        int minCoverage = options.getMinimumCoverage();
        double minFrequency = options.getMinimumFrequency();

        int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
        SequenceDocument referenceSequenceDocument = contigReferenceSequenceIndex >= 0 ? alignment.getSequence(contigReferenceSequenceIndex) : null;
        SequenceCharSequence referenceSequence = referenceSequenceDocument != null ? referenceSequenceDocument.getCharSequence() : null;

        AnnotationSettings annotationSettings = new AnnotationSettings(getAnnotationType(), referenceSequence, nucleotide, options.getDefaultGeneticCode(), options.isFindSnpsOnly(), options.isFindSynonymous(), options.isFindNonSynonymous(), options.isSeparateAnnotationsForEachVariation());
        boolean contigAlignment = referenceSequence != null;
        // The character 0 marks a missing reference for Variation and createAnnotation.
        char defaultReferenceBase = (char)0;
        VariationGroup mergeBuffer = new VariationGroup();

        // CDS effects are only looked for when translation analysis is on and a reference exists.
        List<SequenceAnnotation> cdsAnnotations = options.isAnalyzeTranslations() ? getCdsAnnotations(referenceSequenceDocument) : Collections.<SequenceAnnotation>emptyList();
        NonOverlappingAnnotationIndex indexedAnnotations = new NonOverlappingAnnotationIndex(cdsAnnotations, referenceSequence != null ? referenceSequence.length() : 0, referenceSequenceDocument != null && referenceSequenceDocument.isCircular());

        boolean codingRegionsOnly = options.isCodingRegionsOnly();
        boolean mergeVariations = options.isMergeVariations();

        List<Interval> includedIntervals = null;
        int startResidue = 0;
        int endResidue = columns;
        // Scans the bounding range of all selected intervals. Columns in the gaps between
        // intervals are skipped and flush the buffer below.
        if(selection != null && options.isFindInSelectedRegionOnly()) {
            includedIntervals = selection.getResidueIntervals();
            startResidue = Integer.MAX_VALUE;
            endResidue = Integer.MIN_VALUE;
            for (Interval interval : includedIntervals) {
                startResidue = Math.min(startResidue, interval.getMin());
                endResidue = Math.max(endResidue, interval.getMaxExclusive());
            }
        }

        for (int i = startResidue; i < endResidue; i++) {
            // Every 256 columns, reports the fraction done (column 512 of 0 to 1000 reports
            // 0.512). A true return from setProgress cancels the run.
            if(i % 256 == 0 && progress.setProgress(((double)i - startResidue) / (endResidue - startResidue))) {
                throw new DocumentOperationException.Canceled();
            }

            if(includedIntervals != null && !Interval.contains(includedIntervals, i)) {
                Variation.emitVariationGroup(annotationGeneratorResult, mergeBuffer, annotationSettings, i);
                continue;
            }
            // Null when the column lies outside every CDS; the interval and position below then
            // become null and -1.
            SequenceAnnotation actualAnnotation = indexedAnnotations.getAnnotationAt(i);
            SequenceAnnotationInterval interval = findIntervalContaining(actualAnnotation, i);
            int cdsPosition = getCodonPosition(actualAnnotation, i);
            if(codingRegionsOnly && actualAnnotation == null) {
                Variation.emitVariationGroup(annotationGeneratorResult, mergeBuffer, annotationSettings, i);
                continue;
            }
            
            // When selectColumn reports false, the counts for the column are computed with the
            // look-ahead call using the end-gap manager's covering rows, and the column is
            // selected again.
            if(!characterCounts.selectColumn(i)) {
                int[] potentialSequencesCoveringArray = endGapsManager.getPotentialSequencesCoveringArray(i);
                characterCounts.selectColumnWithLookAhead(i, endGapsManager.getSamePotentialSequencesUpperBoundExclusive(i), potentialSequencesCoveringArray, null, true, -1);
                characterCounts.selectColumn(i);
            }
            int coverage = characterCounts.getNumTotalCharacters();

            if(contigAlignment) {
                //subtract 1 to remove reference sequence from coverage
                coverage -= 1;
            }
            // Uniform or under-covered columns end any run in progress (see the flush at the else
            // branch).
            if(!characterCounts.isIdentical() &&  coverage >= minCoverage) {
                // The reference base is upper-cased and U is treated as T, matching the
                // upper-cased variant characters compared against it.
                char referenceBase = contigAlignment ? Character.toUpperCase(referenceSequence.charAt(i)) : defaultReferenceBase;
                if(referenceBase == 'U') {
                    referenceBase = 'T';
                }
                // Example: coverage 7 and minimum frequency 0.25 give ceil(1.75) = 2 reads needed
                // per variant.
                int minCount = (int) Math.ceil(coverage * minFrequency);
                Variation variation = new Variation(actualAnnotation, interval, cdsPosition, nucleotide, referenceBase, characterCounts.getCharacterCount(referenceBase) - 1, coverage);
                // Every distinct character except the reference base becomes a variant if it
                // reaches minCount. Without a reference, the base is 0, so the majority character
                // is a variant too.
                for (int j = 0; j < characterCounts.getNumUniqueCharacters(); j++) {
                    char c = Character.toUpperCase(characterCounts.getCharacter(j));
                    if(c != referenceBase) {
                        int cnt = characterCounts.getCharacterCount(j);
                        if (cnt >= minCount) {
                            variation.variants.add(new Variant(c, cnt, coverage));
                        }
                    }
                }
                // Flushes at i before this column is added, so the emitted group covers the
                // columns up to i - 1.
                if(!mergeBuffer.canAdd(variation)) {
                    Variation.emitVariationGroup(annotationGeneratorResult, mergeBuffer, annotationSettings, i);
                }
                // A contig column needs one qualifying variant. Without a reference, the majority
                // character also counts as a variant, so two are needed for the column to be
                // polymorphic.
                if(variation.variants.size() >= (contigAlignment ? 1 : 2)) {
                    if (mergeVariations && variation.isMergeable()) {
                        mergeBuffer.variations.add(variation);
                    } else {
                        // Passing i + 1 as pt makes createAnnotation start at column i.
                        Variation.emitVariation(annotationGeneratorResult, variation, annotationSettings, i + 1);
                    }
                }
            } else {
                Variation.emitVariationGroup(annotationGeneratorResult, mergeBuffer, annotationSettings, i);
            }
        }
        // Emits any run still buffered when the last column is reached.
        Variation.emitVariationGroup(annotationGeneratorResult, mergeBuffer, annotationSettings, endResidue);
        return annotationGeneratorResult;
    }

    /**
     * Returns the first interval found containing the passed in position. Will throw an {@link IllegalArgumentException}
     * if the passed in annotation does not contain the requested position.
     *
     * @param annotation the annotation to search
     * @param position   the 0 based position within the annotation
     * @return the interval containing the position
     * @throws IllegalArgumentException if the annotation does not contain the position
     */
    private SequenceAnnotationInterval findIntervalContaining(SequenceAnnotation annotation, int position) {
        // Outside any CDS there is no interval, and null is returned instead of throwing.
        if (annotation == null) {
            return null;
        }
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // Annotation intervals are 1-based, hence position + 1.
            if (interval.contains(position + 1)) {
                return interval;
            }
        }
        throw new IllegalArgumentException("Annotation " + annotation + " does not contain " + position);
    }

    /**
     *
     * @param annotation   the CDS annotation
     * @param position  0 based index within sequence
     * @return 1 based position within the CDS (or -1 if annotation==null)
     */
    private int getCodonPosition(SequenceAnnotation annotation, int position) {
        // Sums the lengths of the intervals listed before the one holding the position, then adds
        // the 1-based offset of the position within that interval in its reading direction.
        if (annotation == null) {
            return -1;
        }
        int intervalOffset = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if (interval.contains(position + 1)) {
                int positionInInterval;
                if (interval.getDirection().isDirectedLeft()) {
                    // Example: a leftward interval with maximum 200 and 0-based position 199 gives
                    // 200 - 200 + 1 = 1 plus the earlier lengths.
                    positionInInterval = intervalOffset + (interval.getMaximumIndex() - (position + 1) + 1);
                } else {
                    // Example: a forward interval starting at 101 after an earlier interval of
                    // length 50, with 0-based position 100, gives 50 + (100 - 101 + 1) + 1 = 51.
                    positionInInterval = intervalOffset + (position - interval.getMinimumIndex() + 1) + 1;
                }
                return positionInInterval;
            }
            intervalOffset += interval.getLength();
        }
        throw new IllegalArgumentException("Annotation " + annotation + " does not contain " + position);
    }

    /**
     * Maps each ASCII code to the first character of its complementary nucleotide code when jebl
     * recognizes the character as a nucleotide, and to itself otherwise. getCodingSequence indexes
     * it by base character to read leftward CDS intervals.
     */
    private static final char[] complementTable = new char[128];
    static {
        for (char c = 0; c < 128; c++) {
            complementTable[c] = c;
            NucleotideState state = Nucleotides.getState(c);
            if(state != null) {
                state = Nucleotides.getComplementaryState(state);
                complementTable[c] = state.getCode().charAt(0);
            }
        }
    }
}
