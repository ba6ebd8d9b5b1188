package com.nordedex.geneious.publicapi.plugin;

import org.jdom.Element;

/**
 * Passes messages between the viewers shown side by side, e.g. so that selecting a region in one
 * sequence viewer selects it in the others.
 */
public abstract class DocumentViewerMessageHandler {

    /**
     * @param message        the message.
     * @param messageType    identifies the kind of message (and of the viewer that sent it).
     * @param mouseDragging  true while the user is still dragging the mouse.
     * @return true if the message was handled.
     */
    public abstract boolean handleMessage(Element message, String messageType, boolean mouseDragging);

    /**
     * @param sequenceSelection the new selection.
     * @param senderMessageType identifies the viewer that sent it.
     * @return true if the selection was taken.
     */
    public abstract boolean setSequenceSelection(SequenceSelection sequenceSelection, String senderMessageType);
}
