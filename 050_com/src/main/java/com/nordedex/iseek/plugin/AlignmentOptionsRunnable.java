/*
 * Shows the options dialog for a category operation ahead of an alignment;
 * DocumentOperationRegistry.performAlignment runs it through ThreadUtilities.invokeNowOrWait and
 * reads the results back through the two shared atomics. OptionsPreparer runs first, and the
 * dialog then shows whatever optionsRef holds; accepted records whether the user confirmed it.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class AlignmentOptionsRunnable implements Runnable {
    final AtomicReference optionsRef;
    final OperationCategoryManager.CategoryOperation operation;
    final AnnotatedPluginDocument[] documents;
    final AtomicBoolean accepted;

    AlignmentOptionsRunnable(AtomicReference optionsRef, OperationCategoryManager.CategoryOperation operation, AnnotatedPluginDocument[] documents, AtomicBoolean accepted) {
        this.optionsRef = optionsRef;
        this.operation = operation;
        this.documents = documents;
        this.accepted = accepted;
    }

    @Override
    public void run() {
        try {
            new OptionsPreparer(this).prepare();
            accepted.set(Dialogs.showOptionsDialog((Options)optionsRef.get(), operation.getActionOptions().getName(), true, null));
        } catch (DocumentOperationException e) {
            ErrorReporter.showError(e, true);
            // Setting false here makes a failed preparation look like a declined dialog, so
            // performAlignment returns null instead of running.
            accepted.set(false);
        }
    }
}
