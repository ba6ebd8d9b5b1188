/*
 * Writes usage tracking entries through UsageTrackingConstants.log, either as plain messages or as
 * XML elements formatted to text after a prefix.
 */
package com.nordedex.geneious.common.usagetracking.logging;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;

import org.jdom.Element;

/**
 * Writes entries to the usage tracking log
 */
public final class UsageTrackingLogger {

    /**
     * Holds only static methods and is not instantiated.
     */
    private UsageTrackingLogger() {
    }

    public static void logOptionValue(String optionName, String newValue) {
        // An option change is logged as an optionValueXml element after the optionValueUsedXml=
        // prefix.
        Element e = new Element("optionValueXml");
        e.setAttribute("optionName", optionName);
        e.setAttribute("newValue", newValue);
        UsageTrackingConstants.log("optionValueUsedXml=" + StringUtilities.formatElement(e));
    }

    public static void logMessage(String message) {
        UsageTrackingConstants.log(message);
    }

    public static void logElement(String prefix, Element element) {
        UsageTrackingConstants.log(prefix + StringUtilities.formatElement(element) );
    }
}
