/*
 * Renders a dot plot by brute force. After clearing bounds to white, it counts equal characters
 * over the window around each cell (i, j) in the requested ranges. When that count reaches
 * data.matches, it draws a square colored by the count. x advances by dotSpacing per sequence1
 * index and y advances per sequence2 index. The cancel flag is checked after each column, and
 * FastRenderer reuses both this flag and createColorMap.
 */
package com.nordedex.plugins.dotplot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class SimpleRenderer implements DotplotRenderer {

    public void render(Dotplot data,RenderOptions options,Graphics2D g){
        // The flag is reset so that a cancel left over from an earlier render does not stop this
        // one.
        cancelled = false;
        Color[] colors = createColorMap(data);
        g.setColor(Color.white);
        g.fill(options.bounds);
        g.setColor(Color.BLACK);
        int offset1 = -(data.windowSize/2);
        int offset2 = (data.windowSize-1)/2;
        int startIndex1 = options.startIndex1;
        int startIndex2 = options.startIndex2;
        int endIndex1 = options.endIndex1;
        int endIndex2 = options.endIndex2;
        char[] sequence1 = data.sequence1;
        char[] sequence2 = data.sequence2;

        int matches = data.matches;
        double matchWidth = data.dotSize;
        double matchGap = data.dotSpacing;
        Rectangle2D rect = new Rectangle2D.Double();
        double x = options.originX;
        double y;

        int c;
        for(int i = startIndex1;i<endIndex1;i++){
            y = options.originY;
            for(int j= startIndex2;j<endIndex2;j++){
                c =0;
                // Each cell costs windowSize comparisons. The start and end indices must keep i+k
                // and j+k inside both arrays.
                for(int k=offset1;k<=offset2;k++) if(sequence1[i+k] == sequence2[j+k]) c++;
                if(c>=matches){
                    g.setColor(colors[c]);
                    rect.setRect(x,y,matchWidth,matchWidth);
                    g.fill(rect);
                }
                y+=matchGap;
            }
            if(cancelled) return;
            x+=matchGap;
        }

        // draw a separating line
        g.setColor(Color.black);
        Line2D line = new Line2D.Double(matchWidth*sequence1.length+0.0,
                                    0.0,
                                    matchWidth*sequence1.length+0.0,
                                    matchWidth*sequence2.length+0.0);
        g.draw(line);

        line.setLine(0.0,
                    matchWidth*sequence2.length+0.0,
                    matchWidth*sequence1.length+0.0,
                    matchWidth*sequence2.length+0.0);
        g.draw(line);
    }

    public final void cancel(){
        cancelled = true;
    }

    public static Color[] createColorMap(Dotplot data){
        Color[] cMap = new Color[data.windowSize+1];
        // Counts at or above matches get a blend from blue to red, and lower counts map to white.
        // For example, windowSize 10 and matches 6 give range 5, so a count of 6 has red 0.2 and
        // blue 0.8, and a count of 10 has red 1.0 and blue 0.
        float range = data.windowSize-data.matches+1;
        float r,b;
        for(int i=0;i<cMap.length;i++){
            if(i<data.matches) cMap[i] = Color.white;
            else{
                r = ((i-data.matches)+1)/range;
                b = 1.0f-r;
                cMap[i] = new Color(r,0.25f,b);
            }
        }
        return cMap;
    }

    public boolean cancelled = false;
}
