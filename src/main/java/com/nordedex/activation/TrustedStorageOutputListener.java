package com.nordedex.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract class for reading the output of appactutil so we can find and parse FLEXlm trusted
 * storage entries.
 *
 */
public abstract class TrustedStorageOutputListener extends AppactutilOutputListener {

    private static final String FULFILLMENT_ID = "Fulfillment ID: ";
    private static final String FULFILLMENT_TYPE = "Fulfillment Type: ";
    private static final String ENTITLEMENT_ID = "Entitlement ID: ";
    private static final String PRODUCT_ID = "Product ID: ";

    MutableTrustedStorageEntry currentEntry;
    boolean inFeature = false;
    boolean seenSomething = false;
    List<TrustedStorageEntry> matchingEntries = new ArrayList<TrustedStorageEntry>();

    /**
     * An entry in trusted storage.
     */
    public interface TrustedStorageEntry {
        /**
         * @return the fulfillment type of the trusted storage entry.
         */
        public String getType();

        /**
         * @return the fulfillment ID.
         */
        public String getFulfillmentId();

        /**
         * @return the entitlement ID.
         */
        public String getEntitlementId();

        /**
         * @return the FLEXlm feature line from the trusted storage entry, with continuation lines joined by spaces.
         */
        public String getFeatureLine();

        /**
         * @return the product identifier.
         */
        public String getProductId();
    }

    public TrustedStorageOutputListener() {
        super();
    }

    /**
     * Output with no fulfillment records also counts as success and leaves getMatchingEntries
     * empty.
     */
    protected boolean knownSuccess(String retval) {
        return retval.contains("Trust Flags") || retval.contains("No fulfillment records");
    }

    /**
     * Called once per stdout line. A "Trust Flags" line starts a new entry, the labelled lines
     * fill its fields, and feature lines are then gathered until one ends without a trailing
     * backslash.
     */
    protected void _stdoutWritten(String data) {
        System.out.println(data);
        // Trimmed so the prefix checks below still match indented lines.
        data = data.trim();
        // Any stdout line counts, even a blank one, so getErrorMessage can tell "no output at all"
        // from a real failure.
        seenSomething = true;
        if(data.startsWith("Trust Flags")) {
            currentEntry = new MutableTrustedStorageEntry();
        }
        if (data.startsWith(FULFILLMENT_ID)) {
            currentEntry.fulfillmentId = data.substring(FULFILLMENT_ID.length());
            return;
        }

        if (data.startsWith(FULFILLMENT_TYPE)) {
            currentEntry.type = data.substring(FULFILLMENT_TYPE.length());
            return;
        }

        if (data.startsWith(ENTITLEMENT_ID)) {
            currentEntry.entitlementId = data.substring(ENTITLEMENT_ID.length());
            return;
        }

        if (data.startsWith(PRODUCT_ID)) {
            currentEntry.productId = data.substring(PRODUCT_ID.length());
            return;
        }

        // Lines before a product ID is known are skipped, so header text is never mistaken for a
        // feature line.
        if (currentEntry == null || currentEntry.productId == null) {
            // not yet interested
            return;
        }

        if (!inFeature) {
            // maybe we are entering a FEATURE/INCREMENT section
            if (data.startsWith("INCREMENT") || data.startsWith("FEATURE")) {
                inFeature = true;
            }
        }

        // Blank lines are skipped without ending a feature. For example, "FEATURE a \" followed by
        // "  b 1.0" becomes "FEATURE a b 1.0".
        if (inFeature && data.length() > 0) {
            // if the last character is a slash, strip it and record that we are still in a feature
            if (currentEntry.featureLine.length() != 0) { // append a space between single- and multi-line entries
                currentEntry.featureLine.append(" ");
            }
            String line = data.endsWith("\\") ? data.substring(0, data.length() - 1) : data;
            currentEntry.featureLine.append(line.trim());
            // A feature ends at the first non-blank line that has no trailing backslash.
            inFeature = data.endsWith("\\");
            if (!inFeature) {
                // Only completed feature lines are tested. A fresh entry keeps the same IDs, so
                // each further INCREMENT or FEATURE under one product is recorded as its own
                // entry.
                if (inRelevantFulfillment(currentEntry)) {
                    matchingEntries.add(currentEntry);
                }
                // we are done - see if there are any more entries to be made
                currentEntry = new MutableTrustedStorageEntry(currentEntry);
            }
        }
    }

    /**
     * Decides whether one completed entry is kept. It is called once for each finished feature
     * line.
     */
    protected abstract boolean inRelevantFulfillment(TrustedStorageEntry currentEntry);

    private static class MutableTrustedStorageEntry implements TrustedStorageEntry {
        String type;
        String fulfillmentId;
        String entitlementId;
        String productId;
        StringBuilder featureLine = new StringBuilder();

        MutableTrustedStorageEntry() {
        }

        /**
         * Initialize a copy of the trusted storage entry for another feature line from the same product.
         * @param parent - the parent trusted storage entry.
         */
        MutableTrustedStorageEntry(MutableTrustedStorageEntry parent) {
            // The IDs are copied but featureLine is not, so the copy starts with an empty feature
            // line.
            type = parent.type;
            fulfillmentId = parent.fulfillmentId;
            entitlementId = parent.entitlementId;
            productId = parent.productId;
        }

        public String getType() {
            return type;
        }

        public String getFulfillmentId() {
            return fulfillmentId;
        }

        public String getEntitlementId() {
            return entitlementId;
        }

        public String getFeatureLine() {
            return featureLine.toString();
        }

        public String getProductId() {
            return productId;
        }
    }

    /**
     * Read-only view that still shows entries added after this call.
     */
    public List<TrustedStorageEntry> getMatchingEntries() {
        return Collections.unmodifiableList(matchingEntries);
    }

    protected String getErrorMessage() {
        if(!seenSomething) {
            return "Looks like the licensing service isn't installed";
        } else {
            return super.getErrorMessage();
        }
    }
}
