/*
 * Fills a 16 by 16 grid with 256 color swatches. The fixed preset list comes first, then sixteen
 * shades for each of twelve hue colors, and a gray ramp fills the cells that remain. Every swatch
 * is made in addColor and shares one mouse listener. Pressing a swatch sets the chooser's selected
 * color, and a double click also runs the constructor's action.
 */
package com.nordedex.geneious.publicapi.utilities;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;

class ColorChooserPanel extends AbstractColorChooserPanel {

    Color[] customColors = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
               Color.MAGENTA, Color.CYAN, new Color(0xEEEEEE), new Color(0xFFFFFF),
               new Color(0xF9F7ED), new Color(0xFFFF88), new Color(0xCDEB8B), new Color(0xC3D9FF),
               new Color(0x36393D), new Color(0xFF0059), new Color(0xFF1A00), new Color(0xCC0000),
               new Color(0xFF7400), new Color(0xFFE400), new Color(0x008C00), new Color(0x006E2E),
               new Color(0x056200), new Color(0x034700), new Color(0x4096EE), new Color(0x3489BD),
               new Color(0x19A0FF), new Color(0x006CFF), new Color(0xFF0084), new Color(0xFF17E1),
               new Color(0x973BFF), new Color(0xDF2BFF), new Color(0xB02B2C), new Color(0xD15600),
               new Color(0xCA6502), new Color(0xC79810), new Color(0x73880A), new Color(0x6BBA70),
               new Color(0x548541), new Color(0x416240), new Color(0x3F4C6B), new Color(0x356AA0),
               new Color(0x385EAA), new Color(0x4268C8), new Color(0xD01F3C), new Color(0xC72C6E),
               new Color(0xBB4381), new Color(0xBB4545)
           };

     /**
      * The color is selected on every press. The second press of a double click selects it again
      * and then runs the action when one was given.
      */
     MouseListener listener = new MouseAdapter(){
        public void mousePressed(MouseEvent e) {
            Color col = ((ColorSwatch)e.getSource()).getColor();
            getColorSelectionModel().setSelectedColor(col);
            if(actionToPerformWhenColorDoubleClicked != null && e.getClickCount() == 2) {
                actionToPerformWhenColorDoubleClicked.run();
            }
        }
    };

    private final Runnable actionToPerformWhenColorDoubleClicked;


    public void updateChooser() {

    }

    private void addColor(Color c) {
        ColorSwatch swatch = new ColorSwatch(c);
        swatch.addMouseListener(listener);
        add(swatch);
    }

    protected void buildChooser() {
        // Removes the swatches from an earlier build so the grid holds only one set.
        removeAll();
        setBorder(new EmptyBorder(4, 4, 4, 4));
        int total = 256;
        setLayout(new GridLayout(ColorChooserPanel.HEIGHT, ColorChooserPanel.WIDTH));
        for (Color customColor : customColors) {
            addColor(customColor);
        }

        int remaining = total - customColors.length;

        Color[] startingColors = {Color.red, new Color(0xFF0088), Color.MAGENTA, new Color(0x8800FF), Color.BLUE, new Color(0x0088FF), Color.CYAN, new Color(0xFF88), Color.green, new Color(0x88FF00), Color.yellow, new Color(0xFF8800)};
        for(Color c : startingColors) {
            if(remaining > 16) {

                int count = 0;
                int widthStep = 31;
                // i takes the values -224, -194, up to 226, since the step is ceil(479/16) = 30.
                // That gives 16 shades per hue color: 208 cells remain after the 48 presets, and
                // the twelve hues use 192 of them.
                for(int i = widthStep - 255; i < 255; i+=Math.ceil((510.0-widthStep)/16.0)) {
                    count++;
                    // Each channel moves by i times 0.5 plus its distance from 128 over 256, then
                    // is clamped. For Color.red at i = -224, red gives 255 + (int)(-223.1) = 32
                    // and green and blue give 0 - 224, which clamps to 0, so the swatch is (32, 0,
                    // 0).
                    addColor(new Color(constrainRange(c.getRed() + (int)(i *(0.5 + Math.abs(c.getRed() - 128)/ 256.0))),
                                       constrainRange(c.getGreen() + (int)(i *(0.5 + Math.abs(c.getGreen() - 128)/ 256.0))),
                                       constrainRange(c.getBlue() + (int)(i *(0.5 + Math.abs(c.getBlue() - 128)/ 256.0)))));
                }
                remaining -= count;
            }
        }
        // 16 cells are left here, so the step is 255/15 = 17 and the grays run 0, 17, and so on up
        // to 255.
        double fraction = 0xFF/((double) remaining -1);
        for(int i=0; i < remaining; i++) {
            int value = (int) (i*fraction);
            Color c = new Color(value, value, value);
            addColor(c);
        }
    }

    private static int constrainRange(int i) {
        return Math.max(Math.min(i, 255), 0);
    }

    public Icon getSmallDisplayIcon() {
        return null;
    }

    public Icon getLargeDisplayIcon() {
        return null;
    }

    public String getDisplayName() {
        return "Colors";
    }

    /**
     * These hide the WIDTH and HEIGHT constants inherited through ImageObserver, so buildChooser's
     * grid is 16 by 16.
     */
    static final int WIDTH = 16;
    static final int HEIGHT = 16;

    public ColorChooserPanel(Runnable actionToPerformWhenColorDoubleClicked) {
        this.actionToPerformWhenColorDoubleClicked = actionToPerformWhenColorDoubleClicked;
        setOpaque(false);
    }

}
