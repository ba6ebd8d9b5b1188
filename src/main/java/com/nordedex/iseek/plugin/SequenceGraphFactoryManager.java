package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sequence graph factories that plugins have added, in the order they were added.
 */
public class SequenceGraphFactoryManager {
    private static final List<SequenceGraphFactory> factories = new CopyOnWriteArrayList<SequenceGraphFactory>();

    public static void addFactory(SequenceGraphFactory factory) {
        factories.add(factory);
    }

    public static void removeFactory(SequenceGraphFactory factory) {
        factories.remove(factory);
    }

    /**
     * The live list; iterating it sees a snapshot, even while plugins are added or removed.
     */
    public static List<SequenceGraphFactory> getFactories() {
        return factories;
    }
}
