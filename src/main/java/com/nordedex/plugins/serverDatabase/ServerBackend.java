/*
 * Declares create, lookup, delete, clear and modified-time operations on items identified by
 * string ids.
 */
package com.nordedex.plugins.serverDatabase;

public interface ServerBackend {

    public void createItem(String newId);

    public String getItemId(String requestId);

    public void deleteItem(String id);

    public void updateModified(String id, long timeMS);

    void clearItem(String id);
    
}
