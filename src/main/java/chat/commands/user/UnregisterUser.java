/*
 * Removes userId's registration from the server; it has no result field.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

public class UnregisterUser implements IServerCommand {

	public Long userId;

	public UnregisterUser(Long userId) {
		this.userId = userId;
	}
}
