/*
 * Provides the unsearchable chat service for one Jabber account and keeps the open chat documents
 * in a shared set. setConnected attaches or detaches the incoming message and invitation listeners
 * on the account's XMPP connection. On the Swing thread it also reports the new state to
 * connection listeners, such as the New Chat action's enabled flag. startChat reuses or creates a
 * one-to-one document matched by bare jid. startMultiUserChat gathers contacts in a dialog and
 * leaves creation to a MultiUserChatCreator thread. showChatWindow builds one frame per document
 * and keeps a viewer per one-to-one jid for reuse.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.common.privateapi.i;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

import unnamed.Settings;

public class ChatService extends DatabaseService implements i
{
    /**
     * Read once, when the class loads, from the CHAT_SERVICE setting; ChatMessageListener compares
     * sender domains against it.
     */
    public static final String chatDomain;

    static {
        chatDomain = Settings.getInstance().getProperty("CHAT_SERVICE");
    }


    final JabberAccountService accountService;

    /**
     * One viewer per one-to-one chat, keyed by the roster entry's jid exactly as getJid returns
     * it, not bared; multi-user chats are never stored here.
     */
    private final Map<String, ChatViewer> chatViewers = new HashMap<String, ChatViewer>();

    static Logger logger = Logger.getLogger(ChatService.class.getName());
    /**
     * Written on the Swing thread under the connectionListeners lock and read under the same lock
     * by createNewChatAction to set an action's starting state.
     */
    private boolean online = false;
    private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
    /**
     * True while both listeners are attached, so setConnected acts only on a change and never
     * registers them twice.
     */
    boolean listening = false;
    /**
     * Created once and reused so that removePacketListener and removeInvitationListener get the
     * same instances that were added.
     */
    private PacketListener messageListener = new ChatMessageListener(this);
    private InvitationListener invitationListener = new InvitationHandler(this);

    /**
     * Contains all the open chat documents.
     */
    final Set<ChatDocument> documents = new HashSet<ChatDocument>();

    public boolean isBrowsable()
    {
        return true;
    }

    public ChatService(JabberAccountService accountService)
    {
        this.accountService = accountService;
    }

    @Override
    public String getName()
    {
        return "Chat";
    }

    @Override
    public String getDescription()
    {
        return "Chat with " + accountService.getName();
    }

    public String getHelp()
    {
        return new StringBuilder("Chat").toString();
    }

    public Icons getIcons()
    {
        return null;
    }

    public String getUniqueID()
    {
        // Appending "_chat" to the account's id gives each account's chat service its own id.
        return accountService.getUniqueID() + "_chat";
    }

    @Override
    public QueryField[] getSearchFields()
    {
        return new QueryField[0];
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToInclude)
            throws DatabaseServiceException
    {
        // Listed as browsable but offers no search fields; any retrieve call throws.
        throw new UnsupportedOperationException("You can't search a chat service");
    }

    public boolean isProOnly()
    {
        return true;
    }

    /**
     * Builds the New Chat action, which opens the multi-user chat dialog, and keeps its enabled
     * flag in step with the service's online state.
     */
    public static NordedexAction createNewChatAction(final ChatService service, boolean addToMainMenu)
    {
        NordedexAction action = new NordedexAction(new NordedexActionOptions(
                "New Chat Session...",
                "Start a new chat session with this contact",
                IconUtilities.getIcons("chat16.png", "chat32.png"),
                null,
                GeneiousActionOptions.MainMenu.Collaboration,
                addToMainMenu,
                false,
                null,
                true,
                0.26
        )) {
            public void actionDone(ActionEvent event) {
                service.startMultiUserChat();
            }
        };
        if(service != null) {
            // Adding the listener and reading online under one lock means a state change cannot
            // land between the two steps and leave the action stale.
            synchronized (service.connectionListeners) {
                service.connectionListeners.add(new ConnectionListener() {
                    public void onStateChanged(boolean isOnline) {
                        action.setEnabled(isOnline);
                    }
                });
                action.setEnabled(service.online);
            }
        }
        else {
            // With no service, the action stays disabled because no listener is registered.
            action.setEnabled(false);
        }
        return action;
    }

    public boolean canAccept(ChatDocument doc) {
        return true;
    }

    /**
     * Reuses an open one-to-one document whose bare jid matches, or creates one. If creation
     * throws IllegalStateException, its message is shown in an error dialog and no window opens.
     */
    public void startChat(RosterEntryService rosterEntryService)
    {
        OneToOneChatDocument oldDoc = findOneToOneChat(rosterEntryService.getJid());
        if(oldDoc == null) {
            final OneToOneChatDocument newDoc;
            try {
                newDoc = new OneToOneChatDocument(accountService, rosterEntryService, null);
            } catch (IllegalStateException e) {
                Dialogs.showMessageDialog(e.getMessage(), "Could Not Start Chat", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                return;
            }
            canAccept(newDoc);
            // documents is also read by the packet filter and changed by creator threads, so every
            // access locks it.
            synchronized (documents) {
                documents.add(newDoc);
            }
            oldDoc = newDoc;
        }

        final OneToOneChatDocument doc = oldDoc;
        // Window creation is queued on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showChatWindow(doc);
            }
        });
    }

    /**
     * Cancelling the dialog or selecting no contacts ends here. Otherwise document creation, which
     * can fail with XMPPException, runs on a MultiUserChatCreator thread.
     */
    public void startMultiUserChat() {
        ChatDialog dialog = new ChatCreationDialog(accountService);
        if(!dialog.isConfirmed()) return;

        final Collection contacts = dialog.getSelectedContacts();
        final String chatName = dialog.getChatName();
        if(contacts.size() == 0) {
            Dialogs.showMessageDialog("Chat must include at least one contact.", "Cannot Create Chat Session", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        (new MultiUserChatCreator(this, "Create multi-user chat", contacts, chatName)).start();
    }

    public void setConnected(final boolean connected, boolean listen)
    {
        // Listener calls and the online update are queued for the Swing thread, while listener
        // attachment below happens at once on the caller's thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (connectionListeners) {
                    for (Iterator iterator = connectionListeners.iterator(); iterator.hasNext();) {
                        ConnectionListener listener = (ConnectionListener) iterator.next();
                        listener.onStateChanged(connected);
                    }

                    online = connected;
                }
            }
        });

        XMPPConnection client = accountService.getClient().getConnection();
        // Attaches only when listening goes from false to true; a call with listen=false while
        // listening detaches, and any other call changes nothing.
        if(listen && !listening) {
            MultiUserChat.addInvitationListener(client, invitationListener);

            // Passes only Message packets from senders with no open one-to-one chat. A message
            // from user@host/res is filtered out when a document for user@host exists, because
            // both sides are bared before comparing.
            client.addPacketListener(messageListener, new PacketTypeFilter(Message.class) {
                @Override
                public boolean accept(Packet packet) {
                    if(!super.accept(packet)) return false;

                    String sender = packet.getFrom();
                    return findOneToOneChat(sender) == null;
                }
            });

            listening = true;
        }
        else if(!listen && listening) {
            MultiUserChat.removeInvitationListener(client, invitationListener);
            client.removePacketListener(messageListener);
            listening = false;
        }
    }

    /**
     * Scans the open documents in a loop, comparing bare jids on both sides so resources are
     * ignored, and returns the first match or null. Holds the documents lock because both the
     * packet filter and startChat call it.
     */
    private OneToOneChatDocument findOneToOneChat(String jid) {
        jid = bareJid(jid);
        synchronized (documents) {
            for(ChatDocument document1 : documents)
            {
                if(document1 instanceof OneToOneChatDocument)
                {
                    OneToOneChatDocument document = (OneToOneChatDocument) document1;
                    String otherJid = document.getRosterEntryService().getJid();
                    if(otherJid != null && bareJid(otherJid).equals(jid)) return (OneToOneChatDocument) document1;
                }
            }
        }
        return null;
    }

    /**
     * Cuts at the first '/', so "a@b/home" gives "a@b"; a jid without '/' comes back unchanged,
     * and a null jid throws NullPointerException.
     */
    static String bareJid(String jid) {
        if(jid.contains("/"))
        {
            return jid.substring(0, jid.indexOf("/"));                        
        }
        else
        {
            return jid;
        }
    }

    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> groupActions = new ArrayList<GeneiousAction>();
        groupActions.add(createNewChatAction(this, true));
        return groupActions;
    }

    @Override
    public void initialize(GeneiousServiceListener serviceListener) {
        super.initialize(serviceListener);
        // nothing to initialize here
    }

    void showChatWindow(final ChatDocument doc) {
        // Builds a new frame for any multi-user document and for a one-to-one document whose jid
        // has no viewer yet; otherwise it reshows the stored viewer's frame.
        if(!(doc instanceof OneToOneChatDocument) || chatViewers.get(((OneToOneChatDocument) doc).getRosterEntryService().getJid()) == null) {
            final JFrame frame = new JFrame();
            final ChatViewer viewer = new ChatViewer(doc, frame);

            if(doc instanceof OneToOneChatDocument) {
                final String jid = ((OneToOneChatDocument) doc).getRosterEntryService().getJid();
                // The entry is not removed when the frame is disposed, so a later startChat for
                // this jid calls showChatFrame on this viewer.
                chatViewers.put(jid, viewer);
            }
            frame.setIconImage(IconUtilities.getImage("geneious_32.png"));
            // Closing is left to windowClosing, where a multi-user frame is disposed only if
            // tryClose reports success.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.add(viewer);
            // Pressing Enter in the frame triggers the viewer's send button.
            frame.getRootPane().setDefaultButton(viewer.getSendButton());


            frame.addWindowListener(new WindowListener() {

                public void windowOpened(WindowEvent e) {
                    viewer.getTextField().requestFocus();
                }

                public void windowClosing(WindowEvent e) {
                    if(doc instanceof MultiUserChatDocument) {
                        boolean closed = ((MultiUserChatDocument) doc).tryClose();
                        if(closed) {
                            frame.dispose();
                        }
                    }
                    else {
                        frame.dispose();
                    }
                }

                public void windowClosed(WindowEvent e) {
                }

                public void windowIconified(WindowEvent e) {
                }

                public void windowDeiconified(WindowEvent e) {
                }

                public void windowActivated(WindowEvent e) {
                }

                public void windowDeactivated(WindowEvent e) {
                }
            });

            frame.setPreferredSize(new Dimension(600, 400));
            frame.pack();
            frame.setVisible(true);
        } else {
            chatViewers.get(((OneToOneChatDocument) doc).getRosterEntryService().getJid()).showChatFrame();
        }
    }

    /**
     * Tries to close all open multi-user chats.
     */
    public void closeMultiUserChats() {
        // Candidates are copied into a list first so iteration stays valid if closing removes a
        // document from the set, as the onClosed listener does.
        List<ChatDocument> documentsToClose = new ArrayList<ChatDocument>();
        synchronized (documents) {
            for (ChatDocument document : documents) {
                if(document instanceof MultiUserChatDocument) {
                    documentsToClose.add(document);
                }
            }

            for (ChatDocument document : documentsToClose) {
                ((MultiUserChatDocument)document).tryClose();
            }
        }
    }

    /**
     * Called by setConnected on the Swing thread while the connectionListeners lock is held.
     */
    private static interface ConnectionListener {
        public void onStateChanged(boolean isOnline);
    }

    /**
     * Only onClosed acts, removing the document from the open set so a closed multi-user chat is
     * no longer tracked or closed again by closeMultiUserChats.
     */
    MultiUserChatDocumentListener createDocumentListener(final MultiUserChatDocument document) {
        return new MultiUserChatDocumentListener(document) {
            @Override
            void onRosterChanged() {
            }

            @Override
            void onSubjectChanged() {
            }

            @Override
            void onMessage(ChatMessage chatMessage) {
            }

            @Override
            void onClosed() {
                synchronized(documents) {
                    documents.remove(document);
                }
            }

            @Override
            void onParticipantsChanged() {
                
            }

            @Override
            void onError() {
                
            }
        };
    }
}
