/*
 * Takes incoming chat-type XMPP messages, ignores those whose sender domain is the configured chat
 * domain, and passes each remaining message to a new OneToOneChatCreator, started with start().
 */
package com.nordedex.plugins.p2p.Chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

class ChatMessageListener implements PacketListener {
    final ChatService chatService;

    ChatMessageListener(ChatService chatService) {
        this.chatService = chatService;
    }

    public void processPacket(Packet packet) {
        Message xMessage = (Message) packet;

        // only respond to normal chat messages
        if(xMessage.getType() != Message.Type.CHAT) return;

        // Keeps the text after '@' and drops any '/resource', so "user@host/res" gives "host";
        // with no '@', indexOf returns -1 and the whole sender string is kept.
        String serviceFrom = xMessage.getFrom().substring(xMessage.getFrom().indexOf('@') + 1);
        if(serviceFrom.contains("/")) {
            serviceFrom = serviceFrom.substring(0, serviceFrom.indexOf('/'));
        }
        // Senders on the CHAT_SERVICE domain never lead to a one-to-one chat here.
        if(serviceFrom.equals(ChatService.chatDomain)) return;

        (new OneToOneChatCreator(this, "Create 1on1 chat", xMessage)).start();
    }
}
