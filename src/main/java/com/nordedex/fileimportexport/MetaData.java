/*
 * Immutable holder for the header values an importer extracts from one record: name, description,
 * date, sequence type, circularity and annotations. EmblMetaData extends it with EMBL accession
 * and organism fields.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class MetaData {
    private final String name, description;
    private final Date date;
    private final SequenceType sequenceType;
    private final boolean circular;
    private final List<SequenceAnnotation> annotations;

    public MetaData(String name, String description, Date date, SequenceType sequenceType, List<SequenceAnnotation> annotations, boolean circular) {
        this.name = name;
        this.description = description;
        this.date = date;
        this.sequenceType = sequenceType;
        this.circular = circular;
        // The list is copied and then wrapped, so later changes to the caller's list are not seen.
        // The iterator from getAnnotations rejects remove(), and a null list throws here.
        this.annotations = Collections.unmodifiableList(new ArrayList<SequenceAnnotation>(annotations));
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    public Iterator<SequenceAnnotation> getAnnotations() {
        return annotations.iterator();
    }

    public boolean isCircular() {
        return circular;
    }
}
