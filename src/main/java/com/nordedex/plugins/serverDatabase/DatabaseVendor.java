/*
 * Lists the supported SQL vendors. Each has a short name, a display name, a default JDBC driver
 * class, port and URL prefix, a custom-driver flag and a transaction isolation level, plus helpers
 * for vendor-specific SQL function and column type names.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.Connection;

public enum DatabaseVendor {
    POSTGRESQL("psql", "PostgreSQL", "org.postgresql.Driver", 5432, "jdbc:postgresql://", false, null),
    MYSQL("mysql", "MySQL", "com.mysql.jdbc.Driver", 3306, "jdbc:mysql://", true, Connection.TRANSACTION_SERIALIZABLE),
    SQL_SERVER("sqlserver", "Microsoft SQL Server", "net.sourceforge.jtds.jdbc.Driver", 1433, "jdbc:jtds:sqlserver://", false, null),
    ORACLE("oracle", "Oracle", "oracle.jdbc.driver.OracleDriver", 1521, "jdbc:oracle:thin:@//", false, null),
    ;

    public final String description;
    public final String defaultDriverClassName;
    public final int defaultPort;
    public final String defaultPrefix;
    public final String shortName;
    public final int transactionIsolationLevel;
    public final boolean requiresCustomDriver;

    /**
     * Arguments follow the order of the constants, with the short name first and then the
     * description. A null isolation level falls back to READ_COMMITTED, so only MYSQL ends up with
     * SERIALIZABLE.
     */
    DatabaseVendor(String shortName, String description, String defaultDriverClassName, int defaultPort, String defaultPrefix, boolean requiresCustomDriver, Integer transactionIsolationLevel) {
        this.shortName = shortName;
        this.description = description;
        this.defaultDriverClassName = defaultDriverClassName;
        this.defaultPort = defaultPort;
        this.defaultPrefix = defaultPrefix;
        this.requiresCustomDriver = requiresCustomDriver;
        if(transactionIsolationLevel == null) {
            this.transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        } else {
            this.transactionIsolationLevel = transactionIsolationLevel;
        }
    }

    public static DatabaseVendor getDefault() {
        return POSTGRESQL;
    }

    public String getLengthFunction() {
        // Only SQL Server uses DATALENGTH; every other vendor uses LENGTH.
        return this == DatabaseVendor.SQL_SERVER ? "DATALENGTH" : "LENGTH";
    }

    public String getLargeTextColumnType() {
        // Oracle gets CLOB, MySQL gets LONGTEXT, and PostgreSQL and SQL Server get TEXT.
        return this == DatabaseVendor.ORACLE ? "CLOB" : this == MYSQL ? "LONGTEXT" : "TEXT";
    }
}
