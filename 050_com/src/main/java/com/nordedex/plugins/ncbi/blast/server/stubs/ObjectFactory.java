package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _RemoveDatabaseResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "removeDatabaseResponse");
    private final static QName _AddBlastDatabaseFromFile_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "addBlastDatabaseFromFile");
    private final static QName _GetDatabasesResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "getDatabasesResponse");
    private final static QName _AddBlastDatabaseFromDocuments_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "addBlastDatabaseFromDocuments");
    private final static QName _GetRetrievalStatus_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "getRetrievalStatus");
    private final static QName _SubmitBlastJobResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "submitBlastJobResponse");
    private final static QName _GetBlastResult_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "getBlastResult");
    private final static QName _SubmitBlastJob_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "submitBlastJob");
    private final static QName _GetAddDatabaseProgress_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "getAddDatabaseProgress");
    private final static QName _SubmitFullDocumentRetrievalJob_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "submitFullDocumentRetrievalJob");
    private final static QName _GetRetrievalStatusResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "getRetrievalStatusResponse");
    private final static QName _AddBlastDatabaseFromDocumentsResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "addBlastDatabaseFromDocumentsResponse");
    private final static QName _GetBlastResultResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "getBlastResultResponse");
    private final static QName _AddBlastDatabaseFromFileResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "addBlastDatabaseFromFileResponse");
    private final static QName _RemoteOperationFaultBean_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "RemoteOperationFaultBean");
    private final static QName _SubmitFullDocumentRetrievalJobResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "submitFullDocumentRetrievalJobResponse");
    private final static QName _GetDatabases_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "getDatabases");
    private final static QName _GetAddDatabaseProgressResponse_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "getAddDatabaseProgressResponse");
    private final static QName _RemoveDatabase_QNAME = new QName("http://blast.geneiousserver.nordedex.com/", "removeDatabase");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.nordedex.plugins.ncbi.blast.server.stubs
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link GetRetrievalStatusResponse }
     * 
     */
    public GetRetrievalStatusResponse createGetRetrievalStatusResponse() {
        // Each no-argument creator returns a new, empty bean. Nothing is cached or shared between
        // calls, so callers may fill the result freely.
        return new GetRetrievalStatusResponse();
    }

    /**
     * Create an instance of {@link SubmitBlastJobResponse }
     * 
     */
    public SubmitBlastJobResponse createSubmitBlastJobResponse() {
        return new SubmitBlastJobResponse();
    }

    /**
     * Create an instance of {@link AddBlastDatabaseFromFileResponse }
     * 
     */
    public AddBlastDatabaseFromFileResponse createAddBlastDatabaseFromFileResponse() {
        return new AddBlastDatabaseFromFileResponse();
    }

    /**
     * Create an instance of {@link GetDatabases }
     * 
     */
    public GetDatabases createGetDatabases() {
        return new GetDatabases();
    }

    /**
     * Create an instance of {@link RemoteOperationFaultBean }
     * 
     */
    public RemoteOperationFaultBean createRemoteOperationFaultBean() {
        // The fault detail bean is built here like any other type, so faults are unmarshalled
        // through the same registry as normal replies.
        return new RemoteOperationFaultBean();
    }

    /**
     * Create an instance of {@link AddBlastDatabaseFromDocuments }
     * 
     */
    public AddBlastDatabaseFromDocuments createAddBlastDatabaseFromDocuments() {
        return new AddBlastDatabaseFromDocuments();
    }

    /**
     * Create an instance of {@link GetAddDatabaseProgressResponse }
     * 
     */
    public GetAddDatabaseProgressResponse createGetAddDatabaseProgressResponse() {
        return new GetAddDatabaseProgressResponse();
    }

    /**
     * Create an instance of {@link AddBlastDatabaseFromFile }
     * 
     */
    public AddBlastDatabaseFromFile createAddBlastDatabaseFromFile() {
        return new AddBlastDatabaseFromFile();
    }

    /**
     * Create an instance of {@link GetRetrievalStatus }
     * 
     */
    public GetRetrievalStatus createGetRetrievalStatus() {
        return new GetRetrievalStatus();
    }

    /**
     * Create an instance of {@link GetAddDatabaseProgress }
     * 
     */
    public GetAddDatabaseProgress createGetAddDatabaseProgress() {
        return new GetAddDatabaseProgress();
    }

    /**
     * Create an instance of {@link SerializableStackTraceElement }
     * 
     */
    public SerializableStackTraceElement createSerializableStackTraceElement() {
        // Stack frames inside a fault are their own type and need their own creator, so the whole
        // fault graph can be instantiated.
        return new SerializableStackTraceElement();
    }

    /**
     * Create an instance of {@link RemoveDatabase }
     * 
     */
    public RemoveDatabase createRemoveDatabase() {
        return new RemoveDatabase();
    }

    /**
     * Create an instance of {@link GetDatabasesResponse }
     * 
     */
    public GetDatabasesResponse createGetDatabasesResponse() {
        return new GetDatabasesResponse();
    }

    /**
     * Create an instance of {@link SubmitBlastJob }
     * 
     */
    public SubmitBlastJob createSubmitBlastJob() {
        return new SubmitBlastJob();
    }

    /**
     * Create an instance of {@link AddBlastDatabaseFromDocumentsResponse }
     * 
     */
    public AddBlastDatabaseFromDocumentsResponse createAddBlastDatabaseFromDocumentsResponse() {
        return new AddBlastDatabaseFromDocumentsResponse();
    }

    /**
     * Create an instance of {@link ExportedDocumentsData }
     * 
     */
    public ExportedDocumentsData createExportedDocumentsData() {
        return new ExportedDocumentsData();
    }

    /**
     * Create an instance of {@link SubmitFullDocumentRetrievalJob }
     * 
     */
    public SubmitFullDocumentRetrievalJob createSubmitFullDocumentRetrievalJob() {
        return new SubmitFullDocumentRetrievalJob();
    }

    /**
     * Create an instance of {@link SubmitFullDocumentRetrievalJobResponse }
     * 
     */
    public SubmitFullDocumentRetrievalJobResponse createSubmitFullDocumentRetrievalJobResponse() {
        return new SubmitFullDocumentRetrievalJobResponse();
    }

    /**
     * Create an instance of {@link GetBlastResult }
     * 
     */
    public GetBlastResult createGetBlastResult() {
        return new GetBlastResult();
    }

    /**
     * Create an instance of {@link RemoveDatabaseResponse }
     * 
     */
    public RemoveDatabaseResponse createRemoveDatabaseResponse() {
        return new RemoveDatabaseResponse();
    }

    /**
     * Create an instance of {@link UrnAndRevision }
     * 
     */
    public UrnAndRevision createUrnAndRevision() {
        return new UrnAndRevision();
    }

    /**
     * Create an instance of {@link ServerBlastDatabase }
     * 
     */
    public ServerBlastDatabase createServerBlastDatabase() {
        // The items of the getDatabases reply list are created through this type.
        return new ServerBlastDatabase();
    }

    /**
     * Create an instance of {@link CurrentProgress }
     * 
     */
    public CurrentProgress createCurrentProgress() {
        // The progress type is shared by the database-progress and retrieval-status replies.
        return new CurrentProgress();
    }

    /**
     * Create an instance of {@link StringToStringEntry }
     * 
     */
    public StringToStringEntry createStringToStringEntry() {
        return new StringToStringEntry();
    }

    /**
     * Create an instance of {@link GetBlastResultResponse }
     * 
     */
    public GetBlastResultResponse createGetBlastResultResponse() {
        return new GetBlastResultResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "removeDatabaseResponse")
    public JAXBElement<RemoveDatabaseResponse> createRemoveDatabaseResponse(RemoveDatabaseResponse value) {
        // The third argument is the scope. It is null because these are global elements, not ones
        // local to an enclosing type. A null value is accepted, and the element then reports
        // isNil() as true.
        return new JAXBElement<RemoveDatabaseResponse>(_RemoveDatabaseResponse_QNAME, RemoveDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddBlastDatabaseFromFile }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "addBlastDatabaseFromFile")
    public JAXBElement<AddBlastDatabaseFromFile> createAddBlastDatabaseFromFile(AddBlastDatabaseFromFile value) {
        // This overloads the no-argument creator of the same name. That one builds the bean; this
        // one only wraps an existing bean under its element name.
        return new JAXBElement<AddBlastDatabaseFromFile>(_AddBlastDatabaseFromFile_QNAME, AddBlastDatabaseFromFile.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDatabasesResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getDatabasesResponse")
    public JAXBElement<GetDatabasesResponse> createGetDatabasesResponse(GetDatabasesResponse value) {
        return new JAXBElement<GetDatabasesResponse>(_GetDatabasesResponse_QNAME, GetDatabasesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddBlastDatabaseFromDocuments }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "addBlastDatabaseFromDocuments")
    public JAXBElement<AddBlastDatabaseFromDocuments> createAddBlastDatabaseFromDocuments(AddBlastDatabaseFromDocuments value) {
        return new JAXBElement<AddBlastDatabaseFromDocuments>(_AddBlastDatabaseFromDocuments_QNAME, AddBlastDatabaseFromDocuments.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetRetrievalStatus }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getRetrievalStatus")
    public JAXBElement<GetRetrievalStatus> createGetRetrievalStatus(GetRetrievalStatus value) {
        // The wrapped bean's jobId is a primitive, so an unset id is sent as 0.
        return new JAXBElement<GetRetrievalStatus>(_GetRetrievalStatus_QNAME, GetRetrievalStatus.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubmitBlastJobResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "submitBlastJobResponse")
    public JAXBElement<SubmitBlastJobResponse> createSubmitBlastJobResponse(SubmitBlastJobResponse value) {
        return new JAXBElement<SubmitBlastJobResponse>(_SubmitBlastJobResponse_QNAME, SubmitBlastJobResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetBlastResult }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getBlastResult")
    public JAXBElement<GetBlastResult> createGetBlastResult(GetBlastResult value) {
        // The wrapped bean's jobId is a primitive, so an unset id is sent as 0.
        return new JAXBElement<GetBlastResult>(_GetBlastResult_QNAME, GetBlastResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubmitBlastJob }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "submitBlastJob")
    public JAXBElement<SubmitBlastJob> createSubmitBlastJob(SubmitBlastJob value) {
        return new JAXBElement<SubmitBlastJob>(_SubmitBlastJob_QNAME, SubmitBlastJob.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAddDatabaseProgress }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getAddDatabaseProgress")
    public JAXBElement<GetAddDatabaseProgress> createGetAddDatabaseProgress(GetAddDatabaseProgress value) {
        return new JAXBElement<GetAddDatabaseProgress>(_GetAddDatabaseProgress_QNAME, GetAddDatabaseProgress.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubmitFullDocumentRetrievalJob }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "submitFullDocumentRetrievalJob")
    public JAXBElement<SubmitFullDocumentRetrievalJob> createSubmitFullDocumentRetrievalJob(SubmitFullDocumentRetrievalJob value) {
        return new JAXBElement<SubmitFullDocumentRetrievalJob>(_SubmitFullDocumentRetrievalJob_QNAME, SubmitFullDocumentRetrievalJob.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetRetrievalStatusResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getRetrievalStatusResponse")
    public JAXBElement<GetRetrievalStatusResponse> createGetRetrievalStatusResponse(GetRetrievalStatusResponse value) {
        return new JAXBElement<GetRetrievalStatusResponse>(_GetRetrievalStatusResponse_QNAME, GetRetrievalStatusResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddBlastDatabaseFromDocumentsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "addBlastDatabaseFromDocumentsResponse")
    public JAXBElement<AddBlastDatabaseFromDocumentsResponse> createAddBlastDatabaseFromDocumentsResponse(AddBlastDatabaseFromDocumentsResponse value) {
        return new JAXBElement<AddBlastDatabaseFromDocumentsResponse>(_AddBlastDatabaseFromDocumentsResponse_QNAME, AddBlastDatabaseFromDocumentsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetBlastResultResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getBlastResultResponse")
    public JAXBElement<GetBlastResultResponse> createGetBlastResultResponse(GetBlastResultResponse value) {
        return new JAXBElement<GetBlastResultResponse>(_GetBlastResultResponse_QNAME, GetBlastResultResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddBlastDatabaseFromFileResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "addBlastDatabaseFromFileResponse")
    public JAXBElement<AddBlastDatabaseFromFileResponse> createAddBlastDatabaseFromFileResponse(AddBlastDatabaseFromFileResponse value) {
        return new JAXBElement<AddBlastDatabaseFromFileResponse>(_AddBlastDatabaseFromFileResponse_QNAME, AddBlastDatabaseFromFileResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoteOperationFaultBean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "RemoteOperationFaultBean")
    public JAXBElement<RemoteOperationFaultBean> createRemoteOperationFaultBean(RemoteOperationFaultBean value) {
        // Fault elements use the same namespace as the operations. This lets the @WebFault on the
        // service exception find its detail here.
        return new JAXBElement<RemoteOperationFaultBean>(_RemoteOperationFaultBean_QNAME, RemoteOperationFaultBean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubmitFullDocumentRetrievalJobResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "submitFullDocumentRetrievalJobResponse")
    public JAXBElement<SubmitFullDocumentRetrievalJobResponse> createSubmitFullDocumentRetrievalJobResponse(SubmitFullDocumentRetrievalJobResponse value) {
        return new JAXBElement<SubmitFullDocumentRetrievalJobResponse>(_SubmitFullDocumentRetrievalJobResponse_QNAME, SubmitFullDocumentRetrievalJobResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDatabases }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getDatabases")
    public JAXBElement<GetDatabases> createGetDatabases(GetDatabases value) {
        // The wrapped bean has no fields, so the value only needs to be non-null for a normal,
        // non-nil element.
        return new JAXBElement<GetDatabases>(_GetDatabases_QNAME, GetDatabases.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAddDatabaseProgressResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getAddDatabaseProgressResponse")
    public JAXBElement<GetAddDatabaseProgressResponse> createGetAddDatabaseProgressResponse(GetAddDatabaseProgressResponse value) {
        return new JAXBElement<GetAddDatabaseProgressResponse>(_GetAddDatabaseProgressResponse_QNAME, GetAddDatabaseProgressResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "removeDatabase")
    public JAXBElement<RemoveDatabase> createRemoveDatabase(RemoveDatabase value) {
        // If the wrapped bean's databaseName is null, the name element is left out of the request.
        return new JAXBElement<RemoveDatabase>(_RemoveDatabase_QNAME, RemoveDatabase.class, null, value);
    }

}
