/*
 * Cancels file transfer transferId of fileName in conversationId for userId; the constructor sets
 * every field, and there is no result field.
 */
package chat.commands.transfer;

import chat.commands.IServerCommand;

public class CancelTransfer implements IServerCommand {

	public Long userId;
	public Long conversationId;
	public Long transferId;
	public String fileName;

	public CancelTransfer(Long userId, Long conversationId, Long transferId, String fileName) {
		this.userId = userId;
		this.conversationId = conversationId;
		this.transferId = transferId;
		this.fileName = fileName;
	}
}
