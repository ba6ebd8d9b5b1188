/*
 * Base panel holding a list of AnnotatedDocument objects for a subclass to display. setDocument
 * and setDocuments replace the list, move documentListener from the old documents to the new ones
 * and call refresh. refresh also runs whenever a held document reports a change. Subclasses supply
 * the display component, status provider, selection handling and reset, and getDescription builds
 * a title from the held documents.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.Publication;
import com.nordedex.geneious.publicapi.documents.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.panels.StatusProvider;

/**
 * This shows a component for viewing or editing some information
 *
 */
abstract public class DocumentPanel extends JPanel {

    public List documents;

    public DocumentPanel() {
        this.documents = new ArrayList();        
    }

    public final void setDocument( AnnotatedDocument document ) {
        List documents = new ArrayList();
        // A null document gives an empty list.
        if(document!=null) documents.add(document);
        setDocuments(documents);
    }

    /**
     * Refreshes the panel after a change to one of its documents. Held in this field because the
     * documents keep only weak references to it.
     */
    private final DocumentListener documentListener = new DocumentListener() {
        public void documentChanged(AnnotatedPluginDocument target, boolean historyEntryCreated) {
            refresh();
        }
    };

    public final void setDocuments( List documents ) {
        Logs.logFineSilently("setDocs");
        // Detaches from the old documents before clearing so they stop refreshing this panel.
        for( AnnotatedDocument document : (List<AnnotatedDocument>) this.documents) {
            document.removeWeakReferenceDocumentListener(documentListener);
        }
        this.documents.clear();
        // Copies the caller's elements, so later changes to that list don't reach this panel.
        this.documents.addAll(documents);
        for( AnnotatedDocument document : (List<AnnotatedDocument>) this.documents) {
            document.addWeakReferenceDocumentListener(documentListener);
        }
        refresh();
    }

    abstract public void refresh();

    abstract public StatusProvider getStatusProvider();

    /**
     * Returns the first document, or null when none is held.
     */
    public final AnnotatedDocument getDocument() {
        if(documents.size()>0) {
            return (AnnotatedDocument)documents.get(0);
        }
        else {
            return null;
        }
    }

    abstract public JComponent getDisplayComponent();

    abstract public SelectionWithState getSelection();

    abstract public void setSelection( SelectionWithState selection );

    abstract public void reset();

    /**
     * Picks the first case that fits: one Publication with a non-empty title gives "Publication:
     * title", then a sequence gives "Sequence: name", a TaxonomyDocument gives "Taxonomy" plus any
     * name, and otherwise a non-empty name. Several documents give "AnnotatedDocument List", and
     * every other case gives "AnnotatedDocument".
     */
    public final String getDescription() {
        int size = documents.size();
        if(size==1) {
            AnnotatedDocument document = (AnnotatedDocument)documents.get(0);
            String name = document.getName();

            Class docClass = document.getDocumentClass();
            if (Publication.class.isAssignableFrom(docClass)) {
                Publication publication = (Publication)document.getDocumentOrNull();
                String title = publication.getTitle();
                if(title.length()>0) {
                    return "Publication: " + title;  
                }
            }
            if (SequenceDocument.class.isAssignableFrom(docClass)) {
                assert name != null;
                return "Sequence: " + name;
            }
            else if (document instanceof TaxonomyDocument) {
                return "Taxonomy" + (name != null ? ": " + name : "");
            }

            if(name != null && name.length()>0) return name;
        }
        else if(size>1) {
            return "AnnotatedDocument List";
        }
        return "AnnotatedDocument";

    }
}
