/*
 * Callback told when a repository, or its child set, changes.
 */
package com.nordedex.core.repository;

public interface RepositoryListener {
    public void onRepositoryChanged(boolean childrenChanged);
}
