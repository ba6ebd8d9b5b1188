/*
 * The common view of a server database entry in the service tree: its owning service, display
 * priority, editable folder name and sub-services.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

interface ServerDatabaseInfo {

    GeneiousService getGeneiousService();

    int getDisplayPriority();

    String getFolderName();

    void setFolderName(String folderName);

    List<GeneiousService> getSubServices();

    List<Integer> getSubServiceIds();
}
