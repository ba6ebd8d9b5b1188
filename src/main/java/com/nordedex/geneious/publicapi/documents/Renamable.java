package com.nordedex.geneious.publicapi.documents;

/**
 * A PluginDocument whose name can be changed.
 */
public interface Renamable {

    /**
     * @param newName the new name of the document
     */
    void setName(String newName);
}
