/*
 * Reads and upgrades the schema of a server database. getSchemaVersion infers the schema version
 * from which XmlFormats.tables exist and from a metadata row. checkMinimumVersion compares the
 * running program's version with the minimum stored in metadata. upgradeSchema runs, inside one
 * transaction and in ascending version order, every step needed by a schema older than 4.8.0, then
 * stamps metadata with 4.8.0. Most steps run a vendor-specific SQL script from the plugin's setup
 * scripts folder through SqlScriptRunner.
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

/**
 * Holds only static methods; the private constructor stops instances being made.
 */
public class SchemaUpgrader {

    private SchemaUpgrader() {
    }

    /**
     * Check the minimum version of Geneious required to read the schema.
     *
     * @param connection the database connection
     * @return an error message if this version of Geneious cannot use the database, otherwise null
     * @throws SQLException if there is an error checking the database
     */
    public static String checkMinimumVersion(DatabaseConnection connection) throws SQLException {
        String error = null;
        DatabaseStatement statement = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        statement.setParameter(1, "minimum_version_of_geneious_required_to_read_this_schema");
        ResultSet resultSet = statement.executeQuery();
        // A missing row is reported as tampering with a message rather than a null, so the caller
        // must treat any non-null result as an error.
        if(resultSet.next()) {
            String requiredVersion = resultSet.getString("value");            
            // A negative result means the running version is older than required; for example,
            // running 5.0.0 against 5.1.0 gives an error, while equal versions give null.
            if(VersionNumberUtilities.compare(Program.version(), requiredVersion) < 0) {
                error = "The database has been set up for a more recent version of Geneious, this means that this " +
                                "version of Geneious is not compatible with the database and it will be disconnected.  " +
                                "Upgrade Geneious to at least version "+requiredVersion+"to make use of the database.";
            }
            return error;
        } else {
            error = "The database has been tampered with and is missing a meta data entry that describes which " +
                    "versions of "+Program.name()+" it is compatible with.  Please contact "+Program.name()+" support " +
                            "or use the user forum to help you resolve this issue.";
            return error;
        }
    }

    /**
     * Returns true when the schema is already at least 4.8.0 or the upgrade committed, and false
     * when the user declines or any step throws.
     */
    static boolean upgradeSchema(String currentVersion, DatabaseVendor vendor, DatabaseConnection connection, boolean headless) {
        // For example, "4.8.0" or anything later returns at once without a dialog or a
        // transaction.
        if(VersionNumberUtilities.compare(currentVersion, "4.8.0") >= 0) {
            return true;
        }
        // This flag only changes the wording of the confirmation dialog; it does not affect which
        // steps run.
        boolean oldParilyCompatible = VersionNumberUtilities.compare(currentVersion, "3.5.1") >= 0;
        // when headless the upgrade runs without asking
        if(!headless && !Dialogs.showYesNoDialog("The database is currently using the database schema from " +
                Program.name() + " " + currentVersion + ", " + Program.name() + " will now upgrade your " +
                "database to the latest schema compatible with " + Program.nameAndVersion() +
                ". This operation requires you to have CREATE and ALTER privileges on the database.  " +
                (oldParilyCompatible ? "The database will still be compatible with previous versions" +
                        "of Geneious.  " : "") +
                "Is this OK?", "Upgrade database?", null, Dialogs.DialogIcon.QUESTION)) {
            return false;
        }
        try {
            // All steps share one transaction, and commit is reached only after every step and the
            // version stamp succeed.
            connection.beginTransaction();
            // Only an exact 3.5.0 schema gets the metadata tables, matching getSchemaVersion,
            // which returns 3.5.0 when exactly those two tables are missing.
            if(VersionNumberUtilities.compare(currentVersion, "3.5.0") == 0) {
                createMetadataTables(vendor, connection);
            }
            // The thresholds add up: 3.5.1 runs the foreign key, medium text, XML table and 4.8.0
            // steps, while 4.7.20 fails every check up to this one (4.7.20 is not below 4.7.20)
            // and runs only the final step.
            if (VersionNumberUtilities.compare(currentVersion, "3.6.0") < 0){
                upgradeForeignKeys(connection, vendor);
            }
            if (VersionNumberUtilities.compare(currentVersion, "3.8.0") < 0){
                convertMediumTextColumns(vendor, connection);
            }
            if (VersionNumberUtilities.compare(currentVersion, "4.7.20") < 0){
                createAdditionalXmlTables(vendor, connection);
            }
            if(VersionNumberUtilities.compare(currentVersion, "4.8.0") < 0) {
                createFourEightZeroTables(vendor, connection);
            }
            // Stamps the new version so that getSchemaVersion reports 4.8.0 next time and this
            // method then returns early.
            connection.executeUpdate("UPDATE metadata SET value = '4.8.0' WHERE identifier = 'version_of_geneious_that_introduced_this_schema'");
            connection.commit();
            return true;
        } catch(SQLException ex) {
            if (headless) {
                ex.printStackTrace();
            } else {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrade Failed", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, "Upgrade of the database failed, this could be because you do not have enough privileges to create tables on the database.  Contact someone who has administrator privileges on the database to upgrade it.", ex.getMessage());
            }
        } catch (IOException e) {
            if (headless) {
                e.printStackTrace();
            } else {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrde Failed", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, "Upgrade of the database failed, could not read database upgrade script.  Please try again.  Contact " + Program.supportEmail() + " if the problem continues.", e.getMessage());
            }
        }
        return false;

    }

    /**
     * Any vendor other than PostgreSQL, SQL Server or MySQL falls through to the Oracle script;
     * for example, SQL_SERVER reads fourEightZeroTableCreation_sqlserver.sql.
     */
    static void createFourEightZeroTables(DatabaseVendor vendor, DatabaseConnection connection) throws IOException, SQLException {
        String base = "fourEightZeroTableCreation_";
        String suffix;
        if(vendor == DatabaseVendor.POSTGRESQL) {
            suffix = "postgresql";
        } else if(vendor == DatabaseVendor.SQL_SERVER) {
            suffix = "sqlserver";
        } else if(vendor == DatabaseVendor.MYSQL) {
            suffix = "mysql";
        } else {
            suffix = "oracle";
        }
        String filename = base + suffix + ".sql";
        File file = new File(ServerDatabasePlugin.getSetupScriptsFolder(), filename);
        SqlScriptRunner.runScript(connection, file, false);
    }

    /**
     * Creates additional tables for XML storage by running the vendor specific creation script.
     * @param vendor The database vendor
     * @param connection The database connection
     * @throws IOException if the script cannot be read
     * @throws SQLException if the script fails on the database
     */
    static void createAdditionalXmlTables(DatabaseVendor vendor, DatabaseConnection connection) throws IOException, SQLException {
        String base = "additionalXmlTableCreation_";
        String suffix;
        if(vendor == DatabaseVendor.ORACLE) {
            suffix = "oracle";
        } else {
            if (vendor == DatabaseVendor.MYSQL) {
                suffix = "mysql";
            } else {
                // PostgreSQL, SQL Server and any other non-Oracle, non-MySQL vendor share one
                // script.
                suffix = "postgresql_sqlserver";
            }
        }
        String filename = base + suffix + ".sql";
        File file = new File(ServerDatabasePlugin.getSetupScriptsFolder(), filename);
        SqlScriptRunner.runScript(connection, file, false);
    }

    /**
     * Only MySQL has a script for this step; for every other vendor it does nothing.
     */
    static void convertMediumTextColumns(DatabaseVendor vendor, DatabaseConnection connection) throws SQLException, IOException {
        if (vendor == DatabaseVendor.MYSQL) {
            File file = new File(ServerDatabasePlugin.getSetupScriptsFolder(), "convertMediumTextToLongTextScript.sql");
            SqlScriptRunner.runScript(connection, file, false);
        }
    }

    /**
     * Compares lower-cased names, because listTableNames lower-cases them, but returns the names
     * as spelled in XmlFormats.tables.
     */
    private static List<String> findMissingTables(DatabaseConnection connection) throws SQLException {
        List<String> missingTables = new ArrayList<String>();
        Set<String> existingTables = listTableNames(connection);
        for (String table : XmlFormats.tables) {
            if(!existingTables.contains(table.toLowerCase())) {
                missingTables.add(table);
            }
        }
        return missingTables;
    }

    /**
     * Determines the schema version of the given connection.  Does some very rudimentary checking for an older schema
     * by looking at the available tables to try to work out which version of Geneious set up the database.
     * @param connection the database connection
     * @return the schema version, or null if none of the tables exist
     * @throws SQLException if there is an error reading the database
     */
    static String getSchemaVersion(DatabaseConnection connection) throws SQLException {
        // With no tables missing, the version comes from metadata.
        List<String> missingTables = findMissingTables(connection);
        if(missingTables.isEmpty()) {
            DatabaseStatement statement = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statement.setParameter(1, "version_of_geneious_that_introduced_this_schema");
            ResultSet resultSet = statement.executeQuery();
            // When every table exists but there is no version row, the schema is assumed to be
            // 3.5.1.
            String value = "3.5.1";
            if(resultSet.next()) {
                value = resultSet.getString("value");
            }
            resultSet.close();
            return value;
        } else if(missingTables.size() == XmlFormats.tables.size()) {
            return null;
        } else if(missingTables.size() == 2 && missingTables.contains("metadata") && missingTables.contains("hidden_folder_to_user")) {
            return "3.5.0";
        } else {
            // Any other set of missing tables is not a known layout, and the exception carries the
            // missing names.
            throw new UnknownSchemaVersionException(missingTables);
        }
    }

    private static void createMetadataTables(DatabaseVendor vendor, DatabaseConnection connection) throws SQLException, IOException {
        // Runs inside upgradeSchema's transaction, so the tables and the folder rewrites commit or
        // fail together.
        assert connection.inTransaction();
        // MySQL gets TYPE=INNODB appended to each CREATE TABLE; the other vendors get the plain
        // statement.
        connection.prepareStatement(
                "CREATE TABLE metadata (identifier VARCHAR(80) PRIMARY KEY, value VARCHAR(255))" +
                        (vendor.equals(DatabaseVendor.MYSQL) ? " TYPE=INNODB" : "")
        ).execute();
        connection.prepareStatement("CREATE TABLE hidden_folder_to_user (" +
                        "hidden_folder_id INTEGER PRIMARY KEY REFERENCES folder(id), " +
                        "user_id INTEGER REFERENCES g_user(id))" +
                        (vendor.equals(DatabaseVendor.MYSQL) ? " TYPE=INNODB" : "")
        ).execute();
        // Folder names carry their owner as a "_ForUserId_" suffix. For example, "X_ForUserId_12"
        // splits into "X" and "12". The loop then inserts the pair (folder id, 12) into
        // hidden_folder_to_user and renames the folder to "X".
        ResultSet hiddenFolderResultSet = connection.prepareStatement("SELECT id, name FROM folder WHERE name LIKE '%_ForUserId_%'").executeQuery();
        DatabaseStatement insertStatement = connection.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
        DatabaseStatement updateStatement = connection.prepareStatement("UPDATE folder SET name = ? WHERE id = ?");
        while(hiddenFolderResultSet.next()) {
            String[] typeAndUser = hiddenFolderResultSet.getString("name").split("_ForUserId_");
            // A name whose text after the marker is not an integer throws NumberFormatException,
            // which is not caught by upgradeSchema's SQLException or IOException handlers.
            int userId = Integer.parseInt(typeAndUser[1]);
            int folderId = hiddenFolderResultSet.getInt("id");

            insertStatement.setParameter(1, folderId);
            insertStatement.setParameter(2, userId);
            insertStatement.execute();

            updateStatement.setParameter(1, typeAndUser[0]);
            updateStatement.setParameter(2, folderId);
            updateStatement.execute();
        }
    }

    /**
     * Existing foreign key constraints are dropped first, so the upgrade script runs against
     * tables without them; the index script is skipped on MySQL.
     */
    static void upgradeForeignKeys(DatabaseConnection connection, DatabaseVendor vendor) throws SQLException, IOException {
        assert connection.inTransaction();
        File scriptsFolder = ServerDatabasePlugin.getSetupScriptsFolder();
        dropForeignKeyConstraints(vendor, connection);

        SqlScriptRunner.runScript(connection, new File(scriptsFolder.getAbsolutePath() + File.separator + "foreignKeyUpgradeScript.sql"), false);
        if(!vendor.equals(DatabaseVendor.MYSQL)) {
            SqlScriptRunner.runScript(connection, new File(scriptsFolder.getAbsolutePath() + File.separator + "foreignKeyIndexCreationScript.sql"), false);
        }
    }

    private static void dropForeignKeyConstraints(DatabaseVendor vendor, DatabaseConnection connection) throws SQLException {
        // These tables, plus every DocumentIndexWriter index table, are the ones whose foreign
        // keys are removed.
        List<String> tables = new ArrayList<String>();
        tables.add("g_user_group_role");
        tables.add("hidden_folder_to_user");
        tables.add("special_element");
        tables.add("annotated_document");
        tables.addAll(DocumentIndexWriter.tableNames);
        tables.add("document_read");
        if(vendor.equals(DatabaseVendor.ORACLE)) {
            // Oracle lists referential constraints (type 'R') in user_constraints under upper-case
            // table names, so both the lookup and the ALTER use the upper-cased name.
            DatabaseStatement statement = connection.prepareStatement("SELECT constraint_name FROM user_constraints WHERE table_name = ? AND constraint_type = 'R'");
            for (String table : tables) {
                statement.setParameter(1, table.toUpperCase());
                ResultSet resultSet1 = statement.executeQuery();
                while(resultSet1.next()) {
                    connection.executeUpdate("ALTER TABLE "+table.toUpperCase()+" DROP CONSTRAINT "+resultSet1.getString("constraint_name"));
                }
                resultSet1.close();
            }
        } else if(vendor.equals(DatabaseVendor.SQL_SERVER)  || vendor.equals(DatabaseVendor.POSTGRESQL)) {
            String version = null;
            if (vendor.equals(DatabaseVendor.POSTGRESQL)) {
                // Only PostgreSQL reads its version string; on SQL Server version stays null and
                // the information-schema path below is taken.
                ResultSet versionResultSet = connection.executeQuery("SELECT version()");
                versionResultSet.next();
                version = versionResultSet.getString("version");
                versionResultSet.close();
            }
            // When the version string equals "Postgresql 7.4" ignoring case, constraints are
            // dropped by the fixed names "$1" to "$3" instead of being looked up.
            if (version != null && version.equalsIgnoreCase("Postgresql 7.4")) {
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$2\"");
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$3\"");

                connection.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$2\"");

                connection.executeUpdate("ALTER TABLE annotated_document DROP CONSTRAINT \"$1\"");

                for (String table : DocumentIndexWriter.tableNames) {
                    connection.executeUpdate("ALTER TABLE "+table+" DROP CONSTRAINT \"$1\"");
                    connection.executeUpdate("ALTER TABLE "+table+" DROP CONSTRAINT \"$2\"");
                }

                connection.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$2\"");
            } else {
                // The lookup uses the table name as given, while the ALTER uses the upper-cased
                // name and quotes the constraint name as returned.
                DatabaseStatement statement = connection.prepareStatement("SELECT constraint_name FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE constraint_type = 'FOREIGN KEY' AND table_name = ?");
                for (String table : tables) {
                    statement.setParameter(1, table);
                    ResultSet resultSet1 = statement.executeQuery();
                    while(resultSet1.next()) {
                        connection.executeUpdate("ALTER TABLE "+ table.toUpperCase()+" DROP CONSTRAINT \""+resultSet1.getString("constraint_name")+"\"");
                    }
                    resultSet1.close();
                }
            }
        } else if(vendor.equals(DatabaseVendor.MYSQL)) {
            // no constraints are dropped for MySQL
        }
    }

    /**
     *
     * @return The names of the tables on the specified database as lower case strings
     * @param connection The connection to get names for
     * @throws SQLException
     */
    public static Set<String> listTableNames(DatabaseConnection connection) throws SQLException {
        Set<String> toReturn = new HashSet<String>();
        // getTables with pattern "%" and null catalog, schema and types lists every table the
        // driver reports, across all schemas. Lower-casing makes lookups case-insensitive, and the
        // set merges identical names from different schemas into one entry.
        ResultSet tablesResultSet = connection.getConnection().getMetaData().getTables(null, null, "%", null);
        while(tablesResultSet.next()) {
            toReturn.add(tablesResultSet.getString("TABLE_NAME").toLowerCase());
        }

        tablesResultSet.close();
        return toReturn;
    }
}
