/*
 * Keeps the viewer's display settings as public fields backed by a java.util.prefs user node. The
 * constructor loads them, and save writes the same fifteen keys that load reads, so a save
 * followed by a load restores every field.
 */
package com.nordedex.plugins.sequenceviewer;

import java.util.prefs.Preferences;

public class SequenceCanvasPreferences {
    /**
     * Field initializers run before this body, so prefs is already set when load reads it.
     */
    public SequenceCanvasPreferences() {
        load();
    }

    /**
     * The node is chosen by the package of the runtime class.
     */
    public Preferences prefs = Preferences.userNodeForPackage(getClass());
    public boolean showResiduePositionLabels;
    public boolean showSpaces;
    public boolean defaultAllAnnotationsVisible = false;
    /**
     * Residues per block between spaces; setZoom also uses it as the unit that wrapWithSpaces
     * rounds line length down to.
     */
    public int showSpacesEvery;
    public boolean wrapping;
    public boolean automaticZoom;
    public boolean wrapWithSpaces;
    public boolean showAnnotations;
    public boolean compressAnnotations;
    public boolean showColors;
    public boolean showNames;
    public double defaultZoomWithAnnotations;
    public double defaultZoomWithoutAnnotations;
    public boolean showGraphs;
    public int graphWindowSize;

    /**
     * Each getter falls back to its default when the key is absent: for example spaces every 10
     * residues, wrapping, labels, annotations and graphs on, compressed annotations off, and
     * default zooms of 0 with annotations and 0.5 without.
     */
    public final void load() {
        wrapWithSpaces = prefs.getBoolean("wrapWithSpaces", true);
        automaticZoom = prefs.getBoolean("automaticZoom", true);
        showResiduePositionLabels = prefs.getBoolean("showResiduePositionLabels", true);
        showSpacesEvery = prefs.getInt("showSpacesEvery", 10);
        graphWindowSize = prefs.getInt("graphWindowSize", 1);
        showSpaces = prefs.getBoolean("showSpaces", true);
        wrapping = prefs.getBoolean("wrapping", true);
        showAnnotations = prefs.getBoolean("showAnnotations", true);
        compressAnnotations = prefs.getBoolean("compressAnnotations", false);
        defaultAllAnnotationsVisible = prefs.getBoolean("defaultAllAnnotationsVisible", false);
        defaultZoomWithAnnotations = prefs.getDouble("defaultZoomWithAnnotations", 0);
        defaultZoomWithoutAnnotations = prefs.getDouble("defaultZoomWithoutAnnotations", 0.5);
        showColors = prefs.getBoolean("showColors", true);
        showNames = prefs.getBoolean("showNames", true);
        showGraphs = prefs.getBoolean("showGraphs", true);
    }

    /**
     * The put calls update the node; the Preferences implementation writes them to its backing
     * store.
     */
    public final void save() {
        prefs.putDouble("defaultZoomWithAnnotations", defaultZoomWithAnnotations);
        prefs.putDouble("defaultZoomWithoutAnnotations", defaultZoomWithoutAnnotations);
        prefs.putBoolean("showColors", showColors);
        prefs.putBoolean("wrapping", wrapping);
        prefs.putBoolean("defaultAllAnnotationsVisible", defaultAllAnnotationsVisible);
        prefs.putBoolean("compressAnnotations", compressAnnotations);
        prefs.putBoolean("showSpaces", showSpaces);
        prefs.putInt("showSpacesEvery", showSpacesEvery);
        prefs.putBoolean("showResiduePositionLabels", showResiduePositionLabels);
        prefs.putBoolean("automaticZoom", automaticZoom);
        prefs.putBoolean("wrapWithSpaces", wrapWithSpaces);
        prefs.putBoolean("showNames", showNames);
        prefs.putBoolean("showAnnotations", showAnnotations);
        prefs.putBoolean("showGraphs", showGraphs);
        prefs.putInt("graphWindowSize", graphWindowSize);
    }
}
