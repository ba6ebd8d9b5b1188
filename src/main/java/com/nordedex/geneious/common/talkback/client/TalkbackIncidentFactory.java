package com.nordedex.geneious.common.talkback.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers what goes into an incident (error) report besides the error itself: the errors that were masked
 * (judged harmless and not shown) earlier in the session.
 */
public class TalkbackIncidentFactory {
    private static final List<String> maskedErrors = new ArrayList<String>();

    /**
     * The class has only static members and cannot be instantiated.
     */
    private TalkbackIncidentFactory() {}

    /**
     * Records an error that was not shown to the user, so a later report can mention it.
     * @param description a short description of the error
     */
    public static synchronized void addMaskedError(String description) {
        maskedErrors.add(description);
    }

    /**
     * @return the errors masked so far this session, oldest first
     */
    public static synchronized List<String> getMaskedErrors() {
        return new ArrayList<String>(maskedErrors);
    }
}
