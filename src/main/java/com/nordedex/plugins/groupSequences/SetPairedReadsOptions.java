/*
 * Builds the options panel for marking selected nucleotide sequence lists as paired reads, and
 * reads the user's choices back. The constructor first scans every selected list, collecting its
 * sequence count, its name, and the signs and sizes of any existing mate distances. From that scan
 * it decides which pairing methods are enabled, which one is the default, and which orientation
 * and distance to preselect. Two listeners keep the orientation icon, and the enabled state of the
 * paired-read settings, in step with what the user picks. The accessors turn the chosen values
 * into signed per-mate distances and a list-name character position.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.virion.jam.util.SimpleListener;

/**
 * Groups the choices into nested child Options: the pairing method, the relative orientation and
 * the expected distance. It also holds three hidden boolean flags about read names.
 */
class SetPairedReadsOptions extends Options{
    /**
     * Assigned in the constructor. It is enabled only when the selected lists pass the count,
     * parity and name checks for pairing whole lists.
     */
    private final OptionValue bySequenceList;

    /**
     * Put at the front of the pairing choices only when every other choice is disabled.
     */
    private OptionValue dontPair = new OptionValue("dontPair", "Don't pair sequences", "Don't pair sequences because the selected sequences cannot be paired. For reasons, hover the mouse over the other greyed out options.");

    private final OptionValue interlaced;
    /**
     * Offered, together with unPair, only when every selected list already contains mates. It then
     * replaces the other defaults.
     */
    private OptionValue useExistingPairs = new OptionValue("useExistingPairs", "Use existing pairs", "These sequences have already been marked as paired. ");
    private OptionValue unPair = new OptionValue("unPair", "Detach existing pairs", "These sequences are already paired and you want to unpair them.");
    /**
     * Pairing method chooser, which lives in its own child Options group named "pairBy".
     */
    private RadioOption<OptionValue> pairBy;
    private IntegerOption expectedDistance;
    private OptionValue forwardForward = new OptionValue("forwardForward", "Forward/Forward (SOLiD)", "Both reads are in the same direction and the 1st read occurs before the 2nd read.");
    private OptionValue forwardForwardInvertOrder = new OptionValue("forwardForwardInvertOrder", "Forward/Forward with inverted order (454)", "Both reads are in the same direction, but the 2nd read occurs before the 1st read.");
    private OptionValue forwardReverse = new OptionValue("forwardReverse", "Forward/Reverse (Illumina short read kit)", "<html>The reads are in opposite directions, pointing inwards.<br>" +
            "Used for example with Illumina short read kit where reads are typically a few hundred bases apart</html>");
    private OptionValue reverseForward = new OptionValue("reverseForward", "Reverse/Forward (Illumina long read kit)", "<html>The reads are in opposite directions, pointing outwards.<br>" +
            "Used for example with Illumina long read kit where reads are typically a few thousand bases apart</html>");
    /**
     * Added to the orientation choices only when the existing mates carry both signs of distance
     * for the same mate position.
     */
    private OptionValue mixedDirection = new OptionValue("mixedDirection", "Mixed Direction", "The existing pairs have mixed orientations. Choosing this option will leave them as they are.");
    private RadioOption<OptionValue> relativeOrientation;
    /**
     * Created only when the name analysis finds more than one usable character position. Otherwise
     * it stays null.
     */
    private ComboBoxOption<OptionValue> sequenceListNamePairingPosition;
    private BooleanOption verifySequenceNames;
    private BooleanOption appendSuffixToMakeUnique;
    /**
     * Never visible. Callers set and read it through the accessors at the end of the class.
     */
    private BooleanOption promptToVerifyNamesAndMakeNamesUnique;

    /**
     * Loaded once per class and reused by the orientation listener.
     */
    private static final Icon FORWARD_FORWARD_ICON = IconUtilities.getIcons("PairedEnds_fwd_fwd.png").getOriginalIcon();
    private static final Icon FORWARD_REVERSE_ICON = IconUtilities.getIcons("PairedEnds_fwd_rev.png").getOriginalIcon();
    private static final Icon REVERSE_FORWARD_ICON = IconUtilities.getIcons("PairedEnds_rev_fwd.png").getOriginalIcon();

    /**
     * Candidate character positions that distinguish paired list names. It is empty unless four or
     * more uniquely named lists pass the checks.
     */
    private List<OptionValue> bySequenceListNameOptions;
    /**
     * @param documents the selected document
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    SetPairedReadsOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // Tallies collected across every selected document. They drive which pairing methods are
        // enabled.
        int numSequenceListsSelected = 0;
        // Any list without at least one mate pair clears this, so it ends true only if each
        // scanned list has pairs.
        boolean containPairedSequences = true;  // Whether the sequence list contains already paired sequences
        // Distance taken from the first pair whose two mates agree in magnitude. It is used only
        // if every pair agrees.
        int expectedDistanceToUse = Integer.MIN_VALUE;
        boolean allExpectedDistancesSame = true;
        boolean foundKnownExpectedDistance = false;
        boolean evenNumbers = true;
        // A value of -1 means no document has been seen yet. The first count becomes the
        // reference, and `known` stays true only while every later count matches it.
        int someNumberOfSequences = -1;
        boolean known = true;
        // Cleared when two selected lists share a name. Pairing more than two lists by name needs
        // distinct names.
        boolean unique = true;

        // These flags record which distance signs appear: the first two for the lower-index mate
        // of a pair, the last two for the higher-index mate.
        boolean forwardForward = false;
        boolean forwardReverse = false;
        boolean reverseForward = false;
        boolean reverseReverse = false;
        // A later list with a duplicate name overwrites the earlier count, but `unique` is already
        // false by then.
        Map<String, Integer> numberOfSeqsByName = new HashMap<String, Integer>();
        for (AnnotatedPluginDocument document : documents) {
            // Only sequence lists are accepted. Anything else aborts construction with an
            // unchecked exception.
            if (!DocumentType.isSequenceList(document)) {
                throw new IllegalArgumentException("Got document of type " + document.getDocumentClass());
            }
            int numSequences = getNucleotideSequenceCount(document);
            if(someNumberOfSequences == -1) {
                someNumberOfSequences = numSequences;
            }
            if(someNumberOfSequences != numSequences) {
                known = false;
            }
            if(numberOfSeqsByName.containsKey(document.getName())) {
                unique = false;
            }
            numberOfSeqsByName.put(document.getName(), numSequences);
            // An empty or odd-sized list (for example 0 or 3 sequences) rules out interlaced
            // pairing for the whole selection.
            if(numSequences == 0 || numSequences % 2 != 0) {
                evenNumbers = false;
            }
            numSequenceListsSelected++;
            boolean hasPairs = false;
            if(PairedReads.class.isAssignableFrom(document.getDocumentClass())) {
                // An unknown mate count comes back as Integer.MAX_VALUE, so such lists are still
                // walked rather than assumed unpaired.
                if(getNumberOfPairedReadsOrMaxIntegerIfUnknown(document) > 0) {
                    PairedReads pairedList = (PairedReads)document.getDocument();
                    for (int i = 0; i < numSequences; i++) {
                        int mateIndex = pairedList.getMateIndex(i);
                        // Each pair is handled once, from its lower index. For mates 0 and 1,
                        // index 0 sees mate 1 and is processed, while index 1 sees mate 0 < 1 and
                        // is skipped. A negative index means the sequence has no mate.
                        if(mateIndex < 0 || mateIndex < i) {
                            continue;
                        }
                        hasPairs = true;
                        int distance1 = pairedList.getMateExpectedDistance(i);
                        int distance2 = pairedList.getMateExpectedDistance(mateIndex);
                        // Only the sign is recorded here. Zero distances set no flag.
                        if(distance1 > 0) {
                            forwardForward = true;
                        }
                        if(distance1 < 0) {
                            forwardReverse = true;
                        }
                        if(distance2 > 0) {
                            reverseForward = true;
                        }
                        if(distance2 < 0) {
                            reverseReverse = true;
                        }
                        // From here on only magnitudes are compared, so a pair stored as +200 and
                        // -200 counts as agreeing.
                        if(distance1 < 0) {
                            distance1 = -distance1;
                        }
                        if(distance2 < 0) {
                            distance2 = -distance2;
                        }
                        // When the mates disagree, a distance is known but cannot be preselected.
                        if(distance1 != distance2) {
                            foundKnownExpectedDistance = true;
                            allExpectedDistancesSame = false;
                        }else {
                            // The first agreeing pair fixes the candidate distance. If pairs give
                            // 200, 200 and then 300, the 300 clears allExpectedDistancesSame.
                            if(!foundKnownExpectedDistance) {
                                foundKnownExpectedDistance = true;
                                expectedDistanceToUse = distance1;
                            }else if(distance1 != expectedDistanceToUse) {
                                allExpectedDistancesSame = false;
                            }
                        }
                    }
                    // The list claimed mates, but the walk found no valid pair, so it counts as
                    // unpaired.
                    if(!hasPairs) {
                        containPairedSequences = false;
                    }
                }else {
                    containPairedSequences = false;
                }
            }else  {
                containPairedSequences = false;
            }
        }

        // We can only pair by INTERLACED if there is an even number of sequences
        List<OptionValue> pairByValues = new ArrayList<OptionValue>();
        String reason = "The 1st sequence is paired with the 2nd sequence. The 3rd sequence is paired with the 4th sequence. etc.";
        if(!evenNumbers) {
            // The extra sentence is shown in the tooltip only when interlacing is impossible.
            reason += " You need to select a sequence list containing an even number of sequences interlace them.";
        }
        // Interlaced is always the first choice and the starting default. It stays disabled unless
        // every list is non-empty and even-sized.
        interlaced = new OptionValue("interlaced", "Interlaced", reason);
        interlaced.setEnabled(evenNumbers);
        OptionValue defaultOptionValue = interlaced;
        pairByValues.add(interlaced);


        // Stays empty unless the name analysis runs below.
        bySequenceListNameOptions = Collections.emptyList();

        // We can only pair by SEQUENCE LIST if there are an even number of, and unique, sequence lists
        String reason2 = null;
        // The first failing rule becomes the disabling reason. Two lists of 100 and 100 sequences
        // pass without any name analysis, and three lists fail on parity. Four or more lists must
        // have distinct names and a detectable pattern in those names.
        if(numSequenceListsSelected < 2) {
            reason2 = "You need to select 2 or more sequence lists to pair them by sequence list";
        }else if(numSequenceListsSelected == 2) {
            if(!known) {
                reason2 = "You need to select 2 sequence lists each containing the same number of sequences";
            }
        }else if(numSequenceListsSelected % 2 != 0) {
            reason2 = "You need to select an even number of sequence lists to pair them by sequence list";
        }else if(!unique) {
            reason2 = "When selecting more than 2 sequence lists, their names must be unique";
        }else {
            // This runs only for an even count of four or more uniquely named lists.
            bySequenceListNameOptions = analyzeSequenceListNames(numberOfSeqsByName);

            boolean validAutomagicSequenceNames = !bySequenceListNameOptions.isEmpty();
            if(!validAutomagicSequenceNames) {
                reason2 = "<br>The selected sequence lists can't be grouped by their names because no pattern could be found. Try " +
                        "setting paired ends on them 2 at a time";
            }
        }

        String reason3 = "<html>The sequence lists are paired together and each sequence in one list is paired with " +
                "the sequence at the same position in the other list. ";
        if(reason2 != null) {
            reason3 += "<br>" + reason2;
        }
        reason3 += "</html>";
        String seqListName = "By pairs of sequence lists";
        // A label suffix is added when the user must choose among several positions in the combo
        // box.
        if(bySequenceListNameOptions.size() > 1) {
            seqListName += " by variable character at position";
        }
        bySequenceList = new OptionValue("bySequenceList", seqListName, reason3);
        // A null reason means the choice is enabled, and it then outranks interlaced as the
        // default.
        bySequenceList.setEnabled(reason2 == null);
        pairByValues.add(bySequenceList);
        if(bySequenceList.isEnabled()) {
            defaultOptionValue = bySequenceList;
        }

        //the user can unpair them if they have the correct document types (i.e. all selected documents)
        // contain paired sequences.
        if(containPairedSequences) {
            // Existing pairs become the default whenever every list already has mates, overriding
            // both choices above.
            pairByValues.add(useExistingPairs);
            pairByValues.add(unPair);
            defaultOptionValue = useExistingPairs;
        }

        // Finds out whether the user has any enabled choice at all.
        boolean hasOptionThatsEnabled = false;
        for (OptionValue pairByValue : pairByValues) {
            if(pairByValue.isEnabled()) {
                hasOptionThatsEnabled = true;
            }
        }
        if(!hasOptionThatsEnabled) {
            // Inserted at index 0 so the disabled reason text is reachable from the first entry.
            pairByValues.add(0, dontPair);
        }

        // Gives each of the four situations its own Options name, for example
        // "alreadyUnpairedMultipleLists".
        String nameStub = containPairedSequences ? "alreadyPaired" : "alreadyUnpaired";
        String optionsName = nameStub + (numSequenceListsSelected >= 2 ? "MultipleLists" : "SingleList");
        Options topLevelOptions =  new Options(this.getClass(), optionsName);
        // The radio button is built inside the nested group, and the group is then attached as the
        // "pairBy" child.
        pairBy = topLevelOptions.addRadioOption("pairBy", "", pairByValues, defaultOptionValue, Alignment.VERTICAL_ALIGN);
        addChildOptions("pairBy", "Pair By", "", topLevelOptions);
        pairBy.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // The position combo box is shown as a dependent of bySequenceList only when there is more
        // than one position to pick.
        if(bySequenceListNameOptions.size() > 1) {
            sequenceListNamePairingPosition = topLevelOptions.addComboBoxOption("sequenceListNamePairingPosition", "", bySequenceListNameOptions, bySequenceListNameOptions.get(0));
            sequenceListNamePairingPosition.setFillHorizontalSpace(true);
            pairBy.addDependent(bySequenceList, sequenceListNamePairingPosition, true);
        }

        pairBy.setFillHorizontalSpace(true);
        pairBy.setSpanningComponent(true);


        // Mixed means lower-index mates had both signs, or higher-index mates had both signs.
        boolean mixed = (forwardForward && forwardReverse) || (reverseForward && reverseReverse);
        Options relativeOrientationOptions = new Options(this.getClass());
        List<OptionValue> relativeOrientationOptionValues = new ArrayList<OptionValue>();
        relativeOrientationOptionValues.add(this.forwardForward);
        relativeOrientationOptionValues.add(this.forwardForwardInvertOrder);
        relativeOrientationOptionValues.add(this.forwardReverse);
        relativeOrientationOptionValues.add(this.reverseForward);
        if(mixed) {
            relativeOrientationOptionValues.add(mixedDirection);
        }
        // Forward/Forward is the default. It is replaced below when existing pairs reveal their
        // orientation.
        relativeOrientation = relativeOrientationOptions.addRadioOption("relativeOrientation", "", relativeOrientationOptionValues, this.forwardForward, Alignment.VERTICAL_ALIGN);
        relativeOrientation.setSpanningComponent(true);

        // The existing signs (first mate, second mate) map to an orientation using the same table
        // the distance getters apply in reverse. (+,-) gives Forward/Forward, (+,+) gives
        // Forward/Reverse, (-,-) gives Reverse/Forward and (-,+) gives inverted order.
        if(containPairedSequences) {
            OptionValue orientationDefault;
            if(mixed) {
                orientationDefault = mixedDirection;
            }else if(forwardForward && reverseReverse) {
                orientationDefault = this.forwardForward;
            }else if(forwardForward && forwardForward) {
                orientationDefault = this.forwardReverse;
            }else if(forwardReverse && reverseReverse) {
                orientationDefault = this.reverseForward;
            }else if(forwardReverse && reverseForward) {
                orientationDefault = this.forwardForwardInvertOrder;
            }else {
                // Reached when no pair set any sign flag, for example when every existing distance
                // is zero.
                throw new IllegalStateException();
            }
            relativeOrientation.setValue(orientationDefault);
        }
        addChildOptions("relativeOrientation", "Relative Orientation", "The relative orientation of the existing sequences. If necessary Geneious will reverse reads and store them as forward/forward", relativeOrientationOptions);

        Options expectedDistanceOption = new Options(this.getClass());
        expectedDistanceOption.beginAlignHorizontally(null, false);
        // Accepts values from 1 up to Integer.MAX_VALUE and starts at DEFAULT_EXPECTED_DISTANCE.
        expectedDistance = expectedDistanceOption.addIntegerOption("expectedDistance", " ", DEFAULT_EXPECTED_DISTANCE, 1, Integer.MAX_VALUE);

        // The example adds up as 30 + 40 + 30 = 100: both read lengths plus the gap between them.
        expectedDistance.setDescription("<html>Sets the expected distance between pairs, inclusive of the length of the reads. <br>" +
                "For example, if both reads are 30bp long and the distance between them is 40bp, then the " +
        "expected distance should be 100.<br><br>Your sequencing provider should have supplied you with " +
        "this information. If they didn't, ask them for it.</html>");
        if(containPairedSequences) {
            // The existing distance is preselected only when all pairs agree and the value is
            // positive. Otherwise the field keeps 200.
            if(allExpectedDistancesSame && foundKnownExpectedDistance) {
                if(expectedDistanceToUse > 0) {
                    expectedDistance.setValue(expectedDistanceToUse);
                }
            }
        }//end if(containPairedSequences)
        // The orientation picture sits to the right of the distance field. The second empty label
        // takes up the remaining width.
        final LabelOption forwardIconLabel = (LabelOption)expectedDistanceOption.addLabel("");
        forwardIconLabel.setIcon(FORWARD_FORWARD_ICON);
        expectedDistanceOption.addLabel("").setFillHorizontalSpace(true);
        expectedDistanceOption.endAlignHorizontally();

        // Swaps the picture when the orientation changes. The inverted order reuses the
        // Forward/Forward picture, and mixedDirection leaves the icon null, which clears it.
        relativeOrientation.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                Icon icon = null;
                OptionValue value = relativeOrientation.getValue();
                if(value.equals(SetPairedReadsOptions.this.forwardForward)) {
                    icon = FORWARD_FORWARD_ICON;
                }else if(value.equals(forwardForwardInvertOrder)) {
                    icon = FORWARD_FORWARD_ICON;
                }else if(value.equals(SetPairedReadsOptions.this.forwardReverse)) {
                    icon = FORWARD_REVERSE_ICON;
                }else if (value.equals(SetPairedReadsOptions.this.reverseForward)) {
                    icon = REVERSE_FORWARD_ICON;
                }
                forwardIconLabel.setIcon(icon);
            }
        });

        addChildOptions("expectedDistance", "Expected Distance", "", expectedDistanceOption);


        // Hidden. It defaults to true and reports false when disabled.
        verifySequenceNames = addBooleanOption("verifySequenceNames", "Verify paired reads have matching names", true);
        verifySequenceNames.setDescription("Verifies that reads selected to be paired have identical names, ignoring suffixes such as ' (reversed)', 'length=...', '/1', '/2' etc");
        verifySequenceNames.setDisabledValue(false);
        verifySequenceNames.setSpanningComponent(true);
        verifySequenceNames.setVisible(false);

        // Hidden as well. Its value is read through isAppendSuffixToMakeNamesUnique.
        appendSuffixToMakeUnique = addBooleanOption("appendSuffixToMakeUnique", "Append /1 and /2 to pairs with identical names", true);
        appendSuffixToMakeUnique.setDescription("If a pair or reads have identical names then /1 and /2 are appended to the names to make them unique");
        appendSuffixToMakeUnique.setDisabledValue(false);
        appendSuffixToMakeUnique.setSpanningComponent(true);
        appendSuffixToMakeUnique.setVisible(false);

        // Only the setter and getter at the end of the class use this. It is never shown.
        promptToVerifyNamesAndMakeNamesUnique = addBooleanOption("promptToVerifyNamesAndMakeNamesUnique", "promptToVerifyNamesAndMakeNamesUnique", true);
        promptToVerifyNamesAndMakeNamesUnique.setVisible(false);

        // Re-evaluates the dependent settings each time the pairing method changes.
        pairBy.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEnablednessOfOtherOptions();
            }
        });

        // Applies the same rule once for the default choice, before any user change.
        checkEnablednessOfOtherOptions();
    }

    /**
     * A missing or non-integer field yields Integer.MAX_VALUE, so the caller treats an unknown
     * count as possibly paired.
     */
    private int getNumberOfPairedReadsOrMaxIntegerIfUnknown(AnnotatedPluginDocument document) {
        Object numberPairedReads = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        return numberPairedReads instanceof Integer ? (Integer)numberPairedReads : Integer.MAX_VALUE;
    }

    /**
     * The field value is parsed through toString. A null or unparsable value gives 0, and the
     * constructor then treats that list as having no sequences.
     */
    private int getNucleotideSequenceCount(AnnotatedPluginDocument document) {
        Object object = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        if(object != null) {
            try {
                return Integer.parseInt(object.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    private void checkEnablednessOfOtherOptions() {
        // Orientation, distance and name settings apply only when the chosen method is enabled and
        // actually pairs reads. A disabled default such as interlaced on odd lists, Detach, or
        // Don't pair switches them off.
        boolean enablePairedReadSpecificOptions = pairBy.getValue().isEnabled() && !pairBy.getValue().equals(unPair) && !pairBy.getValue().equals(dontPair);
        expectedDistance.setEnabled(enablePairedReadSpecificOptions);
        relativeOrientation.setEnabled(enablePairedReadSpecificOptions);
        verifySequenceNames.setEnabled(enablePairedReadSpecificOptions);
        appendSuffixToMakeUnique.setEnabled(enablePairedReadSpecificOptions);
    }

    /**
     * Fallback expected distance, used whenever the existing pairs give no single positive value.
     */
    static final int DEFAULT_EXPECTED_DISTANCE = 200;

    /** Looks at plugin document names. If they differ only by 1 character at a time, then we
     * use that fact to provide some user feedback.
     *
     * @return an empty list if they don't differ only by 1 character at a time, otherwise a list
     * of OptionValues where each OptionValue's name is the position of that character.
     */
    private List<OptionValue> analyzeSequenceListNames(Map<String, Integer> sequenceListNamesToNumSeqs) {
        // The names are also the keys of the map, so each one can be looked up for its sequence
        // count.
        Set<String> sequenceListNames = new HashSet<String>(sequenceListNamesToNumSeqs.keySet());
        if(sequenceListNames.size() != sequenceListNamesToNumSeqs.size()) {
            //document names are not unique, so can't run this algorithm
            return Collections.emptyList();
        }
        List<OptionValue> position = new ArrayList<OptionValue>();
        // Only positions that exist in every name can be compared, so the shortest name bounds the
        // scan.
        int shortestDocumentNameLength = Integer.MAX_VALUE;
        for (String s : sequenceListNames) {
            shortestDocumentNameLength = Math.min(shortestDocumentNameLength, s.length());
        }
        for(int i=0; i < shortestDocumentNameLength; i++) {
            Set<Character> lettersAtThisPosition = new HashSet<Character>();
            for (String sequenceListName : sequenceListNames) {
                lettersAtThisPosition.add(sequenceListName.charAt(i));
            }
            // A position qualifies only if exactly two different characters appear there across
            // all names.
            if(lettersAtThisPosition.size() == 2) {
                List<Character> letters = new ArrayList<Character>(lettersAtThisPosition);
                // Sorting makes letterA the lower of the two characters, which fixes the order
                // shown in the description.
                GeneralUtilities.sort(letters);
                char letterA = letters.get(0);
                char letterB = letters.get(1);

                boolean pick = true;
                // Each name must have a partner that differs only at this position and has the
                // same sequence count. Take run_A1, run_B1, run_A2 and run_B2 with equal counts:
                // positions 4 and 5 both qualify, so two options are returned.
                for (String sequenceListName : sequenceListNames) {
                    char otherLetter = sequenceListName.charAt(i) == letterA ? letterB : letterA;
                    String newName = sequenceListName.substring(0, i) + otherLetter + sequenceListName.substring(i + 1);
                    if(!sequenceListNames.contains(newName)) {
                        pick = false;
                        break;
                    }
                    if(!sequenceListNamesToNumSeqs.get(sequenceListName).equals(sequenceListNamesToNumSeqs.get(newName))) {
                        pick = false;
                    }
                }
                if(pick) {
                    // The option name stores the zero-based index, which getListNamePosition
                    // parses back. The label shows the one-based position, so index 4 appears as
                    // "5".
                    String name = "" + i;
                    String description = "" + (i + 1);
                    String extraDescription = "Characters: " + letterA + " and " + letterB;
                    OptionValue option = new OptionValue(name, description, extraDescription);
                    position.add(option);
                }
            }
        }
        return position;
    }

    public int getExpectedDistance() {
        return expectedDistance.getValue();
    }

    /**
     * The first mate's distance is positive for Forward/Forward and Forward/Reverse, and negative
     * otherwise. With a distance of 200 and Reverse/Forward chosen, this returns -200.
     */
    public int getExpectedDistanceForFirstMate() {
        if(isForwardForward() || isForwardReverse()) {
            return expectedDistance.getValue();
        }
        return -expectedDistance.getValue();
    }


    /**
     * The second mate's distance is positive for Forward/Reverse and the inverted order, and
     * negative otherwise. With a distance of 200 and Forward/Forward chosen, this returns -200.
     */
    public int getExpectedDistanceForSecondMate() {
        if(isForwardReverse() || isReverseReverse()) {
            return expectedDistance.getValue();                
        }
        return -expectedDistance.getValue();
    }

    /**
     * @return returns true if the value that is selected is {@link #forwardForward}.
     */
    public boolean isForwardForward() {
        return relativeOrientation.getValue().equals(forwardForward);
    }

    /**
     * @return returns true if the value that is selected is {@link #forwardForwardInvertOrder}.
     */
    public boolean isReverseReverse() {
        // The signed getters treat this choice as negative for the first mate and positive for the
        // second.
        return relativeOrientation.getValue().equals(forwardForwardInvertOrder);
    }

    /**
     * @return returns true if the value that is selected is {@link #forwardReverse}.
     */
    public boolean isForwardReverse() {
        return relativeOrientation.getValue().equals(forwardReverse);
    }

    /**
     * @return returns true if the value that is selected is {@link #reverseForward}.
     */
    public boolean isReverseForward() {
        return relativeOrientation.getValue().equals(reverseForward);
    }

    /**
     * @return whether the user selected that the existing sequences had mixed directions
     */
    public boolean isMixedDirection() {
        // This is false unless the existing pairs had mixed signs, because only then is the option
        // among the choices.
        return relativeOrientation.getValue().equals(mixedDirection);
    }

    /**
     * @return whether the names of paired reads should be verified
     */
    public boolean isVerifySequenceNames() {
        return verifySequenceNames.getValue();
    }

    public boolean isBySequenceList() {
        // Identity is decided by equals on the option values stored in this class's fields.
        return pairBy.getValue().equals(bySequenceList);
    }

    public boolean isInterlaced() {
        return pairBy.getValue().equals(interlaced);   
    }

    /**
     * Should only be called if {@link #isBySequenceList()} returns true.
     * @return The position of the character that is different in the doc names of the selected documents
     */
    public int getListNamePosition() {
        OptionValue result;
        // With a single candidate no combo box is created, so that candidate is used directly.
        // With several, the user's combo choice is used.
        if(bySequenceListNameOptions.size() == 1) {
            result = bySequenceListNameOptions.get(0);
        }else {
            result = sequenceListNamePairingPosition.getValue();
        }
        // Parses the zero-based index back out of the option name that analyzeSequenceListNames
        // built.
        return Integer.parseInt(result.getName());
    }

    public boolean isUnpair() {
        return pairBy.getValue().equals(unPair);
    }

    public boolean isUseExistingPairing() {
        return pairBy.getValue().equals(useExistingPairs);
    }

    public boolean isDontPair() {
        return pairBy.getValue().equals(dontPair);
        
    }

    void setUnpair() {
        // Lets a caller switch the method to Detach programmatically.
        pairBy.setValue(unPair);
    }

    void setForwardReverse() {
        // Lets a caller force the Forward/Reverse orientation, which then drives both signed
        // distance getters.
        relativeOrientation.setValue(forwardReverse);
    }

    public void setVerifyNames(boolean verifyNames) {
        verifySequenceNames.setValue(verifyNames);
    }

    public boolean isAppendSuffixToMakeNamesUnique() {
        return appendSuffixToMakeUnique.getValue();
    }

    public void setPromptToVerifyNamesAndMakeNamesUnique(boolean b) {
        // Stores the hidden prompt flag for a caller to read back later.
        promptToVerifyNamesAndMakeNamesUnique.setValue(b);
    }

    public boolean isPromptToVerifyNamesAndMakeNamesUnique() {
        return promptToVerifyNamesAndMakeNamesUnique.getValue();
    }
}
