/*
 * Builds the att annotator's dialog: a label, then a horizontal row of four site checkboxes, a
 * divider, and one multiSite checkbox. It turns the checked values into the site list and the
 * single-site flag that the generator reads.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttAnnotationGeneratorOptions extends Options {

    private final List<BooleanOption> siteOptions;
    private final BooleanOption multiSiteOption;

    public AttAnnotationGeneratorOptions() {
        addLabel("Which sites do you want to search for?");
        beginAlignHorizontally("", true);
        // The order of this list fixes the order in which getSelectedSites reports sites, and so
        // the order in which they are searched.
        siteOptions = Arrays.asList(
                addSiteOption(Site.AttB, true),
                addSiteOption(Site.AttP, true),
                addSiteOption(Site.AttL, false),
                addSiteOption(Site.AttR, false)
        );

        endAlignHorizontally();
        addDivider("");
        multiSiteOption = addBooleanOption("multiSite", "Find sites 1 and 2 only", true);
    }

    private Options.BooleanOption addSiteOption(Site site, boolean enabledByDefault) {
        // Every site box starts checked; enabledByDefault only adds "(r)" to its label. The option
        // name is site.toString(), which getSelectedSites maps back to a Site.
        return addBooleanOption(site.toString(), site.toString() + (enabledByDefault ? "(r)" : "") + " sites", true);
    }

    /**
     * Returns the checked sites in the fixed B, P, L, R order, or an empty list when none are
     * checked.
     */
    public List<Site> getSelectedSites() {
        List<Site> results = new ArrayList<Site>();
        for (BooleanOption siteOption : siteOptions) {
            if(siteOption.getValue()) {
                // convert the option name to the corresponding site
                results.add(Site.valueOf("A" + siteOption.getName().substring(1)));
            }
        }
        return results;
    }

    /**
     * True only when the multiSite box is unchecked, so it is false by default because that box
     * starts checked.
     */
    boolean isSingleSiteOnly() {
        return !multiSiteOption.getValue();
    }
}
