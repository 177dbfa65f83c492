/*
 * Asks for the conversations of userId; conversations stays null until the answer fills it.
 */
package chat.commands.conversation;

import chat.commands.IServerCommand;

import java.util.Collection;

public class ListConversations implements IServerCommand {

	public Long userId;
	public Collection<NewConversation> conversations;

	public ListConversations(Long userId) {
		this.userId = userId;
	}
}
