/*
 * Stand-in for org.virion.jam.html.SimpleLinkListener: hands on to Debian's
 * jam.html.SimpleLinkListener (jam.jar), which opens a clicked link in the browser.
 */
package org.virion.jam.html;

public class SimpleLinkListener extends jam.html.SimpleLinkListener {
}
