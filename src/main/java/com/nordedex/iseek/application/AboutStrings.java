package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;

/**
 * The text of the about dialog.
 */
class AboutStrings {

    /**
     * HTML naming the program, its version and build date, with links to the website and support.
     */
    static String getAboutString() {
        return "<html><b>" + Program.fullName() + "</b><br>" +
                "Version " + Program.version() + " (built " + Program.buildDate() + ")<br><br>" +
                Program.URLs.asLink(Program.URLs.website()) + "<br>" +
                "Support: <a href=\"mailto:" + Program.supportEmail() + "\">" + Program.supportEmail() + "</a></html>";
    }
}
