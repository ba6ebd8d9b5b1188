/*
 * Database user row whose name, id, equality and ordering come from DatabaseRow.
 */
package com.nordedex.plugins.serverDatabase.admin;

public class User extends DatabaseRow {
    public User(String name, int id) {
        super(name, id);
    }
}
