package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.Tree;

import org.jdom.Element;

/**
 * Saves the original text of imported nexus, newick and clustal files.
 *
 * Attached to the XMLElement of PluginDocument via the methods get(Element) and add(Element)
 *
 * To extract single alignments and trees in multi documents, use the get(BlockReaderCallback) method.
 *
 * Instances come from {@link Factory}, whose implementation is installed at start-up.
 */
public class ImportedFileOriginalText {

    public static final String NEXUS_FORMAT = "nexus";

    public static final String NEWICK_FORMAT = "newick";

    public static final String CLUSTAL_FORMAT = "clustal";

    public final String sourceText;
    public final String sourceFormat;
    public final int ordinalNumber;  // position in the file where document is located

    ImportedFileOriginalText(String format, String fileText, int ordinalNumber) {
        this.sourceText = fileText;
        this.sourceFormat = format;
        this.ordinalNumber = ordinalNumber;
    }

    ImportedFileOriginalText(Element origElement) {
        sourceFormat = origElement.getChildText("format");
        // Throws NumberFormatException when the "ordinal" child is missing or is not a whole
        // number.
        ordinalNumber = new Integer(origElement.getChildText("ordinal")).intValue();
        sourceText = origElement.getChildText("text");
    }

    /** i.e. get from a document */
    static ImportedFileOriginalText get(Element doc) {
        Element origElement = doc.getChild("OriginalSource");
        if (origElement != null) {
            return new ImportedFileOriginalText(origElement);
        } else {
            return null;  // not imported orig file
        }
    }

    /** i.e. add to a document */
    public void addTo(Element root) {
        Element src = new Element("OriginalSource");
        Utilities.addTextElement(src, "format", sourceFormat);
        // Written as decimal text so the Element constructor can parse it back with Integer.
        Utilities.addTextElement(src, "ordinal", "" + ordinalNumber);
        Utilities.addTextElement(src, "text", sourceText);
        root.addContent(src);
    }

    /** i.e. add to a document written for the given version; the element is the same for every version */
    public void addTo(Geneious.MajorVersion version, Element root) {
        addTo(root);
    }

    /**
     * The OriginalSource element has not changed since the oldest version documents are written for.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.Version6_0;
    }

    public List<Tree> getTrees() throws DocumentImportException {
        if (sourceFormat.equals(NEXUS_FORMAT)) {
            // One-slot array lets the anonymous callback pass its result out, since captured
            // locals must be final. It stays null if no trees block is delivered.
            final Object tA[] = new Object[] { null };
            NexusDocumentImporter.getBlock(sourceText, ordinalNumber, new BlockReaderCallback() {
                public boolean wantTrees() { return true; }
                public boolean wantAlign() { return false; }
                public void setTrees(List<Tree> trees) { tA[0] = trees; }
                public void setAlignedSequences(List<Sequence> alignments) { }
            });
            return (List<Tree>)tA[0];
        } else if (sourceFormat.equals(NEWICK_FORMAT)) {
            // Only the first tree of the text is returned, even if the text holds several.
            List<Tree> l = new ArrayList<Tree>(1);
            try {
                l.add(new NewickImporter(new StringReader(sourceText), true).importNextTree());
            } catch (IOException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } catch (ImportException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            return l;
        } else {
            return null;
        }
    }

    public List<Sequence> getAlignments() throws DocumentImportException {
        if (sourceFormat.equals(NEXUS_FORMAT)) {
            final Object aA[] = new Object[] { null };
            NexusDocumentImporter.getBlock(sourceText, ordinalNumber, new BlockReaderCallback() {
                public boolean wantTrees() { return false; }
                public boolean wantAlign() { return true; }
                public void setTrees(List<Tree> trees) { }
                public void setAlignedSequences(List<Sequence> alignments) { aA[0] = alignments; }
            });
            return (List<Sequence>)aA[0];
        } else {
            return null;
        }
    }

    /**
     * Do your best to only read in text to get what you need.
     * It's a callback so the code (Reader Block) that we might be calling doesn't have to be rewritten.
     */
    public void get(BlockReaderCallback callback) throws DocumentImportException {
        if (sourceFormat.equals(NEXUS_FORMAT)) {
            NexusDocumentImporter.getBlock(sourceText, ordinalNumber, callback);
        }
    }

    /**
     * wantTrees and wantAlign may be asked several times while one block is read, so they should
     * give the same answer each time.
     */
    public interface BlockReaderCallback {
        boolean wantTrees();
        boolean wantAlign();
        void setTrees(List<Tree> trees);
        void setAlignedSequences(List<Sequence> alignments);
    }

    /**
     * Creates instances; the program installs its implementation with {@link #setImplementation}.
     */
    public static abstract class Factory {
        private static Factory implementation;

        public static void setImplementation(Factory factory) {
            implementation = factory;
        }

        /** The original text of a document imported from a file in the given format. */
        public static ImportedFileOriginalText create(String format, String text, int ordinalNumber) {
            return implementation._create(format, text, ordinalNumber);
        }

        /** The original text stored in a document's XML, or null if it holds none. */
        public static ImportedFileOriginalText create(Element doc) {
            return implementation._create(doc);
        }

        protected abstract ImportedFileOriginalText _create(String format, String text, int ordinalNumber);

        protected abstract ImportedFileOriginalText _create(Element doc);
    }

}
