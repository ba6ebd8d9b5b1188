/*
 * Performs the SQL work for one server-side folder: creating, renaming, moving and deleting
 * folders; adding, saving, moving and removing documents; and storing per-folder special elements
 * and per-document additional XML. Each method borrows a ManagedConnection from the shared
 * ConnectionPool and releases it in a finally block. Mutating methods usually begin a transaction
 * and call refreshTimestamp on the folders they touch, sorted by id with FolderComparator, then
 * commit. Documents still referenced by others are moved into the hidden documentsOnlyReferenced
 * folder instead of being deleted. Reference counts in annotated_document are raised and lowered
 * as references change, and a count reaching zero there can cascade into further deletes.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class performs all database operations for folders.  It holds the folder id and name, but these and other
 * fields in this class may become out of date. This class does not cache any information, it should be retrieved from
 * the database each time.
 */
final class DatabaseFolder {

    /**
     * Holds table names: the twelve fixed tables followed by one value table per SearchFieldType,
     * so the list grows with the search field types. The anonymous ArrayList subclass fills itself
     * in its instance initializer, and the result is wrapped as unmodifiable, so callers can
     * iterate it but any add or remove throws UnsupportedOperationException.
     */
    static final List<String> tableNames = Collections.unmodifiableList(new ArrayList<String>() {{
        addAll(Arrays.asList("metadata",
                "next_table_id",
                "annotated_document",
                "document_read",
                "folder",
                "hidden_folder_to_user",
                "g_group",
                "g_role",
                "g_user",
                "g_user_group_role",
                "special_element",
                "search_field"));
        // Runs after the fixed names are added, so each search field type's value table follows
        // search_field in iteration order.
        for (SearchFieldType searchFieldType : SearchFieldType.getAll()) {
            add(searchFieldType.getValueFieldName());
        }
    }});

    // Folders are locked in order of folder id, so that cycles which could cause database deadlock do not arise
    private static FolderComparator folderComparator = new FolderComparator();


    /**
     * Supplies the connections this class uses. Methods borrow one and release it in their finally
     * block, including methods called while another method already holds a connection for the same
     * operation.
     */
    private ConnectionPool database;
    /**
     * Indexes a document when it is added and reindexes it when it is saved, in both cases on the
     * caller's transaction connection.
     */
    private SearchIndexer searchIndex;
    /**
     * Mutable copy of the folder's name, updated through setFolderName. Like the other cached
     * fields it can lag behind the database. It appears in messages and in delete's test for the
     * documentsOnlyReferenced folder.
     */
    private String folderName;
    private int folderType;
    /**
     * Primary key of this folder's row. Statements that target this folder use it, and so does
     * FolderComparator's lock ordering.
     */
    private final int folderId;

    /**
     * One SAX builder shared by all instances. Each use is wrapped in synchronized (xmlBuilder),
     * so only one thread parses with it at a time.
     */
    private final static SAXBuilder xmlBuilder = new FastSaxBuilder();
    private final Logger logger = Logger.getLogger(getClass().getName());

    public DatabaseFolder(ConnectionPool database, SearchIndexer searchIndex, String folderName, int folderType, int folderId) {
        this.database = database;
        this.searchIndex = searchIndex;
        this.folderName = folderName;
        this.folderType = folderType;
        this.folderId = folderId;
    }

    String getFolderName() {
        return folderName;
    }

    void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    int getFolderId() {
        return folderId;
    }

    int getFolderType() {
        return folderType;
    }

    /**
     * Creates the folder if not exists and returns the record
     *
     * @param name
     * @return null if folder could not be created, the folder otherwise
     * @throws java.sql.SQLException      if a database error occurred
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *
     */
    FolderRecord getChildFolder(String name) throws SQLException, DatabaseServiceException {
        // Asks createFolder for a visible child named name in the current user's default group.
        // hiddenToUser is false, so the user id -1 is never read. An existing visible child with
        // the same name is returned instead of being created a second time.
        return createFolder(name, database.getCurrentUser().getDefaultGroupId(), true, false, -1);
    }

    /**
     * @param name
     * @param groupId
     * @param visible      whether the folder is visible
     * @param hiddenToUser
     * @param userId       only used if hiddenToUser
     * @return the existing or newly created folder record, or null if the folder could not be created
     * @throws SQLException             - if there was a problem making a connection for database error
     * @throws DatabaseServiceException - if this folder was deleted while running this method
     */
    FolderRecord createFolder(String name, int groupId, boolean visible, boolean hiddenToUser, int userId) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            con.beginTransaction();

            // Runs first in the transaction. It touches and locks this folder's row, so a parent
            // deleted in the meantime is reported as an exception rather than gaining a child with
            // no parent.
            if (!refreshTimestamp()) {
                // this folder was deleted
                throw new DatabaseServiceException("The folder " + getFolderName() + " was deleted, could not create child" +
                        " folder", false);
            }

            // Invisible folders are matched through findFolder, which searches by name across all
            // folders, or by name and owning user when hiddenToUser is set. Visible folders are
            // matched only by name under this parent.
            if (!visible) {
                FolderRecord existingFolder = findFolder(name, hiddenToUser, userId);
                if (existingFolder != null) {
                    // the folder already exists
                    return existingFolder;
                }

            } else {
                StatementWrapper getExistingFolderVisibleWs = con.prepareStatement("SELECT * FROM folder WHERE name = ? AND parent_folder_id = ?");
                getExistingFolderVisibleWs.setParameter(1, name);
                getExistingFolderVisibleWs.setParameter(2, folderId);
                ResultSet getExistingFolderVisibleRs = getExistingFolderVisibleWs.executeQuery();
                if (getExistingFolderVisibleRs.next()) {
                    return new FolderRecord(getExistingFolderVisibleRs.getInt("id"), name, getExistingFolderVisibleRs.getInt("g_group_id"),
                            getExistingFolderVisibleRs.getTimestamp("modified")
                    );
                }

            }

            // The new id comes from database.getNextId rather than from the insert, so it is known
            // before the row exists and can be used by the follow-up queries. The local folderId
            // shadows the field, which is why the parent column is written from this.folderId.
            StatementWrapper ins = con.prepareStatement("INSERT INTO folder(id, g_group_id, parent_folder_id, visible, modified, name) VALUES(?,?,?,?,CURRENT_TIMESTAMP,?)");
            int folderId = database.getNextId("folder");
            ins.setParameter(1, folderId);
            ins.setParameter(2, groupId);
            ins.setParameter(3, this.folderId);
            ins.setParameter(4, visible);
            ins.setParameter(5, name);
            // An insert that affects anything other than exactly one row yields null, which is how
            // a folder that could not be created is reported.
            if (ins.executeUpdate() != 1) {
                return null;
            }

            // modified is set by CURRENT_TIMESTAMP on the server. It is read back inside the same
            // transaction so the returned record carries the database's own time rather than a
            // client clock.
            StatementWrapper getTimestampWs = con.prepareStatement("SELECT modified FROM folder WHERE id = ?");
            getTimestampWs.setParameter(1, folderId);
            ResultSet timestampRs = getTimestampWs.executeQuery();
            timestampRs.next();
            Timestamp timestamp = timestampRs.getTimestamp("modified");
            timestampRs.close();

            // A folder hidden to a user gets a mapping row naming the one user who may see it;
            // getVisibleFolders and findFolder both read this table. Only invisible folders may be
            // hidden, as the assert checks.
            if (hiddenToUser) {
                assert !visible;
                StatementWrapper insertHiddenFolderWs = con.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
                insertHiddenFolderWs.setParameter(1, folderId);
                insertHiddenFolderWs.setParameter(2, userId);
                insertHiddenFolderWs.executeUpdate();
            }

            con.commit();
            return new FolderRecord(folderId, name, groupId, timestamp);
        } finally {
            database.releaseConnection(con);
        }
    }

    void renameFolder(String folderName) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            con.beginTransaction();


            // Updating modified together with the name keeps the folder's timestamp current. Zero
            // rows updated means the folder no longer exists, and that case is raised as an error
            // rather than treated as a successful rename.
            StatementWrapper renameWs = con.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, name = ? WHERE id = ?");
            renameWs.setParameter(1, folderName);
            renameWs.setParameter(2, folderId);
            if (renameWs.executeUpdate() == 0) {
                throw new DatabaseServiceException("Failed to rename folder", false);
            }

            con.commit();
        } finally {
            database.releaseConnection(con);
        }
    }

    void delete(ServerDatabaseService service) throws SQLException, IncorrectRoleException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();

            // Collects the ids of folders found to be already deleted. deleteRecursively skips
            // those folders entirely.
            List<Integer> deletedFolderIds = new ArrayList<Integer>();
            // The folder list, this folder and the hidden documentsOnlyReferenced folder are all
            // locked, because deleting documents can lower reference counts on documents in the
            // hidden folder and delete them.
            List<DatabaseFolder> foldersToLockByDepth = service.getFolderRecords(true);
            foldersToLockByDepth.add(this);
            foldersToLockByDepth.add(((ServerDatabaseService) service.getHiddenFolder("documentsOnlyReferenced", false)).folderRecord);
            // Documents of this folder and of every descendant are retrieved through their
            // services before the transaction begins. deleteRecursively later reads this map to
            // find each folder's documents.
            Map<ServerDatabaseService, List<AnnotatedPluginDocument>> allDocumentsFromServices = collectDocumentsByService(service);
            con.beginTransaction();

            // Sorting by folder id before touching any row means concurrent operations that also
            // sort take their row locks in the same ascending order. Example: folders with ids 40,
            // 7 and 12 are refreshed in the order 7, 12, 40.
            Collections.sort(foldersToLockByDepth, folderComparator);
            // check that the folders have not been deleted
            for (DatabaseFolder folder : foldersToLockByDepth) {
                // refreshTimestamp both locks the row and reports whether it still exists. A
                // missing hidden folder aborts the delete, while any other missing folder is only
                // noted.
                if (!folder.refreshTimestamp()) {
                    if (folder.getFolderName().equals("documentsOnlyReferenced")) {
                        // this shouldn't be thrown, it needs to exist, and we need to lock it because we may be 
                        // decrementing reference counts on documents it contains
                        throw new DatabaseServiceException("A problem occurred while trying to remove " + service.getFolderName() + ", please try again", false);
                    } else {
                        deletedFolderIds.add(folder.getFolderId());
                    }
                }

            }

            // Runs on the same transaction. commit is called only after the whole recursive delete
            // returns without throwing.
            deleteRecursively(con, service, deletedFolderIds, allDocumentsFromServices);
            con.commit();

        } finally {
            database.releaseConnection(con);
        }
    }

    private Map<ServerDatabaseService, List<AnnotatedPluginDocument>> collectDocumentsByService(ServerDatabaseService service) throws DatabaseServiceException {
        // Starts an empty map and fills it with one entry per service in the subtree, each holding
        // that service's browse-query results.
        Map<ServerDatabaseService, List<AnnotatedPluginDocument>> allDocumentsFromServices = new HashMap<ServerDatabaseService, List<AnnotatedPluginDocument>>();
        collectDocuments(service, allDocumentsFromServices);
        return allDocumentsFromServices;
    }

    private void collectDocuments(ServerDatabaseService service, Map<ServerDatabaseService, List<AnnotatedPluginDocument>> allDocumentsFromServices) throws DatabaseServiceException {
        // Descends depth-first into the child services before retrieving this service's own
        // documents, so descendants are entered into the map before their parent.
        List<? extends GeneiousService> children = service.getChildServices();
        for(GeneiousService child : children) {
            collectDocuments((ServerDatabaseService)child, allDocumentsFromServices);
        }

        List<AnnotatedPluginDocument> documents = service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        allDocumentsFromServices.put(service, documents);
    }

    /**
     * Delete this folder and it's descendants
     *
     * @param con                         The database connection to use - this method assumes a transaction has
     *                                    already been started on this connection
     * @param service
     * @param lockedFolderIds             Ids of folders that no longer exist in the database and so are not deleted
     * @param allDocumentsFromServices
     */
    private void deleteRecursively(ManagedConnection con, ServerDatabaseService service, List<Integer> lockedFolderIds, Map<ServerDatabaseService, List<AnnotatedPluginDocument>> allDocumentsFromServices) throws SQLException, IncorrectRoleException, DatabaseServiceException {
        // Post-order traversal: each child subtree is handled before this folder's own row is
        // removed. A child visible only as NoAccessServerDatabaseService aborts the whole delete
        // with IncorrectRoleException, because the user lacks the role needed in that folder's
        // group.
        long t1 = Logs.start();
        List<? extends GeneiousService> children = service.getChildServices();
        for (GeneiousService child : children) {
            if (child instanceof NoAccessServerDatabaseService) {
                throw new IncorrectRoleException("Cannot delete folder " + service.getName() + ", you do not have the " +
                        "correct role in this folders group");
            }
            ServerDatabaseService actualChild = (ServerDatabaseService) child;

            // Recursion goes through the child's own DatabaseFolder, so each level works with its
            // own folder id while sharing the same connection, skip list and document map.
            actualChild.folderRecord.deleteRecursively(con, actualChild, lockedFolderIds, allDocumentsFromServices);

        }
        // Folders noted as already deleted in delete() are skipped, both their documents'
        // references and their folder row.
        if (!lockedFolderIds.contains(getFolderId())) {
            ServerDatabaseService documentsOnlyReferenced = (ServerDatabaseService) service.getHiddenFolder("documentsOnlyReferenced", false);
            List<AnnotatedPluginDocument> documents = allDocumentsFromServices.get(service);
            // Each document's references are decremented against documentsOnlyReferenced. A
            // referenced document in that hidden folder whose count drops to zero is then deleted
            // as well.
            for (AnnotatedPluginDocument document : documents) {
                decrementReferenceCounts(documentsOnlyReferenced, document.getReferencedDocuments());
            }
            Logs.duration(t1, 50, "decrementing reference counts took for documents in " + service.getFolderName());

            // A folder view document, when this folder has one, is removed through
            // deleteDocuments, so its own references are decremented too.
            AnnotatedPluginDocument folderViewDocument = getFolderViewDocument(database, service);
            if (folderViewDocument != null) {
                deleteDocuments((ServerDatabaseService) service.getHiddenFolder("documentsOnlyReferenced", false), Collections.singletonList(folderViewDocument));
            }

            // The service's display priority serves as its folder id here, the same equivalence
            // FolderComparator relies on. It is an int, so it is appended into the SQL rather than
            // bound.
            con.executeUpdate("DELETE FROM folder WHERE id = " + service.getDisplayPriority());
            Logs.duration(t1, 50, "deleting folder " + service.getFolderName());

        }
    }

    /**
     * Moves this folder to a new parent
     *
     * @param child     The folder to move
     * @param newParent The parent to move the folder to
     * @throws SQLException
     * @throws DatabaseServiceException if one of the folders was deleted
     */
    void move(ServerDatabaseService child, ServerDatabaseService newParent) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();

            con.beginTransaction();

            // check that the folders have not been deleted
            List<DatabaseFolder> orderedFolders = Arrays.asList(child.folderRecord, newParent.folderRecord, this);
            // Locks the moved child's folder, the new parent and this folder in ascending id
            // order. If any of the three is missing, the move is aborted before any update.
            Collections.sort(orderedFolders, folderComparator);

            for (DatabaseFolder folder : orderedFolders) {
                if (!folder.refreshTimestamp()) {
                    throw new DatabaseServiceException("Could not move Folder:" + this.getFolderName() + " from " +
                            child.getName() + " to " + newParent.getName() +
                            " because one of these folders was deleted.", false);
                }

            }

            // Re-parents the row for this folder's id under newParent's id, which is its display
            // priority, and touches modified as well. Zero rows means the row vanished between the
            // lock check and the update.
            StatementWrapper moveWs = con.prepareStatement("UPDATE folder SET modified = CURRENT_TIMESTAMP, parent_folder_id = ? WHERE id = ?");
            moveWs.setParameter(1, newParent.getDisplayPriority());
            moveWs.setParameter(2, folderId);
            int result = moveWs.executeUpdate();
            if (result == 0) {
                throw new DatabaseServiceException("Folder " + getFolderName() + " was deleted before move",
                        false);
            }

            con.commit();
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Changes the last modified date stored in the database for this folder.  Lets us check whether a folder
     * has been deleted.
     *
     * @return true if the folder exists in the database, false if it was deleted.
     * @throws SQLException             if there was a problem using the connection
     * @throws DatabaseServiceException if more than one folder was found in the database matching the parameters
     */
    private boolean refreshTimestamp() throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            assert con.isInTransaction();
            // The connection comes from the pool and is asserted to be in a transaction, so
            // callers must begin one first. The UPDATE then keeps this folder's row locked until
            // that transaction ends. Exactly one row updated returns true, none returns false, and
            // several throw.
            int updated = con.executeUpdate("UPDATE folder SET modified = CURRENT_TIMESTAMP WHERE id = " + folderId + "");
            if (updated == 1) {
                return true;
            } else if (updated > 1) {
                throw new DatabaseServiceException("While updating timestamp, updated more than one folder for id " + folderId + ".  Transaction rolled back.", false);
            } else {
                return false;
            }
        } finally {
            database.releaseConnection(con);
        }
    }

    List<FolderRecord> getVisibleFolders(int userId) throws SQLException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            List<FolderRecord> visibleFolders = new ArrayList<FolderRecord>();
            // Selects folders whose visible flag is false, excluding those mapped in
            // hidden_folder_to_user to a different user. Example: a folder mapped to user 4 is
            // returned for user 4 but not for user 9, while an invisible folder with no mapping is
            // returned for everyone.
            StatementWrapper ws = con.prepareStatement("SELECT id, name, g_group_id, modified " +
                    "FROM folder " +
                    "WHERE visible = ? AND " +
                    "id NOT IN (SELECT hidden_folder_id FROM hidden_folder_to_user WHERE user_id != ?)");
            ws.setParameter(1, false);
            ws.setParameter(2, userId);
            ResultSet rs = ws.executeQuery();

            while (rs.next()) {
                visibleFolders.add(new FolderRecord(rs.getInt("id"), rs.getString("name"), rs.getInt("g_group_id"),
                        rs.getTimestamp("modified")
                ));
            }

            rs.close();
            return visibleFolders;
        } finally {
            database.releaseConnection(con);
        }
    }

    FolderRecord findFolder(String name, boolean hiddenToUser, int userId) throws SQLException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            StatementWrapper getExistingFolderWs;
            // With hiddenToUser, a match needs both the name and a mapping to userId. Otherwise
            // any folder with that name matches, whatever its parent. Only the first matching row
            // is used.
            if (hiddenToUser) {
                getExistingFolderWs = con.prepareStatement("SELECT F.id, F.modified FROM folder F INNER JOIN " +
                        "hidden_folder_to_user HFU ON F.id = HFU.hidden_folder_id WHERE name = ? AND user_id = ?");
                getExistingFolderWs.setParameter(1, name);
                getExistingFolderWs.setParameter(2, userId);

            } else {
                getExistingFolderWs = con.prepareStatement("SELECT id, modified FROM folder WHERE name = ?");
                getExistingFolderWs.setParameter(1, name);
            }

            ResultSet getExistingFolderRs = getExistingFolderWs.executeQuery();

            if (getExistingFolderRs.next()) {
                // the folder already exists
                return new FolderRecord(getExistingFolderRs.getInt("id"), name, 2, getExistingFolderRs.getTimestamp("modified"));
            }
            return null;
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Returns the names of the folders that are children of this folder that are visible
     *
     * @return the names of the folders that are children of this folder that are visible
     * @throws java.sql.SQLException
     *
     */
    String[] getChildFolderNames() throws SQLException {
        List<String> fNames = new ArrayList<String>();
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            // Binds the fixed parent id 1 and visible false. DISTINCT collapses folders that share
            // a name into a single entry.
            StatementWrapper ws = con.prepareStatement("SELECT DISTINCT(name) FROM folder WHERE parent_folder_id = ? AND visible = ?");
            ws.setParameter(1, 1);
            ws.setParameter(2, false);
            ResultSet rs = ws.executeQuery();
            while (rs.next()) {
                fNames.add(rs.getString("name"));
            }

            rs.close();
            return fNames.toArray(new String[fNames.size()]);
        } finally {
            database.releaseConnection(con);
        }
    }

    static Map<Integer, Integer> countDocumentsInFolders(ConnectionPool database, Collection<Integer> folderIds) throws SQLException {
        // Returns an immutable empty map for no ids, which also avoids building an IN clause with
        // no placeholders.
        if (folderIds.isEmpty()) return Collections.emptyMap();

        Map<Integer, Integer> readDocumentCount = new HashMap<Integer, Integer>();
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            // Counts annotated_document rows per requested folder, joined to folder so the visible
            // flag can be tested. The placeholders are split into IN groups no larger than the
            // vendor's limit.
            String query = "SELECT folder_id, COUNT(*) FROM annotated_document A INNER JOIN folder B ON A.folder_id = B.id " + buildInClause("folder_id", folderIds.size(), getMaxInParameters(database.getVendor()));
            StatementWrapper readQueryWs = con.prepareStatement(query + " AND visible = '1' GROUP BY folder_id");
            int i = 1;
            for (Integer folderId : folderIds) {
                readQueryWs.setParameter(i++, folderId);
            }
            // The copy keeps track of ids that produced no row. GROUP BY omits folders without
            // documents, so each leftover id is given 0. Example: ids {3, 7} where only folder 3
            // returns a count of 5 give {3=5, 7=0}.
            Set<Integer> folderIdsCopy = new HashSet<Integer>(folderIds);
            ResultSet readQueryRs = readQueryWs.executeQuery();
            while (readQueryRs.next()) {
                int id = readQueryRs.getInt(1);
                readDocumentCount.put(id, readQueryRs.getInt(2));
                folderIdsCopy.remove(id);
            }
            readQueryRs.close();
            // make sure that folders with zero documents have an entry in the returned map
            for (Integer id : folderIdsCopy) {
                readDocumentCount.put(id, 0);
            }

        } finally {
            database.releaseConnection(con);
        }
        return readDocumentCount;
    }

    static Map<Integer, Integer> countReadDocumentsInFolders(ConnectionPool database, Collection<Integer> folderIds) throws SQLException {
        if (folderIds.isEmpty()) return Collections.emptyMap();
        DatabaseVendor vendor = database.getVendor();
        // Only documents this user has a document_read row for are counted, so the result is per
        // user.
        int userId = database.getCurrentUser().getUserId();

        ManagedConnection con = null;
        try {
            con = database.getConnection();
            String query = "SELECT folder_id, COUNT(*) FROM annotated_document AD" +
                    " INNER JOIN document_read DR ON AD.id = DR.annotated_document_id" +
                    buildInClause("folder_id", folderIds.size(), getMaxInParameters(vendor));
            // The user placeholder follows every IN placeholder, so it is bound last, at index
            // folderIds.size() + 1. Example: two folder ids take indexes 1 and 2, and the user id
            // takes 3.
            StatementWrapper readQueryWs = con.prepareStatement(query
                            + " AND g_user_id = ?"
                            + " GROUP BY folder_id"
            );
            int i = 1;
            for (Integer folderId : folderIds) {
                readQueryWs.setParameter(i++, folderId);
            }
            readQueryWs.setParameter(i, userId);
            ResultSet readQueryRs = readQueryWs.executeQuery();
            Map<Integer, Integer> readDocumentCount = new HashMap<Integer, Integer>();
            while (readQueryRs.next()) {
                readDocumentCount.put(readQueryRs.getInt(1), readQueryRs.getInt(2));
            }
            readQueryRs.close();

            // make sure that folders with zero documents have an entry in the returned map
            for (Integer id : folderIds) {
                // Same zero-filling as countDocumentsInFolders, done by checking for a missing key
                // instead of keeping a copy of the ids.
                if (readDocumentCount.get(id) == null) {
                    readDocumentCount.put(id, 0);
                }
            }

            return readDocumentCount;
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Adds a special element to the database. The element should contain everything you want, rooted i.e. root.addContent(contentToStore);
     *
     * @param name    The name of the element to store
     * @param elem    The element to store
     * @param progress
     * @return the timestamp of when this element was saved
     * @throws java.sql.SQLException if a database connection could not be established
     */
    public Timestamp addSpecialElement(String name, Element elem, ProgressListener progress) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            con.beginTransaction();

            // Touches and locks this folder's row inside the transaction before the element row is
            // written.
            refreshTimestamp();

            // The element is serialised with the pretty, text-preserving outputter and inserted
            // with a server timestamp. That timestamp is then read back on the same connection
            // before commit.
            StatementWrapper ws = con.prepareStatement("INSERT INTO special_element(folder_id, modified, xml, name) VALUES(?, CURRENT_TIMESTAMP, ?,?)");
            XMLOutputter outputter = createXmlOutputter();

            ws.setParameter(1, folderId);
            ws.setParameter(2, outputter.outputString(elem));
            ws.setParameter(3, name);
            ws.executeUpdate();

            Timestamp ts = getSpecialElementTimestamp(name, con);
            con.commit();
            return ts;

        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Must be called during the same transaction as when the element was inserted.
     *
     * @param name
     * @param con
     * @return the timestamp of this element
     * @throws SQLException             if there was a problem using the supplied connection.
     * @throws DatabaseServiceException if the element could not be retrieve from the database
     */
    private Timestamp getSpecialElementTimestamp(String name, ManagedConnection con) throws SQLException, DatabaseServiceException {
        // Reads modified for this folder and name on the given connection. It must be the
        // inserting transaction's connection so that the uncommitted row is visible. When several
        // rows share the name the first returned is used, and when there is none an exception is
        // thrown.
        StatementWrapper ws2 = con.prepareStatement("SELECT modified FROM special_element WHERE folder_id = ? AND name = ?");
        ws2.setParameter(1, folderId);
        ws2.setParameter(2, name);

        ResultSet rs = ws2.executeQuery();
        if (rs.next()) {
            return rs.getTimestamp("modified");
        } else {
            throw new DatabaseServiceException("Could not retrieve hidden element from database after adding it", false);
        }
    }

    /**
     * Retrieves a special element that was stored using addSpecialElement
     *
     * @param name The name that was used in the call to addSpecialElement
     * @return The element that was stored, or null if it could not be found.
     * @throws java.sql.SQLException if there was a problem accessing the database
     * @throws DatabaseServiceException if there was a problem parsing the stored xml
     */
    Element getSpecialElement(String name) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();

            // Returns null when no row exists. Otherwise the stored XML is parsed while holding
            // the shared builder's lock, and its root element is returned.
            StatementWrapper ws = con.prepareStatement("SELECT xml FROM special_element WHERE name = ? AND folder_id = ?");
            ws.setParameter(1, name);
            ws.setParameter(2, folderId);
            ResultSet rs = ws.executeQuery();
            if (!rs.next()) {
                // there is no such element
                return null;
            }

            String xml = rs.getString("xml");
            rs.close();

            synchronized (xmlBuilder) {
                return xmlBuilder.build(new StringReader(xml)).getRootElement();
            }

        } catch (JDOMException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("xml for special element " + name + " was not well formed:" + e.getMessage(),
                    false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("Problem reading " + name,
                    false);
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Gets the names of all special elements stored in this folder
     *
     * @return
     * @throws java.sql.SQLException
     */
    String[] getSpecialElementNames() throws SQLException {
        List<String> names = new ArrayList<String>();
        ManagedConnection con = null;
        try {
            con = database.getConnection();

            // Returns names in the order the query yields them. A name stored in several rows
            // appears once per row.
            StatementWrapper ws = con.prepareStatement("SELECT name FROM special_element WHERE folder_id = ?");
            ws.setParameter(1, folderId);
            ResultSet rs = ws.executeQuery();
            while (rs.next()) {
                names.add(rs.getString("name"));
            }
            rs.close();
            return names.toArray(new String[names.size()]);
        } finally {
            database.releaseConnection(con);
        }
    }

    Timestamp updateSpecialElement(Element newContent, String name) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            con.beginTransaction();

            refreshTimestamp();

            int result;
            StatementWrapper ws = con.prepareStatement("UPDATE special_element SET modified = CURRENT_TIMESTAMP, xml = ? WHERE name = ? AND folder_id = ?");
            ws.setParameter(1, createXmlOutputter().outputString(newContent));
            ws.setParameter(2, name);
            ws.setParameter(3, folderId);
            // Updates every row with this name in the folder. When no row matched,
            // getSpecialElementTimestamp throws before the commit is reached. When several
            // matched, all are updated and only a warning is logged after the commit.
            result = ws.executeUpdate();

            Timestamp ts = getSpecialElementTimestamp(name, con);
            con.commit();
            if (result == 0) {
                throw new DatabaseServiceException("Tried to update element " + name + ", but it did not exist",
                        false);
            } else if (result > 1) {

                logger.warning("There were " + result + " special elements with the name " + name + " in folder " + getFolderName() + ", they were all updated");
            }
            return ts;
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * @param name
     * @return true if the element was deleted, false otherwise
     * @throws java.sql.SQLException
     * @throws DatabaseServiceException if the element could not be deleted from the database
     */
    boolean deleteSpecialElement(String name) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            con.beginTransaction();
            int result;
            refreshTimestamp();
            StatementWrapper ws = con.prepareStatement("DELETE FROM special_element WHERE name = ? AND folder_id = ?");
            ws.setParameter(1, name);
            ws.setParameter(2, folderId);

            // Deletes every row with the name in this folder. Returns false when none existed and
            // true otherwise, logging a warning when more than one was removed.
            result = ws.executeUpdate();
            con.commit();
            if (result == 0) {
                logger.warning("Tried to delete element " + name + ", but it did not exist");
                return false;
            } else if (result > 1) {
                logger.warning("There were " + result + " special elements with the name " + name +
                        " in folder " + getFolderName() + ", all were deleted");
            }
            return true;
        } finally {
            database.releaseConnection(con);
        }
    }


    QueryField[] getSearchFields() throws SQLException {
        List<QueryField> results = new ArrayList<QueryField>();
        ManagedConnection con = null;
        try {
            con = database.getConnection();

            StatementWrapper getSearchFieldsWs = con.prepareStatement("SELECT * FROM search_field");

            ResultSet fieldResults = getSearchFieldsWs.executeQuery();

            // Each search_field row's field_xml is parsed into a QueryField. A row whose XML
            // cannot be read, parsed or turned into a DocumentField is logged by its code and
            // skipped, so one bad row does not hide the rest.
            while (fieldResults.next()) {
                try {
                    Element root;

                    synchronized (xmlBuilder) {
                        root = xmlBuilder.build(new StringReader(fieldResults.getString("field_xml"))).getRootElement();
                    }
                    parseSearchField(root, results);
                } catch (IOException e) {
                    logger.warning("Could not read search field xml for " + fieldResults.getString("code"));
                } catch (JDOMException e) {
                    logger.warning("Xml not well formed for seach field " + fieldResults.getString("code"));
                } catch (XMLSerializationException e) {
                    logger.warning("Xml for " + fieldResults.getString("code") + "was not valid for a document field");
                }
            }


            fieldResults.close();
        } finally {
            database.releaseConnection(con);
        }
        return results.toArray(new QueryField[results.size()]);
    }

    private void parseSearchField(Element root, List<QueryField> results) throws XMLSerializationException {

        // A null root adds nothing. Otherwise a DocumentField is rebuilt from the XML and given
        // the conditions its value type supports.
        if (root != null) {
            DocumentField documentField = new DocumentField();
            documentField.fromXML(root);
            // A field whose code matches the document type field is replaced by the shared
            // DocumentType.DOCUMENT_TYPE_FIELD instance, so the QueryField holds that constant
            // rather than a parsed copy.
            if (documentField.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                documentField = DocumentType.DOCUMENT_TYPE_FIELD;

            }

            Condition[] conditions;

            // Conditions by type: enumerated strings compare for equality, free strings for
            // containment, dates for equality, range and on-or-after/before, integers and longs
            // for ordering and range, doubles and floats also for approximate equality, booleans
            // only for equality, and any other type only for containment. Example: a Long field
            // gets six conditions from LESS_THAN to IN_RANGE.
            SearchFieldType type = SearchFieldType.fromJavaType(documentField.getValueType());
            if (type == SearchFieldType.STRING) {
                if (documentField.isEnumeratedField()) {
                    conditions = new Condition[]{Condition.EQUAL, Condition.NOT_EQUAL};
                } else {
                    conditions = new Condition[]{Condition.CONTAINS, Condition.NOT_CONTAINS};
                }

            } else if (type == SearchFieldType.DATE) {
                conditions = new Condition[]{Condition.EQUAL,
                        Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON,};
            } else if (type == SearchFieldType.INTEGER || type == SearchFieldType.LONG) {
                conditions = new Condition[]{
                        Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL,
                        Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            } else if (type == SearchFieldType.DOUBLE || type == SearchFieldType.FLOAT) {
                conditions = new Condition[]{
                        Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.APPROXIMATELY_EQUAL,
                        Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN,
                        Condition.IN_RANGE};
            } else if (type == SearchFieldType.BOOLEAN) {
                conditions = new Condition[]{Condition.EQUAL};
            } else {
                conditions = new Condition[]{Condition.CONTAINS};
            }

            results.add(new QueryField(documentField, conditions));
        }
    }


    Integer getFolderIdForDocument(URN urn) throws SQLException {
        Set<Integer> folderIds = getFolderIdsForDocuments(Collections.singletonList(urn)).keySet();
        // Returns a folder id only when the urn is found in exactly one folder. It returns null
        // when the urn is absent or its rows span several folders.
        if (folderIds.size() == 1) {
            return folderIds.iterator().next();
        }
        return null;
    }

    /**
     * Get a map from folder ids to urns in that folder
     *
     * @param urns
     * @return
     * @throws SQLException
     */
    Map<Integer, List<URN>> getFolderIdsForDocuments(List<URN> urns) throws SQLException {
        // Empty input returns an immutable empty map without querying. Rows are grouped by
        // folder_id into lists created the first time each id is seen, and a stored urn that does
        // not parse becomes an SQLException.
        if (urns.isEmpty()) return Collections.emptyMap();
        Map<Integer, List<URN>> docsByFolderId = new HashMap<Integer, List<URN>>();
        int equalityTests = urns.size();
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            StringBuilder batch = new StringBuilder();
            batch.append("SELECT folder_id, urn FROM ").append("annotated_document")
                    .append(buildInClause("urn", equalityTests, getBatchSize()));
            StatementWrapper batchUpdateUrns = con.prepareStatement(batch.toString());
            int i = 1;
            for (URN urn : urns) {
                batchUpdateUrns.setParameter(i++, urn.toString());
            }
            ResultSet batchUpdateUrnsRs = batchUpdateUrns.executeQuery();
            while (batchUpdateUrnsRs.next()) {
                String folderUrn = batchUpdateUrnsRs.getString("urn");
                URN converted;
                try {
                    int folderId = batchUpdateUrnsRs.getInt("folder_id");
                    List<URN> folderUrns = docsByFolderId.get(folderId);
                    if (folderUrns == null) {
                        folderUrns = new ArrayList<URN>();
                        docsByFolderId.put(folderId, folderUrns);
                    }
                    converted = new URN(folderUrn);
                    folderUrns.add(converted);
                } catch (MalformedURNException e) {
                    throw new SQLException("Bad urn: " + folderUrn);
                }
            }
            batchUpdateUrnsRs.close();
        } finally {
            database.releaseConnection(con);
        }
        return docsByFolderId;
    }

    DocumentRecord addDocument(ServerDatabaseService service, AnnotatedPluginDocument document, ProgressListener p) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            con.beginTransaction();
            DocumentRecord documentRecord = addDocumentInTransaction(service, con, document, p);
            // A null record means progress was cancelled. It returns before commit, so nothing is
            // committed by this method.
            if (documentRecord == null) {
                return null;
            }


            con.commit();
            return documentRecord;
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Adds a document within a transaction already started on the given connection.
     *
     * @param document
     * @param con
     * @param p
     * @param service 
     * @return null if the progress listener was canceled
     * @throws DatabaseServiceException An exception that needs to be displayed to the user
     * @throws SQLException
     */
    DocumentRecord addDocumentInTransaction(ServerDatabaseService service, ManagedConnection con, AnnotatedPluginDocument document, ProgressListener p) throws DatabaseServiceException, SQLException {
        // The caller's transaction must already be open, as asserted. The hidden
        // documentsOnlyReferenced folder is locked only when the document references others,
        // because only then do reference counts change.
        assert con.isInTransaction();
        List<DatabaseFolder> orderedFolders = new ArrayList<DatabaseFolder>();
        orderedFolders.add(this);

        if (document.getReferencedDocuments().size() > 0) {
            orderedFolders.add(((ServerDatabaseService) service.getHiddenFolder("documentsOnlyReferenced", false)).folderRecord);
        }
        Collections.sort(orderedFolders, folderComparator);
        // check that the folders have not been deleted
        for (DatabaseFolder folder : orderedFolders) {
            // A deleted target folder and a deleted hidden folder produce different messages.
            // Either one aborts before anything is inserted.
            if (!folder.refreshTimestamp()) {
                if (folder.equals(this)) {
                    // the folder we are adding to was deleted
                    throw new DatabaseServiceException("Cannot add document to folder: " + getFolderName() + " because it has been deleted", false);
                } else {
                    throw new DatabaseServiceException("A problem occurred while trying to copy " + document.getName() + " to folder " + getFolderName() +
                            ", please try again", false);
                }
            }

        }
        // Progress is split evenly between storing and indexing. setComplete returning true is
        // treated as cancellation and yields null, so the caller can skip its commit.
        CompositeProgressListener progress = new CompositeProgressListener(p, .5, .5);
        progress.beginSubtask("Adding document");
        DocumentRecord documentRecord = addDocument(service, document);

        // References are read from the stored duplicate rather than the argument, so the counts
        // match what was written. Each referenced urn is incremented once.
        incrementReferenceCounts(documentRecord.document.getReferencedDocuments());
        if (progress.setComplete()) return null;
        progress.beginSubtask("Indexing document");
        // Indexing uses the caller's connection, so the index rows become part of the same
        // transaction.
        searchIndex.indexDocument(document, documentRecord.document.getURN(), con, progress);
        if (progress.setComplete()) return null;
        return documentRecord;
    }

    /**
     * Same as the method of the same name but does not increment the reference counts or
     * index the document
     *
     * @param service
     * @param document
     * @return
     * @throws SQLException
     * @throws DatabaseServiceException if the document could not be added
     */
    private DocumentRecord addDocument(ServerDatabaseService service, AnnotatedPluginDocument document) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();

            // The row id is allocated first so the service can duplicate the document with file
            // data tied to that id. The duplicate, its URN and its extra data element are what get
            // stored.
            int id = database.getNextId("annotated_document");
            AtomicReference<Element> extraDataReference = new AtomicReference<Element>(null);
            AnnotatedPluginDocument duplicateDoc = service.duplicateDocument(document, extraDataReference, DocumentFileData.forId(database, id));

            // Values are the id, folder, server timestamp, urn, document XML, plugin XML and a
            // reference count starting at 0. Parameter 5 is bound later because large XML may be
            // split into blocks.
            StatementWrapper ins = con.prepareStatement("INSERT INTO annotated_document VALUES (?,?, CURRENT_TIMESTAMP, ?,?,?,0)");
                ins.setParameter(1, id);
                ins.setParameter(2, folderId);
                ins.setParameter(3, duplicateDoc.getURN().toString());
                ins.setParameter(4, createXmlOutputter().outputString(duplicateDoc.toXMLExcludingInternalPluginDocument()));

            Element extraData = extraDataReference.get();
            // Each file-data key in the extra data receives a newly allocated document_file_data
            // id, and the map is given to the outputter that serialises the element. The number of
            // ids equals the number of keys. Example: keys [a, b] with ids [51, 52] map a to 51
            // and b to 52.
            List<String> newKeys = FileDataStorage.getFileDataKeys(extraData);
            List<String> ids = database.getNextIds("document_file_data", newKeys.size());
            Iterator<String> iterator = ids.iterator();
            Map<String, String> keysToIds = new HashMap<String, String>();
            for (String key : newKeys) {
                keysToIds.put(key, iterator.next() + "");
            }
            String xml = FileDataStorage.createFileDataXmlOutputter(keysToIds).outputString(extraData);

            // large values are written in blocks, appended one after another
            if (database.getVendor().requiresLargeInsertsToBeSplitToReduceMemoryUsage() && xml.length() > 7000000) {

                // Reached only for vendors that require split inserts and XML over 7,000,000
                // characters. The loop therefore runs at least once and its first pass inserts the
                // row before any append. Example: 15,000,000 characters insert 7,000,000, append
                // 7,000,000 inside the loop, then append the last 1,000,000 after it.
                boolean first = true;
                // Appends using the vendor's concatenation expression, so each block is added to
                // the text already stored rather than replacing it.
                StatementWrapper updateWs = con.prepareStatement("UPDATE annotated_document SET plugin_document_xml = " +
                        service.serviceContext.getVendor().concatenateExpression("plugin_document_xml",
                                "?") +
                        " WHERE id = ?");
                updateWs.setParameter(2, id);
                while (xml.length() > 7000000) {
                    String block = xml.substring(0, 7000000);
                    xml = xml.substring(7000000);
                    if (first) {
                        first = false;
                        ins.setParameter(5, block);
                        ins.executeUpdate();
                    } else {
                        updateWs.setParameter(1, block);
                        updateWs.executeUpdate();
                    }
                }
                updateWs.setParameter(1, xml);
                updateWs.executeUpdate();
            } else {
                ins.setParameter(5, xml);

                ins.executeUpdate();
            }
                
            // File data is recorded against the duplicate's URN once the row exists. The modified
            // value is then read back for the returned record.
            FileDataStorage.updateFileData(database, duplicateDoc.getURN(), keysToIds);
            StatementWrapper ws2 = con.prepareStatement("SELECT modified FROM annotated_document WHERE id = ?");
                ws2.setParameter(1, id);

                ResultSet rs = ws2.executeQuery();
                rs.next();
                Timestamp time = rs.getTimestamp("modified");

            // For a document already read, this user's read state is stored on the transaction's
            // connection. loadDocumentRows treats a document with no such row as unread.
            if (!duplicateDoc.isUnread()) {
                database.getCurrentUser().updateReadState(con, duplicateDoc);
            }

            return new DocumentRecord(id, time, duplicateDoc);
        } finally {
            database.releaseConnection(con);
        }
    }

    private void incrementReferenceCounts(Set<URN> referencedDocuments) throws SQLException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            // Issues one UPDATE per urn. A urn with no stored document matches no row and changes
            // nothing. Because the input is a Set, each urn is counted once per call.
            StatementWrapper updateRefCounts = con.prepareStatement("UPDATE annotated_document SET reference_count = reference_count + 1 WHERE urn = ?");

            for (URN urn : referencedDocuments) {
                updateRefCounts.setParameter(1, urn.toString());
                updateRefCounts.executeUpdate();
            }
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Removes the specified document
     *
     * @param service
     * @param document
     * @throws SQLException - if there was a problem making a connection or deleting the document from the database
     * @throws DatabaseServiceException - if there was a problem removing the document from the database.
     */
    void removeDocument(ServerDatabaseService service, AnnotatedPluginDocument document) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();

            con.beginTransaction();
            WritableDatabaseService hiddenService = service.getHiddenFolder("documentsOnlyReferenced", false);
            // Locks this folder and the hidden folder in id order, because releasing the document
            // may move it into the hidden folder or delete documents from it.
            List<DatabaseFolder> orderedFolders = Arrays.asList(this, ((ServerDatabaseService) hiddenService).folderRecord);
            Collections.sort(orderedFolders, folderComparator);
            /*
             * We need to lock both folders
             */
            for (DatabaseFolder folder : orderedFolders) {
                if (!folder.refreshTimestamp()) {
                    // If this folder is already gone, the method returns without committing and
                    // treats the document as removed along with it.
                    if (folder.equals(this)) {
                        // this folder was deleted before we could delete the document,
                        // no problem
                        return;
                    } else {
                        throw new DatabaseServiceException("A problem occurred while trying to remove " + document.getName() + " to folder " + getFolderName() +
                                ", please try again", false);
                    }

                }

            }

            List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
            docs.add(document);
            // For each document, releaseDocuments chooses between deleting it and moving it into
            // the hidden folder, and both outcomes are committed together.
            releaseDocuments(service, docs);
            con.commit();

        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Deletes the given documents that are no longer referenced and moves those that are still referenced into the
     * hidden documentsOnlyReferenced folder
     *
     * @param service
     * @param documents
     * @throws SQLException
     * @throws DatabaseServiceException if it was not possible to move the documents to the documentsOnlyReferenced
     */
    private void releaseDocuments(ServerDatabaseService service, List<AnnotatedPluginDocument> documents) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            List<AnnotatedPluginDocument> docsToDelete = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> docsToMove = new ArrayList<AnnotatedPluginDocument>();
            ServerDatabaseService documentsOnlyReferenced = (ServerDatabaseService) service.getHiddenFolder("documentsOnlyReferenced", false);
            long t1 = Logs.start();
            StatementWrapper checkRefCount = con.prepareStatement("SELECT reference_count FROM annotated_document WHERE urn = ?");
            // A document with a reference_count above 0 is still needed by others and is moved. A
            // count of 0 means it is deleted. Example: a count of 2 moves it and a count of 0
            // deletes it. A urn with no row is neither moved nor deleted.
            for (AnnotatedPluginDocument document : documents) {
                checkRefCount.setParameter(1, document.getURN().toString());
                ResultSet rs = checkRefCount.executeQuery();
                if (rs.next()) {
                    int numReferences = rs.getInt("reference_count");
                    rs.close();
                    if (numReferences > 0) {
                        docsToMove.add(document);
                    } else {
                        docsToDelete.add(document);
                    }
                }
            }
            Logs.duration(t1, 200, "calculating what to delete and move in " + service.getName());

            // Deleting lowers the deleted documents' own references and may cascade. Moving is
            // done through the hidden folder's DatabaseFolder, so the target folder id is the
            // hidden folder's.
            deleteDocuments(documentsOnlyReferenced, docsToDelete);
            List<DocumentRecord> documentRecords = documentsOnlyReferenced.folderRecord.moveDocuments(service, docsToMove, ProgressListener.EMPTY);
            if (documentRecords != null) {
                // Each moved document's new record is reported to the hidden service with its new
                // timestamp.
                for (DocumentRecord record : documentRecords) {
                    documentsOnlyReferenced.onDocumentSaved(record.document, record.timestamp);
                }
            }
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * This method does not update search index
     *
     * @param oldFolderService
     * @param docs
     * @throws SQLException
     * @throws DatabaseServiceException
     */
    private void deleteDocuments(ServerDatabaseService oldFolderService, List<AnnotatedPluginDocument> docs) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();


            int equalityTests = docs.size();
            // Empty input returns before any query. Row ids are first resolved from urns with a
            // batched IN query, then file data is deleted, and finally the rows themselves.
            if (equalityTests == 0) return;
            List<Integer> docIds = new ArrayList<Integer>();

            StatementWrapper checkRefCount = con.prepareStatement("SELECT id FROM annotated_document" + buildInClause("urn", equalityTests, getBatchSize()));
            int i = 1;
            for (AnnotatedPluginDocument doc : docs) {
                checkRefCount.setParameter(i++, doc.getURN().toString());
            }
            ResultSet rs = checkRefCount.executeQuery();
            while (rs.next()) {
                docIds.add(rs.getInt("id"));
            }
            rs.close();

            FileDataStorage.deleteFileData(database, docs);

            long t1 = Logs.start();

            int result = 0;
            if (!docIds.isEmpty()) {
                StringBuilder batch = new StringBuilder();
                // The resolved ids are ints and are appended as literals joined by OR rather than
                // bound as parameters.
                batch.append("DELETE FROM ").append("annotated_document").append(" WHERE id = ").append(docIds.get(0));
                for (int j = 0; j < docIds.size(); j++) {
                    batch.append(" OR id = ").append(docIds.get(j));
                }

                result = con.executeUpdate(batch.toString());
            }

            // Fewer deleted rows than documents is logged at fine level, and more than one is
            // logged as a warning.
            if (result < equalityTests) {
                logger.fine("Some documents were not deleted");
            } else if (result > 1) {
                logger.warning("Deleted " + result + " documents");
            }
            Logs.duration(t1, 200, "removing documents");
            t1 = Logs.start();


            // Merges the references of the deleted documents into one set and decrements them
            // against oldFolderService, which may delete further documents there.
            Set<URN> allReferences = new HashSet<URN>();

            for (AnnotatedPluginDocument doc : docs) {
                allReferences.addAll(doc.getReferencedDocuments());

            }

            decrementReferenceCounts(oldFolderService, allReferences);

            Logs.duration(t1, 200, "decrementing reference count");

        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Decrements the reference count of each of the given documents, then deletes those documents in the given
     * service's folder whose reference count has reached zero.  This method does not update the search index!
     *
     * @param service
     * @param removedDocuments
     * @throws SQLException
     * @throws DatabaseServiceException
     */
    private void decrementReferenceCounts(ServerDatabaseService service, Set<URN> removedDocuments) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            int equalityTests = removedDocuments.size();
            // An empty set returns before any SQL is built.
            if (equalityTests == 0) return;
            String sql = buildInClause("urn", equalityTests, getBatchSize());
            // The UPDATE and the SELECT share the same IN clause text, and the urns are bound at
            // the same indexes in both.
            StatementWrapper updateRefCounts = con.prepareStatement("UPDATE annotated_document SET reference_count = reference_count - 1" + sql);

            StatementWrapper checkRefCount = con.prepareStatement("SELECT urn, folder_id, reference_count FROM annotated_document" + sql);

            int i = 1;
            for (URN urn : removedDocuments) {
                updateRefCounts.setParameter(i, urn.toString());
                checkRefCount.setParameter(i++, urn.toString());
            }
            int folderId = service.getDisplayPriority();
            List<AnnotatedPluginDocument> documentsToRelease = new ArrayList<AnnotatedPluginDocument>();
            // The decrement runs before the select, so the select reads the new counts.
            updateRefCounts.executeUpdate();
            ResultSet rs = checkRefCount.executeQuery();
            StringBuilder badUrns = new StringBuilder();
            while (rs.next()) {
                int folderIdFromResult = rs.getInt("folder_id");
                int referenceCount = rs.getInt("reference_count");
                String urnStr = rs.getString("urn");
                try {
                    URN urn = new URN(urnStr);
                    // found a document that might need to be deleted
                    if (folderIdFromResult == folderId && referenceCount == 0) {
                        // Only documents that sit in the service's own folder and have reached
                        // exactly zero are released, and each is looked up through the service to
                        // obtain the full document. Example: Y in the hidden folder going from 1
                        // to 0 is collected, while a document at 0 in some other folder is left
                        // alone.
                        List<AnnotatedPluginDocument> docs = service.lookupDocuments(Collections.singletonList(urn), false);
                        if (!docs.isEmpty()) {
                            documentsToRelease.add(docs.get(0));
                        }
                    }
                } catch (MalformedURNException e) {
                    badUrns.append(urnStr).append("\n");
                }
            }
            rs.close();
            // Malformed urns are collected and shown in a single warning dialog instead of
            // aborting the operation.
            if (badUrns.length() > 0) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + badUrns.toString(),
                        "Some bad documents were found",
                        null,
                        Dialogs.DialogIcon.WARNING);

            }
            // Deleting the released documents calls back into this method for their references, so
            // a chain X→Y→Z in the hidden folder can be removed within one call. Each released
            // document is then reported as removed to the service.
            deleteDocuments(service, documentsToRelease);
            for (AnnotatedPluginDocument document : documentsToRelease) {
                service.onDocumentRemoved(document);
            }
        } finally {
            database.releaseConnection(con);
        }
    }

    private int getBatchSize() {
        // Shorthand for the IN list limit of this pool's vendor.
        return getMaxInParameters(database.getVendor());
    }

    static int getMaxInParameters(DatabaseVendor vendor) {
        // The ORACLE vendor is capped at 1000 placeholders per IN list and other vendors at 5000.
        // buildInClause splits longer lists into several IN groups joined by OR.
        if(vendor == DatabaseVendor.ORACLE) {
            return 1000;
        }
        return 5000;
    }

    /**
     * @param from     The service that the document currently lives in
     * @param document the document to move
     * @param p
     * @return the record of the moved document
     * @throws SQLException
     * @throws DatabaseServiceException
     */
    DocumentRecord moveDocument(ServerDatabaseService from, AnnotatedPluginDocument document, ProgressListener p) throws SQLException, DatabaseServiceException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            con.beginTransaction();

            // Locks the source and target folders in id order. If either is missing, the move is
            // aborted.
            List<DatabaseFolder> orderedFolders = Arrays.asList(from.folderRecord, this);
            Collections.sort(orderedFolders, folderComparator);
            /*
             * Check that the folders have not been deleted
             */
            for (DatabaseFolder folder : orderedFolders) {
                if (!folder.refreshTimestamp()) {
                    throw new DatabaseServiceException("Could not move document, folder " + folder.getFolderName() + " was" +
                            " deleted", false);
                }

            }

            List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
            docs.add(document);
            List<DocumentRecord> documentRecords = moveDocuments(from, docs, p);
            con.commit();
            // moveDocuments returns null only for an empty list, so a single document normally
            // yields its record at index 0.
            return documentRecords == null ? null : documentRecords.get(0);
        } finally {
            database.releaseConnection(con);
        }
    }

    private List<DocumentRecord> moveDocuments(ServerDatabaseService from, List<AnnotatedPluginDocument> documents, ProgressListener p) throws SQLException, DatabaseServiceException {
        int equalityTests = documents.size();
        // Empty input returns null without any SQL.
        if (equalityTests == 0) return null;
        List<DocumentRecord> results = new ArrayList<DocumentRecord>();

        ManagedConnection con = null;
        try {
            con = database.getConnection();

            String sql = buildInClause("urn", equalityTests, getBatchSize());
            // One UPDATE moves every listed urn into this folder and touches modified. The folder
            // id is an int and is concatenated, while the urns are bound.
            StatementWrapper moveDocumentWs = con.prepareStatement("UPDATE annotated_document" +
                    " SET modified = CURRENT_TIMESTAMP, folder_id = " + folderId + sql);

            StatementWrapper getIdWs = con.prepareStatement("SELECT id, modified FROM annotated_document" +
                    sql);

            int i=1;
            for (AnnotatedPluginDocument doc : documents) {

                String url = doc.getURN().toString();
                moveDocumentWs.setParameter(i, url);
                getIdWs.setParameter(i++, url);
            }
            int result = moveDocumentWs.executeUpdate();

            // Zero rows, or more rows than documents, raise an exception before any records are
            // built.
            if (result == 0) {
                throw new DatabaseServiceException("No documents were moved",
                        false);
            } else if (result > equalityTests) {
                throw new DatabaseServiceException(result + "documents were moved", false);
            }

            // Records are built by pairing each returned row with the document at the same
            // position in the input list.
            ResultSet getIdRs = getIdWs.executeQuery();
            i = 0;
            while (getIdRs.next()) {
                int id = getIdRs.getInt("id");
                Timestamp timestamp = getIdRs.getTimestamp("modified");
                results.add(new DocumentRecord(id, timestamp, documents.get(i++)));
            }
            getIdRs.close();
            // Progress jumps to complete once the rows have been read. No intermediate progress is
            // reported.
            p.setProgress(1.0);


        } finally {
            database.releaseConnection(con);
        }
        return results;
    }

    /**
     * Updates an existing document in the database.  This document must already have been added to the database.
     *
     * @param document The document to replace the existing document with.
     * @param xmlOnly  if true, only the document xml is updated and the plugin document xml is left unchanged
     * @return the timestamp of the new document
     * @throws java.sql.SQLException               if there was a problem accessing the database
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *
     */
    Timestamp saveDocument(AnnotatedPluginDocument document, boolean xmlOnly, ServerDatabaseService documentsOnlyReferenced, ProgressListener p) throws SQLException, DatabaseServiceException {
        // Progress is split into two subtasks, saving and then updating the index.
        CompositeProgressListener progress = new CompositeProgressListener(p, 2);
        progress.beginSubtask("Saving");
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            con.beginTransaction();

            // Locks this folder's row inside the transaction before the document is written.
            refreshTimestamp();

            // The current user's read state is stored first, on the transaction's connection.
            database.getCurrentUser().updateReadState(con, document);

            List<URN> urns = new ArrayList<URN>();
            urns.add(document.getURN());
            // Loads the stored version to learn its old references. A missing document aborts
            // before any write.
            List<DocumentRecord> currentDocuments = getDocuments(urns);

            if (currentDocuments.size() == 0) {
                throw new DatabaseServiceException("The document you are trying to save has been deleted from the database", false);
            }
            DocumentRecord oldDocument = currentDocuments.get(0);
            Set<URN> oldReferences = oldDocument.document.getReferencedDocuments();

            // With xmlOnly, only document_xml is replaced; otherwise plugin_document_xml is
            // replaced too. parameterCount tracks the shifting index so the urn is always bound
            // last: at index 2 when xmlOnly is set and at 3 otherwise.
            String updateXml = "UPDATE annotated_document SET modified = CURRENT_TIMESTAMP, document_xml = ?" +
                    (xmlOnly ? "" : ", plugin_document_xml = ?") + " WHERE urn = ?";

            StatementWrapper updateDocXmlWs = con.prepareStatement(updateXml);
            int parameterCount = 1;
            updateDocXmlWs.setParameter(parameterCount++, createXmlOutputter().outputString(document.toXMLExcludingInternalPluginDocument()));
            if (!xmlOnly) {
                PluginDocument pluginDocument = document.getDocumentOrNull();
                if (pluginDocument == null) {
                    throw new DatabaseServiceException("Could not save document because it could not be loaded.", false);
                }
                Element root = pluginDocument.toXML();

                List<String> newKeys = FileDataStorage.getFileDataKeys(root);
                List<String> ids = new ArrayList<String>();

                List<String> oldIds = FileDataStorage.getFileDataIds(database, document.getURN());

                // reuse existing file data ids, allocating new ones only when more are needed
                if (oldIds.size() > newKeys.size()) {

                    ids.addAll(oldIds.subList(0, newKeys.size()));
                } else {
                    ids.addAll(oldIds);
                }

                // Example: 3 old ids and 5 new keys reuse all 3 ids and allocate 2 more, while 5
                // old ids and 2 keys reuse only the first 2.
                if (oldIds.size() < newKeys.size()) {
                    ids.addAll(database.getNextIds("document_file_data",
                            newKeys.size() - oldIds.size()));
                }

                Iterator<String> iterator = ids.iterator();
                Map<String, String> keysToIds = new HashMap<String, String>();
                for (String key : newKeys) {
                    keysToIds.put(key, iterator.next() + "");
                }

                // File data is written against the urn before the plugin XML is bound, and that
                // XML is serialised with the same key-to-id map.
                FileDataStorage.updateFileData(database, document.getURN(), keysToIds);
                updateDocXmlWs.setParameter(parameterCount++, FileDataStorage.createFileDataXmlOutputter(keysToIds).outputString(root));
            }
            updateDocXmlWs.setParameter(parameterCount, document.getURN().toString());

            int result = updateDocXmlWs.executeUpdate();

            // The urn must match exactly one row. Zero or several matches abort before any
            // reference count changes.
            if (result == 0) {
                // there were no entries updated, the document does not exist
                throw new DatabaseServiceException("No documents were saved",
                        false);
            } else if (result > 1) {
                throw new DatabaseServiceException("More than one document was saved", false);

            }
            // Reference counts change only by the difference between the old and new references.
            // Example: old {A, B} and new {B, C} decrement A and increment C, leaving B unchanged.
            Set<URN> currentReferencedDocuments = document.getReferencedDocuments();
            Set<URN> removedDocuments = new HashSet<URN>(oldReferences);
            removedDocuments.removeAll(currentReferencedDocuments);
            Set<URN> addedDocuments = new LinkedHashSet<URN>(currentReferencedDocuments);
            addedDocuments.removeAll(oldReferences);

                // The decrement runs against documentsOnlyReferenced, so a document there that is
                // no longer referenced can be deleted as a result.
                decrementReferenceCounts(documentsOnlyReferenced, removedDocuments);
                incrementReferenceCounts(addedDocuments);

            // The timestamp is read back on the same connection. A missing row means the document
            // was deleted in the meantime.
            Timestamp retVal = getDocumentTimestamp(con, document);
            if (retVal == null) {
                throw new DatabaseServiceException("Document " + document.getName() + " was deleted from the database.", false);
            }

            progress.beginSubtask("Updating index");
            // Reindexing happens inside the same transaction, before the commit.
            searchIndex.reindexDocument(con, document, progress);
            con.commit();
            return retVal;
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * @param con
     * @param document
     * @return null if the document was not found
     * @throws SQLException
     */
    private Timestamp getDocumentTimestamp(ManagedConnection con, AnnotatedPluginDocument document) throws SQLException {
        // Uses the first row found for the urn and returns null when there is none.
        StatementWrapper decrementTimestampWs = con.prepareStatement("SELECT modified FROM annotated_document WHERE urn = ?");
        decrementTimestampWs.setParameter(1, document.getURN().toString());
        ResultSet rs = decrementTimestampWs.executeQuery();
        if (rs.next()) {
            return rs.getTimestamp("modified");
        } else {
            return null;
        }
    }

    /**
     * Gets the documents for the document urns passed.  Urns that have no matching document in the database
     * are skipped.
     *
     * @param urns the urns to get documents for
     * @return documents for the given urns
     * @throws java.sql.SQLException if there was a problem accessing the database.
     */
    List<DocumentRecord> getDocuments(List<URN> urns) throws SQLException {
        List<DocumentRecord> results = new ArrayList<DocumentRecord>();
        // Empty input returns an empty list without querying.
        if (urns.size() == 0) {
            return results;
        }


            // Each loaded row becomes a document with file data looked up by its urn. A malformed
            // urn or XML that cannot become a document is rethrown as SQLException, which fails
            // the whole call.
            List<DocumentRowData> rows = loadDocumentRows(database, urns);
            for(DocumentRowData row : rows) {
                URN actualUrn;
                try {
                    actualUrn = new URN(row.urnString);
                    DocumentFileData fileData = DocumentFileData.forUrn(database, actualUrn.toString());
                    AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(row.element, fileData
                            , false);
                    results.add(new DocumentRecord(row.id, row.timestamp, document));
                } catch (XMLSerializationException e) {
                    throw new SQLException(e.getMessage());
                } catch (MalformedURNException e) {
                    throw new SQLException(e.getMessage());
                }
            }

        return results;
    }

    static List<DocumentRowData> loadDocumentRows(ConnectionPool database, List<URN> urns) throws SQLException {
        ManagedConnection con = null;
        try {
            con = database.getConnection();
            int userId = database.getCurrentUser().getUserId();
            ArrayList<DocumentRowData> rows = new ArrayList<DocumentRowData>();
            // An empty list returns before any SQL, so no IN clause is ever built without
            // placeholders.
            if (urns.size() == 0) {
                return rows;
            }
            // Left-joins this user's document_read rows, so g_user_id is NULL for documents the
            // user has not read. The user id placeholder comes before the IN clause, which is why
            // the urns are bound from index 2.
            StringBuilder querySql = new StringBuilder();
            querySql.append("SELECT id, urn, document_xml, modified, g_user_id FROM ").append("annotated_document").append(" AD LEFT OUTER JOIN ")
                    .append("(SELECT * FROM ").append("document_read").append(" WHERE g_user_id = ?)")
                    .append(" DR ")
                    .append("ON AD.id = DR.annotated_document_id");
            querySql.append(buildInClause("urn", urns.size(), getMaxInParameters(database.getVendor())));

            StatementWrapper getWs = con.prepareStatement(querySql.toString());
            getWs.setParameter(1, userId);
            int i = 2;
            for (URN urn : urns) {
                getWs.setParameter(i++, urn.toString());
            }
            ResultSet getRs = getWs.executeQuery();

            StringBuilder badUrns = new StringBuilder();
            while (getRs.next()) {
                int id = getRs.getInt("id");
                Timestamp timestamp = getRs.getTimestamp("modified");
                String xml = getRs.getString("document_xml");
                // JDBC getInt returns 0 for SQL NULL, so a missing join row reads as unread.
                boolean read = getRs.getInt("g_user_id") != 0;
                String urnString = getRs.getString("urn");

                // The unread flag is set in the parsed element before the row is kept. Rows whose
                // XML cannot be parsed are skipped, and their urns are collected for a single
                // dialog.
                synchronized (xmlBuilder) {
                    try {
                        org.jdom.Element element = xmlBuilder.build(new StringReader(xml)).getRootElement();
                        setUnreadFlag(element, read);
                        rows.add(new DocumentRowData(id, urnString, element, timestamp));
                    } catch (JDOMException e) {
                        badUrns.append(urnString).append("\n");
                    } catch (IOException e) {
                        badUrns.append(urnString).append("\n");

                    }
                }
                // The parsing for the urn is done elsewhere

            }
            getRs.close();

            if (badUrns.length() > 0) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + badUrns.toString());
            }

            return rows;
        } finally {
            database.releaseConnection(con);
        }
    }

    /**
     * Gets a "IN" clause for a prepared statement.
     *
     * @param fieldName         the field to check against
     * @param numberOfVariables the number of question marks to put in the brackets
     * @param maxParameters     The database limit to the number of parameters that can be used in a single in clause
     * @return the prepared statement SQL, starting with WHERE, with multiple IN clauses joined by OR
     */
    static String buildInClause(String fieldName, int numberOfVariables, int maxParameters) {
        // Example: urn with 3 variables and a limit of 2 gives " WHERE urn IN (?, ?) OR urn IN
        // (?)". Zero variables yield just " WHERE", so callers check for empty input first.
        return buildInClauseWithOperator(fieldName, numberOfVariables, maxParameters, true, true);
    }

    private static String buildInClauseWithOperator(String fieldName, int numberOfVariables, int maxParameters, boolean useIn, boolean omitFirstOperator) {
        // The leading text is either " WHERE" or the join operator itself when the clause follows
        // an existing condition. The loop then emits one IN group per maxParameters placeholders
        // at most, with the join operator before every group after the first.
        StringBuilder sql = new StringBuilder(omitFirstOperator ? " WHERE" : getJoinOperator(useIn));
        int numParametersRemaining = numberOfVariables;
        int offset = 0;
        int inBatchSize = -1;

        while (offset < numberOfVariables) {
            inBatchSize = Math.min(numParametersRemaining, maxParameters);
            numParametersRemaining -= inBatchSize;
            if (offset != 0) {
                sql.append(getJoinOperator(useIn));
            }
            sql.append(" ").append(fieldName).append(" IN").append(" (").append(StringUtilities.join(", ",
                    Utils.repeatedElementList("?", inBatchSize))).append(")");
            offset += inBatchSize;
        }
        return sql.toString();
    }

    private static String getJoinOperator(boolean useIn) {
        String joinOperator;
        // IN lists are joined with OR so a value may match any group. Exclusion lists are joined
        // with AND NOT so a value must be absent from every group.
        if (useIn) {
            joinOperator = " OR";
        } else {
            joinOperator = " AND NOT";
        }
        return joinOperator;
    }

    /**
     * Example: 2 variables with a limit of 1 give " AND NOT urn IN (?) AND NOT urn IN (?)", which
     * is meant to follow an existing WHERE clause.
     */
    static String buildNotInClause(String fieldName, int numberOfVariables, int maxParameters) {
        return buildInClauseWithOperator(fieldName, numberOfVariables, maxParameters, false, false);
    }

    /**
     * @param root
     * @param read if true, sets unread == "false", false sets unread == "true"
     */
    static void setUnreadFlag(org.jdom.Element root, boolean read) {
        // Without a hiddenFields child, nothing is changed. A missing unread child is created, so
        // the flag is always written when hiddenFields is present.
        org.jdom.Element hiddenFields = root.getChild("hiddenFields");
        if (hiddenFields != null) {
            org.jdom.Element unreadElement = hiddenFields.getChild("unread");
            if (unreadElement == null) {
                unreadElement = new org.jdom.Element("unread");
                hiddenFields.addContent(unreadElement);
            }
            unreadElement.setText(read ? "false" : "true");
        }

    }

    /**
     * Gets the urns of the documents in the given folders that match the query, excluding the given urns
     *
     * @param folderIds     folders ids of the folders to search
     * @param urnsToExclude urns that are not returned
     * @param query         The query
     * @return the urns of the matching documents
     * @throws java.sql.SQLException                Thrown for database exceptions.
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *                              thown for all other exceptions.
     */
    static List<URN> searchDocumentUrns(ConnectionPool database, List<Integer> folderIds, URN[] urnsToExclude, Query query) throws SQLException, DatabaseServiceException {

        ManagedConnection connection = null;
        try {
            // Parameters are collected in the order their placeholders appear: folder ids, then
            // excluded urns, then whatever QueryBuilder adds for the query's subselect.
            LinkedList<Object> parameters = new LinkedList<Object>();
            connection = database.getConnection();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT urn FROM ").append("annotated_document");

            /*
            Get all the descendants of this folder
             */
            sql.append(buildInClause("folder_id", folderIds.size(), getMaxInParameters(database.getVendor())));
            parameters.addAll(folderIds);
            if (urnsToExclude.length > 0) {
                sql.append(buildNotInClause("urn", urnsToExclude.length, getMaxInParameters(database.getVendor())));
                for (URN uri : urnsToExclude) {
                    parameters.add(uri.toString());
                }
            }


            // A browse query adds no filter; any other query becomes a subselect on id. Example:
            // two folders, one excluded urn and a filter produce " WHERE folder_id IN (?, ?) AND
            // NOT urn IN (?) AND id IN (...)".
            if (!QueryAnalyzer.isBrowseQuery(query)) {
                String queryStatement = QueryBuilder.buildQuery(query, parameters);
                sql.append(" AND ").append("id IN (").append(queryStatement).append(")");
            }
            int i = 1;

            StatementWrapper ws = connection.prepareStatement(sql.toString());
            for (Object param : parameters) {
                ws.setParameter(i++, param);
            }

            ResultSet result = ws.executeQuery();

            List<URN> urns = new ArrayList<URN>();
            StringBuilder badUrns = new StringBuilder();
            // A malformed urn is printed and listed in a warning dialog, and the remaining urns
            // are still returned.
            while (result.next()) {
                String uriStr = result.getString("urn");
                try {
                    URN uri = new URN(uriStr);
                    urns.add(uri);
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    badUrns.append(uriStr).append("\n");
                }
            }
            result.close();

            if (badUrns.length() > 0) {
                Dialogs.showMessageDialog("The following documents in the database were found to have bad identifiers: \n" + badUrns.toString(),
                        "Some bad documents were found",
                        null,
                        Dialogs.DialogIcon.WARNING);
            }

            return urns;

        } finally {
            database.releaseConnection(connection);
        }
    }

    /**
     * @param documentUrn
     * @param key         The key used to identify this additional xml element. MUST be unique.
     * @param userSpecific
     * @param elem        The additional xml element to store
     * @throws SQLException             if there was a problem accessing the database
     * @throws DatabaseServiceException if there was an error adding the xml element
     */
    void setAdditionalXml(URN documentUrn, String key, boolean userSpecific, Element elem) throws SQLException, DatabaseServiceException {
        ManagedConnection connection = null;
        try {
            // One element is stored per urn, key and user, with -1 as the user for shared entries.
            // An existing row is updated and otherwise one is inserted; in either case exactly one
            // row must be affected.
            Integer userId = userSpecific ? database.getCurrentUser().getUserId() : -1;
            String urnString = documentUrn.toString();
            connection = database.getConnection();
            StatementWrapper getElement = connection.prepareStatement("SELECT element_key FROM additional_document_xml WHERE " +
                    "document_urn = ? AND " +
                    "element_key = ? AND " +
                    "g_user_id = ?");

            getElement.setParameter(1, urnString);
            getElement.setParameter(2, key);
            getElement.setParameter(3, userId);
            ResultSet rs = getElement.executeQuery();

            if (rs.next()) {
                StatementWrapper updateElement = connection.prepareStatement("UPDATE additional_document_xml SET " +
                        "xml_element = ? WHERE " +
                        "document_urn = ? AND " +
                        "element_key = ? AND " +
                        "g_user_id = ?");
                updateElement.setParameter(1, createXmlOutputter().outputString((elem)));
                updateElement.setParameter(2, urnString);
                updateElement.setParameter(3, key);
                updateElement.setParameter(4, userId);

                int result = updateElement.executeUpdate();
                if (result != 1) {
                    throw new DatabaseServiceException("Could not update additional xml element in database", false);
                }
            } else {
                StatementWrapper insertElement = connection.prepareStatement("INSERT INTO additional_document_xml VALUES(?, ?, ?, ?)");
                insertElement.setParameter(1, urnString);
                insertElement.setParameter(2, key);
                insertElement.setParameter(3, userId);
                insertElement.setParameter(4, createXmlOutputter().outputString(elem));
                int result = insertElement.executeUpdate();
                if (result != 1) {
                    throw new DatabaseServiceException("Could not insert additional xml element into database", false);
                }
            }

        } finally {
            if (connection != null) {
                database.releaseConnection(connection);
            }
        }
    }

    Element getAdditionalXml(URN documentUrn, String key, boolean userSpecific, ProgressListener progressListener) throws SQLException, DatabaseServiceException {
        Element element;
        ManagedConnection connection = null;
        try {
            // Returns null when no row matches, using -1 as the user for shared entries in the
            // same way as setAdditionalXml.
            Integer userId = userSpecific ? database.getCurrentUser().getUserId() : -1;
            connection = database.getConnection();
            StatementWrapper ws = connection.prepareStatement("SELECT " + database.getVendor().getLengthFunction() + "(xml_element), xml_element FROM additional_document_xml " +
                    "WHERE " +
                    "document_urn = ? AND " +
                    "element_key = ? AND " +
                    "g_user_id = ?");

            ws.setParameter(1, documentUrn.toString());
            ws.setParameter(2, key);
            ws.setParameter(3, userId);

            ResultSet rs = ws.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // We read it as a stream so that the progress listener can be informed of the progress.
            InputStream inputStream = new ProgressInputStream(progressListener, rs.getAsciiStream("xml_element"), 0);
            Reader reader = new InputStreamReader(inputStream);
            try {
                // The column is streamed through ProgressInputStream so the listener sees read
                // progress, and the length from the vendor's length function is passed to the
                // builder. A new FastSaxBuilder is created here, so no lock on the shared builder
                // is taken.
                element = new FastSaxBuilder().build(reader, rs.getInt(1)).getRootElement();
            } catch (JDOMException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);

            }

        } finally {
            if (connection != null) {
                database.releaseConnection(connection);
            }
        }
        return element;
    }

    List<String> getAdditionalXmlKeys(boolean isUserSpecific, ProgressListener progressListener) throws SQLException {
        List<String> results = new ArrayList<String>();
        // Lists distinct keys for the current user when isUserSpecific is true, otherwise for the
        // shared -1 entries. The progress listener is not used.
        Integer userId = isUserSpecific ? database.getCurrentUser().getUserId() : -1;
        ManagedConnection connection = null;
        try {
            connection = database.getConnection();
            StatementWrapper wrapper = connection.prepareStatement("SELECT DISTINCT(element_key) FROM additional_document_xml WHERE " +
                    "g_user_id = ?");
            wrapper.setParameter(1, userId);
            ResultSet rs = wrapper.executeQuery();

            while (rs.next()) {
                results.add(rs.getString(1));
            }
        } finally {
            if (connection != null) {
                database.releaseConnection(connection);
            }
        }
        return results;
    }

    void deleteAdditionalXml(URN documentUrn, String key, boolean userSpecific) throws SQLException {

        ManagedConnection connection = null;
        try {
            Integer userId = userSpecific ? database.getCurrentUser().getUserId() : -1;
            String urnString = documentUrn.toString();
            connection = database.getConnection();
            // Matches the same urn, key and user triple that setAdditionalXml writes, with -1 for
            // shared entries.
            StatementWrapper deleteWrapper = connection.prepareStatement("DELETE FROM additional_document_xml WHERE " +
                    "document_urn = ? AND " +
                    "element_key = ? AND " +
                    "g_user_id = ?");
            deleteWrapper.setParameter(1, urnString);
            deleteWrapper.setParameter(2, key);
            deleteWrapper.setParameter(3, userId);
            //   There is no reason to assume that a delete will have an effect
            deleteWrapper.executeUpdate();
        } finally {
            if (connection != null) {
                database.releaseConnection(connection);
            }
        }
    }

    /**
     * Compares folders using the folder ids (or Document Service ids).  Used to ensure that when
     * obtaining multiple locks, that cyclic dependencies do not occur.
     */
    private static class FolderComparator implements Comparator<Object> {


        public int compare(Object o1, Object o2) {
            final int a, b;

            // ServerDatabaseInfo objects are ranked by display priority and DatabaseFolder objects
            // by folder id, so both kinds can be ordered in one list. Anything else throws
            // ClassCastException.
            if (o1 instanceof ServerDatabaseInfo) {
                a = ((ServerDatabaseInfo) o1).getDisplayPriority();
            } else if (o1 instanceof DatabaseFolder) {
                a = ((DatabaseFolder) o1).getFolderId();
            } else {
                throw new ClassCastException("One of the parameters given is not a FolderService or a DatabaseFolder");
            }


            if (o2 instanceof ServerDatabaseInfo) {
                b = ((ServerDatabaseInfo) o2).getDisplayPriority();
            } else if (o2 instanceof DatabaseFolder) {
                b = ((DatabaseFolder) o2).getFolderId();
            } else {
                throw new ClassCastException("One of the parameters given is not a FolderService or a DatabaseFolder");
            }
            // The sign of the difference gives the order. Example: ids 12 and 5 return 7, so 5
            // sorts first.
            return a - b;

        }
    }

    /**
     * @param folderViewDocument
     * @throws SQLException
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *
     */
    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument, ProgressListener progressListener) throws SQLException, DatabaseServiceException {
        ManagedConnection connection = null;
        try {
            connection = database.getConnection();
            connection.beginTransaction();


            // Locks this folder's row and fails if the folder no longer exists.
            if (!refreshTimestamp()) {
                throw new DatabaseServiceException(getFolderName() + " no longer exists in the database", false);
            }

            CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
            progress.beginSubtask();
            // When an entry exists, the annotated_document row it names and the entry itself are
            // deleted before the new entry is inserted, so the folder keeps a single folder_view
            // entry after the call. Only the new document's urn is stored here, not the document
            // itself.
            StatementWrapper findCurrentEntryWs = connection.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            findCurrentEntryWs.setParameter(1, getFolderId());
            ResultSet rs = findCurrentEntryWs.executeQuery();
            if (rs.next()) {
                StatementWrapper removeDocumentWs = connection.prepareStatement("DELETE FROM annotated_document WHERE urn = ?");
                removeDocumentWs.setParameter(1, rs.getString("document_urn"));
                removeDocumentWs.executeUpdate();

                StatementWrapper removeEntryFromFolderViewWs = connection.prepareStatement("DELETE FROM folder_view WHERE folder_id = ?");
                removeEntryFromFolderViewWs.setParameter(1, getFolderId());
                removeEntryFromFolderViewWs.executeUpdate();
            }
            rs.close();

            progress.beginSubtask();
            // The insert must affect exactly one row, otherwise the transaction is not committed
            // and an exception is raised.
            StatementWrapper addFolderViewEntryWs = connection.prepareStatement("INSERT INTO folder_view VALUES(?,?, CURRENT_TIMESTAMP)");
            addFolderViewEntryWs.setParameter(1, getFolderId());
            addFolderViewEntryWs.setParameter(2, folderViewDocument.getURN().toString());

            int result = addFolderViewEntryWs.executeUpdate();

            if (result != 1) {
                throw new DatabaseServiceException("Tried to set the folder view document for a folder, but updated " + result + " entries", false);
            }
            connection.commit();
        } finally {
            database.releaseConnection(connection);
        }

    }

    static AnnotatedPluginDocument getFolderViewDocument(ConnectionPool database, ServerDatabaseService service) throws SQLException, DatabaseServiceException {
        ManagedConnection connection = null;
        try {
            connection = database.getConnection();
            // Looks up the folder's view urn, keyed by the service's display priority, and loads
            // the document through the hidden folder that holds folder view documents.
            StatementWrapper getViewDocumentWs = connection.prepareStatement("SELECT document_urn FROM folder_view WHERE folder_id = ?");
            getViewDocumentWs.setParameter(1, service.getDisplayPriority());

            ResultSet rs = getViewDocumentWs.executeQuery();
            if (rs.next()) {
                String documentUrnStr = rs.getString("document_urn");
                try {
                    URN urn = new URN(documentUrnStr);
                    ServerDatabaseService hiddenFolder = (ServerDatabaseService) service.getHiddenFolder("hidden_folder_for_folder_view_documents", false);
                    List<AnnotatedPluginDocument> documents = hiddenFolder.lookupDocuments(Collections.singletonList(urn), false);

                    // No entry or no such document returns null, and several documents for one urn
                    // throw IllegalStateException. A malformed stored urn becomes
                    // DatabaseServiceException.
                    if (documents.size() == 1) {
                        return documents.get(0);
                    } else if (!documents.isEmpty()) {
                        throw new IllegalStateException("More than one document for URN " + documentUrnStr);
                    } else {
                        return null;
                    }

                } catch (MalformedURNException e) {
                    throw new DatabaseServiceException(e, "Invalid urn stored in database, please contact support@vendor.example", false);
                }
            } else {
                return null;
            }
        } finally {
            database.releaseConnection(connection);
        }
    }

    private XMLOutputter createXmlOutputter() {
        // Output is pretty-printed with text preserved as-is: indentation is added between
        // elements while text content is written unchanged. Each call builds its own outputter.
        return new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
    }

}
