/*
 * Keeps the lists of colour schemes offered for the canvas, with the default scheme first and then
 * either three protein schemes or one DNA scheme per list. Choosing a scheme fills a lookup table
 * of 2×127 colours, indexed by selection state and character code, so that painting only needs an
 * array read. The constructor passes null for both schemes, which fills both tables with null,
 * meaning no colour.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * holds all color handling code
 * has methods to get currently stored color foreground and background schemes
 * Uses tables for both background and foreground storage
 */
public class SequenceCanvasColors
{
    public SequenceCanvasColors(boolean isProtein_)
    {
        isProtein = isProtein_;
        foregroundSchemes.add(new ColorSchemeFixed(Color.BLACK, "Default"));
        backgroundSchemes.add(new ColorSchemeFixed(null, "Default"));
        if(isProtein)
        {
            foregroundSchemes.add(new ColorSchemeProteinForegroundScheme1());
            foregroundSchemes.add(new ColorSchemeProteinPolarity(false));
            foregroundSchemes.add(new ColorSchemeProteinHydrophobicity(false));
            
            backgroundSchemes.add(new ColorSchemeProteinBackgroundScheme1());
            backgroundSchemes.add(new ColorSchemeProteinPolarity(true));
            backgroundSchemes.add(new ColorSchemeProteinHydrophobicity(true));
        }
        else
        {
            foregroundSchemes.add(new ColorSchemeDNAForegroundScheme1());
            backgroundSchemes.add(new ColorSchemeDNABackgroundScheme1());
        }

        setBackgroundScheme(null);
        setForegroundScheme(null);
    }

    /**
     * Field initialisers run before the constructor body, so these lists already exist when the
     * constructor adds to them.
     */
    public List backgroundSchemes = new ArrayList();
    public List foregroundSchemes = new ArrayList();

    public boolean isProtein;


    /**
     Currently supported foreground color schemes
     */
    public final ColorScheme[] getForegroundSchemes()
    {
        return (ColorScheme[])foregroundSchemes.toArray(new ColorScheme[]{});
    }

    public final ColorScheme[] getBackgroundSchemes()
    {
        return (ColorScheme[])backgroundSchemes.toArray(new ColorScheme[]{});
    }


    private Color[][] foregroundColorTable = new Color[2][127];
    private Color[][] backgroundColorTable = new Color[2][127];

    public final void setForegroundScheme(ColorScheme scheme) {

         fillColorTable(foregroundColorTable,scheme);
     }

     public final void setBackgroundScheme(ColorScheme scheme) {

         fillColorTable(backgroundColorTable,scheme);
     }

    /**
     * Both rows receive the same scheme colour, so the selected flag chooses between identical
     * entries. Characters are upper-cased before lookup, so 'a' and 'A' get the same colour. A
     * null scheme fills every cell with null.
     */
    private static void fillColorTable(Color[][] colorTable,ColorScheme scheme){

        for(int j=0;j<2;j++)
        {
            //j=1 for selected, j=0 for unselected
            for(int i=0;i<127;i++)
            {
                char character = (char)i;
                character = Character.toUpperCase(character);

                Color color = null;

                if(scheme!=null)
                    color = scheme.colorFor(character);
                
                colorTable[j][i]=color;
            }
        }

    }

    /**
     gets the color from the table--returns null for no color

     @param selected true if the character is currently selected
     */
    public final Color getForegroundColor(char character, boolean selected) {
        // The character code is used directly as the array index, so only codes 0 to 126 fall
        // inside the table.
        return foregroundColorTable[(selected ? 1 : 0)][character];
    }

    public final Color getBackgroundColor(char character, boolean selected) {
        return backgroundColorTable[(selected ? 1 : 0)][character];
    }

    






}
