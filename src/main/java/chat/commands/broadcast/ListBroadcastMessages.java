/*
 * Asks for the broadcast messages of userId; the constructor leaves messages null for the answer
 * to fill.
 */
package chat.commands.broadcast;

import chat.commands.IServerCommand;
import chat.commands.conversation.NewMessage;

import java.util.Collection;

public class ListBroadcastMessages implements IServerCommand {

	public Long userId;
	public Collection<NewMessage> messages;

	public ListBroadcastMessages(Long userId) {
		this.userId = userId;
	}
}
