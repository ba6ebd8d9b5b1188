/*
 * Maps the RemoteDatabaseApi operations onto calls to a generated web-service stub, converting
 * between the client's folder, document and URN types and the stub's transfer objects. Most public
 * methods follow one pattern. They convert the arguments (URNs to strings, XML elements and local
 * files to streaming DataHandlers), make one stub call, then map the reply back. Stub faults and
 * transport WebServiceExceptions go through the shared ServiceExceptionHandler, while local I/O
 * and URN parse errors are wrapped directly. Outgoing documents are built by toRemoteDocument, and
 * releaseStreams closes their streams in a finally block after the save call. Replies carrying XML
 * are parsed on one shared SAXBuilder under a lock.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.privateApi.ElementInputStream;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.serverDatabase.AnnotatedDocumentInfo;
import com.nordedex.plugins.serverDatabase.DatabaseAdmin;
import com.nordedex.plugins.serverDatabase.DocumentRecord;
import com.nordedex.plugins.serverDatabase.ElementRecord;
import com.nordedex.plugins.serverDatabase.FileDataStore;
import com.nordedex.plugins.serverDatabase.FolderInfo;
import com.nordedex.plugins.serverDatabase.FolderNode;
import com.nordedex.plugins.serverDatabase.FolderRecord;
import com.nordedex.plugins.serverDatabase.IncorrectRoleException;
import com.nordedex.plugins.serverDatabase.NamedValue;
import com.nordedex.plugins.serverDatabase.RemoteDatabaseApi;
import com.nordedex.plugins.serverDatabase.SerializedElementInputStream;
import com.nordedex.plugins.serverDatabase.ServiceExceptionHandler;
import com.nordedex.plugins.serverDatabase.SizedStream;
import com.nordedex.plugins.serverDatabase.SpecialElementInfo;
import com.nordedex.plugins.serverDatabase.StreamDataSource;
import com.nordedex.plugins.serverDatabase.UrnChanges;
import com.nordedex.plugins.serverDatabase.XmlFormats;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.BooleanIndexValue;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.DateIndexValue;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.DoubleIndexValue;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FileDataHandler;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FloatIndexValue;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebService;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.IntegerIndexValue;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.LongIndexValue;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteAnnotatedPluginDocument;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteCountForFolder;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException_Exception;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentElement;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentRemovalResult;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentTimestamp;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteElementTimestamp;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderInformation;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderRow;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderTree;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteSearchField;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteXmlStreamHandler;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.StringIndexValue;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.UrnsToFolderId;
import com.nordedex.utilities.VersionNumberUtilities;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.WebServiceException;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Holds the stub, the admin wrapper, the login credentials and the exception translator for the
 * whole life of the client; none of them are replaced after construction.
 */
public class DatabaseWebServiceClient implements RemoteDatabaseApi {

    /**
     * The single stub that every remote call goes through; the constructor hands the same instance
     * to folderOperations.
     */
    private GeneiousDatabaseWebService webService;
    /**
     * Admin view built on the same stub and exception handler, returned as is by getCurrentUser.
     */
    private WebServiceUserAdmin folderOperations;
    /**
     * The credentials are sent only by the login call in getDatabaseName; no other method passes
     * them to the server.
     */
    private String username;
    private String password;

    /**
     * One parser shared by all calls; getDocumentInfos locks on it while parsing, because a JDOM
     * SAXBuilder instance is not meant to run several builds at once.
     */
    private final SAXBuilder xmlBuilder = new FastSaxBuilder();

    /**
     * Turns stub faults and transport WebServiceExceptions into DatabaseServiceException; local
     * IOException and MalformedURNException are instead wrapped with a new
     * DatabaseServiceException whose third argument is false.
     */
    private ServiceExceptionHandler exceptionHandler;

    /**
     * Package-private, so clients are created from inside this package; the admin wrapper is built
     * here so that both objects share one stub and one handler.
     */
    DatabaseWebServiceClient(GeneiousDatabaseWebService service, String username, String password, ServiceExceptionHandler exceptionHandler) {
        this.webService = service;
        this.folderOperations = new WebServiceUserAdmin(webService, exceptionHandler);
        this.username = username;
        this.password = password;
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Returns the wrapper made in the constructor without any server call.
     */
    public DatabaseAdmin getCurrentUser() {
        return folderOperations;
    }

    /**
     * Always returns a String and never throws for a transport failure: it gives either an
     * explanatory message or the result of the login call, so callers cannot tell the two apart by
     * type.
     */
    public String getDatabaseName() {
        try {

            // The client's own version is checked first, so an outdated client gets a readable
            // message before any login; for example, a client at 5.0 against a required 5.1
            // compares below zero and returns the message.
            String requiredVersion = webService.getMinimumSupportedVersionOfGeneious();
            if(VersionNumberUtilities.compare(Program.version(), requiredVersion) < 0) {
                return "The database server requires Geneious version " + requiredVersion;
            }
            String coreVersion = webService.getGeneiousCoreVersion();
            // Servers whose core version compares below 4.9.0 are refused with an upgrade message;
            // the stored credentials are sent only once both checks pass.
            if(VersionNumberUtilities.compare(coreVersion, "4.9.0") < 0) {
                return "The server is incompatible with this version of Geneious and requires upgrading.  Contact your administrator and get them to upgrade the server";
            }

            return webService.login(username, password);
        }
        catch (WebServiceException e) {
            return e.getMessage();
        }
    }

    /**
     * Asks the server to create the child folder under parentId with the given name, source and
     * flags, and converts the reply with toFolder.
     */
    public FolderInfo addFolder(int parentId, String name, int source, boolean silent, boolean checkPerms, final int retryCount) throws DatabaseServiceException {
        try {
            return toFolder(webService.createChildFolderInDatabase(parentId, name, source, silent, checkPerms));
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Forwards the position and sort order in a single server call; nothing is returned, so
     * success shows only as the absence of an exception.
     */
    public void setFolderOrder(int folderId, int position, int sortOrder) throws DatabaseServiceException {
        try {
            webService.moveToDatabaseFolder(folderId, position, sortOrder);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends the folder pair, together with the URN sets keyed by folder id, to the server's
     * child-folder deletion call and maps the reply through toRemovalResult.
     */
    public UrnChanges getFolderContents(int parentFolderId, int folderId, Map<Integer, Set<URN>> urnsByParent) throws IncorrectRoleException, DatabaseServiceException {
        // One UrnsToFolderId is built per map entry, so an empty map sends an empty list.
        List<UrnsToFolderId> urns = new ArrayList<UrnsToFolderId>(urnsByParent.size());
        for (Map.Entry<Integer, Set<URN>> entry : urnsByParent.entrySet()) {
            UrnsToFolderId idToUrns = new UrnsToFolderId();
            idToUrns.setFolderId(entry.getKey());
            // URN strings are appended to the list the stub's getter returns, so this step relies
            // on that list being the stub's own backing list.
            List<String> urnStrings = idToUrns.getUrnStrings();
            for (URN urn : entry.getValue()) {
                urnStrings.add(urn.toString());
            }
            urns.add(idToUrns);
        }
        try {
            return toRemovalResult(webService.deleteChildFolderFromDatabase(parentFolderId, folderId, urns));
        }
        catch(RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }


    /**
     * Returns the server's hidden folder names as an array; sizing the array to the list lets
     * toArray fill it in place.
     */
    public String[] listRoles() throws DatabaseServiceException {
        try {
            List<String> fedFolders = webService.getHiddenFolderNamesFromDatabase();
            return fedFolders.toArray(new String[fedFolders.size()]);
        }
        catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts each hidden-folder record the server reports with toFolder, keeping the server's
     * order.
     */
    public List<FolderInfo> getSubfolders(int userFolderId) throws DatabaseServiceException {
        try {
            List<RemoteFolderInformation> hiddenFolderDetailsForUser = webService.getHiddenFolderDetailsForUser();
            List<FolderInfo> result = new ArrayList<FolderInfo>();
            for (RemoteFolderInformation information : hiddenFolderDetailsForUser) {
                result.add(toFolder(information));
            }
            return result;
        }
        catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * A null reply is passed back as null rather than converted, because toFolder would
     * dereference it.
     */
    public FolderInfo createRootFolder(String name, boolean silent, int retryCount) throws DatabaseServiceException {
        try {
            RemoteFolderInformation hiddenFolderInformationFromDatabase = webService.getHiddenFolderInformationFromDatabase(name, silent);
            if(hiddenFolderInformationFromDatabase == null) {
                return null;
            }
            return toFolder(hiddenFolderInformationFromDatabase);
        }
        catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);

        }
    }

    /**
     * Shared mapping from the stub's folder information to FolderInfo; the modified value is taken
     * as milliseconds since the epoch, as Timestamp(long) expects.
     */
    private static FolderInfo toFolder(RemoteFolderInformation information) {
        return new FolderInfo(information.getFolderId(), information.getName(), information.getGroupId(), new Timestamp(information.getModified()));
    }

    /**
     * Sends the rename as one server call with no local checks.
     */
    public void renameFolder(int folderId, String to) throws DatabaseServiceException {
        try {
            webService.renameFolderInDatabase(folderId, to);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Asks the server to move the document identified by urn from fromFolderId into toFolderId,
     * and wraps the server's long reply in a Timestamp as milliseconds.
     */
    public Timestamp uploadDocument(int toFolderId, int fromFolderId, URN urn, ProgressListener progressListener) throws DatabaseServiceException {
        try {

            long timestamp = webService.moveDocumentToThisDatabaseFolder(toFolderId, fromFolderId, urn.toString());
            return new Timestamp(timestamp);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Asks the server to remove the document from fromFolderId and maps the reply through
     * toRemovalResult.
     */
    public UrnChanges getDocumentFolder(int fromFolderId, URN urn) throws DatabaseServiceException {
        try {
            return toRemovalResult(webService.removeDocumentFromDatabase(fromFolderId, urn.toString()));
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Parses both URN string lists of the removal result into URN objects. A single malformed
     * string aborts the whole conversion with a DatabaseServiceException that carries the parse
     * message, so no partial UrnChanges is ever returned.
     */
    private static UrnChanges toRemovalResult(RemoteDocumentRemovalResult removed) throws DatabaseServiceException {
        try {
            UrnChanges changes = new UrnChanges();
            for(String urn : removed.getDocumentsRemoved()) {
                changes.addedUrns.add(new URN(urn));
            }
            for(String urn : removed.getDocumentsStillReferenced()) {
                changes.removedUrns.add(new URN(urn));
            }
            return changes;
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, "Received invalid urn string: " + e.getMessage(), false);
        }
    }

    /**
     * Fetches the stored element XML for all URNs in one call and parses each reply. A reply that
     * cannot be read or parsed is skipped and its URN reported, so the list returned may be
     * shorter than the request: with three replies and one corrupt, two records come back and the
     * dialog lists one URN.
     */
    public List<ElementRecord> getDocumentInfos(List<URN> urns, int retryCount) throws DatabaseServiceException {
        try {
            List<RemoteDocumentElement> elements = webService.getDocumentElementsForUrns(toUrnStrings(urns));
            List<ElementRecord> records = new ArrayList<ElementRecord>(elements.size());
            StringBuilder corruptUrns = new StringBuilder();
            for(RemoteDocumentElement element : elements) {
                try {
                    Element xml = null;
                    // The lock covers both obtaining the stream and building the document, so
                    // concurrent callers parse one at a time on the shared builder.
                    synchronized (xmlBuilder) {
                        DataHandler handler = element.getElementStreamHandler();
                        // For streaming handlers readOnce reads the attachment straight from the
                        // transport and may be called only once per handler; other handlers fall
                        // back to getInputStream.
                        xml = xmlBuilder.build(handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream()).getRootElement();
                    }
                    records.add(new ElementRecord(element.getUrnString(), xml, new Timestamp(element.getModified())));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Each failed URN is followed by a newline so the dialog shows one per line;
                    // two failures give "a\nb\n".
                    corruptUrns.append(element.getUrnString()).append("\n");
                } catch (JDOMException e) {
                    e.printStackTrace();
                    corruptUrns.append(element.getUrnString()).append("\n");
                }
            }
            // The dialog appears only when something failed and the code is running neither from a
            // script nor under test, so unattended runs get just the printed stack traces.
            if(corruptUrns.length() > 0 && !CommonUtilities.isRunningFromScript() && !TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + corruptUrns.toString());
            }
            return records;
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    private static List<String> toUrnStrings(List<URN> urns) {
        List<String> urnStrings = new ArrayList<String>();
        for(URN urn : urns) {
            urnStrings.add(urn.toString());
        }
        return urnStrings;
    }

    /**
     * Parses in order; the first malformed string throws and the URNs parsed so far are discarded.
     */
    private static List<URN> toUrns(List<String> urnStrings) throws MalformedURNException {
        List<URN> urns = new ArrayList<URN>();
        for(String urnString : urnStrings) {
            urns.add(new URN(urnString));
        }
        return urns;
    }

    /**
     * Builds the transfer document, sends it with the match flag and returns the server's long
     * reply as a Timestamp; the finally block releases the document's streams whether the call
     * succeeded or failed.
     */
    public Timestamp saveDocument(int folderId, DocumentRecord record, boolean match, ProgressListener progressListener, int retryCount) throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument document = null;
        try {
            document = toRemoteDocument(record);
            long newDocId = webService.saveDocumentInDatabase(folderId, document, match);
            return new Timestamp(newDocId);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        finally {
            // If toRemoteDocument threw, document is still null and releaseStreams returns at
            // once.
            releaseStreams(document);
        }
    }

    /**
     * Turns a DocumentRecord into the stub document. The annotated and plugin XML become streamed
     * data handlers, each file the plugin XML refers to is attached as a file stream, each
     * document field is serialized separately, and the index values are sorted into typed lists by
     * key prefix. Nothing opened here is closed in this method; the callers' finally blocks pass
     * the result to releaseStreams.
     */
    private static RemoteAnnotatedPluginDocument toRemoteDocument(DocumentRecord record) throws DatabaseServiceException, IOException {
        Element annotatedXml = record.annotatedXml;
        Element xml = record.pluginXml;
        RemoteAnnotatedPluginDocument document = new RemoteAnnotatedPluginDocument();
        document.setUnread(record.unread);
        document.setUrnString(record.urn.toString());
        for(URN urn : record.refUrns) {
            document.getRefUrnStrings().add(urn.toString());
        }
        // The annotated XML and the plugin XML go through different stream classes, the plugin one
        // using the shared outputter, and each becomes its own handler.
        document.setAnnotatedDocumentHandler(toDataHandler(new SerializedElementInputStream(annotatedXml)));
        document.setPluginDocumentHandler(toDataHandler(new ElementInputStream(xml, XmlFormats.xmlOutputter())));

        List<FileDataHandler> fileHandlers = document.getFileHandlers();
        // Each id collected from the plugin XML is used both as the path recorded for the server
        // and as the local file path opened; a missing file raises FileNotFoundException, an
        // IOException that the save methods wrap.
        List<String> fileIds = FileDataStore.collectFileDataIds(xml);
        for(String fileId : fileIds) {
            FileDataHandler handler = new FileDataHandler();
            handler.setPathInXml(fileId);
            handler.setHandler(toDataHandler(new FileInputStream(new File(fileId))));
            fileHandlers.add(handler);
        }
        // Each DocumentField is serialized as a "documentField" element and streamed as its own
        // handler, in the record's order.
        for(DocumentField field : record.docFields) {
            document.getDocFieldHandlers().add(toDataHandler(new SerializedElementInputStream(XMLSerializer.classToXML("documentField", field))));
        }
        Map<String,List<NamedValue>> indexValues = record.indexValues;
        // Index values are routed by how their map key begins, checked in this order: boolean,
        // date, double, float, integer, long, string. A key such as "integerIndex" lands in the
        // integer list, while a key matching none of the prefixes is dropped without error.
        for(Map.Entry<String,List<NamedValue>> type : indexValues.entrySet()) {
            if(type.getKey().startsWith("boolean")) {
                for(NamedValue value : type.getValue()) {
                    BooleanIndexValue booleanValue = new BooleanIndexValue();
                    // The value's name becomes the stub's code in every typed branch below as
                    // well.
                    booleanValue.setCode(value.name);
                    booleanValue.setValue(value.value);
                    document.getBooleanIndexValues().add(booleanValue);
                }
            }
            else if(type.getKey().startsWith("date")) {
                for(NamedValue value : type.getValue()) {
                    DateIndexValue dateValue = new DateIndexValue();
                    dateValue.setCode(value.name);
                    dateValue.setValue(value.value);
                    document.getDateIndexValues().add(dateValue);
                }
            }
            else if(type.getKey().startsWith("double")) {
                for(NamedValue value : type.getValue()) {
                    DoubleIndexValue doubleValue = new DoubleIndexValue();
                    doubleValue.setCode(value.name);
                    doubleValue.setValue(value.value);
                    document.getDoubleIndexValues().add(doubleValue);
                }
            }
            else if(type.getKey().startsWith("float")) {
                for(NamedValue value : type.getValue()) {
                    FloatIndexValue floatValue = new FloatIndexValue();
                    floatValue.setCode(value.name);
                    floatValue.setValue(value.value);
                    document.getFloatIndexValues().add(floatValue);
                }
            }
            else if(type.getKey().startsWith("integer")) {
                for(NamedValue value : type.getValue()) {
                    IntegerIndexValue intValue = new IntegerIndexValue();
                    intValue.setCode(value.name);
                    intValue.setValue(value.value);
                    document.getIntegerIndexValues().add(intValue);
                }
            }
            else if(type.getKey().startsWith("long")) {
                for(NamedValue value : type.getValue()) {
                    LongIndexValue longValue = new LongIndexValue();
                    longValue.setCode(value.name);
                    longValue.setValue(value.value);
                    document.getLongIndexValues().add(longValue);
                }
            }
            else if(type.getKey().startsWith("string")) {
                for(NamedValue value : type.getValue()) {
                    StringIndexValue stringValue = new StringIndexValue();
                    stringValue.setCode(value.name);
                    stringValue.setValue(value.value);
                    document.getStringIndexValues().add(stringValue);
                }
            }
        }
        return document;
    }

    /**
     * Wraps the stream without reading it; the data is pulled only when the stub sends the
     * handler, so the stream has to stay open until the remote call returns.
     */
    @XmlMimeType("application/octet-stream")
    private static DataHandler toDataHandler(final InputStream stream) {
        return new DataHandler(new StreamDataSource(stream));
    }

    /**
     * Streams valueToSet to the server as additional XML stored under name for the document; the
     * finally block closes the input only after saveAdditionalXml has consumed it, so the close
     * cannot move earlier.
     */
    public void setDocumentXml(URN urn, String name, Element valueToSet, int retryCount) throws DatabaseServiceException {
        SerializedElementInputStream input = null;
        try {
            input = new SerializedElementInputStream(valueToSet);
            webService.saveAdditionalXml(urn.toString(), name, toDataHandler(input));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        finally {
            GeneralUtilities.attemptClose(input);
        }
    }

    /**
     * Returns null when the server has no such additional XML; otherwise a SizedStream pairing the
     * server's reported size with an open stream that the caller reads and closes.
     */
    public SizedStream downloadFile(URN urn, String column, ProgressListener progressListener, int retryCount) throws DatabaseServiceException {
        try {
            RemoteXmlStreamHandler additionalXml = webService.getAdditionalXml(urn.toString(), column);
            if(additionalXml == null) {
                return null;
            }
            DataHandler handler = additionalXml.getHandler();
            return new SizedStream(additionalXml.getSize(), handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream());
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the server's list of additional XML keys unchanged.
     */
    public List<String> listDatabases(ProgressListener progressListener, int retryCount) throws DatabaseServiceException {
        try {
            return webService.getAdditionalXmlKeys();
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Asks the server to delete the additional XML stored under name for the document.
     */
    public void setDocumentField(URN urn, String name, int retryCount) throws DatabaseServiceException {
        try {
            webService.deleteAdditionalXml(urn.toString(), name);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the string from the server's getNewHiddenElementName call unchanged.
     */
    public String getServerVersion() throws DatabaseServiceException {
        try {
            return webService.getNewHiddenElementName();
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Streams folderXml to update the folder's special element, passing revNo along, and returns
     * the server's long reply as a Timestamp; the input is closed in finally only after the call.
     */
    public Timestamp saveFolderXml(int folderId, Element folderXml, String revNo) throws DatabaseServiceException {
        SerializedElementInputStream input = null;
        try {
            input = new SerializedElementInputStream(folderXml);
            long timestamp = webService.updateSpecialElementInDatabase(folderId, toDataHandler(input), revNo);
            return new Timestamp(timestamp);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        finally {
            GeneralUtilities.attemptClose(input);
        }
    }

    /**
     * Same flow as saveFolderXml, except the server call adds a new special element under
     * fileName.
     */
    public Timestamp saveFolderFile(int folderId, String fileName, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        SerializedElementInputStream input = null;
        try {
            input = new SerializedElementInputStream(element);
            long timestamp = webService.addHiddenSpecialToDatabase(folderId, fileName, toDataHandler(input));
            return new Timestamp(timestamp);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        finally {
            GeneralUtilities.attemptClose(input);
        }
    }

    /**
     * Returns the names of the folder's special elements as an array, in server order.
     */
    public String[] getFieldNames(int folderId) throws DatabaseServiceException {
        try {
            List<String> namesOfSpecialElements = webService.getNamesOfSpecialElements(folderId);
            return namesOfSpecialElements.toArray(new String[namesOfSpecialElements.size()]);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the named special element's content as an open stream that the caller must close; an
     * IOException while obtaining it is wrapped locally.
     */
    public InputStream openStream(int folderId, String fileName) throws DatabaseServiceException {
        try {
            DataHandler handler = webService.getSpecialElementFromDatabase(folderId, fileName);
            return handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Asks the server to remove the named special element of the folder and returns the server's
     * boolean answer.
     */
    public boolean hasAccess(int folderId, String fileName) throws DatabaseServiceException {
        try {
            return webService.removeSpecialElementFromDatabase(folderId, fileName);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * A null reply means the folder has no view document and is returned as null; a malformed
     * reply raises DatabaseServiceException.
     */
    public URN getFolderUrn(int folderId) throws DatabaseServiceException {
        try {
            String fetchedDoc = webService.getFolderViewDocumentUrn(folderId);
            if(fetchedDoc == null) {
                return null;
            }
            return new URN(fetchedDoc);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Tells the server which document is the view document of folderId; nothing is downloaded
     * here.
     */
    public void fetchDocument(int folderId, URN urn, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            webService.setFolderViewDocument(folderId, urn.toString());
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the int produced by the server's getNewDocId call.
     */
    public int getRevision() throws DatabaseServiceException {
        try {
            return webService.getNewDocId();
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Like saveDocument, but adds the document under documentId and returns no Timestamp for a
     * negative reply: -1 gives null, while 0 or more becomes a Timestamp.
     */
    public Timestamp saveDocumentInFolder(int folderId, int documentId, DocumentRecord record, ProgressListener progressListener, int retryCount) throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument document = null;
        try {
            document = toRemoteDocument(record);
            long newDocId = webService.addNewDocumentToDatabase(folderId, documentId, document);
            if(newDocId < 0) {
                return null;
            }
            return new Timestamp(newDocId);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
        finally {
            releaseStreams(document);
        }
    }

    /**
     * Closes the streams behind the annotated, plugin and file handlers of a sent document. Each
     * stream is fetched from its handler (readOnce for streaming ones) and collected, then all are
     * closed with attemptClose. IOExceptions while fetching are ignored; one try wraps the whole
     * file loop, so a failing file handler ends collection for the file handlers after it.
     */
    private void releaseStreams(RemoteAnnotatedPluginDocument document) {
        if(document != null) {
            List<InputStream> streams = new ArrayList<InputStream>();
            try {
                DataHandler annotatedDocumentHandler = document.getAnnotatedDocumentHandler();
                streams.add(annotatedDocumentHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)annotatedDocumentHandler).readOnce() : annotatedDocumentHandler.getInputStream());
            } catch (IOException ignore) {
            }
            try {
                DataHandler pluginDocumentHandler = document.getPluginDocumentHandler();
                streams.add(pluginDocumentHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)pluginDocumentHandler).readOnce() : pluginDocumentHandler.getInputStream());
            } catch (IOException ignore) {
            }
            try {
                for(FileDataHandler handler : document.getFileHandlers()) {
                    DataHandler dataHandler = handler.getHandler();
                    streams.add(dataHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)dataHandler).readOnce() : dataHandler.getInputStream());
                }
            } catch (IOException ignore) {
            }
            // Closing happens only after collecting, so a failure to fetch one stream does not
            // stop the ones already gathered from being closed.
            for (InputStream stream : streams) {
                GeneralUtilities.attemptClose(stream);
            }
        }
    }


    /**
     * Asks the server which folder holds each URN and groups the URNs by folder id; a folder id
     * repeated in the reply keeps only its last list, since put replaces the earlier one.
     */
    public Map<Integer, List<URN>> groupByFolder(List<URN> rootUrns) throws DatabaseServiceException {
        try {
            Map<Integer, List<URN>> groupedUrns = new HashMap<Integer, List<URN>>();
            List<UrnsToFolderId> foldersToUrns = webService.getFolderIdsOfDocumentUrns(toUrnStrings(rootUrns));
            for(UrnsToFolderId map : foldersToUrns) {
                groupedUrns.put(map.getFolderId(), toUrns(map.getUrnStrings()));
            }
            return groupedUrns;
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Serializes the query to XML text with the shared outputter and asks the server for matching
     * URNs within folderIds, limited to urnsToLimit; that array must not be null, because
     * Arrays.asList throws on a null array.
     */
    public List<URN> searchDocuments(List<Integer> folderIds, URN[] urnsToLimit, Query query) throws DatabaseServiceException {
        try {
            Element queryXml = XMLSerializer.classToXML("query", query);
            String xml = XmlFormats.xmlOutputter().outputString(queryXml);
            List<String> urns = webService.getUrnsForDocumentsFromFoldersMatchingQuery(folderIds, toUrnStrings(Arrays.asList(urnsToLimit)), xml);
            return toUrns(urns);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Maps each search field's code to its XML text; when codes repeat, the later field wins.
     */
    public Map<String, String> getProperties() throws DatabaseServiceException {
        try {
            List<RemoteSearchField> searchFields = webService.getSearchFieldsFromDatabase();
            Map<String,String> result = new HashMap<String, String>(searchFields.size());
            for (RemoteSearchField field : searchFields) {
                result.put(field.getCode(), field.getFieldXml());
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Copies folderIds into an ArrayList for the stub and maps each folder id to the read count
     * the server returns; folders missing from the reply are simply absent from the map.
     */
    public Map<Integer, Integer> getParentIds(Collection<Integer> folderIds, int retryCount) throws DatabaseServiceException {
        try {
            List<RemoteCountForFolder> counts = webService.getReadCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> result = new HashMap<Integer, Integer>(counts.size());
            for (RemoteCountForFolder count : counts) {
                result.put(count.getFolderId(), count.getCount());
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Same flow as getParentIds, but each folder id maps to the server's document count for that
     * folder.
     */
    public Map<Integer, Integer> getFolderIds(Collection<Integer> folderIds) throws DatabaseServiceException {
        try {
            List<RemoteCountForFolder> counts = webService.getFolderDocumentCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> result = new HashMap<Integer, Integer>(counts.size());
            for (RemoteCountForFolder count : counts) {
                result.put(count.getFolderId(), count.getCount());
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts each folder row into a FolderRecord with its id, parent id, name, hidden flag,
     * group id and retrieved time as a Timestamp.
     */
    public List<FolderRecord> getChangeList(int retryCount) throws DatabaseServiceException {
        try {
            List<RemoteFolderRow> folders = webService.getCurrentFolderDetails();
            List<FolderRecord> result = new ArrayList<FolderRecord>(folders.size());
            for (RemoteFolderRow folder : folders) {
                result.add(new FolderRecord(folder.getFolderId(), folder.getParentFolderId(), folder.getName(), folder.isHidden(), folder.getGroupId(), new Timestamp(folder.getRetrievedTimestamp())));
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Maps each document timestamp row to an AnnotatedDocumentInfo of id, URN string and
     * timestamp.
     */
    public List<AnnotatedDocumentInfo> getDocumentRecords(final int folderId) throws DatabaseServiceException {
        try {
            List<RemoteDocumentTimestamp> documents = webService.getDocumentTimestampsForFolder(folderId);
            List<AnnotatedDocumentInfo> result = new ArrayList<AnnotatedDocumentInfo>(documents.size());
            for (RemoteDocumentTimestamp document : documents) {
                result.add(new AnnotatedDocumentInfo(document.getId(), document.getUrn(), new Timestamp(document.getTimestamp())));
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Lists the folder's special-element timestamps as SpecialElementInfo, keeping folder id,
     * modified time and name.
     */
    public List<SpecialElementInfo> getFolderTimestamps(final int folderId) throws DatabaseServiceException {
        try {
            List<RemoteElementTimestamp> elements =  webService.getSpecialElementTimestampsForFolder(folderId);
            List<SpecialElementInfo> result = new ArrayList<SpecialElementInfo>(elements.size());
            for (RemoteElementTimestamp element : elements) {
                result.add(new SpecialElementInfo(element.getFolderId(), new Timestamp(element.getModified()), element.getName()));
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Same conversion as getFolderTimestamps, but over the special elements of every folder the
     * server returns.
     */
    public List<SpecialElementInfo> getFolderList() throws DatabaseServiceException {
        try {
            List<RemoteElementTimestamp> elements = webService.getAllSpecialElementTimestamps();
            List<SpecialElementInfo> result = new ArrayList<SpecialElementInfo>(elements.size());
            for (RemoteElementTimestamp element : elements) {
                result.add(new SpecialElementInfo(element.getFolderId(), new Timestamp(element.getModified()), element.getName()));
            }
            return result;
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Fetches the folder tree rooted at folderId and converts it with toFolderTree.
     */
    public FolderNode getFolderDetails(int folderId) throws DatabaseServiceException {
        try {
            RemoteFolderTree remoteTree = webService.retrieveFolderTreeInformation(folderId);
            return toFolderTree(remoteTree);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts depth first: children are built before their parent node, so a leaf gets an empty
     * child list and the recursion goes as deep as the tree.
     */
    private static FolderNode toFolderTree(RemoteFolderTree remoteTree) {
        List<FolderNode> children = new ArrayList<FolderNode>(remoteTree.getChildren().size());
        for (RemoteFolderTree child : remoteTree.getChildren()) {
            children.add(toFolderTree(child));
        }
        return new FolderNode(toFolder(remoteTree.getRoot()), children);
    }

    /**
     * Returns the named plugin element as a SizedStream with the server's size and an open stream
     * that the caller reads and closes.
     */
    public SizedStream getDocumentByName(String name) throws DatabaseServiceException {
        try {
            RemoteXmlStreamHandler pluginElementStream = webService.getPluginElementStream(name);
            DataHandler handler = pluginElementStream.getHandler();
            return new SizedStream(pluginElementStream.getSize(), handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream());
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the folder's file data as an open stream that the caller must close; an IOException
     * obtaining it is wrapped locally.
     */
    public InputStream openFolderStream(int folderId) throws DatabaseServiceException {
        try {
            DataHandler handler = webService.getFileDataInputStream(folderId);
            return handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException_Exception e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionHandler.getDatabaseServiceException(e);
        }
    }
}
