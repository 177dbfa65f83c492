package chat.commands.broadcast;

import chat.commands.IServerCommand;

import java.util.Collection;

/**
 * A message to the users and the members of the groups given, or to every user when both are
 * null or empty.
 */
public class NewBroadcastMessage implements IServerCommand {

	public Long userId;
	public String message;
	public Collection<Long> toUsers;
	public Collection<Long> toGroups;
	public boolean blocking;
	/**
	 * Stays false until the server's answer sets it.
	 */
	public boolean result;

	/**
	 * This form sends a non-blocking message.
	 */
	public NewBroadcastMessage(Long userId, String message, Collection<Long> toUsers, Collection<Long> toGroups) {
		this(userId, message, toUsers, toGroups, false);
	}

	public NewBroadcastMessage(Long userId, String message, Collection<Long> toUsers, Collection<Long> toGroups, boolean blocking) {
		this.userId = userId;
		this.message = message;
		this.toUsers = toUsers;
		this.toGroups = toGroups;
		this.blocking = blocking;
	}
}
