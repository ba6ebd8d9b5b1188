/*
 * Stand-in for org.virion.jam.framework.Application: hands on to Debian's
 * jam.framework.Application (jam.jar); callers reach the running application through the static
 * getApplication().
 */
package org.virion.jam.framework;

import javax.swing.Icon;

public abstract class Application extends jam.framework.Application {

    protected Application(jam.framework.MenuBarFactory menuBarFactory, String nameString, String titleString, Icon icon,
                          String websiteURLString, String helpURLString) {
        super(menuBarFactory, nameString, titleString, icon, websiteURLString, helpURLString);
    }
}
