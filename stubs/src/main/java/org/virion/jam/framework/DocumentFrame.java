/*
 * Stand-in for org.virion.jam.framework.DocumentFrame: hands on to Debian's
 * jam.framework.DocumentFrame (jam.jar), which reads, writes and saves the frame's file.
 */
package org.virion.jam.framework;

/**
 * A frame that holds one document file; subclasses read and write it.
 */
public abstract class DocumentFrame extends AbstractFrame {

    public DocumentFrame() {
        super();
    }
}
