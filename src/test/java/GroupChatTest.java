/*
 * Drives the group chat through the emulator against a conference service in which a second
 * account, logged in through a PollingClient, already sits in the lobby. The helpers build on each
 * other: bobIn puts that account in the room and logs alice in, roomList then opens the room list,
 * and join selects the first room and waits until the other account sees alice arrive. Each test
 * acts by keys and commands, then waits with until or waitFor, because the server's replies come
 * in asynchronously.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Group chat against the stand-in's conference service: the room list, joining, the room's
 * lines, the occupants, leaving; another account (bob) is in the room.
 */
public class GroupChatTest extends Session {

	private static final String LOBBY = "lobby@conference.example.org";

	private PollingClient bob;

	/**
	 * Writes both fields on the Settings form and saves; an empty value is saved as is, and the
	 * tests use it to leave that setting unset.
	 */
	private void settings(String chatServer, String chatNick) {
		Emulator.command("Settings");
		Emulator.setField("ChatServer:", chatServer);
		Emulator.setField("ChatNick:", chatNick);
		Emulator.command("Save");
	}

	/** Bob in the lobby as nick, alice logged in. */
	private void bobIn(String nick) throws Exception {
		bob = other("bob", "builder");
		// The other account enters the room before alice logs in, so it is already an occupant
		// when she joins.
		bob.send("<presence to='" + LOBBY + "/" + nick + "'/>");
		login("alice", "wonderland");
	}

	/** Bob in the lobby as bobby, alice shown the room list. */
	private void roomList() throws Exception {
		bobIn("bobby");
		Emulator.command("Groupchat");
		// The wait needs exactly two rows, the two rooms the service lists, because the list fills
		// only after the server answers.
		until(() -> rows(app.conference).size() == 2);
	}

	/** Joins the lobby from the room list with FIRE; bob sees alice come as nick. */
	private void join(String nick) throws Exception {
		roomList();
		fire();
		assertSame(app.groupChatScreen, Emulator.current());
		// Waiting for the other account to see alice's presence shows that the join really reached
		// the room, not just that the screen changed.
		bob.waitFor("<presence from='" + LOBBY + "/" + nick + "'", 10000);
	}

	private static void fire() {
		Emulator.key(Emulator.keyCode(Canvas.FIRE));
	}

	private void say(String text) throws Exception {
		// The text goes into the body unescaped, so callers pass only plain words without markup
		// characters.
		bob.send("<message to='" + LOBBY + "' type='groupchat'><body>" + text + "</body></message>");
	}

	/** The roster's middle icon (group chat lines came) is shown. */
	private boolean indicator() throws Exception {
		// The flag is private in ListCanvas, so it is read by reflection; the icon must also be
		// set for the indicator to count as shown.
		Field f = ListCanvas.class.getDeclaredField("middleIconVisible");
		f.setAccessible(true);
		return f.getBoolean(app.roster) && app.roster.middleIcon != null;
	}

	private String lastLine() {
		int size = app.groupChatScreen.getSize();
		// An empty screen returns "" instead of asking for item -1.
		return size == 0 ? "" : app.groupChatScreen.getItemText(size - 1);
	}

	@Test
	public void groupchatListsTheRoomsOfTheServiceThroughDiscoAfterBrowse501() throws Exception {
		roomList();
		assertSame(app.conference, Emulator.current());
		assertEquals("conference.example.org", app.conference.getTitle());
		assertEquals("[Main lobby, Mad tea party]", rows(app.conference).toString());
		// KEY_NUM0 on the selected first room shows an alert with the service, the room address
		// and, after a newline, the room name.
		Emulator.key(Canvas.KEY_NUM0);
		assertEquals("conference.example.org: " + LOBBY + "\nMain lobby", Emulator.alertText());
		Emulator.dismissAlert();
		// Exit on the room list returns to the roster without joining anything.
		Emulator.command("Exit");
		assertSame(app.roster, Emulator.current());
	}

	@Test
	public void roomListOfTheChatServerSetting() throws Exception {
		login("alice", "wonderland");
		// An empty nick leaves only the server setting in effect, and the alert then names rooms
		// of that server instead of the default service.
		settings("conference.wonderland.org", "");
		Emulator.command("Groupchat");
		until(() -> rows(app.conference).size() == 2);
		Emulator.key(Canvas.KEY_NUM0);
		assertEquals("conference.wonderland.org: lobby@conference.wonderland.org\nMain lobby", Emulator.alertText());
	}

	@Test
	public void fireJoinsWithTheUserNameThenWithTheChatNick() throws Exception {
		// With no chat nick saved, the room is joined under the account's user name, alice.
		join("alice");
		assertEquals("lobby", app.groupChatScreen.getTitle());
		Emulator.command("Exit");
		// The server is left empty, so the default service still lists the lobby, while the saved
		// nick ally replaces the user name on the next join.
		settings("", "ally");
		Emulator.command("Groupchat");
		until(() -> rows(app.conference).size() == 2);
		fire();
		bob.waitFor("<presence from='" + LOBBY + "/ally'", 10000);
	}

	@Test
	public void chatServerOfARoomJoinsItAtOnce() throws Exception {
		bobIn("bobby");
		// A full room address as the chat server skips the room list: Groupchat opens the room
		// screen at once.
		settings(LOBBY, "ally");
		Emulator.command("Groupchat");
		assertSame(app.groupChatScreen, Emulator.current());
		bob.waitFor("<presence from='" + LOBBY + "/ally'", 10000);
	}

	@Test
	public void roomScreenListsTheLinesShowsOneAndComposes() throws Exception {
		join("alice");
		say("hello");
		until(() -> app.groupChatScreen.getSize() == 1);
		// Each line is shown as the sender's room nick, "> ", then the body.
		assertEquals("[bobby> hello]", rows(app.groupChatScreen).toString());
		fire();
		assertTrue(Emulator.current() instanceof ChatCanvas);
		assertTrue(Emulator.paint().shows("bobby> hello"));
		// POUND on the line view returns to the room screen; KEY_NUM0 on the room screen opens the
		// same view again.
		Emulator.key(Canvas.KEY_POUND);
		assertSame(app.groupChatScreen, Emulator.current());
		Emulator.key(Canvas.KEY_NUM0);
		assertTrue(Emulator.paint().shows("bobby> hello"));
		Emulator.key(Canvas.KEY_POUND);
		// STAR opens a composer titled with the room's local part.
		Emulator.key(Canvas.KEY_STAR);
		assertEquals("lobby", Emulator.current().getTitle());
		Emulator.setField(null, "hi all");
		Emulator.command("Send");
		assertSame(app.groupChatScreen, Emulator.current());
		bob.waitFor("<body>hi all</body>", 10000);
		// The own line shows up as a second row only after the message is sent, so the test waits
		// for it.
		until(() -> app.groupChatScreen.getSize() == 2);
		assertEquals("alice> hi all", lastLine());
	}

	@Test
	public void roomKeepsTheLast50Lines() throws Exception {
		join("alice");
		// Fifty-two lines are sent, two more than the room keeps.
		for (int i = 1; i <= 52; i++) {
			say("line " + i);
		}
		until(() -> lastLine().equals("bobby> line 52"));
		assertEquals(50, app.groupChatScreen.getSize());
		assertEquals("bobby> line 3", app.groupChatScreen.getItemText(0));
	}

	@Test
	public void poundReturnsToTheRosterWhichShowsNewLines() throws Exception {
		join("alice");
		say("seen");
		until(() -> app.groupChatScreen.getSize() == 1);
		Emulator.key(Canvas.KEY_POUND);
		assertSame(app.roster, Emulator.current());
		// A line that came while the room screen was open does not light the roster indicator.
		assertFalse(indicator());
		say("unseen");
		// This line comes while the roster is shown, so it lights the indicator.
		until(() -> app.groupChatScreen.getSize() == 2);
		assertTrue(indicator());
		// Since the room is still joined, Groupchat opens the room screen directly, and leaving it
		// again with POUND clears the indicator.
		Emulator.command("Groupchat");
		assertSame(app.groupChatScreen, Emulator.current());
		Emulator.key(Canvas.KEY_POUND);
		assertFalse(indicator());
	}

	@Test
	public void contactsListsTheOccupantsAsTheyComeAndGo() throws Exception {
		join("alice");
		Emulator.command("Contacts");
		assertSame(app.roomOccupants, Emulator.current());
		until(() -> rows(app.roomOccupants).size() == 2);
		// Both occupants, alice and the other account's nick bobby, are listed once their
		// presences arrive.
		assertEquals("[alice:0, bobby:0]", rows(app.roomOccupants).toString());
		PollingClient carol = other("carol", "singer");
		carol.send("<presence to='" + LOBBY + "/caro'/>");
		until(() -> rows(app.roomOccupants).size() == 3);
		// A newly arriving occupant is put at row 0.
		assertEquals("caro:0", rows(app.roomOccupants).get(0));
		bob.send("<presence to='" + LOBBY + "/bobby' type='unavailable'/>");
		until(() -> rows(app.roomOccupants).size() == 2);
		// After bobby's unavailable presence its row is gone and the others keep their order.
		assertEquals("[caro:0, alice:0]", rows(app.roomOccupants).toString());
		fire();
		TextBox editor = (TextBox) Emulator.current();
		// FIRE on an occupant opens a composer prefilled with its nick and a space.
		assertEquals("caro ", editor.getString());
		Emulator.command("Send");
		// The prefilled text is sent to the room, so carol, as an occupant, receives it; sending
		// returns to the occupant list.
		carol.waitFor("<body>caro </body>", 10000);
		assertSame(app.roomOccupants, Emulator.current());
		Emulator.key(Canvas.KEY_POUND);
		assertSame(app.groupChatScreen, Emulator.current());
	}

	@Test
	public void anOccupantWhoseNickBeginsWithAnothersHasItsOwnRow() throws Exception {
		join("alice");
		until(() -> rows(app.roomOccupants).size() == 2);
		other("carol", "singer").send("<presence to='" + LOBBY + "/bobby2'/>");
		until(() -> rows(app.roomOccupants).size() == 3);
		// bobby2 gets its own row at the top and bobby's row stays, so a nick that starts with
		// another nick is not mistaken for it.
		assertEquals("[bobby2:0, alice:0, bobby:0]", rows(app.roomOccupants).toString());
	}

	@Test
	public void exitLeavesTheRoom() throws Exception {
		join("alice");
		say("bye");
		until(() -> app.groupChatScreen.getSize() == 1);
		Emulator.command("Exit");
		assertSame(app.roster, Emulator.current());
		assertFalse(indicator());
		// Exit sends an unavailable presence to the room, which the other account sees.
		bob.waitFor("<presence from='" + LOBBY + "/alice' type='unavailable'", 10000);
		// alice gets the same leave presence; bob's next presence comes after it
		bob.send("<presence><show>away</show></presence>");
		// This presence is sent after the leave presence, so once alice's roster shows its change,
		// the leave has been handled too, and the room check below is not a race.
		until(() -> contact("bob") != null && contact("bob").setFlags(-1) == 2);
		assertEquals(-1, app.roster.findContactIndex(LOBBY));
		Emulator.command("Groupchat");
		// Once the room has been left, Groupchat opens the room list again instead of the room
		// screen.
		assertSame(app.conference, Emulator.current());
	}
}
