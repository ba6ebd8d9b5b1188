package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Color;

/**
 * Utility class to provide a sequence of colors for charts etc.
 *
 */
public class ColorGenerator
{
	/**
	 * Get the color for the given index. After each full cycle through the palette
	 * the colors are alternately darkened or brightened.
	 *
	 */
	public static Color colorFor(int num)
	{
		int size = palette.length;
		// num must not be negative, since the remainder would then be a negative index.
		Color c = palette[num%size];
		int cycles = num / size;
        Logs.logFineSilently(""+"get color "+num);
		// With 8 colors: 9 gives red darkened once, 17 red brightened once, 25 red darkened twice.
		if(cycles > 0)
		{
			if(cycles % 2 == 0)
			{
				for (int i = 0; i < cycles/2; i++) {
					c = c.brighter();
                    Logs.logFineSilently(""+"brighter");
				}
			}
			else
			{
				for (int i = 0; i < cycles/2+1; i++) {
					c = c.darker();
                    Logs.logFineSilently(""+"darker");
				}
			}
		}
		return c;
	}

    public static Color contrastingColor(Color color)
    {
        int sum = color.getBlue()+color.getRed()+color.getGreen();

        // Light colors, or any with green above 200, get black; the rest get white.
        if(sum > 300 || color.getGreen() > 200)
            return Color.black;
        else
            return Color.white;
    }

	private static Color[] palette = new Color[]{Color.blue, Color.red, Color.yellow, Color.green, Color.orange,
													Color.pink, Color.cyan, Color.magenta};

}
