/*
 * Writes an array of documents to an Endnote 8 XML file whose root, xml, holds a records element.
 * Endnote8Publication documents contribute the record element they were built from. Other
 * JournalArticle documents are converted by toRecordElement, and any other document is skipped.
 * The finished tree is written in JDOM compact format through a UTF-8 writer.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.JournalArticle;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Endnote8Exporter {
    public static void export(File file, PluginDocument[] pds) throws IOException {
        Element e = new Element("xml");
        Element records = new Element("records");
        e.addContent(records);
        for (PluginDocument pd : pds) {
            Content me = null;
            // Endnote8JournalArticle extends Endnote8Publication, so it takes this branch and
            // keeps its original element instead of being rebuilt.
            if (pd instanceof Endnote8Publication) {
                // JDOM rejects content that still has a parent, so the element is detached first.
                // After this it belongs to the output tree rather than to its earlier parent.
                me = ((Endnote8Publication)pd).getBaseElement().detach();
            } else if (pd instanceof JournalArticle) {
                me = toRecordElement((JournalArticle)pd);
            }
            if (me != null) {
                records.addContent(me);
            }
        }
        // The file is opened only after the whole tree has been built, so an exception while
        // building the tree leaves no file written.
        Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());
        outputter.output(e, fw);
        fw.close();
    }

    /**
     * Builds a record with its children in a fixed order: database, source-app, contributors,
     * optional auth-address, titles, periodical, pages, volume, dates and optional abstract.
     * createStyleElement wraps each text value.
     */
    private static Element toRecordElement(JournalArticle ja) {
        Element rec = new Element("record");
        Element database = new Element("database");
        database.addContent("A");
        rec.addContent(database);

        Element sourceApp = new Element("source-app");
        String name = "Endnote";
        sourceApp.setAttribute("name", name);
        sourceApp.setAttribute("version", "8.0");
        sourceApp.addContent(name);
        rec.addContent(sourceApp);

        {
            Element contributors = new Element("contributors");
            {
                Element authors = new Element("authors");
                contributors.addContent(authors);
                // The cast through the raw List treats the authors as Strings without checking
                // them, so a non-String entry throws ClassCastException inside this loop.
                for (String author : (List<String>) (List) ja.getAuthors()) {
                    Element authorElement = new Element("author");
                    authorElement.addContent(createStyleElement(author));
                    authors.addContent(authorElement);
                }
            }
            rec.addContent(contributors);
        }

        // Affiliation and abstract are added only when they are present, while the other fields
        // are always written.
        if(ja.getAffiliation() != null){
            Element authAddress = new Element("auth-address");
            authAddress.addContent(createStyleElement(ja.getAffiliation()));
            rec.addContent(authAddress);
        }

        {
            Element titles = new Element("titles");
            Element title = new Element("title");
            Element secondaryTitle = new Element("secondary-title");
            titles.addContent(title);
            titles.addContent(secondaryTitle);
            title.addContent(createStyleElement(ja.getTitle()));
            secondaryTitle.addContent(createStyleElement(ja.getJournalTitle()));
            rec.addContent(titles);
        }

        {
            Element periodical = new Element("periodical");
            {
                Element fullTitle = new Element("fullTitle");
                periodical.addContent(fullTitle);
                fullTitle.addContent(createStyleElement(ja.getJournalTitle()));
            }
            rec.addContent(periodical);
        }

        {
            Element pages = new Element("pages");
            pages.addContent(createStyleElement(ja.getPagesString()));
            rec.addContent(pages);
        }

        {
            Element volume = new Element("volume");
            volume.addContent(createStyleElement(ja.getVolume()));
            rec.addContent(volume);
        }

        {
            Element dates = new Element("dates");
            Element year = new Element("year");
            dates.addContent(year);
            // Appending an empty string turns the publication year into its decimal text.
            year.addContent(createStyleElement(ja.getPublicationYear() + ""));
            rec.addContent(dates);
        }

        if(ja.getAbstract() != null){
            Element abStract = new Element("abstract");
            abStract.addContent(createStyleElement(ja.getAbstract()));
            rec.addContent(abStract);
        }

        return rec;
    }

    /**
     * Wraps the text in a style element with fixed face, font and size attributes. The importer
     * reads the same child back with getChildText("style").
     */
    private static Element createStyleElement(String text) {
        Element e = new Element("style");
        e.setAttribute("face", "normal");
        e.setAttribute("font", "default");
        e.setAttribute("size", "100%");
        e.addContent(text);
        return e;
    }
}
