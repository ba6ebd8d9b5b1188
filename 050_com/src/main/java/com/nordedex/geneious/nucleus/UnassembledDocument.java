package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.MustReturnPromptly;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.utilities.XmlUtilities;

import java.io.IOException;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.jdom.Element;

/**
 * A representation of a Geneious document that has yet to be assembled into a pure Java object (usually an AnnotatedPluginDocument).
 * It keeps the xml summary separate from the element provider that supplies the document data.
 */
public final class UnassembledDocument<EP extends ElementProvider> {

    public final DocumentInfo documentInfo;
    public final Element summaryElement;
    /**
     * The provider is built only on demand, from whatever API is supplied at that time.
     */
    private final Function<DataManagementApi, EP> elementProviderConstructor;

    /**
     * @param documentInfo from which this UnassembledDocument was created.
     * @param summaryElement The XML root element of the summary data building this object. This usually describes metadata about the document and how to build the document.
     *                       It will be cloned in the constructor.
     * @param elementProviderConstructor A Function responsible for constructing an ElementProvider on demand.
     */
    public UnassembledDocument(DocumentInfo documentInfo, Element summaryElement, @Nonnull Function<DataManagementApi, EP> elementProviderConstructor) {
        this.documentInfo = documentInfo;
        // The element is cloned so the URN reassignment below does not alter the caller's element,
        // and later changes by the caller do not reach this one.
        this.summaryElement = XmlUtilities.cloneElement(summaryElement);
        this.elementProviderConstructor = elementProviderConstructor;
        // The summary's URN is always replaced with one made from the document ID, whatever URN
        // the element carried, including URN_FOR_UPLOADING set at write time.
        PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(this.summaryElement, UrnUtilities.makeFromUuid(documentInfo.getDocumentID()));
    }

    /**
     * @return an element provider built by the element provider constructor for the given data api
     */
    @MustReturnPromptly
    public EP buildElementProvider(DataManagementApi dataApi) {
        // The function runs on every call and decides for itself whether a new provider is built;
        // it must not block.
        return elementProviderConstructor.apply(dataApi);
    }

    /**
     * A builder of UnassembledDocuments.
     */
    public interface Builder {
        /**
         * Builds an UnassembledDocument for the given document info.
         * @throws IOException if an IO operation during the write fails.
         */
        UnassembledDocument<? extends ElementProvider> build(DocumentInfo recordInfo) throws IOException;
    }
}
