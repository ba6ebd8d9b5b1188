/*
 * Empty JPanel subclass that adds no fields or behaviour.
 */
package com.nordedex.iseek.databasepanel;

import javax.swing.JPanel;

public class BrowsePanel extends JPanel{
}
