/*
 * Stand-in for org.virion.jam.framework.JeblFrame, outside code that no registry serves (Debian's
 * jam.jar has no such class): a plain top-level frame with a title.
 */
package org.virion.jam.framework;

import javax.swing.JFrame;

public class JeblFrame extends JFrame {

    public JeblFrame(String title) {
        super(title);
    }
}
