/*
 * Adds journal fields to an Endnote8Publication. createFromBaseElement reads the base fields
 * through the superclass, then takes the journal title, volume, pages and affiliation from the
 * style child of the matching record elements. The getters expose these values to JournalArticle
 * users such as Endnote8Exporter. toHTML assembles a citation line, title, authors, affiliation
 * and abstract into HTML.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.JournalArticle;
import com.nordedex.geneious.publicapi.documents.Publication;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class Endnote8JournalArticle extends Endnote8Publication implements JournalArticle {
    public String journalTitle = null;
    public String volume = null;
    public String pagesString = null;
    public String affiliation = null;

    /**
     * This constructor leaves every journal field null and reads no element.
     */
    public Endnote8JournalArticle() {
    }

    /**
     * The fields are read from the element before the date is applied.
     */
    public Endnote8JournalArticle(Element baseElement, Date modifiedDate) {
        super();
        setBaseElement(baseElement);
        createFromBaseElement(baseElement);
        applyDate(modifiedDate);
    }

    @Override
    public void createFromBaseElement(Element baseElement) {
        super.createFromBaseElement(baseElement);
        Element periodical = baseElement.getChild("periodical");
        if (periodical != null) {
            Element fullTitle = periodical.getChild("full-title");
            // A periodical without a full-title child makes fullTitle null, so this call throws
            // NullPointerException, and parseFile turns that into a failed import.
            journalTitle = fullTitle.getChildText("style");
        }

        Element vol = baseElement.getChild("volume");
        if (vol != null) {
            // getChildText returns null when there is no style child, so absent values stay null.
            volume = vol.getChildText("style");
        }

        Element pages = baseElement.getChild("pages");
        if (pages != null) {
            pagesString = pages.getChildText("style");
        }
        Element addressElement = baseElement.getChild("auth-address");
        if(addressElement != null){
            affiliation = addressElement.getChildText("style");
        }

    }


    @Override
    public String getSummary() {
        return JournalArticle.Utils.getSummary(this);
    }

    public String getJournalTitle() {
        return journalTitle;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * Page numbers are not parsed and only the raw pages text is kept, so the start and end pages
     * are 0 and the page code is null.
     */
    public int getStartPage() {
        return 0;
    }

    public int getEndPage() {
        return 0;
    }

    public String getPageCode() {
        return null;
    }

    public String getPagesString() {
        return pagesString;
    }

    public String getAffiliation() {
        return affiliation;
    }

    @Override
    public String toHTML() {
        StringBuilder sb = new StringBuilder("");
        String pages = getPagesString();
        String volume = getVolume();
        // With volume 12 and pages 3-9, the citation line becomes journal. year. <b>12</b>:3-9.
        // With neither a volume nor pages, it is the journal and year followed by a lone period.
        String line3 = getJournalTitle() + ". " + getPublicationYear() + ". ";
        line3 += volume != null ? ("<b>" + getVolume() + "</b>") : "";
        line3 += pages != null ? (":" + getPagesString() + ".") : ".";

        sb.append("<table width=\"100%\">");
        sb.append("<tr>");
        sb.append("<td>");
        sb.append(line3);
        sb.append("</td>");
            sb.append("<td align=\"right\">");
                sb.append(Publication.Utils.getGoogleScholarLinkHTML(this,"[Google scholar]"));
            sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");

        sb.append("<h2>").append(getTitle()).append("</h2>");
        sb.append("<p><b>");
        List authors = getAuthors();
        if (authors != null && authors.size() != 0) {
            Object[] objects = authors.toArray();
            sb.append(objects[0]);
            // Authors A, B and C print as A, B & C. The loop writes the middle names with commas,
            // the last name is joined with an ampersand, and a single author stands alone.
            for (int i = 1; i < objects.length - 1; i++) {
                sb.append(", ").append(objects[i]);
            }
            if (objects.length > 1) {
                sb.append(" & ").append(objects[objects.length - 1]);
            }
        }
        sb.append("</b></p><p>");
        String affiliation = getAffiliation();
        // A missing affiliation or abstract is replaced by an italic placeholder, so every
        // paragraph has content.
        if (affiliation == null) {
            affiliation = "<i>No affiliation information.</i>";
        }
        sb.append(affiliation);
        sb.append("</p><p>");
        String ab = getAbstract();
        if(ab == null){
            ab = "<i>No abstract available.</i>";
        }
        sb.append(ab);

        sb.append("</p>");
        return sb.toString();

    }
}
