package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.sequence.Sequence;

/**
 * A document that is also a sequence.
 */
public interface SequenceDocument extends Sequence, PluginDocument {
}
