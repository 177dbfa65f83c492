/*
 * Daemon thread that polls the server about one conversation. Each pass builds a Commands batch
 * holding a participants request, a messages request, or both, as the owner's flags allow. The
 * batch goes through owner.send, the reply goes to owner.processCommand, and any
 * ComunicatorException goes to owner.processException. Each pass ends with
 * owner.sleepConversationThread. start sets active, shutdown clears it, and while suspended the
 * loop keeps sleeping but sends nothing.
 */
package chat.client;

import chat.commands.Commands;
import chat.commands.conversation.GetConversationMessages;
import chat.commands.conversation.GetConversationParticipants;

import java.util.ArrayList;

public class ConversationThread extends Thread {

    private Comunicator owner;
    /**
     * Volatile so that changes made by shutdown, doSuspend and doResume on other threads are seen
     * by the run loop.
     */
    private volatile boolean active;
    private volatile boolean suspended;
    private Long conversationId;

    public ConversationThread(Comunicator owner, Long conversationId) {
        this.owner = owner;
        this.conversationId = conversationId;

        setName("Chat-ConversationThread");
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
                    // Rechecking active before the send and before the dispatch means a shutdown
                    // made meanwhile skips any step not yet begun.
                    if (active && (commands != null)) {
                        result = owner.send(commands);
                    }

                    if (active && (result != null)) {
                        owner.processCommand(result);
                    }
                } catch (ComunicatorException e) {
                    owner.processException(e);
                }
            }

            // A suspended thread still sleeps on each pass, so it does not spin.
            if (active) {
                owner.sleepConversationThread();
            }
        }
    }

    @Override
    public void start() {
        // Set before super.start so the loop does not exit at its first check.
        active = true;
        super.start();
    }

    public Commands createCommands() {
        Commands command = new Commands(owner.getUserId());
        command.commands = new ArrayList<>();

        if (owner.isActiveConversationMembersVerification()) {
            command.commands.add(new GetConversationParticipants(conversationId));
        }

        if (owner.isActiveConversatoinMessagesVerification()) {
            command.commands.add(new GetConversationMessages(conversationId, owner.getUserId()));
        }

        // Null when both flags are off, so run sends nothing on that pass.
        return (command.commands.isEmpty() ? null : command);
    }

    public void doSuspend() {
        suspended = true;
    }

    public void doResume() {
        suspended = false;
    }

    public void shutdown() {
        // The loop stops after the current pass; a sleep already under way is not cut short.
        active = false;
    }
}
