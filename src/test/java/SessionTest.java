import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A session against the server stand-in: login, roster, presence, status, logout.
 */
public class SessionTest extends Session {

	@Test
	public void loginAsksForTheRosterAndFollowsPresence() throws Exception {
		login("alice", "wonderland");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		assertEquals("[Bob:6]", rows(app.roster).toString());
		assertEquals("0/1", app.roster.getTitle());

		PollingClient bob = other("bob", "builder");
		until(() -> contact("bob").setFlags(-1) == 0);
		assertEquals("[Bob:0]", rows(app.roster).toString());
		assertEquals("1/1", app.roster.getTitle());
		String[] shows = { "chat", "away", "xa", "dnd" };
		for (int i = 0; i < shows.length; i++) {
			bob.send("<presence><show>" + shows[i] + "</show></presence>");
			final int state = i + 1;
			until(() -> contact("bob").setFlags(-1) == state);
			assertEquals("[Bob:" + state + "]", rows(app.roster).toString());
		}
		bob.close();
		until(() -> contact("bob").setFlags(-1) == RosterList2.UNAVAILABLE);
		assertEquals("0/1", app.roster.getTitle());
	}

	@Test
	public void viewOnlineContactsHidesTheOfflineOnes() throws Exception {
		login("alice", "wonderland");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		Emulator.command("Settings");
		Emulator.choose("View", "Online contacts");
		Emulator.command("Save");
		assertEquals("[]", rows(app.roster).toString());
		PollingClient bob = other("bob", "builder");
		until(() -> rows(app.roster).size() == 1);
		assertEquals("[Bob:0]", rows(app.roster).toString());
		bob.close();
		until(() -> rows(app.roster).size() == 0);
		Emulator.command("Settings");
		Emulator.choose("View", "All contacts");
		Emulator.command("Save");
		assertEquals("[Bob:6]", rows(app.roster).toString());
	}

	@Test
	public void statusIsSentWithThePriority() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("alice", "wonderland");
		Emulator.command("Settings");
		Emulator.setField("JPriority :", "7");
		Emulator.command("Save");
		String[] labels = { "Away", "NA", "DND" };
		String[] shows = { "away", "xa", "dnd" };
		for (int i = 0; i < labels.length; i++) {
			Emulator.command("Status");
			Emulator.select(labels[i]);
			assertSame(app.roster, Emulator.current());
			assertSame(app.roster.getIcons().getImage(i + 2), app.roster.leftIcon);
			String got = bob.waitFor("<show>" + shows[i] + "</show>", 10000);
			assertTrue(got, got.contains("<priority>7</priority>"));
		}
		Emulator.command("Status");
		Emulator.select("Invisible");
		assertSame(app.roster.getIcons().getImage(RosterList2.OFFLINE), app.roster.leftIcon);
		bob.waitFor("type='unavailable'", 10000);
		Emulator.command("Status");
		Emulator.select("Online");
		assertSame(app.roster.getIcons().getImage(RosterList2.ONLINE), app.roster.leftIcon);
		String got = bob.waitFor("<presence from='alice@example.org/Colibry5'", 10000);
		assertFalse(got, got.contains("<show>"));
	}

	@Test
	public void updateAsksForTheRosterAgain() throws Exception {
		login("alice", "wonderland");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		Emulator.command("Update");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		assertEquals("[Bob:6]", rows(app.roster).toString());
	}

	@Test
	public void logoutEndsTheSessionThenExitOrReconnect() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("alice", "wonderland");
		until(() -> contact("bob") != null && contact("bob").setFlags(-1) == 0);
		bob.waitFor("<presence from='alice@example.org/Colibry5'", 10000);
		Emulator.command("Exit");
		assertEquals("Error: Connection must be closed by Logout!", Emulator.alertText());
		Emulator.dismissAlert();
		Emulator.command("Reconnect");
		assertEquals("Error: Connection must be closed by Logout!", Emulator.alertText());
		Emulator.dismissAlert();

		Emulator.command("Logout");
		until(() -> app.connection.isClosed());
		bob.waitFor("type='unavailable'", 10000);
		assertEquals(RosterList2.UNAVAILABLE, contact("bob").setFlags(-1));

		Emulator.command("Reconnect");
		bob.waitFor("<presence from='alice@example.org/Colibry5'", 10000);
		until(() -> contact("bob").setFlags(-1) == 0);
		Emulator.command("Logout");
		until(() -> app.connection.isClosed());
		Emulator.command("Exit");
		assertFalse(Emulator.running());
	}

	@Test
	public void exitSavesTheContactListForTheNextLogin() throws Exception {
		// 200 contacts take more than one 4 KB record of the store
		StringBuilder lines = new StringBuilder("account alice|wonderland|||||\n");
		for (int i = 0; i < 200; i++) {
			lines.append("roster alice|friend").append(i).append("@far.example|both|Friend number ").append(i).append('\n');
		}
		restartServer(lines.toString());
		login("alice", "wonderland");
		until(() -> app.roster.contacts.size() == 200);
		Emulator.command("Logout");
		until(() -> app.connection.isClosed());
		Emulator.command("Exit");
		// a server that keeps no roster for alice: the contacts can only come from the store
		restartServer("account alice|wonderland|||||\n");
		app = (Colibry) Emulator.start("Colibry");
		Emulator.setField("PollGate: ", pollGate());
		Emulator.command("Login");
		Emulator.waitFor(RosterList2.class, 20000);
		until(() -> app.roster.getItemCount() > 0);
		assertEquals(200, app.roster.contacts.size());
		assertTrue(rows(app.roster).contains("Friend number 0:6"));
		assertTrue(rows(app.roster).contains("Friend number 199:6"));
	}

	@Test
	public void autoLoginUsesTheSavedAccount() throws Exception {
		login("alice", "wonderland");
		Emulator.command("Settings");
		Emulator.choose("Auto Login?", "Yes");
		Emulator.command("Save");
		app = (Colibry) Emulator.start("Colibry");
		Emulator.waitFor(RosterList2.class, 20000);
		assertEquals("alice@example.org/Colibry5", app.ownJid.getJid());
	}

	@Test
	public void unsavedPasswordIsNotStored() throws Exception {
		Emulator.choose("Save password?", "no");
		login("alice", "wonderland");
		Emulator.command("Settings");
		Emulator.choose("Auto Login?", "Yes");
		Emulator.command("Save");
		app = (Colibry) Emulator.start("Colibry");
		Emulator.waitForTitle("Colibry IM 5.0", 5000);
		assertEquals("alice", Emulator.text("User *"));
		assertEquals("", Emulator.text("Pass *"));
		assertEquals(SERVER, Emulator.text("Server"));
		assertEquals(pollGate(), Emulator.text("PollGate: "));
	}

	@Test
	public void pauseSendsAwayAndStartSendsOnline() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("alice", "wonderland");
		bob.waitFor("<presence from='alice@example.org/Colibry5'", 10000);
		app.pauseApp();
		bob.waitFor("<show>away</show>", 10000);
		app.startApp();
		String got = bob.waitFor("<presence from='alice@example.org/Colibry5'", 10000);
		assertFalse(got, got.contains("<show>"));
	}

	@Test
	public void versionQueryIsAnswered() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("alice", "wonderland");
		bob.send("<iq type='get' id='v1' to='alice@example.org/Colibry5'><query xmlns='jabber:iq:version'/></iq>");
		String got = await(bob, "jabber:iq:version");
		assertTrue(got, got.contains("<name>Colibry IM (C) Acme Mobile inc. 1995-2004</name>"));
		assertTrue(got, got.contains("<version>5.0</version>"));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndTheLoginFormAgain() throws Exception {
		Emulator.setField("User *", "alice");
		Emulator.setField("Pass *", "queen");
		Emulator.setField("Server", SERVER);
		Emulator.setField("PollGate: ", pollGate());
		Emulator.command("Login");
		Emulator.waitFor(javax.microedition.lcdui.Alert.class, 20000);
		assertEquals("Error: auth401Unauthorized", Emulator.alertText());
		Emulator.dismissAlert();
		assertEquals("Colibry IM 5.0", Emulator.current().getTitle());
	}

	@Test
	public void refusedSessionShowsConnectionFailed() throws Exception {
		login("alice", "wonderland");
		int port = server.getPort();
		server.stop();
		server = new JabberStandIn(port);
		server.start();
		until(() -> Emulator.current() instanceof javax.microedition.lcdui.Alert);
		assertEquals("Error: Connection failed!\nPolling: 0:0\nRestart please.", Emulator.alertText());
		assertTrue(app.connection.isClosed());
	}
}
