/*
 * Stand-in for the chat server, which is not part of this repository: a small replacement written
 * from what Comunicator sends and reads, keeping its state in memory, for the tests and the
 * example. Command port: one serialized command per connection, answered with the same command
 * filled in. Transfer port: the NewMessage.getBytes() header, then a file's bytes.
 */
package chat.server;

import chat.commands.Commands;
import chat.commands.IServerCommand;
import chat.commands.broadcast.ListBroadcastMessages;
import chat.commands.broadcast.NewBroadcastMessage;
import chat.commands.conversation.GetConversationMessages;
import chat.commands.conversation.GetConversationParticipants;
import chat.commands.conversation.JoinConversation;
import chat.commands.conversation.ListConversations;
import chat.commands.conversation.NewConversation;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.QuitConversation;
import chat.commands.conversation.request.AcceptConversationRequest;
import chat.commands.conversation.request.CancelConversationRequest;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.conversation.request.ListConversationsRequests;
import chat.commands.engine.Status;
import chat.commands.group.ListGroups;
import chat.commands.group.RegisterGroup;
import chat.commands.transfer.CancelTransfer;
import chat.commands.transfer.NewTransfer;
import chat.commands.user.ListUsers;
import chat.commands.user.Reconnect;
import chat.commands.user.RegisterUser;
import chat.commands.user.UnregisterUser;
import chat.commands.user.UserStatus;
import chat.commands.user.UserStillActive;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {

	private static class User {
		RegisterUser registration;
		Set<Long> groupIds = new HashSet<Long>();
		int statusCode;
		String statusMessage;
		List<NewMessage> broadcasts = new ArrayList<NewMessage>();
	}

	private static class Conversation {
		Long id;
		String title;
		Set<Long> userIds = new LinkedHashSet<Long>();
		List<NewMessage> messages = new ArrayList<NewMessage>();
		/** How many messages each participant has been handed. */
		Map<Long, Integer> handed = new HashMap<Long, Integer>();
	}

	private final ServerSocket commandSocket;
	private final ServerSocket transferSocket;

	private long nextId = 1;
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<Long, RegisterGroup> groups = new LinkedHashMap<Long, RegisterGroup>();
	private final Map<Long, Conversation> conversations = new LinkedHashMap<Long, Conversation>();
	private final Map<Long, ConversationRequest> requests = new LinkedHashMap<Long, ConversationRequest>();
	/** Bytes by transfer id, null until uploaded. */
	private final Map<Long, byte[]> transfers = new HashMap<Long, byte[]>();

	/**
	 * Binds on the loopback address; port 0 takes a free port, a negative transfer port runs with
	 * no transfers.
	 */
	public ChatServer(int commandPort, int transferPort) throws IOException {
		commandSocket = new ServerSocket(commandPort, 50, InetAddress.getLoopbackAddress());
		transferSocket = transferPort < 0 ? null : new ServerSocket(transferPort, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		ChatServer server = new ChatServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
		System.out.println("Chat server replacement listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ", command port "
				+ server.getCommandPort() + ", transfer port " + server.getTransferPort());
		server.start().join();
	}

	/** Starts accepting; the returned thread runs until stop(). */
	public Thread start() {
		if (transferSocket != null) {
			listen(transferSocket, false);
		}
		return listen(commandSocket, true);
	}

	public void stop() throws IOException {
		commandSocket.close();
		if (transferSocket != null) {
			transferSocket.close();
		}
	}

	public int getCommandPort() {
		return commandSocket.getLocalPort();
	}

	public int getTransferPort() {
		return transferSocket == null ? -1 : transferSocket.getLocalPort();
	}

	private Thread listen(final ServerSocket serverSocket, final boolean commands) {
		Thread thread = new Thread("ChatServer-" + serverSocket.getLocalPort()) {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread() {
							@Override
							public void run() {
								try {
									if (commands) {
										answer(socket);
									} else {
										transfer(socket);
									}
								} catch (Exception e) {
									System.err.println("Chat server replacement: " + e);
								} finally {
									try {
										socket.close();
									} catch (IOException e) {
									}
								}
							}
						}.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		thread.start();
		return thread;
	}

	private void answer(Socket socket) throws IOException, ClassNotFoundException {
		ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
		IServerCommand command = (IServerCommand) input.readObject();
		synchronized (this) {
			handle(command);
		}
		ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
		output.writeObject(command);
		output.flush();
	}

	private void transfer(Socket socket) throws IOException {
		DataInputStream input = new DataInputStream(socket.getInputStream());
		int type = input.readInt();
		long conversationId = input.readLong();
		long userId = input.readLong();
		long transferId = input.readLong();
		String fileName = input.readUTF();
		if (type == 1005) {
			byte[] bytes = readAll(input);
			synchronized (this) {
				Conversation conversation = conversations.get(conversationId);
				if (transfers.containsKey(transferId) && conversation != null && conversation.userIds.contains(userId)) {
					transfers.put(transferId, bytes);
					post(conversation, new NewMessage(conversationId, fileName, userId, null, null, (long) bytes.length, null, 1005, transferId));
				}
			}
		} else if (type == 1002) {
			byte[] bytes;
			synchronized (this) {
				bytes = transfers.get(transferId);
			}
			if (bytes != null) {
				socket.getOutputStream().write(bytes);
				socket.getOutputStream().flush();
			}
		}
	}

	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}

	private void handle(IServerCommand command) {
		if (command instanceof Commands) {
			for (IServerCommand inner : ((Commands) command).commands) {
				handle(inner);
			}
		} else if (command instanceof Status) {
			((Status) command).active = true;
		} else if (command instanceof RegisterUser) {
			register((RegisterUser) command);
		} else if (command instanceof UnregisterUser) {
			unregister(((UnregisterUser) command).userId);
		} else if (command instanceof Reconnect) {
			((Reconnect) command).result = users.containsKey(((Reconnect) command).userId);
		} else if (command instanceof UserStillActive) {
			((UserStillActive) command).result = users.containsKey(((UserStillActive) command).userId);
		} else if (command instanceof UserStatus) {
			UserStatus status = (UserStatus) command;
			User user = users.get(status.userId);
			if (user != null) {
				user.statusCode = status.statusCode;
				user.statusMessage = status.statusMessage;
			}
			status.result = user != null;
		} else if (command instanceof ListUsers) {
			List<RegisterUser> visible = new ArrayList<RegisterUser>();
			for (User user : users.values()) {
				if (user.registration.visible) {
					visible.add(user.registration);
				}
			}
			((ListUsers) command).users = visible;
		} else if (command instanceof ListGroups) {
			((ListGroups) command).groups = new ArrayList<RegisterGroup>(groups.values());
		} else if (command instanceof NewConversation) {
			NewConversation newConversation = (NewConversation) command;
			if (users.containsKey(newConversation.userId) && users.containsKey(newConversation.toUserId)) {
				newConversation.conversationId = createConversation(newConversation.title, newConversation.userId, newConversation.toUserId).id;
				newConversation.result = true;
			}
		} else if (command instanceof ListConversations) {
			ListConversations list = (ListConversations) command;
			list.conversations = new ArrayList<NewConversation>();
			for (Conversation conversation : conversations.values()) {
				if (conversation.userIds.contains(list.userId)) {
					NewConversation listed = new NewConversation(conversation.title, list.userId, null);
					listed.conversationId = conversation.id;
					list.conversations.add(listed);
				}
			}
		} else if (command instanceof GetConversationParticipants) {
			GetConversationParticipants participants = (GetConversationParticipants) command;
			participants.users = new ArrayList<RegisterUser>();
			Conversation conversation = conversations.get(participants.conversationId);
			if (conversation != null) {
				for (Long userId : conversation.userIds) {
					participants.users.add(users.get(userId).registration);
				}
			}
		} else if (command instanceof GetConversationMessages) {
			GetConversationMessages get = (GetConversationMessages) command;
			get.messages = new ArrayList<NewMessage>();
			Conversation conversation = conversations.get(get.conversationId);
			if (conversation != null && conversation.userIds.contains(get.userId)) {
				Integer handed = conversation.handed.get(get.userId);
				get.messages.addAll(conversation.messages.subList(handed, conversation.messages.size()));
				conversation.handed.put(get.userId, conversation.messages.size());
			}
		} else if (command instanceof NewMessage) {
			NewMessage message = (NewMessage) command;
			Conversation conversation = conversations.get(message.conversationId);
			if (conversation != null && conversation.userIds.contains(message.userId)) {
				post(conversation, message);
			}
		} else if (command instanceof NewBroadcastMessage) {
			broadcast((NewBroadcastMessage) command);
		} else if (command instanceof ListBroadcastMessages) {
			ListBroadcastMessages list = (ListBroadcastMessages) command;
			User user = users.get(list.userId);
			list.messages = new ArrayList<NewMessage>();
			if (user != null) {
				list.messages.addAll(user.broadcasts);
				user.broadcasts.clear();
			}
		} else if (command instanceof ConversationRequest) {
			ConversationRequest request = (ConversationRequest) command;
			if (groups.containsKey(request.groupId)) {
				request.id = nextId++;
				request.result = true;
				requests.put(request.id, request);
			}
		} else if (command instanceof ListConversationsRequests) {
			ListConversationsRequests list = (ListConversationsRequests) command;
			User user = users.get(list.userId);
			list.requests = new ArrayList<ConversationRequest>();
			for (ConversationRequest request : requests.values()) {
				if (user != null && user.groupIds.contains(request.groupId) && !list.userId.equals(request.userId)) {
					list.requests.add(request);
				}
			}
		} else if (command instanceof AcceptConversationRequest) {
			accept((AcceptConversationRequest) command);
		} else if (command instanceof CancelConversationRequest) {
			CancelConversationRequest cancel = (CancelConversationRequest) command;
			cancel.result = requests.remove(cancel.requestId) != null;
		} else if (command instanceof JoinConversation) {
			JoinConversation join = (JoinConversation) command;
			Conversation conversation = conversations.get(join.conversationId);
			if (conversation != null && users.containsKey(join.userId)) {
				join(conversation, join.userId);
				join.result = true;
			}
		} else if (command instanceof QuitConversation) {
			QuitConversation quit = (QuitConversation) command;
			Conversation conversation = conversations.get(quit.conversationId);
			if (conversation != null) {
				leave(conversation, quit.userId);
			}
		} else if (command instanceof NewTransfer) {
			NewTransfer newTransfer = (NewTransfer) command;
			Conversation conversation = conversations.get(newTransfer.conversationId);
			if (conversation != null && conversation.userIds.contains(newTransfer.userId)) {
				newTransfer.transferId = nextId++;
				transfers.put(newTransfer.transferId, null);
			}
		} else if (command instanceof CancelTransfer) {
			transfers.remove(((CancelTransfer) command).transferId);
		}
	}

	private void register(RegisterUser registration) {
		registration.id = -1L;
		if (registration.name == null || registration.name.isEmpty()) {
			return;
		}
		for (User user : users.values()) {
			if (user.registration.name.equals(registration.name)) {
				return;
			}
		}
		User user = new User();
		user.registration = registration;
		registration.id = nextId++;
		if (registration.groupsNames != null) {
			for (String name : registration.groupsNames) {
				user.groupIds.add(group(name).id);
			}
		}
		users.put(registration.id, user);
	}

	private RegisterGroup group(String name) {
		for (RegisterGroup group : groups.values()) {
			if (group.name.equals(name)) {
				return group;
			}
		}
		RegisterGroup group = new RegisterGroup();
		group.id = nextId++;
		group.name = name;
		groups.put(group.id, group);
		return group;
	}

	private void unregister(Long userId) {
		users.remove(userId);
		for (Conversation conversation : conversations.values()) {
			leave(conversation, userId);
		}
		for (Long requestId : new ArrayList<Long>(requests.keySet())) {
			if (userId.equals(requests.get(requestId).userId)) {
				requests.remove(requestId);
			}
		}
	}

	private Conversation createConversation(String title, Long userId, Long otherUserId) {
		Conversation conversation = new Conversation();
		conversation.id = nextId++;
		conversation.title = title;
		join(conversation, userId);
		join(conversation, otherUserId);
		conversations.put(conversation.id, conversation);
		return conversation;
	}

	/** A participant who joins is handed the earlier messages too. */
	private void join(Conversation conversation, Long userId) {
		if (conversation.userIds.add(userId)) {
			conversation.handed.put(userId, 0);
		}
	}

	private void leave(Conversation conversation, Long userId) {
		conversation.userIds.remove(userId);
		conversation.handed.remove(userId);
	}

	/** Stores a message with its sender's name and time; each participant is handed it once. */
	private void post(Conversation conversation, NewMessage message) {
		message.userName = users.get(message.userId).registration.displayName;
		message.date = new Date();
		message.result = true;
		conversation.messages.add(message);
	}

	private void broadcast(NewBroadcastMessage broadcast) {
		User sender = users.get(broadcast.userId);
		if (sender == null) {
			return;
		}
		boolean everyone = (broadcast.toUsers == null || broadcast.toUsers.isEmpty()) && (broadcast.toGroups == null || broadcast.toGroups.isEmpty());
		Set<Long> to = new LinkedHashSet<Long>();
		if (broadcast.toUsers != null) {
			to.addAll(broadcast.toUsers);
		}
		for (Map.Entry<Long, User> user : users.entrySet()) {
			if (everyone || (broadcast.toGroups != null && !Collections.disjoint(broadcast.toGroups, user.getValue().groupIds))) {
				to.add(user.getKey());
			}
		}
		NewMessage message = new NewMessage(null, broadcast.message, broadcast.userId, sender.registration.displayName, new Date(), null, broadcast.blocking, 0, null);
		for (Long userId : to) {
			User user = users.get(userId);
			if (user != null && user.registration.acceptsBroadcastMessages) {
				user.broadcasts.add(message);
			}
		}
		broadcast.result = true;
	}

	private void accept(AcceptConversationRequest accept) {
		ConversationRequest request = requests.remove(accept.requestId);
		if (request == null) {
			return;
		}
		if (request.conversationId != null) {
			Conversation conversation = conversations.get(request.conversationId);
			if (conversation != null) {
				join(conversation, accept.userId);
				if (request.transfer) {
					leave(conversation, request.userId);
				}
			}
		} else {
			Conversation existing = null;
			for (Conversation conversation : conversations.values()) {
				if (!request.forceNewConversation && conversation.userIds.contains(request.userId) && conversation.userIds.contains(accept.userId)) {
					existing = conversation;
				}
			}
			if (existing == null) {
				createConversation(request.title, request.userId, accept.userId);
			}
		}
		accept.result = true;
	}
}
