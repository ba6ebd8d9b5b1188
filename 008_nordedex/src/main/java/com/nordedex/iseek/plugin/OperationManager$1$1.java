/*
 * Runnable that carries an importer and a document list onto a background thread, where run passes
 * them to OperationManager$1.runOperationFor along with the action that created it.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentImporter;

import java.util.List;

public class OperationManager$1$1 implements Runnable {
    public final DocumentImporter importer;
    public final List list;
    public final OperationManager$1 outer;

    public OperationManager$1$1(OperationManager$1 o, DocumentImporter importer, List list) {
        this.outer = o;
        this.importer = importer;
        this.list = list;
    }

    public void run() {
        OperationManager$1.runOperationFor(outer, importer, list);
    }


}
