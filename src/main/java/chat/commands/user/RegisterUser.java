package chat.commands.user;

import chat.commands.IServerCommand;

import java.util.List;

/**
 * Registers a user; the server answers with its id, or -1 when it refuses the user.
 */
public class RegisterUser implements IServerCommand {

	public String name;
	public String displayName;
	public String clientName;
	/**
	 * Null in the request; an answer of -1 means the server refused the user.
	 */
	public Long id;
	/**
	 * When false, the user receives no broadcasts, even through its groups.
	 */
	public boolean acceptsBroadcastMessages;
	public boolean visible;
	public String langIdent;
	public List<String> groupsNames;

	public RegisterUser(String name, String displayName, String clientName) {
		this.name = name;
		this.displayName = displayName;
		this.clientName = clientName;
	}
}
