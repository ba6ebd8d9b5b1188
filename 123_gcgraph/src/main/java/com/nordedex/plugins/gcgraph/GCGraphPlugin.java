/*
 * Plots the GC fraction of a nucleotide sequence in blue and, optionally, the AT fraction (1 minus
 * GC) in green. The factory hands out a GCContentGraph only for nucleotide sequences without
 * quality scores; the host then supplies residues through setResidues and calls draw for each
 * visible region. Each draw averages residue scores over three windows (left neighbour, current
 * range, right neighbour) and joins them with two segments. draw and windowAverage read the
 * options field, which only getOptions creates, so getOptions and setResidues must both run before
 * draw.
 */
package com.nordedex.plugins.gcgraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;
import java.util.List;

public class GCGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "GC/AT Content Graph";
    }

    public String getHelp() {
        return "GC/AT Content Graph Plugin";
    }

    public String getDescription() {
        return "GC/AT Content Graph Plugin";
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "0.2";
    }

    public String getMinimumApiVersion() {
        return "4.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                new GCContentGraphFactory()
        };
    }

    /**
     * Holds the residues and options that draw, windowAverage and getOptions share;
     * slidingWindowSize is reloaded from the options on every windowAverage call.
     */
    public static class GCContentGraph extends SequenceGraph {

        CharSequence residues;
        Options options;
        Integer slidingWindowSize;

        public boolean getDefaultVisibility() {
            return false;
        }

        public boolean supportsRenderingLargeRegions() {
            return false;
        }

        @Override
        public boolean isProOnly() {
            return true;
        }

        public void draw(GeneiousGraphics2D g, int position, int endPosition, int left, int top, int right, int bottom, double scale, int leftWindowStart, int rightWindowEnd, int windowLeftLength, int windowRightLength) {
            if(scale < .001) {
                return;
            }
            // Ten-pixel margins at top and bottom; drawScaleBar trims the same amount, so its 0%,
            // 50% and 100% ticks line up with the plotted values.
            top+=10;
            bottom-=10;
            // The grey 50% line is drawn only when the AT curve is hidden. With top 10 and bottom
            // 91 the height is 81, and the line lands at 91-40-1 = 50, the same row that
            // drawScaleBar marks as 50%.
            if(!(Boolean)options.getValue("showATGraph")) {
                g.setColor(Color.gray.brighter());
                int height = bottom-top;
                g.drawLine(left, bottom-height/2-height%2, right, bottom-height/2-height%2);
            }
            Double leftValue = windowAverage(position-windowLeftLength, position-1);
            Double value = windowAverage(position, endPosition);
            Double rightValue = windowAverage(endPosition+1, endPosition+windowRightLength);
            int x1 = (left+right) / 2;
            // x1 is the centre of the current pixel span; x0 is the midpoint of
            // left-leftWindowStart and left-1, and x2 is the midpoint of right+1 and
            // right+rightWindowEnd, so the curve carries on into the neighbouring spans.
            int x0 = (left - leftWindowStart + left-1)/2;
			int x2 = (right + 1 + right + rightWindowEnd)/2;
            g.setColor(Color.blue);
			drawSegment(g, x0, leftValue, x1, value, top, bottom, false);
			drawSegment(g, x1, value, x2, rightValue, top, bottom, false);
            if((Boolean)options.getValue("showATGraph")) {
                g.setColor(Color.green.darker());
                drawSegment(g, x0, leftValue, x1, value, top, bottom, true);
                drawSegment(g, x1, value, x2, rightValue, top, bottom, true);
            }
		}

        private void drawSegment(GeneiousGraphics2D g, int x0, Double leftValue, int x1, Double value, int top, int bottom, boolean inverted) {
            // A null average means the window ran off the sequence, so no segment is drawn there,
            // which leaves gaps near both ends.
            if(leftValue == null || value == null) return;
            if(inverted) {
                leftValue = 1-leftValue;
                value = 1-value;
            }
            // A value of 0 maps to bottom and 1 maps to top; for example, 0.5 with top 10 and
            // bottom 90 gives y = 50.
            g.drawLine(x0, (int)(bottom-leftValue*(bottom-top)), x1, (int)(bottom-value*(bottom-top)));
        }

        // Mean GC fraction over a window widened around start..end; null if it runs off the sequence.
        private Double windowAverage(int start, int end) {
            slidingWindowSize = (Integer)options.getValue("slidingWindowSize");
			// Short ranges are padded to the window size, with any odd extra residue going to the
			// right: a window of 50 over 100..106 gives extra 43 and a window of 79..128, exactly
			// 50 residues. Ranges already longer than the window are used as they are.
			int extra = Math.max(0, slidingWindowSize-(end-start+1));
            int winStart = start-extra/2;
			int winEnd = end+extra/2+extra % 2;
			if(winStart < 0 || winEnd > residues.length()-1) return null;
            double total = 0;
			for(int i=winStart; i<=winEnd; i++) {
				total+=residueValue(residues.charAt(i));
			}
            return total/(winEnd-winStart+1);
        }

        public String getName() {
            return "GC/AT Content";
        }

        public String getLegendName() {
            return "GC/AT Content";
        }

        public void setResidues(List<CharSequence> residues, List<NucleotideGraph> ngraph, boolean reverse) {
            // Only the first sequence is kept; ngraph and reverse are ignored.
            this.residues = residues.get(0);
        }

        public String getDescription() {
            return "GC(blue)/AT(green) Content for selected sequence";
        }

        public Options getOptions() {
            if(options == null) {
                options = new Options(this.getClass(), getName());
                options.addBooleanOption("showATGraph", "Show AT Graph", true);
                options.addIntegerOption("slidingWindowSize", "Sliding Window Size:", 50, 1, 500); 
            }
            return options;
        }

        public boolean supportsSlidingWindows() {
			return false;
		}

        public int getDefaultHeight() {
            return 100;
        }

        public int getScaleBarWidth() {
            return 35;
        }

        public void drawScaleBar(GeneiousGraphics2D g, int x, int top, int right, int bottom) {
            top+=10;
            bottom-=10;
            // height is negative here, so y1 is the midpoint measured up from bottom; it matches
            // the midline row that draw computes.
            int height = top-bottom;
            int y1 = bottom+height/2+height%2;
            g.setColor(Color.BLACK);
            g.drawLine(right-5, top, right, top);
            g.drawLine(right, top, right, bottom);
            g.drawLine(right-5, y1, right, y1);
			g.drawLine(right-5, bottom, right, bottom);
            g.drawStringWithinBounds("100%", x+4, top, 20, 8, false);
			g.drawStringWithinBounds("50%", x+6, y1-4, 18, 8, false);
			g.drawStringWithinBounds("0%", x+6, bottom-8, 18, 8, false);
        }
        
        /**
         * Scores each residue by the fraction of G or C among the bases its IUPAC code allows, for
         * example S = 1, B = 0.67 and D = 0.33, with ? scored like N; gaps and any unlisted
         * character count as 0.
         */
        double residueValue(char c) {
            switch(Character.toUpperCase(c)) {
                case 'A':
                case 'T':
                case 'U':
                case 'W':
                    return 0.0;
                case 'K':
                case 'M':
                case 'R':
                case 'Y':
                case 'N':
                case '?':
                    return 0.5;
                case 'C':
                case 'G':
                case 'S':
                    return 1.0;
                case 'B':
                case 'V':
                    return 0.67;
                case 'D':
                case 'H':
                    return 0.33;
                default:
                    return 0.0;
            }
        }
    }

    public static class GCContentGraphFactory extends SequenceGraphFactory {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean hasQualityScores, boolean hasTemporalInformation, boolean hasAnnotations) {
            // Returning null means no GC graph is offered for other alphabets or for sequences
            // with quality scores.
            if(alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) && !hasQualityScores) return new GCContentGraph();
            return null;
        }
    }
}
