/*
 * Wraps one PDF file as a host document that can be stored, searched, displayed and exported. The
 * parsed PDFBox document lives in pdDocument. When the object is rebuilt through the no-argument
 * constructor and fromElement, only the decoded bytes are held in rawData until getDocument first
 * parses them and drops the bytes. toElement, getSearchContent and export all go through
 * getDocument, so they work in either state. The display and summary methods read the title,
 * author and subject taken from the PDF's information dictionary.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Exportable;
import com.nordedex.geneious.publicapi.documents.LocalCreated;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.utilities.Base64Coder;
import com.nordedex.utilities.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.pdfbox.exceptions.COSVisitorException;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.util.PDFTextStripper;

/**
 * PDF document backed by a PDFBox PDDocument.
 */
public class PDFPluginDocument implements PluginDocument, Exportable, AdditionalSearchContent {
    
    private String title = null;
    private String author = null;
    private String subject = null;
    private PDDocument pdDocument;
    private String name;
    private LocalCreated localCreated;
    
    /**
     * Holds the PDF bytes restored by fromElement until getDocument parses them and sets this back
     * to null.
     */
    public byte[] rawData = null;
    
    public PDFPluginDocument() {
    }


    public PDFPluginDocument(File file) 
    throws IOException {

        PDDocumentInformation info;
        Calendar calendar;
        Date created;
        
        name = file.getName();
        pdDocument = PDDocument.load(file);
        info = pdDocument.getDocumentInformation();
        // The creation date stored inside the PDF takes precedence, and the file's last-modified
        // time is used only when the PDF has none.
        if ((calendar = info.getCreationDate()) != null) {
            created = calendar.getTime();
        } else {
            created = new Date(file.lastModified());
        }
        
        title = info.getTitle();
        author = info.getAuthor();
        subject = info.getSubject();
        localCreated = new LocalCreated(created);
    }


    public Element toElement() {
        
        Element element;
        
        element = new Element("PDFDocument");
        Utils.addTextElement(element, "name", name);
        localCreated.add(element);
        // Metadata elements are written only when present, and JDOM's getChildText returns null
        // for a missing child, so absent values come back as null in fromElement.
        if (title != null) Utils.addTextElement(element, "title", title);
        if (author != null) Utils.addTextElement(element, "author", author);
        if (subject != null) Utils.addTextElement(element, "subject", subject);

        { // add the content of the pdf file as raw data
            ByteArrayOutputStream out;
            byte[] rawdata;

            out = new ByteArrayOutputStream();
            try {
                // Saving through getDocument re-serializes the current PDF, so the element carries
                // the whole file as Base64 text and can be restored without the source file.
                getDocument().save(out);
            } catch(Exception e) {
                assert false;
            }
            rawdata = out.toByteArray();
            Utils.addTextElement(element, "rawdata", new String(Base64Coder.encode(rawdata)));
        }


        return element;
    }
    
    
    public void fromElement(Element e) {
        name = e.getChildText("name");
        localCreated = new LocalCreated(e);
        title = e.getChildText("title");
        author = e.getChildText("author");
        subject = e.getChildText("subject");
        // The bytes are only decoded here, and parsing is deferred to getDocument.
        rawData = Base64Coder.decode(e.getChildText("rawdata").toCharArray());
    }
    
    
    public final PDDocument getDocument() {
        if (pdDocument == null) {
            assert rawData != null;
            try {
                pdDocument = PDDocument.load(new ByteArrayInputStream(rawData));
                // rawData is cleared only after a successful load. If parsing fails, the bytes are
                // kept, pdDocument stays null and null is returned.
                rawData = null;
            } catch(IOException e) {
                // on failure the document stays unloaded
            }
        }
        return pdDocument;
    }


    public AdditionalSearchContent.Result[] getSearchContent() {
        try {
            PDFTextStripper stripper;
            stripper = new PDFTextStripper();
            // The whole document's text is extracted with PDFTextStripper and returned as a single
            // result, and an IOException during extraction makes the method return null instead.
            String text = stripper.getText(getDocument());
            return new AdditionalSearchContent.Result[] {
                    new AdditionalSearchContent.Result( null, text ) };
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Because the list is static, it is built once from whichever instance first calls
     * getDisplayableFields, and every later instance gets that same list whatever its own
     * metadata. For example, if the first document has only a title, all documents then show just
     * the Title field.
     */
    public static List cachedDisplayableFields = null;

    public List getDisplayableFields() {
        DocumentField field;
        if (cachedDisplayableFields == null) {
            cachedDisplayableFields = new ArrayList();
            if (title != null) {
                field = 
                        DocumentField.createStringField("Title", "PDF document title", "title");
                cachedDisplayableFields.add(field);
            }
            if (author != null) {
                field = 
                        DocumentField.createStringField("Author", "PDF document author", "author");
                cachedDisplayableFields.add(field);
            }
            if (subject != null) {
                field = 
                        DocumentField.createStringField("Subject", "PDF document subject", "subject");
                cachedDisplayableFields.add(field);
            }
        }
        return cachedDisplayableFields;
    }


    /**
     * These codes match those given to the fields in getDisplayableFields, and an unknown code
     * yields null.
     */
    public Object getFieldValue(String code) {
        if (code.equals("title")) return title;
        if (code.equals("subject")) return subject;
        if (code.equals("author")) return author;
        return null;
    }


    public String getName() {
        return name;
    }


    public URN getURN() {
        return null;
    }


    public Date creationDate() {
        return localCreated.created;
    }


    public String getSummary() {
        // Title is preferred, then subject, then the file name, so a PDF with no title but the
        // subject "Report" is summarised as "Report".
        if (title != null) return title;
        if (subject != null) return subject;
        return name;
    }


    public String toHTML() {
        return "To view " +   getName() + ", Double-click on the document line in the table";
    }


    public final boolean canExport(Exportable.Format format) {
        
        if (format == Exportable.Format.PDF) return true;

        return false;
    }


    public final boolean export(Exportable.Format format, OutputStream out)
            throws IOException {

        if (canExport(format)) {
            try {
                getDocument().save(out);
            } catch (COSVisitorException e) {
                // PDFBox's COSVisitorException is rethrown as an IOException carrying only its
                // message, so callers handle a single exception type.
                throw new IOException(e.getMessage());
            }
            return true;
        }
        return false;
    }

}
