/*
 * Asks for every group; groups stays null until the answer fills it.
 */
package chat.commands.group;

import chat.commands.IServerCommand;

import java.util.Collection;

public class ListGroups implements IServerCommand {

	public Collection<RegisterGroup> groups;
}
