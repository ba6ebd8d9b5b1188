package com.nordedex.plugins.local;

import java.util.Iterator;

import org.apache.lucene.document.Document;

class DirectoryRepositorySearchIndex$7 implements Iterable<Document> {

    @Override
    public Iterator<Document> iterator() {
        // Each call builds a new iterator over this object, yet every one shares the single
        // val$documents iterator stored here.
        return new DirectoryRepositorySearchIndex$8(this);
    }

    final DirectoryRepositorySearchIndex this$0;
    final String val$fieldName;

    final String val$value;

    final Iterator val$documents;

    DirectoryRepositorySearchIndex$7(DirectoryRepositorySearchIndex searchindex, String s, String s1, Iterator iterator) {
        this$0 = searchindex;

        val$fieldName = s;
        val$value = s1;
        val$documents = iterator;
    }
}
