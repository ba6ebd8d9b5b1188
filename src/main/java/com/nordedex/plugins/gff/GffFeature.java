/*
 * Models one GFF feature line and converts it in both directions. On import, splitColumns and
 * parseLine turn a text line into a feature, and toAnnotation turns that feature into a
 * SequenceAnnotation with qualifiers. On export, fromAnnotations makes one feature per annotation
 * interval, and toString writes it back as a tab-separated line. A '.' column is held as score 0,
 * frame -1 or end Integer.MAX_VALUE, and formatValue and toAnnotation treat those values as
 * absent.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Verifier;

public class GffFeature {
    private String sequenceName;
    private String name;
    private String source;
    private String type;
    private int start;
    private int end;
    private double score;
    private Strand strand;
    private int frame;

    /**
     * Attribute key/value pairs from column nine; the features built from one annotation share a
     * single map instance.
     */
    Map<String, String> attributes;

    /**
     * Strand column; toString yields the symbol written to the file.
     */
    enum Strand{
        PLUS("+"),
        MINUS("-"),
        NONE(".");
        private String string;

        Strand(String s){
            string = s;
        }

        public String toString() {
            return string;
        }
    }

    public static GffFeature parseLine(String line) throws DocumentImportException {
        Map<String, String> attrs = new HashMap<String, String>();

        // Text from the first '#' onward is dropped as a comment before the columns are split.
        if(line.indexOf("#") >= 0){
            line = line.substring(0, line.indexOf("#"));
        }
        String[] elements = splitColumns(line);
        // Columns up to frame are required; the ninth, attributes, is optional.
        if(elements.length < 8)
            throw new DocumentImportException("The line "+line+" is not a valid GFF feature line.  It contains fewer than 8 tab-delimited elements.");

        int start;
        int end;  
        try{
            // A '.' start becomes 0, and a '.' end becomes Integer.MAX_VALUE, which toAnnotation
            // later replaces with the sequence length. The pair is then ordered, so "200" and
            // "100" give start 100 and end 200.
            int s = 0;
            if(!elements[3].equals(".")){
                s = Integer.parseInt(elements[3]);
            }
            int e = Integer.MAX_VALUE;
            if(!elements[4].equals(".")){
                e = Integer.parseInt(elements[4]);
            }
            start = Math.min(s,e);
            end = Math.max(s,e);
        }catch(NumberFormatException e){
            throw new DocumentImportException("Error parsing feature range \""+elements[3]+"\", \""+elements[4]+"\".  Expected: A number.  Found: A free man.");
        }

        // A '.' means no score and is stored as 0, the same value that formatValue writes back as
        // '.'.
        double score = 0d;
        String scoreString = elements[5].trim();
        try{
            if(scoreString.equals(".")){
                score = 0d;
            } else{
                score = Double.parseDouble(elements[5]);
            }
        }catch(NumberFormatException e){
            throw new DocumentImportException("Error parsing score: \""+scoreString+"\".  Expected: A number.  Found: A free man.");
        }

        String strandString = elements[6].trim();
        Strand strand;
        if("+".equals(strandString)){
            strand = Strand.PLUS;
        }else if("-".equals(strandString)){
            strand = Strand.MINUS;
        }else if(".".equals(strandString)){
            strand = Strand.NONE;
        } else{
            throw new DocumentImportException("Error parsing the strand.  Found \""+elements[6]+"\".  Expected '+', '-', or '.'.");
        }

        // A '.' frame is kept as -1; other values are taken as given without a range check.
        String frameString = elements[7].trim();
        int frame;
        try{
            if(".".equals(frameString)){
                frame = -1;
            }else{
                frame = Integer.parseInt(frameString);
            }
        }catch(NumberFormatException e){
            throw new DocumentImportException("Error parsing \""+frameString+"\".  Expected: A number.");
        }

        String name = null;

        // Each ';'-separated pair is split at its first space, or at its first '=' when it has no
        // space; pairs with neither are skipped. Surrounding quotes are removed when the value is
        // longer than two characters, so Name "gene1" gives key Name and value gene1. A key equal
        // to "name" in any case also becomes the feature name while staying in the map.
        if(elements.length >= 9){
            String[] attrPairs = elements[8].split(";");
            for(String pairString : attrPairs){
                pairString = pairString.trim();
                int delimIndex = -1;
                if(pairString.indexOf(" ") > 0){
                    delimIndex = pairString.indexOf(" ");
                }else if(pairString.indexOf("=") > 0){
                    delimIndex = pairString.indexOf("=");
                }

                if(delimIndex > 0){
                    String key = pairString.substring(0, delimIndex);
                    String value = pairString.substring(delimIndex+1);
                    if(value.length() > 2 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"'){
                        value = value.substring(1, value.length()-1);
                    }
                    attrs.put(key, value);
                    if("name".equals(key.toLowerCase())){
                        name = value;
                    }
                }
            }
        }

        // JDOM's Verifier returns a non-null message when text holds characters not allowed in
        // XML, so a sequence name like that is rejected here at parse time.
        String badName = Verifier.checkCharacterData(elements[0]);
        if(badName != null){
            throw new DocumentImportException("The sequence name \""+elements[0]+"\" contains invalid characters");
        }

        return new GffFeature(elements[0], name, elements[1], elements[2], start, end, score, strand, frame, attrs);
    }

    /**
     * Tabs take priority: a line with any tab is split on each tab, keeping empty columns between
     * tabs. Otherwise runs of two or more whitespace characters separate columns, so "chr1  src
     * gene" gives three columns while single spaces stay inside a column.
     */
    static String[] splitColumns(String line) {
        String[] elements;
        if(line.indexOf("\t") >= 0){
            elements = line.split("\\t");
        } else{
            elements = line.split("\\s{2,}");
        }
        return elements;
    }

    private GffFeature(String sequenceName, String name, String source, String type, int start, int end, double score, Strand strand, int frame, Map<String, String> attributes){
        this.sequenceName = sequenceName;
        this.name = name;
        this.source = source;
        this.type = type;
        this.start = start;
        this.end = end;
        this.score = score;
        this.strand = strand;
        this.frame = frame;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public String getSequenceName(){
        return sequenceName;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public double getScore() {
        return score;
    }

    public Strand getStrand() {
        return strand;
    }

    public int getFrame() {
        return frame;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Writes the eight fixed columns tab-separated, with score 0 and frame -1 printed as '.'
     * through formatValue while start and end are printed as stored. Column nine starts with the
     * sanitized name as "Name x" when there is one, then every attribute as "key value", joined by
     * " ; " in the map's iteration order.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(sequenceName+"\t");
        sb.append(source+"\t");
        sb.append(type+"\t");
        sb.append(start+"\t");
        sb.append(end+"\t");
        sb.append(formatValue(score)+"\t");
        sb.append(strand+"\t");
        sb.append(formatValue(frame)+"\t");
        if(getName() != null){
	        sb.append("Name "+sanitizeName(getName()));
            if(attributes.size() > 0){
                sb.append(" ; ");
            }
        }
        for(Iterator<Map.Entry<String,String>> iterator = attributes.entrySet().iterator();iterator.hasNext();){
            Map.Entry<String,String> entry = iterator.next();
            sb.append(entry.getKey()+" "+entry.getValue());
            if(iterator.hasNext()){
                sb.append(" ; ");
            }
        }
        return sb.toString();
    }

    /**
     * The score and frame arrive boxed as Double and Integer, so a score of 0.0 or a frame of -1
     * prints '.', while a frame of 2 prints "2".
     */
    private static String formatValue(Object value){
        if(value == null)
            return ".";
        if(value instanceof Double && ((Double)value) == 0.0)
            return ".";
        if(value instanceof Integer && ((Integer)value) == -1)
            return ".";
        return value.toString();
    }

    /**
     * Builds an annotation named after the Name attribute, or after the type when there is none,
     * with one interval and the feature's columns as qualifiers. Any type, source, attribute key
     * or value that is not valid XML character data raises IllegalArgumentException.
     */
    public static SequenceAnnotation toAnnotation(GffFeature gffFeature, Map<String, SequenceAnnotationInterval> intervalMap, int sequenceLength) throws IllegalArgumentException{
        String badString = Verifier.checkCharacterData(gffFeature.getType());
        if(badString != null){
            throw new IllegalArgumentException(badString);
        }
        SequenceAnnotation annotation = new SequenceAnnotation(gffFeature.getName() != null ? gffFeature.getName() : gffFeature.getType(), gffFeature.getType());

        SequenceAnnotationInterval.Direction direction;
        switch(gffFeature.getStrand()){
            case PLUS:
                direction = SequenceAnnotationInterval.Direction.leftToRight;
                break;
            case MINUS:
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
                break;
            default:
                direction = SequenceAnnotationInterval.Direction.none;
        }

        // If intervalMap holds an interval for this sequence name, coordinates are shifted
        // relative to it. An interval starting at 1001 gives min 1000, so a feature at 1010-1020
        // becomes 10-20.
        int min = 0;
        if(intervalMap.get(gffFeature.getSequenceName()) != null){
            min = intervalMap.get(gffFeature.getSequenceName()).getMinimumIndex()-1;
        }
        int maxIndex = gffFeature.getEnd();
        // An end read as '.' runs to the end of the sequence.
        if(maxIndex == Integer.MAX_VALUE){
            maxIndex = sequenceLength;
        }
        annotation.addInterval(gffFeature.getStart()-min, maxIndex-min, direction);
        String error = Verifier.checkCharacterData(gffFeature.getSource());
        if(error == null){
            annotation.setQualifier("Source", gffFeature.getSource());
        }else{
            throw new IllegalArgumentException(error);
        }
        // Score 0 and a negative frame are the '.' values from parseLine, so no qualifier is added
        // for them.
        if(gffFeature.getScore() != 0d){
            annotation.addQualifier("Score",gffFeature.getScore()+"");
        }
        if(gffFeature.getFrame() >= 0){
            annotation.addQualifier("Frame",gffFeature.getFrame()+"");
        }
        for(Map.Entry<String,String> entry : gffFeature.getAttributes().entrySet()){
            error = Verifier.checkCharacterData(entry.getKey());
            if(error != null)
                throw new IllegalArgumentException(error);
            error = Verifier.checkCharacterData(entry.getValue());
            if(error != null)
                throw new IllegalArgumentException(error);
            // A key that already has a non-empty qualifier value, such as Source set above, is
            // overwritten instead of being added a second time.
            if(annotation.getQualifierValue(entry.getKey()).length() > 0){
                annotation.setQualifier(entry.getKey(), entry.getValue());
            }else{
                annotation.addQualifier(entry.getKey(), entry.getValue());
            }
        }

        return annotation;
    }

    /**
     * Results for each annotation are appended in the list's order.
     */
    public static List<GffFeature> fromAnnotations(List<SequenceAnnotation> annotation, String sequenceName) {
        List<GffFeature> results = new ArrayList<GffFeature>();
        for (SequenceAnnotation documentAnnotation : annotation)
            results.addAll(fromAnnotation(sequenceName, documentAnnotation));
        return results;
    }

    /**
     * Produces one feature per interval, all sharing the annotation's name, source, type, score,
     * frame and attribute map.
     */
    private static List<GffFeature> fromAnnotation(String sequenceName, SequenceAnnotation sequenceAnnotation) {
        List<GffFeature> results = new ArrayList<GffFeature>();

        // Without a non-empty Source qualifier, the source column is "Geneious".
        String source = "Geneious";

        if (!sequenceAnnotation.getQualifierValue("Source").equals(""))
            source = sequenceAnnotation.getQualifierValue("Source");

        String type = sequenceAnnotation.getType();
        
        // Unparsable Score or Frame values fall back to 0 and -1, which toString writes as '.'.
        Double score = 0d;
        if (!sequenceAnnotation.getQualifierValue("Score").equals(""))
            try{
                score = Double.parseDouble(sequenceAnnotation.getQualifierValue("Score"));
            } catch (NumberFormatException e) {
                //Do nothing.  It was not parsable.
            }

        int frame = -1;
        String frameString = sequenceAnnotation.getQualifierValue("Frame");
        if (!frameString.equals(""))
            try{
                frame = Integer.parseInt(frameString);
            } catch (NumberFormatException e) {
                //Do nothing.  It was not parsable.
            }

        Map<String, String> attributes = new HashMap<String, String>();
        List<SequenceAnnotationQualifier> qualifiers = sequenceAnnotation.getQualifiers();
        // Score, Frame and Source already fill their own columns, so they are not repeated as
        // attributes. Other names are sanitized, and values containing spaces are quoted, quotes
        // that parseLine strips again on import.
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if (qualifier.getName().equals("Score") || qualifier.getName().equals("Frame") || qualifier.getName().equals("Source"))
                continue;

            String value = qualifier.getValue();
            String name = sanitizeName(qualifier.getName());

            if (value.indexOf(' ') >= 0) {
                value = "\"" + value + "\"";
            }

            //Semicolons are separators in the file format, so they are removed from values.
            value = value.replace(";", "");

            attributes.put(name, value);
        }

        for (SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
            // A between-base interval has no residue range and produces no feature.
            if (interval.isBetweenBases()) {
                continue;
            }
            Strand strand;
            switch (interval.getDirection()) {
                case leftToRight:
                    strand = Strand.PLUS;
                    break;
                case rightToLeft:
                    strand = Strand.MINUS;
                    break;
                default:
                    strand = Strand.NONE;
                    break;
            }
            results.add(new GffFeature(sequenceName, sequenceAnnotation.getName(), source, type, interval.getMinimumIndex(),
                                                  interval.getMaximumIndex(), score, strand, frame, attributes));
        }
        return results;
    }

    /**
     * A name that starts with a letter and contains only letters, digits and underscores is
     * returned as is. Otherwise spaces become underscores, other symbols are removed, and leading
     * digits and underscores are stripped: "12 my-seq" becomes "12_my-seq", then "12_myseq", then
     * "myseq". A name with no letters, such as "123", ends up empty.
     */
    public static String sanitizeName(String name) {
        if(name.matches("^[A-Za-z][A-Za-z0-9_]*")){
            return name;
        }
        name = name.replaceAll(" ", "_");
        name = name.replaceAll("[^A-Za-z0-9_]", "");
        while(name.matches("^[0-9_]\\S*")){
            name = name.substring(1);
        }
        return name;
    }
}
