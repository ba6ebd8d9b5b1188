/*
 * Stand-in for org.virion.jam.util.PrintUtilities: hands on to Debian's jam.util.PrintUtilities
 * (jam.jar), a Printable for a component.
 */
package org.virion.jam.util;

import java.awt.Component;

public class PrintUtilities extends jam.util.PrintUtilities {

    public PrintUtilities(Component componentToBePrinted, boolean scaled) {
        super(componentToBePrinted, scaled);
    }
}
