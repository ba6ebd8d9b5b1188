/*
 * Keeps the Jmol display settings, stores them in the user preferences node for this class's
 * package, and mirrors them onto one viewer. Loading reads every key with its default and applies
 * the result. Each setter changes one field, then writes all fields back and rebuilds the whole
 * display script, so the viewer matches the full current state rather than just the changed
 * option.
 */
package com.nordedex.plugins.jmol;

import java.util.prefs.Preferences;

import org.jmol.api.JmolViewer;

/**
 * Preferences for Jmol viewing.
 */
public class JmolPreferences {
    //Preferences

    public boolean showHydrogens;
    public boolean spin;
    public boolean atomSymbols;
    public boolean showAtoms;
    public boolean showBonds;
    public boolean showRibbons;
    public int atomPercentage;
    private double bondSize;
    public Preferences preferenceNode;
    private JmolViewer viewer;

    public JmolPreferences(JmolViewer viewer) {
        // userNodeForPackage keys the node by the class's package, so every instance shares the
        // same stored values.
        preferenceNode =  Preferences.userNodeForPackage(getClass());
        this.viewer = viewer;
        loadPreferences();                
    }


       public void loadPreferences() {
        // The hydrogen flag is stored under the key showHydrogen, the same key savePreferences
        // uses. Defaults apply when a key is absent, for example atoms shown at 30 percent.
        showHydrogens = preferenceNode.getBoolean("showHydrogen", true);
        showAtoms = preferenceNode.getBoolean("showAtoms", true);
        showBonds = preferenceNode.getBoolean("showBonds", true);
        showRibbons = preferenceNode.getBoolean("showRibbons", false);
        spin = preferenceNode.getBoolean("spin", true);
        atomSymbols = preferenceNode.getBoolean("atomSymbols", false);
        atomPercentage = preferenceNode.getInt("atomPercentage", 30);
        bondSize = preferenceNode.getDouble("bondSize", 1.0);
        updateViewer();
    }

    public void savePreferences() {
        preferenceNode.putBoolean("showHydrogen", showHydrogens);
        preferenceNode.putBoolean("showAtoms", showAtoms);
        preferenceNode.putBoolean("showBonds", showBonds);
        preferenceNode.putBoolean("showRibbons", showRibbons);
        preferenceNode.putBoolean("spin", spin);
        preferenceNode.putInt("atomPercentage", atomPercentage);
        preferenceNode.putDouble("bondSize", bondSize);
        preferenceNode.putBoolean("atomSymbols", atomSymbols);
        updateViewer();
    }

    private void updateViewer() {

        // Hydrogen visibility goes through the viewer API, and everything else is sent as one Jmol
        // script.
        viewer.setShowHydrogens(showHydrogens);

        StringBuilder scriptBuilder = new StringBuilder();
        scriptBuilder.append("label ").append(atomSymbols ? "%e" : "OFF").append("\n");
        scriptBuilder.append("spin ").append(spin ? "ON" : "OFF").append("\n");
        scriptBuilder.append("ribbon ").append(showRibbons ? "ON" : "OFF").append("\n");
        // Jmol reads a negative spacefill value as a percentage of the van der Waals radius, so 30
        // gives "spacefill -30".
        scriptBuilder.append("spacefill ").append(showAtoms ? "-" + atomPercentage : "OFF").append("\n");        
        scriptBuilder.append("wireframe ").append(showBonds ? "ON" : "OFF").append("\n");

        viewer.evalStringQuiet(scriptBuilder.toString());

    }

    public void setShowHydrogens(boolean showHydrogens) {
        this.showHydrogens = showHydrogens;
        savePreferences();
    }

    public void setSpin(boolean spin) {
        this.spin = spin;
        savePreferences();
    }

    public void setAtomSymbols(boolean atomSymbols) {
        this.atomSymbols = atomSymbols;
        savePreferences();
    }

    public void setShowAtoms(boolean showAtoms) {
        this.showAtoms = showAtoms;
        savePreferences();
    }

    public void setShowBonds(boolean showBonds) {
        this.showBonds = showBonds;
        savePreferences();
    }

    public void setShowRibbons(boolean showRibbons) {
        this.showRibbons = showRibbons;
        savePreferences();
    }

    /**
     * No range check happens here; the controls' spinner keeps the value within 1 to 100.
     */
    public void setAtomPercentage(int atomPercentage) {
        this.atomPercentage = atomPercentage;
        savePreferences();
    }
}
