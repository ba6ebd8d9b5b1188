package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GTextArea;

import java.awt.Graphics;

/**
 * A text area that paints hint text over itself while it holds no text.
 */
public class WatermarkTextArea extends GTextArea {
    private String watermarkText;

    /**
     * Creates a new text area with a watermark using the specified text.
     *
     * @param text the text to appear as the watermark
     */
    public WatermarkTextArea(String text) {
        super();
        this.watermarkText = text;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The hint is drawn over the normal painting only while the area is empty. A null or empty
        // watermark paints nothing.
        if(getText().isEmpty() && watermarkText != null && !watermarkText.isEmpty()) {
            WatermarkPainter.paint(this, g, watermarkText);
        }

    }

    public String getWatermark() {
        return watermarkText;
    }

    /**
     * Changes the watermark text. You may change the watermark text at any time during the lifecycle of the text area.
     *
     * @param watermarkText the new watermark text
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setWatermark(String watermarkText) {
        this.watermarkText = watermarkText;
        repaint();
    }
}
