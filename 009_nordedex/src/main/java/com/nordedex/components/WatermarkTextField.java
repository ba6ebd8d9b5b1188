package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GTextField;

import java.awt.Graphics;

/**
 * A text field that paints hint text over itself while it holds no text.
 */
public class WatermarkTextField extends GTextField {

    private String watermarkText;

    /**
     * Creates a new text field with a watermark using the specified text.
     *
     * @param watermarkText the text to appear as the watermark
     * @param columns       the columns (width) of the text field
     */
    public WatermarkTextField(String watermarkText, int columns) {
        super(columns);
        this.watermarkText = watermarkText;
    }

    public WatermarkTextField(String watermarkText) {
        // Zero columns lets the preferred width come from the text instead of a column count.
        this(watermarkText, 0);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The hint is drawn over the normal painting only while the field is empty. A null or
        // empty watermark paints nothing.
        if (getText().isEmpty() && watermarkText != null && !watermarkText.isEmpty()) {
            WatermarkPainter.paint(this, g, watermarkText);
        }

    }

    /**
     * @return retrieves the current watermark text
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getWatermark() {
        return watermarkText;
    }

    /**
     * Changes the watermark text.  You may change the watermark text at any time during the lifecycle of the text field.
     *
     * @param watermarkText the new watermark text
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setWatermark(String watermarkText) {
        this.watermarkText = watermarkText;
        repaint();
    }
}
