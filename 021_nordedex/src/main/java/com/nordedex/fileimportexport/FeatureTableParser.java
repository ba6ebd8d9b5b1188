/*
 * Turns a block of fixed-column protein feature-table text into a list of sequence annotations.
 * Each record opens with a line whose type-code column (characters 5 to 13) is filled, and the
 * lines under it with a blank type column add description text or an ID. The type code is checked
 * against a fixed code-to-description table. Start and end positions are cut from fixed columns
 * and become the intervals. A record whose positions are unknown is read but dropped, so the
 * result can hold fewer annotations than there are records.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, and the private constructor below keeps it from being created.
 */
class FeatureTableParser {

    private FeatureTableParser() {

    }

    /**
     * Parses a block of feature table lines.
     *
     * @param text The feature table lines
     * @return the parsed Annotations
     * @throws DocumentImportException if the format is invalid
     */
    static List<SequenceAnnotation> parseFeatures(String text) throws DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        try {
            // Rejects a reader that reports nothing ready to read before any line is parsed.
            if(!reader.ready()) {
                throw new DocumentImportException("Features in invalid format");
            }


            String line = reader.readLine();

            while(line != null) {
                //we are at the start of an annotation
                if(line.length() < 22) {
                    throw new DocumentImportException("Feature line in invalid format: " + line);
                }

                String featureType = line.substring(5, 13).trim();
                // An unknown code ends the whole parse, not just this record, so one bad line
                // rejects every feature in the block.
                String featureTypeDescription = featureTypeDescriptions.get(featureType);
                if(featureTypeDescription == null) {
                    throw new DocumentImportException("'" + featureType + "' is not a supported feature type code");
                }

                StringBuilder descriptionBuilder = new StringBuilder();

                // With no text past column 34, the table's description stands in as the annotation
                // name, so a bare "DOMAIN" line is named "domain".
                if(line.length() <= 34) {
                    descriptionBuilder.append(featureTypeDescription);
                } else {
                    descriptionBuilder.append(line.substring(34).trim());
                }

                List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
                try {
                    // The start comes from columns 14 to 20, and the end from column 21 to column
                    // 27 or the end of a shorter line; a line of exactly 22 characters gives a
                    // one-character end field.
                    Integer startPosition = parsePosition(line.substring(14, 20).trim());
                    Integer endPosition = parsePosition(line.substring(21, Math.min(27, line.length())).trim());
                    if(startPosition != null && endPosition != null) {
                        // A disulfide record joins two residues rather than spanning a range, so
                        // "DISULFID ... 28 ... 87" gives two one-residue intervals, 28-28 and
                        // 87-87, instead of one interval from 28 to 87.
                        if("DISULFID".equals(featureType)) {
                            intervals.add(new SequenceAnnotationInterval(startPosition, startPosition));
                            intervals.add(new SequenceAnnotationInterval(endPosition, endPosition));
                        } else {
                            intervals.add(new SequenceAnnotationInterval(startPosition, endPosition));
                        }
                    }
                } catch(NumberFormatException e) {
                    // Empty or non-numeric position text reaches here from parsePosition and is
                    // reported as an import error.
                    reader.close();
                    throw new DocumentImportException(e.getMessage(), e);
                }


                String id = null;

                // Reads continuation lines until a line with a filled type column appears or input
                // ends; that line stays in the line variable, so the outer loop handles it as the
                // next record.
                while(reader.ready()) {
                    line = reader.readLine();
                    if(line == null) {
                        break;
                    }
                    if(line.length() < 22) {
                        throw new DocumentImportException("Feature line in invalid format: " + line);
                    }
                    boolean isNewFeature = line.substring(5, 13).trim().length() != 0;
                    if(isNewFeature) {
                        break;
                    }

                    // A continuation line must have text past column 34, since that text is all
                    // that gets used.
                    if(line.length() <= 34) {
                        throw new DocumentImportException("Feature line in invalid format: " + line);
                    }
                    String remainder = line.substring(34).trim();
                    int equalsIndex = remainder.indexOf("=");
                    // Text without "=" is appended to the name with no separator added. Text with
                    // "=" sets the ID to everything after the first "=", and a later such line
                    // replaces an earlier one.
                    if(equalsIndex == -1) {
                        descriptionBuilder.append(remainder);
                    } else {
                        id = remainder.substring(equalsIndex+1);
                    }
                }
                // The intervals list is empty only when a position was "?", so records with
                // unknown bounds are skipped without error.
                if(!intervals.isEmpty()) {
                    //we've finished adding stuff to the feature - we create it now and add it to the result list
                    SequenceAnnotation annotation = new SequenceAnnotation(descriptionBuilder.toString(), featureTypeDescription);
                    annotation.addIntervals(intervals);
                    if(id != null) {
                        annotation.addQualifier("ID", id);
                    }
                    annotations.add(annotation);
                }
                //otherwise the annotation was ignored
            }


            reader.close();
        } catch(IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        return annotations;
    }

    /**
     * Returns null for "?", which marks an unknown position. A first character that is not a digit
     * is dropped before parsing, so "<1" and ">250" give 1 and 250. Empty input throws here, and
     * so does anything left that is not a number.
     */
    private static Integer parsePosition(String s) throws NumberFormatException {
        if(s.length() == 0) {
            throw new NumberFormatException("Empty string");
        }
        if(s.equals("?")) {
            return null;
        }
        if(!Character.isDigit(s.charAt(0))){
            s = s.substring(1);
        }
        return Integer.parseInt(s);
    }

    /**
     * Maps each supported type code to the name used as the annotation type. Two variant codes
     * share one description. The double-brace block builds an anonymous HashMap subclass, which is
     * then wrapped so it cannot be changed.
     */
    private static final Map<String, String> featureTypeDescriptions = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put("INIT_MET","initiator methionine");
            put("SIGNAL","signal peptide");
            put("PROPEP","propeptide");
            put("TRANSIT","transit peptide");
            put("CHAIN","chain");
            put("PEPTIDE","peptide");
            put("TOPO_DOM","topological domain");
            put("TRANSMEM","transmembrane region");
            put("DOMAIN","domain");
            put("REPEAT","repeat");
            put("CA_BIND","calcium-binding region");
            put("ZN_FING","zinc finger region");
            put("DNA_BIND","DNA-binding region");
            put("NP_BIND","nucleotide phosphate-binding region");
            put("REGION","region of interest");
            put("COILED","coiled-coil region");
            put("MOTIF","motif of biological interest");
            put("COMPBIAS","compositionally biased region");
            put("ACT_SITE","active site");
            put("METAL","metal ion binding site");
            put("BINDING","binding site");
            put("SITE","site of interest");
            put("NON_STD","non-standard amino acid");
            put("MOD_RES","posttranslational modification of a residue");
            put("LIPID","covalent binding of a lipid moiety");
            put("CARBOHYD","glycosylation site");
            put("DISULFID","disulfide bond");
            put("CROSSLNK","posttranslationally formed amino acid bonds");
            put("VAR_SEQ","sequence variant");
            put("VARIANT","sequence variant");
            put("MUTAGEN","site experimentally altered by mutagenesis");
            put("UNSURE","uncertainties");
            put("CONFLICT","source conflict");
            put("NON_CONS","non-consecutive");
            put("NON_TER","not the terminal residue");
            
            put("HELIX","helix");
            put("STRAND","strand");
            put("TURN","turn");

            put("SE_CYS","selenocysteine");
        }});
}
