/*
 * Saves and restores Java user preferences as XML files. Export writes the user-level com/nordedex
 * subtree to a path and only logs failures. Import reads a file and reports success or failure to
 * the user in a modal dialog, so it is meant to run where Swing dialogs can be shown.
 */
package com.nordedex.core.preferences;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class PreferencesManager {
	
	/**
	 * Writes every preference under the user-level com/nordedex node, including all sub-nodes,
	 * to the given path as XML. Failures are logged, never thrown.
	 */
	public static void exportPreferences(String path)
	{
		Preferences p = Preferences.userRoot().node("com/nordedex");
		try {
			p.exportSubtree(new FileOutputStream(path));
		} catch (IOException e1) {
			Logs.logWarning("Error exporting preferences: " + e1.getMessage());
			e1.printStackTrace();
		} catch (BackingStoreException e1) {
			Logs.logWarning("Error exporting preferences: " + e1.getMessage());
			e1.printStackTrace();
		}
	}
	
	/**
	 * Loads preferences from the given XML file, putting values in the nodes the file itself
	 * names, and shows the outcome in a dialog rather than throwing.
	 */
	public static void importPreferences(File f)
	{
		String message = "";
		// A null parent makes each dialog use the default frame and centre on screen.
		Component parent = null;
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(f));
			// This static import is not tied to the com/nordedex node, so a file exported
			// elsewhere is accepted too.
			Preferences.importPreferences(in);
			message = "Preferences successfully imported.";
			JOptionPane.showMessageDialog(parent, message, "Import Complete", JOptionPane.INFORMATION_MESSAGE);
		} catch (FileNotFoundException e1) {
			message = "Specified file cannot be found";
			JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
		} catch (InvalidPreferencesFormatException e) {
			message = "Specified file is not a valid preferences file.";
			JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			message = "Specified file is not a valid preferences file.";
			JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
		}		
	}
}
