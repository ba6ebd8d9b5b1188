/*
 * Lists annotation types together with their display defaults: colour, default visibility, nice
 * name, alphabet restriction, presence in the annotation dialog, labels and placement above the
 * sequence. Most constants use short constructors that fill in defaults and chain into the
 * eight-argument one. Static helpers find a constant by its type string and build nice names.
 * showInEditingDialog combines a read-only check from the library with the dialog flag and the
 * alphabet.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.awt.Color;

/**
 * A list of some of the most common annotation types.
 * @noinspection UnusedDeclaration, UnnecessaryBoxing, 
 */
public enum AnnotationTypeDefault {
    /**
     * Three-argument entries with an alphabet take their nice name from createNiceAnnotationName,
     * so "CDS" stays "CDS" and "terminator" becomes "Terminator". They are visible by default,
     * listed in the dialog and labelled, with showAboveSequence false.
     */
    CDS("CDS", Color.YELLOW, SequenceDocument.Alphabet.NUCLEOTIDE),
    GENE("gene", "Gene", Color.GREEN.darker(), SequenceDocument.Alphabet.NUCLEOTIDE),
    TERMINATOR("terminator", new Color(255, 83, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    PROMOTER("promoter", new Color(186, 255, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    REGULATORY("regulatory", new Color(14, 160, 137), SequenceDocument.Alphabet.NUCLEOTIDE),
    /**
     * Eight-argument entries give, in order: type, nice name, colour, default visibility, alphabet
     * (null for any), whether the dialog lists the type, whether labels show, and whether it sits
     * above the sequence. This entry starts hidden and applies to any alphabet.
     */
    EXTRACTED_REGION("extracted region", "Extracted Region", Color.ORANGE, false, null, true, true, false),
    /**
     * Visible by default, but kept out of the dialog and drawn without labels.
     */
    EXCLUDED_REGION("Excluded Region", "Excluded Region", new Color(160, 0, 0), true, null, false, false, false),
    PRIMER_BIND("primer_bind", "Primer Bind", Color.GREEN.darker().darker(), SequenceDocument.Alphabet.NUCLEOTIDE),
    PRIMER_BIND_REVERSE("primer_bind_reverse", "Primer Bind (reverse)", Color.GREEN, SequenceDocument.Alphabet.NUCLEOTIDE),
    DNA_PROBE("DNA probe bind", Color.RED, SequenceDocument.Alphabet.NUCLEOTIDE),
    TRIMMED("trimmed", "Trimmed", Color.PINK,true, SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false),
    SOURCE("source", "Source", Color.BLUE, false, null, true, true, false),
    EXON("exon", new Color(100, 100, 100), SequenceDocument.Alphabet.NUCLEOTIDE),
    ORF("ORF", "ORF", new Color(255, 153, 0), true, SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false),
    /**
     * Nucleotide-only, labelled and drawn above the sequence, but kept out of the annotation
     * dialog.
     */
    RESTRICTION_SITE("restriction site", "Restriction Site", new Color(11, 8, 132),true, SequenceDocument.Alphabet.NUCLEOTIDE, false, true, true),
    /**
     * The four secondary-structure entries from here on are protein-only, listed in the dialog,
     * unlabelled and drawn above the sequence.
     */
    HELIX("helix", "Alpha Helix", new Color(255, 70, 255), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    STRAND("strand", "Beta Strand", new Color(230, 195, 0), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    TURN("turn", "Turn", new Color(35, 100, 255), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    COIL("coil", "Coil", new Color(204, 204, 204), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    POLYLINKER("polylinker", new Color(113, 0, 168), SequenceDocument.Alphabet.NUCLEOTIDE),
    TRANSMEMBRANE("transmembrane region", new Color(180, 0, 0), SequenceDocument.Alphabet.PROTEIN),
    COILED_COIL("coiled-coil region", new Color(180, 140, 255), SequenceDocument.Alphabet.PROTEIN),
    /**
     * The editing-history entries apply to any alphabet, are kept out of the dialog and have no
     * labels.
     */
    EDITING_HISTORY_DELETION("Editing History Deletion", "Deletion", new Color(255, 0, 0), true,  null, false, false, false),
    EDITING_HISTORY_INSERTION("Editing History Insertion", "Insertion", new Color(0, 255, 0), true,  null, false, false, false),
    EDITING_HISTORY_REPLACEMENT("Editing History Replacement", "Replacement", Color.ORANGE, true,  null, false, false, false),
    /**
     * In the (type, colour, boolean) form, the boolean sets dialog presence, not visibility. GAP
     * is named "Gap", stays visible, has no alphabet restriction and is left out of the dialog.
     */
    GAP("gap", new Color(238,238,238), false),
    ORIGIN_OF_REPLICATION("rep_origin", "Origin of replication", new Color(80, 179, 255), SequenceDocument.Alphabet.NUCLEOTIDE),
    ORIGIN_OF_REPLICATION2("origin of replication", new Color(80, 179, 255), false),
    /**
     * With only a nice name and a colour, the alphabet is null, so the dialog offers the type for
     * any alphabet.
     */
    SIGNAL_PEPTIDE("sig_peptide", "Signal Peptide", new Color(255, 115, 255)),
    SIGNAL_PEPTIDE2("signal peptide", new Color(255, 115, 255), false),
    MISC_SIGNAL("misc_signal", new Color(255, 115, 150), SequenceDocument.Alphabet.PROTEIN),
    MOTIF("motif", new Color(150, 0, 140), SequenceDocument.Alphabet.NUCLEOTIDE),
    MOTIF_BIO("motif of biological interest", new Color(150, 0, 140), false),
    POLYA_SIGNAL("polyA_signal", new Color(0, 204, 204), SequenceDocument.Alphabet.NUCLEOTIDE),
    POLYA_SITE("polyA_site", new Color(0, 255, 255), SequenceDocument.Alphabet.NUCLEOTIDE),
    INTRON("intron", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),
    UTR_5("5'UTR", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),
    UTR_3("3'UTR", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),
    REGION("region", new Color(170, 170, 170), SequenceDocument.Alphabet.PROTEIN),
    REGION3("region of interest", new Color(170, 170, 170), false),
    MISC_FEATURE("misc_feature", "Misc Feature", new Color(170, 170, 170), SequenceDocument.Alphabet.NUCLEOTIDE),
    LTR("LTR", new Color(220, 255, 255), SequenceDocument.Alphabet.NUCLEOTIDE),
    REPEAT_REGION("repeat_region", "Repeat Region", new Color(220, 255, 255)),
    REPEAT("repeat", "Repeat", new Color(220, 255, 255), false),
    REPEAT_UNIT("repeat_unit", new Color(175, 211, 255), false),
    PRIMARY_TRANSCRIPT("prim_transcript", "Primary transcript", new Color(190, 50, 50), false),
    MRNA("mRNA", new Color(190, 50, 50), SequenceDocument.Alphabet.NUCLEOTIDE),
    TMRNA("tmRNA", new Color(190, 50, 50), SequenceDocument.Alphabet.NUCLEOTIDE),
    TRNA("tRNA", new Color(255, 0, 160), SequenceDocument.Alphabet.NUCLEOTIDE),
    RRNA("rRNA", Color.RED, SequenceDocument.Alphabet.NUCLEOTIDE),
    NCRNA("ncRNA", new Color(190, 100, 100), SequenceDocument.Alphabet.NUCLEOTIDE),
    PRECURSOR_RNA("precursor_RNA", new Color(255, 70, 0), false),
    MISC_RNA("misc_RNA", new Color(255, 0, 100), SequenceDocument.Alphabet.NUCLEOTIDE),
    CHAIN("chain", Color.GREEN, SequenceDocument.Alphabet.PROTEIN),
    PROTEIN_TYPE("Protein", Color.GREEN, false),
    PEPTIDE("peptide", Color.GREEN, false),
    MATURE_PEPTIDE("mat_peptide", "Mature Peptide", new Color(0, 90, 40)),
    PROPROTEIN("proprotein", new Color(185, 230, 200), false),
    PROPEPTIDE("propeptide", new Color(185, 230, 200), false),
    DISULFIDE("disulfide bond", "Disulfide Bond", Color.YELLOW, true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    BOND("Bond", Color.YELLOW, SequenceDocument.Alphabet.PROTEIN),
    PROTEIN_BIND("protein_bind", new Color(180, 100, 0), false),
    DNA_BIND("dna binding region", new Color(180, 100, 0), SequenceDocument.Alphabet.PROTEIN),
    CALCIUM_BIND("calcium-binding region", new Color(120, 50, 0), false),
    METAL_ION_BIND("metal ion binding site", new Color(120, 50, 0), false),
    LIPID_BIND("covalent binding of a lipid moiety", new Color(120, 50, 0), false),
    BINDING_SITE("binding site", new Color(180, 100, 0), SequenceDocument.Alphabet.PROTEIN),
    SEQUENCE_VARIANT("sequence variant", new Color(255, 200, 0), false),
    VARIATION("variation", new Color(255, 180, 0), false),
    POLYMORPHISM("Polymorphism", new Color(255, 180, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    TYPE_OPTIMIZED_CODON("Optimized Codon", "Optimized Codon", new Color(255, 50, 50), true, SequenceDocument.Alphabet.NUCLEOTIDE, false, true, false),
    /**
     * The two-argument form keeps the type as its nice name unchanged, so this entry stays
     * "misc_difference" without the capital that createNiceAnnotationName would add.
     */
    MISC_DIFFERENCE("misc_difference", new Color(255, 180, 0)),
    UNSURE("unsure", new Color(255, 180, 0), true),
    SOURCE_CONFLICT("source conflict", new Color(255, 100, 0), false),
    CONFLICT("conflict", new Color(255, 100, 0), false),
    MODIFIED_BASE("modified_base", new Color(255, 100, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    POSTRANSLATIONAL_MODIFICATION("posttranslational modification of a residue", Color.RED,  false),
    SITE("site", new Color(0, 0, 140), SequenceDocument.Alphabet.PROTEIN),
    GLYCOSILATION("glycosylation site", new Color(130, 0, 255), SequenceDocument.Alphabet.PROTEIN),
    SITE_OF_INTEREST("site of interest", new Color(0, 0, 140), false),
    ACTIVE_SITE("active site", Color.BLUE, SequenceDocument.Alphabet.PROTEIN),
    DOMAIN("domain", new Color(255, 100, 100), SequenceDocument.Alphabet.PROTEIN),
    TOPOLOGICAL_DOMAIN("topological domain", new Color(255, 204, 204), SequenceDocument.Alphabet.PROTEIN),
    VECTOR_WEAK("vector_weak", Color.decode("#00FF31"), false),
    VECTOR_MODERATE("vector_moderate", Color.MAGENTA, false),
    VECTOR_STRONG("vector_strong", Color.RED, false),
    VECTOR_SEGMENT_OF_SUSPECT_ORIGIN("vector_suspect", Color.YELLOW, false),
    CONCATENATED_SEQUENCE("Concatenated sequence", new Color(200, 200, 255), false),
    OVERHANG("overhang", new Color(149, 226, 255), true),
    /**
     * The type is the string of Site.AttB followed by the digit, plus "r" for the r forms. Each
     * att entry through ATTR2 passes false, so none of them is listed in the dialog.
     */
    ATTB1(Site.AttB.toString() + 1, new Color(0, 0, 128), false),
    ATTB2(Site.AttB.toString() + 2, new Color(0, 0, 192), false),
    ATTB3(Site.AttB.toString() + 3, new Color(0, 0, 144), false),
    ATTB3R(Site.AttB.toString() + 3 + "r", new Color(0, 0, 144), false),
    ATTB4(Site.AttB.toString() + 4, new Color(0, 0, 160), false),
    ATTB4R(Site.AttB.toString() + 4 + "r", new Color(0, 0, 160), false),
    ATTB5(Site.AttB.toString() + 5, new Color(0, 0, 176), false),
    ATTB5R(Site.AttB.toString() + 5 + "r", new Color(0, 0, 176), false),
    ATTP1(Site.AttP.toString() + 1, new Color(128, 128, 128), false),
    ATTP2(Site.AttP.toString() + 2, new Color(128, 128, 224), false),
    ATTP3(Site.AttP.toString() + 3, new Color(128, 128, 144), false),
    ATTP3R(Site.AttP.toString() + 3 + "r", new Color(128, 128, 144), false),
    ATTP4(Site.AttP.toString() + 4, new Color(128, 128, 160), false),
    ATTP4R(Site.AttP.toString() + 4 + "r", new Color(128, 128, 160), false),
    ATTP5(Site.AttP.toString() + 5, new Color(128, 128, 176), false),
    ATTP5R(Site.AttP.toString() + 5 + "r", new Color(128, 128, 176), false),
    ATTL1(Site.AttL.toString() + 1, new Color(0, 128, 0), false),
    ATTL2(Site.AttL.toString() + 2, new Color(0, 192, 0), false),
    ATTR1(Site.AttR.toString() + 1, new Color(128, 192, 128), false),
    ATTR2(Site.AttR.toString() + 2, new Color(128, 255, 128), false),
    STATISTICS("Statistics", new Color(60, 179, 113), false),
    EXPRESSION_LEVEL("Expression Level", new Color(0, 0, 255), false),
    EXPRESSION_DIFFERENCE("Expression Difference", new Color(180, 0, 0), false),
    /**
     * Nucleotide-only, kept out of the dialog, unlabelled and not drawn above the sequence.
     */
    CRISPR("CRISPR", "CRISPR", new Color(0, 184, 250), true, SequenceDocument.Alphabet.NUCLEOTIDE, false, false, false);

    /**
     * The string that forTypeString matches, ignoring case.
     */
    final String type;
    public final Color color;
    final boolean defaultVisible;
    final String niceName;
    final boolean shownInAnnotationDialog;
    /**
     * Null means showInEditingDialog accepts any alphabet.
     */
    final SequenceDocument.Alphabet alphabet;
    public final boolean showLabels;
    public final boolean showAboveSequence;

    AnnotationTypeDefault(String type, Color color) {
        // Uses the type as the nice name directly, without passing it through
        // createNiceAnnotationName.
        this(type, type, color);
    }

    AnnotationTypeDefault(String type, String niceName, Color color) {
        this(type, niceName, color, null);
    }

    AnnotationTypeDefault(String type, String niceName, Color color, SequenceDocument.Alphabet alphabet) {
        // Sets default visibility, dialog listing and labels to true and showAboveSequence to
        // false.
        this(type, niceName, color, true, alphabet, true, true, false);
    }
    
    AnnotationTypeDefault(String type, String niceName, Color color, boolean defaultVisible, SequenceDocument.Alphabet alphabet, boolean shownInAnnotationDialog, boolean showLabels, boolean showAboveSequence) {
        this.type = type;
        this.color = color;
        this.defaultVisible = defaultVisible;
        this.niceName = niceName;
        this.shownInAnnotationDialog = shownInAnnotationDialog;
        this.alphabet = alphabet;
        this.showLabels = showLabels;
        this.showAboveSequence = showAboveSequence;
    }
    
    AnnotationTypeDefault(String type, Color color, SequenceDocument.Alphabet alphabet) {
        this(type, createNiceAnnotationName(type), color, alphabet);
    }

    AnnotationTypeDefault(String type, Color color, boolean shownInDialog) {
        this(type, createNiceAnnotationName(type), color, shownInDialog);
    }

    AnnotationTypeDefault(String type, String niceName, Color color, boolean shownInDialog) {
        this(type, niceName, color, true, null, shownInDialog, true, false);
    }

    public static String createNiceAnnotationName(String upperCamelCase) {
        // Capitalises the first character only when the string is longer than two characters and
        // neither its second nor its third character is upper case. So "gene" becomes "Gene",
        // while "CDS", "tRNA", "ncRNA", "5'UTR" and any string of two characters or fewer come
        // back unchanged.
        if(upperCamelCase.length() > 2 && !Character.isUpperCase(upperCamelCase.charAt(1)) && !Character.isUpperCase(upperCamelCase.charAt(2))) {
            return upperCamelCase.substring(0, 1).toUpperCase() + upperCamelCase.substring(1);
        }
        return upperCamelCase;
    }

    static AnnotationTypeDefault forTypeString(String type) {
        // Scans the constants in declaration order and returns the first whose type equals the
        // argument ignoring case, so "GENE" finds GENE; an unknown or null string gives null.
        for(AnnotationTypeDefault t : values()) {
            if(t.type.equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }

    public static String getNiceNameWithBracketType(String nice, String bracket) {
        // Returns the nice name alone when it differs from the bracket text only by case, so GENE
        // gives "Gene", while PRIMER_BIND gives "Primer Bind (primer_bind)".
        if(nice.equalsIgnoreCase(bracket)) {
            return nice;
        }
        return nice + " (" + bracket + ")";
    }

    public String getNiceNameWithBracketType() {
        return getNiceNameWithBracketType(niceName, type);
    }

    /**
     * Tells whether the annotation type should be available for editing in the annotation dialog
     * @return True if the annotation dialog should show, false if it should not
     */
    public boolean showInEditingDialog(SequenceDocument.Alphabet alphabet) {
        // All three conditions must hold: the library must not report the type as read-only, the
        // entry must be flagged for the dialog, and its alphabet must be null or equal to the
        // argument. HELIX with a nucleotide alphabet, for example, returns false.
        return !SequenceAnnotation.isReadOnlyAnnotationType(type) && shownInAnnotationDialog && (this.alphabet == null || this.alphabet == alphabet);
    }
}
