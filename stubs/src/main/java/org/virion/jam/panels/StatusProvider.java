/*
 * Stand-in for org.virion.jam.panels.StatusProvider: Debian's jam.panels.StatusProvider (jam.jar)
 * under the old jam name; its Helper hands on to jam's StatusProvider.Helper, which keeps the
 * status, the listeners and the override providers.
 */
package org.virion.jam.panels;

public interface StatusProvider extends jam.panels.StatusProvider {

    class Helper extends jam.panels.StatusProvider.Helper implements StatusProvider {
    }
}
