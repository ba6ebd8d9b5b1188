/*
 * Shared option names, length limits, the document field that records why oligo characteristics
 * could not be calculated, and a helper that reads that reason back from a document.
 */
package com.nordedex.plugins.primerDesign.characteristics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

public class CharacteristicsConstants {

    public static final String DISABLE_CHARACTERISTICS_OPTION = "disableGenerateCharacteristicsOption";
    public static final String PRIMER_ELSE_PROBE_OPTION = "primerElseProbeOption";

    public static final int LENGTH_THRESHOLD = 36;

    /**
     * MAX_LENGTH_MESSAGE embeds this limit, so it reads "exceeded max length of 60bp".
     */
    public static final int MAX_OLIGO_LENGTH = 60;
    public static final DocumentField CHARACTERISTICS_FAILURE_REASON_FIELD = new DocumentField("Characteristics Failure Reason",
            "A field containing an enumerated value as to why characteristics couldn't be calculated",
            "reasonCharacteristicsFailedField", String.class, false, false);

    public static String MAX_LENGTH_MESSAGE = "exceeded max length of "+MAX_OLIGO_LENGTH+"bp";

    public static final String NEW_OLIGO_OPERATION_ID = "com.nordedex.plugins.primerDesign.NewOligoOperation";

    /**
     * Reads the failure-reason field and casts it to String, the field's declared type.
     */
    public static String getCharacteristicsFailureReason(AnnotatedPluginDocument annotatedPluginDocument) {
        return (String)annotatedPluginDocument.getFieldValue(CHARACTERISTICS_FAILURE_REASON_FIELD);
    }

}
