/*
 * Runs a SQL script file statement by statement on a Connection2, optionally skipping statements
 * that begin with DROP. readStatements splits the file into statements: text after -- on a line is
 * cut off, lines are joined with single spaces, and a semicolon ends a statement.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SqlScriptRunner {

    private SqlScriptRunner() {
    }

    public static void runScript(Connection2 conn, File scriptFile, boolean executeDrops) throws SQLException, IOException {
        List<String> statements = readStatements(scriptFile);

        // readStatements returns null only when the file doesn't exist, which becomes
        // FileNotFoundException here.
        if(statements == null) {
            throw new FileNotFoundException("Script file " + scriptFile.getAbsolutePath() + " is missing");
        }

        for (String statement : statements) {
            // Statements are already trimmed, so the upper-cased test also skips a lower-case
            // drop. The text must start with DROP followed by a space.
            if(executeDrops || !statement.toUpperCase().startsWith("DROP ")) {
                conn.execute(statement);
            }
        }
    }

    static List<String> readStatements(File scriptFile) throws IOException {
        if(!scriptFile.exists()) {
            return null;
        }
        List<String> statements = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(scriptFile));
            StringBuilder statement = new StringBuilder();

            for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                // remove comments
                if(line.contains("--")) {
                    line = line.substring(0, line.indexOf("--"));
                }

                // append to statement
                if(line.contains(";")) {
                    // Anything after the first semicolon on a line is discarded, and trailing text
                    // with no semicolon is never added. For example, lines "CREATE TABLE t (" and
                    // "id INT);" give "CREATE TABLE t (id INT)", because no space is added before
                    // the ending piece.
                    statement.append(line.substring(0, line.indexOf(";")));
                    statements.add(statement.toString().trim());
                    statement = new StringBuilder();
                } else {
                    if(statement.length() > 0) {
                        statement.append(" ");
                    }
                    statement.append(line);
                }
            }

            return Collections.unmodifiableList(statements);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }
}
