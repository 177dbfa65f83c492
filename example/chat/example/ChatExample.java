/*
 * Runs two chat clients against one server: alice and bob register and activate, alice opens a
 * conversation with bob, and each side sends one greeting once its own conversation announcement
 * has arrived. Both disconnect after each has heard from the other. PrintingComunicator prints
 * every callback with its user's name. It hands two events to main through one-shot latches: the
 * conversation announcement, which also stores the conversation id, and the first message from
 * another user. The polled user, group and member lists go through show, which prints them only
 * when they change.
 */
package chat.example;

import chat.client.Comunicator;
import chat.client.ComunicatorException;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two users talk through the chat server given as: host, command port, transfer port
 * (by default localhost 5000 5001, where the README starts the replacement server).
 */
public class ChatExample {

	/** Prints what its callbacks receive; the polled lists only when they change. */
	static class PrintingComunicator extends Comunicator {
		final String who;
		/**
		 * Has a count of 1, so only the first announcement releases main; later announcements just
		 * overwrite conversationId.
		 */
		final CountDownLatch conversation = new CountDownLatch(1);
		/**
		 * Released by the first message whose sender is not this user, so the client's own
		 * greeting coming back does not count.
		 */
		final CountDownLatch otherMessage = new CountDownLatch(1);
		/**
		 * Maps a label such as "users" or "members of 7" to the names string last printed under
		 * it.
		 */
		final Map<String, String> shown = new HashMap<String, String>();
		/**
		 * Main reads this only after awaiting conversation, and the latch's countDown follows this
		 * write, so the value is visible there.
		 */
		Long conversationId;

		PrintingComunicator(String who, String host, int commandPort, int transferPort) {
			super(host, commandPort, transferPort);
			this.who = who;
		}

		void print(String text) {
			System.out.println("[" + who + "] " + text);
		}

		/** Prints a polled list only when it differs from the last one shown under that label. */
		void show(String label, String names) {
			// Map.put returns the previous value, which is null the first time, so the first list
			// under a label always prints. For example, " Alice Bob" polled three times prints
			// once.
			if (!names.equals(shown.put(label, names))) {
				print(label + ":" + names);
			}
		}

		static String names(Collection<RegisterUser> users) {
			// Each name gets a leading space, so Alice and Bob give " Alice Bob" and print as
			// "users: Alice Bob"; an empty collection gives "".
			String names = "";
			for (RegisterUser user : users) {
				names += " " + user.displayName;
			}
			return names;
		}

		@Override
		public void processListOfUsers(Collection<RegisterUser> users) {
			show("users", names(users));
		}

		@Override
		public void processListOfGroups(Collection<RegisterGroup> groups) {
			String names = "";
			for (RegisterGroup group : groups) {
				names += " " + group.name;
			}
			show("groups", names);
		}

		@Override
		public void processListOfRequests(Collection<ConversationRequest> requests) {
			// Requests do not go through show, so every call prints them again.
			for (ConversationRequest request : requests) {
				print("request: " + request.title);
			}
		}

		@Override
		public void processNewConversation(Long id, String title) {
			print("new conversation " + id + ": " + title);
			conversationId = id;
			conversation.countDown();
		}

		@Override
		public void processConversationMemebers(Long id, Collection<RegisterUser> users) {
			show("members of " + id, names(users));
		}

		@Override
		public void processConversationMessage(Long id, NewMessage message) {
			print("message in " + id + " from " + message.userName + ": " + message.message);
			// Both ids are Long objects, so equals compares values; == would compare references.
			if (!message.userId.equals(getUserId())) {
				otherMessage.countDown();
			}
		}

		@Override
		public void processNewBroadcastMessage(NewMessage message) {
			print("broadcast from " + message.userName + ": " + message.message);
		}

		@Override
		public void processErrorCommand(ComunicatorException e) {
			print("error: " + e.getMessage());
		}

		@Override
		public void processErrorConnection(ComunicatorException e) {
			print("error: " + e.getMessage());
		}

		@Override
		public void procesErrorOpenConnection(ComunicatorException e) {
			print("error: " + e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		// A non-numeric port argument makes parseInt throw NumberFormatException before anything
		// connects.
		int commandPort = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
		int transferPort = args.length > 2 ? Integer.parseInt(args[2]) : 5001;

		PrintingComunicator alice = new PrintingComunicator("alice", host, commandPort, transferPort);
		PrintingComunicator bob = new PrintingComunicator("bob", host, commandPort, transferPort);
		// The || stops at alice's refusal, so bob is only tried after alice got in; the trailing
		// argument puts bob in the group "support".
		if (!alice.connectAndActivate("alice", "Alice", "example", true)
				|| !bob.connectAndActivate("bob", "Bob", "example", true, "support")) {
			System.out.println("The server refused a user.");
			alice.disconnect();
			return;
		}

		// Bob's id exists only after his connect succeeded, which the check above ensures.
		alice.startConversation("Hello", bob.getUserId());
		// Each side's conversationId is set in its own callback, so both latches must open before
		// either sendMessage; otherwise it would pass null.
		await(alice.conversation);
		await(bob.conversation);
		alice.sendMessage(alice.conversationId, "Hi Bob!");
		bob.sendMessage(bob.conversationId, "Hi Alice!");
		// Each await waits for the other side's greeting, not its own.
		await(alice.otherMessage);
		await(bob.otherMessage);

		alice.disconnect();
		bob.disconnect();
	}

	/**
	 * Turns the latch's false-on-timeout result into an exception, so main stops instead of
	 * continuing with missing data.
	 */
	static void await(CountDownLatch latch) throws InterruptedException {
		if (!latch.await(30, TimeUnit.SECONDS)) {
			throw new IllegalStateException("Nothing arrived from the server in 30 seconds.");
		}
	}
}
