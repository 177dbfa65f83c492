/*
 * Asks for the conversation requests listed for userId; requests stays null until the answer fills
 * it.
 */
package chat.commands.conversation.request;

import chat.commands.IServerCommand;

import java.util.Collection;

public class ListConversationsRequests implements IServerCommand {

	public Long userId;
	public Collection<ConversationRequest> requests;

	public ListConversationsRequests(Long userId) {
		this.userId = userId;
	}
}
