package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * Creates, registers and looks up the {@link DocumentNoteType}s known to the program. The program installs the
 * implementation at start-up with {@link #setImplementation(Implementation)}.
 */
public class DocumentNoteUtilities {
    private static Implementation implementation;

    private DocumentNoteUtilities() {
    }

    public interface Implementation {
        DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean isVisible);

        DocumentNoteType getNoteType(String noteTypeCode);

        void setNoteType(DocumentNoteType noteType);

        List<DocumentNoteType> getAllNoteTypes();
    }

    public static void setImplementation(Implementation implementation) {
        DocumentNoteUtilities.implementation = implementation;
    }

    private static Implementation getImplementation() {
        if (implementation == null) {
            throw new IllegalStateException("DocumentNoteUtilities has no implementation set");
        }
        return implementation;
    }

    /**
     * Creates a note type; it is known to the program only after {@link #setNoteType(DocumentNoteType)}.
     *
     * @param code a code without '.' characters
     */
    public static DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean isVisible) {
        return getImplementation().createNewNoteType(name, code, description, fields, isVisible);
    }

    /**
     * @return the registered note type with the code, or null
     */
    public static DocumentNoteType getNoteType(String noteTypeCode) {
        return getImplementation().getNoteType(noteTypeCode);
    }

    /**
     * Registers a note type, or updates the registered one with the same code, and saves it.
     */
    public static void setNoteType(DocumentNoteType noteType) {
        getImplementation().setNoteType(noteType);
    }

    public static List<DocumentNoteType> getAllNoteTypes() {
        return getImplementation().getAllNoteTypes();
    }
}
