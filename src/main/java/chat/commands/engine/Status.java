/*
 * A server status reply; active stays false unless something sets it.
 */
package chat.commands.engine;

import chat.commands.IServerCommand;

public class Status implements IServerCommand {

	public boolean active;
}
