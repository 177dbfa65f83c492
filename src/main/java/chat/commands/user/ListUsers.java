/*
 * Asks for the registered users; users stays null until the answer fills it.
 */
package chat.commands.user;

import chat.commands.IServerCommand;

import java.util.Collection;

public class ListUsers implements IServerCommand {

	public Collection<RegisterUser> users;
}
