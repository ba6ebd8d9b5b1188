/*
 * Stand-in for org.virion.jam.disclosure.DisclosureListener: Debian's
 * jam.disclosure.DisclosureListener (jam.jar) under the old jam name.
 */
package org.virion.jam.disclosure;

public interface DisclosureListener extends jam.disclosure.DisclosureListener {
}
