/*
 * Turns VCF meta-information header lines (##INFO, ##FILTER, ##FORMAT, ##ALT) into MetaInfo
 * records and each record into an annotation qualifier. parse reads the ID and Description from a
 * header line, then picks a display label: from the built-in KNOWN_INFO table, from a preset
 * EXTRA_FORMATS entry, or from the description itself when it is short. equals and hashCode use
 * only type and name, so a record parsed from a file finds its KNOWN_INFO entry whatever its
 * description text. toQualifier combines label, name and description into the qualifier's name and
 * value.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.ae;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One header definition: its section type, its ID, an optional display label and its description.
 */
class MetaInfo {

    final Type type;

    final String name;

    /**
     * Null when built with the three-argument constructor; toQualifier then falls back to name.
     */
    final String label;

    final String description;

    /**
     * Returns null when useDescriptionOnly is set and the description just repeats the ID, so the
     * caller gets no qualifier for it.
     */
    public SequenceAnnotationQualifier toQualifier(boolean useDescriptionOnly) {
        if (useDescriptionOnly && name.equals(description)) {
            return null;
        }
        // Qualifier name is the label with the ID in brackets, e.g. label "Allele count" and name
        // "AC" give "Allele count (AC)"; if label and name match ignoring case, only the label is
        // used, and with no label only the name.
        String name = this.label == null ? this.name : (this.label + (this.name.equalsIgnoreCase(this.label) ? "" : " (" + this.name + ")"));
        // The value is blanked when the description equals the label, as happens for short
        // descriptions that parse also used as the label.
        return new SequenceAnnotationQualifier(name, description.equalsIgnoreCase(label) ? "" : description);
    }

    enum Type {
        INFO, FILTER, FORMAT, ALT
    }

    /**
     * Leaves label null.
     */
    MetaInfo(Type type, String name, String description) {
        this(type, name, null, description);
    }

    MetaInfo(Type type, String name, String label, String description) {
        this.type = type;
        this.name = name;
        this.label = label;
        this.description = description;
    }

    /**
     * Prefix test only: "##INFO=<...>" and "##FORMAT=<...>" pass, "##fileformat=VCFv4.1" does not.
     */
    static boolean isMetaLine(String line) {
        for (Type type : Type.values()) {
            if (line.startsWith("##" + type.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for lines without "##" or without both an ID and a description.
     */
    static MetaInfo parse(String metaLine) throws DocumentImportException {
        if (!metaLine.startsWith("##")) {
            return null;
        }
        int equalsIndex = metaLine.indexOf("=");
        // The text between "##" and the first '=' must be an exact Type constant name.
        MetaInfo.Type type = Type.valueOf(metaLine.substring(2, equalsIndex));
        if (type == null) {
            return null;
        }
        // Everything after the first '=', e.g. "<ID=DP,Number=1,Description=\"...\">".
        String line = metaLine.substring(equalsIndex + 1, metaLine.length());
        String id = null;
        String description = null;

        // Angle-bracket form: key=value entries inside "<...>", of which only ID and Description
        // are kept.
        if (line.length() > 1 && line.charAt(0) == '<' && line.charAt(line.length() - 1) == '>') {

            String metaInfo = line.substring(1, line.length() - 1);
            List<String> list = ae.a(Pattern.compile(","), metaInfo);
            for (String entry : list) {
                // Key of the entry; getKeyValue gives null when the entry does not have exactly
                // one '='.
                String key = getLeftValue(entry);

                // ID=<ID>,Description=<Description>
                if (key.equals("ID")) {
                    id = getRightValue(entry);
                } else if (key.equals("Description")) {
                    description = getRightValue(entry);
                }
            }
        } else {
            // ID,Description
            List<String> list = ae.a(Pattern.compile(","), line);
            // Plain form: the first item is the ID and the last is the description, so a single
            // item serves as both.
            id = list.get(0);
            description = list.get(list.size() - 1);
        }
        if (id == null || description == null) {
            return null;
        }

        // Strips surrounding double quotes, e.g. "\"Genotype\"" becomes "Genotype".
        if (description.startsWith("\"") && description.endsWith("\"")) {
            description = description.substring(1, description.length() - 1);
        }
        MetaInfo rawInfo = new MetaInfo(type, id, description);

        // The lookup matches on type and ID only, e.g. any ##INFO line with ID=DP gets the label
        // "Combined Depth" while keeping the file's own description.
        if (KNOWN_INFO.containsKey(rawInfo)) {
            return new MetaInfo(rawInfo.type, rawInfo.name, KNOWN_INFO.get(rawInfo), description);
        }

        // Unlike KNOWN_INFO, these entries need type, ID and description to match exactly, and the
        // shared preset instance is returned as is.
        for (MetaInfo extra : EXTRA_FORMATS) {
            if (extra.type == rawInfo.type && extra.name.equals(rawInfo.name) && extra.description.equals(rawInfo.description)) {
                return extra;
            }
        }
        // Short descriptions double as the display label
        if (description.length() < 20) {
            // E.g. "Genotype" (8 characters) becomes both label and description; toQualifier then
            // leaves the value empty.
            return new MetaInfo(rawInfo.type, rawInfo.name, description, description);
        }


        // Long, unknown descriptions keep a null label, so the qualifier is named by the ID alone.
        return rawInfo;
    }

    private static String getRightValue(String entry) throws DocumentImportException {
        return getKeyValue(entry, false);
    }

    private static String getLeftValue(String entry) throws DocumentImportException {
        return getKeyValue(entry, true);
    }

    /**
     * Yields null unless ae.a gives exactly two parts for the "=" pattern; left picks the key,
     * otherwise the value.
     */
    private static String getKeyValue(String entry, boolean left) throws DocumentImportException {
        List<String> list = ae.a(Pattern.compile("="), entry);
        if (list.size() != 2) {
            return null;
        }
        return list.get(left ? 0 : 1);
    }

    /**
     * Label and description are left out on purpose so lookups key only on type and ID; hashCode
     * uses the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaInfo metaInfo = (MetaInfo) o;

        if (name != null ? !name.equals(metaInfo.name) : metaInfo.name != null) return false;
        if (type != metaInfo.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * Maps a type and ID to its display label; the descriptions stored in the keys play no part in
     * matching.
     */
    private static Map<MetaInfo, String> KNOWN_INFO = new HashMap<MetaInfo, String>();
    /**
     * Preset records with labels already set, returned only on an exact description match.
     */
    private static List<MetaInfo> EXTRA_FORMATS = new ArrayList<MetaInfo>();

    static {
        // Keys are three-argument records, so their labels are null; the label is the map value.
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "AA", "ancestral allele"), "Ancestral allele");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "AC", "allele count in genotypes, for each ALT allele, in the same order as listed"), "Allele count");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "AF", "allele frequency for each ALT allele in the same order as listed: use this when estimated from primary data, not called genotypes"), "Allele frequency");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "AN", "total number of alleles in called genotypes"), "Number of alleles");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "BQ", "RMS base quality at this position"), "Base quality");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "CIGAR", "cigar string describing how to align an alternate allele to the reference allele"), "CIGAR");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "DB", "dbSNP membership"), "dbSNP membership");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "DP", "combined depth across samples, e.g. DP=154"), "Combined Depth");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "END", "end position of the variant described in this record (for use with symbolic alleles)"), "End position");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "H2", "membership in hapmap2"), "hapmap2 membership");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "H3", "membership in hapmap3"), "hapmap3 membership");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "MQ", "RMS mapping quality, e.g. MQ=52"), "Mapping quality");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "MQ0", "Number of MAPQ == 0 reads covering this record"), "MAPQ == 0 count");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "NS", "Number of samples with data"), "Number of samples");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "SB", "strand bias at this position"), "Strand bias");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "SOMATIC", "indicates that the record is a somatic mutation, for cancer genomics"), "Somatic mutation");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "VALIDATED", "validated by follow-up experiment"), "Validated");
        KNOWN_INFO.put(new MetaInfo(Type.INFO, "1000g", "membership in 1000 Genomes"), "1000 genome membership");

        // FORMAT DP and INFO DP are separate keys because type is part of equality.
        KNOWN_INFO.put(new MetaInfo(Type.FORMAT, "GT", "genotype, encoded as allele values separated by either of / or |"), "Genotype");
        KNOWN_INFO.put(new MetaInfo(Type.FORMAT, "DP", "read depth at this position for this sample"), "Sample Depth");
        KNOWN_INFO.put(new MetaInfo(Type.FORMAT, "FT", "sample genotype filter indicating if this genotype was \"called\""), "Filter");
        KNOWN_INFO.put(new MetaInfo(Type.FORMAT, "GL", "genotype likelihoods comprised of comma separated floating point log10-scaled likelihoods for all possible genotypes given the set of alleles defined in the REF and ALT fields"), "Genotype Likelihood");
        KNOWN_INFO.put(new MetaInfo(Type.FORMAT, "GQ", "conditional genotype quality, encoded as a phred quality"), "Genotype Quality");
        KNOWN_INFO.put(new MetaInfo(Type.FORMAT, "HQ", "haplotype qualities, two comma separated phred qualities"), "Haplotype Qualities");

        // Four-argument constructor: the label is fixed here and parse hands these instances out
        // unchanged.
        EXTRA_FORMATS.add(new MetaInfo(Type.FORMAT, "RO", "Reference Count", "Reference allele observation count"));
        EXTRA_FORMATS.add(new MetaInfo(Type.FORMAT, "AO", "Alternate Count", "Alternate allele observation count"));
        EXTRA_FORMATS.add(new MetaInfo(Type.FORMAT, "QR", "Reference Quality Sum", "Sum of quality of the reference observations"));
        EXTRA_FORMATS.add(new MetaInfo(Type.FORMAT, "QA", "Alternate Quality Sum", "Sum of quality of the alternate observations"));
    }
}
