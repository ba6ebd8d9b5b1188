/*
 * Pairs a list of added URNs with a list of removed ones; both start empty, are public and can be
 * changed by any holder.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

public class UrnChanges {

    public List<URN> addedUrns = new ArrayList<URN>();
    public List<URN> removedUrns = new ArrayList<URN>();
    
}
