/*
 * A common view of a server database folder service: its backing service, folder id, level, name
 * and children, with setters for the name and level.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

public interface ServerFolder {

    GeneiousService getServiceRef();

    int getFolderId();

    int getLevel();

    String getFolderName();

    void setFolderName(String name);

    void setLevel(int newLevel);

    List<GeneiousService> getChildServices2();
    
    List<Integer> getChildIds();
}
