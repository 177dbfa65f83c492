/*
 * Daemon thread that polls the server for user-level state. Each pass builds a batch that always
 * holds a UserStillActive for the owner's user id, plus requests for users, groups, conversation
 * requests, conversations and broadcast messages where the owner's flags allow. The batch goes
 * through owner.send, the reply goes to owner.processCommand, and a ComunicatorException goes to
 * owner.processException. Each pass then sleeps via owner.sleepUserThread. start sets active,
 * shutdown clears it, and suspension skips sending but keeps the loop sleeping.
 */
package chat.client;

import chat.commands.Commands;
import chat.commands.broadcast.ListBroadcastMessages;
import chat.commands.conversation.ListConversations;
import chat.commands.conversation.request.ListConversationsRequests;
import chat.commands.group.ListGroups;
import chat.commands.user.ListUsers;
import chat.commands.user.UserStillActive;

import java.util.ArrayList;

public class UserThread extends Thread {

    private Comunicator owner;
    /**
     * Volatile so that shutdown, doSuspend and doResume called from other threads take effect in
     * the loop.
     */
    private volatile boolean active;
    private volatile boolean suspended;

    public UserThread(Comunicator owner) {
        this.owner = owner;

        setName("Chat-UserThread");
        setContextClassLoader(null);
        setDaemon(true);
    }

    @Override
    public void run() {
        while (active) {
            if (!suspended) {
                Commands commands = createCommands();
                Commands result = null;

                try {
                    if (active && (commands != null)) {
                        result = owner.send(commands);
                    }

                    // Checking active again drops a reply that arrives after shutdown.
                    if (active && (result != null)) {
                        owner.processCommand(result);
                    }
                } catch (ComunicatorException e) {
                    owner.processException(e);
                }
            }

            // Suspended passes still sleep here, so the loop does not spin.
            if (active) {
                owner.sleepUserThread();
            }
        }
    }

    @Override
    public void start() {
        active = true;
        // start also clears suspended, so a doSuspend before start has no effect.
        suspended = false;
        super.start();
    }

    public Commands createCommands() {
        Commands commands = new Commands(owner.getUserId());
        // The list grows past its initial capacity of one as flagged requests are added.
        commands.commands = new ArrayList<>(1);
        // Added on every pass, so the batch is never empty and is always sent, even with every
        // flag off.
        commands.commands.add(new UserStillActive(owner.getUserId()));

        if (owner.isActiveUsersListVerification())
            commands.commands.add(new ListUsers());

        if (owner.isActiveGroupsListVerification())
            commands.commands.add(new ListGroups());

        if (owner.isActiveRequestsListVerification())
            commands.commands.add(new ListConversationsRequests(owner.getUserId()));

        if (owner.isActiveConversationListVerification())
            commands.commands.add(new ListConversations(owner.getUserId()));

        if (owner.isActiveBroadcastMessagesVerification())
            commands.commands.add(new ListBroadcastMessages(owner.getUserId()));

        return commands;
    }

    public void doSuspend() {
        suspended = true;
    }

    public void doResume() {
        suspended = false;
    }

    public void shutdown() {
        // The loop ends after the current pass finishes its sleep.
        active = false;
    }

}
