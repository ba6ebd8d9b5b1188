/*
 * Stand-in for org.virion.jam.framework.SingleDocApplication: hands on to Debian's
 * jam.framework.SingleDocApplication (jam.jar), an application with one document frame.
 */
package org.virion.jam.framework;

import javax.swing.Icon;

public class SingleDocApplication extends jam.framework.SingleDocApplication {

    public SingleDocApplication(jam.framework.MenuBarFactory menuBarFactory, String nameString, String titleString, Icon icon,
                                String websiteURLString, String helpURLString) {
        super(menuBarFactory, nameString, titleString, icon, websiteURLString, helpURLString);
    }
}
