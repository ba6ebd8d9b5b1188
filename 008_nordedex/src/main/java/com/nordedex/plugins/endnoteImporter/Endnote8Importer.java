/*
 * Imports Endnote 8 XML files. parseFile builds a JDOM document with external entities turned off.
 * parseRecords checks that the root is xml and turns each record under records into an
 * Endnote8JournalArticle when isJournalArticle holds, or an Endnote8Publication otherwise. Each
 * document is stamped with the file's last-modified date. Any parse failure shows one message and
 * yields null.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.Utilities;
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class Endnote8Importer implements DocumentFileImporter {
    private PluginDocument[] parseFile(File file, Date date) {
        SAXBuilder bld = new SAXBuilder();
        // do not resolve external entities from the imported file
        bld.setFeature("http://xml.org/sax/features/external-general-entities", false);
        bld.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            return parseRecords(bld.build(file).getRootElement(), date).toArray(new PluginDocument[0]);
        } catch (JDOMException e) {
            // reported below
        } catch (IOException e) {
            // reported below
        } catch (NullPointerException ee) {
            // reported below
        }
        // All three kinds of failure reach this point, and the caller receives null rather than an
        // empty array.
        GuiUtils.showMessage(null, "File is not a valid Endnote file.", " Import failed", JOptionPane.OK_OPTION);
        return null;
    }

    private List parseRecords(Element e, Date date) throws IOException {
        // The root name is compared ignoring case, and parseFile catches the IOException thrown
        // here.
        if (e.getName().equalsIgnoreCase("xml") == false) {
            throw new IOException("This file does not appear to be an Endnote XML file.");
        }
        Element records = e.getChild("records");
        List recs = records.getChildren("record");
        List pdrs = new ArrayList();
        for (Object rec : recs) {
            Element record = (Element) rec;
            pdrs.add(isJournalArticle(record) ? new Endnote8JournalArticle(record, date) : new Endnote8Publication(record, date));
        }
        return pdrs;
    }

    public static boolean isJournalArticle(Element e) {
        Element refType = e.getChild("ref-type");
        if (refType != null) {
            // Only an exact, case-sensitive name of Journal Article qualifies. A missing ref-type
            // element or name attribute gives a generic publication.
            return "Journal Article".equals(refType.getAttributeValue("name"));
        }
        return false;
    }

    public final String getFileTypeDescription() {
        return Utilities.fileTypeDescriptionWithExtensions("Endnote (8.0)", new String[]{".xml"});
    }

    public final FilenameFilter getFilenameFilter() {
        return Utilities.simpleFileTypeFilter(".xml");
    }

    public final AutoDetectStatus tentativeAutoDetect(File file, String firstSomeCharacters) {
        String xmlId = "<?xml ";
        // Leading whitespace is trimmed first. Any XML declaration yields only MAYBE because other
        // XML formats begin the same way, and everything else is rejected.
        if (firstSomeCharacters.trim().startsWith(xmlId)) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public final PluginDocument[] importDocuments(File file, ProgressListener progressListener) {
        // The file's modification time becomes the documents' date, and File.lastModified gives 0
        // for a missing file.
        return parseFile(file, new Date(file.lastModified()));
    }
}
