/*
 * Handles multi-user chat invitations on the account's connection. An invitation from a jid that
 * is not one of the account's contacts is logged as severe and dropped. For any other invitation,
 * the inviter's roster entry, room, connection and reason go to an InvitationTask run on the Swing
 * event thread.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;

class InvitationHandler implements InvitationListener
{
    final ChatService chatService;

    InvitationHandler(ChatService chatService) {
        this.chatService = chatService;
    }

    public void invitationReceived(org.jivesoftware.smack.XMPPConnection xmppConnection, String room, String inviter, String reason, String password, Message message) {
        // Looks up the inviter among the account's contacts; null means the sender is unknown.
        final RosterEntryService rosterEntryService = RosterEntryLookup.findByJid(chatService.accountService, inviter);
        if(rosterEntryService == null) {
            ChatService.logger.severe(chatService.getParentService().getName() + " received a multi-user chat invitation from " + inviter
                    + ". This jid does not belong to one of the account's contacts.");
            return;
        }
        // A non-null reason is cut at its first '/' by ChatDocument.bareJid; a null reason stays
        // null.
        final String finalReason = reason == null ? reason : ChatDocument.bareJid(reason);
        final String finalRoom = room;
        final XMPPConnection finalXmppConnection = xmppConnection;
        // Starts empty and is handed to InvitationTask, which shares it.
        final AtomicReference<MultiUserChatDocument> docRef = new AtomicReference<MultiUserChatDocument>();
        // the invitation itself is handled on the event dispatch thread
        SwingUtilities.invokeLater(new InvitationTask(this, docRef, rosterEntryService, finalReason, finalRoom, finalXmppConnection, inviter));

    }
}
