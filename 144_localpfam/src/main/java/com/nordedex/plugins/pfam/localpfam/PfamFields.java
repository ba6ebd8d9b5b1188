/*
 * Defines the Pfam Stockholm markup fields as string DocumentFields, each created with a display
 * name, a description and the two-letter code used in the files. Other classes consume the
 * grouping arrays. PfamDatabase offers them as search fields according to the selected files.
 * PfamAlignmentParser derives its known codes from alignmentFields and matches lines against
 * individual fields.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Documents fields used in description and alignment files
  *
 */
public class PfamFields {
    /**
     * Public, unlike most fields here, so code outside this package can refer to it. The parser
     * reads AC from its data map to name sequence documents.
     */
    public static final DocumentField accessionNumber = DocumentField.createStringField("Accession number", "Accession number in form PFxxxxx.version or PBxxxxxx", "AC");

    /**
     * ID is joined with AC to build the domain name given to each alignment sequence document.
     */
    static final DocumentField identification = DocumentField.createStringField("Identification", "One word name for family", "ID");

    static final DocumentField previousIdentifier = DocumentField.createStringField("Previous identifier", "Record of all previous ID lines", "PI");

    static final DocumentField definition = DocumentField.createStringField("Definition", "Short description of family", "DE");

    static final DocumentField author = DocumentField.createStringField("Author", "Authors of the entry", "AU");

    /**
     * The summary group is offered for search whenever any file is selected.
     */
    static final DocumentField[] summaryFields = new DocumentField[] { accessionNumber, identification, definition, author };


    // Reference fields
    static final DocumentField databaseComment = DocumentField.createStringField("Database Comment", "Comment about database reference", "DC");

    static final DocumentField databaseReference = DocumentField.createStringField("Database Reference", "Reference to external database", "DR");

    static final DocumentField referenceComment = DocumentField.createStringField("Reference Comment", "Comment about literature reference", "RC");

    static final DocumentField referenceNumber = DocumentField.createStringField("Reference Number", "Reference Number", "RN");

    static final DocumentField referenceMedline = DocumentField.createStringField("Reference Medline", "Eight digit medline UI number", "RM");

    static final DocumentField referenceTitle = DocumentField.createStringField("Reference Title", "Reference Title", "RT");

    static final DocumentField referenceAuthor = DocumentField.createStringField("Reference Author", "Reference Author", "RA");

    static final DocumentField referenceLocation = DocumentField.createStringField("Reference Location", "Journal location", "RL");

    /**
     * Offered together with the summary group, so the reference codes are searchable in every
     * non-empty selection.
     */
    static final DocumentField[] referenceFields = new DocumentField[] { databaseComment, databaseReference, referenceComment,
            referenceNumber, referenceMedline, referenceTitle, referenceAuthor, referenceLocation };


    // Other useful fields
    static final DocumentField comment = DocumentField.createStringField("Comment", "Comments", "CC");

    static final DocumentField seedAlignmentMethod = DocumentField.createStringField("Alignment method of seed", "The method used to align the seed members", "AL");

    /**
     * The parser collects BM and SM lines separately instead of storing them in its data map, and
     * BM lines are also added to the annotations.
     */
    static final DocumentField hmmBuildCommands = DocumentField.createStringField("HMM building command lines", "HMM building command lines", "BM");

    static final DocumentField hmmSearchCommands = DocumentField.createStringField("HMM searching command lines", "HMM searching command lines", "SM");

    static final DocumentField seedSource = DocumentField.createStringField("Source of seed", "The source suggesting the seed members belong to one family", "SE");

    /**
     * GA is not in alignmentFields, so the alignment parser's known-code branch does not store it.
     */
    static final DocumentField gatheringThreshold = DocumentField.createStringField("Gathering threshold", "Search threshold to build the full alignment", "GA");

    static final DocumentField trustedCutoff = DocumentField.createStringField("Trusted Cutoff", "Lowest sequence score and domain score of match in the full alignment", "TC");

    static final DocumentField noiseCutoff = DocumentField.createStringField("Noise Cutoff", "Highest sequence score and domain score of match not in full alignment", "NC");

    static final DocumentField familyType = DocumentField.createStringField("Type", "Type of family", "TP");

    /**
     * Has the same name and PI code as previousIdentifier; this is the instance listed in
     * alignmentFields.
     */
    static final DocumentField previousIdentifierRecord = DocumentField.createStringField("Previous identifier", "Record of all previous ID lines", "PI");

    static final DocumentField alignmentMethod = DocumentField.createStringField("Alignment Method", "The order ls and fs hits are aligned to the model to build the full align", "AM");

    /**
     * The parser pairs each NE line with the NL line read right after it, keyed by the NE value.
     */
    static final DocumentField nestedPfamAccession = DocumentField.createStringField("Nested Pfam accession", "Indicates a nested domain", "NE");

    static final DocumentField nestedLocation = DocumentField.createStringField("Nested Location", "Location of nested domains - sequence ID, start and end of insert", "NL");

    /**
     * Although this is a string field, the parser reads SQ's value as an integer and uses it as
     * the number of alignment lines and sequence lines to read.
     */
    static final DocumentField sequenceCount = DocumentField.createStringField("Sequence", "Number of sequences in alignment", "SQ");

    /**
     * Also supplies the parser's known codes. Search fields from this group are offered only when
     * a non-HMM file is selected.
     */
    static final DocumentField[] alignmentFields = new DocumentField[] { comment, seedAlignmentMethod, hmmBuildCommands,
            seedSource, trustedCutoff, noiseCutoff, familyType, previousIdentifierRecord, alignmentMethod, nestedPfamAccession, nestedLocation, sequenceCount };

    public static final DocumentField memberProtein = DocumentField.createStringField("Member", "Member protein", "MB");

    /**
     * Offered only when the HMM file is selected; comment also appears in alignmentFields.
     */
    static final DocumentField[] memberFields = new DocumentField[] { comment, memberProtein };
}
