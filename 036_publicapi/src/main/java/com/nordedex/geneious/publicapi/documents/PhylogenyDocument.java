/*
 * Joins the compatible tree set and sequence alignment types into one type.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;

public interface PhylogenyDocument extends CompatibleTreeSetDocument, SequenceAlignment {

}
