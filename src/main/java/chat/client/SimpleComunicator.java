/*
 * Comunicator subclass that turns off all seven verification flags set in its constructor, and
 * overrides every process callback with a method that returns at once. Server results and errors
 * that reach these callbacks are discarded. send passes straight to the base implementation, so a
 * caller gets the server's reply as its return value.
 */
package chat.client;

import chat.commands.IServerCommand;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;

import java.util.Collection;

/**
 * 
 * @see Comunicator
 * 
 */
public class SimpleComunicator extends Comunicator {

	/**
	 * 
	 * @see Comunicator#Comunicator(String, int, int)
	 */
	public SimpleComunicator(String serverHost, int serverPortComand,
			int serverPortTransfer) {
		// Java requires the base constructor to run first, so these flags are set only after it
		// returns.
		super(serverHost, serverPortComand, serverPortTransfer);
		// For threads owned by this object, UserThread.createCommands then adds only
		// UserStillActive, and ConversationThread.createCommands returns null, so no list or
		// message requests are sent.
		setActiveUsersListVerification(false);
		setActiveGroupsListVerification(false);
		setActiveRequestsListVerification(false);
		setActiveConversationListVerification(false);
		setActiveBroadcastMessagesVerification(false);
		setActiveConversationMembersVerification(false);
		setActiveConversatoinMessagesVerification(false);
	}

	/**
	 * 
	 * @see Comunicator#processListOfUsers(Collection)
	 */
	@Override
	public void processListOfUsers(Collection<RegisterUser> users) {
		// List results of this kind are dropped.
		return;
	}

	/**
	 * 
	 * @see Comunicator#processListOfGroups(Collection)
	 */
	@Override
	public void processListOfGroups(Collection<RegisterGroup> groups) {
		return;
	}

	/**
	 * 
	 * @see Comunicator#processListOfRequests(Collection)
	 */
	@Override
	public void processListOfRequests(Collection<ConversationRequest> requests) {
		return;
	}

	/**
	 * 
	 * @see Comunicator#processNewConversation(Long, String)
	 */
	@Override
	public void processNewConversation(Long conversationId, String title) {
		return;
	}

	/**
	 * 
	 * @see Comunicator#processConversationMemebers(Long, Collection)
	 */
	@Override
	public void processConversationMemebers(Long converationId,
			Collection<RegisterUser> users) {
		return;
	}

	/**
	 * 
	 * @see Comunicator#processConversationMessage(Long, NewMessage)
	 */
	@Override
	public void processConversationMessage(Long conversationId,
			NewMessage message) {
		return;
	}

	/**
	 * 
	 * @see Comunicator#processNewBroadcastMessage(NewMessage)
	 */
	@Override
	public void processNewBroadcastMessage(NewMessage message) {
		return;
	}

	/**
	 * 
	 * @see Comunicator#processErrorCommand(ComunicatorException)
	 */
	@Override
	public void processErrorCommand(ComunicatorException e) {
		// Errors passed here are dropped without logging.
		return;
	}

	/**
	 * 
	 * @see Comunicator#processErrorConnection(ComunicatorException)
	 */
	@Override
	public void processErrorConnection(ComunicatorException e) {
		return;
	}

	/**
	 * 
	 * @see Comunicator#procesErrorOpenConnection(ComunicatorException)
	 */
	@Override
	public void procesErrorOpenConnection(ComunicatorException e) {
		return;
	}

	@Override
	public <T extends IServerCommand> T send(T command)
			throws ComunicatorException {
		// No change to the command or the reply.
		return super.send(command);
	}

}
