/*
 * Passes a file database's path queries and changes to a PathManager that the subclass supplies.
 * The manager is created lazily on first use, so the base constructor and addFiles run without it.
 */
package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

public abstract class FileDatabaseWithChangableLocation extends FileDatabase {

    private PathManager pathManager;

    private void initializePathManagerIfNecessary() {
        if (pathManager == null) {
            pathManager = createPathManager();
        }
    }

    protected abstract PathManager createPathManager();

    @Override
    public synchronized String getPath() {
        initializePathManagerIfNecessary();
        return pathManager.getPath();
    }

    @Override
    public synchronized void setPath(String path) {
        initializePathManagerIfNecessary();
        pathManager.setPath(path);
    }

    public boolean driveIsDisconnected() {
        initializePathManagerIfNecessary();
        return pathManager.isDriveDisconnected();
    }


}
