/*
 * Turns one INSD or GB XML feature element into a SequenceAnnotation. The feature key becomes the
 * name and the type. The location text goes through the shared LocationParser for intervals and
 * location qualifiers, and QualifierParser supplies the remaining qualifiers and may rename or
 * retype the feature. Variation features are rebuilt as polymorphisms, and showProblems and
 * buildProblemMessage report the problems held by that same LocationParser.
 */
package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class FeatureParser {

    /**
     * One LocationParser serves every feature this instance parses, and its problem list is what
     * showProblems reports.
     */
    final LocationParser locations;
    private final String prefix;

    /**
     * @param prefix   Prefix of element names. Either INSD or GB
     */
    public FeatureParser(int length, String prefix, String content) {
        this.prefix = prefix;
        this.locations = new LocationParser(content, length);
    }

    public SequenceAnnotation parseFeature(Element featureElement) {
        String type = featureElement.getChildText(prefix + "Feature_key");
        // A missing or empty key yields null instead of an annotation.
        if (type == null || type.length() == 0) return null;
        // The name shows the key with underscores as spaces, e.g. "misc_feature" becomes "misc
        // feature", while the type keeps the raw key.
        SequenceAnnotation feature = new SequenceAnnotation(type.replaceAll("_", " "), type);
        String location = featureElement.getChildText(prefix + "Feature_location");
        if (location != null) {
            locations.parse(location);
            List<SequenceAnnotationInterval> intervals = locations.getIntervals();
            feature.addIntervals(intervals);
        }
        feature.addQualifiers(locations.getQualifiers());
        SequenceAnnotationQualifier qualifier = locations.getLocationQualifier();
        if (qualifier != null) {
            feature.addQualifier(qualifier);
        }
        Element qualifierElement = featureElement.getChild(prefix + "Feature_quals");
        QualifierParser qualifierParser = new QualifierParser(qualifierElement, prefix, type);
        feature.addQualifiers(qualifierParser.getQualifiers());

        // The qualifier-derived name and type are not applied to variations, because
        // toPolymorphism builds its own name from the replace values.
        if ("variation".equals(feature.getName())) {
            feature = toPolymorphism(feature);
        }
        else {
            if (qualifierParser.getName() != null) {
                feature.setName(qualifierParser.getName());
            }
            if (qualifierParser.getType() != null) {
                feature.setType(qualifierParser.getType());
            }
        }

        return feature;
    }

    /**
     * Builds a new annotation of type Polymorphism whose name joins the upper-cased replace values
     * with "/", with an empty value shown as "-"; e.g. replace values "a" and "" give "A/-".
     * Intervals keep their bounds but lose direction, and every other qualifier carries over.
     */
    private static SequenceAnnotation toPolymorphism(SequenceAnnotation feature) {
        List<SequenceAnnotationQualifier> remainingQualifiers = new ArrayList<SequenceAnnotationQualifier>();
        List<String> nucs = new ArrayList<>();
        for (SequenceAnnotationQualifier qualifier : feature.getQualifiers()) {
            if (qualifier.getName().equals("replace")) {
                String value = qualifier.getValue().toUpperCase();
                if ("".equals(value)) {
                    value = "-";
                }
                nucs.add(value);
            }
            else {
                remainingQualifiers.add(qualifier);
            }
        }
        String name = StringUtilities.join("/", nucs);
        SequenceAnnotation feature2 = new SequenceAnnotation(name, "Polymorphism");
        for (SequenceAnnotationInterval interval : feature.getIntervals()) {
            feature2.addInterval(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none));
        }
        feature2.addQualifiers(remainingQualifiers);
        return feature2;
    }


    /**
     * Does nothing when there are no problems, and the dialog is also suppressed while tests or
     * scripts run.
     */
    public void showProblems() {
        if(locations.getProblems().size() == 0) {
            return;
        }
        String message = buildProblemMessage();
        if(!TestGeneious.isRunningTest() && !CommonUtilities.isRunningFromScript() && message != null) {
            Dialogs.showMessageDialog(message);
        }
    }

    /**
     * Lists each problem on its own line and picks singular or plural wording: one problem ends
     * with "This interval will be ignored.", two end with "These intervals will be ignored."
     */
    public String buildProblemMessage() {
        List<String> problems = locations.getProblems();
        int count = problems.size();
        return "The following problems were found:\n" + StringUtilities.join("\n", problems) + ".\nTh" +
                            (count == 1 ? "is" : "ese") + " interval" + (count == 1 ? "" : "s") + " will be ignored.";
    }
}
