/*
 * Options for primer annotation: an optional primer selection and a minimum percent identity.
 */
package com.nordedex.plugins.alignment.primerscreening;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;

public class PrimerAnnotationOptions extends Options {
    private final IntegerOption percentIdentity;
    /**
     * The field initializer runs before the constructor body, so the option already exists when
     * the constructor configures it.
     */
    private final DocumentSelectionOption primerDocuments = addPrimerSelectionOption("primers", "",
            DocumentSelectionOption.FolderOrDocuments.EMPTY, true, Collections.emptyList());

    public PrimerAnnotationOptions() {
        primerDocuments.setSpanningComponent(true);
        // When this returns an empty list, the generator searches the database for primers itself.
        primerDocuments.setAllDocumentsUsedWhenNothingSelected(true);
        // Default 80, allowed range 20 to 100; getPercentIdentity wraps the value in a Percentage
        // that each match is compared against.
        percentIdentity = addIntegerOption(
                "percentIdentity",
                "Minimum % Identity:",
                80, 20, 100
        );
        percentIdentity.setDescription("Minimum percentage identity between the primer sequence and the primer bind site on the fragment");
    }

    public Percentage getPercentIdentity() {
        return new Percentage(percentIdentity.getValue());
    }

    public List<AnnotatedPluginDocument> getPrimerDocuments() {
        return primerDocuments.getDocuments();
    }
}
