/*
 * Collects the workspace items a write touches into two sets, exclusive and shared, for use in
 * synchronizing writes. Each lock method adds ItemLocks to one of the sets and returns this, so
 * calls chain. ItemLock compares by class and key, so repeated requests for the same item merge
 * into one entry. The getters return the live sets.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Locks workspace items that may be used to synchronize writes in Cloud Workspaces.
 */
public class WorkspaceItemLock {
    /**
     * Both sets are HashSets and depend on ItemLock's equals and hashCode to merge duplicates.
     */
    private final Set<ItemLock> exclusiveLocks = new HashSet<>();
    private final Set<ItemLock> sharedLocks = new HashSet<>();

    /**
     * This returns the internal set, not a copy, so callers see later additions and their own
     * changes reach this lock.
     */
    public Collection<ItemLock> getExclusiveLocks() {
        return exclusiveLocks;
    }

    public Collection<ItemLock> getSharedLocks() {
        return sharedLocks;
    }

    public WorkspaceItemLock lockFolders() {
        exclusiveLocks.add(new ItemLock(ItemClass.FOLDERS));
        return this;
    }

    public WorkspaceItemLock lockDocument(AnnotatedPluginDocument document, boolean isExclusive) {
        return lockUrn(document.getURN(), isExclusive);
    }

    public WorkspaceItemLock lockDocuments(Collection<AnnotatedPluginDocument> documents, boolean areExclusive) {
        return lockUrns(documents.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList()), areExclusive);
    }

    public WorkspaceItemLock lockUrn(URN urn, boolean exclusive) {
        return lockUrns(List.of(urn), exclusive);
    }

    /**
     * An exclusive request also adds a shared lock on the whole DOCUMENTS class; a shared request
     * adds only the per-URN entries. For example, lockUrns([a, b], true) gives exclusive {DOCUMENT
     * a, DOCUMENT b} and shared {DOCUMENTS}. An empty collection with exclusive still adds the
     * shared DOCUMENTS lock.
     */
    public WorkspaceItemLock lockUrns(Collection<URN> urn, boolean exclusive) {
        if(exclusive) {
            urn.forEach(u -> exclusiveLocks.add(new ItemLock(ItemClass.DOCUMENT, u.toString())));
            sharedLocks.add(new ItemLock(ItemClass.DOCUMENTS));
        } else {
            urn.forEach(u -> sharedLocks.add(new ItemLock(ItemClass.DOCUMENT, u.toString())));
        }
        return this;
    }

    /**
     * Adds one lock on the whole DOCUMENTS class, placed in the set chosen by the flag.
     */
    public WorkspaceItemLock lockAllDocuments(boolean exclusive) {
        ItemLock lock = new ItemLock(ItemClass.DOCUMENTS);
        if(exclusive) {
            exclusiveLocks.add(lock);
        } else {
            sharedLocks.add(lock);
        }
        return this;
    }

    /**
     * Like folders, workflows and users, note types can only be locked exclusively.
     */
    public WorkspaceItemLock lockNoteTypes() {
        exclusiveLocks.add(new ItemLock(ItemClass.NOTE_TYPES));
        return this;
    }

    public WorkspaceItemLock lockWorkflows() {
        exclusiveLocks.add(new ItemLock(ItemClass.WORKFLOWS));
        return this;
    }

    public WorkspaceItemLock lockUsers() {
        exclusiveLocks.add(new ItemLock(ItemClass.USERS));
        return this;
    }

    public enum ItemClass {
        DOCUMENT,
        DOCUMENTS,
        FOLDERS,
        NOTE_TYPES,
        WORKFLOWS,
        USERS
    }

    /**
     * Class-wide locks are built with the one-argument constructor and compare equal for the same
     * class; document locks use the URN's string form as the key.
     */
    public static class ItemLock {
        public final ItemClass itemClass;
        public final String key;

        public ItemLock(ItemClass clazz) {
            this.itemClass = clazz;
            this.key = "";
        }

        public ItemLock(ItemClass clazz, String key) {
            this.itemClass = clazz;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The check uses exact classes rather than instanceof, so an instance of a subclass
            // never equals an ItemLock.
            if (o == null || getClass() != o.getClass()) return false;
            ItemLock itemLock = (ItemLock) o;
            return itemClass == itemLock.itemClass &&
                    Objects.equals(key, itemLock.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(itemClass, key);
        }

        @Override
        public String toString() {
            return itemClass + " " + key;
        }
    }
}
