package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tree viewer extension factories that plugins have added, in the order they were added.
 */
public class TreeViewerExtensionFactoryManager {
    private static final List<TreeViewerExtension.Factory> factories = new CopyOnWriteArrayList<TreeViewerExtension.Factory>();

    public static void addFactory(TreeViewerExtension.Factory factory) {
        factories.add(factory);
    }

    public static void removeFactory(TreeViewerExtension.Factory factory) {
        factories.remove(factory);
    }

    /**
     * The live list; iterating it sees a snapshot, even while plugins are added or removed.
     */
    public static List<TreeViewerExtension.Factory> getFactories() {
        return factories;
    }
}
