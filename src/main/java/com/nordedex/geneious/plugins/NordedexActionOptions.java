package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.KeyStroke;

/**
 * Action options of the program's own actions, which always give their position in the main menu.
 */
public class NordedexActionOptions extends GeneiousActionOptions {

    /**
     * @param mainMenuPosition where in the menu, e.g. 0.41
     */
    public NordedexActionOptions(String name, String description, Icons icons, Category category, MainMenu menu,
                                 boolean isInPopupMenu, boolean isInMainToolbar, KeyStroke shortcut, boolean isProOnly,
                                 double mainMenuPosition) {
        super(name, description, icons, category, menu, isInPopupMenu, isInMainToolbar, shortcut, isProOnly);
        setMainMenuLocation(menu == null ? MainMenu.NotPresent : menu, mainMenuPosition);
    }

    /**
     * @param menu the main menu, or null for none
     */
    public NordedexActionOptions(String name, String description, MainMenu menu, double mainMenuPosition) {
        super(name, description);
        setMainMenuLocation(menu == null ? MainMenu.NotPresent : menu, mainMenuPosition);
    }

    /**
     * A copy of the options, at the given position in their main menu.
     */
    public NordedexActionOptions(GeneiousActionOptions options, double mainMenuPosition) {
        super(options);
        setMainMenuLocation(options.getMainMenuLocation(), mainMenuPosition);
    }
}
