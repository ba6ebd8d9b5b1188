/*
 * Keeps a process-wide registry of sequence annotation generators, held both in registration order
 * and by unique ID, which the two collections must keep in step. Register and unregister update
 * both collections before notifying ActionsManager.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.application.ActionsManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnnotationGeneratorRegistry {
    private static final List<SequenceAnnotationGenerator> generators = new CopyOnWriteArrayList<SequenceAnnotationGenerator>();
    private static final Map<String, SequenceAnnotationGenerator> generatorsById = new ConcurrentHashMap<String, SequenceAnnotationGenerator>();

    public static void register(SequenceAnnotationGenerator generator) {
        String uniqueId = generator.getUniqueId();
        // The first generator with a given ID wins, and a later one with the same ID is only
        // reported in a dialog: it is not stored and no listener fires.
        if (generatorsById.containsKey(uniqueId)) {
            Dialogs.showMessageDialog("There are multiple SequenceAnnotationGenerator's with ID =" + uniqueId);
            return;
        }

        generators.add(generator);
        generatorsById.put(uniqueId, generator);

        // Listeners run only after the generator is stored, so lookups by ID
        // already find it.
        ActionsManager.generatorAdded(generator);
    }

    /**
     * Unregister the generator
     *
     * @param generator the generator to unregister.
     */
    public static void unregister(SequenceAnnotationGenerator generator) {
        // This compares object identity, so a different generator that shares a registered ID
        // cannot remove the stored one.
        if (generator != generatorsById.get(generator.getUniqueId())) {
            return;
        }

        generatorsById.remove(generator.getUniqueId());

        generators.remove(generator);
        ActionsManager.generatorRemoved(generator);
    }

    public static List<SequenceAnnotationGenerator> getGenerators() {
        // The live list is returned, and because it is copy-on-write, iterating it sees a snapshot
        // that is unaffected by concurrent changes.
        return generators;
    }

    public static SequenceAnnotationGenerator getGenerator(String id) {
        return generatorsById.get(id);
    }
}
