/*
 * Builds the options panel for a Gateway attB extension. The user picks an attB site from a combo
 * box that groups sites under forward-strand and reverse-strand header entries, and setSite lets
 * callers preselect one. getExtensionParts reads the selected site and returns three parts in
 * order: a fixed placeholder, the site bases with an attB-group annotation in attBColor, and the
 * spacer bases with a separate spacer annotation.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttBSiteOptionValue;
import com.nordedex.geneious.privateApi.AnnotationTypeDefault;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

class GatewayExtensionTypeOptions extends ExtensionTypeOptions {

    private static final String PLACEHOLDER_BASES = "GGGG";
    private static final Color attBColor = new Color(166, 205, 157);

    private final Options.ComboBoxOption<Options.OptionValue> siteOption;

    GatewayExtensionTypeOptions() {
        List<Options.OptionValue> siteOptionValues = createSiteOptions();
        // The default is index 1, the first forward-strand site, because createSiteOptions puts
        // the "Forward Strand" header entry at index 0.
        siteOption = addComboBoxOption("attBSite", "Site:", siteOptionValues, siteOptionValues.get(1));
    }

    private List<Options.OptionValue> createSiteOptions() {
        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        // Header entries mark where each strand's sites begin in the list. They report
        // isFilterable as false and are plain OptionValues, not AttBSiteOptionValue instances.
        optionValues.add(new Options.OptionValue("forwardStrandAttBSites", "Forward Strand", null, false) {
            @Override
            public boolean isFilterable() {
                return false;
            }
        });
        optionValues.addAll(AttBSiteOptionValue.forwardStrandSites);
        optionValues.add(new Options.OptionValue("reverseStrandAttBSites", "Reverse Strand", null, false) {
            @Override
            public boolean isFilterable() {
                return false;
            }
        });
        optionValues.addAll(AttBSiteOptionValue.reverseStrandSites);
        return optionValues;
    }

    private AttBSiteOptionValue getSelectedSite() {
        // Callers need a site selected rather than a header entry, because the cast only succeeds
        // on AttBSiteOptionValue values.
        return (AttBSiteOptionValue) siteOption.getValue();
    }

    void setSite(AttBSiteOptionValue attBSite) {
        siteOption.setValue(attBSite);
    }

    @Override
    public String getTypeName() {
        return "Gateway Site";
    }

    @Override
    public List<ExtensionPart> getExtensionParts() {
        List<ExtensionPart> extensionParts = new ArrayList<ExtensionPart>();
        // The same placeholder string is passed as both the bases and the name, so this first part
        // carries GGGG in both places.
        extensionParts.add(new ExtensionPart(ExtensionPart.getDefaultColor(), PLACEHOLDER_BASES, PLACEHOLDER_BASES)); //Placeholder parts
        AttBSiteOptionValue selectedSite = getSelectedSite();
        String fullAttBSiteName = selectedSite.getFullName();
        String bases = selectedSite.bases;
        String spacerBases = selectedSite.spacerBases;

        // A full site name ending in "r" marks a reverse site, so both annotations run
        // rightToLeft. Any other name gives leftToRight.
        SequenceAnnotationInterval.Direction direction = fullAttBSiteName.endsWith("r") ?
                SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        SequenceAnnotation annotation = new SequenceAnnotation(fullAttBSiteName, fullAttBSiteName);
        // Intervals start at 1 and span only this part's own bases, so positions are relative to
        // the part.
        annotation.addInterval(1, bases.length(), direction);
        annotation.addQualifier("annotation group", "attB");
        // The colour is stored as the string of a packed RGB int, so the annotation matches the
        // part's attBColor.
        annotation.addQualifier("Color", String.valueOf(attBColor.getRGB()));

        SequenceAnnotation spacerAnnotation = new SequenceAnnotation(fullAttBSiteName + " Spacer", "Att Site Spacer");
        spacerAnnotation.addInterval(1, spacerBases.length(), direction);
        spacerAnnotation.addQualifier("annotation group", "attB");
        // The part name gets " +" or " -" from the site's positive flag; for example, a positive
        // site named N is shown as "N +".
        extensionParts.add(new ExtensionPart(attBColor, bases, 
                fullAttBSiteName + (selectedSite.positive ? " +" : " -"), annotation));
        extensionParts.add(new ExtensionPart(AnnotationTypeDefault.SPACER.color, spacerBases, fullAttBSiteName + " Spacer", spacerAnnotation));
        return extensionParts;
    }
}
