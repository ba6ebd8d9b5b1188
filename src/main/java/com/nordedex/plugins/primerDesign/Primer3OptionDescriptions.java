/*
 * Maps option keys to user-facing description text. The map is filled once in the static
 * initializer and read through getDescription. Several keys share the same text.
 */
package com.nordedex.plugins.primerDesign;

import java.util.HashMap;
import java.util.Map;

final class Primer3OptionDescriptions {
    /**
     * The map is written only by the static block and is read-only after class loading.
     */
    private static Map<String, String> descriptions = new HashMap<String, String>();

    public static String getDescription(String key) {
        // Returns null for a key that was never added.
        return descriptions.get(key);
    }

    static {
        descriptions.put("INVERSE_PRIMERS",                     "Conduct inverse PCR so that primers point outward, no target is specified");
        // TARGET_FROM/TO, INCLUDED_REGION_FROM/TO and PRIMER_PRODUCT_SIZE_RANGE_FROM/TO are the
        // key names that formatRegionOption builds by adding "_FROM" and "_TO". Each pair shares
        // one text.
        descriptions.put("TARGET_FROM",                         "Region of the sequence (bp from start) that the primer pair must surround");
        descriptions.put("TARGET_TO",                           "Region of the sequence (bp from start) that the primer pair must surround");
        descriptions.put("INCLUDED_REGION_FROM",                "Region of the sequence (bp from start) that primers are allowed to bind to");
        descriptions.put("INCLUDED_REGION_TO",                  "Region of the sequence (bp from start) that primers are allowed to bind to");
        descriptions.put("PRIMER_PRODUCT_SIZE_RANGE_FROM",      "Range of sizes (in bp) that the primer pair product can be");
        descriptions.put("PRIMER_PRODUCT_SIZE_RANGE_TO",        "Range of sizes (in bp) that the primer pair product can be");
        // The text is wrapped in html tags with br breaks, which Swing components render as
        // several lines.
        descriptions.put("PRIMER_PRODUCT_OPT_SIZE",             "<html>Preferred size of the primer pair product.<br>Setting this can cause a significant increase in<br>the time taken to complete primer design</html>");
        descriptions.put("PRIMER_NUM_RETURN",                   "Number of candidate primer pairs to design");
        // The PRIMER_WT_ keys describe penalty weights for a single primer, where GT and LT cover
        // values above and below optimal.
        descriptions.put("PRIMER_WT_TM_GT",                     "Penalty weight to use if melting point is greater than optimal");
        descriptions.put("PRIMER_WT_TM_LT",                     "Penalty weight to use if melting point is less than optimal");
        descriptions.put("PRIMER_WT_GC_PERCENT_GT",             "Penalty weight to use if GC content is greater than optimal");
        descriptions.put("PRIMER_WT_GC_PERCENT_LT",             "Penalty weight to use if GC content point is less than optimal");
        descriptions.put("PRIMER_WT_SIZE_GT",                   "Penalty weight to use if size of primer is greater than optimal");
        descriptions.put("PRIMER_WT_SIZE_LT",                   "Penalty weight to use if Size of primer is less than optimal");
        descriptions.put("PRIMER_WT_COMPL_ANY",                 "Penalty weight for non optimal hairpin score");
        descriptions.put("PRIMER_WT_COMPL_END",                 "Penalty weight for non optimal Primer-Dimer score");
        descriptions.put("PRIMER_WT_END_STABILITY",             "Penalty for non optimal 3' stability");
        // The PRIMER_PAIR_WT_ keys describe penalty weights for the primer pair and its product.
        descriptions.put("PRIMER_PAIR_WT_COMPL_ANY",            "Penalty weight for non optimal hairpin score");
        descriptions.put("PRIMER_PAIR_WT_COMPL_END",            "Penalty weight for non optimal Primer-Dimer score");
        descriptions.put("PRIMER_PAIR_WT_DIFF_TM",              "Penalty for non optimal melting point difference between forward and reverse");
        descriptions.put("PRIMER_PAIR_WT_IO_PENALTY",           "Weight of the DNA Probe penalty in determining overall pair penalty");
        descriptions.put("PRIMER_PAIR_WT_PR_PENALTY",           "Weight of the Primer penalty in determining overall pair penalty");
        descriptions.put("PRIMER_PAIR_WT_PRODUCT_SIZE_GT",      "Penalty weight to use if size of product greater than optimal");
        descriptions.put("PRIMER_PAIR_WT_PRODUCT_SIZE_LT",      "Penalty weight to use if size of product less than optimal");
        descriptions.put("PRIMER_PAIR_WT_PRODUCT_TM_GT",        "Penalty weight to use if melting point of product greater than optimal");
        descriptions.put("PRIMER_PAIR_WT_PRODUCT_TM_LT",        "Penalty weight to use if melting point of product less than optimal");
        // The PRIMER_IO_ keys get texts about the probe's melting point, GC content, size and
        // hairpin score.
        descriptions.put("PRIMER_IO_WT_TM_GT",                  "Penalty weight to use if melting point is greater than optimal");
        descriptions.put("PRIMER_IO_WT_TM_LT",                  "Penalty weight to use if melting point is less than optimal");
        descriptions.put("PRIMER_IO_WT_GC_PERCENT_GT",          "Penalty weight to use if GC content is greater than optimal");
        descriptions.put("PRIMER_IO_WT_GC_PERCENT_LT",          "Penalty weight to use if GC content is less than optimal");
        descriptions.put("PRIMER_IO_WT_SIZE_GT",                "Penalty weight to use if size of probe is greater than optimal");
        descriptions.put("PRIMER_IO_WT_SIZE_LT",                "Penalty weight to use if size of probe is less than optimal");
        descriptions.put("PRIMER_IO_WT_COMPL_ANY",              "Penalty for non optimal hairpin score");
        // The degeneracy value key and its enable key share one text.
        descriptions.put("MAXIMUM_DEGENERACY",                  "Allow ambiguities in primers. Degeneracy = Number of possible primers represented by the ambiguous primer sequence");
        descriptions.put("MAXIMUM_DEGENERACY_ENABLE",           "Allow ambiguities in primers. Degeneracy = Number of possible primers represented by the ambiguous primer sequence");
        // The non-matching-sequences value key and its enable key have separate texts.
        descriptions.put("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES",            "Maximum number of bases in primers that don't match the target");
        descriptions.put("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE",     "Allow primers to contain bases that don't match the target.");
    }
}
