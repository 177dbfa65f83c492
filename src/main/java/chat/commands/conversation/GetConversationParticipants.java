/*
 * Asks for the users taking part in conversationId; users stays null until the answer fills it.
 */
package chat.commands.conversation;

import chat.commands.IServerCommand;
import chat.commands.user.RegisterUser;

import java.util.Collection;

public class GetConversationParticipants implements IServerCommand {

	public Long conversationId;
	public Collection<RegisterUser> users;

	public GetConversationParticipants(Long conversationId) {
		this.conversationId = conversationId;
	}
}
