package chat.commands.conversation.request;

import chat.commands.IServerCommand;

/**
 * A request to a group for a conversation; with a conversationId it offers that conversation
 * instead, and with transfer set the requester leaves it once accepted.
 */
public class ConversationRequest implements IServerCommand {

	public String title;
	public Long userId;
	public Long groupId;
	public boolean forceNewConversation;
	public Long conversationId;
	public boolean transfer;
	/**
	 * id and result are set by the server's answer; id is what accept and cancel address.
	 */
	public Long id;
	public boolean result;

	public ConversationRequest(String title, Long userId, Long groupId) {
		// A plain request, with forceNewConversation false.
		this(title, userId, groupId, false);
	}

	public ConversationRequest(String title, Long userId, Long groupId, boolean forceNewConversation) {
		this.title = title;
		this.userId = userId;
		this.groupId = groupId;
		this.forceNewConversation = forceNewConversation;
	}

	/**
	 * Chains through the three-argument form, so forceNewConversation stays false.
	 */
	public ConversationRequest(String title, Long userId, Long groupId, Long conversationId, boolean transfer) {
		this(title, userId, groupId);
		this.conversationId = conversationId;
		this.transfer = transfer;
	}
}
