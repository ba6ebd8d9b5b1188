/*
 * Stand-in for org.virion.jam.util.SimpleListener, outside code that no registry serves.
 * Debian's jam.jar has no such type; it is jebl's SimpleListener under the old jam name, so a
 * listener the program writes can also be handed to jebl (ProgressListener.addFeedbackAction).
 */
package org.virion.jam.util;

/**
 * Told when the object it listens to has changed.
 */
public interface SimpleListener extends jebl.util.SimpleListener {

    void objectChanged();
}
