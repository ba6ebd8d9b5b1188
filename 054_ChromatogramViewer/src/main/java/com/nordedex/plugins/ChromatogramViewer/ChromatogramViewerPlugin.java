/*
 * Offers one document viewer that draws a chromatogram with a sequence logo for a single
 * nucleotide graph sequence document. The plugin class supplies name, description and version
 * bounds, and returns one factory. That factory accepts exactly one document and builds a
 * ChromatographViewer only when all four chromatogram traces are present; otherwise it yields no
 * viewer. The returned DocumentViewer wraps that one viewer instance for display and hands
 * printing to it.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;

import javax.swing.JComponent;

/**
 * Provides a plugin for viewing Chromatograms and Sequence logos.
 */
public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Chromatogram Viewer";
    }

    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    /**
     * The maximum is given as a bare major number, while the minimum above is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory factory = new DocumentViewerFactory() {

            public String getName() {
                return "Chromatogram";
            }

            public String getDescription() {
                return "Displays a chromatogram with sequence logos for chromatogram documents.";
            }

            public String getHelp() {
                return "<p>Displays a chromatogram along with the nucleotide sequence in the form of a sequence logo.</p>" +
                        "<h3>Chromatogram</h3><p>The chromatogram shows the traces for the four different nucleotides as " +
                        "produced by the sequencer."+
                        " Ideally, peaks would occur at regular spacing and in only one trace at a time, in which case " +
                        "the sequencer would call the corresponding base at that position."+
                        " However, inaccuracies in the experimental setup mean that the positions at which bases are " +
                        "called (vertical black lines) are not equally spaced and that the correct base to call may not " +
                        "always be obvious - particularly towards the end of the sequence, where sequencing quality tends to degrade."+
                        "</p>" +
                        "<h3>Sequence Logo</h3><p>The sequence logo graph at the bottom of the viewer indicates not only which base was "+
                        "called at each position, but also how reliable this decision is: The more certain we are "+
                        "of a specific nucleotide, the larger the nucleotide symbol gets displayed. " +
                        "This reliability information is also saved by the sequencer, which stored it in the file from which you "+
                        "have imported this chromatogram document.</p>";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // The bounds of 1 and 1 mean the selection must hold exactly one document of this
                // type, which is why createViewer reads documents[0] without checking the array
                // length.
                DocumentSelectionSignature signature = new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1);

                return new DocumentSelectionSignature[] { signature };
            }

            public DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {
                // The cast relies on the signature above having matched the document type.
                NucleotideGraphSequenceDocument document = (NucleotideGraphSequenceDocument) documents[0].getDocumentOrNull();
                // Trace indices 0 to 3 are checked together, so a document missing values for even
                // one of the four traces gets no viewer from this factory.
                if (document.hasChromatogramValues(0) && document.hasChromatogramValues(1) && document.hasChromatogramValues(2) && document.hasChromatogramValues(3)) {
                    // Copied to a final local so the anonymous DocumentViewer below can capture
                    // it.
                    final NucleotideGraphSequenceDocument finalDocument = document;
                    return new DocumentViewer() {
                        // Built once, when the wrapper is created, so getComponent and
                        // getExtendedPrintable both work on the same viewer instance.
                        ChromatographViewer viewer = new ChromatographViewer(finalDocument);

                        public JComponent getComponent() {
                            return viewer;
                        }

                        public ExtendedPrintable getExtendedPrintable() {
                            // Printing is handed to the viewer itself, so what prints matches what
                            // the component draws.
                            return viewer.getExtendedPrintable();
                        }
                    };
                }
                // Reached only when at least one of the four traces has no values; callers get
                // null instead of a viewer.
                return null;
            }

            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.LOW;
            }

            public boolean isProOnly() {
                return true;
            }
        };
        return new DocumentViewerFactory[] { factory };
    }
}
