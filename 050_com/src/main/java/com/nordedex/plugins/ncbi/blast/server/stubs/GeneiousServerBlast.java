/*
 * Declares the JAX-WS service endpoint interface for a remote BLAST server. A proxy from
 * GeneiousServerBlastService.getGeneiousServerBlastPort implements it and turns each call into a
 * SOAP request and response through the wrapper beans named in its annotations. The operations
 * fall into two groups. The first is BLAST and full-document-retrieval jobs, which are submitted
 * for an int and then queried with an int jobId. The second is server database management: the two
 * add operations return a String, and getAddDatabaseProgress takes a String sent on the wire as
 * "arg0". Every operation except getRetrievalStatus declares RemoteDatabaseServiceException for
 * server faults.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and targetNamespace form the qualified port type name, which must match the server's
 * WSDL. The same namespace string recurs in every wrapper annotation below, so changing it means
 * changing all of them together.
 */
@WebService(targetNamespace = "http://blast.geneiousserver.nordedex.com/", name = "GeneiousServerBlast")
@XmlSeeAlso({
        // Listing ObjectFactory adds it, and the types its factory methods reference, to the JAXB
        // context used to marshal these calls. Types not named in any method signature can then
        // still be bound.
        ObjectFactory.class
})
public interface GeneiousServerBlast {


    // Uses document/literal wrapped style: the request is marshalled as a SubmitBlastJob bean and
    // the reply is read from SubmitBlastJobResponse, and each localName must match a WSDL element.
    // Each @WebParam name, not the Java parameter name, sets the XML element. So filesToUpload
    // travels as "sequenceSelection", createFilteredResultLists as
    // "filterResultsIntoListsBasedOnHavingHits", queryCentricResultsOnly as
    // "queryCentricResultOnly", and the first argument as "GeneiousVersion" with a capital G. An
    // empty targetNamespace leaves these elements and the result unqualified. Java parameters can
    // be renamed freely, but changing the name strings changes the wire format.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "submitBlastJob", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.SubmitBlastJob")
    @ResponseWrapper(localName = "submitBlastJobResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.SubmitBlastJobResponse")
    public int submitBlastJob(
            @WebParam(name = "GeneiousVersion", targetNamespace = "")
            String geneiousVersion,
            @WebParam(name = "pluginVersion", targetNamespace = "")
            String pluginVersion,
            @WebParam(name = "documents", targetNamespace = "")
            ExportedDocumentsData documents,
            @WebParam(name = "sequenceSelection", targetNamespace = "")
            DataHandler filesToUpload,
            @WebParam(name = "extendedOptions", targetNamespace = "")
            List<StringToStringEntry> extendedOptions,
            @WebParam(name = "database", targetNamespace = "")
            String database,
            @WebParam(name = "program", targetNamespace = "")
            String program,
            @WebParam(name = "maxHits", targetNamespace = "")
            int maxHits,
            @WebParam(name = "extendRange", targetNamespace = "")
            int extendRange,
            @WebParam(name = "fullyAnnotateHitDocuments", targetNamespace = "")
            boolean fullyAnnotateHitDocuments,
            @WebParam(name = "filterResultsIntoListsBasedOnHavingHits", targetNamespace = "")
            boolean createFilteredResultLists,
            @WebParam(name = "queryCentricResultOnly", targetNamespace = "")
            boolean queryCentricResultsOnly
    ) throws RemoteDatabaseServiceException;

    /**
     * Returns the blast result for the supplied jobId.
     *
     * @param jobId
     * @return
     *     returns ExportedDocumentsData
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getBlastResult", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.GetBlastResult")
    @ResponseWrapper(localName = "getBlastResultResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.GetBlastResultResponse")
    public ExportedDocumentsData getBlastResult(
            @WebParam(name = "jobId", targetNamespace = "")
            int jobId
    ) throws RemoteDatabaseServiceException;

    // Unlike submitBlastJob, this operation declares program before documents. urnsToNotRetrieve
    // is a plain list of URN strings rather than UrnAndRevision entries. Its request and reply use
    // the SubmitFullDocumentRetrievalJob wrapper beans, which are matched to the WSDL by localName
    // in the same way as the other operations.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "submitFullDocumentRetrievalJob", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.SubmitFullDocumentRetrievalJob")
    @ResponseWrapper(localName = "submitFullDocumentRetrievalJobResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.SubmitFullDocumentRetrievalJobResponse")
    public int submitFullDocumentRetrievalJob(
            @WebParam(name = "GeneiousVersion", targetNamespace = "")
            String geneiousVersion,
            @WebParam(name = "pluginVersion", targetNamespace = "")
            String pluginVersion,
            @WebParam(name = "program", targetNamespace = "")
            String program,
            @WebParam(name = "documents", targetNamespace = "")
            ExportedDocumentsData documents,
            @WebParam(name = "urnsToNotRetrieve", targetNamespace = "")
            List<String> urnsToNotRetrieve) throws RemoteDatabaseServiceException;

    /**
     * Returns the progress of the retrieval job with the given id.
     *
     * @param jobId
     * @return
     *     returns CurrentProgress
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getRetrievalStatus", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.GetRetrievalStatus")
    @ResponseWrapper(localName = "getRetrievalStatusResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.GetRetrievalStatusResponse")
    public CurrentProgress getRetrievalStatus(
            @WebParam(name = "jobId", targetNamespace = "")
            int jobId
    );

    /**
     * Add a blast database from a file.
     *
     * @param file The file to add to the database.
     * @param databaseName The name of the database to create
     * @param typeId the type of the database
     * @throws RemoteDatabaseServiceException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addBlastDatabaseFromFile", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.AddBlastDatabaseFromFile")
    @ResponseWrapper(localName = "addBlastDatabaseFromFileResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.AddBlastDatabaseFromFileResponse")
    public String addBlastDatabaseFromFile(
            @WebParam(name = "fileHandler", targetNamespace = "")
            DataHandler file,
            @WebParam(name = "databaseName", targetNamespace = "")
            String databaseName,
            @WebParam(name = "type", targetNamespace = "")
            String typeId) throws RemoteDatabaseServiceException;

    /**
     * Returns the progress of adding a blast database.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAddDatabaseProgress", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.GetAddDatabaseProgress")
    @ResponseWrapper(localName = "getAddDatabaseProgressResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.GetAddDatabaseProgressResponse")
    public CurrentProgress getAddDatabaseProgress(
            @WebParam(name = "arg0", targetNamespace = "")
            String databaseAdditionStatusUrl) throws RemoteDatabaseServiceException;

    /**
     * Add a blast database from documents.
     *
     * @param documentsData The documents to add
     * @param databaseName The name of the database to create
     * @throws RemoteDatabaseServiceException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addBlastDatabaseFromDocuments", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.AddBlastDatabaseFromDocuments")
    @ResponseWrapper(localName = "addBlastDatabaseFromDocumentsResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.AddBlastDatabaseFromDocumentsResponse")
    public String addBlastDatabaseFromDocuments(
            @WebParam(name = "documentsData", targetNamespace = "")
            ExportedDocumentsData documentsData,
            @WebParam(name = "databaseName", targetNamespace = "")
            String databaseName
    ) throws RemoteDatabaseServiceException;

    /**
     * Delete a blast database.
     *
     * @param databaseName The name of the database to remove.
     */
    @WebMethod
    @RequestWrapper(localName = "removeDatabase", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.RemoveDatabase")
    @ResponseWrapper(localName = "removeDatabaseResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.RemoveDatabaseResponse")
    public void removeDatabase(
            @WebParam(name = "databaseName", targetNamespace = "")
            String databaseName) throws RemoteDatabaseServiceException;


    /**
     * Returns a list of databases that exist on the server and can be used by this service.
     *
     * @return the databases
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDatabases", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.GetDatabases")
    @ResponseWrapper(localName = "getDatabasesResponse", targetNamespace = "http://blast.geneiousserver.nordedex.com/", className = "com.nordedex.plugins.ncbi.blast.server.stubs.GetDatabasesResponse")
    public List<ServerBlastDatabase> getDatabases() throws RemoteDatabaseServiceException;
}
