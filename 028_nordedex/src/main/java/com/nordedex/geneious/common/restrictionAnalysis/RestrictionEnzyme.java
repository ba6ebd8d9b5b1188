package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class RestrictionEnzyme implements Comparable<RestrictionEnzyme> {

    private final String name;
    private final RecognitionInformation recognitionInfo;
    private final String methylationSite;
    private final String organism;
    private final String source;
    private final String commercialAvailability;
    private final List<String> references;
    private final boolean prototype;

    /**
     * Computed once in the constructor. It calls toRebaseDescriptor, so constructing an enzyme
     * with more than two cuts throws.
     */
    private final int hash;


    public RestrictionEnzyme(String name, RecognitionInformation recognitionInfo, boolean prototype, String methylationSite, String organism, String source,
                             String commercialAvailability, List<String> references) {
        this.name = name;
        this.recognitionInfo = recognitionInfo;
        this.prototype = prototype;
        this.methylationSite = methylationSite;
        this.organism = organism;
        this.source = source;
        this.commercialAvailability = commercialAvailability;
        // References go into this object's own list with each string interned. A null list or a
        // null entry throws.
        this.references = new LinkedList<String>();
        for (String reference : references) this.references.add(reference.intern());
        hash = computeHash();

    }

    /**
     * Convenience form: methylation site, organism, source and availability are null, and
     * references is empty.
     */
    RestrictionEnzyme(String name, RecognitionInformation recognitionInfo, boolean prototype) {
        this(name, recognitionInfo, prototype, null, null, null, null, Collections.<String>emptyList());
    }

    /**
     * Creates a simple RestrictionEnzyme
     *
     * @param name the enzyme name
     * @param rebaseDescriptor the site - see also {@link RecognitionInformation#forRebaseDescriptor(String)} for details about the format
     * @return a new RestrictionEnyzm
     */
    public static RestrictionEnzyme forNameAndRebaseDescriptor(String name, String rebaseDescriptor) throws DocumentOperationException {
        return forNameAndRebaseDescriptor(name, rebaseDescriptor, false);
    }

    /**
     * Creates a simple RestrictionEnzyme
     * @param name the enzyme name
     * @param rebaseDescriptor the descriptor of the enzyme cut sites (see RecognitionInformation for details and format)
     * @param isPrototype whether the enzyme is a prototype
     * @return a new RestrictionEnzyme
     * @throws DocumentOperationException if the descriptor is not supported
     */
    public static RestrictionEnzyme forNameAndRebaseDescriptor(String name, String rebaseDescriptor, boolean isPrototype) throws DocumentOperationException {
        final RecognitionInformation recognitionInfo = RecognitionInformation.forRebaseDescriptor(rebaseDescriptor);
        // The name is interned. A null name throws here.
        return new RestrictionEnzyme(name.intern(), recognitionInfo, isPrototype);
    }


    public boolean isPrototype() {
        return prototype;
    }

    public List<String> references() {
        return Collections.unmodifiableList(references);
    }

    public RestrictionPattern restrictionPattern() {
        return recognitionInfo.restrictionPattern();
    }

    public CutPosition.Overhang overhang() {
        return recognitionInfo.overhang();
    }

    public String getName() {
        return name;
    }

    public int numCuts() {
        return recognitionInfo.numCuts();
    }

    public String getCommercialAvailability() {
        return commercialAvailability;
    }

    public boolean isCommerciallyAvailable() {
        // An empty availability string counts as not available.
        return commercialAvailability != null && !commercialAvailability.equals("");
    }

    /**
     * Returns the cut site positions for this enzyme.
     *
     * @return the cut site positions of this enzyme - each position follows the defintion as defined in {@link com.nordedex.geneious.common.restrictionAnalysis.CutPosition}
     */
    public List<CutPosition> cutPositions() {
        return recognitionInfo.cutPositions();
    }

    /**
     * @return a human readable string that describes the methylation site for this enyzme or <code>null</code> if no
     *         methylation site known
     */
    public String methylationSiteDescriptor() {
        return methylationSite;
    }

    public String getOrganism() {
        return organism;
    }

    public String getSource() {
        return source;
    }

    public RecognitionInformation recognitionInformation() {
        return recognitionInfo;
    }

    public String rebaseDescriptor() {
        try {
            return recognitionInfo.toRebaseDescriptor();
        } catch (IllegalArgumentException e) {
            // The descriptor failure is surfaced as an unchecked state error, keeping only its
            // message.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public String toString() {
        return name + " " + rebaseDescriptor();
    }

    private int computeHash() {
        int hash = 17;
        // Uses the same fields as equals (name and descriptor), so equal enzymes hash alike.
        hash = 37 * hash + name.hashCode();
        hash = 37 * hash + recognitionInfo.hashCode();
        return hash;
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object that) {
        if (!(that instanceof RestrictionEnzyme)) return false;
        // Prototype, organism, source, methylation site and references do not take part in
        // equality.
        return getName().equals(((RestrictionEnzyme) that).getName()) && this.recognitionInfo.equals(((RestrictionEnzyme) that).recognitionInfo);
    }

    public int compareTo(RestrictionEnzyme that) {
        // Name first, then recognition pattern, then the full descriptor as the last tie-break.
        int comparison = this.getName().compareTo(that.getName());
        if (comparison == 0) {
            comparison = this.restrictionPattern().compareTo(that.restrictionPattern());
        }
        if (comparison == 0) {
            comparison = this.rebaseDescriptor().compareTo(that.rebaseDescriptor());
        }
        return comparison;
    }

}
