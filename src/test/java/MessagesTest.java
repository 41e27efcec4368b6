/*
 * Tests the one-to-one messages through the emulator: receiving with phone alerts, reading on the
 * chat canvas and message list, composing and sending, the smiley scan and picker, saved history
 * and the key lock. Most tests start with loginWithBob, which waits until alice's roster shows the
 * other account. They then use fromBob, which sends one message and waits until the contact's
 * count goes up by one. Timestamps are checked against time, which formats the current UTC time
 * plus the configured GMT shift, sampled before and after the action so that a minute boundary
 * between the two samples cannot fail the test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Messages: receiving, reading, replying, the message list, smileys, history, alerts, key lock.
 */
public class MessagesTest extends Session {

	private static int fire() {
		return Emulator.keyCode(Canvas.FIRE);
	}

	private PollingClient loginWithBob() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("alice", "wonderland");
		// Login is done only when the contact exists, its flags read 0, and its display name has
		// arrived as "Bob".
		until(() -> contact("bob") != null && contact("bob").setFlags(-1) == 0 && contact("bob").getDisplayName().equals("Bob"));
		return bob;
	}

	private void fromBob(PollingClient bob, String body) throws Exception {
		// The count is read before sending, so the wait ends on this message and not on one
		// counted earlier.
		int count = contact("bob").getMessageCount();
		bob.send("<message to='alice@example.org' type='chat'><body>" + body + "</body></message>");
		until(() -> contact("bob").getMessageCount() == count + 1);
	}

	@Test
	public void messageArrivesWithAlertsAndMarksTheSender() throws Exception {
		Emulator.command("Settings");
		// Content, standard sound and vibration are switched on so that an incoming message
		// produces the phone printouts checked below.
		Emulator.choose("Use Content", "Yes");
		Emulator.choose("Sound Type:", "Standart");
		Emulator.choose("Using Vibra:", "Yes");
		Emulator.command("Save");
		PollingClient bob = loginWithBob();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The phone printouts are captured from System.out; the finally block puts the old stream
		// back so that later tests print normally.
		System.setOut(new PrintStream(printed, true));
		try {
			fromBob(bob, "hello");
			until(() -> app.roster.getTitle().equals(app.roster.titleAlert));
			// Waiting for the vibrator to switch off means the whole alert sequence has been
			// printed before the checks.
			until(() -> printed.toString().contains("[phone] vibrator off"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("[phone] led pattern 4 on"));
		assertTrue(printed.toString(), printed.toString().contains("[phone] melody"));
		assertEquals("[Bob:5]", rows(app.roster).toString());

		PollingClient carol = other("carol", "singer");
		carol.send("<message to='alice@example.org' type='chat'><body>who am I?</body></message>");
		// A sender missing from the roster is added as a contact once its message arrives.
		until(() -> contact("carol") != null && contact("carol").getMessageCount() == 1);
		assertTrue(rows(app.roster).toString(), rows(app.roster).contains("carol:5"));
	}

	@Test
	public void chatCanvasStepsThroughTheMessages() throws Exception {
		PollingClient bob = loginWithBob();
		fromBob(bob, "first :-)");
		fromBob(bob, "second");
		Emulator.key(fire());
		assertSame(app.chatCanvas, Emulator.current());
		Emulator.Shot shot = Emulator.paint();
		assertTrue(shot.shows("Bob"));
		assertTrue(shot.shows("first "));
		// The smiley code is drawn as an image, so its text does not appear.
		assertFalse(shot.shows(":-)"));
		// The ">" shows that a later message follows; on the last message only "<" is shown.
		assertTrue(shot.shows(">"));
		assertTrue(contact("bob").hasNewItems());

		Emulator.key(Emulator.keyCode(Canvas.RIGHT));
		shot = Emulator.paint();
		assertTrue(shot.shows("second"));
		assertTrue(shot.shows("<"));
		assertFalse(shot.shows(">"));
		// Stepping to the last message marks all of this contact's messages as read, and its
		// roster row changes accordingly.
		assertFalse(contact("bob").hasNewItems());
		assertEquals("[Bob:0]", rows(app.roster).toString());

		Emulator.command("Save");
		// Save on the canvas stores the message shown, the second one, which is why History lists
		// it first.
		assertEquals("Save: Message was Saved", Emulator.alertText());
		Emulator.dismissAlert();
		Emulator.key(Canvas.KEY_STAR);
		assertSame(app.chatStarter, Emulator.current());
		Emulator.command("Cancel");
		Emulator.key(Canvas.KEY_POUND);
		assertSame(app.roster, Emulator.current());
		Emulator.command("History");
		assertEquals("Bob \nsecond", ((HistoryScreen) Emulator.current()).getMessageText(0));
	}

	@Test
	public void messageListCopiesSavesClearsAndComposes() throws Exception {
		PollingClient bob = loginWithBob();
		fromBob(bob, "copy me");
		// KEY_NUM0 on the roster opens the message list of the selected contact.
		Emulator.key(Canvas.KEY_NUM0);
		assertSame(app.chatScreen, Emulator.current());
		HistoryRecord row = new HistoryRecord();
		app.chatScreen.fillItem(0, row);
		assertEquals("Bob", row.sender);
		assertEquals("copy me", row.text);

		Emulator.key(fire());
		assertSame(app.chatCanvas, Emulator.current());
		Emulator.key(Canvas.KEY_POUND);
		assertSame(app.chatScreen, Emulator.current());

		Emulator.command("Copy");
		Emulator.key(Canvas.KEY_STAR);
		TextBox composer = (TextBox) Emulator.current();
		Emulator.command("Paste");
		assertEquals("copy me", composer.getString());
		Emulator.command("Cancel");

		Emulator.command("Save");
		assertEquals("Save: Message was Saved", Emulator.alertText());
		Emulator.dismissAlert();
		// After Clear the list is empty; Copy and Save then neither change the screen nor
		// overwrite the clipboard, which still holds "copy me".
		Emulator.command("Clear");
		assertEquals(0, contact("bob").getMessageCount());
		Emulator.command("Copy");
		Emulator.command("Save");
		assertSame(app.chatScreen, Emulator.current());
		assertEquals("copy me", app.clipboard);
		Emulator.key(Canvas.KEY_POUND);
		assertSame(app.roster, Emulator.current());
		Emulator.command("History");
		assertEquals("Bob \ncopy me", ((HistoryScreen) Emulator.current()).getMessageText(0));
	}

	@Test
	public void composerSendsExactlyAsTypedAndAddsTheOwnLine() throws Exception {
		Emulator.command("Settings");
		// A local shift of 3 hours is set, so the own line's stamp is UTC plus 3 hours, for
		// example 10:00 UTC stored as "13:00".
		Emulator.setField("LocGMT+ :", "3");
		Emulator.command("Save");
		PollingClient bob = loginWithBob();
		Emulator.key(fire());
		assertSame(app.chatStarter, Emulator.current());
		Emulator.command("Cancel");
		assertSame(app.roster, Emulator.current());
		// Cancel must not send anything, so polling the other account finds no message.
		assertFalse(bob.poll().contains("<message"));

		Emulator.key(fire());
		Emulator.setField(null, "don't & <b>");
		// The time is sampled before and after Send; the stamp must equal one of the two.
		String[] times = { time(3 * 3600000L), null };
		Emulator.command("Send");
		times[1] = time(3 * 3600000L);
		// On the wire the body is XML-escaped: ' becomes &apos;, & becomes &amp;, < and > become
		// &lt; and &gt;; the stored own line keeps the raw text.
		assertTrue(bob.waitFor("</message>", 10000).contains("<body>don&apos;t &amp; &lt;b&gt;</body>"));
		HistoryRecord own = contact("bob").getMessageAt(0);
		assertEquals("don't & <b>", own.text);
		assertEquals("alice", own.sender);
		assertTrue(own.timestamp, own.timestamp.equals(times[0]) || own.timestamp.equals(times[1]));
	}

	@Test
	public void smileyScanFindsBothSpellingsAndNestedCodes() throws Exception {
		app.chatCanvas.showText("a :) b O:-) c", true);
		// ":)" is the second spelling of image 0; ":-)" inside "O:-)" is found as well as "O:-)"
		assertEquals("[8, 7, 2]", app.chatCanvas.matchOffsets.toString());
		// The smiley index of each match follows the offsets in the same order: image 0 for both
		// ":-)" and ":)", image 9 for "O:-)".
		assertEquals("[0, 9, 0]", app.chatCanvas.matchSmileIndexes.toString());
		Emulator.Shot shot = Emulator.paint();
		assertFalse(shot.shows(":)"));
		assertTrue(shot.shows(" c"));
	}

	@Test
	public void aNewTextScrollsThroughItsOwnLines() throws Exception {
		app.chatCanvas.showText("a longer first line\nmore", false);
		Emulator.paint();
		// Showing a shorter text after a longer one must scroll within the new lines, so DOWN
		// brings "two" into view.
		app.chatCanvas.showText("one\ntwo", false);
		Emulator.paint();
		Emulator.key(Emulator.keyCode(Canvas.DOWN));
		assertTrue(Emulator.paint().shows("two"));
	}

	@Test
	public void composerKeepsTheTextWhenSendingFails() throws Exception {
		loginWithBob();
		Emulator.command("Logout");
		// After logout the connection is closed, so the next Send fails.
		until(() -> app.connection.isClosed());
		Emulator.key(fire());
		Emulator.setField(null, "still here");
		Emulator.command("Send");
		assertEquals("Error: Message not sent!", Emulator.alertText());
		Emulator.dismissAlert();
		assertSame(app.chatStarter, Emulator.current());
		// The failed send leaves the composer open with the typed text in it.
		assertEquals("still here", app.chatStarter.getString());
	}

	@Test
	public void smileGridInsertsTheCodeAtTheCaret() throws Exception {
		loginWithBob();
		Emulator.key(fire());
		TextBox composer = (TextBox) Emulator.current();
		Emulator.command("Smile");
		assertTrue(Emulator.current() instanceof SmilePickerCanvas);
		Emulator.paint();
		// RIGHT moves from the first smiley to the second, and FIRE inserts its code into the
		// composer.
		Emulator.key(Emulator.keyCode(Canvas.RIGHT));
		Emulator.key(fire());
		assertSame(composer, Emulator.current());
		assertEquals(":-(", composer.getString());
	}

	@Test
	public void offlineMessageKeepsItsStampShiftedByGmt() throws Exception {
		Emulator.command("Settings");
		Emulator.setField("GMT+ :", "2");
		Emulator.command("Save");
		PollingClient bob = other("bob", "builder");
		String before = time(2 * 3600000L);
		// The message goes to carol while she is offline, so it is delivered only at her login,
		// with the server's delay stamp.
		bob.send("<message to='carol@example.org' type='chat'><body>while you were away</body></message>");
		String after = time(2 * 3600000L);
		login("carol", "singer");
		until(() -> contact("bob") != null && contact("bob").getMessageCount() == 1);
		String stamp = contact("bob").getMessageAt(0).timestamp;
		assertTrue(stamp, stamp.equals(before) || stamp.equals(after));
	}

	@Test
	public void messageToUnknownAccountIsUndelivered() throws Exception {
		login("carol", "singer");
		app.chatStarter.editNew("nobody", "", "nobody@example.org", "chat");
		Emulator.setField(null, "anyone there?");
		Emulator.command("Send");
		until(() -> Emulator.current() instanceof javax.microedition.lcdui.Alert);
		// The server's error reply for an unknown account is shown as an alert.
		assertEquals("carol@example.org: Undelivered: cancel404Not Found", Emulator.alertText());
	}

	@Test
	public void historyShowsCopiesDeletesSavesAndClears() throws Exception {
		// Two texts are saved straight into the record store before the History screen is opened.
		RecordStoreStorage.saveMessage("one");
		RecordStoreStorage.saveMessage("two");
		Emulator.command("History");
		HistoryScreen history = (HistoryScreen) Emulator.current();
		assertEquals(2, history.getItemCount());
		Emulator.key(fire());
		String first = history.getMessageText(0);
		assertTrue(Emulator.paint().shows(first));
		// Key -12 closes the message view and returns to the history list.
		Emulator.key(-12);
		assertSame(history, Emulator.current());
		Emulator.key(Canvas.KEY_NUM0);
		assertTrue(Emulator.current() instanceof MessageDetailScreen);
		Emulator.key(-12);

		// DOWN selects the second entry, so Delete removes it and leaves the first one.
		Emulator.key(Emulator.keyCode(Canvas.DOWN));
		Emulator.command("Delete");
		assertEquals(1, history.getItemCount());
		Emulator.command("Copy");
		assertEquals(first, app.clipboard);
		Emulator.command("Save");
		Emulator.dismissAlert();
		assertEquals(1, RecordStoreStorage.loadMessages().size());
		Emulator.command("Clear All");
		Emulator.dismissAlert();
		// Once everything is cleared, loadMessages returns null, not an empty list.
		assertNull(RecordStoreStorage.loadMessages());
		Emulator.command("Copy");
		// The clipboard still holds the first text after Clear All.
		assertEquals(first, app.clipboard);
		Emulator.key(-12);
		// Leaving history returns to the main screen, checked by its title.
		assertEquals("Colibry IM 5.0", Emulator.current().getTitle());
	}

	@Test
	public void keyLockShowsNewMessagesAndUnlocksOnHeldPound() throws Exception {
		PollingClient bob = loginWithBob();
		// STAR on the roster locks the keys and shows the login screen in locked state.
		Emulator.key(Canvas.KEY_STAR);
		assertSame(app.loginScreen, Emulator.current());
		assertTrue(app.loginScreen.isLocked());
		int before = Emulator.paint().rgb(4, 4);
		fromBob(bob, "knock knock");
		// A message arriving while locked changes the pixel at (4, 4), so the lock screen shows
		// that a message came.
		assertNotEquals(before, Emulator.paint().rgb(4, 4));
		// A 300 ms press of POUND does not unlock, while 1300 ms returns to the roster.
		Emulator.keyHeld(Canvas.KEY_POUND, 300);
		assertSame(app.loginScreen, Emulator.current());
		Emulator.keyHeld(Canvas.KEY_POUND, 1300);
		assertSame(app.roster, Emulator.current());
	}

	private static String time(long shift) {
		// Minutes are the finest unit, so two samples taken a moment apart can differ only when a
		// minute boundary falls between them.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + shift));
	}
}
