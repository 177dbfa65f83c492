package chat.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of commands sent in one round trip and answered in order under the same user id.
 */
public class Commands implements IServerCommand {

	public Long usrId;
	public List<IServerCommand> commands;

	/**
	 * The list starts empty and mutable; callers add commands after construction.
	 */
	public Commands(Long usrId) {
		this.usrId = usrId;
		this.commands = new ArrayList<IServerCommand>();
	}
}
