/*
 * Paints the preview in the annotation colour dialog: a white background, then one sample
 * annotation of the edited type across the panel in the panel's foreground colour. When labels
 * apply, it adds a "Preview" label below the shape, and when text may sit outside the image it
 * adds a leader line with a label above. Type, settings and viewport come from the owning
 * EditColorAction.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.utilities.ColorGenerator;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import unnamed.AnnotationRenderer;
import unnamed.AnnotationRendererRegistry;
import unnamed.RenderUtils;

class ColorPreviewPanel extends JPanel {
    final EditColorAction action;
    ColorPreviewPanel(EditColorAction action) {
        this.action = action;
    }

    @Override
    public Dimension getPreferredSize() {
        // Always 200 by 75, whatever size the caller sets.
        return new Dimension(200, 75);
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        RenderUtils.enableAntialiasing(g2d, true);
        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        int y = getHeight()/2;
        int x = getWidth()/2;
        AnnotationRenderer renderer = AnnotationRendererRegistry.rendererFor(action.type.name);
        // The label goes under the shape only when labels are enabled globally, the renderer
        // supports them and the type shows labels.
        boolean showLabels = action.owner.viewer.settings.areLabelsEnabled() && renderer.isLabelCapable() && action.type.isShowLabels();
        boolean showInsideLabels = action.type.isShowLabels() && action.owner.viewer.settings.getLabelSettings().mayHaveTextOutsideImage();
        Color foreground = getForeground();
        renderer.render(new AnnotationRenderer.RenderContext(g2d, 5, getWidth()-5, y, SequenceAnnotationInterval.Direction.leftToRight,
                foreground, false, false, showLabels,
                action.owner.viewer.viewport.getLabelOffset(), 14, action.type.isAboveSequence(), false));

        if (action.type.isShowLabels()) {
            Font font = action.owner.viewer.viewport.getLabelFont();
            int labelHeight = (int) action.owner.viewer.viewport.getFontHeight(font);

            g2d.setFont(font);

            if (showLabels) {

                int textY = y+labelHeight;
                // Contrasts with the annotation colour, so the label stays readable on any chosen
                // colour.
                g2d.setColor(ColorGenerator.distinctColor(foreground));
                g2d.drawString("Preview", 7, textY);
            }

            if (showInsideLabels) {
                // The leader runs from the centre 5 pixels right and 15 pixels up. It is drawn 3
                // pixels wide in white, then 1 pixel wide in a darker foreground, giving a light
                // halo.
                g2d.setStroke(new BasicStroke(3));
                g2d.setColor(Color.WHITE);
                g2d.drawLine(x, y, x+5, y-15);
                g2d.setColor(foreground.darker());
                g2d.setStroke(new BasicStroke(1));
                g2d.drawLine(x, y, x+5, y-15);
                // For a 75-pixel panel y is 37. With a text height of 12 and a font height of 12,
                // the baseline is 37-15-6+12=28.
                int textY = y-15-(StringDimensionUtilities.textHeight("Preview", font)/2)+labelHeight;
                g2d.drawString("Preview", x-10, textY);
            }
        }
    }
}
