/*
 * Enumerates the four supported database servers with their connection defaults: short name,
 * display name, JDBC driver class, port, URL prefix and custom-driver flag. It also holds the SQL
 * differences callers must respect: the length function, string concatenation, the transaction
 * isolation level, and whether large inserts are split, which only MySQL and PostgreSQL do.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.Connection;

enum DatabaseVendor {
    POSTGRESQL("psql", "PostgreSQL", "org.postgresql.Driver", 5432, "jdbc:postgresql://", false, null), MYSQL("mysql", "MySQL", "com.mysql.jdbc.Driver", 3306, "jdbc:mysql://", true, Connection.TRANSACTION_SERIALIZABLE),
    /**
     * Requires jTDS driver (http://jtds.sourceforge.net/)
     */
    SQL_SERVER("sqlserver", "Microsoft SQL Server", "net.sourceforge.jtds.jdbc.Driver", 1433, "jdbc:jtds:sqlserver://", false, null),
    ORACLE("oracle", "Oracle", "oracle.jdbc.driver.OracleDriver", 1521, "jdbc:oracle:thin:@//", false, null);

    final int defaultPort;
    final String description;
    final String defaultDriverClassName;
    final String defaultPrefix;
    final String shortName;
    final boolean requiresCustomDriver;
    /**
     * Not final, unlike the other fields. Only MYSQL passes SERIALIZABLE; every other vendor
     * passes null and falls back to READ_COMMITTED in the constructor.
     */
    int transactionIsolationLevel;

    DatabaseVendor(String shortName, String description, String defaultDriverClassName, int defaultPort, String defaultPrefix, boolean requiresCustomDriver, Integer transactionIsolationLevel) {
        this.shortName = shortName;
        this.description = description;
        this.defaultDriverClassName = defaultDriverClassName;
        this.defaultPort = defaultPort;
        this.defaultPrefix = defaultPrefix;
        this.requiresCustomDriver = requiresCustomDriver;
        if(transactionIsolationLevel == null) {
            this.transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        }
        else {
            this.transactionIsolationLevel = transactionIsolationLevel;
        }
    }

    public static DatabaseVendor getDefault() {
        return POSTGRESQL;
    }

    public String getLengthFunction() {
        if(this == SQL_SERVER) {
            return "DATALENGTH";
        }
        return "LENGTH";
    }

    boolean requiresLargeInsertsToBeSplitToReduceMemoryUsage() {
        return this == MYSQL || this == POSTGRESQL;
    }

    /**
     * Joins two SQL expressions in the vendor's syntax. For a and b, MySQL gives CONCAT(a, b), SQL
     * Server casts both to VARCHAR(MAX) and adds them, and PostgreSQL and Oracle give a || b.
     */
    String concatenateExpression(String expression1, String expression2) {
        if(this == MYSQL) {
            return "CONCAT(" + expression1 + ", " + expression2 + ")";
        }
        else if(this == SQL_SERVER) {
            return "CAST(" + expression1 + " AS VARCHAR(MAX)) + CAST(" + expression2 + " AS VARCHAR(MAX))";
        }
        return expression1 + " || " + expression2;
    }
}
