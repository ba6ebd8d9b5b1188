/*
 * Declares the remote operations the plugin needs from a database server: folders, documents,
 * stored fields and files, searches, roles and server metadata. Apart from getCurrentUser and
 * getDatabaseName, every method can throw DatabaseServiceException. DatabaseMonitor polls the
 * change list, document records, folder timestamps, folder list, folder details and document
 * infos. TimestampedDocument hands an implementation to DatabaseElementProvider.forUrn.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

public interface RemoteDatabaseApi {
    DatabaseAdmin getCurrentUser();

    String getDatabaseName();

    FolderInfo addFolder(int folderId, String name, int parentId, boolean hidden, boolean readOnly, int group) throws DatabaseServiceException;

    void setFolderOrder(int folderId, int index, int newIndex) throws DatabaseServiceException;

    /**
     * Also declares IncorrectRoleException, so callers must handle a role failure apart from
     * general service errors.
     */
    UrnChanges getFolderContents(int folderId, int folderModified, Map<Integer, Set<URN>> documentsPerFolder) throws IncorrectRoleException, DatabaseServiceException;

    String[] listRoles() throws DatabaseServiceException;

    List<FolderInfo> getSubfolders(int folderId) throws DatabaseServiceException;

    FolderInfo createRootFolder(String name, boolean includeSystem, int roleId) throws DatabaseServiceException;

    void renameFolder(int folderId, String newFolderName) throws DatabaseServiceException;

    Timestamp uploadDocument(int typeCode, int folderId, URN urnAfter, ProgressListener progressListener) throws DatabaseServiceException;

    UrnChanges getDocumentFolder(int typeCode, URN urn) throws DatabaseServiceException;

    /**
     * DatabaseMonitor passes the user id as accessLevel with a single URN and reads only the first
     * record's element.
     */
    List<ElementRecord> getDocumentInfos(List<URN> urns, int accessLevel) throws DatabaseServiceException;

    Timestamp saveDocument(int parentFolderId, DocumentRecord documentRecord, boolean overwrite, ProgressListener progressListener, int level) throws DatabaseServiceException;

    void setDocumentXml(URN urn, String fieldName, Element fieldValue, int timestampToReference) throws DatabaseServiceException;

    SizedStream downloadFile(URN urn, String field, ProgressListener progress, int timestampToReference) throws DatabaseServiceException;

    List<String> listDatabases(ProgressListener progressListener, int accessLevel) throws DatabaseServiceException;

    void setDocumentField(URN urn, String fieldName, int instanceToReference) throws DatabaseServiceException;

    String getServerVersion() throws DatabaseServiceException;

    Timestamp saveFolderXml(int group, Element xml, String editFields) throws DatabaseServiceException;

    Timestamp saveFolderFile(int group, String fileFieldName, Element xml, ProgressListener progress) throws DatabaseServiceException;

    String[] getFieldNames(int folderId) throws DatabaseServiceException;

    InputStream openStream(int folderId, String fieldName) throws DatabaseServiceException;

    boolean hasAccess(int folderId, String instanceToReference) throws DatabaseServiceException;

    URN getFolderUrn(int folderId) throws DatabaseServiceException;

    void fetchDocument(int group, URN urn, ProgressListener progress) throws DatabaseServiceException;

    int getRevision() throws DatabaseServiceException;

    Timestamp saveDocumentInFolder(int folderId, int OldFolderId, DocumentRecord documentRecord, ProgressListener progressListener, int group) throws DatabaseServiceException;

    Map<Integer, List<URN>> groupByFolder(java.util.List<URN> urns) throws DatabaseServiceException;

    List<URN> searchDocuments(List<Integer> folderId, URN[] searchResult, Query query) throws DatabaseServiceException;

    Map<String, String> getProperties() throws DatabaseServiceException;

    Map<Integer, Integer> getParentIds(Collection<Integer> ftids, int rootId) throws DatabaseServiceException;

    Map<Integer, Integer> getFolderIds(Collection<Integer> documentIds) throws DatabaseServiceException;

    /**
     * Polled by DatabaseMonitor on every cycle with the current user id. Each record supplies the
     * folder id, parent id, name, group id, hidden flag and modification time.
     */
    List<FolderRecord> getChangeList(int userId) throws DatabaseServiceException;

    /**
     * Gives URN strings and modification times per document in one folder. DatabaseMonitor throws
     * IllegalStateException if a URN string does not parse.
     */
    List<AnnotatedDocumentInfo> getDocumentRecords(int folderId) throws DatabaseServiceException;

    /**
     * These named timestamps are compared against DatabaseMonitor's stored copy to decide whether
     * the folder reloads.
     */
    List<SpecialElementInfo> getFolderTimestamps(int folderId) throws DatabaseServiceException;

    /**
     * Read once when the monitor thread begins. Entries supply the folder id, name and
     * modification time.
     */
    List<SpecialElementInfo> getFolderList() throws DatabaseServiceException;

    /**
     * Fetched only for a new visible folder whose parent already exists in the local tree.
     */
    FolderNode getFolderDetails(int folderId) throws DatabaseServiceException;

    SizedStream getDocumentByName(final String filename2) throws DatabaseServiceException;

    InputStream openFolderStream(int folderId) throws DatabaseServiceException;
}
