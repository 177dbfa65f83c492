/*
 * Adds userId to conversationId; the two-argument constructor sets transfer to false, and result
 * stays false until the server's answer sets it.
 */
package chat.commands.conversation;

import chat.commands.IServerCommand;

public class JoinConversation implements IServerCommand {

	public Long userId;
	public Long conversationId;
	public boolean transfer;
	public boolean result;

	public JoinConversation(Long userId, Long conversationId) {
		this(userId, conversationId, false);
	}

	public JoinConversation(Long userId, Long conversationId, boolean transfer) {
		this.userId = userId;
		this.conversationId = conversationId;
		this.transfer = transfer;
	}
}
