package chat.commands.group;

import chat.commands.IServerCommand;

/**
 * A group, made by the server for each group name that users register with.
 */
public class RegisterGroup implements IServerCommand {

	/**
	 * Broadcasts and conversation requests address the group by this id.
	 */
	public Long id;
	public String name;
}
