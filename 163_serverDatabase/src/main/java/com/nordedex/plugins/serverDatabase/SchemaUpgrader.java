/*
 * Inspects a server database's schema and brings older schemas up to the 4.8.0 layout.
 * getIncompatibleVersionMessage checks the metadata table for the minimum program version.
 * getSchemaVersion infers the schema version from which expected tables exist and from the
 * metadata row. upgradeDatabaseIfNeeded then asks the user and, inside one transaction, applies
 * each step the old version lacks, mostly by running vendor-specific SQL script files from the
 * plugin's script directory, before stamping the new version and committing. Steps that need the
 * transaction assert that it is open.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SchemaUpgrader {

    /**
     * If the server needs a more recent version of Geneious, then a message is returned that should be shown to the user and a Geneious user should not connect to the database.  If
     * the database's meta data is missing the minimum version entry then a message to that effect will be returned.
     */
    static String getIncompatibleVersionMessage(ManagedConnection connection, String serverName) throws SQLException {
        // Stays null when the running program meets the stored minimum, meaning there is no
        // message and the connection may proceed.
        String message = null;
        StatementWrapper statementWrapper = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        statementWrapper.setParameter(1, "minimum_version_of_geneious_required_to_read_this_schema");
        ResultSet resultSet = statementWrapper.executeQuery();
        if(resultSet.next()) {
            String minVersionRequired = resultSet.getString("value");
            // A negative comparison means the program is older, so running 4.7.0 against a stored
            // 4.8.0 produces the message.
            if(VersionNumberUtilities.compare(Program.version(), minVersionRequired) < 0) {
                message = "The server database: " + serverName + " is for a more recent version of Geneious," +
                " this means that this version of Geneious is not compatible with the database and it will " + "be disconnected.  Upgrade Geneious to " +
                "at least version " + minVersionRequired + "to make use " + "of the database.";

            }
        }
        else {
            // A missing metadata row is reported too, so callers get a message rather than
            // treating the database as compatible.
            message = "The database: " + serverName + " has been tampered with and is missing a meta data " +
            "entry that describes which versions of " + Program.name() + " it is compatible with.  Please " +
            "contact " + Program.name() + " support or use the user forum to help you resolve this issue.";
        }
        return message;
    }

    /**
     * Tries to upgrade from originalVersion to the 4.8.0 schema, after asking the user.
     * @return true if the schema is already current or was upgraded
     */
    static boolean upgradeDatabaseIfNeeded(String serverName, String originalVersion, DatabaseVendor vendor, ManagedConnection connection) {
        // A schema at 4.8.0 or later needs nothing, so the user is not asked.
        if(VersionNumberUtilities.compare(originalVersion, "4.8.0") >= 0) {
            return true;
        }
        // Only changes the dialog text: schemas from 3.5.1 on are told they stay readable by
        // earlier versions.
        boolean logicDatabase = VersionNumberUtilities.compare(originalVersion, "3.5.1") >= 0;
        // Declining returns false before any change is made.
        if(!Dialogs.showYesNoDialog(
                "The database " + serverName + " is currently using the database schema from " + Program.name() + " " + originalVersion + ", "
                        + Program.name() + " will now upgrade your database to the latest schema compatible " + "with " + Program.nameAndVersion()
                        + ". This operation requires you to have CREATE and ALTER privileges " + "on the database.  "
                        + (logicDatabase?"The database will still be compatible with previous versions" + "of Geneious.  " : "" ) + "Is this OK?",
                        "Upgrade database?", null, Dialogs.DialogIcon.QUESTION)) {
            return false;
        }
        try {
            // All steps share one transaction, which createMetadataTables and upgradeForeignKeys
            // assert. The commit happens only after every step and the version stamp succeed.
            connection.beginTransaction();
            // Uses equality, not less-than: 3.5.0 is the only version getSchemaVersion reports for
            // databases that lack the metadata and hidden_folder_to_user tables.
            if(VersionNumberUtilities.compare(originalVersion, "3.5.0") == 0) {
                createMetadataTables(vendor, connection);
            }
            // Steps are cumulative in version order. A 3.6.0 schema skips the first two blocks and
            // runs the MEDIUMTEXT conversion, the additional XML tables and the 4.8.0 tables,
            // while a 3.5.0 schema runs all five.
            if(VersionNumberUtilities.compare(originalVersion, "3.6.0") < 0) {
                upgradeForeignKeys(connection, vendor);
            }
            if(VersionNumberUtilities.compare(originalVersion, "3.8.0") < 0) {
                convertMediumTextToLongText(vendor, connection);
            }
            if (VersionNumberUtilities.compare(originalVersion, "4.7.20") < 0) {
                createAdditionalXmlTables(vendor, connection);
            }
            if (VersionNumberUtilities.compare(originalVersion, "4.8.0") < 0) {
                createFourEightZeroTables(vendor, connection);
            }
            // The stamp makes the next getSchemaVersion return 4.8.0, so upgradeDatabaseIfNeeded
            // stops at its first check.
            connection.executeUpdate("UPDATE metadata SET value = '4.8.0' WHERE identifier = 'version_of_geneious_that_introduced_this_schema'");
            connection.commitTransaction();
        } catch (SQLException e) {
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrade Failed", null, Dialogs.DialogIcon.INFORMATION);
            options.setMoreOptionsButtonText("Details", "Hide Details");
            Dialogs.showMoreOptionsDialog(options, "Upgrade of the database failed, this could be because you do not have enough privileges to create tables on the database.  Contact someone who has administrator privileges on the database to upgrade it.", e.getMessage());
            return false;
        } catch (IOException e) {
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrde Failed", null, Dialogs.DialogIcon.INFORMATION);
            options.setMoreOptionsButtonText("Details", "Hide Details");
            Dialogs.showMoreOptionsDialog(options, "Upgrade of the database failed, could not read database upgrade script.  Please try again.  Contact " + Program.supportEmail() + " if the problem continues.", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Tables for Geneious 4.8.0
     * @param vendor The database vendor (the script used will be different depending on what the vendor is)
     * @param connection The connection to perform the table creation on
     * @throws IOException when unable to read the sql script
     * @throws SQLException when the table creation fails
     */
    static void createFourEightZeroTables(DatabaseVendor vendor, ManagedConnection connection) throws IOException, SQLException {
        // The else branch covers ORACLE, the only vendor left; PostgreSQL resolves to
        // fourEightZeroTableCreation_postgresql.sql in the script directory.
        String scriptNameStump = "fourEightZeroTableCreation_";
        String script;
        if (vendor == DatabaseVendor.POSTGRESQL) {
            script = scriptNameStump + "postgresql";
        } else if (vendor == DatabaseVendor.SQL_SERVER) {
            script = scriptNameStump + "sqlserver";
        } else if (vendor == DatabaseVendor.MYSQL) {
            script = scriptNameStump + "mysql";
        } else {
            script = scriptNameStump + "oracle";
        }
        script += ".sql";
        File scriptFile = new File(ServerDatabasePlugin.getScriptDirectory(), script);
        SqlScriptRunner.runScript(connection, scriptFile, false);
    }

    /**
     * Creates the additional xml tables
     * @param vendor The database vendor (the script used will be different depending on what the vendor is)
     * @param connection The connection to perform the table creation on
     * @throws IOException when unable to read the sql script
     * @throws SQLException when the table creation fails
     */
    static void createAdditionalXmlTables(DatabaseVendor vendor, ManagedConnection connection) throws IOException, SQLException {
        String scriptNameStump = "additionalXmlTableCreation_";
        String script;
        if (vendor == DatabaseVendor.ORACLE) {
            script = scriptNameStump + "oracle";
        } else if (vendor == DatabaseVendor.MYSQL) {
            script = scriptNameStump + "mysql";
        } else {
            // PostgreSQL and SQL Server share one script,
            // additionalXmlTableCreation_postgresql_sqlserver.sql.
            script = scriptNameStump + "postgresql_sqlserver";
        }
        script+= ".sql";
        File scriptFile = new File(ServerDatabasePlugin.getScriptDirectory(), script);
        SqlScriptRunner.runScript(connection, scriptFile, false);
    }

    /**
     * Runs the MEDIUMTEXT to LONGTEXT conversion script; only done for MySQL.
     * @param vendor      The type of database
     * @param connection  The database connection
     */
    static void convertMediumTextToLongText(DatabaseVendor vendor, ManagedConnection connection) throws SQLException, IOException {
        // For other vendors the method returns without running anything, so it can be called on
        // every upgrade.
        if(vendor == DatabaseVendor.MYSQL) {
            SqlScriptRunner.runScript(connection, new File(ServerDatabasePlugin.getScriptDirectory(), "convertMediumTextToLongTextScript.sql"), false);
        }
    }

    /**
     * Checks every name in FolderPersistenceUtilities.tableNames against the lower-cased existing
     * names, so matching ignores case. Missing names are returned in their listed spelling.
     */
    private static List<String> getMissingTables(ManagedConnection connection) throws SQLException {
        List<String> missingTables = new ArrayList<String>();
        Set<String> existingTables = getExistingTableNames(connection);
        for(String oracleTable : FolderPersistenceUtilities.tableNames) {
            if(!existingTables.contains(oracleTable.toLowerCase())) {
                missingTables.add(oracleTable);
            }
        }
        return missingTables;
    }

    /**
     * @param connection Connection to query
     * @return Version of the schema, or <code>null</code> if there are no tables in the specified connection
     * @throws SQLException If problem getting schema version, for instance if schema version missing from existing tables
     *                      or if set of missing tables is ambiguous
     */
    static String getSchemaVersion(ManagedConnection connection) throws SQLException {
        String schemaVersion;
        List<String> missingTables = getMissingTables(connection);
        // When all expected tables are present, the version comes from metadata, defaulting to
        // 3.5.1 when the row is absent.
        if(missingTables.isEmpty()) {
            StatementWrapper statementWrapper = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statementWrapper.setParameter(1, "version_of_geneious_that_introduced_this_schema");
            ResultSet resultSet =
                statementWrapper.executeQuery();

            schemaVersion = "3.5.1";
            if(resultSet.next()) {
                schemaVersion = resultSet.getString("value");
            }
            resultSet.close();
        }
        else if(missingTables.size() == FolderPersistenceUtilities.tableNames.size()){
            schemaVersion = null;
        }
        else if(missingTables.size() == 2 && missingTables.contains("metadata") && missingTables.contains("hidden_folder_to_user")) {
            schemaVersion = "3.5.0";
        }
        else {
            // Any other partial set cannot be mapped to a version.
            throw new UnknownSchemaVersionException(missingTables);
        }
        return schemaVersion;
    }


    /**
     * Creates the two tables, then moves user ownership out of folder names. A folder named
     * Projects_ForUserId_12 with id 5 gains the row (5, 12) and is renamed Projects.
     */
    private static void createMetadataTables(DatabaseVendor vendor, ManagedConnection connection) throws SQLException, IOException {
        assert (connection.isInTransaction());
        StatementWrapper statement;
         // MySQL tables get the InnoDB engine clause; other vendors take the plain statement.
         statement = connection.prepareStatement("CREATE TABLE metadata (identifier VARCHAR(80) PRIMARY KEY, value VARCHAR(255))" + (vendor.equals(DatabaseVendor.MYSQL) ? " TYPE=INNODB" : ""));
        statement.executeUpdate();
        statement = connection.prepareStatement("CREATE TABLE hidden_folder_to_user (hidden_folder_id INTEGER PRIMARY KEY REFERENCES folder(id), user_id INTEGER REFERENCES g_user(id))" + (vendor.equals(DatabaseVendor.MYSQL) ? " TYPE=INNODB" : ""));
        statement.executeUpdate();
        ResultSet resultSet = connection.prepareStatement("SELECT id, name FROM folder WHERE name LIKE '%_ForUserId_%'").executeQuery();
        StatementWrapper addHiddenFolderStatement = connection.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
        StatementWrapper changeFolderNameStatement = connection.prepareStatement("UPDATE folder SET name = ? WHERE id = ?");
        while(resultSet.next()) {
            // parts[0] is the name before the marker, and parts[1] is the user id text after it.
            String[] parts = resultSet.getString("name").split("_ForUserId_");
            int userId = Integer.parseInt(parts[1]);
            int folderId = resultSet.getInt("id");
            addHiddenFolderStatement.setParameter(1, folderId);
            addHiddenFolderStatement.setParameter(2, userId);
            addHiddenFolderStatement.executeUpdate();
            changeFolderNameStatement.setParameter(1, parts[0]);
            changeFolderNameStatement.setParameter(2, folderId);
            changeFolderNameStatement.executeUpdate();
        }
    }

    /**
     * Drops the existing foreign keys and recreates them from foreignKeyUpgradeScript.sql. For
     * every vendor but MySQL it also runs the index script.
     */
    static void upgradeForeignKeys(ManagedConnection connection, DatabaseVendor vendor) throws SQLException, IOException {
        assert(connection.isInTransaction());
        File scriptDirectory = ServerDatabasePlugin.getScriptDirectory();
        //remove old foreign keys
        dropForeignKeyConstraints(vendor, connection);
        //recreate the foreign keys
        File replacementScript = new File(scriptDirectory.getAbsolutePath() + File.separator + "foreignKeyUpgradeScript.sql");
        SqlScriptRunner.runScript(connection, replacementScript, false);

        //add other indices
        if(!vendor.equals(DatabaseVendor.MYSQL)) {
            replacementScript = new File(scriptDirectory.getAbsolutePath() + File.separator + "foreignKeyIndexCreationScript.sql");
            SqlScriptRunner.runScript(connection, replacementScript, false);
        }
    }

    private static void dropForeignKeyConstraints(DatabaseVendor vendor, ManagedConnection connection) throws SQLException {
        // Lists the tables whose foreign keys are dropped: the fixed names plus every search field
        // table.
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("g_user_group_role");
        tableNames.add("hidden_folder_to_user");
        tableNames.add("special_element");
        tableNames.add("annotated_document");
        tableNames.addAll(SearchFieldTables.tableNames);
        tableNames.add("document_read");

        if(vendor.equals(DatabaseVendor.ORACLE)) {
            // Oracle keeps unquoted table names in upper case, hence toUpperCase, and marks
            // referential (foreign key) constraints with type R.
            StatementWrapper statementWrapper = connection.prepareStatement("SELECT constraint_name FROM user_constraints WHERE table_name = ? AND constraint_type = 'R'");
            for(String tableName : tableNames) {
                statementWrapper.setParameter(1, tableName.toUpperCase());
                ResultSet rs = statementWrapper.executeQuery();
                while(rs.next()) {
                    connection.executeUpdate("ALTER TABLE " + tableName.toUpperCase() + " DROP CONSTRAINT " + rs.getString("constraint_name"));
                }
                rs.close();
            }
        }
        else if (vendor.equals(DatabaseVendor.SQL_SERVER) || vendor.equals(DatabaseVendor.POSTGRESQL)) {
            String versionName = null;
            if(vendor.equals(DatabaseVendor.POSTGRESQL)) {
                // version() returns the server's version string. For SQL Server, versionName stays
                // null and the code goes on to the information schema branch.
                ResultSet rs = connection.executeQuery("SELECT version()");
                rs.next();
                versionName = rs.getString("version");
                rs.close();
            }
            // The numbered-name branch runs only when the whole version string equals Postgresql
            // 7.4, ignoring case; otherwise names are looked up.
            if(versionName != null && versionName.equalsIgnoreCase("Postgresql 7.4")) {   //postgresql 7.4 uses numbered constraint names
                // Names such as $1 are quoted because they are not plain identifiers. Each table
                // drops a fixed count of them, from one to three.
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$2\"");
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$3\"");
                connection.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$2\"");
                connection.executeUpdate("ALTER TABLE annotated_document DROP CONSTRAINT \"$1\"");
                for(String tableName : SearchFieldTables.tableNames) {
                    connection.executeUpdate("ALTER TABLE " + tableName+ " DROP CONSTRAINT \"$1\"");
                    connection.executeUpdate("ALTER TABLE " + tableName+ " DROP CONSTRAINT \"$2\"");
                }
                connection.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$2\"");

            }
            else {

                // The table name is bound as listed while the ALTER uses upper case. The
                // constraint name is quoted to keep its exact spelling.
                StatementWrapper statementWrapper = connection.prepareStatement("SELECT constraint_name FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE constraint_type = 'FOREIGN KEY' AND table_name = ?");
                for(String tableName : tableNames) {
                    statementWrapper.setParameter(1, tableName);
                    ResultSet rs = statementWrapper.executeQuery();
                    while(rs.next()) {
                        connection.executeUpdate("ALTER TABLE " + tableName.toUpperCase() + " DROP CONSTRAINT \"" + rs.getString("constraint_name") + "\"");
                    }
                    rs.close();
                }
            }
        }
        else if (vendor.equals(DatabaseVendor.MYSQL)) {
            //no constraints are dropped for mysql
        }
    }

    /**
     * @param connection Connection to database to query
     * @return Set of names of the existing tables, in lower case
     * @throws SQLException If something goes wrong
     */
    static Set<String> getExistingTableNames(ManagedConnection connection) throws SQLException {
        Set<String> existingTables = new HashSet<String>();
        // A null catalog and schema with the pattern % ask the JDBC metadata for all tables
        // visible to the connection. Names are lower-cased so lookups ignore case.
        ResultSet rs = connection.getJdbcConnection().getMetaData().getTables(null, null, "%", null);
        while(rs.next()) {
            existingTables.add(rs.getString("TABLE_NAME").toLowerCase());
        }
        rs.close();
        return existingTables;
    }
}
