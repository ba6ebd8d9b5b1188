/*
 * Stand-in for org.virion.jam.framework.AbstractFrame: hands on to Debian's jam.framework
 * (jam.jar). The program's main frame must be both an AbstractFrame (GuiUtilities.setMainFrame)
 * and a jam DocumentFrame (SingleDocApplication.setDocumentFrame, Application.doOpenFile), so
 * this type sits below jam's DocumentFrame, and DocumentFrame and AuxilaryFrame here extend it.
 */
package org.virion.jam.framework;

/**
 * The frame of the application framework: menus, dirty flag, cut/copy/paste, print and export
 * actions, all from jam's AbstractFrame.
 */
public abstract class AbstractFrame extends jam.framework.DocumentFrame implements Exportable {

    public AbstractFrame() {
        super();
    }
}
