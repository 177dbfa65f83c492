/*
 * Reports userId as still active; result stays false until the answer sets it.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

public class UserStillActive implements IServerCommand {

	public Long userId;
	public boolean result;

	public UserStillActive(Long userId) {
		this.userId = userId;
	}
}
