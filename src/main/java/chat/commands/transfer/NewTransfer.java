/*
 * Opens a transfer of fileName in conversationId for userId; transferId is left null for the
 * answer to assign.
 */
package chat.commands.transfer;

import chat.commands.IServerCommand;

public class NewTransfer implements IServerCommand {

	public Long userId;
	public Long conversationId;
	public String fileName;
	public Long transferId;

	public NewTransfer(Long userId, Long conversationId, String fileName) {
		this.userId = userId;
		this.conversationId = conversationId;
		this.fileName = fileName;
	}
}
