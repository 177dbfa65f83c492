package chat.commands;

import java.io.Serializable;

/**
 * A command sent to the chat server, which answers with the same command filled in.
 */
public interface IServerCommand extends Serializable {
}
