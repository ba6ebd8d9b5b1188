/*
 * Designs, or checks existing, PCR primers and hybridisation probes on nucleotide sequences or
 * alignments by running a bundled primer3 executable and turning its output into sequence
 * annotations. generateAnnotations picks the path: designForAlignment for an alignment,
 * searchExistingPairs when testing saved oligos, or otherwise runDesign. runDesign first calls
 * checkCandidates to place any user-given oligos on each source and build candidate templates. It
 * then runs primer3 once per oligo combination, parses the records into Primer3Options, and
 * filters, trims, groups and names the annotations before reporting rejections in dialogs. One
 * Primer3Options object is shared and changed by almost every step (task, input oligos, return
 * count, degeneracy, DO_ flags), so callers see it changed afterwards. Related annotations are
 * tied by an "annotation group" qualifier built by buildGroupName and counted by countGroups.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsHelper;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Abstract base for the primer generators. Subclasses supply the action options, and this class
 * supplies the design, test and annotation logic.
 */
public abstract class PrimerAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Kept for subclasses. getActionOptions below does not return it.
     */
    protected GeneiousActionOptions actionOptions;

    public PrimerAnnotationGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    /// Task stuff

    public GeneiousActionOptions getActionOptions() {
        return null;
    }

    public String getHelp() {
        return null;
    }

    /**
     * Enables the generator for one or more nucleotide sequence documents, with no upper limit on
     * how many are selected.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    // End task stuff

    /**
     * @param options the options to pass to primer3
     * @param listener the progress listener
     * @param foundSources the source documents
     * @param sourcesToExclude the source documents not to design on
     * @return a list per source document of the annotations for that document.  Some annotations may overlap with annotations on other documents
     * @throws DocumentOperationException if something fails
     */
    List<List<SequenceAnnotation>> runDesign(final Primer3Options options, final ProgressListener listener, List<AnnotatedDocumentWrapper> foundSources, final List<AnnotatedDocumentWrapper> sourcesToExclude) throws DocumentOperationException {

        // These three flags decide the primer3 task, which input-oligo keys are filled per
        // combination, and which annotation lists are built for each result.
        boolean doProbe = options.doProbe();
        boolean left = options.doLeft();
        boolean right = options.doRight();


        // Maps the requested oligo types to a primer3 task name, for example left and right plus
        // probe gives "pick_pcr_primers_and_hyb_probe". If no type is requested, PRIMER_TASK keeps
        // whatever value it already had.
        if(left && right) {
            if(doProbe) {
                options.setValue("PRIMER_TASK", "pick_pcr_primers_and_hyb_probe");
            } else {
                options.setValue("PRIMER_TASK", "pick_pcr_primers");
            }
        } else if(left) {
            options.setValue("PRIMER_TASK", "pick_left_only");
        } else if(right) {
            options.setValue("PRIMER_TASK", "pick_right_only");
        } else if(doProbe) {
            options.setValue("PRIMER_TASK", "pick_hyb_probe_only");
        }

        // Both lists hold one inner list per found source, in the same order as foundSources.
        // emptyReturn is handed back on cancel or when the user declines, so callers always get a
        // list of the expected size.
        List<List<SequenceAnnotation>> allAnnotationsPerDoc = new ArrayList<List<SequenceAnnotation>>();
        List<List<SequenceAnnotation>> emptyReturn = new ArrayList<List<SequenceAnnotation>>();

        for (int i = 0; i < foundSources.size(); i++) {
            allAnnotationsPerDoc.add(new ArrayList<SequenceAnnotation>());
            emptyReturn.add(new ArrayList<SequenceAnnotation>());
        }

        // Works on a copy, so adding failed sources below does not change the caller's exclusion
        // list.
        List<AnnotatedDocumentWrapper> excludedSources = new ArrayList<AnnotatedDocumentWrapper>();
        excludedSources.addAll(sourcesToExclude);

        // Design targets are the found sources minus the excluded ones. removeAll relies on
        // AnnotatedDocumentWrapper equality.
        List<AnnotatedDocumentWrapper> sourcesWithDesign = new ArrayList<AnnotatedDocumentWrapper>(foundSources);
        sourcesWithDesign.removeAll(excludedSources);

        // Insertion order is kept so the details text lists documents in source order. Only design
        // targets get a key, and later get calls depend on that.
        Map<AnnotatedDocumentWrapper, List<String>> rejectionReasons = new LinkedHashMap<AnnotatedDocumentWrapper, List<String>>();

        for (AnnotatedDocumentWrapper sourceDoc : sourcesWithDesign) {
            rejectionReasons.put(sourceDoc, new ArrayList<String>());
        }


        // The requested number of results is saved before it is raised. It is used to trim each
        // result back to this size and is restored before the reduced-degeneracy retry.
        final int oldNumReturn = (Integer)options.getValue("PRIMER_NUM_RETURN");

        // Outside testing, primer3 is asked for 150 more results than requested, on the thread
        // invokeNowOrWait uses, because duplicate binding sites are removed later. For example, a
        // request for 5 becomes 155, and the trimming step cuts the survivors back to 5.
        if (!options.isTesting()) {
            ThreadUtilities.invokeNowOrWait(new Runnable(){
                public void run() {
                    //we have to get a bit extra when choosing the best
                    //because primers with the same sub-sequences end up being chosen even though there are different parts of the sequence being annotated

                    //at this point we check the resulting primers for duplicate binding sites and eliminate them

                    options.setValue("PRIMER_NUM_RETURN", ((Integer)options.getValue("PRIMER_NUM_RETURN"))+ 150);
                }
            });

        }

        // Splits the caller's progress into two equal subtasks: candidate checking and then design
        // or testing.
        CompositeProgressListener checkProgress = new CompositeProgressListener(listener, 0.5, 0.5);
        checkProgress.beginSubtask("Checking Input Primers");

        // Places the input oligos on each design source. Sources where a requested oligo finds no
        // match are reported as failed, and the rest yield primer3 candidate templates.
        PrimerCheckResult primerCheckResult = checkCandidates(sourcesWithDesign, options, checkProgress);
        if (checkProgress.isCanceled()) {
            return emptyReturn;
        }
        List<AnnotatedDocumentWrapper> failed = primerCheckResult.getFailedSources();

        // Removing before adding keeps each failed source in the exclusion list only once. The
        // failed sources are then dropped from the design targets.
        excludedSources.removeAll(failed);
        excludedSources.addAll(failed);
        sourcesWithDesign.removeAll(excludedSources);
        // The keys are oligo combinations [forward, reverse, probe], and each value lists the
        // template strings to run with that combination.
        HashMap<ArrayList<String>, List<PrimerCandidate>> candidatePrimers = primerCheckResult.getCandidates();

        // Tracks the lowest penalty seen per target. Starting at Double.MAX_VALUE means the first
        // result for a document is always accepted.
        HashMap<AnnotatedDocumentWrapper, Double> docToBestPenalty = new HashMap<AnnotatedDocumentWrapper, Double>();
        for(AnnotatedDocumentWrapper doc : sourcesWithDesign){
            docToBestPenalty.put(doc, Double.MAX_VALUE);
        }

        double numCombosTested = 0;
        // Counts the distinct oligo combinations. It is the divisor that spreads progress across
        // combinations.
        double combosPerCandidate = candidatePrimers.size();

        if (options.isTesting()){
            checkProgress.beginSubtask("Testing primers");
        }
        else{
            checkProgress.beginSubtask("Designing primers");
        }

        // One primer3 run per oligo combination. The matched oligo text is put into the input
        // keys, so primer3 evaluates exactly those oligos on each candidate template.
        for(ArrayList<String> primers : candidatePrimers.keySet()){
            numCombosTested++;
            List<PrimerCandidate> candidates = candidatePrimers.get(primers);
            if(left){
                options.setValue("PRIMER_LEFT_INPUT", primers.get(0));
            }
            if(right){
                options.setValue("PRIMER_RIGHT_INPUT", primers.get(1));
            }
            if(doProbe){
                options.setValue("PRIMER_INTERNAL_OLIGO_INPUT", primers.get(2));
            }
            // runPrimer3 returns null only when the process was killed, and that is treated like a
            // cancel.
            final String result = runPrimer3(candidates.toArray(new PrimerCandidate[candidates.size()]), options, checkProgress);
            if(result == null) {
                return emptyReturn;
            }
            // Produces one parsed record per primer3 output record, which is expected to be one
            // per candidate template.
            Primer3Options[] resultOptions=  parseResults(result, options, foundSources);
            assert resultOptions.length == candidates.size() : "aoooooga";
            double resultCount = 0;
            double numResults = (double) resultOptions.length;
            for (Primer3Options resultOption : resultOptions) {
                // The record's SEQUENCE value is the candidate template, so this finds every
                // design target that produced that template. Several targets with identical
                // templates share a result.
                List<AnnotatedDocumentWrapper> sourceDocuments = primerCheckResult.findSourcesByPrimer(resultOption.getValueAsString("SEQUENCE"));

                for (AnnotatedDocumentWrapper sourceDocument : sourceDocuments) {
                    //we check first if we are testing and don't want to update progress
                    if (!options.isTestingAllPrimers()){
                        // Progress runs from 0.3 to 0.9 across combinations and results. For
                        // example, with 4 combinations, on the 2nd combination after 1 of 2
                        // results: 0.3 + 1/4*0.6 + 1/2*0.6/4 = 0.525.
                        if (checkProgress.setProgress(.3+  (numCombosTested - 1.0)/combosPerCandidate*.6 + (resultCount/numResults*.6/combosPerCandidate))) {
                            return emptyReturn;
                        }
                    }
                    //report warnings that are not in the ignored list
                    if (resultOption.getValueAsString("PRIMER_WARNING").length() > 0) {
                        String warning = resultOption.getValueAsString("PRIMER_WARNING");
                        if (!ignoredWarnings.contains(warning) && warning != null && !warning.equals("") && !warning.matches("\\s+") && !warning.equals("null")) {
                            rejectionReasons.get(sourceDocument).add(resultOption.getExplainInfo(left, right, doProbe));
                        }
                    }
                    if (resultOption.getValueAsString("PRIMER_ERROR").length() > 0){
                        rejectionReasons.get(sourceDocument).add(resultOption.getValueAsString("PRIMER_ERROR"));
                    }
                    // Works out which primer3 penalty field to compare. With both DO_ flags set it
                    // is PRIMER_PAIR_PENALTY; with only left it is PRIMER_LEFT_PENALTY; with only
                    // right it is PRIMER_INTERNAL_OLIGO_PENALTY; with neither it is
                    // PRIMER_RIGHT_PENALTY.
                    String penaltyKey = pairPenaltyKey;

                    boolean useLeftForPrimerPair = (Boolean)options.getValue("DO_LEFT_PRIMER");
                    boolean useRightForPrimerPair = (Boolean)options.getValue("DO_RIGHT_PRIMER");

                    //The pair penalty is used when designing both primers, otherwise a single-oligo penalty key is used
                    if(!useLeftForPrimerPair && useRightForPrimerPair){
                        penaltyKey = penaltyKey.replaceAll("PAIR", "INTERNAL_OLIGO");
                    }
                    else{
                        if(!useLeftForPrimerPair){
                            penaltyKey = penaltyKey.replaceAll("PAIR", "RIGHT");
                        }
                        if(!useRightForPrimerPair){
                            penaltyKey = penaltyKey.replaceAll("PAIR", "LEFT");
                        }
                    }

                    double pairPenalty;

                    // A missing penalty counts as the worst possible. It still passes the
                    // comparison while the document's best is also Double.MAX_VALUE.
                    if(resultOption.getValueAsString(penaltyKey).equals("")){
                        pairPenalty = Double.MAX_VALUE;
                    }
                    else{
                        pairPenalty = Double.parseDouble(resultOption.getValueAsString(penaltyKey));
                    }

                    // The comparison is strict, so a later result with an equal penalty replaces
                    // the earlier one.
                    if(pairPenalty > docToBestPenalty.get(sourceDocument)){
                        continue;
                    }

                    // The penalty is recorded before the empty-result checks further down. A
                    // result that is skipped there still raises the bar for later results on this
                    // document.
                    docToBestPenalty.put(sourceDocument, pairPenalty);

                    // Separate per-type lists keep row j of each list aligned to the same primer3
                    // result row. desigList maps each annotation back to the PrimerAnnotation that
                    // builds its qualifiers and name.
                    List<SequenceAnnotation> sequenceAnnotationList = new ArrayList<SequenceAnnotation>();
                    List<SequenceAnnotation> seqAnnotationLeft = new ArrayList<SequenceAnnotation>();
                    List<SequenceAnnotation> seqAnnotationRight = new ArrayList<SequenceAnnotation>();
                    List<SequenceAnnotation> seqAnnotationOligo = new ArrayList<SequenceAnnotation>();
                    Map<SequenceAnnotation, PrimerAnnotation> desigList = new HashMap<SequenceAnnotation, PrimerAnnotation>();

                    // getOligos returns one PrimerAnnotation per returned row of the given type.
                    if(left){
                        List<PrimerAnnotation> desigListLeft = resultOption.getOligos("_LEFT", options);
                        for (PrimerAnnotation aDesigListLeft : desigListLeft) {
                            SequenceAnnotation seq = aDesigListLeft.createAnnotation();
                            seqAnnotationLeft.add(seq);
                            desigList.put(seq, aDesigListLeft);
                        }
                    }

                    if(right){
                        List<PrimerAnnotation> desigListRight = resultOption.getOligos("_RIGHT", options);
                        for (PrimerAnnotation aDesigListRight : desigListRight) {
                            SequenceAnnotation seq = aDesigListRight.createAnnotation();
                            seqAnnotationRight.add(seq);
                            desigList.put(seq, aDesigListRight);
                        }
                    }

                    if(doProbe){
                        List<PrimerAnnotation> desigListOligo = resultOption.getOligos("_INTERNAL_OLIGO", options);
                        for (PrimerAnnotation aDesigListOligo : desigListOligo) {
                            SequenceAnnotation seq = aDesigListOligo.createAnnotation();
                            seqAnnotationOligo.add(seq);
                            desigList.put(seq, aDesigListOligo);
                        }
                    }

                    // This is the number of result rows. The loop below indexes every requested
                    // list by the same j, so the requested lists are expected to have this length.
                    int highestListSize = Math.max(
                            Math.max(
                                    seqAnnotationLeft.size(),
                                    seqAnnotationOligo.size()),
                            seqAnnotationRight.size());

                    //this is for deciding if we got a repeat of any given results row
                    List<Integer> locationsToIgnore = new ArrayList<Integer>();
                    // Rows whose left, right and probe intervals are identical after wrap
                    // normalisation are marked for removal. Only the first such row is kept.
                    Set<PrimerIntervalKey> intervalKeys = new HashSet<PrimerIntervalKey>();
                    for(int j = 0; j < highestListSize; ++j){
                        SequenceAnnotation leftAnno = null;
                        SequenceAnnotation rightAnno = null;
                        SequenceAnnotation oligoAnno = null;
                        if(left){
                            leftAnno = seqAnnotationLeft.get(j);
                        }
                        if(right){
                            rightAnno = seqAnnotationRight.get(j);
                        }
                        if(doProbe){
                            oligoAnno = seqAnnotationOligo.get(j);
                        }
                        PrimerIntervalKey intervalKey = new PrimerIntervalKey(leftAnno, rightAnno, oligoAnno, sourceDocument.getSequenceLength());

                        if(intervalKeys.contains(intervalKey)){
                            locationsToIgnore.add(j);
                            continue;
                        }
                        else{
                            intervalKeys.add(intervalKey);
                        }


                        // Each annotation's interval is swapped for the normalised one, so
                        // positions found on a doubled circular template fall back inside the real
                        // sequence.
                        if(left){
                            replaceInterval(leftAnno, intervalKey.leftInterval, desigList);
                        }
                        if(right){
                            replaceInterval(rightAnno, intervalKey.rightInterval, desigList);
                        }
                        if(doProbe){
                            replaceInterval(oligoAnno, intervalKey.probeInterval, desigList);
                        }

                    }

                    //it is a bit hacky, but if we are only testing, we leave in all the primers, giving the user a chance to see the best ones.
                    if (!options.isTesting()){
                        //skip the results whose oligos exceed the allowed degeneracy
                        for(int j = 0; j < highestListSize; ++j){
                            // Rows already marked as duplicates are not checked again, which keeps
                            // locationsToIgnore free of repeated indices.
                            if (locationsToIgnore.contains(j)){
                                continue;
                            }

                            // A type that was not requested passes automatically. Otherwise the
                            // j-th row's oligo sequence must be within the maximum degeneracy.
                            boolean leftBound = seqAnnotationLeft.isEmpty()
                                    || isWithinDegeneracy(resultOption.getOptionValue("_LEFT", "PRIMER&#_SEQUENCE", j), sourceDocument, options);
                            boolean rightBound = seqAnnotationRight.isEmpty()
                                    || isWithinDegeneracy(resultOption.getOptionValue("_RIGHT", "PRIMER&#_SEQUENCE", j), sourceDocument, options);
                            boolean probeBound = seqAnnotationOligo.isEmpty()
                                    || isWithinDegeneracy(resultOption.getOptionValue("_INTERNAL_OLIGO", "PRIMER&#_SEQUENCE", j), sourceDocument, options);

                            if(!leftBound || !rightBound || !probeBound){
                                locationsToIgnore.add(j);
                            }
                        }
                        //delete all but the numReturn
                        //number of things to delete
                        int numTooMany = highestListSize - oldNumReturn;
                        // Marks rows from the end until only the requested number survive. For
                        // example, with 12 rows, a request for 5 and rows 3 and 8 already marked,
                        // the target is 7 marks: rows 11, 10, 9, 7 and 6 are added, leaving rows
                        // 0, 1, 2, 4 and 5.
                        for (int j = highestListSize - 1 ; locationsToIgnore.size() < numTooMany && j >= 0; --j) {
                            if (!locationsToIgnore.contains(j)){
                                locationsToIgnore.add(j);
                            }

                        }
                        // removeSkippedAnnotations walks the list backwards and expects ascending
                        // order. In testing mode only the duplicate marks exist, and they were
                        // added in ascending order.
                        Collections.sort(locationsToIgnore);
                    }



                    // The same row indices are removed from every type list, so the surviving rows
                    // stay aligned across left, right and probe.
                    removeSkippedAnnotations(seqAnnotationLeft, desigList, locationsToIgnore);
                    removeSkippedAnnotations(seqAnnotationRight, desigList, locationsToIgnore);
                    removeSkippedAnnotations(seqAnnotationOligo, desigList, locationsToIgnore);


                    // The number of surviving rows. It drives the group-numbering loop below.
                    int possibleNewCount = highestListSize - locationsToIgnore.size();

                    // The final list holds left, then right, then probe annotations. The name and
                    // progress loop below walks this order.
                    sequenceAnnotationList.addAll(seqAnnotationLeft);
                    sequenceAnnotationList.addAll(seqAnnotationRight);
                    sequenceAnnotationList.addAll(seqAnnotationOligo);

                    for(int z = 0; z < sequenceAnnotationList.size(); ++z){
                        SequenceAnnotation sequenceAnnotation = sequenceAnnotationList.get(z);

                        // Adds the computed primer characteristics as qualifiers. The lookup
                        // depends on desigList still holding each surviving annotation.
                        PrimerAnnotation pa = desigList.get(sequenceAnnotation);

                        pa.addQualifiers(sequenceAnnotation, checkProgress);


                        String primerType = pa.getPrimerType();
                        int index;
                        String description;

                        // The index is the position among surviving rows. A name is taken first
                        // from the oligo document the input came from, matched against the input
                        // text used for this combination.
                        if(primerType.equals("_INTERNAL_OLIGO")){
                            index = seqAnnotationOligo.indexOf(sequenceAnnotation);
                            description = describeBinding(sequenceAnnotation, options.getProbeDoc(), options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT"));
                        }
                        else if(primerType.equals("_LEFT")){
                            index = seqAnnotationLeft.indexOf(sequenceAnnotation);
                            description = describeBinding(sequenceAnnotation, options.getForwardPrimerDoc(), options.getValueAsString("PRIMER_LEFT_INPUT"));
                        }
                        else{
                            index = seqAnnotationRight.indexOf(sequenceAnnotation);
                            description = describeBinding(sequenceAnnotation, options.getReversePrimerDoc(), options.getValueAsString("PRIMER_RIGHT_INPUT"));
                        }

                        // If no source name is found, a single requested result gets just the type
                        // name, and otherwise a numbered name built from the index.
                        if (description == null){
                            if (oldNumReturn == 1){
                                description = PrimerAnnotation.describeType(primerType);
                            }
                            else{
                                description = PrimerAnnotation.describe(index, primerType);
                            }
                        }
                        sequenceAnnotation.setName(description);

                        if (!options.isTestingAllPrimers()){  //if we are only testing all combinations, we don't care about the progress
                            // Adds progress for each annotation within the current result. For
                            // example, with 1 combination, 2 results, the first result and its 2nd
                            // of 4 annotations: 0.3 + 0 + 0 + 2/4*0.6/1/2 = 0.45.
                            double finalCreationProgress = numCombosTested - 1.0;
                            finalCreationProgress /= combosPerCandidate;
                            finalCreationProgress *= .6;
                            //the candidate check took the first 30%
                            finalCreationProgress += .3;
                            //progress through the results of this combination of primers
                            finalCreationProgress += (resultCount/numResults*.6/combosPerCandidate);
                            //progress through the annotations of this result
                            finalCreationProgress += (((double)z + 1)/(double)sequenceAnnotationList.size())*(.6/combosPerCandidate/numResults);

                            if (checkProgress.setProgress(finalCreationProgress)) {
                                return emptyReturn;
                            }
                        }
                    }
                    // Counts only results that passed the penalty comparison. It feeds the
                    // progress formula.
                    resultCount++;

                    // When primers were requested but neither left nor right produced an
                    // annotation, the explain text is kept as a reason and this result is skipped.
                    // The document keeps whatever annotations it already had.
                    if((left || right) && seqAnnotationLeft.isEmpty() && seqAnnotationRight.isEmpty()){
                        String explainInfo = resultOption.getExplainInfo(left, right, doProbe);
                        if(explainInfo != null && !explainInfo.equals("")){
                            rejectionReasons.get(sourceDocument).add(explainInfo);
                        }
                        continue;
                    }
                    if(doProbe && seqAnnotationOligo.isEmpty()){
                        String explainInfo = resultOption.getExplainInfo(left, right, doProbe);
                        if(explainInfo != null && !explainInfo.equals("")){
                            rejectionReasons.get(sourceDocument).add(explainInfo);
                        }
                        continue;
                    }

                    // The index is looked up in foundSources because allAnnotationsPerDoc is
                    // aligned to that list, not to the design targets.
                    int docIdx = foundSources.indexOf(sourceDocument);
                    //add a group qualifier, starting after the groups already on the source document and the annotations added so far

                    int nextGroupIndex = countGroups(sourceDocument.getSequenceAnnotations(), allAnnotationsPerDoc.get(docIdx));

                    Logs.temp("we are using the key " + nextGroupIndex +" to add " + seqAnnotationLeft.size() + " left and " + seqAnnotationRight.size() + " right annos");
                    // Numbering runs from the last surviving row down to the first, so the last
                    // row gets the lowest group number. For example, starting at 2 with 3 rows:
                    // row 2 gets Group2, row 1 Group3, row 0 Group4. Each row's oligos share one
                    // group.
                    for(int j = possibleNewCount - 1; j >= 0; --j){
                        String newGroup = buildGroupName(sourceDocument.getAnnotatedDocument().getURN(), nextGroupIndex);
                        Logs.temp("the group is now " + newGroup);
                        if(left && j < seqAnnotationLeft.size()){
                            seqAnnotationLeft.get(j).addQualifier("annotation group", newGroup);
                        }
                        if(right && j < seqAnnotationRight.size()){
                            seqAnnotationRight.get(j).addQualifier("annotation group", newGroup);
                        }
                        if(doProbe && j < seqAnnotationOligo.size()){
                            seqAnnotationOligo.get(j).addQualifier("annotation group", newGroup);
                        }

                        // The number only advances when an oligo type was requested, so each row
                        // gets its own group.
                        if(left || right || doProbe){
                            nextGroupIndex++;
                        }
                    }

                    //record which oligo document the annotations came from
                    addHiddenSourceQualifier(options.getForwardPrimerDoc(), seqAnnotationLeft);
                    // Only annotations whose input came from an oligo document get the Extension
                    // and hidden source qualifiers, as decided by addHiddenSourceQualifier.
                    addHiddenSourceQualifier(options.getReversePrimerDoc(), seqAnnotationRight);
                    addHiddenSourceQualifier(options.getProbeDoc(), seqAnnotationOligo);

                    // Replaces the document's list rather than appending to it, so the last
                    // accepted result for a document is the one returned.
                    allAnnotationsPerDoc.set(docIdx, sequenceAnnotationList);
                }
            }
            // Moves progress to the end of this combination's share. For example, after the 2nd of
            // 4 combinations it reaches 0.3 + 2/4*0.6 = 0.6.
            if (!options.isTestingAllPrimers()){
                if (checkProgress.setProgress(.3+ (numCombosTested/combosPerCandidate*.6))) {
                    return emptyReturn;
                }
            }
        }

        String ourDocumentsString;
        // Starts from the sources that failed oligo placement and adds every design target left
        // without annotations, giving the number of documents with no result.
        int returnCount = primerCheckResult.getFailedSources().size();
        for (AnnotatedDocumentWrapper sourceDocument : sourcesWithDesign) {
            List<SequenceAnnotation> annotations = allAnnotationsPerDoc.get(foundSources.indexOf(sourceDocument));
            if (annotations.size() == 0){
                returnCount++;
            }
            // In testing mode each annotation records how many mismatches it has against its
            // target, and the qualifier is added only when that count is above zero.
            if (options.isTesting()){
                for (SequenceAnnotation annotation : annotations) {
                    int numMismatches = PrimerUtilities.countMismatches(annotation, sourceDocument.getSequenceDocument());
                    if (numMismatches > 0){
                        annotation.setQualifier("Mismatches", "" + numMismatches);
                    }
                }
            }
        }

        AnnotatedDocumentWrapper proxyProbe = options.getProbeDoc();
        AnnotatedDocumentWrapper proxyFor = options.getForwardPrimerDoc();
        AnnotatedDocumentWrapper proxyRev = options.getReversePrimerDoc();


        boolean noPrimers = true;
        for(AnnotatedDocumentWrapper proxy :new AnnotatedDocumentWrapper[]{proxyFor, proxyRev, proxyProbe}){
            if(noPrimers && proxy != null){
                if (proxy.getSequenceLength() > 150){
                    continue;
                }

                noPrimers = true;
                for (SequenceAnnotation existingAnnotation : proxy.getSequenceAnnotations()) {
                    if (isPrimerBinding(existingAnnotation)){
                        noPrimers = false;
                    }
                }
                noPrimers = !noPrimers;
            }
        }
        // During the test of all saved primers, the outer search loop reports progress itself, so
        // it is not set here.
        if (!options.isTestingAllPrimers()){
            listener.setProgress(1);
        }

        if(listener.isCanceled()){
            return emptyReturn;
        }

        // Builds a message for each failed source. The flags are true for each input oligo that
        // found no match on that source, for example "Forward primer and probe ... not match
        // target sequence", with the first letter in upper case.
        List<AnnotatedDocumentWrapper> oligoDocsThatDoNotBind = primerCheckResult.getFailedSources();


        for(AnnotatedDocumentWrapper docThatFailed : oligoDocsThatDoNotBind){
            List<String> failedNames = new ArrayList<String>();
            if(primerCheckResult.isForwardBound(docThatFailed)){
                failedNames.add("forward primer");
            }
            if(primerCheckResult.isReverseBound(docThatFailed)){
                failedNames.add("reverse primer");
            }
            if(primerCheckResult.isProbeBound(docThatFailed)){
                failedNames.add("probe");
            }
            if(!failedNames.isEmpty()){
                String failString = StringUtilities.humanJoin(failedNames) + (failedNames.size() > 1 ? " do" : " does") + " not match target sequence";
                failString = failString.substring(0, 1).toUpperCase() + failString.substring(1);
                // Every failed source was a design target when the map was filled, so it has a key
                // here.
                rejectionReasons.get(docThatFailed).add(failString);
            }
        }

        // The number of documents design started on: those that failed placement plus the
        // remaining targets.
        int numDocsAttempted = primerCheckResult.getRejectedCount() + sourcesWithDesign.size();
        boolean plural = sourcesWithDesign.size() > 1;

        // Wording for the dialogs. Types whose text contains an "s" ("primers", "primers and DNA
        // probe") take "these" and "were", the others take "this" and "was".
        String primerType;
        if(!left && !right){
            primerType = "DNA probe";
        }
        else if(doProbe){
            primerType = "primers and DNA probe";
        }
        else if(right && left){
            primerType = "primers";
        }
        else{
            primerType = "primer";
        }
        if (primerType.contains("s")){
            ourDocumentsString = "these " + primerType;
        }
        else{
            ourDocumentsString = "this " + primerType;
        }

        String title = "";

        // Dialogs are only built when at least one attempted document got no result.
        if (returnCount > 0) {
            StringBuilder mess = new StringBuilder();
            StringBuilder detail = new StringBuilder("<b><u>Reasons Primers Were Rejected</u></b>\n\n");

            // The details text lists each document that has reasons, under its name cut to 50
            // characters.
            for(Iterator<AnnotatedDocumentWrapper> iter = rejectionReasons.keySet().iterator(); iter.hasNext();){
                AnnotatedDocumentWrapper docWrap = iter.next();
                List<String> reasonsThisDoc = rejectionReasons.get(docWrap);
                if(reasonsThisDoc.isEmpty()){
                    continue;
                }
                String docName = docWrap.getName();
                if(docName.length() > 50){
                    docName = docName.substring(0, 50);
                }
                detail.append("<b>").append(docName).append("</b>");
                detail.append("\n");
                for(Iterator<String> iterator = reasonsThisDoc.iterator(); iterator.hasNext();){
                    String reason = iterator.next();
                    detail.append(reason).append("\n");
                }
                detail.append("\n");
            }

            // Nothing was found on any attempted document.
            if(returnCount == numDocsAttempted) {

                if(TestGeneious.isRunningTest()){
                    Logs.temp("no primers");
                }
                //nothing found, so retry with half the degeneracy
                if (!options.isTesting() && !options.onAlignment() && options.getMaxDegeneracy() > 1){
                    ThreadUtilities.invokeNowOrWait(new Runnable(){
                        public void run() {
                            options.setValue("MAXIMUM_DEGENERACY", options.getMaxDegeneracy()/2);
                            options.setValue("PRIMER_NUM_RETURN", oldNumReturn);
                        }
                    });
                    return runDesign(options, ProgressListener.EMPTY, foundSources, sourcesToExclude);
                }

                // The test message reads "This sequence isn't" for a single document, or "None of
                // the N sequences are", followed by the oligo wording.
                if (options.isTesting()){
                    title = "Test Results";
                    if(numDocsAttempted == 1) {
                        mess.append("This sequence isn't");
                    }
                    else {
                        mess.append("None of the ").append(numDocsAttempted).append(" sequences are");
                    }
                    mess.append(" compatible with ").append(ourDocumentsString);
                }
                else{
                    title = "No Primers or Probes Found";
                    String is = "";
                    if (primerType.contains("s")){
                        is = primerType + " were";
                    }
                    else{
                        is = primerType + " was";
                    }
                    mess.append("No suitable ").append(is).append(" found in any of the sequences.");
                }
                // The dialog appears only when interactive, not in a test run and not while
                // testing all saved primers. The empty result is returned either way.
                if (!options.isTestingAllPrimers() && options.usingGUI() && !TestGeneious.isRunningTest()){
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(dialogOptions, mess.toString(), detail.toString());
                }
                return emptyReturn;

            }
            else{
                // Some documents succeeded. The message gives the successful count when testing,
                // or the failed count out of the targets when designing.
                int successfulSources = numDocsAttempted - returnCount;
                if (options.isTesting()){
                    title = "Test Results";
                    mess.append(successfulSources).append(" of the ").append(numDocsAttempted).append(" sequences are compatible with ").append(ourDocumentsString);
                }
                else{
                    title = "No Primers or Probes Found";
                    String is = "";
                    if (primerType.contains("s")){
                        is = primerType + " were";
                    }
                    else{
                        is = primerType + " was";
                    }
                    mess.append("No suitable ").append(is).append(" found in ");
                    if (plural){
                        mess.append(returnCount).append(" of the ").append(sourcesWithDesign.size()).append(" possible target sequences.");
                    }
                    else{
                        mess.append("the sequence.");
                    }

                }
                //we made some, so just report that it will be added to the remaining sequences
                if (!options.isTestingAllPrimers() && options.usingGUI()){
                    // The plural form is used when at least two documents succeeded.
                    boolean usePlural = returnCount < numDocsAttempted - 1;
                    mess.append("\n\nDo you wish to annotate ").append(ourDocumentsString).append(" on the successful sequence").append((usePlural? "s?" : "?"));
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.YES_NO, title, null, Dialogs.DialogIcon.QUESTION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                    // Any answer other than Yes discards all results.
                    if (!Dialogs.showMoreOptionsDialog(dialogOptions, mess.toString(), detail.toString()).equals(Dialogs.YES)){
                        return emptyReturn;
                    }
                }
            }
        }
        else if (options.isTesting() && !(Boolean)options.getValue("TEST_ALL_COMBINATIONS_OF_SELECTED_PRIMERS")){
            // All documents are compatible in testing mode. The user confirms before the test
            // annotations are applied, unless every combination of selected primers is being
            // tested.
            StringBuilder mess2 = new StringBuilder();
            if (plural){
                mess2.append("All of the sequences are");
            }
            else{
                mess2.append(" The sequence is");
            }
            mess2.append(" compatible with ");

            mess2.append(ourDocumentsString);
            mess2.append("\n\nDo you wish to annotate ");
            mess2.append(ourDocumentsString).append(" on the sequence").append((plural? "s?" : "?"));
            if (!options.isTestingAllPrimers() && options.usingGUI()){
                if (!Dialogs.showYesNoDialog(mess2.toString(), "Test Results", null, Dialogs.DialogIcon.QUESTION)){
                    return emptyReturn;
                }
            }
        }
        // The result is always aligned index for index with foundSources.
        assert allAnnotationsPerDoc.size() == foundSources.size() : "oh nose!";
        return allAnnotationsPerDoc;
    }

    /**
     * Replaces all of the annotation's intervals with the given one. The map entry is stored again
     * after the change, so a later lookup with the changed annotation finds the same
     * PrimerAnnotation.
     */
    private static void replaceInterval(SequenceAnnotation sequenceAnnotation, SequenceAnnotationInterval interval, Map<SequenceAnnotation, PrimerAnnotation> desigList) {
        PrimerAnnotation primerAnnotation = desigList.get(sequenceAnnotation);
        List<SequenceAnnotationInterval> intervals = sequenceAnnotation.getIntervals();
        for (SequenceAnnotationInterval annotationInterval : intervals) {
            sequenceAnnotation.removeInterval(annotationInterval);
        }
        sequenceAnnotation.addInterval(interval);
        desigList.put(sequenceAnnotation, primerAnnotation);
    }

    /**
     * A value key made of the left, right and probe intervals after wrap normalisation. Two result
     * rows at the same places compare equal, and any of the three intervals may be null.
     */
    private class PrimerIntervalKey {
        SequenceAnnotationInterval leftInterval;
        SequenceAnnotationInterval rightInterval;
        SequenceAnnotationInterval probeInterval;

        private PrimerIntervalKey(SequenceAnnotation leftAnnotation, SequenceAnnotation rightAnnotation, SequenceAnnotation probeAnnotation, int sequenceLength) {
            // One shift is applied to all three intervals, so their relative positions stay the
            // same.
            int shiftAmount = computeShift(leftAnnotation, rightAnnotation, probeAnnotation, sequenceLength);

            leftInterval = shiftedInterval(leftAnnotation, shiftAmount);
            rightInterval = shiftedInterval(rightAnnotation, shiftAmount);
            probeInterval = shiftedInterval(probeAnnotation, shiftAmount);

        }

        /**
         * The shift comes from the first non-null annotation in the order left, probe, right, and
         * only its first interval's start is used. With no annotations the shift is 0.
         */
        private int computeShift(SequenceAnnotation leftAnnotation, SequenceAnnotation rightAnnotation, SequenceAnnotation probeAnnotation, int sequenceLength) {
            SequenceAnnotation[] annotations = new SequenceAnnotation[]{leftAnnotation, probeAnnotation, rightAnnotation};
            for (SequenceAnnotation annotation : annotations) {
                if (annotation != null){
                    int shiftAmount = 0;
                    int start = annotation.getIntervals().get(0).getMinimumIndex();

                    // Subtracts the sequence length until the start is no longer past the end. For
                    // example, with length 1000, a start of 1450 gives -1000 (start 450), and 2450
                    // gives -2000. A start of exactly 1000 is left as it is.
                    while (start + shiftAmount > sequenceLength) {
                        shiftAmount -= sequenceLength;
                    }

                    return shiftAmount;
                }
            }
            return 0;
        }

        /**
         * Only the first interval of the annotation is kept in the key.
         */
        private SequenceAnnotationInterval shiftedInterval(SequenceAnnotation annotation, int shiftAmount) {
            if(annotation == null){
                return null;
            }
            return annotation.getIntervals().get(0).offsetBy(shiftAmount);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PrimerIntervalKey that = (PrimerIntervalKey) o;

            if (leftInterval != null ? !leftInterval.equals(that.leftInterval) : that.leftInterval != null) return false;
            if (probeInterval != null ? !probeInterval.equals(that.probeInterval) : that.probeInterval != null) return false;
            if (rightInterval != null ? !rightInterval.equals(that.rightInterval) : that.rightInterval != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = leftInterval != null ? leftInterval.hashCode() : 0;
            result = 31 * result + (rightInterval != null ? rightInterval.hashCode() : 0);
            result = 31 * result + (probeInterval != null ? probeInterval.hashCode() : 0);
            return result;
        }
    }

    /**
     * Applies only when the input came from an oligo document. Each annotation gets the oligo's
     * extension sequence and a hidden qualifier holding the oligo document's URN.
     */
    private void addHiddenSourceQualifier(AnnotatedDocumentWrapper proxyDoc, List<SequenceAnnotation> annoList) {

        if(proxyDoc != null && proxyDoc.getSequenceDocument() instanceof OligoSequenceDocument){
            for(SequenceAnnotation anno : annoList){
                OligoSequenceDocument oligo = (OligoSequenceDocument)proxyDoc.getSequenceDocument();

                addExtensionQualifier(anno, oligo);

                anno.addQualifier(".hidden_source_urn", proxyDoc.getAnnotatedDocument().getURN().toString());
            }
        }
    }

    /**
     * The extension is the part of the oligo outside its binding sequence. For an oligo of length
     * 30 with a 20-base binding part, a forward oligo takes positions 1..10 and a reverse one
     * takes 21..30.
     */
    private void addExtensionQualifier(SequenceAnnotation anno, OligoSequenceDocument oligo) {
        SequenceAnnotationInterval extendInterval;
        if (oligo.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft){
            extendInterval = new SequenceAnnotationInterval(oligo.getBindingSequence().length() + 1, oligo.getSequenceLength(), SequenceAnnotationInterval.Direction.rightToLeft);
        }
        else{
            int lengthTo = oligo.getSequenceLength();
            lengthTo -= oligo.getBindingSequence().length();
            extendInterval = new SequenceAnnotationInterval(1, lengthTo, SequenceAnnotationInterval.Direction.leftToRight);
        }
        // An oligo made up only of binding sequence gets no Extension qualifier.
        if (extendInterval.getLength() > 0){
            String extendSequence = SequenceExtractionUtilities.extractIntervals(oligo, new SequenceAnnotationInterval[]{extendInterval}).getSequenceString();
            SequenceAnnotationQualifier extensionSequenceQualifier = new SequenceAnnotationQualifier("Extension", extendSequence);
            anno.addQualifier(extensionSequenceQualifier);
        }
    }

    /**
     * Removes the marked rows from one type list. The index list must be ascending, because
     * removal walks it backwards so earlier positions are not shifted. Lists for types that were
     * not requested are empty and are left alone.
     */
    private void removeSkippedAnnotations(List<SequenceAnnotation> seqList, Map<SequenceAnnotation, PrimerAnnotation> desigList, List<Integer> locationsToIgnore) {
        //delete from the end so as not to shift the remaining indexes
        for(int indexes = locationsToIgnore.size() - 1; indexes >= 0; --indexes){
            int i = locationsToIgnore.get(indexes);
            if(!seqList.isEmpty()){
                seqList.remove(i);
            }
        }
        // When only one row survives, it is renamed to the plain type name. The map entry is
        // stored again because the annotation was changed.
        if(seqList.size() == 1){
            PrimerAnnotation fixedName = desigList.get(seqList.get(0));

            String type = fixedName.getPrimerType();

            seqList.get(0).setName(PrimerAnnotation.describeType(type));
            desigList.put(seqList.get(0), fixedName);
        }
    }

    /**
     * Returns a display name taken from the oligo's source document, or null so the caller falls
     * back to generic names.
     */
    private String describeBinding(SequenceAnnotation sequenceAnnotation, AnnotatedDocumentWrapper bindingDoc, String sequenceDesigned) {
        if (bindingDoc != null){
            // The document's own name is used when it has no annotations, when its length equals
            // the annotated length, or when it is an oligo document.
            if (bindingDoc.getSequenceAnnotations().size() == 0 || bindingDoc.getSequenceLength() == sequenceAnnotation.getIntervals().get(0).getLength() || OligoSequenceDocument.class.isAssignableFrom(bindingDoc.getAnnotatedDocument().getDocumentClass())) {
                return bindingDoc.getName();
            } else {
                for (SequenceAnnotation existingAnnotation : bindingDoc.getSequenceAnnotations()) {

                    if (isPrimerBinding(existingAnnotation)){
                        SequenceAnnotationInterval boundInterval = existingAnnotation.getIntervals().get(0);
                        // Converts the 1-based inclusive interval into the 0-based start and
                        // exclusive end that subSequence needs. An interval outside the document
                        // is skipped.
                        int min = boundInterval.getMinimumIndex() - 1;
                        int max = boundInterval.getMaximumIndex();
                        if (min >= 0 && max <= bindingDoc.getSequenceLength()){
                            CharSequence boundSequence = bindingDoc.getCharSequence().subSequence(min, max);
                            if (sequenceDesigned.equalsIgnoreCase(boundSequence.toString())) {
                                return existingAnnotation.getName() + " on " + bindingDoc.getName();
                            }
                            else if (existingAnnotation.getType().equals("primer_bind_reverse") && Utils.reverseComplement(sequenceDesigned).equalsIgnoreCase(boundSequence.toString())) {
                                return existingAnnotation.getName() + " on " + bindingDoc.getName();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only forward and reverse primer-binding annotation types count as existing primer sites.
     */
    private boolean isPrimerBinding(SequenceAnnotation existingAnnotation) {
        return existingAnnotation.getType().equals("primer_bind") || existingAnnotation.getType().equals("primer_bind_reverse");
    }

    /**
     * primer3 ends each output record with a line holding "=", so splitting on it gives one record
     * per candidate template.
     */
    private static Primer3Options[] parseResults(String result, Primer3Options templateOptions, List<AnnotatedDocumentWrapper> documentsDesigningOn) throws DocumentOperationException {
        String[] splitResults = result.split("\n=\n");
        // Splitting an empty string gives one empty element, so empty output is turned into zero
        // results here.
        if(result.length() == 0){
            splitResults = new String[0];
        }
        final Primer3Options[] results = new Primer3Options[splitResults.length];
        for(int i = 0; i < splitResults.length; ++i){
            String splitResult = splitResults[i];
            results[i] = new Primer3Options(templateOptions.getPreferenceClass(), documentsDesigningOn);
            try {
                results[i].fromString(splitResult);
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage());
            }

            // Parsed records do not carry the salt settings, so they are copied from the template
            // options for the later characteristic calculations.
            templateOptions.getSaltConcentrationOptions().copyValuesTo(results[i]);//copy the salt concentrations from the template options
        }
        return results;
    }

    /**
     * Degeneracy is the product of the number of canonical bases for each character. For example,
     * "ACNR" gives 1*1*4*2 = 8, which fails a maximum of 4.
     */
    private boolean isWithinDegeneracy(String sequence, AnnotatedDocumentWrapper sequenceDocument, Primer3Options options) {
        int degeneracy = 1;
        char[] theseChars = sequence.toCharArray();
        for (char thisChar : theseChars) {
            degeneracy *= Nucleotides.getState(thisChar).getCanonicalStates().size();
        }
        return degeneracy <= options.getMaxDegeneracy();
    }

    /**
     * The base key name. runDesign rewrites its PAIR part into the single-oligo penalty key when
     * only one direction is designed.
     */
    private static String pairPenaltyKey = "PRIMER_PAIR_PENALTY";
    /**
     * Routes to alignment design, the test of saved primers, or normal design. The given options
     * must be Primer3Options.
     */
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectedRange, ProgressListener progressListener, com.nordedex.geneious.publicapi.plugin.Options options) throws DocumentOperationException {
        final Primer3Options ops = (Primer3Options) options;
        List<List<SequenceAnnotation>> empty = new ArrayList<List<SequenceAnnotation>>();

        for(int i = 0; i < annotatedDocuments.length; ++i){
            empty.add(new ArrayList<SequenceAnnotation>());
        }


        List<AnnotatedDocumentWrapper> foundSources;

        // Only the first selected document decides whether this is an alignment design.
        if(DocumentType.isAlignment(annotatedDocuments[0])){
            return designForAlignment(annotatedDocuments[0], ops, progressListener, empty);
        }

        // Design sources and exclusions come from the options rather than from the documents
        // passed in.
        foundSources = ops.getSelectedSequences();
        List<AnnotatedDocumentWrapper> sourcesToExclude = ops.getExcludedSequences();
        List<List<SequenceAnnotation>> holder = null;

        if (ops.isTestingAllPrimers()){

            return searchExistingPairs(foundSources, progressListener, ops, sourcesToExclude, empty);
        }

        holder = runDesign(ops, progressListener, foundSources, sourcesToExclude);
        Object backgroundVal = ops.getValue("INVERSE_PRIMERS");
        // For inverse PCR, every primer annotation is flipped after design.
        if(backgroundVal != null && (Boolean) backgroundVal){
            return invertPrimers(holder);
        }

        return holder;
    }

    /**
     * Designs on the alignment consensus at degeneracy 1, then adjusts each primer's degeneracy to
     * the alignment. It then copies the valid annotations onto every aligned sequence, with one
     * pair per group and its product size.
     */
    private List<List<SequenceAnnotation>> designForAlignment(AnnotatedPluginDocument doc, final Primer3Options ops, ProgressListener progressListener, List<List<SequenceAnnotation>> emptyReturn) throws DocumentOperationException {
        AnnotatedPluginDocument consensusDoc = ops.getConsensusOptions().getConsensusForPrimerDesign(doc);
        List<AnnotatedDocumentWrapper> primerSequences = new ArrayList<AnnotatedDocumentWrapper>();
        ArrayList<AnnotatedDocumentWrapper> sequencesToExclude = new ArrayList<AnnotatedDocumentWrapper>();
        primerSequences.add(new AnnotatedDocumentWrapper(consensusDoc));
        final CompositeProgressListener progressListenerForDesign = new CompositeProgressListener(progressListener, 2);
        progressListenerForDesign.beginSubtask();

        int userDefinedDegeneracy = ops.getMaxDegeneracy();

        // Sets the degeneracy limit to 1 for the consensus run. The user's value is kept and
        // passed to adjustDegeneracy, and the options keep the value 1 afterwards.
        ops.setValue("MAXIMUM_DEGENERACY", 1);

        List<List<SequenceAnnotation>> resultForConsensus = runDesign(ops, progressListenerForDesign, primerSequences, sequencesToExclude);
        // There is a single source, the consensus, so its annotations are at index 0.
        List<SequenceAnnotation> consensusResult = resultForConsensus.get(0);

        List<List<SequenceAnnotation>> allDocsRawResults = new ArrayList<List<SequenceAnnotation>>();

        SequenceAlignmentDocument doc1 = (SequenceAlignmentDocument) doc.getDocument();
        int numSeqs = doc1.getNumberOfSequences();
        progressListenerForDesign.beginSubtask("Processing results");

        adjustDegeneracy(doc, ops, userDefinedDegeneracy, consensusResult, progressListenerForDesign);
        if(progressListenerForDesign.isCanceled()){
            return emptyReturn;
        }

        for(int seqIndex = 0; seqIndex < numSeqs; ++seqIndex){
            SequenceDocument oneSequenceDocument = doc1.getSequence(seqIndex);

            List<SequenceAnnotation> filteredByValidity = retainValidAnnotations(consensusResult, oneSequenceDocument);


            // The group suffix is built from the sequence's label, so the same consensus group
            // becomes a separate group on each aligned sequence.
            String thisSequenceURN = "_" + getSequenceLabel(doc1, seqIndex);
            for(SequenceAnnotation consensusAnno : filteredByValidity){
                // For example, "PrimerPlugin Group0_<consensus urn>" becomes "PrimerPlugin
                // Group0_<consensus urn>_<sequence label>".
                consensusAnno.setQualifier("annotation group", consensusAnno.getQualifierValue("annotation group") + thisSequenceURN);//make the group unique to this sequence of the alignment

                int numMismatches = PrimerUtilities.countMismatches(consensusAnno, oneSequenceDocument);
                if (numMismatches > 0){
                    consensusAnno.setQualifier("Mismatches", "" + numMismatches);
                }
            }

            //keep one annotation per group, pairing it with its partner and recording the product size

            Set<String> groupsIsaw = new HashSet<String>();

            List<SequenceAnnotation> keepSet = new ArrayList<SequenceAnnotation>();

            // Keeps the first annotation of each group together with its first partner that is not
            // a probe, both as clones with a Product Size qualifier. Other annotations in the same
            // group are dropped, and an annotation without a partner is kept alone.
            for(SequenceAnnotation anno : filteredByValidity){
                String thisGroup = anno.getQualifierValue("annotation group");
                if(groupsIsaw.contains(thisGroup)){
                    continue;
                }
                groupsIsaw.add(thisGroup);
                SequenceAnnotation pair = null;
                for(SequenceAnnotation innerAnno : filteredByValidity){
                    String innerGroup = innerAnno.getQualifierValue("annotation group");
                    if(pair != null || innerAnno.equals(anno) || innerAnno.getType().equals("DNA probe bind") || thisGroup.length() == 0 || !innerGroup.equals(thisGroup)){
                        continue;
                    }

                    pair = innerAnno;
                }

                if (pair == null){
                    keepSet.add(anno);
                    continue;
                }

                int prodSize = calculateProductSize(oneSequenceDocument, anno, pair);
                SequenceAnnotation clone = new SequenceAnnotation(anno);
                SequenceAnnotation pairClone = new SequenceAnnotation(pair);
                clone.setQualifier("Product Size", "" + prodSize);
                pairClone.setQualifier("Product Size", "" + prodSize);
                keepSet.add(clone);
                keepSet.add(pairClone);
            }
            allDocsRawResults.add(keepSet);
        }


        return allDocsRawResults ;
    }

    /**
     * The label is the referenced document's URN, plus "_index" when the sequence sits in a list
     * document. Otherwise it is the sequence's own URN, and if that is null, its name.
     */
    private String getSequenceLabel(SequenceAlignmentDocument doc, int seqIndex) {
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = doc.getReferencedSequence(seqIndex);
        if (referencedSequence != null){
            String label = referencedSequence.getReferencedDocument().getURN().toString();
            int indexInSequenceListDocument = referencedSequence.getIndexInSequenceListDocument();
            label += (indexInSequenceListDocument == -1? "" : "_" + indexInSequenceListDocument);
            return label;
        }
        SequenceDocument sequence = doc.getSequence(seqIndex);
        URN urn = sequence.getURN();
        if (urn != null){
            return urn.toString();
        }
        return sequence.getName();
    }

    /**
     * The product spans from the smaller start to the larger end of the two first intervals, minus
     * the gap characters inside that span. For example, 101..120 and 281..300 give 200, or 195
     * with 5 gaps.
     */
    private static int calculateProductSize(SequenceDocument oneSequenceDocument, SequenceAnnotation anno, SequenceAnnotation pair) {
        int productMin;
        int productMax;
        SequenceAnnotationInterval interval1;
        SequenceAnnotationInterval interval2;
        Iterator<SequenceAnnotationInterval> intIt = anno.getIntervals().iterator();
        interval1 = intIt.next();
        intIt = pair.getIntervals().iterator();
        interval2 = intIt.next();

        productMin = Math.min(interval1.getMinimumIndex(), interval2.getMinimumIndex());
        productMax = Math.max(interval1.getMaximumIndex(), interval2.getMaximumIndex());

        int productSize = productMax - productMin + 1;
        //subtract one from productMin because inclusive and zero-relative
        int gapCount = oneSequenceDocument.getCharSequence().subSequence(productMin - 1, productMax).count('-');
        productSize -= gapCount;
        return productSize;
    }

    /**
     * The user's choice when a primer limited to the allowed degeneracy does not match every
     * aligned sequence.
     */
    private enum WhatToDo{
        KEEP,
        BIND_TO_ALL;
    }

    /**
     * For each consensus annotation, builds the degenerate primer the alignment needs at that
     * interval. It either keeps a version limited to the user's degeneracy or uses the full
     * degenerate sequence, then recomputes the qualifiers of every annotation whose Sequence
     * changed.
     */
    private void adjustDegeneracy(AnnotatedPluginDocument doc, final Primer3Options ops, final int userDefinedDegeneracy, List<SequenceAnnotation> consensusResult, ProgressListener progressListener) throws DocumentOperationException {
        PluginDocument pDoc = doc.getDocumentOrNull();
        if(!DocumentType.isAlignment(pDoc)){
            throw new IllegalStateException("Must call on alignment");
        }
        SequenceAlignmentDocument alignDoc = (SequenceAlignmentDocument) pDoc;

        WhatToDo alwaysKeep = null;
        // A null value means the user is asked each time. Script and test runs always keep the
        // limited primer.
        if (CommonUtilities.isRunningFromScript() || TestGeneious.isRunningTest()) {
            alwaysKeep = WhatToDo.KEEP;
        }

        List<SequenceAnnotation> needsRebinding = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : consensusResult){

            if (progressListener.isCanceled()){
                return;
            }
            String boundSequence = annotation.getQualifierValue("Sequence");
            SequenceAnnotationInterval consensusInterval = annotation.getIntervals().get(0);
            PrimerUtilities.DegeneratePrimer degenResult = PrimerUtilities.createPrimerFromAlignment(doc, consensusInterval);

            // When the full degeneracy is over the limit, the bound sequence is expanded only up
            // to the limit. Then it is checked against how many aligned sequences it matches.
            if (degenResult.count > userDefinedDegeneracy){
                String exapndedDegenerateSequence = PrimerUtilities.expandDegenerate(boundSequence, degenResult, userDefinedDegeneracy);

                annotation.setQualifier("Sequence", exapndedDegenerateSequence);

                //now that we have set the degenerate sequence, lets count the matches
                int numMatches = PrimerUtilities.countMatchingSequences(annotation, alignDoc);
                int numSequences = alignDoc.getNumberOfSequences();
                if (numMatches != numSequences){
                    //this is a concern.  This means we won't be matching all of our alignment
                    final WhatToDo finalAW;

                    // Asks the user on the Swing event thread and waits for the answer. Choosing
                    // "Apply to all" reuses that answer for the remaining annotations.
                    WhatToDo whatToDo = alwaysKeep;
                    if (whatToDo == null) {
                        String maxDegeneracy = (userDefinedDegeneracy > 1? userDefinedDegeneracy + "" : "no");
                        final Options options = new Options(PrimerAnnotationGenerator.class);
                        options.addLabel("\"" + annotation.getName() + "\" matches only " + numMatches + " out of " + numSequences + " sequences when limited to " + maxDegeneracy + " degeneracy");
                        final Options.OptionValue ov1 = new Options.OptionValue(WhatToDo.KEEP.name(), "Keep primer with " + maxDegeneracy + " degeneracy, allowing mismatches where necessary");
                        final Options.OptionValue ov2 = new Options.OptionValue(WhatToDo.BIND_TO_ALL.name(), "Give the primer " + degenResult.count + " degeneracy so it can bind to all sequences");
                        final Options.RadioOption<Options.OptionValue> whatToDoOption = options.addRadioOption("whatToDo", "", new Options.OptionValue[]{ov1, ov2}, ov1, Options.Alignment.VERTICAL_ALIGN);
                        final Options.BooleanOption allOption = options.addBooleanOption("all", "Apply to all", false);

                        final AtomicBoolean okay = new AtomicBoolean(false);
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    okay.set(Dialogs.showOptionsDialog(options, "Designed primer did not bind to all sequences", true));
                                }
                            });
                        } catch (InterruptedException e) {
                            throw new DocumentOperationException(e.getMessage(), e);
                        } catch (InvocationTargetException e) {
                            throw new DocumentOperationException(e.getMessage(), e);
                        }
                        // Dismissing the dialog cancels the whole operation.
                        if (!okay.get()) {
                            throw new DocumentOperationException.Canceled();
                        }
                        String whatToDoString = whatToDoOption.getValue().getName();
                        whatToDo = WhatToDo.valueOf(whatToDoString);
                        if (allOption.getValue()) {
                            alwaysKeep = whatToDo;
                        }
                    }

                    finalAW = whatToDo;

                    if (finalAW == WhatToDo.BIND_TO_ALL) {
                        annotation.setQualifier("Sequence", degenResult.sequence.toString());
                    }
                }
            }
            else{
                // Within the limit, the full degenerate sequence from the alignment is used.
                annotation.setQualifier("Sequence", degenResult.sequence.toString());
            }
            String finalBoundSequence = annotation.getQualifierValue("Sequence");
            // Only annotations whose Sequence text changed have their characteristics recomputed.
            if (!finalBoundSequence.equals(boundSequence)){
                needsRebinding.add(annotation);
            }
        }
        CompositeProgressListener rebindingProgress = new CompositeProgressListener(progressListener, needsRebinding.size());
        for(SequenceAnnotation anno : needsRebinding){
            rebindingProgress.beginSubtask();
            if (rebindingProgress.isCanceled()){
                return;
            }
            SequenceAnnotation fwd = null;
            String group = anno.getQualifierValue("annotation group");
            // The partner is the first consensus annotation with the same group, which can be the
            // annotation itself. Its Sequence is passed as the second oligo for the
            // characteristics.
            if (group.length() > 1) {
                for (SequenceAnnotation consensusAnno : consensusResult) {
                    if (consensusAnno.getQualifierValue("annotation group").equals(group)) {
                        fwd = consensusAnno;
                        break;
                    }
                }
            }
            String fwdSeq = null;
            if (fwd != null){
                fwdSeq = fwd.getQualifierValue("Sequence");
            }

            // Fresh options are built for the calculation, with the salt settings copied from the
            // design options, and the sequence is always treated as a left oligo.
            Primer3Options optionsForRebinding = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, Collections.<AnnotatedDocumentWrapper>emptyList(), true);
            ops.getSaltConcentrationOptions().copyValuesTo(optionsForRebinding);
            PrimerAnnotation annotation = new PrimerAnnotation(anno.getQualifierValue("Sequence"), fwdSeq, "_LEFT", optionsForRebinding);
            annotation.addQualifiers(anno, rebindingProgress);
        }
    }





    /**
     * Returns copies of the annotations whose intervals do not fall on end gaps or trimmed regions of the sequence.
     */
    static List<SequenceAnnotation> retainValidAnnotations(List<SequenceAnnotation> consensSuccess, SequenceDocument oneSequenceDocument) throws DocumentOperationException {
        // Annotations of type "trimmed" on the aligned sequence mark regions where binding is not
        // accepted.
        List<SequenceAnnotation> invalidAnnotations = SequenceUtilities.getAnnotationsOfType(oneSequenceDocument.getSequenceAnnotations(), "trimmed");
        ArrayList<SequenceAnnotation> retainSet = new ArrayList<SequenceAnnotation>();

        for(SequenceAnnotation bindingAnno : consensSuccess){
            SequenceAnnotation deepClone = new SequenceAnnotation(bindingAnno);
            String sequence = deepClone.getQualifierValue("Sequence");
            boolean validAnno = true;
            Iterator<SequenceAnnotationInterval> intervalItJ = deepClone.getIntervals().iterator();
            while(intervalItJ.hasNext()){
                SequenceAnnotationInterval intervalJ = intervalItJ.next();
                // An annotation is kept only if every one of its intervals passes. The kept copies
                // are deep clones, so the consensus annotations are not changed.
                validAnno = validAnno && isValidBinding(invalidAnnotations, intervalJ, oneSequenceDocument, sequence);
            }

            if(validAnno){
                retainSet.add(deepClone);
            }
        }
        return retainSet;
    }

    private static boolean isValidBinding(List<SequenceAnnotation> invalidAnnotations, SequenceAnnotationInterval intervalJ, SequenceDocument oneSequenceDocument, String sequence) {
        EndGapsHelper helper = new EndGapsHelper(new CharSequence[]{oneSequenceDocument.getCharSequence()}, true);

        // An interval is rejected if either end, converted to a 0-based column, falls on an end
        // gap of this aligned sequence.
        if (helper.isEndGap(0, intervalJ.getMinimumIndex() - 1) || helper.isEndGap(0, intervalJ.getMaximumIndex() - 1)){
            return false;
        }

        for (SequenceAnnotation annotation : invalidAnnotations) {
            for (SequenceAnnotationInterval intervalInvalid : annotation.getIntervals()) {
                // An interval is also rejected when either of its ends lies inside a trimmed
                // interval.
                if (intervalInvalid.contains(intervalJ.getMinimumIndex()) || intervalInvalid.contains(intervalJ.getMaximumIndex())){
                    return false;
                }
            }
        }

        return true;
    }




    /**
     * Given a situation where we have an imported set of primers and we annotate each sequence against those primers
     *
     * For parameter descriptions see the calling method.
     *
     * @return a list of sequence annotations binding the sequences with these primers
     */

    List<List<SequenceAnnotation>> searchExistingPairs(List<AnnotatedDocumentWrapper> foundSources, ProgressListener progressListener, Primer3Options options, List<AnnotatedDocumentWrapper> sourcesToExclude, List<List<SequenceAnnotation>> empty) throws DocumentOperationException {

        // The mode comes from the exact text of the selected TEST option: either search pairs of
        // saved primers, or test each saved primer alone.
        boolean searchForPairs = ((Options.OptionValue) options.getValue("TEST")).getName().equals("Search for pairs of saved primers that match the selected sequences");

        List<List<SequenceAnnotation>> allOligoPairConsensuses = new ArrayList<List<SequenceAnnotation>>();

        for (int i = 0; i < foundSources.size(); i++) {
            allOligoPairConsensuses.add(new ArrayList<SequenceAnnotation>());
        }



        ExistingOligoOptionValue oligoChoice;

        int combinationIndex = 1;
        int pairCount;

        List<AnnotatedDocumentWrapper> longSequences = new ArrayList<AnnotatedDocumentWrapper>();
        List<ExistingOligoOptionValue> oligoChoicesToTest = new ArrayList<ExistingOligoOptionValue>();
        // Selected sequences of at most 150 bases are tested as oligos themselves, and longer ones
        // are the targets.
        for(AnnotatedDocumentWrapper doc : foundSources) {

            if (doc.getSequenceLength() <= 150) {

                ExistingOligoOptionValue createFromDocument = ExistingOligoOptionValue.create(doc.getName(), doc, null);
                oligoChoicesToTest.add(createFromDocument);
            } else {
                longSequences.add(doc);
            }
        }

        // Waits, polling once a second, until the database search for saved oligos has finished.
        // Cancelling returns the empty result.
        if (!OligoDocumentSearch.getOligoSearchCache().hasSearchedEntireDatabase()){
            progressListener.setMessage("Still searching your database for primers");
            while (!OligoDocumentSearch.getOligoSearchCache().hasSearchedEntireDatabase()){
                if (progressListener.isCanceled()){
                    return empty;
                }
                ThreadUtilities.sleep(1000);
            }
        }
        oligoChoicesToTest.addAll(OligoDocumentSearch.getExistingOligoOptions());

        // In pair mode, the oligos are first narrowed to those that bind a long target in either
        // direction, which takes the first half of progress.
        if (searchForPairs){

            CompositeProgressListener compositeProgressListenerLengthOver150 = new CompositeProgressListener(progressListener, 2);

            compositeProgressListenerLengthOver150.beginSubtask("Checking for primers that match targets");
            oligoChoicesToTest = filterMatchingOligos(options, longSequences, oligoChoicesToTest, compositeProgressListenerLengthOver150);

            compositeProgressListenerLengthOver150.beginSubtask("Testing Pairs");
            progressListener = compositeProgressListenerLengthOver150;
        }


        pairCount = oligoChoicesToTest.size();

        int totalCombos = 0;
        // Pair mode counts unordered pairs, for example 4 oligos give 1+2+3 = 6. Single mode
        // counts one step per oligo.
        if (searchForPairs) {

            for(int i = 1; i < pairCount; ++i){
                totalCombos += i;
            }
        }
        else{
            totalCombos = pairCount;
        }
        CompositeProgressListener testingAllProgress = new CompositeProgressListener(progressListener, totalCombos);
        for(int i = 0; i < oligoChoicesToTest.size(); ++i){
            oligoChoice = oligoChoicesToTest.get(i);
            if (searchForPairs) {

                // Each unordered pair of different oligos is tested both ways round, with each
                // oligo once as forward and once as reverse.
                for(int j = i; j < oligoChoicesToTest.size(); ++j){
                    ExistingOligoOptionValue oligoChoiceB = oligoChoicesToTest.get(j);
                    if(!oligoChoiceB.equals(oligoChoice)){
                        testingAllProgress.beginSubtask("Testing combination " + combinationIndex + " of " + totalCombos);
                        if (testingAllProgress.isCanceled()){
                            return empty;
                        }

                        ++combinationIndex;
                        CompositeProgressListener singleComboProgress = new CompositeProgressListener(testingAllProgress, 2);
                        singleComboProgress.beginSubtask();
                        testOligoPair(foundSources, singleComboProgress, options, sourcesToExclude, allOligoPairConsensuses, oligoChoice, oligoChoiceB);

                        singleComboProgress.beginSubtask();
                        testOligoPair(foundSources, singleComboProgress, options, sourcesToExclude, allOligoPairConsensuses, oligoChoiceB, oligoChoice);
                    }
                }
            }
            else{
                // In single mode each oligo is tested alone, first as a forward and then as a
                // reverse primer.
                testingAllProgress.beginSubtask();
                CompositeProgressListener singleComboProgress = new CompositeProgressListener(testingAllProgress, 2);
                singleComboProgress.beginSubtask();
                testOligoPair(foundSources, singleComboProgress, options, sourcesToExclude, allOligoPairConsensuses, oligoChoice, null);

                singleComboProgress.beginSubtask();
                testOligoPair(foundSources, singleComboProgress, options, sourcesToExclude, allOligoPairConsensuses, null, oligoChoice);
            }
        }
        progressListener.setProgress(1);

        if(progressListener.isCanceled()){
            return empty;
        }

        //a dialog will say when the primers bind to none or only some of the long selected sequences

        int goodCount = 0;
        // Counts the long targets that received at least one annotation, using the index shared
        // with foundSources.
        for (int i = 0; i < foundSources.size(); i++) {
            AnnotatedDocumentWrapper annotatedDocumentWrapper = foundSources.get(i);

            if (annotatedDocumentWrapper.getSequenceLength() > 150 && allOligoPairConsensuses.get(i).size() > 0){
                goodCount++;
            }
        }
        String report = "";
        int totalCount = longSequences.size();
        // Picks the report text: nothing bound at all, or some long targets left without a
        // binding. No report is made when every long target was bound.
        if (goodCount == 0){
            if (searchForPairs){
                report = "None of the possible primer pairs";
            }
            else{
                report = "No saved primers bind to any of the selected sequences.";
            }
        }
        else if (goodCount != totalCount){
            int badCount = totalCount - goodCount;
            if (searchForPairs) {
                report = "None of the possible primer pairs match ";
            }
            else{
                report = "Primers do not bind to " + badCount + "/" + totalCount + " of the selected sequences";
            }
        }

        // The report dialog is shown only in the client. The annotations are returned either way.
        if (Geneious.isClient() && !report.equals("")){
            Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Results", null, Dialogs.DialogIcon.INFORMATION), report);
        }

        return allOligoPairConsensuses;
    }

    /**
     * Keeps the oligos that find a placement on a long document either as a forward or as a
     * reverse primer. The reverse test runs only when the forward test fails.
     */
    private List<ExistingOligoOptionValue> filterMatchingOligos(Primer3Options options, List<AnnotatedDocumentWrapper> longDocuments, List<ExistingOligoOptionValue> oligoChoicesToTest, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener progressTestingOligos = new CompositeProgressListener(progressListener, oligoChoicesToTest.size());
        List<ExistingOligoOptionValue> testedNonEmptyOligoList = new ArrayList<ExistingOligoOptionValue>();
        for (ExistingOligoOptionValue oligo : oligoChoicesToTest) {

            progressTestingOligos.beginSubtask();
            if (progressTestingOligos.isCanceled()){
                return Collections.emptyList();
            }

            if(testSingleOligo(options, longDocuments, oligo, false) || testSingleOligo(options, longDocuments, oligo, true)){
                testedNonEmptyOligoList.add(oligo);
            }
        }
        oligoChoicesToTest = testedNonEmptyOligoList;
        return oligoChoicesToTest;
    }

    /**
     * Changes the shared options so the oligo is the only input, as forward or as reverse, and
     * turns the probe off. The options stay in this state after the call.
     */
    private boolean testSingleOligo(Primer3Options options, List<AnnotatedDocumentWrapper> longDocuments, ExistingOligoOptionValue oligo, boolean reverse) throws DocumentOperationException {
        options.setValue("DO_LEFT_PRIMER", !reverse);
        options.setValue("PRIMER_LEFT_INPUT", (reverse ? "" : oligo.getSequence()));
        options.setForwardPrimerDoc((reverse ? null : oligo.getOriginalSequence()));
        options.setValue("DO_RIGHT_PRIMER", reverse);
        options.setValue("PRIMER_RIGHT_INPUT", (reverse ? oligo.getSequence() : ""));
        options.setReversePrimerDoc((reverse ? oligo.getOriginalSequence() : null));
        options.setValue("DO_PROBE", false);
        options.setValue("PRIMER_INTERNAL_OLIGO_INPUT", "");
        options.setProbeDoc(null);

        // Success means checkCandidates produced at least one oligo combination on any long
        // document.
        PrimerCheckResult candidateResults = checkCandidates(longDocuments, options, ProgressListener.EMPTY);
        int size = candidateResults.getCandidates().size();
        return size != 0;
    }

    /**
     * Runs a full design with the given oligos as fixed inputs, then appends the results to each
     * document's list. A null choice turns that direction off.
     */
    private void testOligoPair(List<AnnotatedDocumentWrapper> foundSources, ProgressListener singleComboProgress, Primer3Options protoCloneOptions
                                            , List<AnnotatedDocumentWrapper> sourcesToExclude, List<List<SequenceAnnotation>> allOligoPairConsensuses, ExistingOligoOptionValue leftChoice, ExistingOligoOptionValue rightChoice) throws DocumentOperationException {

        protoCloneOptions.setValue("DO_LEFT_PRIMER", leftChoice != null);
        protoCloneOptions.setValue("PRIMER_LEFT_INPUT", leftChoice == null ? "" : leftChoice.getSequence());
        if(leftChoice != null){
            protoCloneOptions.setForwardPrimerDoc(leftChoice.getOriginalSequence());
        }
        protoCloneOptions.setValue("DO_RIGHT_PRIMER", rightChoice != null);
        protoCloneOptions.setValue("PRIMER_RIGHT_INPUT", rightChoice == null ? "" : rightChoice.getSequence());
        if(rightChoice != null){
            protoCloneOptions.setReversePrimerDoc(rightChoice.getOriginalSequence());
        }


        List<List<SequenceAnnotation>> thisOligoPairConsens = runDesign(protoCloneOptions, singleComboProgress, foundSources, sourcesToExclude);
        // All annotations from this run on one document get a single new group number, placed
        // after the groups already collected or already on the document.
        for(int docIdx = 0; docIdx < thisOligoPairConsens.size(); ++docIdx){
            int nextGroupIndex = countGroups(allOligoPairConsensuses.get(docIdx), foundSources.get(docIdx).getSequenceAnnotations());
            List<SequenceAnnotation> consensusResultsThisLeft = thisOligoPairConsens.get(docIdx);

            for (SequenceAnnotation consensusAnno : consensusResultsThisLeft) {
                consensusAnno.setQualifier("annotation group", buildGroupName(foundSources.get(docIdx).getAnnotatedDocument().getURN(), nextGroupIndex));
            }
            allOligoPairConsensuses.get(docIdx).addAll(consensusResultsThisLeft);
        }
    }

    /**
     * Turns each primer into its opposite-strand counterpart by swapping the binding type,
     * reversing the first interval's from and to, and reverse-complementing its Sequence
     * qualifier. Qualifiers are carried over and the name is prefixed with "Inverse". A probe
     * annotation stops the operation with an exception.
     */
    private List<List<SequenceAnnotation>> invertPrimers(List<List<SequenceAnnotation>> consensusSuccess) throws DocumentOperationException {
        List<List<SequenceAnnotation>> ret = new ArrayList<List<SequenceAnnotation>>();
        for(List<SequenceAnnotation> oneList : consensusSuccess){
            List<SequenceAnnotation> retList = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : oneList){
                SequenceAnnotation retAnno;
                if(annotation.getType().equals("primer_bind")){
                    retAnno = new SequenceAnnotation("Primer", "primer_bind_reverse");
                }
                else if (annotation.getType().equals("primer_bind_reverse")) {
                    retAnno = new SequenceAnnotation("Primer", "primer_bind");
                }
                else{
                    throw new DocumentOperationException("Cannot do inverse PCR with a probe");
                }
                SequenceAnnotationInterval turnAround = new SequenceAnnotationInterval(annotation.getIntervals().get(0).getTo(), annotation.getIntervals().get(0).getFrom());
                retAnno.addInterval(turnAround);
                retAnno.setQualifiers(annotation.getQualifiers());

                String sequence = annotation.getQualifierValue("Sequence");
                if (sequence != null && sequence.length() > 0){
                    retAnno.setQualifier("Sequence", SequenceUtilities.reverseComplement(sequence).toString());
                }
                retAnno.setName("Inverse " + annotation.getName());
                retList.add(retAnno);
            }


            ret.add(retList);
        }
        return ret;
    }

    /**
     * Computes the characteristics of the given primers by running primer3 on a generated
     * template sequence in which the primers are padded with A's.
     */

    static Primer3Options computeCharacteristics(String leftInput, String rightInput, Primer3Options options) throws DocumentOperationException {
        // Runs primer3 on a made-up template: 12 A's, the left oligo and 150 A's, plus the reverse
        // complement of the right oligo and 14 A's when a right oligo is given. For 20-base oligos
        // that gives 216 bases. With no options given, a fresh Primer3Options is created.
        if (options == null){
            options = new Primer3Options(PrimerAnnotation.class, null, new ArrayList<AnnotatedDocumentWrapper>(), true, null);
        }
        options.setValue("PRIMER_LEFT_INPUT", leftInput);
        char[] primerArray = new char[150];
        Arrays.fill(primerArray, 'A');
        String toPrime = "AAAAAAAAAAAA" + leftInput + new String(primerArray);
        options.setValue("DO_LEFT_PRIMER", true);
        int maxSize = 150;
        // The size limit is raised to 150 and product size limits are turned off, so the given
        // oligos are not rejected for size.
        options.setValue("PRIMER_MAX_SIZE", maxSize);
        options.setValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE", false);
        if (rightInput != null){
            options.setValue("PRIMER_RIGHT_INPUT", rightInput);

            toPrime += Utils.reverseComplement(rightInput);
            toPrime += "AAAAAAAAAAAAAA";
            options.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", true);
            options.setValue("DO_RIGHT_PRIMER", true);
        }
        else{
            options.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", false);
            options.setValue("PRIMER_RIGHT_INPUT", "");
            options.setValue("DO_RIGHT_PRIMER", false);
        }


        // A single template with no source document gives a single primer3 record. A killed
        // process returns null.
        String result = runPrimer3(new PrimerCandidate[]{new PrimerCandidate(toPrime, null)}, options, ProgressListener.EMPTY);

        if(result == null) {
            return null;
        }


        Primer3Options[] roundTrips = parseResults(result, options, new ArrayList<AnnotatedDocumentWrapper>());
        assert roundTrips.length == 1 : "Unexpected results determining primer characteristics";
        // Any primer3 error for the given oligos is raised as an exception rather than returned.
        String error = roundTrips[0].getValueAsString("PRIMER_ERROR");
        if (error.length() > 0){
            throw new DocumentOperationException(error);
        }
        return roundTrips[0];
    }



    /**
     * Results of checkCandidates: the oligo combinations with their templates, the templates each
     * source produced, and the failed sources with their per-oligo flags.
     */
    private static class PrimerCheckResult{
        private int rejectedCount;
        private List<AnnotatedDocumentWrapper> remainingSources;
        private List<AnnotatedDocumentWrapper> failedSources;

        private HashMap<ArrayList<String>, List<PrimerCandidate>> candidatesByPrimers;
        private HashMap<AnnotatedDocumentWrapper, ArrayList<String>> sourcesByPrimer;
        /**
         * Only failed sources have flags. In order they are true when the forward, reverse or
         * probe input found no match.
         */
        private HashMap<AnnotatedDocumentWrapper, boolean[]> boundFlags;

        public PrimerCheckResult(HashMap<AnnotatedDocumentWrapper, boolean[]> boundFlags, int rejectedCount, List<AnnotatedDocumentWrapper> remainingSources, List<AnnotatedDocumentWrapper> failedSources, HashMap<ArrayList<String>, List<PrimerCandidate>> candidatesByPrimers, HashMap<AnnotatedDocumentWrapper, ArrayList<String>> sourcesByPrimer) {
            this.rejectedCount = rejectedCount;
            this.remainingSources = remainingSources;
            this.failedSources = failedSources;
            this.candidatesByPrimers = candidatesByPrimers;
            this.sourcesByPrimer = sourcesByPrimer;
            this.boundFlags = boundFlags;
        }

        /**
         * Returns true when the forward input found no match on that failed source. A source
         * without flags gives false.
         */
        public boolean isForwardBound(AnnotatedDocumentWrapper docThatFailed) {
            boolean[] flags = boundFlags.get(docThatFailed);
            return flags != null && flags[0];
        }

        public boolean isReverseBound(AnnotatedDocumentWrapper docThatFailed) {
            boolean[] flags = boundFlags.get(docThatFailed);
            return flags != null && flags[1];
        }

        public boolean isProbeBound(AnnotatedDocumentWrapper docThatFailed) {
            boolean[] flags = boundFlags.get(docThatFailed);
            return flags != null && flags[2];
        }

        public int getRejectedCount() {
            return rejectedCount;
        }

        public List<AnnotatedDocumentWrapper> getFailedSources() {
            return failedSources;
        }

        public HashMap<ArrayList<String>, List<PrimerCandidate>> getCandidates() {
            return candidatesByPrimers;
        }

        /**
         * A linear scan over all sources. A source is returned when any template it produced
         * equals the given template string.
         */
        public List<AnnotatedDocumentWrapper> findSourcesByPrimer(String sequence) {
            ArrayList<AnnotatedDocumentWrapper> theseSources = new ArrayList<AnnotatedDocumentWrapper>();
            for (AnnotatedDocumentWrapper source : sourcesByPrimer.keySet()){
                if (sourcesByPrimer.get(source).contains(sequence)){
                    theseSources.add(source);
                }
            }
            return theseSources;
        }
    }

    /**
     * For each source, finds where the input oligos match and builds a template for each
     * combination of matches, with the matched oligo text written in at each site. A source fails
     * when any given input finds no match. Returns null when cancelled.
     */
    private static PrimerCheckResult checkCandidates(List<AnnotatedDocumentWrapper> sourceSequences, Primer3Options options, ProgressListener listener) throws DocumentOperationException {
        int rejected = 0;
        String inputForwardSequence = options.getValueAsString("PRIMER_LEFT_INPUT");
        String inputReverseSequence = options.getValueAsString("PRIMER_RIGHT_INPUT");
        String inputProbeSequence = options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT");
        HashMap<ArrayList<String>, List<PrimerCandidate>> candidatesByPrimers = new HashMap<ArrayList<String>, List<PrimerCandidate>>();
        HashMap<AnnotatedDocumentWrapper, ArrayList<String>> sourcesByPrimers = new HashMap<AnnotatedDocumentWrapper, ArrayList<String>>();
        HashMap<AnnotatedDocumentWrapper, boolean[]> boundFlags = new HashMap<AnnotatedDocumentWrapper, boolean[]>();
        List<AnnotatedDocumentWrapper> failedSources = new ArrayList<AnnotatedDocumentWrapper>();

        CompositeProgressListener checkProgress = new CompositeProgressListener(listener, sourceSequences.size());

        for(AnnotatedDocumentWrapper doc : sourceSequences){
            checkProgress.beginSubtask("Checking " + doc.getName());
            boolean isCircular = doc.getSequenceDocument().isCircular();
            //check to see if a primer binds
            boolean anyFailure = true;
            //how many times the primer can not be found on the sequence we are testing against
            int numAllowedNonMatchings = 0;

            boolean leftOK = false;
            boolean rightOK = false;
            boolean probeOK = false;

            // The mismatch search can be limited to a percentage range of the oligo. Otherwise the
            // range is 0 to 100.
            boolean onlySearchSomeSource = (Boolean)options.getValue("LIMIT_MISMATCH_REGION");
            int fromPercentMismatch = 0;
            int toPercentMismatch = 100;
            if (onlySearchSomeSource){
                fromPercentMismatch = (Integer)options.getValue("MISMATCHES_FROM_PERCENT");

                toPercentMismatch = (Integer)options.getValue("MISMATCHES_TO_PERCENT");
            }

            // The allowed non-matching count is 0 unless a target is selected and the option is
            // enabled. It is passed to the match finder as its tolerance.
            if(options.isTargetSelected() && (Boolean)options.getValue("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE")){
                numAllowedNonMatchings = Integer.parseInt(options.getValueAsString("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES"));
            }
            if(listener.isCanceled()){
                return null;
            }

            List<PrimerMatchFinder.MatchResult> forwardMatches = new ArrayList<PrimerMatchFinder.MatchResult>();
            List<PrimerMatchFinder.MatchResult> reverseMatches = new ArrayList<PrimerMatchFinder.MatchResult>();
            List<PrimerMatchFinder.MatchResult> probeMatches = new ArrayList<PrimerMatchFinder.MatchResult>();

            //set when one of the input oligos has no match on this sequence
            boolean noMatch = false;

            String sequenceToSearch = CharSequenceUtilities.asLowerCase(doc.getCharSequence()).toString();
            String subSequence = sequenceToSearch;
            int from = 0;
            // The included region's from field is 1-based and becomes a 0-based start. The to
            // field is inclusive, so it also works as the exclusive end. All match intervals are
            // relative to subSequence, which is why `from` is later added back.
            if((Boolean)options.getValue("INCLUDED_REGION_ENABLE")) {
                from = Integer.parseInt(options.getValueAsString("INCLUDED_REGION_FROM")) - 1;
                int to = Integer.parseInt(options.getValueAsString("INCLUDED_REGION_TO"));
                if (from > to){
                    // A region that wraps a circular sequence is searched on the sequence plus its
                    // first `to` bases. For example, with length 1000 and region 901..100, the
                    // search covers indices 900..1099, 200 bases across the origin.
                    if (isCircular){
                        sequenceToSearch = sequenceToSearch + sequenceToSearch.substring(0, to);
                        subSequence = sequenceToSearch.substring(from, doc.getSequenceLength() + to);//the point here is that 'to' is relative to the start of the sequence, not the from position
                    }
                    else{
                        subSequence = sequenceToSearch.substring(from);
                    }
                } else {
                    subSequence = sequenceToSearch.substring(from, to);
                }
            }
            else if (isCircular){
                // A circular sequence with no region is doubled, so matches across the origin can
                // be found. That is why later positions can go past the sequence length.
                sequenceToSearch = sequenceToSearch + sequenceToSearch;
                subSequence = sequenceToSearch;
            }

            // Progress is split evenly across the inputs that were actually given.
            int desiredMatchCount = 0;

            if (inputForwardSequence.length() > 0){
                ++desiredMatchCount;
            }
            if (inputReverseSequence.length() > 0){
                ++desiredMatchCount;
            }
            if (inputProbeSequence.length() > 0){
                ++desiredMatchCount;
            }
            CompositeProgressListener completeAllInputs = new CompositeProgressListener(checkProgress, desiredMatchCount);

            if(inputForwardSequence.length() > 0){
                completeAllInputs.beginSubtask();
                forwardMatches = PrimerMatchFinder.findMatches(subSequence, inputForwardSequence, numAllowedNonMatchings, fromPercentMismatch, toPercentMismatch, completeAllInputs, true);
                if(forwardMatches.size() == 0){
                    leftOK= true;
                    noMatch = true;
                }
            }
            if(inputReverseSequence.length() > 0){
                completeAllInputs.beginSubtask();

                // The reverse input is searched as its reverse complement, because it binds the
                // opposite strand.
                reverseMatches = PrimerMatchFinder.findMatches(subSequence, SequenceUtilities.reverseComplement(inputReverseSequence), numAllowedNonMatchings, fromPercentMismatch, toPercentMismatch, completeAllInputs, true);


                if(reverseMatches.size() == 0){

                    rightOK = true;
                    noMatch = true;
                }
            }
            if(inputProbeSequence.length() > 0){
                completeAllInputs.beginSubtask();

                probeMatches = PrimerMatchFinder.findMatches(subSequence, inputProbeSequence, numAllowedNonMatchings, fromPercentMismatch, toPercentMismatch, completeAllInputs, true);
                if(probeMatches.size() == 0){
                    probeOK = true;
                    noMatch = true;
                }
            }
            if(listener.isCanceled()){
                return null;
            }

            if(!noMatch){
                // A missing input gets a single placeholder with an empty sequence and no
                // interval. The nested loops below then still run once, and substitution leaves
                // the template unchanged.
                if(forwardMatches.size() == 0){//this means in a moment there will be a list with a single null start and length
                    forwardMatches.add(new PrimerMatchFinder.MatchResult("", null, 0));
                }
                if(reverseMatches.size() == 0){
                    reverseMatches.add(new PrimerMatchFinder.MatchResult("", null, 0));
                }
                if(probeMatches.size() == 0){
                    probeMatches.add(new PrimerMatchFinder.MatchResult("", null, 0));
                }
                // The template is the full searched text in upper case with U changed to T, while
                // matching was done on the lower-case text.
                String sequenceToPrime = sequenceToSearch.toUpperCase().replace("U", "T");
                for (PrimerMatchFinder.MatchResult curFMatch : forwardMatches) {
                    for (PrimerMatchFinder.MatchResult curRMatch : reverseMatches) {
                        for (PrimerMatchFinder.MatchResult curPMatch : probeMatches) {
                            if(listener.isCanceled()){
                                return null;
                            }

                            // The combination key stores the reverse match turned back into the
                            // oligo's own orientation, and an empty string for any missing input.
                            ArrayList<String> thisPrimerCombo = new ArrayList<String>();
                            thisPrimerCombo.add(curFMatch.sequence.toString());
                            thisPrimerCombo.add(SequenceUtilities.reverseComplement(curRMatch.sequence).toString());
                            thisPrimerCombo.add(curPMatch.sequence.toString());

                            List<PrimerCandidate> thesePrimerCandidates = candidatesByPrimers.get(thisPrimerCombo);

                            if (thesePrimerCandidates == null){
                                thesePrimerCandidates = new ArrayList<PrimerCandidate>();
                            }
                            // Writes the forward, then reverse, then probe match into the
                            // template, each at its site shifted by the region start.
                            String newlyAdded = substituteMatch(curPMatch, substituteMatch(curRMatch, substituteMatch(curFMatch, sequenceToPrime, from), from), from);
                            PrimerCandidate newCandidate = new PrimerCandidate(newlyAdded, doc);
                            // A template from the same source is added only once per combination.
                            if (!thesePrimerCandidates.contains(newCandidate)){
                                thesePrimerCandidates.add(newCandidate);
                            }

                            //add the combo into the hash so we don't redo it again
                            candidatesByPrimers.put(thisPrimerCombo, thesePrimerCandidates);

                            //add the doc under the primer so we know what doc was used
                            ArrayList<String> sourceDocsThisPrimer = sourcesByPrimers.get(doc);
                            if (sourceDocsThisPrimer == null){
                                sourceDocsThisPrimer = new ArrayList<String>();
                            }
                            // A source's template list can repeat a template when it occurs under
                            // several combinations.
                            sourceDocsThisPrimer.add(newlyAdded);

                            sourcesByPrimers.put(doc, sourceDocsThisPrimer);
                            anyFailure = false;
                        }
                    }
                }
            }
            // Every input that is given must match at least once. Otherwise the source is recorded
            // as failed with its no-match flags.
            if(anyFailure){
                boundFlags.put(doc, new boolean[]{leftOK, rightOK, probeOK});
                failedSources.add(doc);
                ++rejected;
            }
        }

        List<AnnotatedDocumentWrapper> remaining = new ArrayList<AnnotatedDocumentWrapper>(sourceSequences);
        remaining.removeAll(failedSources);

        return new PrimerCheckResult(boundFlags, rejected, remaining, failedSources, candidatesByPrimers, sourcesByPrimers);
    }

    /**
     * A primer3 input template paired with the source it came from. Equality uses both, so
     * identical templates from different sources stay separate.
     */
    static class PrimerCandidate {
        String sequence;
        AnnotatedDocumentWrapper source;

        private PrimerCandidate(String sequence, AnnotatedDocumentWrapper source) {
            this.sequence = sequence;
            this.source = source;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PrimerCandidate that = (PrimerCandidate) o;

            if (sequence != null ? !sequence.equals(that.sequence) : that.sequence != null) return false;
            if (source != null ? !source.equals(that.source) : that.source != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sequence != null ? sequence.hashCode() : 0;
            result = 31 * result + (source != null ? source.hashCode() : 0);
            return result;
        }
    }

    /**
     * Replaces the matched 1-based inclusive interval, shifted by offset, with the match's own
     * text. For example, with offset 0 and interval 11..30, it keeps characters 0..9, inserts the
     * match, then continues from index 30.
     */
    private static String substituteMatch(PrimerMatchFinder.MatchResult match, String sequenceToPrime, int offset){
        if (match.interval != null){

            String amended = sequenceToPrime.substring(0, match.interval.getFrom() - 1 + offset) +
                    match.sequence.toString() +
                    sequenceToPrime.substring(match.interval.getTo() + offset);

            return amended;
        }
        else{
            return sequenceToPrime;
        }
    }

    /**
     * Runs primer3 with the options' text for the given templates written to its standard input.
     * Returns its standard output with lines joined by newlines, null if the process was killed,
     * and throws on any error output.
     */
    private static String runPrimer3(PrimerCandidate[] input, Primer3Options options, ProgressListener listener) throws DocumentOperationException {
        File primer3 = locatePrimer3();

        try {
            if (!primer3.exists()){
                throw new DocumentOperationException("Primer3 could not be found:\n" + primer3.getCanonicalPath());
            }

            //the input passed to primer3 on stdin
            StringBuilder input2 = new StringBuilder();
            input2.append(options.toString(input));

            String executable = primer3.getCanonicalPath();

            CompositeProgressListener wholeProcessProgress = new CompositeProgressListener(listener, 1);

            final StringBuilder stdout = new StringBuilder();
            final StringBuilder stderr = new StringBuilder();

            // Error lines that start with the executable path and ": " have that prefix removed,
            // so messages show only primer3's text.
            final String prefix = executable + ": ";
            Execution.OutputListener outputListener = new Execution.OutputListener() {
                public void stdoutWritten(String output) {
                    if(stdout.length() != 0) {
                        stdout.append("\n");
                    }
                    stdout.append(output);
                }

                public void stderrWritten(String err) {
                    if(err.startsWith(prefix)) {
                        err = err.substring(prefix.length());
                    }
                    if(stderr.length() != 0) {
                        stderr.append("\n");
                    }
                    stderr.append(err);
                }
            };
            Execution execution = new Execution(new String[] {executable}, wholeProcessProgress, outputListener, input2.toString(), false);
            execution.execute();
            if(execution.wasKilledByGeneious()) {
                return null;
            }

            String errorString = stderr.toString();
            // Error output made of whitespace or a single character is ignored. Anything longer is
            // logged and raised as an exception.
            if (errorString.trim().length() > 1){
                Logs.temp("\nerr------------\n\n" + errorString + "\n\n--------------end\n");
                throw new DocumentOperationException("Primer3 returned an error:\n" + errorString);
            }
            String stdout1 = stdout.toString();
            return stdout1;
        }
        catch(IOException ex) {
            throw new DocumentOperationException(ex.getMessage());
        }
        catch (InterruptedException e) {
            throw new DocumentOperationException(e.getMessage());
        }
    }

    /**
     * The executable is a class-path resource named "primer3" plus a platform suffix. Platforms
     * not listed are refused before the lookup.
     */
    private static File locatePrimer3() throws DocumentOperationException {
        com.nordedex.utilities.Utils.Platform platform = com.nordedex.utilities.Utils.getPlatform();
        String suffix;
        switch(platform) {
            case Windows: suffix = ".exe"; break;
            case MacOS: suffix = "_core_mac"; break;
            case Linux: suffix = "_core_linux"; break;
            case SolarisX86: suffix = "_core_solaris_x86"; break;
            default: throw new DocumentOperationException("Primer3 executable is not available for this operating system");
        }
        URL r = PrimerAnnotationGenerator.class.getResource("primer3" + suffix);
        if(r != null) {
            // The resource URL's path has %20 turned back into spaces, so a path containing spaces
            // still points at the file.
            return new File(r.getFile().replace("%20", " "));
        }
        else {
            throw new DocumentOperationException("Unable to find Primer3 executable");
        }
    }

    /**
     * primer3 warnings that are compared as exact text and never reported as rejection reasons.
     */
    private static final List<String> ignoredWarnings = new ArrayList<String>();

    static{
        ignoredWarnings.add("Non-default inside penalty or outside penalty has no effect when number of targets is 0");
        ignoredWarnings.add("Unrecognized base in input sequence");
    }

    /**
     * The non-testing form of the options factory.
     */
    public Options getOptions( AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange ) throws DocumentOperationException {
        return getOptions( annotatedDocuments, selectionRange, false );
    }

    /**
     * An alignment is accepted only if its first sequence is nucleotide. An alignment that is not
     * also a sequence is passed to the options as the proxy, and it is expected to be the only
     * selected document.
     */
    public Options getOptions( AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, boolean testing ) throws DocumentOperationException {

        if( DocumentType.isAlignment( annotatedDocuments[ 0 ] ) ) {
            SequenceAlignmentDocument doc = ( SequenceAlignmentDocument )annotatedDocuments[ 0 ].getDocument();
            if (  SequenceType.NUCLEOTIDE != SequenceUtilities.getSequenceType( doc.getSequence( 0 )  ) ) {
                throw new DocumentOperationException( "Primers can only be designed on nucleotide sequences or alignments" );
            }
        }
        AnnotatedPluginDocument proxyAlignmentDoc = null;

        for (AnnotatedPluginDocument document : annotatedDocuments) {
            PluginDocument nucDoc = document.getDocumentOrNull();
            if (DocumentType.isAlignment(nucDoc) ){
                if (!DocumentType.isSequence(nucDoc)) {
                    assert annotatedDocuments.length == 1;
                    proxyAlignmentDoc = document;
                }
            }
        }

        ArrayList<AnnotatedDocumentWrapper> wrappedDocs = toSourceDocuments( annotatedDocuments );
        return new Primer3Options(Primer3Options.class, selectionRange, wrappedDocs, testing, proxyAlignmentDoc);
    }

    /**
     * Wraps each nucleotide document directly. Each row of an alignment becomes a new nucleotide
     * document built from the row's name, description and characters. Any other document type is
     * refused.
     */
    protected static ArrayList<AnnotatedDocumentWrapper> toSourceDocuments(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        ArrayList<AnnotatedDocumentWrapper> wrappedDocs = new ArrayList<AnnotatedDocumentWrapper>();

        for (final AnnotatedPluginDocument selectedDoc : annotatedDocuments) {

            if (selectedDoc.getDocument() instanceof NucleotideSequenceDocument) {
                wrappedDocs.add(new AnnotatedDocumentWrapper(selectedDoc));
            }
            else if (DocumentType.isAlignment(selectedDoc)) {
                SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) selectedDoc.getDocument();

                for(SequenceDocument seqDoc : sequenceAlignmentDocument.getSequences()){
                    try{
                        DefaultNucleotideSequence seqForDesign = new DefaultNucleotideSequence(seqDoc.getName(),
                                seqDoc.getDescription(), seqDoc.getCharSequence(), new Date());

                        AnnotatedPluginDocument annoWrapper = DocumentUtilities.createAnnotatedPluginDocument(seqForDesign);
                        wrappedDocs.add(new AnnotatedDocumentWrapper(annoWrapper));
                    }
                    catch(IllegalArgumentException e){
                        throw(new DocumentOperationException("This plugin only supports alignments of nucleotide sequences"));
                    }
                }
            } else {
                throw new DocumentOperationException("Unsupported sequence format." +
                        "  \nMust be either a Nucleotide or contain Nucleotide Documents" + selectedDoc.getClass());
            }
        }
        return wrappedDocs;
    }


    /**
     * Group names have the form "PrimerPlugin Group<n>_<urn>". countGroups parses the number back
     * out of this form.
     */
    private static String buildGroupName(URN urn, int numInt){
        return "PrimerPlugin Group" + numInt + "_" + urn.toString();
    }

    /**
     * Returns one more than the highest group number found across all given lists, or 0 if there
     * is none. For example, "PrimerPlugin Group3_urn..." becomes "3_urn...", then "3", and the
     * result is 4.
     */
    private static int countGroups(List<SequenceAnnotation>... sequenceAnnotationList) {

        List<SequenceAnnotation> allAnnos = new ArrayList<SequenceAnnotation>();
        for (List<SequenceAnnotation> annotations : sequenceAnnotationList) {
            allAnnos.addAll(annotations);
        }

        int maxFoundIndex = 0;
        for(SequenceAnnotation anno : allAnnos){
            if(anno.getQualifierValue("annotation group").contains("PrimerPlugin Group")){

                String indexesOnly = anno.getQualifierValue("annotation group").replace("PrimerPlugin Group", "");
                int delimIndex = indexesOnly.indexOf("_");
                if(delimIndex != -1){
                    indexesOnly = indexesOnly.substring(0, delimIndex);
                }

                int thisIndex = Integer.parseInt(indexesOnly);
                if(thisIndex >= maxFoundIndex){
                    maxFoundIndex = thisIndex + 1;
                }
            }
        }

        return maxFoundIndex;
    }

}
