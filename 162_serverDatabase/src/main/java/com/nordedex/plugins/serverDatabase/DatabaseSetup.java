/*
 * Checks the server database schema behind a connection source and creates or upgrades it where
 * needed. It returns null on success or a message describing the problem. checkDatabaseSetup first
 * runs confirmAndSetup, which upgrades an existing schema version, or runs the vendor's setup
 * script on a database that has none. It then verifies the schema with SchemaUpgrader and raises
 * the stored next ids for users and groups to at least the largest ids in use. With
 * automaticallySetup false, dialogs ask for confirmation and show problems; with it true, no
 * confirmation is asked.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class DatabaseSetup {

    /**
     * Interactive variant: setting up an empty database needs the user's confirmation.
     */
    public static String checkDatabase(ConnectionSource connectionSource) {
        return checkDatabaseSetup(connectionSource, false);
    }

    public static String checkDatabaseSetup(
            ConnectionSource connectionSource, boolean automaticallySetup) {

        Connection2 connection = null;
        try {
            connection = connectionSource.getConnection();
            // A false result, from a declined dialog, a failed upgrade or setup, or an unknown
            // schema, is reported through this one generic message.
            if (!confirmAndSetup(connectionSource.getVendor(), connection, automaticallySetup)) {
                return "Your database is not set up correctly for use with " +
                        Program.nameAndVersion() + ".";
            }

            String error = SchemaUpgrader.checkSchema(connection);
            if (error != null) {
                return error;
            }
            correctTableIds(connectionSource);
            return null;
        }
        catch (SQLException e) {
            // Only SQLExceptions become messages; other exceptions, such as the
            // IllegalStateException from correctTableIds, reach the caller.
            return "An error occurred while connecting this account: " + e.getMessage();
        }
        finally {
            connectionSource.releaseConnection(connection);
        }
    }

    /**
     * Walks next_table_id but acts only on the g_user and g_group rows. When the table's largest
     * id exceeds next_id, next_id is set to that id, e.g. max id 57 with next_id 40 becomes 57,
     * while next_id 60 is left alone. Each update must change exactly one row.
     */
    private static void correctTableIds(ConnectionSource connectionSource) throws SQLException {
        Connection2 connection = null;
        try {
            connection = connectionSource.getConnection();
            QueryStatement stmt = connection.prepareStatement("SELECT * FROM next_table_id");
            final ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                String tableName = resultSet.getString("table_name");
                if (!Arrays.asList("g_user", "g_group").contains(tableName)) {
                    continue;
                }
                // findMaxId takes its own connection from the source while this method still holds
                // one.
                int maxId = findMaxId(connectionSource, tableName);
                if (maxId > resultSet.getInt("next_id")) {
                    QueryStatement fixer = connection.prepareStatement("UPDATE next_table_id SET next_id = ? WHERE table_name = ?");
                    fixer.setParameter(1, maxId);
                    fixer.setParameter(2, tableName);
                    int count = fixer.executeUpdate();
                    if (count != 1)
                        throw new IllegalStateException(
                                "Updated " + count + " rows when correcting " +
                                        "next_table_id" + ", only expected to update 1");
                }
            }
        }
        finally {
            connectionSource.releaseConnection(connection);
        }
    }

    private static int findMaxId(ConnectionSource connectionSource, String tableName) throws SQLException {
        Connection2 connection = null;
        try {
            connection = connectionSource.getConnection();
            // The table name is one of the two fixed names accepted by the caller. On an empty
            // table Max(id) is SQL NULL, which getInt returns as 0.
            final ResultSet resultSet = connection.executeQuery("SELECT Max(id) FROM " + tableName);
            resultSet.next();
            int maxId = resultSet.getInt(1);
            resultSet.close();
            return maxId;
        }
        finally {
            connectionSource.releaseConnection(connection);
        }
    }
    
    private static boolean confirmAndSetup(DatabaseVendor vendor, Connection2 connection,
            boolean automaticallySetup) throws SQLException {

        try {
            // A null version means no schema yet; any existing version goes straight to the
            // upgrader, whose result is returned as is.
            String version = SchemaUpgrader.readSchemaVersion(connection);
            if (version == null) {
                if (!automaticallySetup) {
                    String message = Program.name() + " has detected that the database you are connecting to " +
                            "is empty.  The database will now be set up for use with " + Program.name() +
                            ".\n\nIs this OK?";

                    Dialogs.DialogIcon icon = Dialogs.DialogIcon.QUESTION;

                    // Existing tables are listed only for vendors other than Oracle and SQL
                    // Server; if any exist, the dialog becomes a warning that setup may clash with
                    // them.
                    if (vendor != DatabaseVendor.ORACLE && vendor != DatabaseVendor.SQL_SERVER) {
                        final List<String> tables = SchemaUpgrader.listExistingTables(connection);
                        if(!tables.isEmpty()) {
                            icon = Dialogs.DialogIcon.WARNING;
                            message = Program.name() + " has detected that the database you are connecting to is not " +
                                "empty but does not contain the correct tables for a Geneious Server Database.  " +
                                Program.name() + " will now set up the tables necessary.\n\n" +
                                (CommonUtilities.isMooreaProject() ? "<b>Note:</b> This is not the Biocode LIMS database\n\n" : "") +
                                "This may create conflicts if another system or program relies on this database.\n\n" +
                                "Are you sure you wish to continue?";
                        }
                    }
                    if (!Dialogs.showYesNoDialog(message,
                            Program.name() + " Server Database Setup", null, icon)) {
                        return false;
                    }

                }
            }
            else {
                return SchemaUpgrader.upgrade(version, vendor, connection, automaticallySetup);
            }
            // Reached for a database without a schema version, when setup is automatic or the user
            // agreed.
            return runSetupScript(vendor, connection);
        }
        catch (UnknownSchemaVersionException e) {
            String message = "Unknown Schema: The following required tables are missing from your database: " +
                            StringUtilities.humanJoin(e.namesOfMissingTables) +
                            ". This should never happen. If it is " +
                            "acceptable to you to lose your data, you can let the administrator reset the database. " +
                            "Otherwise, contact " + Program.errorEmail() + " for help, specifying this error "
                            + "message and the versions of " + Program.name() + " from which you have recently upgraded.";
            // In automatic mode the message goes to standard output instead of a dialog.
            if(automaticallySetup) {
                System.out.println(message);
            }
            else {
                Dialogs.showMessageDialog(message, "Tables Missing from Database", null, Dialogs.DialogIcon.WARNING);
            }
            return false;
        }
    }

    private static boolean runSetupScript(DatabaseVendor vendor, Connection2 connection) throws SQLException {
        // The script sits in the plugin's setup scripts folder under the per-vendor name from
        // getSetupScriptName.
        File database_script = new File(ServerDatabasePlugin.getSetupScriptsFolder(), getSetupScriptName(vendor));
        try {
            SqlScriptRunner.runScript(connection, database_script, false);
        }
        catch (IOException e) {
            // A missing script reports the exception's own message, and any other read failure
            // gets a generic one. SQLExceptions from the script are not caught here and become
            // messages in checkDatabaseSetup.
            String message = e instanceof FileNotFoundException ? e.getMessage() : "There was a problem while reading the database setup scripts.  Please try again.";
            message += "  Contact " + Program.supportEmail() + " for help resolving this issue.";
            Dialogs.showMessageDialog(message, "Database setup failed", null,
                    Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        return true;
    }

    /**
     * Maps each of the four supported vendors to its setup script file; any other vendor throws a
     * RuntimeException.
     */
    static String getSetupScriptName(DatabaseVendor vendor) {
        if (vendor.equals(DatabaseVendor.MYSQL)) {
            return "db_mysql.sql";
        }
        else if (vendor.equals(DatabaseVendor.POSTGRESQL)) {
            return "db_postgresql.sql";
        }
        else if(vendor.equals(DatabaseVendor.SQL_SERVER)) {
            return "db_sqlServer.sql";
        }
        else if(vendor.equals(DatabaseVendor.ORACLE)) {
            return "db_oracle.sql";
        }
        else {
            throw new RuntimeException("Unsupported vendor selected");
        }
    }
}
