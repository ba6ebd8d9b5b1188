package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

class GarbageCollectionNotifier {

    /**
     * Adds a runnable that will be run after a particular object has been garbage collected.
     * The most likely use of this is to remove entries from a cache.
     *
     * @param object the object to watch
     * @param runnable the runnable to run once the object has been collected
     */
    public static void add(Object object, Runnable runnable) {
        // The set keeps the weak reference object itself strongly reachable, so it stays alive
        // until the collector enqueues it.
        garbageCollectionWeakReferences.add(new GarbageCollectionWeakReference(object, referenceQueue, runnable));
    }

    private static class GarbageCollectionWeakReference extends WeakReference<Object> {

        private Runnable runnable;

        private GarbageCollectionWeakReference(Object referent, ReferenceQueue<? super Object> q, Runnable runnable) {
            super(referent, q);
            this.runnable = runnable;
        }
    }

    private static ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();

    //it just stops WeakReferences from getting their memory reclaimed before they can be enqueued.
    private static Set<GarbageCollectionWeakReference> garbageCollectionWeakReferences = new HashSet<GarbageCollectionWeakReference>();

    static {
        // Started once, when the class is first initialised. Every runnable runs on this one
        // thread in queue order, so a slow runnable delays the others, and a throwing one ends the
        // loop for good.
        new Thread("GarbageCollectionNotifier") {
            @Override
            public void run() {
                while(true) {
                    GarbageCollectionWeakReference reference;
                    try {
                        reference = (GarbageCollectionWeakReference) referenceQueue.remove();
                    } catch (InterruptedException e) {
                        // Interruption stops the thread for good. Objects registered afterwards
                        // are never reported.
                        return;
                    }
                    // Removed before the runnable runs, so the entry is released even if the
                    // runnable throws.
                    garbageCollectionWeakReferences.remove(reference); //stop the memory footprint from accumulating
                    reference.runnable.run();
                }
            }
        }.start();
    }

    private GarbageCollectionNotifier() {}
}
