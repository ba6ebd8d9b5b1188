/*
 * Maps each constant to a small and a large image file name, either of which may be null, and
 * builds an Icons pair from them on first request. Some names take a platform suffix from
 * getSuffix, which asks SystemUtilities.isMac while the constants are being created. getIcons
 * loads through IconUtilities.getIcon and caches the result in the constant, so each constant
 * loads its files at most once.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.ImageIcon;

public enum StandardIcons {
    plus("plusOrange16.png", null),
    minus("minusOrange16.png", null),
    plusRollover("plusOrange16_roll.png", null),
    minusRollover("minusOrange16_roll.png", null),
    delete("delete16.png", "delete32.png"),
    addNote("note16.png", "note24.png"),
    edit("edit16.png", "edit24.png"),
    alignment("alignment16.png", "alignment24.png"),
    tree("tree16.png", "tree24.png"),
    help("help16.png", "help24.png"),
    rightArrow("forward16.png", "forward24.png"),
    leftArrow("back16.png", "back24.png"),
    upArrow("up16.png", "up24.png"),
    downArrow("down16.png", "down24.png"),
    sortAscending("sortAscending.png", null),
    sortDescending("sortDescending.png", null),
    plugin("pluginOrange.png", null),
    sort("sort16.png", "sort24.png"),
    tools("tools16.png", null),
    search("search16.png", "search24.png"),
    document("document.png", null),
    publication("publication16.png", "publication32.png"),
    agent(null, "agent24.png"),
    /**
     * The name is built while the enum constants are created. Example: on a Mac this yields
     * "folder16_mac.png" and "folder32_mac.png"; on any other system it yields "folder16_win.png"
     * and "folder32_win.png".
     */
    folder("folder16"+getSuffix(), "folder32"+getSuffix()),
    shareOverlay("share16"+getSuffix(), null),
    smartOverlay("smart16.png", null),
    smallCloseRollover("closeOrange16_roll.png", null),
    smallClose("closeOrange16.png", null),
    platformClose("close16"+getSuffix(), null),
    platformCloseRollover("close16_roll"+getSuffix(), null),
    database("database16.png", "database32.png"),
    play("play.png", "play32.png"),
    save("save16.png", null),
    structure("3dStructure16.png", "3dstructure32.png"),
    nucleotide(null, "nucleotide32.png"),
    protein(null, "protein32.png"),
    popupOverlay("popup16.png", "popup24.png");


    /**
     * Linux, Solaris and any other system that is not a Mac all get the "_win.png" suffix.
     */
    private static String getSuffix(){
        return SystemUtilities.isMac() ? "_mac.png" : "_win.png";
    }

    private final String smallImageFile;
    private final String largeImageFile;
    /**
     * Stays null until the first getIcons call. It is not final because it is filled lazily, and
     * the synchronized getter guards it.
     */
    private Icons icons;

    StandardIcons(String smallImageFile, String largeImageFile) {
        this.smallImageFile = smallImageFile;
        this.largeImageFile = largeImageFile;
    }

    /**
     * A null file name skips loading, and that slot is passed to Icons as null. Because the method
     * is synchronized, concurrent first callers cannot load the files twice, and every caller gets
     * the same Icons instance.
     */
    public synchronized Icons getIcons() {
        if(icons == null) {
            ImageIcon small = null;
            ImageIcon large = null;
            if(smallImageFile != null) {
                small = IconUtilities.getIcon(smallImageFile);
            }
            if(largeImageFile != null) {
                large = IconUtilities.getIcon(largeImageFile);
            }
            icons = new Icons(small, large);
        }
        return icons;
    }
}
