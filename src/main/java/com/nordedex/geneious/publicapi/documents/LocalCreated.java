/*
 * Holds a creation date and writes it to XML as a "date" child containing milliseconds since the
 * epoch, which the Element constructor reads back.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.util.Date;

import org.jdom.Element;

public class LocalCreated {

    public final Date created;

    public LocalCreated() {
        this.created = new Date(System.currentTimeMillis());
    }

    public LocalCreated(Date date) {
        this.created = (date != null) ? date : new Date(System.currentTimeMillis());
    }

    public LocalCreated(Element rootElement) {
        Date created = null;
        String dateText = rootElement.getChildText("date");
        if (dateText != null) {
            try {
                long time = Long.parseLong(dateText);
                created = new Date(time);
            } catch (NumberFormatException e) {
                // dateText that is present, but invalid
            }
        }
        // When the date child is missing or is not a number, created stays null, unlike the other
        // constructors, which fall back to the current time.
        this.created = created;
    }

    public void add(Element root) {
        Utilities.addTextElement(root, "date", "" + created.getTime());
    }



}
