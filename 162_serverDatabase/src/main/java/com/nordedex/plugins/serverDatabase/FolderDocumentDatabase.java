/*
 * Stores and changes folders, documents, per-user extra XML, folder special elements and file-data
 * blobs in a relational database, through SQL built on a shared ConnectionPool. Most public
 * operations open a transaction, row-lock the folders they touch through lockFolders, call private
 * helpers that take connections from the same pool again, then commit. Document removal is driven
 * by reference counts: deleteDocuments and decrementReferenceCounts call each other, so deleting a
 * document can cascade to documents parked in the "documentsOnlyReferenced" folder once their
 * count reaches zero. Large IN lists are split into chunks by buildInClauseWithOperator to respect
 * vendor limits.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.documents.ReferencedDocumentUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.privateApi.ElementInputStream;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import unnamed.ReaderByteStream;

/**
 * Manipulate the contents of a database
 */
public class FolderDocumentDatabase implements RemoteDatabaseApi {
    /**
     * Every method takes its connections from this pool and hands them back to it. Nested helpers
     * take a connection from it again while a caller's transaction is open, and the helpers that
     * assert isTransactionOpen expect to see that open transaction.
     */
    private ConnectionPool connectionPool;
    private DatabaseAdmin indexUpdater;
    private DocumentIndexWriter indexer;
    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * A single parser shared by every instance because the field is static. getDocumentInfos holds
     * this object's monitor around each build call, so any new use needs the same lock.
     */
    private static final SAXBuilder xmlBuilder = new FastSaxBuilder();
    /**
     * Turns each caught SQLException into the DatabaseServiceException the public methods throw.
     * Non-SQL failures are wrapped directly with new DatabaseServiceException instead.
     */
    private ServiceExceptionHandler exceptionFactory;

    /**
     * Builds the admin helper and the index writer on the same pool and exception handler, so all
     * three share connections and error handling.
     */
    public FolderDocumentDatabase(ConnectionPool connectionPool,ServiceExceptionHandler exceptionFactory) {
        this.connectionPool = connectionPool;
        this.indexUpdater = new DirectDatabaseAdmin(connectionPool,exceptionFactory);
        this.indexer = new DocumentIndexWriter(connectionPool);
        this.exceptionFactory = exceptionFactory;
    }

    /**
     * Returns the DirectDatabaseAdmin built in the constructor. saveDocument and insertDocumentRow
     * use it to record a user's read or unread state for a document.
     */
    public DatabaseAdmin getCurrentUser() {
        return indexUpdater;
    }

    /**
     * Delegates entirely to DatabaseSetup.checkDatabase on this instance's pool.
     */
    public String getDatabaseName() {
        return DatabaseSetup.checkDatabase(connectionPool);
    }

    /**
     * Creates a folder under parentId inside one transaction, or returns an existing matching
     * folder instead of creating it. With asAdmin false, any folder with the same name found by
     * createRootFolder is reused. With asAdmin true, only a same-named child of parentId counts as
     * a match. The new row's visible flag is asAdmin, its g_group_id is type, and its id comes
     * from the pool's "folder" sequence. A null result means the insert changed something other
     * than exactly one row.
     */
    public FolderInfo addFolder(int parentId, String name, int type, boolean asAdmin, boolean readOnly, int privilege) throws DatabaseServiceException {
        Timestamp timestamp;
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            // Locking the parent first serialises concurrent creations under it, so two callers
            // cannot both pass the duplicate check and then insert the same name.
            lockFolders(Collections.singletonList(parentId), true);
            // The non-admin lookup ignores parentId. When readOnly is set it matches only folders
            // hidden for the user given as privilege; otherwise it matches any folder with that
            // name. Either match returns early without commit.
            if(!asAdmin) {
                FolderInfo rootFolder = createRootFolder(name, readOnly, privilege);
                if(rootFolder != null) {
                    return rootFolder;
                }
            } else {
                //check if the parent already has a folder of this name
                DatabaseStatement checkStatement = connection.prepareStatement("SELECT * FROM folder WHERE name = ? AND parent_folder_id = ?");
                checkStatement.set(1, name);
                checkStatement.set(2, parentId);
                ResultSet rs = checkStatement.executeQuery();
                // A match returns the existing row's id, group and timestamp, so repeating a
                // create with the same name and parent gives back the same folder.
                if(rs.next()) {
                    return new FolderInfo(rs.getInt("id"), name, rs.getInt("g_group_id"), rs.getTimestamp("modified"));
                }
            }
            // CURRENT_TIMESTAMP is set by the database, which is why the timestamp is read back
            // afterwards instead of being computed here.
            DatabaseStatement statement = connection.prepareStatement("INSERT INTO folder(id, g_group_id, parent_folder_id, visible, modified, name) VALUES(?,?,?,?,CURRENT_TIMESTAMP,?)");
            int id = connectionPool.nextId("folder");
            statement.set(1, id);
            statement.set(2, type);
            statement.set(3, parentId);
            statement.set(4, asAdmin);
            statement.set(5, name);
            int count = statement.executeUpdate();
            if(count != 1) {
                return null;
            }
            // Reads the database-assigned modified time so the returned FolderInfo matches the
            // stored row exactly.
            statement = connection.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            statement.set(1, id);
            ResultSet rs = statement.executeQuery();
            rs.next();
            timestamp = rs.getTimestamp("modified");
            rs.close();
            // A read-only folder gets a hidden_folder_to_user row pairing the new id with
            // privilege, which getSubfolders and createRootFolder then treat as the owning user.
            // The assertion records that this only happens for non-admin folders.
            if(readOnly) {
                assert !asAdmin;
                statement = connection.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
                statement.set(1, id);
                statement.set(2, privilege);
                statement.executeUpdate();
            }
            connection.commit();
            return new FolderInfo(id, name, type, timestamp);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Moves the folder parentId so that its parent becomes toId; fromId is only locked, not
     * otherwise used. All three ids are locked, sorted by lockFolders, and each must exist. The
     * move is refused when toId already has a child with the moving folder's name. Zero updated
     * rows means the folder vanished between the lock and the update.
     */
    public void setFolderOrder(final int parentId, int fromId, int toId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            lockFolders(Arrays.asList(parentId, fromId, toId), true);
            DatabaseStatement statement = connection.prepareStatement("SELECT id FROM folder WHERE name = ? AND parent_folder_id = ?");
            // The name is read from the moving folder (parentId), and the clash check looks for
            // that name among toId's children. Example: moving folder 12 named "Reads" into 30
            // fails if 30 already contains a folder named "Reads".
            final String folderName = getFolderName(parentId);
            statement.set(1, folderName);
            statement.set(2, toId);
            ResultSet rs = statement.executeQuery();
            if(rs.next()) {
                throw new DatabaseServiceException("Cannot move folder because destination already contains another folder with the same name: " + folderName, false);
            }
            statement = connection.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, parent_folder_id = ? WHERE id = ?");
            statement.set(1, toId);
            statement.set(2, parentId);
            int rowsChanged = statement.executeUpdate();
            if(rowsChanged == 0) {
                throw new DatabaseServiceException("Folder was deleted before move", false);
            }
            connection.commit();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }  finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Deletes folderId and everything under it, despite its name. A missing folder yields empty
     * changes. Otherwise it locks the listed folders, expectedFolderIsParent and the
     * referenced-only folder without requiring them to exist. It then finds every document in the
     * folders keyed in urnsByFolderId, including subfolders, and splits them by reference count.
     * Before the folder tree is deleted bottom-up, the counts of documents that are still
     * referenced are decremented. The returned changes merge what the tree deletion removed with
     * the partition result, all before one commit.
     */
    public UrnChanges getFolderContents(int expectedFolderIsParent, int folderId, Map<Integer, Set<URN>> urnsByFolderId) throws DatabaseServiceException {
        int g_id = getOnlyReferencedFolderId();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            // The existence check comes before loading the tree and taking locks, so deleting an
            // already-deleted folder is a no-op rather than an error.
            FolderInfo folderInfo = FolderInfo.loadFolder(connection, folderId);
            if(folderInfo == null) {
                return new UrnChanges(); //Folder doesn't exist, we have nothing to delete
            }
            FolderNode node = FolderNode.loadRoot(connectionPool, folderId);
            List<Integer> folders = new ArrayList<Integer>(urnsByFolderId.keySet());
            folders.add(expectedFolderIsParent);
            folders.add(g_id);
            // The false flag lets locking skip folders that no longer exist instead of failing the
            // whole deletion.
            lockFolders(folders, false);
            // An empty query with includeSubfolders set asks searchDocuments for every document in
            // the given folders. An empty query skips the search subquery there, so only the
            // folder-id filter applies.
            BasicSearchQuery query = Query.Factory.createExtendedQuery("", Collections.singletonMap("includeSubfolders", Boolean.TRUE));
            List<URN> urns = searchDocuments(new ArrayList<Integer>(urnsByFolderId.keySet()), new URN[0], query);
            UrnChanges partitioned = partitionDocuments(connection, urns);
            decrementReferenceCounts(g_id, partitioned.stillReferenced);
            // Runs after the counts are adjusted, so any referenced document that reaches zero
            // during the per-folder decrements can be cleaned up along with the folder rows.
            UrnChanges changes = deleteFolderRecursive(node, urnsByFolderId, g_id);
            changes.deleted.addAll(partitioned.deleted);
            changes.stillReferenced.addAll(partitioned.stillReferenced);
            connection.commit();
            return changes;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Deletes a folder subtree depth-first: children first, then this folder's documents'
     * references, its folder-view document, and finally its own folder row. The URNs listed for
     * this folder id in urnsByFolderId have their reference counts decremented, and anything that
     * cascades to deletion is reported. The g_id parameter is replaced by a fresh lookup before
     * the folder-view document is deleted.
     */
    private UrnChanges deleteFolderRecursive(FolderNode folderNode, Map<Integer, Set<URN>> urnsByFolderId, int g_id) throws DatabaseServiceException {
        UrnChanges changes = new UrnChanges();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            long timer = Logs.start();
            // Children are deleted before this folder's row, so no surviving folder row still
            // names this folder as its parent when it is removed.
            for(FolderNode child : folderNode.getChildren()) {
                deleteFolderRecursive(child, urnsByFolderId, g_id);
            }
            int folderId = folderNode.getFolder().id;
            // A null map skips reference-count work. A folder id missing from the map gives a null
            // set, which decrementReferenceCounts treats as empty.
            if(urnsByFolderId != null) {
                changes.deleted.addAll(decrementReferenceCounts(g_id, urnsByFolderId.get(folderId)));
            }
            Logs.duration(timer, 50L,"decrementing reference counts took for documents in " + getFolderName(folderId));
            // A folder that has a folder_view document has that document deleted through
            // deleteDocuments. Anything that document referenced may cascade. The view document's
            // own URN is added to the deleted list as well.
            URN folderFileLink = getFolderUrn(folderId);
            if(folderFileLink != null) {
                g_id = getOnlyReferencedFolderId();
                changes.deleted.addAll(deleteDocuments(g_id, Collections.singletonList(folderFileLink)));
                changes.deleted.add(folderFileLink);
            }
            // The id is an int concatenated into the SQL, so no quoting is involved.
            connection.executeUpdate("DELETE FROM folder WHERE id = " + folderId);
            Logs.duration(timer, 50L,"deleting folder " + getFolderName(folderId));
            return changes;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }

    }

    /**
     * Returns the distinct names of invisible folders whose parent is folder 1. Names repeated
     * across such folders appear once.
     */
    public String[] listRoles() throws DatabaseServiceException {
        List<String> results = new ArrayList<String>();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("SELECT DISTINCT(name) FROM folder WHERE parent_folder_id = ? AND visible = ?");
            statement.set(1, 1);
            statement.set(2, false);
            ResultSet rs = statement.executeQuery();
            while(rs.next()) {
                results.add(rs.getString("name"));
            }
            rs.close();
            return results.toArray(new String[results.size()]);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Lists every invisible folder except those hidden for a user other than user_id. A folder
     * with no hidden_folder_to_user row is included for everyone; a hidden folder appears only for
     * the user it is mapped to.
     */
    public List<FolderInfo> getSubfolders(int user_id) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            List<FolderInfo> folders = new ArrayList<FolderInfo>();
            DatabaseStatement statement = connection.prepareStatement("SELECT id, name, g_group_id, modified FROM folder WHERE visible = ? AND id NOT IN (SELECT hidden_folder_id FROM hidden_folder_to_user WHERE user_id != ?)");
            statement.set(1, false);
            statement.set(2, user_id);
            ResultSet rs = statement.executeQuery();
            while(rs.next()) {
                folders.add(new FolderInfo(rs.getInt("id"), rs.getString("name"), rs.getInt("g_group_id"), rs.getTimestamp("modified")));
            }
            rs.close();
            return folders;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Looks up a folder by name without regard to its parent, and returns null when none exists.
     * With readOnly set, the match is limited to folders hidden for userId. When several rows
     * match, the first row returned by the database is used.
     */
    public FolderInfo createRootFolder(String folderName, boolean readOnly, int userId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement;
            if(readOnly) {
                statement = connection.prepareStatement("SELECT F.id, F.modified FROM folder F INNER JOIN hidden_folder_to_user HFU ON F.id = HFU.hidden_folder_id WHERE name = ? AND user_id = ?");
                statement.set(1, folderName);
                statement.set(2, userId);
            } else {
                statement = connection.prepareStatement("SELECT id, modified FROM folder WHERE name = ?");
                statement.set(1, folderName);
            }
            ResultSet rs = statement.executeQuery();
            if(!rs.next()) {
                return null;
            }
            // The group id in the returned FolderInfo is the constant 2, not the stored g_group_id
            // column.
            return new FolderInfo(rs.getInt("id"), folderName, 2, rs.getTimestamp("modified"));
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Renames inside a transaction without taking a folder lock. Updating zero rows, meaning the
     * folder id is absent, is reported as an error.
     */
    public void renameFolder(int folderId, String newName) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            DatabaseStatement statement = connection.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, name = ? WHERE id = ?");
            statement.set(1, newName);
            statement.set(2, folderId);
            int count = statement.executeUpdate();
            if(count == 0) {
                throw new DatabaseServiceException("Failed to rename folder", false);
            }
            connection.commit();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Moves one document into toFolder and returns its new modified timestamp. Both folders are
     * locked and must exist. getDocumentTimestamps performs the update and reads the timestamp
     * back. Its null result for an empty URN list is passed through as null.
     */
    public Timestamp uploadDocument(int fromFolder, int toFolder, URN urn, ProgressListener progress) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            lockFolders(Arrays.asList(fromFolder, toFolder), true);
            Map<URN, Timestamp> timestampMap = getDocumentTimestamps(toFolder, Collections.singletonList(urn));
            connection.commit();
            return timestampMap == null ? null : timestampMap.get(urn);
        } catch(SQLException ex) {
            throw exceptionFactory.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Removes one document, despite the name. It locks the source folder and the referenced-only
     * folder, then lets removeDocuments either delete the document, if nothing references it, or
     * decrement its count. The changes returned by removeDocuments are passed back after commit.
     */
    public UrnChanges getDocumentFolder(int fromFolder, URN urn) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            lockFolders(Arrays.asList(fromFolder, getOnlyReferencedFolderId()), true);
            UrnChanges changes = removeDocuments(Collections.singletonList(urn));
            connection.commit();
            return changes;
        } catch(SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Moves the listed documents into toFolderId and returns their new modified times keyed by
     * URN, or null for an empty list. The SELECT and UPDATE share one WHERE clause, so each URN is
     * bound at the same index in both. No match is an error, and so is a count larger than the
     * list.
     */
    private Map<URN, Timestamp> getDocumentTimestamps(int toFolderId, List<URN> urns) throws DatabaseServiceException {
        int length = urns.size();
        if(length == 0) {
            return null;
        }
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            String sql = "SELECT urn, modified FROM annotated_document";
            int maxInListLength = getMaxInListSize(connectionPool.getVendor());
            sql += buildInClause("urn",length, maxInListLength);
            DatabaseStatement timestampStatement = connection.prepareStatement(sql);
            // Reuses the WHERE clause by cutting off the SELECT prefix. Example: for toFolderId 7
            // and one URN this gives "UPDATE annotated_document SET modified = CURRENT_TIMESTAMP,
            // folder_id = 7 WHERE urn IN (?)".
            sql = "UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, folder_id = " + toFolderId + sql.substring("SELECT urn, modified FROM annotated_document".length());
            DatabaseStatement updateStatement = connection.prepareStatement(sql);
            int index = 1;
            for(URN urn : urns) {
                String strUrn = urn.toString();
                updateStatement.set(index, strUrn);
                timestampStatement.set(index, strUrn);
                index++;
            }
            // The update runs before the select, so the timestamps read back are the ones just set
            // by CURRENT_TIMESTAMP.
            int rowsChanged = updateStatement.executeUpdate();
            if(rowsChanged == 0) {
                throw new DatabaseServiceException("No documents were moved", false);
            } else if(rowsChanged > length) {
                throw new DatabaseServiceException(rowsChanged + "documents were moved", false);
            }
            Map<URN, Timestamp> timestampMap = new HashMap<URN, Timestamp>();
            ResultSet rs = timestampStatement.executeQuery();
            while(rs.next()) {
                try {
                    String urn = rs.getString("urn");
                    Timestamp timestamp = rs.getTimestamp("modified");
                    timestampMap.put(new URN(urn), timestamp);
                } catch (MalformedURNException e) {
                    throw new DatabaseServiceException("Cannot create URN from urn string that we queried for", false);
                }
            }
            rs.close();
            return timestampMap;
        } catch(SQLException ex) {
            throw exceptionFactory.getDatabaseServiceException(ex);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * @return the referenced documents that were also deleted because their reference count dropped to zero
     */
    private List<URN> deleteDocuments(int g_id, List<URN> urns) throws DatabaseServiceException {
        // Deletes the listed documents and their file data, then decrements the counts of every
        // document they referenced. Referenced documents that reach zero in the g_id folder are
        // deleted in turn, through decrementReferenceCounts calling back into this method. An
        // empty list returns at once, before any SQL runs.
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            int length = urns.size();
            if(length == 0) {
               return Collections.emptyList();
            }
            List<Integer> deleteIds = new ArrayList<Integer>();
            // The ids are collected first because the DELETE below is built from literal ids
            // instead of bound URN parameters.
            DatabaseStatement selectStatement = connection.prepareStatement("SELECT id FROM annotated_document" + buildInClause("urn", length, getMaxInListSize(connectionPool.getVendor())));
            int index = 1;
            for(URN urn : urns) {
                selectStatement.set(index++, urn.toString());
            }
            ResultSet rs = selectStatement.executeQuery();
            while(rs.next()) {
                deleteIds.add(rs.getInt("id"));
            }
            rs.close();
            // File data is deleted before the document rows, keyed by the same URNs.
            FileDataStore.deleteFileData(connectionPool, urns);
            StringBuilder queryBuilder = new StringBuilder();
            // Builds "DELETE ... WHERE id = a OR id = ..." from the collected ids; the first id
            // appears twice, which does not change the rows matched.
            queryBuilder.append("DELETE FROM ").append("annotated_document").append(" WHERE id = ").append(deleteIds.get(0));
            for(int i = 0; i < deleteIds.size(); i++) {
                queryBuilder.append(" OR id = ").append(deleteIds.get(i));
            }
            // References are gathered before the rows are deleted, because getReferencedUrns loads
            // each document's XML from the database and would fail once the row is gone.
            Set<URN> allRefs = new HashSet<URN>();
            for(URN urn : urns) {
                allRefs.addAll(getReferencedUrns(urn.toString()));
            }
            long timer = Logs.start();
            int rows = connection.executeUpdate(queryBuilder.toString());
            if(rows < length) {
                logger.fine("Some documents were not deleted");
            } else if(rows > length) {
                logger.warning("Deleted " + rows + " documents");
            }
            Logs.duration(timer, 200, "removing documents");
            timer = Logs.start();
            // The cascade: documents referenced by the deleted ones lose one count each. Any that
            // reach zero in the g_id folder are returned and also deleted.
            List<URN> remaining = decrementReferenceCounts(g_id, allRefs);
            Logs.duration(timer, 200, "decrementing reference count");
            return remaining;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Lowers reference_count by one for each URN, then finds those now at exactly zero that sit in
     * the g_id folder. Those documents are deleted through deleteDocuments. The result holds the
     * zero-count URNs plus anything that deletion cascaded to. A null or empty set returns an
     * empty list without touching the database. URNs that cannot be parsed are reported in a
     * dialog and skipped.
     */
    private List<URN> decrementReferenceCounts(int g_id, Set<URN> references) throws DatabaseServiceException {
        if(references == null || references.isEmpty()) {
            return Collections.emptyList();
        }
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            String sql = buildInClause("urn", references.size(), getInListLimit());
            // Duplicate URNs cannot occur here because the input is a Set, so each document loses
            // exactly one count per call.
            DatabaseStatement updateStatement = connection.prepareStatement("UPDATE annotated_document SET reference_count = reference_count - 1" + sql);
            StringBuilder selectSql = new StringBuilder();
            // The nested SELECT reuses the same IN clause, so its URN parameters line up with the
            // update's. The folder and count parameters follow them at the next two indexes.
            selectSql.append("SELECT urn, reference_count FROM annotated_document WHERE id IN (")
                    .append("SELECT id FROM annotated_document").append(sql).append(") AND ")
                    .append("folder_id = ? AND reference_count = ?");
            DatabaseStatement selectStatement = connection.prepareStatement(selectSql.toString());
            int index = 1;
            for(URN urn : references) {
                String strUrn = urn.toString();
                updateStatement.set(index, strUrn);
                selectStatement.set(index, strUrn);
                index++;
            }
            // Example: with three URNs, parameters 1 to 3 are the URNs, 4 is g_id and 5 is the
            // count 0.
            selectStatement.set(index++, g_id);
            selectStatement.set(index, 0);
            // The update must run before the select so the select sees the lowered counts;
            // documents outside g_id reaching zero are left in place.
            updateStatement.executeUpdate();
            ResultSet rs = selectStatement.executeQuery();
            StringBuilder errors = new StringBuilder();
            List<URN> partitionedUrns = new ArrayList<URN>();
            while(rs.next()) {
                String strUrn = rs.getString("urn");
                try {
                    partitionedUrns.add(new URN(strUrn));
                } catch (MalformedURNException e) {
                    errors.append(strUrn).append("\n");
                }
            }
            rs.close();
            if(errors.length() > 0) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + errors.toString(),
                        "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
            }
            // Recursion ends when a round finds no further documents at zero in g_id;
            // deleteDocuments returns at once for an empty list.
            List<URN> remaining = new ArrayList<URN>(partitionedUrns);
            remaining.addAll(deleteDocuments(g_id, partitionedUrns));
            return remaining;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Splits the URNs by current reference count. Documents at zero, or above, are handled
     * separately: the first group is deleted, with the URNs cascaded from that deletion added to
     * deleted, and the second group has its own counts decremented. URNs with no row are ignored.
     */
    private UrnChanges removeDocuments(List<URN> urns) throws DatabaseServiceException {
        UrnChanges changes = new UrnChanges();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            // Must be called inside a caller's transaction, as getDocumentFolder does.
            assert connection.isTransactionOpen();
            int g_id = getOnlyReferencedFolderId();
            UrnChanges partitioned = partitionDocuments(connection, urns);
            changes.deleted.addAll(partitioned.deleted);
            changes.stillReferenced.addAll(partitioned.stillReferenced);
            changes.deleted.addAll(deleteDocuments(g_id, partitioned.deleted));
            decrementReferenceCounts(g_id, partitioned.stillReferenced);
            return changes;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Sorts URNs into stillReferenced (count above zero) and deleted (zero or below) with one
     * query per URN. URNs without a row fall into neither list, so callers see them as already
     * gone.
     */
    private static UrnChanges partitionDocuments(DatabaseConnection connection, List<URN> urns) throws SQLException {
        UrnChanges changes = new UrnChanges();
        long timer = Logs.start();
        DatabaseStatement referenceStatement = connection.prepareStatement("SELECT reference_count FROM annotated_document WHERE urn = ?");
        for(URN urn : urns) {
            referenceStatement.set(1, urn.toString());
            ResultSet rs = referenceStatement.executeQuery();
            if(!rs.next()) {
                continue;
            }
            int references = rs.getInt("reference_count");
            rs.close();
            //documents that are still referenced are kept, the others are deleted
            if(references > 0) {
                changes.stillReferenced.add(urn);
            } else {
                changes.deleted.add(urn);
            }
        }
        Logs.duration(timer, 200, "calculating what to delete and move");
        return changes;
    }

    /**
     * Finds the folder named "documentsOnlyReferenced" anywhere in the tree. createRootFolder
     * returns null when no such folder exists, so this relies on that folder being present.
     */
    private int getOnlyReferencedFolderId() throws DatabaseServiceException {
        return createRootFolder("documentsOnlyReferenced", false, -1).id;
    }

    /**
     * Loads each document's XML, parses it, and marks it unread or read for user_id. Records that
     * fail to parse are skipped and, outside scripts and tests, listed in a dialog. An empty URN
     * list returns an empty list before any query. The order of results follows the database, not
     * the input.
     */
    public List<ElementRecord> getDocumentInfos(List<URN> urns, int user_id) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            try {
                connection = connectionPool.getConnection();
                List<ElementRecord> elements = new ArrayList<ElementRecord>();
                if(urns.size() ==0) {
                    return elements;
                }
                StringBuilder sql = new StringBuilder();
                // The LEFT OUTER JOIN against this user's document_read rows keeps every document,
                // with a null g_user_id when the user has not read it.
                sql.append("SELECT id, urn, document_xml, modified, g_user_id FROM ").append("annotated_document").append(" AD LEFT OUTER JOIN ")
                .append("(SELECT * FROM ").append("document_read").append(" WHERE g_user_id = ?)")
                .append(" DR ").append("ON AD.id = DR.annotated_document_id");
                sql.append(buildInClause("urn", urns.size(), getInListLimit()));
                DatabaseStatement statement = connection.prepareStatement(sql.toString());
                // Parameter 1 is the user id inside the joined subquery, so the URN parameters
                // start at index 2.
                statement.set(1, user_id);
                int paramIndex = 2;
                for(URN urn : urns) {
                    String strUrn = urn.toString();
                    statement.set(paramIndex++, strUrn);
                }
                ResultSet rs = statement.executeQuery();
                StringBuilder badIds = new StringBuilder();
                while(rs.next()) {
                    rs.getInt("id");
                    Timestamp modified = rs.getTimestamp("modified");
                    // ResultSet.getInt returns 0 for SQL NULL, so a missing document_read row
                    // reads as 0 and means unread.
                    boolean hasRead = rs.getInt("g_user_id") != 0;
                    String strUrn = rs.getString("urn");
                    // The lock guards the static parser shared with every other instance and
                    // thread.
                    synchronized (xmlBuilder) {
                        try {
                            Element document_xml = xmlBuilder.build(rs.getCharacterStream("document_xml")).getRootElement();
                            setUnreadFlag(document_xml, hasRead);
                            elements.add(new ElementRecord(strUrn, document_xml, modified));
                        } catch (JDOMException e) {
                            e.printStackTrace();
                            badIds.append(strUrn).append("\n");
                        } catch (IOException e) {
                            e.printStackTrace();
                            badIds.append(strUrn).append("\n");
                        }

                    }
                }
                rs.close();
                if(badIds.length() > 0 && !CommonUtilities.isRunningFromScript() && !TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + badIds.toString());
                }
                return elements;
            } catch (SQLException e) {
                throw exceptionFactory.getDatabaseServiceException(e);
            }
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Writes the read state into the document's hiddenFields child as an "unread" element,
     * creating that element when missing. The stored text is the inverse of hasRead: true gives
     * "false". Documents without hiddenFields are left unchanged.
     */
    static void setUnreadFlag(Element doc,boolean hasRead) {
        Element hidden = doc.getChild("hiddenFields");
        if(hidden != null) {
            Element strHasRead = hidden.getChild("unread");
            if(strHasRead == null) {
                strHasRead = new Element("unread");
                hidden.addContent(strHasRead);
            }
            strHasRead.setText(hasRead ? "false" : "true");
        }
    }

    /**
     * Overwrites an existing document's XML inside a transaction and returns its new modified
     * time. It also adjusts the counts of documents it newly references or stops referencing, and
     * re-indexes it. The progress listener is split into a save half and an index half. Exactly
     * one row must be updated, and the document must still exist when its timestamp is read back.
     */
    public Timestamp saveDocument(int g_id, DocumentRecord record, boolean clientSupportsKmer, ProgressListener progress, int userId) throws DatabaseServiceException {
        CompositeProgressListener saveProgress = new CompositeProgressListener(progress, 2);
        saveProgress.beginSubtask("Saving");
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            lockFolders(Collections.singletonList(g_id), true);
            // The read flag is stored before the XML changes, within the same transaction.
            getCurrentUser().setDocumentRead(userId, record.urn, record.unread);
            // The old references must be read before the UPDATE, because getReferencedUrns loads
            // the stored XML and would otherwise see the new version.
            Set<URN> oldRefs = getReferencedUrns(record.urn.toString());
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, document_xml = ?");
            // plugin_document_xml and its file data are rewritten only when clientSupportsKmer is
            // false; otherwise only document_xml changes.
            if(!clientSupportsKmer) {
                sql.append(", plugin_document_xml = ?");
            }
            sql.append(" WHERE urn = ?");
            DatabaseStatement statement = connection.prepareStatement(sql.toString());
            int paramNum = 1;
            ElementInputStream xmlInputStream = new SerializedElementInputStream(record.documentXml);
            // The character count is computed up front because setStream needs the stream's
            // length.
            int xmlLength = xmlInputStream.getCharacterCount(ProgressListener.EMPTY);
            statement.setStream(paramNum++, xmlInputStream, xmlLength);
            ElementInputStream inputStream = null;
            if(!clientSupportsKmer) {
                List<String> ids = FileDataStore.collectFileDataIds(record.pluginDocumentXml);
                List<Integer> idInts = new ArrayList<Integer>();
                List<Integer> docsFileDataIds = FileDataStore.getFileDataIds(connectionPool, record.urn);
                // Existing file-data ids are reused before new ones are allocated. Example: stored
                // ids [10, 11, 12] with two ids in the new XML reuse [10, 11]. With five ids in
                // the XML, [10, 11, 12] are reused and two more are allocated from
                // document_file_data.
                if(docsFileDataIds.size() > ids.size()) {
                    idInts.addAll(docsFileDataIds.subList(0, ids.size()));
                } else {
                    idInts.addAll(docsFileDataIds);
                }
                if(docsFileDataIds.size() < ids.size()) {
                    idInts.addAll(connectionPool.allocateIds("document_file_data", ids.size() - docsFileDataIds.size()));
                }
                Iterator<Integer> idIntsIterator = idInts.iterator();
                Map<String, String> idMap = new HashMap<String, String>();
                // Pairs each file-data id found in the XML, in list order, with a database id. The
                // XML outputter then writes the database ids in place of the original ones.
                for(String id : ids) {
                    idMap.put(id, "" + idIntsIterator.next());
                }
                FileDataStore.saveFileData(connectionPool, record.urn, idMap);
                inputStream = new ElementInputStream(record.pluginDocumentXml, FileDataStore.createXmlOutputter(idMap));
                statement.setStream(paramNum++, inputStream, inputStream.getCharacterCount(ProgressListener.EMPTY));
            }
            statement.set(paramNum, record.urn.toString());
            int count = statement.executeUpdate();
            xmlInputStream.close();
            if(inputStream != null) {
                inputStream.close();
            }
            if(count == 0) {
                throw new DatabaseServiceException("No documents were saved", false);
            }
            else if(count > 1) {
                throw new DatabaseServiceException("More than one document was saved", false);
            }
            // Only the difference changes counts. Example: old references {A, B} and new {B, C}
            // decrement A and increment C, leaving B untouched.
            Set<URN> newReferences = new HashSet<URN>(record.referencedUrns);
            Set<URN> toDecrement = new HashSet<URN>(oldRefs);
            toDecrement.removeAll(newReferences);
            Set<URN> toIncrement = new LinkedHashSet<URN>(newReferences);
            toIncrement.removeAll(oldRefs);
            decrementReferenceCounts(getOnlyReferencedFolderId(), toDecrement);
            incrementReferenceCounts(toIncrement);
            // Reading the timestamp after the update and reference changes gives the value
            // committed with them. A null means the row disappeared.
            Timestamp modified = getDocumentModified(connection, record.urn);
            if(modified == null) {
                throw new DatabaseServiceException("Document "+record.urn.toString()+" was deleted from the database.", false);
            }
            saveProgress.beginSubtask("Updating index");
            indexer.replaceDocument(connection, record.urn, record.indexFields, record.indexValues, saveProgress);
            connection.commit();
            return modified;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Loads the stored XML of urn and returns the parsed URNs of the documents it references,
     * silently dropping malformed ones. A missing document is reported as deleted.
     */
    private Set<URN> getReferencedUrns(String urn) throws DatabaseServiceException {
        try {
            Element xml = DatabaseElementProvider.forUrn(this, urn).loadElement(ProgressListener.EMPTY, false);
            if(xml == null) {
                throw new DatabaseServiceException("The document you are trying to save has been deleted from the database", false);
            }
            List<String> refUrns = ReferencedDocumentUtilities.getReferencedDocuments(urn, xml);
            Set<URN> refs = new HashSet<URN>(refUrns.size());
            for(String refUrn : refUrns) {
                try {
                    refs.add(new URN(refUrn));
                } catch (MalformedURNException e) {
                    //just ignore malformed referenced urns
                }
            }
            return refs;
        } catch (IOException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    /**
     * Returns null rather than throwing when the row is gone, so callers decide what a missing
     * document means.
     */
    private Timestamp getDocumentModified(DatabaseConnection connection, URN urn) throws SQLException {
        DatabaseStatement statement = connection.prepareStatement("SELECT modified FROM annotated_document WHERE urn = ?");
        statement.set(1, urn.toString());
        ResultSet rs = statement.executeQuery();
        if(rs.next()) {
            return rs.getTimestamp("modified");
        } else {
            return null;
        }
    }

    /**
     * Adds one to each document's count with a separate update; a URN with no row updates nothing
     * and raises no error.
     */
    private void incrementReferenceCounts(Set<URN> urns) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("UPDATE annotated_document SET reference_count = reference_count + 1 WHERE urn = ?");
            for(URN urn : urns) {
                statement.set(1, urn.toString());
                statement.executeUpdate();
            }
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Stores a per-user XML element for a document under elementKey, updating the row for (urn,
     * key, user) if one exists and inserting it otherwise. Both paths require exactly one affected
     * row. The check and write run without a transaction or folder lock.
     */
    public void setDocumentXml(URN urn, String elementKey, Element xmlElement, int user_id) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            String strUrn = urn.toString();
            connection = connectionPool.getConnection();
            DatabaseStatement checkStatement = connection.prepareStatement("SELECT element_key FROM additional_document_xml WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
            checkStatement.set(1, strUrn);
            checkStatement.set(2, elementKey);
            checkStatement.set(3, user_id);
            ResultSet rs = checkStatement.executeQuery();
            if(rs.next()) {
                DatabaseStatement updateStatement = connection.prepareStatement("UPDATE additional_document_xml SET xml_element = ? WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
                ElementInputStream inputStream = new SerializedElementInputStream(xmlElement);
                updateStatement.setStream(1, inputStream, inputStream.getCharacterCount(ProgressListener.EMPTY));
                updateStatement.set(2, strUrn);
                updateStatement.set(3, elementKey);
                updateStatement.set(4, user_id);
                int rowsChanged = updateStatement.executeUpdate();
                inputStream.close();
                if(rowsChanged != 1) {
                    throw new DatabaseServiceException("Could not update additional xml element in database", false);
                }
            } else {
                // The insert relies on the table's column order being document URN, element key,
                // user id, then XML, matching the parameters set below.
                DatabaseStatement statement = connection.prepareStatement("INSERT INTO additional_document_xml VALUES("
                + "?, ?, ?, ?)");
                statement.set(1, strUrn);
                statement.set(2, elementKey);
                statement.set(3, user_id);
                ElementInputStream inputStream = new SerializedElementInputStream(xmlElement);
                statement.setStream(4,  inputStream, inputStream.getCharacterCount(ProgressListener.EMPTY));
                boolean failed = statement.executeUpdate() != 1;
                inputStream.close();
                if(failed) {
                    throw new DatabaseServiceException("Could not insert additional xml element into database", false);
                }
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Streams a per-user XML element back with its length, or returns null when no row matches.
     * The vendor's length function provides the size in the same query.
     */
    public SizedStream downloadFile(URN urn, String elementKey, ProgressListener progress, int user_id) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(connectionPool.getVendor().getLengthFunction()).append("(xml_element), xml_element FROM ").append("additional_document_xml")
                    .append(" WHERE document_urn = ? AND element_key = ?").append(" AND g_user_id = ?");
            DatabaseStatement statement = connection.prepareStatement(sql.toString());
            statement.set(1, urn.toString());
            statement.set(2, elementKey);
            statement.set(3, user_id);
            ResultSet rs = statement.executeQuery();
            if(rs.next()) {
                int length = rs.getInt(1);
                // On success the connection is not released here; it is passed to the
                // ConnectionBoundStream together with the pool, because the result set being read
                // from still depends on it.
                return new SizedStream(length, new ConnectionBoundStream(connectionPool, connection, new ReaderByteStream(rs.getCharacterStream("xml_element"), "UTF-8")));
            } else {
                // Both the no-row and the failure paths release the connection themselves, since
                // no stream will carry it.
                connectionPool.releaseConnection(connection);
                return null;
            }
        } catch (SQLException e) {
            connectionPool.releaseConnection(connection);
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the distinct element keys this user has stored in additional_document_xml; the
     * progress listener is not used.
     */
    public List<String> listDatabases(ProgressListener ignored, int user_id) throws DatabaseServiceException {
        List<String> elementKeys = new ArrayList<String>();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("SELECT DISTINCT(element_key) FROM additional_document_xml" +
                    " WHERE g_user_id = ?");
            statement.set(1, user_id);
            ResultSet rs = statement.executeQuery();
            while(rs.next()) {
                elementKeys.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            if(connection != null) {
                connectionPool.releaseConnection(connection);
            }
        }
        return elementKeys;
    }

    /**
     * Deletes the per-user XML element stored under fieldName for the document. Deleting a key
     * that does not exist is not an error.
     */
    public void setDocumentField(URN urn, String fieldName, int user_id) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            String strUrn = urn.toString();
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("DELETE FROM additional_document_xml" +
                    " WHERE document_urn = ? AND element_key = ? AND g_user_id = ?");
            statement.set(1, strUrn);
            statement.set(2, fieldName);
            statement.set(3, user_id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            if(connection != null) {
                connectionPool.releaseConnection(connection);
            }
        }
    }

    /**
     * The returned string is the next value of the "special_element" id sequence from the pool,
     * formatted as a decimal number.
     */
    public String getServerVersion() throws DatabaseServiceException {
        //uses the next special element number as the version
        try {
            int val = connectionPool.nextId("special_element");
            return "" + val;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Replaces the XML of the special element called name in folder g_id and returns its new
     * modified time. The folder is locked and must exist. No matching element is an error. Several
     * matches are all updated and logged.
     */
    public Timestamp saveFolderXml(int g_id, Element xml, String name) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            lockFolders(Collections.singletonList(g_id), true);
            DatabaseStatement statement = connection.prepareStatement("UPDATE special_element SET modified = CURRENT_TIMESTAMP, xml = ? WHERE name = ? AND folder_id = ?");
            ElementInputStream inputStream = new SerializedElementInputStream(xml);
            statement.setStream(1, inputStream, inputStream.getCharacterCount(ProgressListener.EMPTY));
            statement.set(2, name);
            statement.set(3, g_id);
            int c = statement.executeUpdate();
            inputStream.close();
            if(c == 0) {
                throw new DatabaseServiceException("Tried to update element " + name + ", but it did not exist", false);
            }
            if(c > 1) {
                logger.warning("There were " + c + " special elements with the name " + name + " in folder " + g_id + ", they were all updated");
            }
            // Read after the update, so the timestamp reflects CURRENT_TIMESTAMP from this
            // transaction.
            Timestamp timestamp = getSpecialElementModified(g_id, name, connection);
            connection.commit();
            return timestamp;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Reads a special element's modified time on the caller's connection, so it sees uncommitted
     * changes from the same transaction. A missing row throws instead of returning null.
     */
    private Timestamp getSpecialElementModified(int g_id, String name, DatabaseConnection connection) throws SQLException, DatabaseServiceException {
        DatabaseStatement statement = connection.prepareStatement("SELECT modified FROM special_element WHERE folder_id = ? AND name = ?");
        statement.set(1, g_id);
        statement.set(2, name);
        ResultSet rs = statement.executeQuery();
        if(rs.next()) {
            return rs.getTimestamp("modified");
        }
        throw new DatabaseServiceException("Could not retrieve hidden element from database after adding it", false);
    }

    /**
     * Inserts a new special element into a locked folder and returns its database-assigned
     * modified time. The insert does not check for an existing element with the same name, so
     * duplicates are possible and saveFolderXml later updates all of them.
     */
    public Timestamp saveFolderFile(int folderId, String name, Element xml, ProgressListener progre) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            DatabaseStatement statement = connection.prepareStatement("INSERT INTO special_element(folder_id, modified, xml, name) VALUES(" +
                    "?, CURRENT_TIMESTAMP, ?,?)");
            statement.set(1, folderId);
            ElementInputStream inputStream = new SerializedElementInputStream(xml);
            statement.setStream(2, inputStream, inputStream.getCharacterCount(ProgressListener.EMPTY));
            statement.set(3, name);
            statement.executeUpdate();
            inputStream.close();
            Timestamp timestamp = getSpecialElementModified(folderId, name, connection);
            connection.commit();
            return timestamp;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Returns the names of every special element in the folder, including repeated names.
     */
    public String[] getFieldNames(int folderId) throws DatabaseServiceException {
        List<String> names = new ArrayList<String>();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("SELECT name FROM special_element WHERE folder_id = ?");
            statement.set(1, folderId);
            ResultSet rs = statement.executeQuery();
            while(rs.next()) {
                names.add(rs.getString("name"));
            }
            rs.close();
            return names.toArray(new String[names.size()]);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Opens a special element's XML as a byte stream; the connection travels with the returned
     * ConnectionBoundStream. When the element is missing, the connection is released and null is
     * returned.
     */
    public InputStream openStream(int g_id, String name) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("SELECT xml FROM special_element WHERE name = ? AND folder_id = ?");
            statement.set(1, name);
            statement.set(2, g_id);
            ResultSet rs = statement.executeQuery();
            if(rs.next()) {
                return new ConnectionBoundStream(connectionPool, connection, new ReaderByteStream(rs.getCharacterStream("xml"), "UTF-8"));
            } else {
                connectionPool.releaseConnection(connection);
                //element does not exist
                return null;
            }
        } catch (SQLException e) {
            connectionPool.releaseConnection(connection);
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Deletes the special element called name from a locked folder despite the method's name. It
     * returns false when nothing was deleted and true otherwise, with a warning when several rows
     * matched.
     */
    public boolean hasAccess(int folderId, String name) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            DatabaseStatement statement = connection.prepareStatement("DELETE FROM special_element WHERE name = ? AND folder_id = ?");
            statement.set(1, name);
            statement.set(2, folderId);
            int c = statement.executeUpdate();
            // The commit happens before the result is checked, so the lock is released even when
            // nothing was deleted.
            connection.commit();
            if(c == 0) {
                logger.warning("Tried to delete element " + name + ", but it did not exist");
                return false;
            }
            if(c > 1) {
                logger.warning("There were " + c + " special elements with the name " + name + " in folder " + folderId + ", all were deleted");
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
        return true;
    }

    /**
     * Returns the URN of the document registered as the folder's view in folder_view, or null when
     * the folder has none. A stored value that cannot be parsed as a URN is an error.
     */
    public URN getFolderUrn(final int g_folder) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            statement.set(1, g_folder);
            ResultSet rs = statement.executeQuery();
            if(!rs.next()) {
                return null;
            }
            String strUrn = rs.getString("document_urn");
            try {
                return new URN(strUrn);
            } catch (MalformedURNException e) {
                //bad urn from database
                throw new DatabaseServiceException(e, "Invalid urn stored in database, please contact support@helpdesk.example", false);
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Sets urn as the folder's view document inside a locked transaction. Any previous view
     * document is deleted from annotated_document and its folder_view row removed, then a new row
     * is inserted. The progress listener is split into two equal steps around the delete and the
     * insert.
     */
    public void fetchDocument(int folderId, URN urn, ProgressListener progress) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            lockFolders(Collections.singletonList(folderId), true);
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
            compositeProgress.beginSubtask();
            DatabaseStatement statement = connection.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            statement.set(1, folderId);
            ResultSet rsDelete = statement.executeQuery();
            // The previous view document's row is deleted directly, without reference-count or
            // file-data handling.
            if(rsDelete.next()) {
                DatabaseStatement deleteStatement = connection.prepareStatement("DELETE FROM annotated_document WHERE urn = ?");
                deleteStatement.set(1,  rsDelete.getString("document_urn"));
                deleteStatement.executeUpdate();
                deleteStatement = connection.prepareStatement("DELETE FROM folder_view WHERE folder_id = ?");
                deleteStatement.set(1, folderId);
                deleteStatement.executeUpdate();
            }
            rsDelete.close();
            compositeProgress.beginSubtask();
            // Exactly one inserted row is required, so the folder ends with a single view entry.
            statement = connection.prepareStatement("INSERT INTO folder_view VALUES(?,?, CURRENT_TIMESTAMP)");
            statement.set(1, folderId);
            statement.set(2, urn);
            int c = statement.executeUpdate();
            if(c != 1) {
                throw new DatabaseServiceException("Tried to set the folder view document for a folder, but updated " + c + " entries", false);
            }
            connection.commit();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Returns the next value of the pool's "annotated_document" sequence.
     */
    public int getRevision() throws DatabaseServiceException {
        try {
            return connectionPool.nextId("annotated_document");
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Inserts a document row and its file data, adds one to the count of each document it
     * references, and indexes it. Progress is split evenly between the two stages. A null result
     * means the progress listener reported cancellation after one of the stages. Must run inside a
     * caller's transaction.
     */
    private Timestamp addDocumentInternal(int docId, int folderId, DocumentRecord record, ProgressListener progress, int user_id) throws DatabaseServiceException, SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            assert connection.isTransactionOpen();
            List<Integer> foldersToLock = new ArrayList<Integer>();
            foldersToLock.add(folderId);
            // The referenced-only folder is locked only when the record references other
            // documents, since only then can their counts change.
            if(record.referencedUrns.size() > 0) {
                foldersToLock.add(getOnlyReferencedFolderId());
            }
            lockFolders(foldersToLock, true);
            CompositeProgressListener saveProgress = new CompositeProgressListener(progress, new double[]{0.5, 0.5});
            saveProgress.beginSubtask("Adding document");
            long timer = System.currentTimeMillis();
            Timestamp modified = insertDocumentRow(docId, folderId, record, user_id);
            logger.fine("Took " + (System.currentTimeMillis() - timer) + " ms to add document to database");
            timer = System.currentTimeMillis();
            incrementReferenceCounts(record.referencedUrns);
            logger.fine("Took " + (System.currentTimeMillis() - timer) + " ms to increment reference counts");
            // The cancellation check comes after the reference counts are raised, so a cancelled
            // call has already changed them within the open transaction.
            if(saveProgress.setComplete()) {
                return null; //we are cancelled, return null
            }
            saveProgress.beginSubtask("Indexing document");
            timer = System.currentTimeMillis();
            indexer.insertDocument(connection, record.urn, record.indexFields, record.indexValues, saveProgress);
            logger.fine("Took " + (System.currentTimeMillis() - timer) + " ms to index document");
            return saveProgress.setComplete() ? null : modified; //return null if we are cancelled here, otherwise modified
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Writes the annotated_document row from positional VALUES: id, folder, timestamp, URN,
     * document XML, plugin XML and a trailing literal 0. File-data ids in the plugin XML are
     * remapped to freshly allocated database ids before the XML is written and the file data
     * saved. The database-assigned modified time is returned.
     */
    private Timestamp insertDocumentRow(int docId, int folderId, DocumentRecord record, int user_id) throws DatabaseServiceException, SQLException {
        DatabaseConnection connection = null;
        try {
            try {
                connection = connectionPool.getConnection();
                long timer = System.currentTimeMillis();
                DatabaseStatement statement = connection.prepareStatement("INSERT INTO annotated_document VALUES ("
                + "?,?, CURRENT_TIMESTAMP, ?,?,?,0)");
                statement.set(1, docId);
                statement.set(2, folderId);
                statement.set(3, record.urn.toString());
                ElementInputStream xmlStream = new SerializedElementInputStream(record.documentXml);
                statement.setStream(4, xmlStream, xmlStream.getCharacterCount(ProgressListener.EMPTY));
                // One new id is allocated per file-data id found. Example: two ids in the XML get
                // two new document_file_data ids, mapped in the order they were collected.
                List<String> ids = FileDataStore.collectFileDataIds(record.pluginDocumentXml);
                Iterator<Integer> allocateIds = connectionPool.allocateIds("document_file_data", ids.size()).iterator();
                Map<String, String> idMap = new HashMap<String, String>();
                for(String id : ids) {
                    idMap.put(id, "" + allocateIds.next());
                }
                ElementInputStream stream = new ElementInputStream(record.pluginDocumentXml, FileDataStore.createXmlOutputter(idMap));
                statement.setStream(5, stream, stream.getCharacterCount(ProgressListener.EMPTY));
                statement.executeUpdate();
                xmlStream.close();
                stream.close();
                logger.finer("Took " + (System.currentTimeMillis() - timer) + " ms to add document (" + record.urn.toString() + ") to annotated_document table");
                timer = System.currentTimeMillis();
                FileDataStore.saveFileData(connectionPool, record.urn, idMap);
                logger.finer("Took " + (System.currentTimeMillis() - timer) + " ms to write file data BLOB for document (" + record.urn.toString() + ") to database");
                // Reads back by docId because the timestamp is assigned by the database.
                statement = connection.prepareStatement("SELECT modified FROM annotated_document WHERE id = ?");
                statement.set(1, docId);
                ResultSet rs = statement.executeQuery();
                rs.next();
                Timestamp modified = rs.getTimestamp("modified");
                //set to read by default unless we have specified otherwise
                if(!record.unread) {
                    getCurrentUser().setDocumentRead(user_id, record.urn, record.unread);
                }
                return modified;
            } catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Opens the transaction that addDocumentInternal asserts and commits it. The commit happens
     * even when cancellation produced a null timestamp.
     */
    public Timestamp saveDocumentInFolder(int docId, int folderId, DocumentRecord documentRecord, ProgressListener progress, int user_id) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();
            Timestamp modified = addDocumentInternal(docId, folderId, documentRecord, progress, user_id);
            connection.commit();
            return modified;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Groups the given URNs by the folder each document is stored in. URNs with no row are absent
     * from the result. An empty input returns an immutable empty map without a query.
     */
    public Map<Integer, List<URN>> groupByFolder(List<URN> urns) throws DatabaseServiceException {
        if(urns.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, List<URN>> urnsByFolder = new HashMap<Integer, List<URN>>();

        int length = urns.size();

        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT folder_id, urn FROM ").append("annotated_document");
            sql.append(buildInClause("urn", length, getInListLimit()));
            DatabaseStatement statement = connection.prepareStatement(sql.toString());
            int i =1;
            for(URN urn : urns) {
                String strUrn = urn.toString();
                statement.set(i++, strUrn);
            }
            ResultSet rs = statement.executeQuery();
            while(rs.next()) {
                String strUrn = rs.getString("urn");
                try {
                    int folderId = rs.getInt("folder_id");
                    List<URN> urnSet = urnsByFolder.get(folderId);
                    if(urnSet == null) {
                        urnSet = new ArrayList<URN>();
                        urnsByFolder.put(folderId, urnSet);
                    }
                    urnSet.add(new URN(strUrn));
                } catch (MalformedURNException e) {
                    // A malformed stored URN is turned into an SQLException so the shared handler
                    // below reports it like any database failure.
                    throw new SQLException("Bad urn: " + strUrn);
                }
            }
            rs.close();
            return urnsByFolder;
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Returns the URNs of documents in any of folderIds, excluding excludedDocs, and, for a
     * non-empty query, only those whose id is in the subquery the translator builds. Parameters
     * are gathered in the same order as their placeholders are appended: folder ids, then excluded
     * URNs, then whatever the translator adds. Unparseable stored URNs are skipped and listed in a
     * dialog.
     */
    public List<URN> searchDocuments(List<Integer> folderIds, URN[] excludedDocs, Query query) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            try {
                List<Object> parameters = new LinkedList<Object>();
                connection = connectionPool.getConnection();

                StringBuilder sql = new StringBuilder("SELECT urn FROM annotated_document");
                sql.append(buildInClause("folder_id", folderIds.size(), getInListLimit()));
                // The parameters list must grow in exactly the order the SQL text grows, because
                // they are bound by position below.
                parameters.addAll(folderIds);
                if(excludedDocs.length > 0) {
                    sql.append(buildNotInClause("urn", excludedDocs.length, getInListLimit()));
                    for(URN urn : excludedDocs) {
                        parameters.add(urn.toString());
                    }
                }
                // The translator appends its own parameters to the shared list while returning its
                // SQL, keeping placeholder order intact.
                if(!SearchQueries.isEmptySearch(query)) {
                    String querySql = SearchQueryTranslator.buildQuerySql(query, parameters);
                    sql.append(" AND ").append("id IN (").append(querySql).append(")");
                }
                int paramIndex = 1;
                DatabaseStatement statement = connection.prepareStatement(sql.toString());
                for(Object param : parameters) {
                    statement.set(paramIndex++, param);
                }
                ResultSet rs = statement.executeQuery();

                List<URN> resultUrns = new ArrayList<URN>();
                StringBuilder badIds = new StringBuilder();
                while(rs.next()) {
                    String strUrn = rs.getString("urn");
                    try {
                        URN urn = new URN(strUrn);
                        resultUrns.add(urn);
                    } catch (MalformedURNException e) {
                        e.printStackTrace();
                        badIds.append(strUrn).append("\n");
                    }
                }
                rs.close();
                if(badIds.length() > 0) {
                    Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + badIds.toString(),
                            "Some bad documents were found", null, Dialogs.DialogIcon.WARNING);
                }
                return resultUrns;
            } catch (SQLException e) {
                throw exceptionFactory.getDatabaseServiceException(e);
            }
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Maps every search_field code to its field XML string; a repeated code keeps the last row
     * read.
     */
    public Map<String, String> getProperties() throws DatabaseServiceException {
        Map<String, String> properties = new HashMap<String, String>();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("SELECT code, field_xml FROM search_field");
            ResultSet rs = statement.executeQuery();
            while(rs.next()) {
                properties.put(rs.getString("code"), rs.getString("field_xml"));
            }
            rs.close();
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
        return properties;
    }

    /**
     * Counts, per folder, the documents this user has a document_read row for. Folders with none
     * are filled in as 0, so every requested id has an entry. An empty input returns an empty map
     * without a query.
     */
    public Map<Integer, Integer> getParentIds(Collection<Integer> folderIds, int user_id) throws DatabaseServiceException {
        if(folderIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DatabaseVendor vendor = connectionPool.getVendor();
        DatabaseConnection connection = null;
        try {
            try {
                connection = connectionPool.getConnection();
                // The folder-id parameters come first and the user id last, matching the order of
                // the IN clause and the trailing condition.
                String sql = "SELECT folder_id, COUNT(*) FROM annotated_document AD INNER JOIN " +
                        "document_read DR ON AD.id = DR.annotated_document_id";
                sql += buildInClause("folder_id",folderIds.size(), getMaxInListSize(vendor));
                DatabaseStatement statement = connection.prepareStatement(sql + " AND g_user_id = ? GROUP BY folder_id");
                int paramNum = 1;
                for(Integer folderId : folderIds) {
                    statement.set(paramNum++, folderId);
                }
                statement.set(paramNum, user_id);
                ResultSet rs = statement.executeQuery();
                Map<Integer, Integer> folderIdCounts = new HashMap<Integer, Integer>();
                while(rs.next()) {
                    folderIdCounts.put(rs.getInt(1), rs.getInt(2));
                }
                rs.close();
                // Example: for folders {3, 4} where the user has read two documents in 3 only, the
                // result is {3=2, 4=0}.
                for(Integer folderId : folderIds) {
                    if(folderIdCounts.get(folderId) == null) {
                        folderIdCounts.put(folderId, 0);
                    }
                }
                return folderIdCounts;
            } catch (SQLException e) {
                throw exceptionFactory.getDatabaseServiceException(e);
            }
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Counts documents per requested folder, restricted to folders whose visible column is '1'.
     * Requested folders with no visible documents, including invisible ones, get 0.
     */
    public Map<Integer, Integer> getFolderIds(Collection<Integer> folderIds) throws DatabaseServiceException {
        if(folderIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, Integer> indexCounts = new HashMap<Integer, Integer>();
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            String sql = "SELECT folder_id, COUNT(*) FROM annotated_document" +
                    " A INNER JOIN folder B ON A.folder_id = B.id ";
            sql += buildInClause("folder_id",folderIds.size(), getMaxInListSize(connectionPool.getVendor()));
            DatabaseStatement statement = connection.prepareStatement(sql + " AND visible = '1' GROUP BY folder_id");
            int paramNum = 1;
            for(Integer folderId : folderIds) {
                statement.set(paramNum++, folderId);
            }
            // Starts with every requested id and removes those the query returned; the rest are
            // filled with 0 below.
            Set<Integer> missingFoldersAndCounts = new HashSet<Integer>(folderIds);
            ResultSet rs = statement.executeQuery();
            while(rs.next()) {
                int folderId = rs.getInt(1);
                indexCounts.put(folderId, rs.getInt(2));
                missingFoldersAndCounts.remove(folderId);
            }
            rs.close();
            for(Integer folderId : missingFoldersAndCounts) {
                indexCounts.put(folderId, 0);
            }
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        } finally {
            connectionPool.releaseConnection(connection);
        }
        return indexCounts;
    }

    /**
     * The next four methods only delegate to static loaders on the pool and convert SQLException
     * through the shared handler.
     */
    public List<FolderRecord> getChangeList(int user_id) throws DatabaseServiceException {
        try {
            return FolderRecord.getFoldersForUser(connectionPool, user_id);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    public List<AnnotatedDocumentInfo> getDocumentRecords(int user_id) throws DatabaseServiceException {
        try {
            return AnnotatedDocumentInfo.listAnnotatedDocuments(connectionPool, user_id);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    public List<SpecialElementInfo> getFolderTimestamps(int userId) throws DatabaseServiceException {
        try {
            return SpecialElementInfo.listSpecialElementsInFolder(connectionPool, userId);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    public List<SpecialElementInfo> getFolderList() throws DatabaseServiceException {
        try {
            return SpecialElementInfo.listAllSpecialElements(connectionPool);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Builds " WHERE field IN (...)" with one placeholder per value, split into OR-joined groups
     * no longer than maxListLength.
     */
    static String buildInClause(String fieldName, int size, int maxListLength) {
        return buildInClauseWithOperator(fieldName, size, maxListLength, true, true);
    }

    /**
     * The and flag picks the prefix: " WHERE" when true, otherwise the join operator. The operator
     * flag picks OR for IN, or AND NOT for exclusion. Example: size 2500 with limit 1000 gives "
     * WHERE urn IN (1000 ?) OR urn IN (1000 ?) OR urn IN (500 ?)". Size 3 for a NOT clause gives "
     * AND NOT urn IN (?, ?, ?)". A size of 0 returns only the prefix.
     */
    private static String buildInClauseWithOperator(String fieldName, int size, int maxListLength, boolean operator, boolean and) {
        StringBuilder sql = new StringBuilder(and ? " WHERE" : joinOperator(operator));
        int offset = 0;
        while(offset < size) {
            int length = Math.min(size-offset, maxListLength);
            if(offset != 0) {
                sql.append(joinOperator(operator));
            }
            offset += length;
            sql.append(" ").append(fieldName).append(" IN (").append(StringUtilities.join(", ", Utils.repeatedElementList("?", length))).append(")");
        }
        return sql.toString();
    }

    /**
     * Chooses " OR" for inclusive lists and " AND NOT" for exclusion lists, each with a leading
     * space.
     */
    private static String joinOperator(boolean operator ) {
        String operatorString;
        if(operator) {
            operatorString = " OR";
        } else {
            operatorString = " AND NOT";
        }
        return operatorString;
    }

    /**
     * Appended after an existing WHERE clause, so it begins with " AND NOT" instead of " WHERE".
     */
    private static String buildNotInClause(String fieldName, int size, int maxListLength) {
        return buildInClauseWithOperator(fieldName, size, maxListLength, false, false);
    }

    /**
     * Oracle rejects IN lists longer than 1000 entries; every other vendor gets chunks of 5000.
     */
    static int getMaxInListSize(DatabaseVendor vendor) {
        if(vendor == DatabaseVendor.ORACLE) {
            return 1000;
        } else {
            return 5000;
        }
    }

    private int getInListLimit() {
        return getMaxInListSize(connectionPool.getVendor());
    }

    /**
     * Row-locks each folder by updating it, which also bumps its modified time. The locks are held
     * until the caller's transaction ends. With assertSuccess, a missing folder aborts with an
     * error naming it; without it, missing folders are skipped.
     */
    private void lockFolders(List<Integer> folderIds, boolean assertSuccess) throws SQLException, DatabaseServiceException {
        List<Integer> sortedFoldersToLock = new ArrayList<Integer>(folderIds.size());
        sortedFoldersToLock.addAll(folderIds);
        // Sorting gives every transaction the same lock order, so two transactions locking
        // overlapping folders cannot each hold one row while waiting on the other.
        Collections.sort(sortedFoldersToLock); //order ascending by folder id
        for(int folderId : sortedFoldersToLock) {
            boolean success = lockFolder(folderId);
            if(!success && assertSuccess) {
                throw new DatabaseServiceException("Could not obtain a database lock for the folder: " + getFolderName(folderId) + " because it does not exist", false);
            }
        }
    }

    /**
     * @return true success, false if folder does not exist
     */
    private boolean lockFolder(int g_id) throws SQLException {
        // Uses an UPDATE as the lock, because updating a row holds its lock until the enclosing
        // transaction commits or rolls back. One row means locked, zero means no such folder, and
        // more than one is treated as corrupt data.
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            assert connection.isTransactionOpen();
            int changes = connection.executeUpdate("UPDATE folder SET modified = CURRENT_TIMESTAMP" +
                        " WHERE id = " + g_id + "");
            if(changes == 1) {
                return true;
            }
            if(changes > 1) {
                throw new IllegalStateException("Database contains two folders with id: " + g_id);
            }
            return false;
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Returns null for an unknown id, which then appears as "null" in the messages that build on
     * it.
     */
    private String getFolderName(int folderId) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("SELECT name FROM folder WHERE id = ?");
            statement.set(1, folderId);
            ResultSet rs = statement.executeQuery();
            if(!rs.next()) {
                return null;
            }
            return rs.getString("name");
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Loads the folder tree rooted at g_id through FolderNode.loadRoot.
     */
    public FolderNode getFolderDetails(int g_id) throws DatabaseServiceException {
        try {
            return FolderNode.loadRoot(connectionPool, g_id);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the XML stream found by name together with its length, or null when
     * DocumentXmlStream finds nothing.
     */
    public SizedStream getDocumentByName(final String name) throws DatabaseServiceException {
        try {
            DocumentXmlStream  stream = DocumentXmlStream.open(connectionPool, name);
            if(stream == null) {
                return null;
            }
            return new SizedStream(stream.getXmlLength(), stream);
        } catch (SQLException e) {
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }

    /**
     * Opens a file-data blob as a stream bound to its connection, or returns null when the id has
     * no row. An empty stream is returned when the stored data is null.
     */
    public InputStream openFolderStream(int fileDataId) throws DatabaseServiceException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseStatement statement = connection.prepareStatement("SELECT id, data FROM document_file_data WHERE id = ?");
            statement.set(1, fileDataId);
            ResultSet rs = statement.executeQuery();
            if(rs.next()) {
                InputStream stream;
                // PostgreSQL keeps the blob as a large object whose numeric id sits in the data
                // column. Other vendors read the column directly as a binary stream.
                if(connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
                    stream = FileDataStore.openLargeObject(connection, rs.getLong("data"));
                } else {
                    stream = rs.getBinaryStream("data");
                }
                if(stream != null) {
                    return new ConnectionBoundStream(connectionPool, connection, stream);
                }
                connectionPool.releaseConnection(connection);
                // This stream returns -1 on its first read, so callers see an empty file; the
                // connection was already released because nothing reads from it.
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return -1;
                    }
                };
            } else {
                connectionPool.releaseConnection(connection);
                return null;
            }
        } catch (SQLException e) {
            connectionPool.releaseConnection(connection);
            throw exceptionFactory.getDatabaseServiceException(e);
        }
    }
}
