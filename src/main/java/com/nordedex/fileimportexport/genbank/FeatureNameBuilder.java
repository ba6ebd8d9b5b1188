/*
 * Builds a feature's display name from its qualifiers, one processQualifier call per qualifier,
 * and remembers which kind of qualifier supplied the current name. That source decides what later
 * qualifiers may overwrite: product, label and site_type replace only a name that is empty or came
 * from a note. A name that came from a label blocks addName and appendPendingName. Number and
 * organism qualifiers are held back as a pending suffix.
 */
package com.nordedex.fileimportexport.genbank;

public class FeatureNameBuilder {
    private String name = "";

    private enum NamePrefixSource {Other, Gene, Note, Label}

    private NamePrefixSource namePrefixSource = NamePrefixSource.Other;

    private String pendingName = "";

    String getName() {
        return name;
    }

    boolean isGeneSource() {
        return namePrefixSource == NamePrefixSource.Gene;
    }

    private void appendWord(String word) {
        if (!isEmpty()) name += " ";
        name += word;
    }

    /**
     * Skips names already covered, and skips anything while a label supplied the name.
     */
    void addName(String name) {
        if (!isRedundant(name) && !isLabelSource()) appendWord(name);
    }

    /**
     * Counts as redundant when both names mention rna in any case, e.g. "tRNA" followed by "rRNA",
     * or when the current name already contains the new one; an empty new name is therefore always
     * redundant.
     */
    private boolean isRedundant(String name) {
        String oldName = this.name.toLowerCase();
        name = name.toLowerCase();
        return oldName.contains("rna") && name.contains("rna") || oldName.contains(name);
    }

    /**
     * Adds the held-back number or organism after a space.
     */
    void appendPendingName() {
        if (!pendingName.equals("") && !isLabelSource()) {
            name += " " + pendingName;
        }
    }

    private boolean isLabelSource() {
        return namePrefixSource == NamePrefixSource.Label;
    }

    private boolean isSpecialQualifier(final String qualifierName, final String featureName) {
        return (qualifierName.equals("number") && (featureName.equalsIgnoreCase("exon") ||
                featureName.equalsIgnoreCase("intron")))
                ||
                (qualifierName.equals("organism") && featureName.equalsIgnoreCase("source"));
    }

    private boolean isLabelQualifier(final String qualifierName) {
        return qualifierName.equals("label") && canUseNote();
    }

    /**
     * sec_str_type and region_name always replace the name, while a "name" qualifier counts only
     * while the builder is empty and its value is under 35 characters.
     */
    private boolean isNameQualifier(final String qualifierName, final String featureName, String value) {
        return qualifierName.equals("sec_str_type")
                || qualifierName.equals("region_name")
                || (qualifierName.equals("product") && canUseNote())
                || (qualifierName.equals("name") && isEmpty() && value.length() < 35)
                || (qualifierName.equals("site_type") && featureName.equalsIgnoreCase("site") && canUseNote());
    }

    private boolean canUseNote() {
        return isEmpty() || namePrefixSource == NamePrefixSource.Note;
    }


    boolean isEmpty() {
        return name.equals("");
    }

    private boolean isNoteQualifier(final String qualifierName, final String qualifierValue, final String featureName) {
        return ((featureName.equalsIgnoreCase("misc_feature")) || (featureName.equalsIgnoreCase("site")) || (isEmpty())) &&
                qualifierName.equals("note") &&
                qualifierValue.length() < 35;
    }

    /**
     * The checks run in a fixed order, so a qualifier matching several rules takes the first one:
     * name-type, then exon or intron number or source organism, then gene, note and label.
     */
    void processQualifier(String name, String value, final String featureName) {
        String qualifierName = name.toLowerCase();
        if(isNameQualifier(qualifierName, featureName, value)) {
            setName(value);
        } else if(isSpecialQualifier(qualifierName, featureName)) {
            this.namePrefixSource = NamePrefixSource.Other;
            this.pendingName = value;
        } else if (isGeneQualifier(qualifierName)) {
            setNameAndSource(value, NamePrefixSource.Gene);
        } else if (isNoteQualifier(qualifierName, value, featureName)) {
            setNameAndSource(value, NamePrefixSource.Note);
        } else if(isLabelQualifier(qualifierName)) {
            setNameAndSource(value, NamePrefixSource.Label);
        }
    }

    private void setName(String value) {
        this.name = value;
        namePrefixSource = NamePrefixSource.Other;
    }

    private boolean isGeneQualifier(String qualifierName) {
        return qualifierName.equals("gene");
    }

    private void setNameAndSource(String value, NamePrefixSource namePrefixSource) {
        this.name = value;
        this.namePrefixSource = namePrefixSource;
    }
}
