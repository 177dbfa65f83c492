/*
 * Starts a conversation titled title from userId to toUserId; result and conversationId are left
 * for the answer to set.
 */
package chat.commands.conversation;

import chat.commands.IServerCommand;

public class NewConversation implements IServerCommand {

	public String title;
	public Long userId;
	public Long toUserId;
	public boolean result;
	public Long conversationId;

	public NewConversation(String title, Long userId, Long toUserId) {
		this.title = title;
		this.userId = userId;
		this.toUserId = toUserId;
	}
}
