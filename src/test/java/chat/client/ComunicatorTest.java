/*
 * Exercises Comunicator against a ChatServer that each test starts on free ports and stops
 * afterwards, after disconnecting every client made through recorder(). Recorder keeps each
 * callback's arguments in volatile fields or concurrent collections, because polling threads write
 * them while the test thread reads them. It also counts user-list callbacks in polls, so another
 * client's count can serve as a clock. Tests either activate clients and wait with await, or skip
 * the threads and call sendAllThreadsCommands, after which the lists are checked at once. Static
 * Comunicator.send lets tests query or change the server directly.
 */
package chat.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import chat.commands.conversation.GetConversationParticipants;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.engine.Status;
import chat.commands.group.RegisterGroup;
import chat.commands.user.ListUsers;
import chat.commands.user.RegisterUser;
import chat.commands.user.UnregisterUser;
import chat.server.ChatServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The library's jobs against the chat server replacement in stubs/, started on free loopback ports.
 */
public class ComunicatorTest {

	private static final String HOST = "localhost";

	/** Records what its callbacks receive; processListOfUsers counts the user thread's polls. */
	static class Recorder extends Comunicator {
		/**
		 * Volatile so the test thread sees the latest list a polling thread assigned; each
		 * callback replaces the whole list.
		 */
		volatile Collection<RegisterUser> users;
		volatile Collection<RegisterGroup> groups;
		volatile Collection<ConversationRequest> requests;
		/**
		 * Copy-on-write lists let the test iterate and compare while callbacks keep appending.
		 */
		final List<Long> conversationIds = new CopyOnWriteArrayList<Long>();
		final List<String> titles = new CopyOnWriteArrayList<String>();
		final Map<Long, Collection<RegisterUser>> members = new ConcurrentHashMap<Long, Collection<RegisterUser>>();
		final List<NewMessage> messages = new CopyOnWriteArrayList<NewMessage>();
		final List<NewMessage> broadcasts = new CopyOnWriteArrayList<NewMessage>();
		/**
		 * Records only the kind of error, in arrival order; the connection test checks the first
		 * entry.
		 */
		final List<String> errors = new CopyOnWriteArrayList<String>();
		final AtomicInteger polls = new AtomicInteger();

		Recorder(String host, int commandPort, int transferPort) {
			super(host, commandPort, transferPort);
			// Short sleeps keep the polling threads cycling quickly, so the awaits and assertQuiet
			// below finish soon.
			setUserThreadSleepTime(20);
			setConversatoinThreadSleepTime(20);
		}

		@Override
		public void processListOfUsers(Collection<RegisterUser> users) {
			this.users = users;
			polls.incrementAndGet();
		}

		@Override
		public void processListOfGroups(Collection<RegisterGroup> groups) {
			this.groups = groups;
		}

		@Override
		public void processListOfRequests(Collection<ConversationRequest> requests) {
			this.requests = requests;
		}

		@Override
		public void processNewConversation(Long conversationId, String title) {
			conversationIds.add(conversationId);
			titles.add(title);
		}

		@Override
		public void processConversationMemebers(Long conversationId, Collection<RegisterUser> users) {
			members.put(conversationId, users);
		}

		@Override
		public void processConversationMessage(Long conversationId, NewMessage message) {
			messages.add(message);
		}

		@Override
		public void processNewBroadcastMessage(NewMessage message) {
			broadcasts.add(message);
		}

		@Override
		public void processErrorCommand(ComunicatorException e) {
			errors.add("command");
		}

		@Override
		public void processErrorConnection(ComunicatorException e) {
			errors.add("connection");
		}

		@Override
		public void procesErrorOpenConnection(ComunicatorException e) {
			errors.add("open");
		}
	}

	private ChatServer server;
	private final List<Comunicator> comunicators = new ArrayList<Comunicator>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take free ports; clients read the real ones through
		// getCommandPort and getTransferPort.
		server = new ChatServer(0, 0);
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		// Clients disconnect before server.stop, so their unregistering still reaches a running
		// server.
		for (Comunicator comunicator : comunicators) {
			comunicator.disconnect();
		}
		server.stop();
	}

	private Recorder recorder() {
		Recorder recorder = new Recorder(HOST, server.getCommandPort(), server.getTransferPort());
		comunicators.add(recorder);
		return recorder;
	}

	/**
	 * connect registers without starting polling threads; connectAndActivate below also starts
	 * them. assertTrue fails the test when the server refuses.
	 */
	private Recorder connect(String name, String... groups) throws ComunicatorException {
		Recorder recorder = recorder();
		assertTrue(recorder.connect(name, name, "test", true, groups));
		return recorder;
	}

	private Recorder connectAndActivate(String name, String... groups) throws ComunicatorException {
		Recorder recorder = recorder();
		assertTrue(recorder.connectAndActivate(name, name, "test", true, groups));
		return recorder;
	}

	/**
	 * Checks every 10 ms for up to 20 s; fail throws AssertionError, which ends the loop.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 20 s");
			}
			Thread.sleep(10);
		}
	}

	/** Checks that quiet gets no callback while clock's user thread polls ten more times. */
	private static void assertQuiet(Recorder quiet, Recorder clock) throws InterruptedException {
		// The first five clock polls let any callback already under way in quiet finish. For
		// example, with start 40 the snapshot of quiet is taken at clock 45, say 12, and quiet
		// must still show 12 when clock reaches 55.
		int start = clock.polls.get();
		await(() -> clock.polls.get() >= start + 5);
		int before = quiet.polls.get();
		await(() -> clock.polls.get() >= start + 15);
		assertEquals(before, quiet.polls.get());
	}

	private static List<String> names(Collection<RegisterUser> users) {
		List<String> names = new ArrayList<String>();
		// A list that has not arrived yet gives an empty list instead of a NullPointerException,
		// so an await simply tries again.
		if (users != null) {
			for (RegisterUser user : users) {
				names.add(user.name);
			}
		}
		return names;
	}

	private static List<String> texts(List<NewMessage> messages) {
		List<String> texts = new ArrayList<String>();
		for (NewMessage message : messages) {
			texts.add(message.message);
		}
		return texts;
	}

	private Collection<RegisterUser> usersOn(ChatServer chatServer) throws ComunicatorException {
		// Takes the server as a parameter, so the changeServerTo test can query either server.
		return Comunicator.send(new ListUsers(), HOST, chatServer.getCommandPort()).users;
	}

	private List<String> participants(Long conversationId) throws ComunicatorException {
		return names(Comunicator.send(new GetConversationParticipants(conversationId), HOST, server.getCommandPort()).users);
	}

	@Test
	public void testReportsActiveStatusAndThrowsForInactive() throws Exception {
		// A running ChatServer answers with active set.
		assertTrue(Comunicator.test(HOST, server.getCommandPort()).active);

		// A one-shot fake server on loopback that answers with a fresh Status, whose active is
		// false; test must then throw ERROR_STATUS instead of returning it.
		try (ServerSocket inactive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket socket = inactive.accept()) {
					// Reads the request before answering, as the client expects.
					new ObjectInputStream(socket.getInputStream()).readObject();
					ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
					output.writeObject(new Status());
					output.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			answer.start();
			ComunicatorException e = assertThrows(ComunicatorException.class, () -> Comunicator.test(HOST, inactive.getLocalPort()));
			assertEquals(ComunicatorException.ERROR_STATUS, e.getCode());
			// Joining before the socket closes lets the answering thread finish, so its output
			// ends within this test.
			answer.join();
		}
	}

	@Test
	public void connectGivesDistinctIdsAndRefusesATakenName() throws Exception {
		Recorder a = connect("a");
		Recorder b = connect("b");
		assertTrue(a.isConnected() && b.isConnected());
		assertNotEquals(a.getUserId(), b.getUserId());

		Recorder again = recorder();
		// A taken name is refused by returning false, not by an exception, and the client stays
		// disconnected.
		assertFalse(again.connect("a", "a", "test", true));
		assertFalse(again.isConnected());
	}

	@Test
	public void activatedThreadsDeliverListsConversationMembersAndMessages() throws Exception {
		Recorder a = connectAndActivate("a");
		Recorder b = connectAndActivate("b", "g");
		// Waits until both users are listed in order and b's registration has made exactly one
		// group, "g".
		await(() -> names(a.users).equals(asList("a", "b")) && a.groups != null && a.groups.size() == 1);
		assertEquals("g", a.groups.iterator().next().name);

		assertTrue(a.startConversation("hello", b.getUserId()));
		await(() -> a.conversationIds.size() == 1 && b.conversationIds.size() == 1);
		Long conversationId = a.conversationIds.get(0);
		assertTrue(a.sendMessage(conversationId, "one"));
		assertTrue(b.sendMessage(conversationId, "two"));
		for (Recorder r : asList(a, b)) {
			// Each side receives its own message as well as the other's, and both come in sending
			// order.
			await(() -> r.messages.size() >= 2 && r.members.containsKey(conversationId));
			assertEquals(asList("one", "two"), texts(r.messages));
			assertEquals(asList("a", "b"), names(r.members.get(conversationId)));
			assertEquals(asList(conversationId), r.conversationIds);
			assertEquals(asList("hello"), r.titles);
		}

		// Activating again keeps the running threads: suspend quiets them all and no conversation
		// is announced twice. After a disconnect, connecting and activating polls again.
		a.activate();
		// b serves as the clock, since a's own poll count is the one that must stand still.
		a.suspend();
		assertQuiet(a, b);
		a.resume();
		// Taking a snapshot and then seeing more than five new polls shows the resumed threads
		// run; the unchanged conversationIds show the conversation was not announced again.
		int polls = a.polls.get();
		await(() -> a.polls.get() > polls + 5);
		assertEquals(asList(conversationId), a.conversationIds);
		a.disconnect();
		// The name "a" is free again because disconnect unregistered it; the await checks that the
		// lists now carry the new user id.
		assertTrue(a.connectAndActivate("a", "a", "test", true));
		await(() -> a.users.stream().anyMatch(user -> user.id.equals(a.getUserId())));
	}

	@Test
	public void suspendStopsCallbacksAndResumeBringsThemBack() throws Exception {
		Recorder a = connectAndActivate("a");
		Recorder b = connectAndActivate("b");
		// Waiting for a first poll ensures a's threads are running before suspend is tried.
		await(() -> a.polls.get() > 0);

		a.suspend();
		assertQuiet(a, b);
		int suspended = a.polls.get();
		a.resume();
		await(() -> a.polls.get() > suspended);
	}

	@Test
	public void sendAllThreadsCommandsDeliversTheListsWithoutRunningThreads() throws Exception {
		Recorder a = connect("a");
		Recorder b = connect("b", "g");
		assertTrue(a.startConversation("hello", b.getUserId()));

		// a was never activated, yet after this call users, groups and the conversation title are
		// already recorded.
		a.sendAllThreadsCommands();
		assertEquals(asList("a", "b"), names(a.users));
		assertEquals("g", a.groups.iterator().next().name);
		assertEquals(asList("hello"), a.titles);
	}

	@Test
	public void disconnectUnregistersAndStopsPolling() throws Exception {
		Recorder a = connectAndActivate("a");
		Recorder b = connectAndActivate("b");
		await(() -> names(b.users).contains("a"));

		// After disconnect, b's polls stop listing a, and assertQuiet shows a's own threads
		// stopped too.
		assertTrue(a.disconnect());
		assertFalse(a.isConnected());
		await(() -> !names(b.users).contains("a"));
		assertQuiet(a, b);
	}

	@Test
	public void changeServerToUnregistersOnTheOldServer() throws Exception {
		ChatServer other = new ChatServer(0, 0);
		other.start();
		try {
			Recorder a = connect("a");
			// Moving unregisters a from the old server and leaves it disconnected, so a later
			// connect registers on the other one.
			a.changeServerTo(HOST, other.getCommandPort(), other.getTransferPort());
			assertFalse(a.isConnected());
			assertTrue(usersOn(server).isEmpty());

			assertTrue(a.connect("a", "a", "test", true));
			assertEquals(asList("a"), names(usersOn(other)));
			a.disconnect();
		} finally {
			// The second server is stopped even when an assertion fails, since @After only stops
			// the first.
			other.stop();
		}
	}

	@Test
	public void reconnectFailsOnceTheServerDroppedTheUser() throws Exception {
		Recorder a = connect("a");
		assertTrue(a.tryToReconnect());

		// Unregistering behind the client's back makes tryToReconnect fail; the next
		// sendAllThreadsCommands leaves the client marked disconnected.
		Comunicator.send(new UnregisterUser(a.getUserId()), HOST, server.getCommandPort());
		assertFalse(a.tryToReconnect());
		a.sendAllThreadsCommands();
		assertFalse(a.isConnected());
	}

	@Test
	public void broadcastsReachOnlyTheAddressedUsersThatAcceptThem() throws Exception {
		Recorder a = connect("a");
		Recorder b = connect("b");
		Recorder c = connect("c", "g");
		Recorder refuses = recorder();
		// The fourth argument false makes d refuse broadcasts even though it belongs to g.
		assertTrue(refuses.connect("d", "d", "test", false, "g"));
		// a learns g's id from the groups list, where g is the only group.
		a.sendAllThreadsCommands();
		Long group = a.groups.iterator().next().id;

		// Expected delivery: b gets "to users" and "to both"; c, as a member of g, gets "to
		// groups" and "to both". The sender a gets nothing, and neither does d.
		assertTrue(a.sendBroadcastMessageToUsers("to users", b.getUserId()));
		assertTrue(a.sendBroadcastMessageToGroups("to groups", group));
		assertTrue(a.sendBroadcastMessage("to both", asList(b.getUserId()), asList(group), true));
		for (Recorder r : asList(a, b, c, refuses)) {
			r.sendAllThreadsCommands();
		}
		assertEquals(asList("to users", "to both"), texts(b.broadcasts));
		assertEquals(asList("to groups", "to both"), texts(c.broadcasts));
		// Index 1 is "to both", the only broadcast sent with blocking true.
		assertTrue(c.broadcasts.get(1).blocking);
		assertTrue(a.broadcasts.isEmpty() && refuses.broadcasts.isEmpty());
	}

	@Test
	public void conversationsCarryMessagesOnlyFromTheirParticipants() throws Exception {
		Recorder a = connect("a");
		Recorder b = connect("b");
		Recorder c = connect("c");
		Long conversationId = a.startConversationReturnId("ab", b.getUserId());
		assertNotNull(conversationId);
		// An unknown user id gives null instead of an exception.
		assertNull(a.startConversationReturnId("nobody", -5L));
		assertTrue(a.startConversation("ac", c.getUserId()));

		assertTrue(a.sendMessage(conversationId, "for b"));
		// c is not a participant of the "ab" conversation, so its message is refused and c sees
		// only its own conversation "ac".
		assertFalse(c.sendMessage(conversationId, "not in it"));
		b.sendAllThreadsCommands();
		c.sendAllThreadsCommands();
		await(() -> !b.messages.isEmpty());
		assertEquals(asList("for b"), texts(b.messages));
		assertEquals(asList("ac"), c.titles);
	}

	@Test
	public void conversationRequestsReachTheGroupAndCanBeAcceptedOrCancelled() throws Exception {
		Recorder a = connect("a");
		Recorder b = connect("b", "g");
		Recorder c = connect("c");
		a.sendAllThreadsCommands();
		Long group = a.groups.iterator().next().id;
		Long conversationId = a.startConversationReturnId("ac", c.getUserId());

		// Four variants reach b through g: plain, forced new conversation, returned as a whole
		// request, and an offer to transfer the existing "ac" conversation. An unknown group gives
		// null.
		Long plain = a.sendConversationRequest("plain", group);
		Long forced = a.sendConversationRequest("forced", group, true);
		ConversationRequest returned = a.sendConversationRequestReturnRequest("returned", group);
		Long transfer = a.sendConversationRequest("transfer", group, conversationId, true);
		assertNull(a.sendConversationRequest("lost", -5L));
		b.sendAllThreadsCommands();
		// Compared as sets, since the order of the requests is not checked.
		assertEquals(new HashSet<Long>(asList(plain, forced, returned.id, transfer)), requestIds(b));

		// Accepting "plain" announces its conversation to both b and a; the second cancel fails
		// because "forced" is already gone.
		assertTrue(b.acceptConversationRequest(group, plain));
		assertTrue(b.cancelConversationRequest(group, forced));
		assertFalse(b.cancelConversationRequest(group, forced));
		a.sendAllThreadsCommands();
		b.sendAllThreadsCommands();
		assertEquals(new HashSet<Long>(asList(returned.id, transfer)), requestIds(b));
		assertEquals(asList("plain"), b.titles);
		assertTrue(a.titles.contains("plain"));
	}

	private static HashSet<Long> requestIds(Recorder recorder) {
		HashSet<Long> ids = new HashSet<Long>();
		for (ConversationRequest request : recorder.requests) {
			ids.add(request.id);
		}
		return ids;
	}

	@Test
	public void joinTransferAndQuitChangeTheParticipants() throws Exception {
		Recorder a = connect("a");
		Recorder b = connect("b");
		Recorder c = connect("c");
		Recorder d = connect("d");
		Long conversationId = a.startConversationReturnId("talk", b.getUserId());

		// c joins by giving its own id; the unknown conversation -5 gives false.
		assertTrue(c.joinToConversation(conversationId, c.getUserId()));
		assertFalse(c.joinToConversation(-5L, c.getUserId()));
		// Transferring takes a out and puts d in, so b, c and d remain; c's quit then leaves b and
		// d.
		assertTrue(a.transferConversation(conversationId, d.getUserId()));
		assertEquals(asList("b", "c", "d"), participants(conversationId));
		assertTrue(c.quitConversation(conversationId));
		assertEquals(asList("b", "d"), participants(conversationId));
	}

	@Test
	public void changeStatusIsAcceptedForAConnectedUser() throws Exception {
		assertTrue(connect("a").changeStatus(1, "away"));
	}

	@Test
	public void fileTransferUploadsAnnouncesDownloadsAndCancels() throws Exception {
		Recorder a = connect("a");
		Recorder b = connect("b");
		// Succeeds here because the recorder has the server's real transfer port; the one at the
		// end, with port -1, gets false.
		assertTrue(a.fileTransferEnable());
		Long conversationId = a.startConversationReturnId("files", b.getUserId());
		byte[] content = "file content".getBytes("UTF-8");

		// The first call only reserves a transfer id; the second uploads content.length bytes
		// under that id.
		Long transferId = a.sendFile(conversationId, "notes.txt");
		a.sendFile(conversationId, transferId, "notes.txt", content.length, new BufferedInputStream(new ByteArrayInputStream(content)));
		b.sendAllThreadsCommands();
		await(() -> !b.messages.isEmpty());
		NewMessage announced = b.messages.get(0);
		// b learns of the upload through an ordinary conversation message of type 1005 whose text
		// is the file name.
		assertEquals(1005, announced.type);
		assertEquals(transferId, announced.transferId);
		assertArrayEquals(content, download(b, conversationId, announced));

		a.cancelFile(conversationId, transferId, "notes.txt");
		// After cancelFile, accepting the same transfer yields no bytes.
		assertEquals(0, download(b, conversationId, announced).length);
		assertFalse(new Recorder(HOST, server.getCommandPort(), -1).fileTransferEnable());
	}

	private static byte[] download(Recorder recorder, Long conversationId, NewMessage announced) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The buffered stream must be flushed, or its tail would still be missing from bytes.
		BufferedOutputStream output = new BufferedOutputStream(bytes);
		recorder.acceptFile(conversationId, announced.transferId, announced.message, output);
		output.flush();
		return bytes.toByteArray();
	}

	@Test
	public void connectionErrorsReachTheirCallbackOrTheCaller() throws Exception {
		Recorder a = connectAndActivate("a");
		// Stopping the server while a polls makes the first recorded error a connection error.
		server.stop();
		await(() -> !a.errors.isEmpty());
		assertEquals("connection", a.errors.get(0));

		// A .invalid host never resolves, so connect fails to open its socket and throws to the
		// caller instead of calling a callback.
		Recorder unknown = new Recorder("no-such-host.invalid", 5000, 5001);
		ComunicatorException e = assertThrows(ComunicatorException.class, () -> unknown.connect("x", "x", "test", true));
		assertEquals(ComunicatorException.ERROR_OPEN_CONNECTION, e.getCode());
	}

	@Test
	public void simpleComunicatorSendsAndRunsNoCallback() throws Exception {
		Recorder b = connect("b");
		AtomicInteger calls = new AtomicInteger();
		// The overrides count calls; the test expects 0 even after commands and
		// sendAllThreadsCommands, while messages and disconnect still reach the server.
		SimpleComunicator simple = new SimpleComunicator(HOST, server.getCommandPort(), server.getTransferPort()) {
			@Override
			public void processListOfUsers(Collection<RegisterUser> users) {
				calls.incrementAndGet();
			}

			@Override
			public void processNewConversation(Long conversationId, String title) {
				calls.incrementAndGet();
			}
		};
		comunicators.add(simple);

		assertTrue(simple.connect("s", "s", "test", true));
		Long conversationId = simple.startConversationReturnId("hello", b.getUserId());
		assertTrue(simple.sendMessage(conversationId, "from simple"));
		simple.sendAllThreadsCommands();
		b.sendAllThreadsCommands();
		await(() -> !b.messages.isEmpty());
		assertEquals(asList("from simple"), texts(b.messages));
		assertTrue(simple.disconnect());
		assertEquals(asList("b"), names(usersOn(server)));
		assertEquals(0, calls.get());
	}

	@Test
	public void socketCountReturnsAfterCommands() throws Exception {
		// Polling threads left by other tests would hold sockets of their own.
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("Chat-UserThread") || t.getName().equals("Chat-ConversationThread")));
		// After connect, test, changeStatus and disconnect, the pool count must be back at this
		// value, so none of them leaves a socket held.
		int before = ComunicatorUtil.getSocketPoolCount();

		Recorder a = connect("a");
		Comunicator.test(HOST, server.getCommandPort());
		a.changeStatus(1, "away");
		a.disconnect();
		assertEquals(before, ComunicatorUtil.getSocketPoolCount());
	}
}
