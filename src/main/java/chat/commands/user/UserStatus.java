/*
 * Sets userId's status code and message; result stays false until the server's answer sets it.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

public class UserStatus implements IServerCommand {

	public Long userId;
	public int statusCode;
	public String statusMessage;
	public boolean result;

	public UserStatus(Long userId, int statusCode, String statusMessage) {
		this.userId = userId;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}
}
