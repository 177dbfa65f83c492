package chat.client;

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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Client-side facade for the chat server. Subclasses receive server data through the abstract
 * process* callbacks, which run from whatever thread calls sendAllThreadsCommands or
 * processCommand.
 */
public abstract class Comunicator {

	public static String VERSION = "0.9.7.20170119";

	private String serverHost;
	private int serverPortCommand, serverPortTransfer;

	/**
	 * Server-assigned id; null means not connected. connect() maps a returned -1 to null, so most
	 * code treats only null as disconnected.
	 */
	private Long userId;

	/**
	 * Keyed by conversation id, one polling thread per conversation. Created on the first
	 * successful connect; methods that use it without a null check need a prior connect.
	 */
	private HashMap<Long, ConversationThread> conversationThreads;
	private UserThread userThread;

	/**
	 * Each active*Verification flag gates one kind of server list in processCommand; with the flag
	 * off, that list is dropped silently.
	 */
	private boolean activeUsersListVerification;
	private boolean activeGroupsListVerification;
	private boolean activeRequestsListVerification;
	private boolean activeConversationListVerification;
	private boolean activeBroadcastMessagesVerification;
	
	private boolean activeConversationMembersVerification;
	private boolean activeConversatoinMessagesVerification;

	/**
	 * Poll pauses in milliseconds for the user and conversation threads, 250 ms each by default.
	 */
	private long userThreadSleepTime = 250;
	private long conversatoinThreadSleepTime = 250;

	public Comunicator(String serverHost, int serverPortCommand, int serverPortTransfer) {
		this.serverHost = serverHost;
		this.serverPortCommand = serverPortCommand;
		this.serverPortTransfer = serverPortTransfer;

		activeUsersListVerification = true;
		activeGroupsListVerification = true;
		activeRequestsListVerification = true;
		activeConversationListVerification = true;
		activeBroadcastMessagesVerification = true;
		
		activeConversationMembersVerification = true;
		activeConversatoinMessagesVerification = true;
	}

	/**
	 * Starts the user thread that connect() created. A second call while it runs keeps it and the
	 * conversation threads found so far, and starts nothing.
	 */
	private void activateThreads() {
		if (conversationThreads == null) {
			conversationThreads = new HashMap<>();
		}

		if (userThread == null) {
			userThread = new UserThread(this);
		}
		if (userThread.getState() == Thread.State.NEW) {
			userThread.start();
		}
	}

	/**
	 * Shuts down the user thread and every conversation thread, and leaves a new, unstarted user
	 * thread and an empty map in their place, so a later activate polls again.
	 */
	private void destroyThreads() {
		if (userThread != null) {
			userThread.shutdown();
			userThread = new UserThread(this);
		}
		if (conversationThreads != null) {
			for (ConversationThread thread : conversationThreads.values()) {
				thread.shutdown();
			}
			conversationThreads.clear();
		}
	}

	/**
	 * Interruptions and other exceptions are swallowed, so a poll pause can end early without
	 * notice.
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception ex) {

		}
	}

	private void processCommand(ListUsers command) {
		processListOfUsers(command.users);
	}

	private void processCommand(ListGroups command) {
		processListOfGroups(command.groups);
	}

	private void processCommand(ListConversationsRequests command) {
		processListOfRequests(command.requests);
	}

	private void processCommand(ListConversations command) {
		processConversations(command.conversations);
	}

	private void processCommand(ListBroadcastMessages command) {
		processBroadcastMessages(command.messages);
	}

	/**
	 * Members arrive with their conversation id, so the subclass can route them to the right
	 * conversation.
	 */
	private void processCommand(GetConversationParticipants command) {
		if (command != null) {
			processConversationMemebers(command.conversationId, command.users);
		}
	}

	/**
	 * Each message is handed over on its own, in server order, with its conversation id.
	 */
	private void processCommand(GetConversationMessages command) {
		if (command != null && command.messages != null) {
			for (NewMessage aMessage : command.messages) {
				processConversationMessage(command.conversationId, aMessage);
			}
		}
	}

	/**
	 * Only ids with no thread yet trigger newConversationFound, so listing a known conversation
	 * again starts no second thread. Needs conversationThreads to be non-null.
	 */
	void processConversations(Collection<NewConversation> conversations) {
		if (conversations != null) {
			for (NewConversation conversation : conversations) {
				if (!conversationThreads.containsKey(conversation.conversationId)) {
					newConversationFound(conversation);
				}
			}
		}
	}

	void processBroadcastMessages(Collection<NewMessage> messages) {
		if (messages != null) {
			for (NewMessage message : messages) {
				processNewBroadcastMessage(message);
			}
		}
	}

	/**
	 * The thread is registered before the callback and started after it, so a repeated list seen
	 * during the callback finds the id already present, and the subclass hears of the conversation
	 * before any of its messages are polled.
	 */
	void newConversationFound(NewConversation newConversation) {
		ConversationThread conversationThread = new ConversationThread(this, newConversation.conversationId);
		conversationThreads.put(newConversation.conversationId, conversationThread);
		processNewConversation(newConversation.conversationId, newConversation.title);

		conversationThread.start();
	}

	void sleepUserThread() {
		sleep(userThreadSleepTime);
	}

	void sleepConversationThread() {
		sleep(conversatoinThreadSleepTime);
	}

	/**
	 * Sends an exception to the callback for its code. ERROR_STATUS, ERROR_OTHER and unknown codes
	 * go nowhere.
	 */
	void processException(ComunicatorException e) {
		switch (e.getCode()) {
		case ComunicatorException.ERROR_COMMAND:
			processErrorCommand(e);
			break;
		case ComunicatorException.ERROR_CONNECTION:
			processErrorConnection(e);
			break;
		case ComunicatorException.ERROR_OPEN_CONNECTION:
			procesErrorOpenConnection(e);
			break;
		}
	}

	/**
	 * Handles a batch of server replies. A batch with no user id applies to everyone; otherwise it
	 * must match ours. userId must be set when usrId is not null, or equals throws
	 * NullPointerException.
	 */
	void processCommand(Commands command) {
		if (command.commands != null) {
			if (command.usrId == null || userId.equals(command.usrId)) {
				for (IServerCommand aCommand : command.commands) {
					// A false UserStillActive means the server dropped this user: disconnect and
					// ignore the rest of the batch, including commands that came before in the
					// same batch but were not yet reached.
					if (aCommand instanceof UserStillActive) {
						if (!((UserStillActive) aCommand).result) {
							this.disconnect();
							return;
						}
					}

					// These checks are independent ifs, so a command is tested against every type,
					// but only the matching instanceof runs.
					if (isActiveUsersListVerification() && aCommand instanceof ListUsers) {
						processCommand((ListUsers) aCommand);
					}
					if (isActiveGroupsListVerification() && aCommand instanceof ListGroups) {
						processCommand((ListGroups) aCommand);
					}
					if (isActiveRequestsListVerification() && aCommand instanceof ListConversationsRequests) {
						processCommand((ListConversationsRequests) aCommand);
					}
					if (isActiveConversationListVerification() && aCommand instanceof ListConversations) {
						processCommand((ListConversations) aCommand);
					}
					if (isActiveBroadcastMessagesVerification() && aCommand instanceof ListBroadcastMessages) {
						processCommand((ListBroadcastMessages)aCommand);
					}
					if(isActiveConversationMembersVerification() && aCommand instanceof GetConversationParticipants) {
						processCommand((GetConversationParticipants)aCommand);
					}
					if(isActiveConversatoinMessagesVerification() && aCommand instanceof GetConversationMessages) {
						processCommand((GetConversationMessages)aCommand);
					}
				}
			}
		}
	}

	public abstract void processListOfUsers(Collection<RegisterUser> users);

	public abstract void processListOfGroups(Collection<RegisterGroup> groups);

	public abstract void processListOfRequests(Collection<ConversationRequest> requests);

	public abstract void processNewConversation(Long conversationId, String title);

	public abstract void processConversationMemebers(Long conversationId, Collection<RegisterUser> users);

	public abstract void processConversationMessage(Long conversationId, NewMessage message);
	
	public abstract void processNewBroadcastMessage(NewMessage message);

	/**
	 * Launch when Commands could not be
	 * sent.
	 * 
	 * This method is called when Comunicator fails to send data to the chat server.
	 * Then you can delete all conversations, inform and/or hide the 
	 * chat application.
	 * 
	 * @param e The ComunicatorException with the error description.
	 */
	public abstract void processErrorCommand(ComunicatorException e);

	/**
	 * Launch when you have an error
	 * in connection.
	 * 
	 * This method is called when Comunicator get an error exception 
	 * in the connection. Then you can delete all conversations, inform 
	 * and/or hide the chat application.
	 * 
	 * @param e The ComunicatorException with the error description.
	 */
	public abstract void processErrorConnection(ComunicatorException e);

	/**
	 * Launch when an error occurs before 
	 * connecting.
	 * 
	 * This method is called when Comunicator fails to open a connection 
	 * with the chat server.
	 * The process continue except if you decide to restart doing something 
	 * here (like asking for a new server address).
	 * 
	 * @param e The ComunicatorException with the error description.
	 */
	public abstract void procesErrorOpenConnection(ComunicatorException e);

	/**
	 * Sends to the current command port and returns the server's reply of the same command type.
	 */
	public <T extends IServerCommand> T send(T command) throws ComunicatorException {
		return send(command, serverHost, serverPortCommand);
	}

	public static <T extends IServerCommand> T send(T command, String host, int port) throws ComunicatorException {
		return ComunicatorUtil.sendCommand(command, host, port);
	}

	/**
	 * Disconnects from the old server first, so the unregister goes to the host the user was
	 * registered on.
	 */
	public void changeServerTo(String host, int portCommand, int portTransfer) {
		this.disconnect();
		serverHost = host;
		this.serverPortCommand = portCommand;
		this.serverPortTransfer = portTransfer;
	}

	/**
	 * Try to connect to the server.
	 * 
	 * Try to connect to the server. If the connection is 
	 * not correct, a ComunicatorException is throwed. Use
	 * processErrorCommand (for the exception described), 
	 * processErrorConnection and processErrorOpenConnection
	 * if you need to private message to the final user.
	 * 
	 * @param name The user complete name (without spaces).
	 * @param displayName The name to show to others in the chat (with 
	 * no restriction).
	 * @param clientName The name for the client, a way to identify the 
	 * user profile inside the server.
	 * @param accepstBroadcastMessage Accepts Broadcast text messages.
	 * @param groups The groups to belong.
	 * @return True if the connection has been successful. 
	 * @throws ComunicatorException 
	 */
	public boolean connect(String name, String displayName, String clientName, boolean accepstBroadcastMessage, String... groups) throws ComunicatorException {
		// Shorthand for a visible user with no language.
		return connect(name, displayName, clientName, accepstBroadcastMessage, true, groups);
	}
	
	public boolean connect(String name, String displayName, String clientName, boolean accepstBroadcastMessage, boolean visible, String... groups) throws ComunicatorException {
		return connect(name, displayName, clientName, accepstBroadcastMessage, visible, null, groups);
	}
	
	/**
	 * Registers the user and keeps the server id. Broadcast polling can only be switched off here:
	 * if the user refuses broadcasts the flag becomes false, but accepting never turns it back on.
	 */
	public boolean connect(String name, String displayName, String clientName, boolean accepstBroadcastMessage, boolean visible, String langIdent, String... groups) throws ComunicatorException {
		RegisterUser registerUser = new RegisterUser(name, displayName, clientName);
		registerUser.acceptsBroadcastMessages = accepstBroadcastMessage;
		registerUser.visible = visible;
		registerUser.langIdent = langIdent;
		if(activeBroadcastMessagesVerification) {
			activeBroadcastMessagesVerification = accepstBroadcastMessage;
		}
		// A null groups array leaves groupsNames unset; an empty array sends an empty list.
		if (groups != null) {
			registerUser.groupsNames = new ArrayList<String>();
			for (String group : groups) {
				registerUser.groupsNames.add(group);
			}
		}

		// The reply replaces the request object; a null reply keeps any previous userId.
		registerUser = send(registerUser);
		if (registerUser != null) {
			userId = registerUser.id;
		}
		// The server answers -1 when registration is refused; it is stored as null so that
		// connected is false.
		if (userId != null && userId == -1) {
			userId = null;
		}
		
		boolean connected = userId != null;
		// Threads are only created here, not started; connectAndActivate or activate must follow.
		// Existing instances are kept across reconnects.
		if(connected) {
			if(conversationThreads == null) {
				conversationThreads = new HashMap<Long, ConversationThread>();
			}
			if(userThread == null) {
				userThread = new UserThread(this);
			}
		}
		return connected;
	}
	
	public boolean connectAndActivate(String name, String displayName, String clientName, boolean accepstBroadcastMessage, String... groups) throws ComunicatorException {
		return connectAndActivate(name, displayName, clientName, accepstBroadcastMessage, true, groups);
	}
	
	public boolean connectAndActivate(String name, String displayName, String clientName, boolean accepstBroadcastMessage, boolean visible, String... groups) throws ComunicatorException {		
		return connectAndActivate(name, displayName, clientName, accepstBroadcastMessage, null, visible, groups);
	}
	
	/**
	 * The langIdent/visible order differs from connect's seven-argument overload; the String comes
	 * before the boolean here.
	 */
	public boolean connectAndActivate(String name, String displayName, String clientName, boolean accepstBroadcastMessage, String langIdent, boolean visible, String... groups) throws ComunicatorException {		
		boolean connected = connect(name, displayName, clientName, accepstBroadcastMessage, visible, langIdent, groups);
		
		if(connected) {
			activateThreads();
		}
		return connected;
	}
	
	public void activate() {
		activateThreads();
	}
	
	/**
	 * Suspend and resume assume a prior successful connect, since userThread is used without a
	 * null check.
	 */
	public void suspend() {
		if (conversationThreads != null) {
			for (ConversationThread thread : conversationThreads.values()) {
				thread.doSuspend();
			}
		}
		userThread.doSuspend();
	}
	
	public void resume() {
		if (conversationThreads != null) {
			for (ConversationThread thread : conversationThreads.values()) {
				thread.doResume();
			}
		}
		userThread.doResume();
	}

	/**
	 * Asks the server to restore the session of the current userId.
	 */
	public boolean tryToReconnect() throws ComunicatorException {
		return send(new Reconnect(userId)).result;
	}

	/**
	 * Send a command to the server for unregister
	 * the user and disconnect.
	 * 
	 * Send a command to the server for unregister
	 * the user and disconnect. Independently of 
	 * the result, the threads (conversation threads 
	 * and user thread) are destroyed and the user 
	 * id variable is setted to null.
	 * 
	 * @return Always true.
	 */
	public boolean disconnect() {
		// With no user id there is nothing to unregister, and the threads are left as they are.
		if (userId == null) {
			return true;
		}

		// An unregister failure is ignored, so local teardown always happens even when the server
		// is unreachable.
		try {
			send(new UnregisterUser(userId));
		} catch (ComunicatorException exceptionFromDisconnect) {

		}

		destroyThreads();
		userId = null;
		return true;
	}

	/**
	 * Ids are copied into a list; a null array gives an empty recipient list, not null. Group
	 * recipients are passed as null.
	 */
	public boolean sendBroadcastMessageToUsers(String message, Long... toUserIds) throws ComunicatorException {
		Collection<Long> toUsers = new ArrayList<Long>();
		if (toUserIds != null) {
			for (Long usrId : toUserIds) {
				toUsers.add(usrId);
			}
		}
		return send(new NewBroadcastMessage(getUserId(), message, toUsers, null)).result;
	}

	public boolean sendBroadcastMessageToGroups(String message, Long... toGroupIds) throws ComunicatorException {
		Collection<Long> toGroups = new ArrayList<Long>();
		if (toGroupIds != null) {
			for (Long groupId : toGroupIds) {
				toGroups.add(groupId);
			}
		}
		return send(new NewBroadcastMessage(getUserId(), message, null, toGroups)).result;
	}

	/**
	 * Both collections go to the server as given, null included; blocking is passed straight
	 * through.
	 */
	public boolean sendBroadcastMessage(String message, Collection<Long> toUserIds, Collection<Long> toGroupIds, boolean blocking) throws ComunicatorException {
		return send(new NewBroadcastMessage(getUserId(), message, toUserIds, toGroupIds, blocking)).result;
	}

	/**
	 * Send a new conversation message.
	 * 
	 * Send a new conversation message to the chat server.
	 *  If you are not part of the conversation command 
	 *  will be ignored and will return false.
	 * 
	 * @param conversationId The conversation id where to put 
	 * the message.
	 * @param message The message content.
	 * @return True if the message has been sent.
	 * @throws ComunicatorException 
	 */
	public boolean sendMessage(Long conversationId, String message) throws ComunicatorException {
		return send(new NewMessage(conversationId, message, userId)).result;
	}

	/**
	 * Request a new private conversation.
	 * 
	 * Request a new private conversation to the chat server.
	 *  May trigger processNewConversation.
	 * 
	 * @param title The title where others will see the conversation.
	 * @param userId The user id to share the conversation.
	 * @return True if the command had been executed correctly.
	 * @throws ComunicatorException 
	 */
	public boolean startConversation(String title, Long userId) throws ComunicatorException {
		return send(new NewConversation(title, this.userId, userId)).result;
	}

	/**
	 * Accept a conversation request.
	 * 
	 * Accept a new conversation request. Trigger a 
	 * conversation for the user and the other person 
	 * which had started the request. May Trigger 
	 * processNewConversation.
	 * 
	 * @param groupId The group which accept the conversation request. 
	 * Use null if the acceptance come from the user (private conversation).
	 * @param requestId The request Id to accept. 
	 * @return True if the command had been executed correctly.
	 * @throws ComunicatorException 
	 */
	public boolean acceptConversationRequest(Long groupId, Long requestId) throws ComunicatorException {
		return send(new AcceptConversationRequest(groupId, requestId, userId)).result;
	}

	/**
	 * Cancel a conversation request.
	 * 
	 * Cancel a conversation request. If any reference of 
	 * the request if in the user or group requests list 
	 * will be erased.
	 * 
	 * @param groupId The group which cancel the conversation request. 
	 * Use null if the cancelation comes from the user (private conversation).
	 * @param requestId The request Id to cancel.
	 * @return True the command has been sent.
	 * @throws ComunicatorException 
	 */
	public boolean cancelConversationRequest(Long groupId, Long requestId) throws ComunicatorException {
		return send(new CancelConversationRequest(groupId, requestId, userId)).result;
	}

	/**
	 * Join to a conversation.
	 * 
	 * If you was requesting a conversation and suddendly 
	 * some other user start to talk the conversation
	 * (so a conversation is triggered) you need to join 
	 * to it if you still need a conversation with that 
	 * user. May Trigger processNewConversation.
	 * 
	 * @param conversationId The conversation id for joining.
	 * @param userId The user id for joining.
	 * @return True if the conversation was possible to join.
	 * @throws ComunicatorException 
	 */
	public boolean joinToConversation(Long conversationId, Long userId) throws ComunicatorException {
		// Arguments go to JoinConversation in the reverse order: user id first, then conversation
		// id.
		return send(new JoinConversation(userId, conversationId)).result;
	}

	/**
	 * Start a conversation and return 
	 * the conversation id.
	 * 
	 * Start a conversation with the user usrId. May 
	 * trigger processNewConversation.
	 * 
	 * @param title The title see by the other user.
	 * @param usrId The user id for talking with.
	 * @return A conversation id, or null if the server rejected it.
	 * @throws ComunicatorException 
	 */
	public Long startConversationReturnId(String title, Long usrId) throws ComunicatorException {
		// request is used without a null check, so a null reply throws NullPointerException.
		NewConversation request = send(new NewConversation(title, userId, usrId));
		if (request.result) {
			return request.conversationId;
		}
		return null;
	}

	/**
	 * Send a conversation request to a group.
	 * 
	 * Send a conversation request to a group.
	 * 
	 * @param title The title see by the other groups and users.
	 * @param groupId The group to share the conversation request.
	 * @return Return the request id (necessary for canceling).
	 * @throws ComunicatorException 
	 */
	public Long sendConversationRequest(String title, Long groupId) throws ComunicatorException {
		return sendConversationRequest(title, groupId, false);
	}

	/**
	 * Returns null when the server refuses the request, otherwise the id needed to cancel it.
	 */
	public Long sendConversationRequest(String title, Long groupId, boolean forceNewConversation) throws ComunicatorException {
		ConversationRequest request = send(new ConversationRequest(title, userId, groupId, forceNewConversation));
		if (!request.result) {
			return null;
		}
		return request.id;
	}

	public ConversationRequest sendConversationRequestReturnRequest(String title, Long groupId) throws ComunicatorException {
		ConversationRequest request = send(new ConversationRequest(title, userId, groupId));
		if (!request.result) {
			return null;
		}
		return request;
	}

	/**
	 * Send a conversation request to a group with the 
	 * option to transfer an existing conversation.
	 * 
	 * Send a conversation request to a group and with the 
	 * option to transfer an existing conversation.
	 * 
	 * @param title The title see by the other groups and users.
	 * @param groupId The group to share the conversation request.
	 * @param conversationId The conversation to transfer to any 
	 * user that has accepted the request.
	 * @param transfer Transfer the conversation to any user 
	 * which has been accepted the request.
	 * @return The request id (necessary for canceling).
	 * @throws ComunicatorException 
	 */
	public Long sendConversationRequest(String title, Long groupId, Long conversationId, boolean transfer) throws ComunicatorException {
		ConversationRequest request = send(new ConversationRequest(title, userId, groupId, conversationId, transfer));
		if (!request.result) {
			return null;
		}
		return request.id;
	}

	/**
	 * Transfers a conversation to another user and quits 
	 * it when the server accepts the transfer.
	 * 
	 * @param conversationId The conversation
	 * @param userId The the user id for transfering the conversation.
	 * @return The result returned by the server.
	 * @throws ComunicatorException 
	 */
	public boolean transferConversation(Long conversationId, Long userId) throws ComunicatorException {
		// The trailing true marks the join as a transfer. This user leaves only after the server
		// confirms.
		boolean result = send(new JoinConversation(userId, conversationId, true)).result;
		if (result) {
			this.quitConversation(conversationId);
		}
		return result;
	}

	/**
	 * Remove a conversation.
	 * 
	 * Remove a conversation (you wont see any other 
	 * message from this conversation and wont receive 
	 * new messages).
	 * 
	 * @param conversationId The conversation id to quit.
	 * @return Always true.
	 */
	public boolean quitConversation(Long conversationId) {
		// The local thread is removed and stopped before the server is told; a failed quit still
		// leaves no local thread, and the method returns true either way.
		if (conversationThreads.containsKey(conversationId)) {
			conversationThreads.remove(conversationId).shutdown();
		}
		try {
			send(new QuitConversation(conversationId, userId));
		} catch (ComunicatorException quitConversationError) {

		}
		return true;
	}

	public boolean isConnected() {
		// -1 is checked as well as null, since userId can also be read between the send and the -1
		// check in connect.
		return userId != null && userId != -1;
	}

	/**
	 * Merges the pending commands of all polling threads into a single request under our user id,
	 * sends it in one round trip, and dispatches the replies. Null threads or null results are
	 * skipped.
	 */
	public void sendAllThreadsCommands() throws ComunicatorException {
		Collection<Commands> allCommands = new ArrayList<Commands>();

		if (userThread != null) {
			allCommands.add(userThread.createCommands());
		}

		if (conversationThreads != null) {
			for (ConversationThread thread : conversationThreads.values()) {
				if (thread == null) {
					continue;
				}
				allCommands.add(thread.createCommands());
			}
		}

		Commands masterCommands = new Commands(userId);
		for (Commands commands : allCommands) {
			if (commands == null) {
				continue;
			}
			masterCommands.commands.addAll(commands.commands);
		}

		masterCommands = send(masterCommands);

		processCommand(masterCommands);
	}

	/**
	 * Changes the status of the user.
	 * 
	 * @param statusCode The status code.
	 * @param statusMessage The status message.
	 * @return True if the status change is allowed by the server.
	 * @throws ComunicatorException 
	 */
	public boolean changeStatus(int statusCode, String statusMessage) throws ComunicatorException {
		return send(new UserStatus(getUserId(), statusCode, statusMessage)).result;
	}

	/**
	 * Announces a new transfer to the server.
	 * 
	 * @param conversationId The conversation id used for
	 * sending the transfer.
	 * @param fileName The file name.
	 * @return The transfer id for relating with the 
	 * another part of this method.
	 * @throws ComunicatorException If the command can't 
	 * be sent to the server.
	 */
	public Long sendFile(Long conversationId, String fileName) throws ComunicatorException {
		// Only announces the transfer; the bytes go later through the five-argument sendFile with
		// the returned id.
		return send(new NewTransfer(userId, conversationId, fileName)).transferId;
	}

	/**
	 * Cancels a transfer.
	 * 
	 * @param conversationId The conversation id
	 * each part of the transfer is into.
	 * @param transferId The transfer id which 
	 * identifies which transfer are you cancelling.
	 * @param fileName The file name (useful for cancel 
	 * non-send file).
	 * @throws ComunicatorException 
	 */
	public void cancelFile(Long conversationId, Long transferId, String fileName) throws ComunicatorException {
		send(new CancelTransfer(userId, conversationId, transferId, fileName));
	}

	/**
	 * Notifies if the transfer server is enable.
	 * 
	 * @return True if the server transfer port is 
	 * enable.
	 */
	public boolean fileTransferEnable() {
		// A transfer port of -1 means file transfer is off on this server.
		return serverPortTransfer != -1;
	}

	/**
	 * Accepts a transfer by the client and downloads 
	 * the file from the server.
	 * 
	 * The downloaded content is written to the given stream.
	 * 
	 * @param conversationId The conversation id 
	 * where someone sent the file.
	 * @param transferId The transfer id.
	 * @param fileName The file name with correct
	 * suffix.
	 * @param bos The stream receiving the file content.
	 * @throws ComunicatorException If the file can't be 
	 * downloaded to the client or if the server 
	 * transfer is unable (or not allowed by the server).
	 */
	public void acceptFile(Long conversationId, Long transferId, String fileName, BufferedOutputStream bos) throws ComunicatorException {
		// 1002 is the message type passed for a download; the stream is filled by ComunicatorUtil.
		ComunicatorUtil.receiveTransfer(serverHost, serverPortTransfer, new NewMessage(conversationId, fileName, userId, null, null, null, null, 1002, transferId),
				bos);
	}

	/**
	 * Uploads the file content of a transfer (once 
	 * confirmation of sending has been reached).
	 * 
	 * @param conversationId The conversation id to send 
	 * the file.
	 * @param transferId The transfer id (taken from sendFile).
	 * @param fileName The file name with correct
	 * suffix.
	 * @param fileSize The size in bytes.
	 * @param bis The stream providing the file content.
	 * @throws ComunicatorException If the file can't be 
	 * uploaded to the server or if the server transfer is unable
	 * (or not allowed by the server).
	 */
	public void sendFile(Long conversationId, Long transferId, String fileName, long fileSize, BufferedInputStream bis) throws ComunicatorException {
		// 1005 is the type passed for an upload; fileSize is not sent along.
		ComunicatorUtil.sendTransfer(serverHost, serverPortTransfer, new NewMessage(conversationId, fileName, userId, null, null, null, null, 1005, transferId), bis);
	}

	/**
	 * Static check of a server's status that needs no connection; an inactive server is reported
	 * as ERROR_STATUS.
	 */
	public static Status test(String server, int port) throws ComunicatorException {
		Status command = Comunicator.send(new Status(), server, port);
		if (!command.active) {
			throw new ComunicatorException(ComunicatorException.ERROR_STATUS, "Chat server in " + server + ":" + port + " is not ready for new connections.");
		}
		return command;
	}

	public boolean isActiveUsersListVerification() {
		return activeUsersListVerification;
	}

	public void setActiveUsersListVerification(boolean activeUsersListVerification) {
		this.activeUsersListVerification = activeUsersListVerification;
	}

	public boolean isActiveGroupsListVerification() {
		return activeGroupsListVerification;
	}

	public void setActiveGroupsListVerification(boolean activeGroupsListVerification) {
		this.activeGroupsListVerification = activeGroupsListVerification;
	}

	public boolean isActiveRequestsListVerification() {
		return activeRequestsListVerification;
	}

	public void setActiveRequestsListVerification(boolean activeRequestsListVerification) {
		this.activeRequestsListVerification = activeRequestsListVerification;
	}

	public boolean isActiveConversationListVerification() {
		return activeConversationListVerification;
	}

	public void setActiveConversationListVerification(boolean activeConversationListVerification) {
		this.activeConversationListVerification = activeConversationListVerification;
	}
	

	public boolean isActiveConversationMembersVerification() {
		return activeConversationMembersVerification;
	}

	public void setActiveConversationMembersVerification(boolean activeConversationMembersVerification) {
		this.activeConversationMembersVerification = activeConversationMembersVerification;
	}

	public boolean isActiveConversatoinMessagesVerification() {
		return activeConversatoinMessagesVerification;
	}

	public void setActiveConversatoinMessagesVerification(boolean activeConversatoinMessagesVerification) {
		this.activeConversatoinMessagesVerification = activeConversatoinMessagesVerification;
	}

	public Long getUserId() {
		return userId;
	}

	public long getUserThreadSleepTime() {
		return userThreadSleepTime;
	}

	public void setUserThreadSleepTime(long userThreadSleepTime) {
		this.userThreadSleepTime = userThreadSleepTime;
	}

	public long getConversatoinThreadSleepTime() {
		return conversatoinThreadSleepTime;
	}

	public void setConversatoinThreadSleepTime(long conversatoinThreadSleepTime) {
		this.conversatoinThreadSleepTime = conversatoinThreadSleepTime;
	}

	public boolean isActiveBroadcastMessagesVerification() {
		return activeBroadcastMessagesVerification;
	}

	public void setActiveBroadcastMessagesVerification(boolean activeBroadcastMessagesVerification) {
		this.activeBroadcastMessagesVerification = activeBroadcastMessagesVerification;
	}
}
