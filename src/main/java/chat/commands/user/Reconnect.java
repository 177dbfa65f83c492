/*
 * Asks to reconnect userId; result stays false until the answer sets it.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

public class Reconnect implements IServerCommand {

	public Long userId;
	public boolean result;

	public Reconnect(Long userId) {
		this.userId = userId;
	}
}
