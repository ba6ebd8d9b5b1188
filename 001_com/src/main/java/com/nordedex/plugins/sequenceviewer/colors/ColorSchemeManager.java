/*
 * Owns the list of color schemes for one sequence viewer, picks the starting scheme from a stored
 * preference, and answers the per-residue color queries made while drawing. setScheme is the
 * central step. It can save the choice, moves the options listener onto the new scheme, notes
 * whether the scheme is an alignment or sequence-dependent scheme, fills three 127-entry lookup
 * tables and their maps, then calls recalculate. For alignment schemes, recalculate snapshots the
 * sequences and prepares them on one background thread; while progressListener is non-null every
 * color getter returns null. The result comes back through SwingUtilities.invokeLater, where only
 * the latest job clears the state, fires change listeners and repaints.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.FeatureFlags;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.BasicProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public final class ColorSchemeManager {
    final SequenceViewerModel sequenceViewer;
    private boolean proteinMode;
    private String schemeName;

    private Preferences preferences = Preferences.userNodeForPackage(this.getClass());
    private String preferenceKey;
    private ColorScheme currentScheme;
    private Options currentOptions;
    private String currentDescription;
    private Runnable currentRefresh;

    private final ColorScheme fallbackScheme;

    private final ColorScheme initialScheme;


    /**
     * The scheme list is built in display order; which scheme becomes the default depends on
     * protein or nucleotide mode, alignment mode and the caller's schemes.
     */
    public ColorSchemeManager(SequenceViewerModel sequenceViewer, boolean proteinMode, List<ColorScheme> alignmentSchemes, boolean alignmentMode, boolean hasSequenceGraph, boolean hideExtraSchemes) {
        this.sequenceViewer = sequenceViewer;
        this.proteinMode = proteinMode;


        ColorScheme theDefaultScheme;
        // This local shadows the field of the same name; the "Default" scheme always heads the
        // list, followed by the caller's alignment schemes.
        DefaultColorScheme initialScheme = new DefaultColorScheme(Color.BLACK, "Default");
        schemes.add(initialScheme);
        for (ColorScheme alignmentScheme : alignmentSchemes) {
            schemes.add(alignmentScheme);
        }

        if (proteinMode) {
            BackgroundColorScheme proteinAlignmentScheme = new BackgroundColorScheme();
            NucleotideColorScheme nucleotideColorScheme = new NucleotideColorScheme();
            // In protein mode the nucleotide scheme doubles as the fallback used for
            // sequence-dependent schemes' maps; the default is the protein alignment scheme in
            // alignment mode, else the nucleotide scheme.
            fallbackScheme = nucleotideColorScheme;
            theDefaultScheme = alignmentMode ? proteinAlignmentScheme : nucleotideColorScheme;

            schemes.add(nucleotideColorScheme);

            schemes.add(new ResidueColorScheme());
            schemes.add(proteinAlignmentScheme);
            schemes.add(new HydrophobicityColorScheme(false));
            schemes.add(new ColorSchemePrototypeValue());
            schemes.add(new RasMolColorScheme());
            schemes.add(new CodonColorScheme());
            schemes.add(new MacCladeColorScheme());
            this.initialScheme = theDefaultScheme;
        } else {
            PlainColorScheme plainAlignmentScheme = new PlainColorScheme();
            // In nucleotide mode the fallback wraps the black "Default" scheme.
            fallbackScheme = new FallbackColorScheme(initialScheme);
            theDefaultScheme = alignmentMode ? plainAlignmentScheme : fallbackScheme;
            this.initialScheme = theDefaultScheme;
            schemes.add(fallbackScheme);
            schemes.add(new FallbackColorScheme(new PlainColorScheme()));
            schemes.add(plainAlignmentScheme);

            schemes.add(new ScoreColorScheme());
            schemes.add(new BasePairColorScheme());
            schemes.add(new ClustalColorScheme());
            schemes.add(new CoverageColorScheme());
            schemes.add(new GapColorScheme());
            schemes.add(new TextColorScheme());

            schemes.add(new TranslationColorScheme(sequenceViewer, theDefaultScheme));
        }

        if (alignmentMode && !hideExtraSchemes) {

            // The consensus scheme is offered only in alignment mode when extra schemes are not
            // hidden, and it replaces the default only for proteins and only when enabled.
            ConsensusColorScheme consensusColorScheme = new ConsensusColorScheme(!proteinMode, hasSequenceGraph);
            schemes.add(consensusColorScheme);
            if (consensusColorScheme.isEnabled() && proteinMode) {
                theDefaultScheme = consensusColorScheme;
            }
        }

        // Gets the local "Default" scheme and a copy of the list built so far, so its own list
        // leaves it out.
        AnnotationColorScheme annotationColorScheme = new AnnotationColorScheme(sequenceViewer, initialScheme, new ArrayList<ColorScheme>(schemes));
        schemes.add(annotationColorScheme);

        assert theDefaultScheme.isEnabled();

        // An enabled first caller scheme outranks every built-in default.
        if (alignmentSchemes.size() > 0 && alignmentSchemes.get(0).isEnabled()) {
            theDefaultScheme = alignmentSchemes.get(0);
        }

        assert theDefaultScheme.isEnabled();

        // The preference key keeps separate choices per setup: a protein alignment without a
        // sequence graph, one caller scheme named X, not Pro, gives
        // "colorScheme_protein_alignment_X".
        String key = "colorScheme";
        if (proteinMode) {
            key += "_protein";
        } else {
            key += "_nucleotide_";
        }
        if (alignmentMode) {
            if (sequenceViewer.hasSequenceGraph()) {
                key += "_contig";
            } else {
                key += "_alignment";
            }
        }

        for (ColorScheme alignmentScheme : alignmentSchemes) {
            key += "_" + alignmentScheme.getDisplayName();
        }
        if (FeatureFlags.isPro()) {
            key += "_Pro";
        }

        String initialName = preferences.get(key, "");
        ColorScheme initialScheme1 = theDefaultScheme;
        // The last scheme whose display name matches wins; with no match the computed default
        // stays.
        for (ColorScheme s : schemes) {
            if (s.getDisplayName().equals(initialName)) {
                initialScheme1 = s;
            }
        }
        preferenceKey = key;
        // A stored scheme that is now disabled is not restored; the default is used instead.
        if (!initialScheme1.isEnabled()) {
            initialScheme1 = theDefaultScheme;
        }
        // Not saved, so the start-up choice never overwrites the stored preference.
        setScheme(initialScheme1, false);
    }

    /**
     * Non-null while an alignment calculation is pending; its identity also marks which background
     * job is current.
     */
    BasicProgressListener progressListener = null;

    /**
     * One worker thread, so preparation jobs run one at a time in submission order.
     */
    private final ExecutorService calculationExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "ColorPropertiesCalculation");
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    });

    public void recalculate() {
        // Cancels any earlier job, so its result is dropped even if it is already running.
        if (progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }

        if (alignmentScheme != null) {
            progressListener = new BasicProgressListener();
            // Fired after the new listener is set, so observers see isCalculating return true.
            changeListeners.fire();
            final BasicProgressListener listener = progressListener;

            final AlignmentColorScheme scheme = alignmentScheme;

            final List<SequenceCharSequence> list = new ArrayList<SequenceCharSequence>(sequenceViewer.getAlignmentCount());

            final SequenceType type = sequenceViewer.getSequenceType();

            // Sequences are copied as immutable snapshots on the calling thread, so the background
            // job never reads sequences that edits are changing.
            for (int i = 0; i < sequenceViewer.getAlignmentCount(); i++) {
                list.add(SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(sequenceViewer.sequenceStore.getSequence(i))));
            }

            Runnable calculation = new Runnable() {
                public void run() {
                    // A job cancelled before it starts does no work; the newer job that cancelled
                    // it owns the state.
                    if (listener.isCanceled()) {
                        return;
                    }
                    //prepare colors an upper case stuff in background
                    for (int i = 0; i < list.size(); i++) {
                        list.set(i, (SequenceCharSequence) CharSequenceUtilities.asUpperCase(list.get(i)));
                    }
                    //noinspection unchecked
                    scheme.prepareSequences(sequenceViewer.hasSequenceGraph() || sequenceViewer.editState.isEditing(), list, type, listener);

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Both checks are needed: a cancelled job or one superseded by a newer
                            // recalculate must not clear progressListener or repaint.
                            if (!listener.isCanceled() && listener == progressListener) {
                                progressListener = null;
                                changeListeners.fire();
                                sequenceViewer.repaintAll();
                            }
                        }
                    });
                }
            };

            calculationExecutor.execute(calculation);
        }

        // Runs for every scheme; for alignment schemes the repaint happens while getters still
        // return null, and the posted task repaints again later.
        changeListeners.fire();
        sequenceViewer.repaintAll();
    }


    /**
     * Also shuts the executor down, after which execute rejects new jobs, so this belongs at
     * disposal: a later recalculate with an alignment scheme would throw.
     */
    public void cancelRecalculation() {
        if (progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }
        calculationExecutor.shutdown();
    }


    private List<ColorScheme> schemes = new ArrayList<ColorScheme>();

    /**
     * Returns a new array, so changing it does not alter the manager's list.
     */
    public ColorScheme[] getSchemes() {
        return schemes.toArray(new ColorScheme[0]);
    }

    public boolean isProtein() {
        return proteinMode;
    }

    /**
     * Indexed directly by character code; the getters index these with the residue, so residues
     * must be below 127.
     */
    private Color[] foregroundColors = new Color[127];
    private Color[] backgroundColors = new Color[127];
    private Color[] zoomedOutColors = new Color[127];

    public void setScheme(ColorScheme colorScheme, boolean save) {
        assert colorScheme.isEnabled();
        if (save) {
            preferences.put(preferenceKey, colorScheme.getDisplayName());
        }
        schemeName = colorScheme.getDisplayName();
        currentScheme = colorScheme;

        // The listener is detached from the old options first, so later changes there no longer
        // reapply a scheme that is no longer current.
        if (currentOptions != null) {
            currentOptions.removeChangeListener(optionsListener);
        }
        currentOptions = currentScheme.getOptions();
        currentDescription = currentScheme.getHelpText();

        if (currentOptions != null) {
            currentOptions.restorePreferences();
            // Attached only after restorePreferences, so anything that restore changes does not
            // call back into setScheme.
            currentOptions.addChangeListener(optionsListener);
        }
        currentRefresh = currentScheme.getConfigureAction();
        alignmentScheme = null;
        if (colorScheme instanceof AlignmentColorScheme) {
            alignmentScheme = (AlignmentColorScheme) colorScheme;
        }

        overrideScheme = null;
        // Sequence-dependent schemes become the override, and the getters then ask them per
        // sequence and position instead of using the tables.
        if (colorScheme.isSequenceDependent()) {
            overrideScheme = colorScheme;
        }

        // The tables are filled even for override schemes; the maps come from the fallback when
        // the scheme is not sequence independent.
        fillColorTable(foregroundColors, colorScheme, foregroundMap, WhatColor.Foreground);
        fillColorTable(backgroundColors, colorScheme, backgroundMap, WhatColor.Background);
        fillColorTable(zoomedOutColors, colorScheme, zoomedOutMap, WhatColor.ZoomedOut);

        recalculate();
    }

    public ColorScheme getCurrentScheme() {
        return currentScheme;
    }

    /**
     * Read-only views of the live maps, so they reflect every later refill.
     */
    public Map<Character, Color> getBackgroundMap() {
        return Collections.unmodifiableMap(backgroundMap);
    }

    public Map<Character, Color> getForegroundMap() {
        return Collections.unmodifiableMap(foregroundMap);
    }

    Map<Character, Color> backgroundMap = new HashMap<Character, Color>();
    Map<Character, Color> foregroundMap = new HashMap<Character, Color>();

    Map<Character, Color> zoomedOutMap = new HashMap<Character, Color>();
    private ColorScheme overrideScheme = null;
    private AlignmentColorScheme alignmentScheme = null;

    public boolean isAnnotationScheme() {
        return currentScheme instanceof TranslationColorScheme;
    }


    /**
     * Does nothing while the current scheme reports custom behavior; otherwise it switches without
     * saving and updates the controls, which must exist.
     */
    public void restoreDefaultScheme() {
        if (!usesCustomBehavior()) {
            setScheme(initialScheme, false);
            sequenceViewer.controls.setSelectedColorScheme(initialScheme);
        }
    }

    private enum WhatColor {
        Background,
        Foreground,
        ZoomedOut
    }

    private void fillColorTable(Color[] array, ColorScheme fgScheme, Map<Character, Color> map, WhatColor whatColor) {
        map.clear();
        ColorScheme scheme = fgScheme;
        // The arrays always take the chosen scheme's colors; only the maps switch to the fallback.
        if (!fgScheme.isSequenceIndependent()) {
            scheme = fallbackScheme;
        }
        for (int i = 0; i < 127; i++) {
            // Keys are upper-cased, so code 97 ('a') stores the color for 'A' in array slot 97 and
            // rewrites map key 'A' with that same color.
            char ch = Character.toUpperCase((char) i);
            array[i] = getColorFor(fgScheme, whatColor, ch);
            map.put(ch, getColorFor(scheme, whatColor, ch));
        }

        // Also turns highlighting off when the scheme reports no custom behavior; setScheme calls
        // this three times, and only the first call finds the flag set.
        if (!usesCustomBehavior() && sequenceViewer.settings.highlighting) {
            sequenceViewer.settings.highlighting = false;
            if (sequenceViewer.controls != null) {
                sequenceViewer.controls.consensusAndHighlightingControls.setHighlighting(false);
            }
        }
    }


    /**
     * ZoomedOut reads residueColor; a null scheme yields null for every kind.
     */
    private Color getColorFor(ColorScheme fgScheme, WhatColor whatColor, char ch) {
        Color color = null;
        if (fgScheme != null) {
            if (whatColor == WhatColor.Background) {
                color = fgScheme.backgroundColor(ch);
            } else if (whatColor == WhatColor.Foreground) {
                color = fgScheme.foregroundColor(ch);
            } else if (whatColor == WhatColor.ZoomedOut) {
                color = fgScheme.residueColor(ch);
            }
        }
        return color;
    }

    public boolean isCalculating() {
        return progressListener != null;
    }

    SimpleListenerManager changeListeners = new SimpleListenerManager();

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    /**
     * Any change to the current scheme's options reapplies that scheme, refilling the tables and
     * recalculating without saving.
     */
    private SimpleListener optionsListener = new SimpleListener() {
        public void objectChanged() {

            setScheme(currentScheme, false);
        }
    };

    public Options getOptions() {
        return currentOptions;
    }

    public String getCurrentDescription() {
        return currentDescription;
    }

    public Runnable getRefreshTask() {
        return currentRefresh;
    }

    /**
     * Callers must accept null while a calculation is pending.
     */
    public Color getForegroundColor(int sequence, int position, char residue) {
        if (isCalculating()) {
            return null;
        }

        if (overrideScheme != null) {
            return overrideScheme.foregroundColorAt(sequence, position, residue);
        }

        return foregroundColors[residue];
    }

    public Color getBackgroundColor(int sequence, int position, char  residue) {
        if (isCalculating()) {
            return null;
        }

        if (overrideScheme != null) {
            return overrideScheme.backgroundColorAt(sequence, position, residue);
        }

        return backgroundColors[residue];
    }

    /**
     * Always delegates to the current scheme with the frame and sequence, whether or not it is an
     * override.
     */
    public Color getAnnotatedColor(int sequence, int position, int frame, CharSequence unambiguousSequence) {
        if (isCalculating()) {
            return null;
        }
        return currentScheme.sequenceColor(sequence, position, frame, unambiguousSequence);
    }

    public boolean hasOverrideScheme() {
        return overrideScheme != null;
    }

    /**
     * Same rule as the other getters: null while calculating, then the override, then the table.
     */
    public Color getZoomedOutColor(int sequence, int position, char value) {
        if (isCalculating()) {
            return null;
        }

        if (overrideScheme != null) {
            return overrideScheme.residueColorAt(sequence, position, value);
        }

        return zoomedOutColors[value];
    }

    private boolean isInitialized = true;

    public String getSchemeName() {
        return schemeName;
    }

    /**
     * Reports the current scheme's isAvailable result, which restoreDefaultScheme and
     * fillColorTable use as their guard.
     */
    public boolean usesCustomBehavior() {
        return currentScheme.isAvailable();
    }
}
