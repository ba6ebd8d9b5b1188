/*
 * Stand-in for org.virion.jam.framework.Exportable: Debian's jam.framework.Exportable (jam.jar)
 * under the old jam name.
 */
package org.virion.jam.framework;

public interface Exportable extends jam.framework.Exportable {
}
