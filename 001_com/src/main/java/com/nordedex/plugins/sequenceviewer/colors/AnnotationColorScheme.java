/*
 * Colors each residue by the annotation found at its position, using the annotation type's color
 * when that type highlights residues and otherwise falling back to a secondary scheme held by the
 * options. Every position-based color method first calls annotationColorAt. That method looks up
 * the row's annotation layout in the viewer and picks among candidate annotations with
 * annotationComparator. A null result hands the decision to the secondary scheme. The options
 * object is built once in the constructor, and sequence preparation is forwarded to the secondary
 * scheme only when that scheme is itself sequence-based.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.annotations.Annotation;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLayout;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.utilities.ColorGenerator;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * A color scheme that highlights residues that are part of an annotation.
 *
 */
class AnnotationColorScheme extends SequenceColorScheme {

    private final SequenceViewerModel viewer;
    private final List<ColorScheme> schemes;
    private final ColorSchemeByAnnotationOptions options;

    public AnnotationColorScheme(SequenceViewerModel viewer, ColorScheme defaultColorScheme, List<ColorScheme> otherSchemes) {
        this.viewer = viewer;
        this.schemes = otherSchemes;
        // The default scheme and the other schemes go to the options, which supply the secondary
        // scheme read by getSecondaryScheme on each color query.
        options = new ColorSchemeByAnnotationOptions(viewer, viewer.isAminoAcid(), viewer.isSequenceSetMode(), defaultColorScheme, schemes);
    }

    private ColorScheme getSecondaryScheme() {
        return options.getSecondaryScheme();
    }

    @Override
    public Color sequenceColor(int sequenceIndex, int start, int end, CharSequence residues) {
        Color color = annotationColorAt(sequenceIndex, start, end);
        if(color != null) return color;
        return getSecondaryScheme().sequenceColor(sequenceIndex, start, end, residues);
    }

    @Override
    public Color residueColorAt(int sequenceIndex, int residueIndex, char c) {
        // '.' positions get no color at all, not even from the secondary scheme.
        if(c == '.') return null;
        // A single residue is queried as the one-position range residueIndex..residueIndex.
        Color color = annotationColorAt(sequenceIndex, residueIndex, residueIndex);
        if(color != null) return color;
        return getSecondaryScheme().residueColorAt(sequenceIndex, residueIndex, c);
    }

    @Override
    public Color backgroundColorAt(int sequenceIndex, int residueIndex, char c) {
        if(c == '.') return null;
        Color color = annotationColorAt(sequenceIndex, residueIndex, residueIndex);
        if(color != null) return color;
        return getSecondaryScheme().backgroundColorAt(sequenceIndex, residueIndex, c);
    }

    @Override
    public Color foregroundColorAt(int sequenceIndex, int residueIndex, char c) {
        Color annotColor = annotationColorAt(sequenceIndex, residueIndex, residueIndex);
        // Unless the options force the default scheme's foreground, text over an annotation color
        // uses ColorGenerator.distinctColor of that color.
        if(!options.isAlwaysUseForegroundFromDefaultScheme() && annotColor != null) return ColorGenerator.distinctColor(annotColor);
        Color foregroundColor = getSecondaryScheme().foregroundColorAt(sequenceIndex, residueIndex, c);
        // backgroundColorAt returns the annotation color here, so a matching foreground would hide
        // the letter. Its red channel is moved by one, up from 0 and down otherwise: (0,128,0)
        // becomes (1,128,0), and (255,0,0) becomes (254,0,0). When annotColor is null, equals is
        // false and the secondary color is returned unchanged.
        if(foregroundColor.equals(annotColor)) {
            if(foregroundColor.getRed() == 0) {
                return new Color(foregroundColor.getRed() + 1, foregroundColor.getGreen(), foregroundColor.getBlue());
            } else {
                return new Color(foregroundColor.getRed() - 1, foregroundColor.getGreen(), foregroundColor.getBlue());
            }
        }
        return foregroundColor;
    }

    @Override
    public String getShortName() {
        return "By Annotation";
    }

    @Override
    String getDisplayName() {
        return "By Annotation";
    }

    /**
     * Returning true makes the ColorScheme constructor mark this scheme pro-only unless
     * FeatureFlags reports the free version. That constructor calls this before this class's
     * fields are set, so it must not read instance fields.
     */
    @Override
    public boolean needsSequenceContext() {
        return true;
    }

    /**
     * Five entries, one per preview character in ColorSchemeRenderer, which paints these as swatch
     * fills: two CDS-colored, one white, two gene-colored.
     */
    @Override
    public Color[] getForegroundColors() {
        Color color = SequenceViewerAnnotationType.CDS.color;
        Color white = Color.WHITE;
        Color gene = SequenceViewerAnnotationType.GENE.color;
        return new Color[]{
                color,
                color,
                white,
                gene, gene
        };
    }

    /**
     * ColorSchemeRenderer uses these as the letter colors of the five preview characters, all
     * black.
     */
    @Override
    public Color[] getBackgroundColors() {
        return new Color[]{
               Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK
        };
    }

    /**
     * Orders non-highlighting types before highlighting ones, and within the same kind puts longer
     * spans first. For spans of 10 and 4 it returns 4 - 10 = -6, so the 10-long annotation sorts
     * ahead. Which end of this order is taken is decided by AnnotationLayout.findAnnotation.
     */
    private final Comparator<? super Annotation> annotationComparator = new Comparator<Annotation>() {
        @Override
        public int compare(Annotation o1, Annotation o2) {
            boolean o1Residues = o1.getType().isHighlightResidues();
            if(o1Residues != o2.getType().isHighlightResidues()) return o1Residues ? 1 : -1;
            return (o2.getEnd() - o2.getStart()) - (o1.getEnd() - o1.getStart());
        }
    };

    /**
     * Returns null when the row has no layout, findAnnotation finds nothing for start..end, or the
     * chosen annotation's type does not highlight residues; each caller then falls back to the
     * secondary scheme.
     */
    private Color annotationColorAt(int row, int start, int end) {
        AnnotationLayout layout = viewer.annotationSet.getAnnotationLayout(row);
        if(layout == null) return null;
        Annotation annotation = layout.findAnnotation(start, end, annotationComparator);
        if(annotation == null) return null;
        AnnotationType type = annotation.getType();
        if(type.isHighlightResidues()) {
            return type.color;
        }
        return null;
    }

    @Override
    public boolean isAnnotationBased() {
        return true;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void refreshOptions() {
        options.refreshAnnotationTypes();
    }

    @Override
    public void prepareSequences(boolean allowCleanup, List<SequenceCharSequence> sequences, SequenceType sequenceType, ProgressListener progressListener) {
        // Only a secondary scheme that is a SequenceColorScheme is prepared; other schemes have no
        // prepareSequences step.
        ColorScheme secondaryScheme = getSecondaryScheme();
        if(secondaryScheme instanceof SequenceColorScheme) {
            ((SequenceColorScheme)secondaryScheme).prepareSequences(allowCleanup, sequences, sequenceType, progressListener);
        }
    }
}
