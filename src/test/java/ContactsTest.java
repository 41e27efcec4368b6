/*
 * Drives the app through Emulator the way a user would, by picking commands, filling form fields,
 * selecting list entries and pressing keys, to test adding, authorizing, editing, deleting and
 * searching for contacts. Results are checked in the roster's rows, in each contact's subscription
 * and flags, and in the stanzas another account receives through a PollingClient. Server replies
 * arrive while the app polls, so each check first waits with until for the state it expects. Each
 * test logs in with its own account, and most also log in a second account to send stanzas or wait
 * for them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Contacts against the server stand-in and another account: add, authorize, edit, delete,
 * re-authorize, unsubscribe, vCard info and the directory search.
 */
public class ContactsTest extends Session {

	/**
	 * An ICQ contact's jid puts the service name before the server's domain, as the test of the
	 * other services checks.
	 */
	private static final String RABBIT = "100001@icq." + SERVER;

	/**
	 * Looks up the contact without RosterList2.findContact, because that method adds a sender it
	 * does not know; here an absent contact stays absent and gives null.
	 */
	private RosterItem item(String jid) {
		int index = app.roster.findContactIndex(jid);
		return index == -1 ? null : (RosterItem) app.roster.contacts.elementAt(index);
	}

	/** Add contact, Jabber, user and nick at this server, Add. */
	private void addJabber(String user, String nick) {
		// The steps have to run in this order: the command opens the list of services, choosing
		// Jabber opens the form whose title is checked, and Add submits it; a trailing " *" in a
		// label marks a required field.
		Emulator.command("Add contact");
		Emulator.select("Jabber");
		assertEquals("Jabber contact", Emulator.current().getTitle());
		Emulator.setField("User *", user);
		Emulator.setField("Server", SERVER);
		Emulator.setField("Nick", nick);
		Emulator.command("Add");
	}

	/** Search, fills the fields (label, text, ...), Join, waits for the results. */
	private ContactInfoScreen search(String... fields) throws Exception {
		// The fields come in pairs of label and text, so an odd number of arguments makes fields[i
		// + 1] go out of bounds.
		Emulator.command("Search");
		for (int i = 0; i < fields.length; i += 2) {
			Emulator.setField(fields[i], fields[i + 1]);
		}
		Emulator.command("Join");
		// Join shows the roster at once, and the results screen replaces it only when the server
		// answers.
		assertSame(app.roster, Emulator.current());
		until(() -> Emulator.current() instanceof ContactInfoScreen);
		return (ContactInfoScreen) Emulator.current();
	}

	@Test
	public void addJabberContactSendsTheItemAndAsksToSubscribe() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("carol", "singer");
		addJabber("bob", "Bob O'Brien");
		assertSame(app.roster, Emulator.current());
		// Both conditions are needed because the contact can be known before its row is added.
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		// The number after the name is the row's icon; 7 is RosterList2.OFFLINE, because carol has
		// no subscription to bob yet.
		assertEquals("[Bob O'Brien:7]", rows(app.roster).toString());
		String got = await(bob, "type='subscribe'");
		assertTrue(got, got.contains("from='carol@example.org'"));
		bob.send("<presence to='carol@example.org' type='subscribed'/>");
		until(() -> contact("bob").setFlags(-1) == RosterList2.ONLINE);
		assertEquals("[Bob O'Brien:0]", rows(app.roster).toString());
		assertEquals("to", contact("bob").getSubscription());
	}

	@Test
	public void otherServicesPutTheirNameBeforeTheDomainAndCancelReturns() throws Exception {
		login("carol", "singer");
		Emulator.command("Add contact");
		List types = (List) Emulator.current();
		// The list offers five services in this order, with Jabber first.
		assertEquals(5, types.size());
		assertEquals("Jabber ICQ Yahoo! MSN AIM", String.join(" ", types.getString(0), types.getString(1),
				types.getString(2), types.getString(3), types.getString(4)));
		Emulator.select("ICQ");
		assertEquals("ICQ contact", Emulator.current().getTitle());
		Emulator.setField("ICQ# *", "100001");
		Emulator.command("Add");
		// A contact added without a nick is shown by its ICQ number.
		until(() -> item(RABBIT) != null && item(RABBIT).setFlags(-1) == RosterList2.ONLINE);
		assertEquals("[100001:0]", rows(app.roster).toString());

		String[] names = { "Yahoo!", "MSN", "AIM" };
		String[] titles = { "Yahoo! Messenger contact", "MSN contact", "AIM contact" };
		// Cancel on each service's form must return to the roster without adding anything.
		for (int i = 0; i < names.length; i++) {
			Emulator.command("Add contact");
			Emulator.select(names[i]);
			assertEquals(titles[i], Emulator.current().getTitle());
			Emulator.command("Cancel");
			assertSame(app.roster, Emulator.current());
		}
		Emulator.command("Add contact");
		Emulator.select("MSN");
		Emulator.setField("User *", "dave");
		Emulator.command("Add");
		until(() -> item("dave@msn." + SERVER) != null);
		Emulator.command("Add contact");
		Emulator.command("Cancel");
		assertSame(app.roster, Emulator.current());
		// Only the ICQ and MSN contacts were added, so the cancelled forms left no rows.
		assertEquals(2, rows(app.roster).size());
	}

	@Test
	public void rosterRowsStartBelowTheHeaderWithItsStatusIcon() throws Exception {
		login("alice", "wonderland");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		Emulator.Shot shot = Emulator.paint(app.roster);
		// The header is as tall as one line of the bold medium font, so the first black pixel at x
		// 150 is one row below that height.
		int bottom = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
		assertEquals(0xd0d0d0, shot.rgb(150, bottom)); // the header's last row, right of the title
		assertEquals(0x000000, shot.rgb(150, bottom + 1));
	}

	/** Carol logged in, bob asks to subscribe to her. */
	private PollingClient subscribeRequestFromBob() throws Exception {
		login("carol", "singer");
		PollingClient bob = other("bob", "builder");
		// A subscribe request from bob makes the app open a SubscriptionForm that asks carol.
		bob.send("<presence to='carol@example.org' type='subscribe'/>");
		until(() -> Emulator.current() instanceof SubscriptionForm);
		return bob;
	}

	@Test
	public void yesAuthorizesAndAsksBack() throws Exception {
		PollingClient bob = subscribeRequestFromBob();
		assertEquals("Do you authorize bob@example.org to insert you in his contact list?",
				((StringItem) ((Form) Emulator.current()).get(0)).getText());
		Emulator.command("Yes");
		assertSame(app.roster, Emulator.current());
		String got = await(bob, "type='subscribe'");
		// Yes sends subscribed, then the app's own presence, then a subscribe of its own; the text
		// collected while waiting for the subscribe holds all three.
		assertTrue(got, got.contains("<presence from='carol@example.org' type='subscribed'/>"));
		assertTrue(got, got.contains("<presence from='carol@example.org/Colibry5'"));
		bob.send("<presence to='carol@example.org' type='subscribed'/>");
		until(() -> contact("bob") != null && contact("bob").setFlags(-1) == RosterList2.ONLINE);
		// After both sides have agreed, the subscription is both.
		assertEquals("both", contact("bob").getSubscription());
		assertEquals("[bob:0]", rows(app.roster).toString());
	}

	@Test
	public void cancelLeavesTheRequestUnanswered() throws Exception {
		PollingClient bob = subscribeRequestFromBob();
		Emulator.command("Cancel");
		assertSame(app.roster, Emulator.current());
		// A one-element array, because the lambda cannot change a local int.
		int[] polls = { 0 };
		until(() -> ++polls[0] > 20); // the app polls: an answer would go out now
		String got = bob.poll();
		assertFalse(got, got.contains("subscribed"));
		// Cancel neither answers the request nor adds bob to the roster.
		assertEquals("[]", rows(app.roster).toString());
	}

	@Test
	public void editFillsTheEditorAndSendsTheNewNick() throws Exception {
		login("alice", "wonderland");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		// Bob is the only row, so index 0 selects him for the command.
		app.roster.setSelectedIndex(0);
		Emulator.command("Edit contact");
		assertEquals("Jabber contact", Emulator.current().getTitle());
		assertEquals("bob", Emulator.text("User *"));
		assertEquals(SERVER, Emulator.text("Server"));
		assertEquals("Bob", Emulator.text("Nick"));
		// The ampersand has to be escaped in XML, so getting "Bob & Co" back shows the nick
		// survived the round trip.
		Emulator.setField("Nick", "Bob & Co");
		Emulator.command("Add");
		assertSame(app.roster, Emulator.current());
		until(() -> "Bob & Co".equals(contact("bob").getName()));
		// Icon 6 is RosterList2.UNAVAILABLE: bob is not logged in here, but alice's subscription
		// lets her see his presence.
		assertEquals("[Bob & Co:6]", rows(app.roster).toString());
	}

	@Test
	public void deleteUnsubscribesAndRemovesTheRow() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("alice", "wonderland");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		app.roster.setSelectedIndex(0);
		Emulator.command("Delete contact");
		String got = await(bob, "type='unsubscribe'");
		assertTrue(got, got.contains("from='alice@example.org'"));
		until(() -> contact("bob") == null);
		assertEquals("[]", rows(app.roster).toString());
		// With the roster empty, no contact is selected, so a second delete shows the error alert,
		// spelled as the app spells it.
		Emulator.command("Delete contact");
		assertEquals("Error: Cann't delete!", Emulator.alertText());
	}

	@Test
	public void reAuthorizeAsksAgain() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("carol", "singer");
		Emulator.command("ReAuthorize"); // no contact: nothing to ask
		assertSame(app.roster, Emulator.current());
		// An empty nick still adds the contact and sends a subscribe.
		addJabber("bob", "");
		await(bob, "type='subscribe'");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		app.roster.setSelectedIndex(0);
		// ReAuthorize sends bob a subscribe again.
		Emulator.command("ReAuthorize");
		String got = await(bob, "type='subscribe'");
		assertTrue(got, got.contains("from='carol@example.org'"));
	}

	@Test
	public void unsubscribeIsAnsweredWithUnsubscribed() throws Exception {
		PollingClient bob = other("bob", "builder");
		login("alice", "wonderland");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		bob.send("<presence to='alice@example.org' type='unsubscribe'/>");
		// The app answers an unsubscribe on its own, with no screen for the user.
		String got = await(bob, "type='unsubscribed'");
		assertTrue(got, got.contains("from='alice@example.org'"));
	}

	@Test
	public void infoShowsTheVCardAndItsNickNamesTheContact() throws Exception {
		login("alice", "wonderland");
		until(() -> contact("bob") != null && app.roster.getItemCount() > 0);
		app.roster.setSelectedIndex(0);
		Emulator.command("Info");
		until(() -> Emulator.current() instanceof TextCanvas);
		TextCanvas info = (TextCanvas) Emulator.current();
		assertEquals("Info", info.getTitle());
		// The vCard is shown as a label row followed by its value row; the JID label has no colon.
		assertEquals("[JID, bob@example.org, Name:, Bob Builder, Nick:, bobby, BirthDay:, 1985-11-23, City:, Bristol,"
				+ " Country:, UK, Description:, Can we fix it? Yes we can]", rows(info).toString());
		// The pound key returns to the roster, where the vCard's nick has become the contact's
		// name through RosterList2.setContactNick.
		Emulator.key(Canvas.KEY_POUND);
		assertSame(app.roster, Emulator.current());
		assertEquals("[bobby:6]", rows(app.roster).toString());
	}

	@Test
	public void infoForAnUnknownJidShowsTheError() throws Exception {
		login("carol", "singer");
		addJabber("dave", "");
		until(() -> contact("dave") != null);
		app.roster.setSelectedIndex(0);
		Emulator.command("Info");
		until(() -> Emulator.current() instanceof Alert);
		// The alert joins the error's type, code and text with no spaces between them.
		assertEquals("Error: cancel404Item Not Found", Emulator.alertText());
	}

	@Test
	public void searchListsTheFoundWithTheirStatusAndFireShowsOne() throws Exception {
		login("carol", "singer");
		Emulator.command("Search");
		// The split pattern escapes the bar, because split takes a regular expression; every label
		// ends with a space.
		String[] labels = "UIN |Email |Nick |First |Last |Age Min |Age Max |City |Sex |Online ".split("\\|");
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((Form) Emulator.current()).get(i).getLabel());
		}
		Emulator.command("Cancel");
		assertSame(app.roster, Emulator.current());
		ContactInfoScreen found = search();
		assertEquals("Founded", found.getTitle());
		assertEquals("[100001:0, 100002:6, 100003:6, 100004:7]", rows(found).toString());
		// FIRE on the first row shows that result's details in an alert, and dismissing the alert
		// returns to the results.
		Emulator.key(Emulator.keyCode(Canvas.FIRE));
		assertEquals("Show: 100001\nemail: rabbit@example.org\nnick: rabbit\nfirst: White\nlast: Rabbit\n"
				+ "status: online\nauthreq: no\n", Emulator.alertText());
		Emulator.dismissAlert();
		assertSame(found, Emulator.current());
		Emulator.command("Cancel");
		assertSame(app.roster, Emulator.current());
	}

	@Test
	public void searchSendsTheFieldsAndAddsOrAsksInfoOfAResult() throws Exception {
		login("carol", "singer");
		// Filtering by city and online status leaves one result.
		assertEquals("[100001:0]", rows(search("City ", "oxford", "Online ", "yes")).toString());
		Emulator.command("Info");
		until(() -> Emulator.current() instanceof TextCanvas);
		assertTrue(rows((TextCanvas) Emulator.current()).contains("White Rabbit"));
		Emulator.key(Canvas.KEY_POUND);
		assertTrue(Emulator.current() instanceof ContactInfoScreen);
		// Add on the results screen adds the selected result, and the roster then shows its nick
		// rather than its number.
		Emulator.command("Add");
		assertSame(app.roster, Emulator.current());
		until(() -> item(RABBIT) != null && item(RABBIT).setFlags(-1) == RosterList2.ONLINE);
		assertEquals("[rabbit:0]", rows(app.roster).toString());
	}

	@Test
	public void searchFireShowsTheRowsOwnEntryWhenAnotherIsNotListed() throws Exception {
		// Only carol's account and two directory entries exist; with no fields filled in, only the
		// online entry, 100002, is listed.
		restartServer("account carol|singer\n"
				+ "directory 100001|rabbit|White|Rabbit|rabbit@example.org|away|no\n"
				+ "directory 100002|hatter|Mad|Hatter|hatter@example.org|online|no\n");
		login("carol", "singer");
		assertEquals("[100002:0]", rows(search()).toString());
		// The row at index 0 is 100002, and FIRE must show that row's entry, not the first entry
		// in the directory.
		Emulator.key(Emulator.keyCode(Canvas.FIRE));
		assertTrue(Emulator.alertText(), Emulator.alertText().startsWith("Show: 100002\n"));
	}

	@Test
	public void searchThatFindsNothingShowsAnEmptyList() throws Exception {
		login("carol", "singer");
		// The UIN and the nick belong to different entries, so no entry matches both.
		ContactInfoScreen found = search("UIN ", "100001", "Nick ", "hatter");
		assertEquals("[]", rows(found).toString());
		Emulator.command("Cancel");
		assertSame(app.roster, Emulator.current());
	}
}
