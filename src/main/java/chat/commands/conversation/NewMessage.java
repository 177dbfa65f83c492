package chat.commands.conversation;

import chat.commands.IServerCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * A conversation or broadcast message. The server fills in userName, date, fileSize and blocking
 * for a receiver; type and transferId mark a file transfer (1002 download, 1005 upload), whose
 * file name is the message.
 */
public class NewMessage implements IServerCommand {

	public Long conversationId;
	public String message;
	public Long userId;
	public String userName;
	public Date date;
	public Long fileSize;
	public Boolean blocking;
	public int type;
	public Long transferId;
	public boolean result;

	/**
	 * Leaves type 0 and every field the server fills in null.
	 */
	public NewMessage(Long conversationId, String message, Long userId) {
		this.conversationId = conversationId;
		this.message = message;
		this.userId = userId;
	}

	public NewMessage(Long conversationId, String message, Long userId, String userName, Date date, Long fileSize, Boolean blocking, int type, Long transferId) {
		this(conversationId, message, userId);
		this.userName = userName;
		this.date = date;
		this.fileSize = fileSize;
		this.blocking = blocking;
		this.type = type;
		this.transferId = transferId;
	}

	/**
	 * The header written first on the transfer socket: type, conversationId, userId and
	 * transferId, then the file name, as DataOutputStream fields; a file's bytes follow it.
	 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fixed part is 4 + 3×8 = 28 bytes; writeUTF adds a two-byte length, so "notes.txt"
		// makes 39 bytes in all.
		out.writeInt(type);
		// Unboxing: a null conversationId, userId or transferId throws NullPointerException here.
		out.writeLong(conversationId);
		out.writeLong(userId);
		out.writeLong(transferId);
		// writeUTF throws UTFDataFormatException when the name encodes to more than 65535 bytes.
		out.writeUTF(message);
		out.flush();
		return bytes.toByteArray();
	}
}
