package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationType;
import com.nordedex.activation.ActivationTypeListener;
import com.nordedex.activation.EntitlementFilterListener;
import com.nordedex.activation.MatchingEntriesListener;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.license.TrialChecker;
import com.nordedex.iseek.license.TrustedStorageOutputListenerByFeature;
import com.macrovision.flexlm.Feature;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This contains a list of all {@link com.nordedex.activation.MatchingEntriesListener.Entry} found in the trusted storage
 * that match the listener it was created with.
 *
 */
public class TrustStorageReader {
    private final List<MatchingEntriesListener.Entry> entries;

    /**
     * Runs a single -view and keeps what the listener matched. A failed view leaves an empty list,
     * so callers cannot tell failure from empty storage.
     */
    private TrustStorageReader(MatchingEntriesListener listener) {
        List<MatchingEntriesListener.Entry> entries;
        try {
            // false: viewing never triggers local license source cleaning.
            new ApplicationActivationExecution(false).execute(new String[] {
                            "-view"},
                    false, listener);
            entries = listener.getMatchingEntries();
        } catch (DocumentOperationException ex) {
            entries = Collections.emptyList();
        }
        this.entries = entries;
    }

    /**
     * Matches entries whose entitlement id is a trial key, whatever their activation type.
     */
    public static TrustStorageReader createTrialReader() {
        return new TrustStorageReader(new MatchingEntriesListener() {
            @Override
            protected boolean inRelevantFulfillment(Entry currentEntry) {
                return TrialChecker.isTrial(currentEntry.getEntitlementId());
            }
        });
    }

    public static TrustStorageReader createReader() {
        return new TrustStorageReader(new ActivationTypeListener(ApplicationActivationType.TYPES));
    }

    public static TrustStorageReader createActivatedReader() {
        return new TrustStorageReader(new ActivationTypeListener(new ActivationType[] { ApplicationActivationType.BORROWED }));
    }

    /**
     * Reads entries from trusted storage that have a particular feature.
     */
    public static TrustStorageReader forFeature(Feature feature) {
        return new TrustStorageReader(new TrustedStorageOutputListenerByFeature(feature));
    }

    /**
     * Reads all entries from trusted storage that have one or more of a set of features.
     */
    public static TrustStorageReader forFeatures(List<Feature> features) {
        return new TrustStorageReader(new TrustedStorageOutputListenerByFeature(features));
    }

    /**
     * Reads all entries from trusted storage that have a particular entitlement.
     */
    public static TrustStorageReader forEntitlement(String entitlement) {
        return new TrustStorageReader(new EntitlementFilterListener(Collections.singletonList(entitlement)));
    }

    public static TrustStorageReader forEntitlements(List<String> entitlements) {
        return new TrustStorageReader(new EntitlementFilterListener(entitlements));
    }

    /**
     * @return a reader with every entry in trusted storage.
     */
    public static TrustStorageReader readAll() {
        return new TrustStorageReader(new MatchingEntriesListener() {
            @Override
            protected boolean inRelevantFulfillment(Entry currentEntry) {
                return true;
            }
        });
    }

    /**
     * Returns the held list itself. It reflects storage as it was when this reader was built, and
     * a new reader is needed to see later changes.
     */
    public List<MatchingEntriesListener.Entry> getEntries() {
        return entries;
    }

    public List<String> getFeatureNames() {
        return entries.isEmpty() ? Collections.<String>emptyList() : entries.stream().map(MatchingEntriesListener.Entry::getFeatureName).collect(Collectors.toList());
    }

    /**
     * @return a List existing of all the license keys in the trusted storage file.
     */
    public List<String> getLicenseKeys() {
        // One key per entry, so a key with several entries repeats. A non-empty result is a fresh
        // LinkedList the caller may modify.
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new LinkedList<String>();
        entries.forEach(entry -> result.add(entry.getEntitlementId()));
        return result;
    }

    /**
     * @return a list of all ids for the currently activated features
     */
    public List<String> getFeatureIds() {
        return entries.isEmpty() ? Collections.<String>emptyList() : entries.stream().map(MatchingEntriesListener.Entry::getFeatureId).collect(Collectors.toList());
    }
}
