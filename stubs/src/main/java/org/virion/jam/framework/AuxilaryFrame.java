/*
 * Stand-in for org.virion.jam.framework.AuxilaryFrame: a secondary window of a document frame, on
 * Debian's jam.framework (jam.jar). It is an AbstractFrame of this package (see AbstractFrame),
 * so it does here what jam's AuxilaryFrame does: it holds no file of its own, closes without
 * asking, and its Save actions are those of its document frame.
 */
package org.virion.jam.framework;

import java.io.File;

import javax.swing.Action;

public abstract class AuxilaryFrame extends AbstractFrame {

    private final jam.framework.DocumentFrame documentFrame;

    public AuxilaryFrame(jam.framework.DocumentFrame documentFrame) {
        super();
        this.documentFrame = documentFrame;
    }

    protected void initializeComponents() {
    }

    protected boolean readFromFile(File file) {
        return false;
    }

    protected boolean writeToFile(File file) {
        return false;
    }

    public boolean requestClose() {
        return true;
    }

    public Action getSaveAction() {
        return documentFrame.getSaveAction();
    }

    public Action getSaveAsAction() {
        return documentFrame.getSaveAsAction();
    }
}
