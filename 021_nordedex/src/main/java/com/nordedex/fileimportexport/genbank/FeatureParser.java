/*
 * Turns one GenBank XML feature element into a SequenceAnnotation, looking up its child elements
 * by name with a configurable prefix. The feature key becomes the name and type. The location text
 * goes through a LocationParser that every call shares, and its intervals and any qualifiers it
 * derives are attached. The feature's own qualifier list is then parsed, and its name and type may
 * replace those of the feature. Variation features are rebuilt as polymorphism annotations.
 * Location problems held by the LocationParser can be reported afterwards through showProblems or
 * getProblemMessage.
 */
package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class FeatureParser {

    /**
     * One instance serves every parsed feature; parseFeature calls parse and then reads its
     * getters, so they must describe the location just parsed.
     */
    final LocationParser locationParser;
    /**
     * Put in front of every child element name looked up, such as "Feature_key" and
     * "Feature_quals".
     */
    private final String prefix;

    public FeatureParser(int length, String prefix, String accession) {
        this.prefix = prefix;
        this.locationParser = new LocationParser(accession, length);
    }

    /** Parse a feature. */
    @SuppressWarnings({"unchecked"})
    public SequenceAnnotation parseFeature(Element featureElement) throws DocumentImportException {
        String type = featureElement.getChildText(prefix + "Feature_key");
        // Callers must expect null for a feature with no key.
        if (type == null || type.length() == 0)
            return null; // ignore totally invalid ones
        // The display name swaps underscores for spaces, so "misc_feature" gets the name "misc
        // feature" while the type keeps the raw key.
        SequenceAnnotation feature = new SequenceAnnotation(type.replaceAll("_", " "), type);
        String location = featureElement.getChildText(prefix + "Feature_location");
        locationParser.parse(location);
        feature.addIntervals(locationParser.getIntervals());
        feature.addQualifiers(locationParser.getQualifiers());
        SequenceAnnotationQualifier original = locationParser.getOriginalQualifier();
        if(original != null) {
            feature.addQualifier(original);
        }

        Element featureQualifiersElement = featureElement.getChild(prefix + "Feature_quals");
        FeatureQualifiers featureQualifiers = new FeatureQualifiers(featureQualifiersElement, prefix, type);
        feature.addQualifiers(featureQualifiers.getQualifiers());

        // The name still equals the key with spaces here, so this matches the key "variation";
        // those features skip the name and type overrides from the qualifiers.
        if("variation".equals(feature.getName())) {
            feature = toPolymorphism(feature);
        } else {
            if (featureQualifiers.getName() != null) {
                feature.setName(featureQualifiers.getName());
            }
            if (featureQualifiers.getType() != null) {
                feature.setType(featureQualifiers.getType());
            }
        }

        return feature;
    }

    /**
     * Names the result from the upper-cased "replace" values joined by "/", writing an empty value
     * as "-": replace values "a" and "" give "A/-". The type becomes "Polymorphism", the intervals
     * keep their bounds but have no direction, and every other qualifier is copied.
     */
    private static SequenceAnnotation toPolymorphism(SequenceAnnotation a) {
        List<String> replaces = new ArrayList<String>();
        List<SequenceAnnotationQualifier> notReplace = new ArrayList<SequenceAnnotationQualifier>();
        for(SequenceAnnotationQualifier q : a.getQualifiers()) {
            if(q.getName().equals("replace")) {
                String value = q.getValue().toUpperCase();
                if("".equals(value)) {
                    value = "-";
                }
                replaces.add(value);
            } else {
                notReplace.add(q);
            }
        }
        String name = StringUtilities.join("/", replaces);
        SequenceAnnotation p = new SequenceAnnotation(name, "Polymorphism");
        for(SequenceAnnotationInterval i : a.getIntervals()) {
            p.addInterval(new SequenceAnnotationInterval(i.getMinimumIndex(), i.getMaximumIndex(), SequenceAnnotationInterval.Direction.none));
        }
        p.addQualifiers(notReplace);
        return p;
    }

    /**
     * The dialog appears only when the location parser holds problems and the code is running
     * neither under test nor from a script.
     */
    public void showProblems() {
        if(locationParser.getProblems().size() != 0) {
            String problem = getProblemMessage();
            if (!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromScript() && problem != null)
                Dialogs.showMessageDialog(problem);
        }
    }

    /**
     * Grammar follows the count: one problem ends with "This interval will be ignored.", two or
     * more with "These intervals will be ignored."
     */
    public String getProblemMessage() {
        List<String> problems = locationParser.getProblems();
        int number = problems.size();
        return "The following problems were found:\n" + StringUtilities.join("\n", problems) + ".\nTh" +
                (number == 1 ? "is" : "ese") + " interval"+ (number == 1 ? "" : "s") + " will be ignored.";
    }
}
