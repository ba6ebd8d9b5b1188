/*
 * Holds a sequence's name, description, date, type and annotations, all set once in the
 * constructor. The annotations are copied into an unmodifiable list, and getAnnotations gives out
 * only an iterator over it.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Holds the metadata parsed for a sequence document.
 */
public class MetaData {

    private final String name;
    private final String description;
    private final Date date;
    private final SequenceType sequenceType;
    private final List<SequenceAnnotation> annotations;

    public MetaData(String name, String description, Date date, SequenceType sequenceType, List<SequenceAnnotation> annotations) {
        this.name = name;
        this.description = description;
        this.date = date;
        this.sequenceType = sequenceType;
        // Copying means later changes to the caller's list do not show here; a null list throws
        // NullPointerException from the ArrayList constructor.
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

}
