/*
 * Asks for the messages of conversationId for userId; messages stays null until the answer fills
 * it in.
 */
package chat.commands.conversation;

import chat.commands.IServerCommand;

import java.util.Collection;

public class GetConversationMessages implements IServerCommand {

	public Long conversationId;
	public Long userId;
	public Collection<NewMessage> messages;

	public GetConversationMessages(Long conversationId, Long userId) {
		this.conversationId = conversationId;
		this.userId = userId;
	}
}
