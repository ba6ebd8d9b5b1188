/*
 * Draws the same dot plot as SimpleRenderer, but walks each diagonal only once and slides the
 * match window instead of recounting it for every cell. The first loop covers diagonals that start
 * on the top row, and the second covers those that start in the left column below it. Each
 * diagonal counts its window at the first cell with countMatches, then updates that count by one
 * pair out and one pair in per step. A cancel is checked after each diagonal and returns early,
 * which leaves a partial plot and no separating lines.
 */
package com.nordedex.plugins.dotplot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class FastRenderer extends SimpleRenderer {
    @Override
    public final void render(Dotplot data,RenderOptions options,Graphics2D g){
        cancelled = false;
        Color[] colors = createColorMap(data);
        g.setColor(Color.white);
        g.fill(options.bounds);
        g.setColor(Color.BLACK);
        // The window spans offset1..offset2 around a position. A windowSize of 5 gives -2..2 and a
        // windowSize of 4 gives -2..1, so the window always holds windowSize pairs.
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

        int c;
        for(int i = startIndex1;i<endIndex1;i++){
            double x= options.originX+matchGap*(i-startIndex1);
            double y = options.originY;
            c = countMatches(i,startIndex2,offset1,offset2,sequence1,sequence2);
            if(c>=matches){
                g.setColor(colors[c]);
                rect.setRect(x,y,matchWidth,matchWidth);
                g.fill(rect);
            }
            // go down a diagonal
            int a = i+1, finishY = Math.min(endIndex2,endIndex1-a+startIndex2+1);
            x+=matchGap;y+=matchGap;
            for(int k=startIndex2+1;k<finishY;k++){
                // Stepping one cell down the diagonal drops the pair just before the old window
                // start and adds the pair at the new window end. This keeps c equal to what
                // countMatches would return for the new cell.
                if(sequence1[a+offset1-1] == sequence2[k+offset1-1  ]) c--;
                if(sequence1[a+offset2] == sequence2[k+offset2]) c++;

                if(c>=matches){
                    g.setColor(colors[c]);
                    rect.setRect(x,y,matchWidth,matchWidth);
                    g.fill(rect);
                }
                a++;
                x+= matchGap;y+=matchGap;
            }
            if(cancelled) return;
        }

        // The loop starts at startIndex2 + 1 because the first loop already drew the diagonal from
        // the top-left cell.
        for(int i = startIndex2+1;i<endIndex2;i++){
            double x = options.originX;
            double y = options.originY+matchGap*(i-startIndex2);
            c = countMatches(startIndex1,i,offset1,offset2,sequence1,sequence2);
            if(c>=matches){
                g.setColor(colors[c]);
                rect.setRect(x,y,matchWidth,matchWidth);
                g.fill(rect);
            }
            // go down a diagonal
            int a = i+1, finishX = Math.min(endIndex1,(endIndex2-a+startIndex1+1));
            x+=matchGap;y+=matchGap;
            for(int k=startIndex1+1;k<finishX;k++){
                if(sequence1[k+offset1-1] == sequence2[a+offset1-1  ]) c--;
                if(sequence1[k+offset2] == sequence2[a+offset2]) c++;
                if(c>=matches){
                    g.setColor(colors[c]);
                    rect.setRect(x,y,matchWidth,matchWidth);
                    g.fill(rect);
                }
                a++;
                x+= matchGap;y+=matchGap;
            }
            if(cancelled) return;
        }

        // draw a separating line
        g.setColor(Color.black);
        Line2D line = new Line2D.Double(matchWidth*sequence1.length +0.0,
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


    /**
     * Counts equal characters over window positions lo..hi around a and b. The values of a and b
     * must keep every a+i and b+i inside both arrays.
     */
    private static int countMatches(int a, int b, int lo, int hi,char[] seq1,char[] seq2){
        int c = 0;
        for(int i= lo;i<=hi;i++){
            if(seq1[a+i]==seq2[b+i]) c++;
        }
        return c;
    }
}
