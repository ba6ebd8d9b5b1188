/*
 * Action that opens one fixed URL in the browser when it is run, using the URL's text as its
 * description. NordedexAction calls actionDone only when the action is not semi-disabled.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.event.ActionEvent;
import java.net.URL;

/**
 * Opens a web page in the browser.
 */
public class OpenUrlAction extends NordedexAction {

    private final URL url;

    public OpenUrlAction(String name, URL url) {
        super(new GeneiousActionOptions(name, url.toString()));
        this.url = url;
    }

    public void actionDone(ActionEvent e) {
        SystemUtilities.openUrl(url);
    }
}
