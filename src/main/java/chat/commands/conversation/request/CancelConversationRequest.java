/*
 * Cancels request requestId made to group groupId for userId; result stays false until the answer
 * sets it.
 */
package chat.commands.conversation.request;

import chat.commands.IServerCommand;

public class CancelConversationRequest implements IServerCommand {

	public Long groupId;
	public Long requestId;
	public Long userId;
	public boolean result;

	public CancelConversationRequest(Long groupId, Long requestId, Long userId) {
		this.groupId = groupId;
		this.requestId = requestId;
		this.userId = userId;
	}
}
