/*
 * Creates a multi-user chat document for the chosen contacts on its own thread. It then queues the
 * window for the Swing thread, adds the document to the service's open set and attaches the
 * service's document listener. An IllegalStateException ends the thread silently, and an
 * XMPPException is shown in an error dialog.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.util.Collection;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPException;

class MultiUserChatCreator extends Thread {
    final Collection contacts;
    final String chatName;
    final ChatService chatService;

    MultiUserChatCreator(ChatService chatService, String threadName, Collection contacts, String chatName) {
        super(threadName);
        this.chatService = chatService;
        this.contacts = contacts;
        this.chatName = chatName;
    }

    @Override
    public void run() {
        try {

            // If this constructor throws, nothing is shown or registered.
            final MultiUserChatDocument newDoc = new MultiUserChatDocument(chatService.accountService, contacts, chatName);
            // The window is queued before the document joins documents and gets its listener, so
            // it can appear before either step is done.
            SwingUtilities.invokeLater(new Runnable() {
                final MultiUserChatDocument created = newDoc;

                public void run() {
                    chatService.showChatWindow(created);
                }
            });

            chatService.canAccept(newDoc);
            synchronized (chatService.documents) {
                chatService.documents.add(newDoc);
            }
            // The listener's onClosed removes this document from documents again.
            newDoc.setListener(chatService.createDocumentListener(newDoc));
        } catch (IllegalStateException e) {
            return;
        } catch (XMPPException e1) {
            Dialogs.showMessageDialog("Could not create chat session. Reason: " + e1.getMessage(), "Could Not Start Chat", null, Dialogs.DialogIcon.ERROR);
        }
    }
}
