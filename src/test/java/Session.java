import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Base of the tests that run Colibry against the server stand-in: a fresh server and a fresh
 * MIDlet for each test, logging in through the login form, and waiting for what arrives.
 */
public abstract class Session {

	protected static final String SERVER = "example.org";

	protected JabberStandIn server;

	protected Colibry app;

	/** A test that hangs fails with the stack of where it waits, and the others still run. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@Before
	public void startServerAndApp() throws Exception {
		server = new JabberStandIn(0);
		server.start();
		Emulator.clearStores();
		app = (Colibry) Emulator.start("Colibry");
	}

	@After
	public void stopAppAndServer() {
		Emulator.stop();
		server.stop();
	}

	/** A server that knows only the accounts, rosters and directory of the given data lines. */
	protected void restartServer(String data) throws Exception {
		server.stop();
		File file = File.createTempFile("accounts", ".txt");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write(data);
		out.close();
		server = new JabberStandIn(0, file.getPath());
		server.start();
	}

	protected String pollGate() {
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** Fills the login form, logs in and waits for the roster. */
	protected void login(String user, String password) throws Exception {
		Emulator.waitForTitle("Colibry IM 5.0", 5000);
		Emulator.setField("User *", user);
		Emulator.setField("Pass *", password);
		Emulator.setField("Server", SERVER);
		Emulator.setField("PollGate: ", pollGate());
		Emulator.command("Login");
		Emulator.waitFor(RosterList2.class, 20000);
	}

	/** Another account, played over the polling protocol. */
	protected PollingClient other(String user, String password) {
		PollingClient client = new PollingClient(pollGate());
		client.login(user, password, SERVER, "test");
		return client;
	}

	/** Polls the server (as when the poll interval passes) until the condition holds. */
	protected void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (app.connection != null) {
				app.connection.lastActivityTime = System.currentTimeMillis() - 31000;
			}
			Thread.sleep(100);
			Emulator.check();
		}
		dispatcherIdle();
		Emulator.settle();
	}

	/** Waits (up to 5 s) until the app's stanza dispatcher has finished what it was handling and spins idle. */
	private static void dispatcherIdle() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (int idle = 0; idle < 2 && System.currentTimeMillis() < end; Thread.sleep(5)) {
			idle++;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				StackTraceElement[] stack = t.getStackTrace();
				if (t instanceof EventDispatcher && stack.length > 1 && !stack[0].getMethodName().equals("yield")) idle = 0;
			}
		}
	}

	/** Polls both the app and the other account until the other account received the text. */
	protected String await(PollingClient other, String text) throws Exception {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 20000;
		while (seen.indexOf(text) < 0) {
			assertTrue("no " + text + " in " + seen, System.currentTimeMillis() < end);
			if (app.connection != null) {
				app.connection.lastActivityTime = System.currentTimeMillis() - 31000;
			}
			Thread.sleep(100);
			seen.append(other.poll());
		}
		Emulator.settle();
		return seen.toString();
	}

	protected RosterItem contact(String user) {
		int index = app.roster.findContactIndex(user + "@" + SERVER);
		return index == -1 ? null : (RosterItem) app.roster.contacts.elementAt(index);
	}

	/** The rows of a list: text and icon index. */
	protected static Vector rows(ListCanvas list) {
		Vector rows = new Vector();
		for (int i = 0; i < list.getItemCount(); i++) {
			HistoryRecord row = new HistoryRecord();
			list.fillItem(i, row);
			rows.addElement(row.text + (row.iconIndex == -1 ? "" : ":" + row.iconIndex));
		}
		return rows;
	}
}
