/*
 * Colors sequence positions by the residue they translate to. Each position-based call asks the
 * viewer's translation manager for the residue at that position in the first configured
 * translation frame. It then colors that residue with the scheme currently selected in
 * viewer.altColorScheme. A '\0' translation gets light grey, no background and black text. The
 * character-only methods delegate to the base scheme given at construction.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Color;

public class TranslationColorScheme extends ColorScheme {

    private final SequenceViewerModel viewer;
    private final ColorScheme baseScheme;

    public TranslationColorScheme(SequenceViewerModel viewer, ColorScheme baseScheme) {
        this.viewer = viewer;
        this.baseScheme = baseScheme;
    }

    @Override
    public Color sequenceColor(int sequenceIndex, int start, int end, CharSequence sequence) {
        return super.sequenceColor(sequenceIndex, start, end, sequence);
    }

    @Override
    public Color residueColorAt(int sequenceIndex, int residueIndex, char c) {
        if(c == '.') return null;
        char translatedChar = translatedResidue(sequenceIndex, residueIndex);
        // '\0' from translateResidue is taken as no translated residue, here and in the two
        // methods below.
        if(translatedChar == '\0') return Color.LIGHT_GRAY;
        // residueColor of the alternate scheme prefers its background and falls back to a
        // brightened foreground.
        return getViewerScheme().residueColor(translatedChar);
    }

    @Override
    public Color backgroundColorAt(int sequenceIndex, int residueIndex, char c) {
        if(c == '.') return null;
        char translatedChar = translatedResidue(sequenceIndex, residueIndex);
        if(translatedChar == '\0') return null;
        return getViewerScheme().backgroundColor(translatedChar);
    }

    @Override
    public Color foregroundColorAt(int sequenceIndex, int residueIndex, char c) {
        char translatedChar = translatedResidue(sequenceIndex, residueIndex);
        if(translatedChar == '\0') return Color.BLACK;
        return getViewerScheme().foregroundColor(translatedChar);
    }

    @Override
    public Color backgroundColor(char c) {
        // Without a position there is nothing to translate, so per-character queries use the base
        // scheme's colors.
        return baseScheme.backgroundColor(c);
    }

    @Override
    public Color foregroundColor(char c) {
        return baseScheme.foregroundColor(c);
    }

    private ColorScheme getViewerScheme() {
        // Looked up on every call rather than stored.
        return viewer.altColorScheme.getCurrentScheme();
    }

    private char translatedResidue(int sequenceIndex, int residueIndex) {
        return viewer.translationManager.translateResidue(sequenceIndex,residueIndex,getTranslationFrame(), null, false);
    }

    private SequenceViewerTranslationFrame getTranslationFrame() {
        // Requires at least one frame in the translation settings; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return viewer.settings.getTranslationSettings().getFrames()[0];
    }

    @Override
    public String getShortName() {
        return "By Translation";
    }

    @Override
    String getDisplayName() {
        return "By Translation";
    }

    @Override
    public Runnable getConfigureAction() {
        // The returned action refreshes the viewer's complement and translation controls only when
        // the caller runs it.
        return new Runnable() {
            @Override
            public void run() {
                viewer.controls.complementAndTranslationControls.refresh();
            }
        };
    }

    @Override
    public boolean needsSequenceContext() {
        return true;
    }

    @Override
    public boolean isSequenceDependent() {
        return true;
    }

    /**
     * Same RGB as the inherited rosyRed palette color.
     */
    private static final Color highlightColor = new Color(255,120,120);

    /**
     * Preview swatches for ColorSchemeRenderer: three highlight-colored then two green, with black
     * letters from getBackgroundColors.
     */
    @Override
    public Color[] getForegroundColors() {
        return new Color[] {
               highlightColor, highlightColor, highlightColor, Color.GREEN, Color.GREEN
        };
    }

    @Override
    public Color[] getBackgroundColors() {
        return new Color[]{
               Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK
        };
    }
}
