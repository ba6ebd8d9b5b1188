/*
 * Stand-in for org.virion.jam.util.IconUtils: hands on to Debian's jam.util.IconUtils (jam.jar),
 * whose static getIcon / getImage do the work.
 */
package org.virion.jam.util;

public class IconUtils extends jam.util.IconUtils {
}
