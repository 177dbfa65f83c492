/*
 * Removes userId from conversationId; unlike most commands, it has no result field.
 */
package chat.commands.conversation;

import chat.commands.IServerCommand;

public class QuitConversation implements IServerCommand {

	public Long conversationId;
	public Long userId;

	public QuitConversation(Long conversationId, Long userId) {
		this.conversationId = conversationId;
		this.userId = userId;
	}
}
