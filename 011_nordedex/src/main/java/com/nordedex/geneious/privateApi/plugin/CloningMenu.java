/*
 * Holds shared static settings for a cloning action: an icon set and a GeneiousActionOptions
 * configured through chained setters for the popup menu, main toolbar, Tools menu, licensing and
 * four submenu dividers.
 */
package com.nordedex.geneious.privateApi.plugin;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class CloningMenu {


    /**
     * Declared above cloningActionOptions because static fields initialize in textual order; if
     * the two were swapped, the options would receive a null icon.
     */
    public static final Icons CLONING_ICON = StandardIcons.cloning.getIcons();

    public static final GeneiousActionOptions cloningActionOptions = new GeneiousActionOptions("Cloning",
            "Analyze restriction sites and perform virtual cloning",
            CLONING_ICON).
            setInPopupMenu(true, 0.26).
            setInMainToolbar(true, 0.26).
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16).
            setLicensedOnly(true).
            setToolbarName("Cloning").
            addSubmenuDivider(0.35).
            addSubmenuDivider(0.65).
            addSubmenuDivider(0.85).
            addSubmenuDivider(0.95);


}
