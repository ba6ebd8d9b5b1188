package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Creating, finding, duplicating and selecting documents. The work is done by the program's
 * {@link Implementation}, which it installs once through {@link #setImplementation(Implementation)}.
 */
public class DocumentUtilities {

    /**
     * Holds null until setImplementation runs.
     */
    static Implementation implementation = null;

    /**
     * Counts, per base name, the names handed out by getUniqueNameForDocument.
     */
    private static final Map<String, Integer> nameCounts = new HashMap<String, Integer>();

    public static void setImplementation(Implementation implementation) {
        // Can be set only once. A second call throws even if the same instance is passed.
        if (DocumentUtilities.implementation != null) {
            throw new IllegalArgumentException("implementation can be set only once.");
        }
        DocumentUtilities.implementation = implementation;
    }

    private static Implementation getImplementation() {
        if (implementation == null) {
            throw new IllegalStateException("DocumentUtilities has not been initialized");
        }
        return implementation;
    }

    /**
     * The program's side of DocumentUtilities.
     */
    public static interface Implementation {

        AnnotatedPluginDocument getDocumentByURN(URN urn);

        AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progressListener);

        AnnotatedPluginDocument createAnnotatedPluginDocument(Element xmlDocument, ElementProvider elementProvider, boolean isUserDocument) throws XMLSerializationException;

        AnnotatedPluginDocument createAnnotatedPluginDocument(Element xmlDocument, ElementProvider elementProvider, String writableServiceURN) throws XMLSerializationException;

        List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean deleteSources, List<AnnotatedPluginDocument> generatedDocuments);

        void addGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean deleteSources, List<AnnotatedPluginDocument> generatedDocuments);

        AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean shallow);

        boolean goToDocuments(List<URN> urns, SequenceSelection sequenceSelection);

        void unselectDocuments();

        void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents);
    }

    /**
     * @return the document with the given URN from memory or a local database, or null if there is none
     */
    public static AnnotatedPluginDocument getDocumentByURN(URN urn) {
        return getImplementation().getDocumentByURN(urn);
    }

    /**
     * Wraps a PluginDocument in a new AnnotatedPluginDocument with a new local URN.
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument) {
        return createAnnotatedPluginDocument(pluginDocument, ProgressListener.EMPTY);
    }

    /**
     * @return the new document, or null if the progress listener cancelled
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progressListener) {
        return getImplementation().createAnnotatedPluginDocument(pluginDocument, progressListener);
    }

    /**
     * Restores an AnnotatedPluginDocument from its XML, loading its PluginDocument through the provider.
     *
     * @param isUserDocument whether the document is given a new local URN
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(Element xmlDocument, ElementProvider elementProvider, boolean isUserDocument) throws XMLSerializationException {
        return getImplementation().createAnnotatedPluginDocument(xmlDocument, elementProvider, isUserDocument);
    }

    /**
     * As {@link #createAnnotatedPluginDocument(Element, ElementProvider, boolean)}, giving the document a new local
     * URN assigned by the given writable service.
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(Element xmlDocument, ElementProvider elementProvider, String writableServiceURN) throws XMLSerializationException {
        return getImplementation().createAnnotatedPluginDocument(xmlDocument, elementProvider, writableServiceURN);
    }

    public static List<AnnotatedPluginDocument> createAnnotatedPluginDocuments(List<? extends PluginDocument> pluginDocuments) {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>(pluginDocuments.size());
        for (PluginDocument pluginDocument : pluginDocuments) {
            result.add(createAnnotatedPluginDocument(pluginDocument));
        }
        return result;
    }

    public static List<AnnotatedPluginDocument> createAnnotatedPluginDocuments(PluginDocument... pluginDocuments) {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>(pluginDocuments.length);
        for (PluginDocument pluginDocument : pluginDocuments) {
            result.add(createAnnotatedPluginDocument(pluginDocument));
        }
        return result;
    }

    /**
     * Adds documents generated from the source documents to the program, as the results of an operation.
     *
     * @return the documents as added
     */
    public static List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean deleteSources, List<AnnotatedPluginDocument> generatedDocuments) {
        return getImplementation().addAndReturnGeneratedDocuments(sourceDocuments, deleteSources, generatedDocuments);
    }

    public static void addGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean deleteSources, List<AnnotatedPluginDocument> generatedDocuments) {
        getImplementation().addGeneratedDocuments(sourceDocuments, deleteSources, generatedDocuments);
    }

    /**
     * @param shallow whether the documents it references are duplicated too
     * @return a copy of the document with a new URN, or null if it can't be copied
     */
    public static AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean shallow) {
        return getImplementation().duplicateDocument(document, shallow);
    }

    /**
     * As {@link #duplicateDocument(AnnotatedPluginDocument, boolean)}, failing by exception instead of null.
     */
    public static AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean shallow) throws DocumentOperationException {
        AnnotatedPluginDocument copy = duplicateDocument(document, shallow);
        if (copy == null) {
            throw new DocumentOperationException("Could not duplicate " + document.getName());
        }
        return copy;
    }

    /**
     * Shows the documents with the given URNs in the program's document table and selects them.
     *
     * @return whether they could be selected
     */
    public static boolean selectDocuments(List<URN> urns) {
        return selectDocuments(urns, null);
    }

    /**
     * @param sequenceSelection the part of the documents to select once shown, or null
     */
    public static boolean selectDocuments(List<URN> urns, SequenceSelection sequenceSelection) {
        return getImplementation().goToDocuments(urns, sequenceSelection);
    }

    public static void unselectDocuments() {
        getImplementation().unselectDocuments();
    }

    public static void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents) {
        getImplementation().openDocumentsInNewWindow(documents);
    }

    /**
     * Gives a name not yet handed out in this run: the base name the first time, then "base 2", "base 3" ...
     */
    public static String getUniqueNameForDocument(String baseName) {
        synchronized (nameCounts) {
            Integer count = nameCounts.get(baseName);
            int next = count == null ? 1 : count + 1;
            nameCounts.put(baseName, next);
            return next == 1 ? baseName : baseName + " " + next;
        }
    }

    /**
     * A PluginDocument loaded through an AnnotatedPluginDocument is given a getAnnotatedPluginDocument() method
     * that leads back to it.
     *
     * @return the AnnotatedPluginDocument that the PluginDocument was loaded from, or null if it wasn't
     */
    public static AnnotatedPluginDocument getAnnotatedPluginDocumentThatContains(PluginDocument pluginDocument) {
        if (pluginDocument == null) {
            return null;
        }
        try {
            Method method = pluginDocument.getClass().getMethod("getAnnotatedPluginDocument");
            if (!AnnotatedPluginDocument.class.isAssignableFrom(method.getReturnType())) {
                return null;
            }
            return (AnnotatedPluginDocument) method.invoke(pluginDocument);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
