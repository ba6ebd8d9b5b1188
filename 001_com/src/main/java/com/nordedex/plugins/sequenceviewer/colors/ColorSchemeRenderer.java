/*
 * Draws one combo box entry for a color scheme: five preview characters on colored swatches, then
 * the scheme's short name with " (Pro Only)" appended for pro-only schemes. A single instance is
 * shared by all cells of a combo. The cell renderer from setRendererForCombo calls setColorScheme
 * and setSelected before returning it, so those calls precede each size or paint request. Disabled
 * schemes get grey letters and no swatches.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
* <p>A combo box renderer showing a colour scheme's colours for all nucleotides or amino-acids, depending
* on what is set.</p>
*
*/
public final class ColorSchemeRenderer extends JComponent {
    private ColorScheme colorScheme;
    private int fontWidth = 10;
    private int fontHeight = 12;
    private int stringWidth = 0;
    private int border = 3;
    /**
     * Both character sets have five entries, matching the five fixed preview colors returned by
     * AnnotationColorScheme and TranslationColorScheme.
     */
    private char[] dnaChars = {'A', 'C', 'G', 'T', '-'};
    private char[] proteinChars = {'A', 'R', 'N', 'D', '-'};
    private char[] chars = dnaChars;
    private boolean selected = false;

    boolean firstPaint = true;

    public ColorSchemeRenderer(Font font) {
        this.setFont(font);
        
    }

    public void setColorScheme(ColorScheme scheme, boolean isProtein) {
        colorScheme = scheme;
        // The assert only fires when assertions are enabled; otherwise a null scheme fails later
        // in getRenderingName or paintComponent.
        assert colorScheme != null;
        if(isProtein)
            chars = proteinChars;
        else
            chars = dnaChars;
    }

    private String getRenderingName(){
        String shortName = colorScheme.getShortName();
        // A null short name renders as an empty label, leaving only the suffix if any.
        if(shortName == null) shortName = "";
        return shortName + (colorScheme.isProOnly() ? " (Pro Only)" : "");
    }

    private void calculateStringWidth(){
        FontMetrics metrics = this.getFontMetrics(getFont());
        stringWidth = metrics.stringWidth(getRenderingName());
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    @Override
    public Dimension getPreferredSize() {
        calculateStringWidth();
        // Width is one fontWidth per character, plus a border on each side, plus the label. A
        // 40-pixel label gives 5*10 + 2*3 + 40 = 96, and the height is 12 + 2*3 = 18. Storing the
        // size with setPreferredSize makes super.getPreferredSize return it.
        setPreferredSize(new Dimension((chars.length*fontWidth) + (2*border) + stringWidth, fontHeight + (2*border)));
        return super.getPreferredSize();
    }


    public void paintComponent(Graphics g) {
        calculateStringWidth();
        char[] chars = this.chars;
        String renderingName = getRenderingName();
        int x = border;
        // Baseline that centres the 12-pixel text row vertically; for a height of 18 it is 0 + 12
        // + 3 = 15, and the swatches span from y - fontHeight down to it.
        int y = ((getHeight()-fontHeight-(2*border))/2)+fontHeight+border;
        // The grey selection highlight is drawn only for enabled schemes.
        if(colorScheme.isEnabled() && selected){
            g.setColor(Color.GRAY);
            g.fillRect(0,0,getWidth(),getHeight());
        }
        for(int i = 0; i < chars.length; i++) {
            char currentChar = Character.toUpperCase(chars[i]);
            Color[] colors = colorScheme.getForegroundColors();
            // An entry in getForegroundColors for this index sets the swatch; past the array's end
            // the scheme's backgroundColor for the character is used.
            Color backGround = i < colors.length ? colors[i] : colorScheme.backgroundColor(currentChar);
            if(colorScheme.isEnabled() && backGround != null) {
                g.setColor(backGround);
                g.fillRect(x, y -fontHeight, fontWidth, fontHeight);
            }
            colors = colorScheme.getBackgroundColors();
            // The letter color comes from getBackgroundColors when it has an entry for this index,
            // else from foregroundColor. A null color, or one equal to the swatch, falls back to
            // black so the letter stays visible.
            Color foreColor = i < colors.length ? colors[i] : colorScheme.foregroundColor(currentChar);
            if(foreColor == null || foreColor.equals(backGround)) {
                foreColor = Color.BLACK;
            }
            // Disabled schemes draw every letter grey regardless of the colors chosen above.
            if(!colorScheme.isEnabled()) {
                foreColor = Color.GRAY;
            }
            g.setColor(foreColor);
            g.drawString(chars[i]+"", x + 1, y -1);
            x += fontWidth;
        }
        if(colorScheme.isEnabled()){
            g.setColor(Color.black);
        }else{
            g.setColor(Color.GRAY);
        }
        // The label starts one border past the last swatch.
        g.drawString(renderingName, x + border, y-1);
    }
    /**
     * Sets up the specified GComboBox to use a ColorSchemeRenderer as it's renderer
     * @param combo The GComboBox to use the ColorSchemeRenderer with
     * @param isProtein Set to true if the ColorSchemeRenderer should render the amino acid chars rather than the nucleotide chars
     */
    public static void setRendererForCombo(GComboBox combo, final boolean isProtein) {
        // One renderer instance serves every row of this combo, and the isProtein choice applies
        // to all of them.
        final ColorSchemeRenderer renderer = new ColorSchemeRenderer(combo.getFont());
        combo.setRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Every item in the combo must be a ColorScheme, or this cast throws
                // ClassCastException.
                renderer.setColorScheme((ColorScheme)value, isProtein);
                renderer.setSelected(isSelected);
                return renderer;
            }
        });
    }


}
