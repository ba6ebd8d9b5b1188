/*
 * Represents one Endnote library record as a document. createFromBaseElement reads the title,
 * abstract, year, authors and source database out of a record element into fields and named field
 * values, and getSummary and toHTML turn those back into HTML for display. The "year" and
 * "database" field values are shared by key with getDisplayableFields and getPublicationDate. The
 * year also sets the document's creation date through applyDate, so publicationYear should be
 * filled in before applyDate runs.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.DefaultDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Publication;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * A record or citation from an Endnote library database
 *
 */
public class Endnote8Publication extends DefaultDocument implements Publication {

    public String title;
    public String abstractText;
    public List authors;
    /**
     * Zero stands for no known year, and in that case applyDate keeps the date it is given.
     */
    public int publicationYear = 0;
    /**
     * Constructor for 'empty' publication
     */
    public Endnote8Publication() {
    }

    /**
     * Sets the created date to January 1st of the publication year, keeping the current time of
     * day from the new calendar; for example, year 1998 gives 1 January 1998. newDate is used
     * unchanged only when the year is 0.
     */
    public final void applyDate(Date newDate) {
        int year = getPublicationYear();
        if(year != 0) {
            Calendar c = new GregorianCalendar();
            //January 1st
            c.set(year, 0, 1);
            newDate = c.getTime();
        }
        setCreated(newDate);
    }

    /**
     * Order matters: the base element is stored and read before applyDate runs, so a year found in
     * the record can replace newDate.
     */
    public Endnote8Publication(Element base, Date newDate) {
        super();
        setBaseElement(base);
        fromElement(base);
        applyDate(newDate);
    }

    /**
     * Each text value comes from the "style" child of its element. If the titles, abstract or
     * dates element is missing, that field is left as it is. A contributors element with an
     * authors child is required, and a titles or dates element that is present must hold a title
     * or year child, or a NullPointerException follows.
     */
    public void createFromBaseElement(Element base) {
        // Title
        Element titlesElement = base.getChild("titles");
        if (titlesElement != null) {
            title = titlesElement.getChild("title").getChildText("style");
        }
        // Abstract
        Element abstractElement = base.getChild("abstract");
        if (abstractElement != null) {
            abstractText = abstractElement.getChildText("style");
        }
        // Date
        Element times = base.getChild("dates");
        if (times != null) {
            // The year text must be a plain integer, otherwise parseInt throws
            // NumberFormatException.
            publicationYear = Integer.parseInt(times.getChild("year").getChildText("style"));
            setFieldValue("year", publicationYear);
        }

        // Authors
        Element element = base.getChild("contributors");
        element = element.getChild("authors");
        // A new list is made on each call, so authors from an earlier call are dropped; an authors
        // element with no author children gives an empty list.
        authors = new LinkedList();
        for (Element e : (List<Element>)element.getChildren("author")) {
            authors.add(e.getChildText("style"));
        }

        //the database file this record came from
        Element database = base.getChild("database");
        // "-" marks a record that has no database element.
        setFieldValue("database", database != null ? database.getAttributeValue("name") : "-");
    }

    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append(getTitle());
        summary.append("<br>");

        summary.append("<i>");
        // The list is appended through its toString, for example "[Smith, Jones]".
        summary.append(getAuthors());
        summary.append("</i>");
        summary.append("(");
        summary.append(getFieldValue("year"));
        summary.append(")&nbsp;");

        return summary.toString();
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder("");
        html.append("<table width=\"100%\">");
        html.append("<tr>");
        //Google link
        html.append("<td align=\"right\">");
        html.append(Utils.getGoogleScholarLinkHTML(this, "[Google scholar]"));
        html.append("</td>");
        html.append("</tr>");
        html.append("</table>");
        html.append("<h2>").append(getTitle()).append("</h2><p><b>");
        List authors = getAuthors();

        if(authors != null && authors.size() != 0) {
            Object[] authorsArray = authors.toArray();

            // Authors are joined with commas, and the last one with an ampersand: A, B, C gives
            // "A, B & C", two authors give "A & B", and one gives just "A".
            html.append(authorsArray[0]);

            for(int i = 1; i < authorsArray.length-1; i++) {
                html.append(", ").append(authorsArray[i]);
            }

            if(authorsArray.length > 1) {
                //last author so &
                html.append(" & ").append(authorsArray[authorsArray.length-1]);
            }
        }
        html.append(".</b></p><p>");
        html.append("</p><p>");
        //Abstract
        html.append( ( getAbstract() != null ? getAbstract() : "<i>No abstract available.</i>") );
        html.append("</p>");

        return html.toString();
    }

    public String getAbstract() {
        return abstractText;
    }

    public String getTitle() {
        return title;
    }

    public Date getPublicationDate() {
        Calendar c = Calendar.getInstance();
        // Reads the "year" field value set by createFromBaseElement; if it was never set, unboxing
        // the null fails. The date is 1 February of that year.
        c.set((Integer) getFieldValue("year"), Calendar.FEBRUARY, 1);
        return c.getTime();
    }

    public List getAuthors() {
        return authors;
    }

    public int getPublicationYear() {
        return publicationYear;
    }

    /**
     * The field codes "year" and "database" match the keys written in createFromBaseElement.
     */
    public List getDisplayableFields() {
        return Arrays.asList(
                DocumentField.createStringField("Year", "The year of publication", "year"),
                DocumentField.createStringField("File", "The endnoteImporter database", "database"));
    }


}
