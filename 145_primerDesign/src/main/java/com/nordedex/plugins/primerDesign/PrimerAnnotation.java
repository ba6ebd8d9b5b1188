/*
 * Collects the data for one primer or probe and turns it into a sequence annotation with a
 * location, a name and Primer3 characteristic qualifiers. Values come from a Primer3Options
 * settings object: either a search result passed in with a type and index, or one built here from
 * raw left and optional right sequences. createAnnotation reads the position from settings, and
 * addQualifiers reads or computes GC%, Tm, self and pair complementarity, and product size. When
 * the sequence is degenerate, or the instance was built from raw sequences, each concrete sequence
 * combination is run through PrimerAnnotationGenerator. The results are cached as min–max ranges,
 * so the first computed lookup fills a cache that later lookups reuse.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/*
* Used to hold and generate additional information for a single primer or probe
*
*/
public final class PrimerAnnotation {

    /**
     * Both constructors overwrite this, so it stays -1 only if a caller passes -1, and
     * createAnnotation refuses to run in that state.
     */
    private int primerIndex = -1;
    private String primerType;
    /**
     * Base options used for salt copying and for every characteristic computation; only the
     * sequence constructor sets it.
     */
    private Primer3Options primer3Options;
    /**
     * Source of the primer's position, sequence and per-primer values, read through getOptionValue
     * with the primer type and index.
     */
    private Primer3Options settings;
    private boolean hasPrimer = true;
    /**
     * When false, getCharacteristics ignores stored values even for a non-degenerate sequence and
     * always computes them; the sequence constructor clears it because its settings hold only
     * sequences, positions and salt values.
     */
    private boolean useSequenceOptions = true;


    /**
     * A primer counts as present only when its position value for this type and index is
     * non-empty; isValid reports that result.
     */
    public PrimerAnnotation(String primerType, int primerIndex, Primer3Options settings){
        this.primerType = primerType;
        if(settings.getOptionValue(primerType, "PRIMER&#", primerIndex).equals("") ) {
            hasPrimer = false;
        }
        this.primerIndex = primerIndex;
        this.settings = settings;
    }

    /**
     * Builds the primer settings from the given sequences. The primer position is set to the whole of the leftSequence
     * and the right position, should it be used, is set to the whole of the right sequence.
     *
     * Right Sequence can be null, in which case no right primer or pair penalty is set.
     *
     */
    public PrimerAnnotation(String leftSequence, String rightSequence, String primerType, Primer3Options primer3Options) throws DocumentOperationException {
        this.primerType = primerType;
        this.primer3Options = primer3Options;
        primerIndex = 0;

        // The fresh options object holds only what this constructor adds, which is why
        // characteristic values must be computed rather than read.
        Primer3Options options = new Primer3Options(PrimerAnnotation.class, null, new ArrayList<Options>(), true);

        useSequenceOptions = false;
        // The pair penalty entry is what addQualifiers tests to decide that a partner exists, so
        // without a right sequence it is not added and no pair qualifiers follow.
        if(rightSequence != null){
            String type = "_RIGHT";
            addPrimerOption(options, "_PAIR_PENALTY", "Pair penalty", "666");
            addPrimerOption(options, type+"_SEQUENCE", "Right primer sequence", rightSequence);
            addPrimerOption(options, type, "Right primer position", "1," + rightSequence.length() );
        }
        addPrimerOption(options, primerType+"_SEQUENCE", "Left primer sequence", leftSequence);
        // Positions span the whole sequence: a 20-base left sequence gives "1,20", which
        // getInterval turns into 1..20.
        addPrimerOption(options, primerType, "Left primer position", "1," + leftSequence.length());

        // The salt values are copied so that addQualifiers can read the concentration qualifiers
        // from settings.
        primer3Options.getSaltConcentrationOptions().copyValuesTo(options);
        settings = options;
    }

    /**
     * Registers the option with a placeholder default of "0", then overwrites it with the real
     * value.
     */
    private static void addPrimerOption(Options options, String suffix, String label, String value) {
        options.addStringOption("PRIMER" + suffix, label, "0");
        options.setValue("PRIMER" + suffix, value);
    }


    @SuppressWarnings({"UnusedDeclaration"})
    public String getPrimerType() {
        return primerType;
    }

    public SequenceAnnotation createAnnotation() throws DocumentOperationException {
        if(primerIndex == -1) {
            throw new RuntimeException("Primer/Probe not found");
        }
        // Any type other than _INTERNAL_OLIGO and _LEFT, such as _RIGHT, is treated as a reverse
        // primer.
        boolean isPrimer = !primerType.equals("_INTERNAL_OLIGO");
        boolean isLeft = primerType.equals("_LEFT");
        String name = describe(primerIndex, primerType);

        String type;
        if(isPrimer) {
            if(isLeft) {
                type = "primer_bind";
            }else {
                type = "primer_bind_reverse";
            }
        }
        else {
            type = "DNA probe bind";
        }

        SequenceAnnotation annotation = new SequenceAnnotation(name, type);
        annotation.addInterval(getInterval(primerType));
        annotation.addQualifier("created by", "primer3");
        return annotation;
    }

    /**
     * Index 0 with _RIGHT gives "1st reverse primer".
     */
    public static String describe(int primerIndex, String primerType) {
        return ordinal(primerIndex) + describeType(primerType);
    }

    static String describeType(String primerType) {
        if(primerType.equals("_INTERNAL_OLIGO")) {
            return "DNA probe binding site";
        }else{
            String type;
            if(primerType.equals("_LEFT")) {
                type = "forward";
            }else {
                type = "reverse";
            }

            return type + " primer";
        }
    }

    /**
     * Takes a zero-based index and returns the one-based ordinal with a trailing space, so it can
     * prefix describeType's text.
     */
    public static String ordinal(final int i) {
        //prepare string for find the last digit of the number
        String solidI = String.valueOf(i+1);

        String modifiedI = solidI; //the modifed string in which (st, nd, rd, th) is added to the string number.

        // A tens digit of 1 forces "th": index 10 gives "11th ", index 12 gives "13th " and index
        // 110 gives "111th ", while index 20 gives "21st ".
        if(solidI.length() >= 2 && solidI.charAt(solidI.length() - 2) == '1'){
               modifiedI = modifiedI + "th";
        }
        else if(solidI.endsWith("1")){
              modifiedI = modifiedI + "st";
        }
        else if(solidI.endsWith("2")){
            modifiedI = modifiedI + "nd";
        }
        else if(solidI.endsWith("3")){
            modifiedI = modifiedI + "rd";
        }
        else {
            modifiedI = modifiedI + "th";
        }

        modifiedI = modifiedI + " ";
        return modifiedI;
    }


    /**
     * Builds lists of concrete sequences for this primer and its partner, then sets one qualifier
     * per characteristic, taking each value from settings or from the computed cache.
     */
    public void addQualifiers(SequenceAnnotation annotation, ProgressListener progressListener) throws DocumentOperationException {
        boolean isPair = !primerType.equals("_INTERNAL_OLIGO");
        // A pair exists only for primers whose pair penalty value is non-empty; probes never get
        // pair qualifiers.
        boolean hasPair = isPair && settings.getOptionValue("_PAIR", "PRIMER&_PENALTY#", primerIndex).length() != 0;

        String sequence = settings.getOptionValue(primerType, "PRIMER&#_SEQUENCE", primerIndex);

        // Despite its name, rightEnds holds every concrete variant of this primer's own sequence;
        // more than one entry means the sequence contains ambiguity codes.
        List<String> rightEnds = expandSequence(sequence);

        List<String> leftEnds = new ArrayList<String>();
        String friend;
        // The partner of a _LEFT primer is _RIGHT; any other type pairs with _LEFT.
        friend = primerType.equals("_LEFT") ? "_RIGHT" : "_LEFT";
        if(hasPair) {
            leftEnds.addAll(expandSequence(settings.getOptionValue(friend, "PRIMER&#_SEQUENCE", primerIndex)));
        } else {
            // A single null stands for "no partner", so computeCharacteristics still makes one run
            // per variant of this primer.
            leftEnds.add(null);
        }

        Range gc;
        gc = getCharacteristics(primerType, "PRIMER&#_GC_PERCENT", rightEnds, leftEnds, progressListener);
        annotation.setQualifier("%GC", gc.toString());

        Range tm;
        tm = getCharacteristics(primerType, "PRIMER&#_TM", rightEnds, leftEnds, progressListener);
        annotation.setQualifier( "Tm", tm.toString());

        Range selfAny;
        selfAny = getCharacteristics(primerType, "PRIMER&#_SELF_ANY", rightEnds, leftEnds, progressListener);
        annotation.setQualifier( "Hairpin", selfAny.toString());

        Range selfEnd;
        selfEnd = getCharacteristics(primerType, "PRIMER&#_SELF_END", rightEnds, leftEnds, progressListener);
        annotation.setQualifier( "Primer-Dimer", selfEnd.toString());

        annotation.setQualifier( "Monovalent Salt Concentration", settings.getValue("saltConcentration.PRIMER_SALT_CONC").toString());
        annotation.setQualifier( "Divalent Salt Concentration", settings.getValue("saltConcentration.PRIMER_DIVALENT_CONC").toString());
        annotation.setQualifier( "DNTP Concentration", settings.getValue("saltConcentration.PRIMER_DNTP_CONC").toString());

        // The degeneracy is the variant count, so "ACR" gives 2.
        if(rightEnds.size() > 1) {
            annotation.setQualifier("Degeneracy", "" + rightEnds.size());
        }

        if(hasPair) {
            Range product;
            product = getCharacteristics(primerType, "PRIMER_PRODUCT_SIZE#", rightEnds, leftEnds, progressListener);
            annotation.setQualifier( "Product Size", product.toString());




            Range dimer;
            dimer = getCharacteristics(primerType, "PRIMER_PAIR#_COMPL_ANY", rightEnds, leftEnds, progressListener);
            annotation.setQualifier( "Pair Hairpin", dimer.toString());

            Range paired;
            paired = getCharacteristics(primerType, "PRIMER_PAIR#_COMPL_END", rightEnds, leftEnds, progressListener);
            annotation.setQualifier( "Pair Primer-Dimer", paired.toString());


            Range friendTm;
            // The partner's Tm comes from the same cache or settings, keyed by the partner type.
            friendTm = getCharacteristics(friend, "PRIMER&#_TM", rightEnds, leftEnds, progressListener);

            // This is the worst-case gap across both ranges: Tm 58–60 against a partner at 55–57
            // gives 60−55=5 and 57−58=−1, so 5 is stored.
            double topBottom = tm.getMax() - friendTm.getMin();
            double bottomTop = friendTm.getMax() - tm.getMin();

            annotation.setQualifier( "Pair Tm Diff", "" + Utils.roundDouble(Math.max(topBottom, bottomTop), 2));

        }



        // Stores the original, possibly degenerate sequence rather than an expanded variant.
        annotation.setQualifier("Sequence", sequence.toUpperCase());
    }

    /**
     * Key patterns whose values are gathered for all three primer types after each computation;
     * getCharacteristics can answer only keys listed here.
     */
    String[] characteristicKeys = new String[]{"PRIMER&#_GC_PERCENT", "PRIMER&#_TM",
        "PRIMER&#_SELF_ANY", "PRIMER&#_SELF_END", "PRIMER_PRODUCT_SIZE#", "PRIMER_PAIR#_COMPL_ANY",
        "PRIMER_PAIR#_COMPL_END"
    };

    /**
     * Null until the first computed lookup; once filled it is reused for every later key, so it
     * reflects the sequence lists passed on that first call.
     */
    Map<String, Range> characteristicCache = null;

    /**
     * Returns one exact value from settings when the primer has a single variant and stored values
     * are allowed; otherwise it returns the cached min–max over all variant combinations.
     */
    private Range getCharacteristics(String primerType, String optionKey, List<String> rightEnds, List<String> leftEnds, ProgressListener progressListener) throws DocumentOperationException{
         double minVal, maxVal;

        if(rightEnds.size() == 1 && useSequenceOptions){
            minVal = Double.parseDouble(settings.getOptionValue(primerType, optionKey, primerIndex));
            maxVal = minVal;
            return new Range(minVal, maxVal);
        }

        if(characteristicCache == null) {
            computeCharacteristics(rightEnds, leftEnds, progressListener);
        }

        // A probe's values are looked up under the _LEFT cache entries.
        if(primerType.equals("_INTERNAL_OLIGO")) {
            primerType = "_LEFT";
        }

        Range range = characteristicCache.get(primerType+"_"+optionKey);
        // A missing key means no combination produced a non-empty value for it.
        if(range == null) {
            throw new DocumentOperationException("No characteristics determined for " + optionKey + " - perhaps the sequence is too short");
        }


        return range;
    }

    /**
     * Runs the generator once per pairing of a variant of this primer with a partner variant (or
     * null), so the work is the product of both list sizes: 4 × 2 variants means 8 runs.
     */
    private void computeCharacteristics(List<String> rightEnds, List<String> leftEnds, ProgressListener progressListener) throws DocumentOperationException{
        characteristicCache = new HashMap<String, Range>();
                 for(String leftEnd : rightEnds){
                     for(String rightEnd : leftEnds) {
                         // Checked before each run so that a long degenerate expansion can be
                         // cancelled between runs.
                         if(progressListener.isCanceled()) {
                             throw new DocumentOperationException.Canceled();
                         }

                         Primer3Options primerResult = PrimerAnnotationGenerator.computeCharacteristics(leftEnd, rightEnd, primer3Options);

                         for(String optionKey : characteristicKeys) {
                             for(String primerKey : new String[]{"_LEFT", "_INTERNAL_OLIGO", "_RIGHT"}) {
                                 String valueString = primerResult.getOptionValue(primerKey, optionKey, 0);
                                 // An empty value means nothing was reported for that type and
                                 // key, so it is skipped rather than parsed.
                                 if("".equals(valueString)) {
                                     continue;
                                 }
                                 double value;
                                 value = Double.parseDouble(valueString);

                                 String key = primerKey+"_"+optionKey;
                                 // The first value seeds a zero-width range, and later values only
                                 // widen it.
                                 Range range = characteristicCache.get(key);
                                 if(range == null) {
                                     range = new Range(value, value);
                                     characteristicCache.put(key, range);
                                 }else {
                                     if(value < range.min) {
                                         range.min = value;
                                     }
                                     if(value > range.max) {
                                         range.max = value;
                                     }
                                 }
                             }
                         }
                    }
                }
    }



    /**
     * A mutable min/max pair that computeCharacteristics widens in place.
     */
    private static class Range {
        private double min, max;
        public Range(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public double getMax() {
            return max;
        }

        public double getMin() { 
            return min;
        }

        @Override
        public String toString() {
            // Equality is tested on the unrounded values, so two close but different values still
            // print as a range.
            boolean equal = min == max;

            double fa = Utils.roundDouble(min, 2);
            double fb = Utils.roundDouble(max, 2);

            if(!equal){
                return fa + " - " + fb;
            }else{
                return fa + "";
            }
        }
    }



    /**
     * Expands IUPAC ambiguity codes into every concrete sequence, and the result size is the
     * product of each character's canonical-state count: "AR" gives AA and AG. An empty sequence
     * yields one empty string.
     */
    private List<String> expandSequence(String sequence) throws DocumentOperationException {
        List<String> currentSequences = new ArrayList<String>();
        currentSequences.add("");

        for(char c : sequence.toCharArray()) {
            List<String> newSequences = new ArrayList<String>();
            NucleotideState state = Nucleotides.getState(c);
            
            // Any character jebl does not map to a nucleotide state aborts the whole annotation.
            if(state == null) {
                throw new DocumentOperationException("Invalid character for a nucleotide sequence: " + c);
            }

            // The raw casts adapt jebl's canonical-state set to Set<State>.
            for(State atomicState : (Set<State>) (Set) state.getCanonicalStates()) {
                for(String sequencePart : currentSequences) {
                    newSequences.add(sequencePart + atomicState.toString());
                }
            }
            currentSequences = newSequences;

        }
        return currentSequences;
    }

    /**
     * The position text is "start,length", and reverse primers run leftwards from the start:
     * "120,20" gives 120..139 for a left primer or probe and 120..101 for _RIGHT.
     */
    private SequenceAnnotationInterval getInterval(String primerType) {
        String value = settings.getOptionValue(primerType, "PRIMER&#", primerIndex);
        String[] split = value.split(",");
        // A missing comma or a non-numeric part throws here.
        int pos = Integer.parseInt(split[0]);
        int length = Integer.parseInt(split[1]);

        int right;
        if(primerType.equals("_RIGHT")) {
            right = pos-length + 1;
        }
        else {
            right = pos+length -1;
        }

        return new SequenceAnnotationInterval(pos, right);
    }

    /**
     * False when the settings held no position for this primer at construction; the sequence
     * constructor always leaves it true.
     */
    public boolean isValid() {
        return hasPrimer;
    }
}
