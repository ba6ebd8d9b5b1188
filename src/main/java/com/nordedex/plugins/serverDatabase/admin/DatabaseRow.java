/*
 * Base for named rows with an integer id, used as map keys and list entries throughout the admin
 * screens.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.Comparator;

public abstract class DatabaseRow {
    public final String name;
    public final int id;

    public DatabaseRow(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Rows of different subclasses never match, so a User and a Group with the same name and
        // id are unequal. hashCode uses the same two fields.
        if (o == null || getClass() != o.getClass()) return false;

        DatabaseRow that = (DatabaseRow) o;

        if (id != that.id) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + id;
        return result;
    }

    static Comparator<DatabaseRow> nameComparator() {
        return new Comparator<DatabaseRow>() {
            public int compare(DatabaseRow u1, DatabaseRow u2) {
                // String.compareTo orders case-sensitively, so "Zoe" sorts before "adam", and a
                // null name throws.
                return u1.name.compareTo(u2.name);
            }
        };
    }
}
