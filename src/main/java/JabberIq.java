/*
 * Builds outgoing XMPP stanzas (iq queries, roster edits, presence and subscription requests) and
 * reads incoming iq replies into vCard tables, discovery items, browser entries and roster
 * contacts. Each builder makes a fresh IqStanza or Presence, sets attributes, adds XmlNode
 * children and returns it without sending it. Each parser first scans the stanza's children in
 * order for one named child (error, vcard or query) with the same do-while pattern, and gives up
 * with null or an early return when that child is absent. updateRoster is synchronized on this
 * object, so two roster replies handled through the same instance do not edit the given contact
 * list at once.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class JabberIq {

	/**
	 * Builds a result iq that reuses the asker's id so the reply can be matched to the query; the
	 * os child joins the platform and locale system properties with one space.
	 */
	public IqStanza createVersionReply(String to, String id) {
		IqStanza iqElement = new IqStanza(null, null);

		XmlNode queryElement = new XmlNode("query", iqElement, null);

		iqElement.setAttribute("id", id);
		iqElement.setAttribute("type", "result");
		iqElement.setAttribute("to", TextUtil
				.escapeXml(to));

		queryElement.setAttribute("xmlns", "jabber:iq:version");

		iqElement.addChild(queryElement);

		XmlNode name = new XmlNode("name", null, null);
		name.appendText(TextUtil
				.escapeXml("Colibry IM" + " (C) Acme Mobile inc. 1995-2004"));
		queryElement.addChild(name);

		XmlNode version = new XmlNode("version", null, null);
		version.appendText(TextUtil.escapeXml("5.0"));
		queryElement.addChild(version);

		XmlNode os = new XmlNode("os", null, null);
		os.appendText(TextUtil.escapeXml(System.getProperty("microedition.platform") + " "
				+ System.getProperty("microedition.locale")));
		queryElement.addChild(os);

		return iqElement;
	}

	/**
	 * Codes 1 to 3 map to show text away, xa and dnd; code 4 sends an empty show and marks the
	 * presence invisible; a priority child is always added.
	 */
	public Presence createPresence(int presence, int priority) {
		Presence presenceElement = new Presence();

		XmlNode show = new XmlNode("show", null, null);

		// 0 = available: no show element is sent
		switch (presence) {
		case 0:
			break;

		case 1:
			show.appendText("away");
			break;

		case 2:
			show.appendText("xa");
			break;

		case 3:
			show.appendText("dnd");
			break;

		case 4:
			show.appendText("");

			presenceElement.setAttribute("type", "invisible");
			break;
		}

		// Only code 0 leaves out the show child; code 4 and any code outside 0 to 4 still send a
		// show child with no text.
		if (presence != 0)
			presenceElement.addChild(show);

		// -- priority --
		XmlNode priorityElement = new XmlNode("priority", null, null);
		// Written as decimal text, so a priority of -1 is sent as "-1".
		priorityElement.appendText(Integer.toString(priority));

		presenceElement.addChild(priorityElement);

		return presenceElement;
	}

	/**
	 * Joins the first error child's type, code and text with no separator, e.g. type "cancel",
	 * code "404" and empty text give "cancel404"; returns "" when there is no error child.
	 */
	public String getErrorMessage(XmlNode element) {
		int j = 0;
		int k;
		XmlNode errorElement;

		String ret = "";

		Vector children = element.getChildren();

		// -- no error --
		if (children == null)
			return "";

		k = children.size();

		// -- get error element --
		do {
			// The do-while reads a child before testing, stopping at the first error tag or after
			// the last child, so errorElement then holds either the match or the last child.
			errorElement = (XmlNode) children.elementAt(j++);
		} while (!errorElement.getTagName().equals("error") && j < k);

		// True only when the loop ran out of children without finding an error tag.
		if (!errorElement.getTagName().equals("error"))
			return "";

		String txt = errorElement.getText();
		String error_type = errorElement.getAttribute("type");
		String error_code = errorElement.getAttribute("code");

		if (error_type != null)
			ret = error_type;
		if (error_code != null)
			ret += error_code;
		if (txt != null)
			ret += txt;

		return ret;
	}

	/**
	 * Same search as getErrorMessage, but the result is a table with keys "type" and "code", and
	 * null rather than "" stands for no error.
	 */
	public Hashtable getErrorDetails(XmlNode element) {
		int j = 0;
		int k;
		XmlNode errorElement;
		Hashtable ret = new Hashtable();

		Vector children = element.getChildren();

		// -- no error --
		if (children == null)
			return null;

		k = children.size();

		// -- get error element --
		do {
			errorElement = (XmlNode) children.elementAt(j++);
		} while (!errorElement.getTagName().equals("error") && j < k);

		if (!errorElement.getTagName().equals("error"))
			return null;

		// An attribute the error lacks reads as "" (a Hashtable takes no null).
		String type = errorElement.getAttribute("type");
		String code = errorElement.getAttribute("code");
		ret.put("type", type != null ? type : "");
		ret.put("code", code != null ? code : "");

		return ret;
	}

	/**
	 * Fills a table with "JID" (the sender) and, when a nickname child exists, "Nick", while
	 * writing labelled lines for name, nickname, birthday, city, country and description onto a
	 * text screen, which it then shows. Any Exception raised inside is caught and null returned.
	 */
	public Hashtable parseVCard(IqStanza element, Colibry ap) throws Exception {
		try {
			int j = 0;
			int k;
			XmlNode vcardElement;
			Hashtable ret;

			ret = new Hashtable();

			StringBuffer text = new StringBuffer();

			// -- vcard info --
			final TextCanvas vcardInfo = new TextCanvas(
					"Info", ap.display, ap.display
							.getCurrent()) {

				// Pound returns to the screen that was current when parsing began and clears the
				// text; other keys do nothing here.
				protected void onKeyPressed(int keyCode) {
					switch (keyCode) {
					case Canvas.KEY_POUND:
						display.setCurrent(displayable);
						clearItems();
						break;
					}
				}
			};

			// -- get query element --
			Vector v;
			// The screen is built before these checks, so a reply lacking children or a vcard
			// child returns null and the screen is never shown.
			if ((v = element.getChildren()) == null)
				return null;

			String jid = element.getAttribute("from");

			k = v.size();

			// -- vCard element --
			do {
				vcardElement = (XmlNode) v.elementAt(j++);
			} while (!vcardElement.getTagName().equals("vcard") && j < k);

			if (!vcardElement.getTagName().equals("vcard"))
				return null;

			v = vcardElement.getChildren();

			if (v == null)
				return null;

			k = v.size();

			int max_len = 10;

			// The full "from" value, resource included, is stored; a missing from makes new String
			// throw, which the catch turns into a null result.
			ret.put("JID", new String(jid));

			vcardInfo.appendText("JID", 255, Font.STYLE_BOLD);
			vcardInfo
					.wrapText(jid, 0, Font.STYLE_PLAIN);

			for (j = 0; j < k; j++) {
				vcardElement = (XmlNode) v.elementAt(j);

				if (vcardElement.getTagName().equals("fn")) {
					vcardInfo.appendText("Name:", 255, Font.STYLE_BOLD);
					vcardInfo.wrapText(vcardElement.getText(), 0, Font.STYLE_PLAIN);
				} else if (vcardElement.getTagName().equals("nickname")) {
					// An empty nickname is not displayed but is still stored as "", so the Nick
					// key exists whenever a nickname child does.
					if (vcardElement.getText().length() > 0) {
						vcardInfo.appendText("Nick:", 255, Font.STYLE_BOLD);
						vcardInfo.wrapText(vcardElement.getText(), 0, Font.STYLE_PLAIN);

						ret.put("Nick", new String(vcardElement.getText()));
					} else {
						ret.put("Nick", new String(""));
					}
				} else if (vcardElement.getTagName().equals("bday")) {
					vcardInfo.appendText("BirthDay:", 255, Font.STYLE_BOLD);
					vcardInfo.wrapText(vcardElement.getText(), 0, Font.STYLE_PLAIN);
				} else if (vcardElement.getTagName().equals("adr")) { // address
					// Only locality and country are displayed; an adr with no children adds
					// nothing.
					Vector address = vcardElement.getChildren();
					XmlNode addrElement;

					text = new StringBuffer();
					int l;
					int m = address != null ? address.size() : 0;

					for (l = 0; l < m; l++) {
						addrElement = (XmlNode) address
								.elementAt(l);

						if (addrElement.getTagName().equals("locality")) {
							vcardInfo.appendText("City:", 255, Font.STYLE_BOLD);
							vcardInfo.wrapText(addrElement.getText(), 0, Font.STYLE_PLAIN);
						} else if (addrElement.getTagName().equals("country")) {
							vcardInfo.appendText("Country:", 255, Font.STYLE_BOLD);

							vcardInfo.wrapText(addrElement.getText(), 0, Font.STYLE_PLAIN);
						}

						addrElement = null;
					}
				} else if (vcardElement.getTagName().equals("desc")) {
					vcardInfo.appendText("Description:", 255, Font.STYLE_BOLD);

					vcardInfo.wrapText(vcardElement.getText(), 0, Font.STYLE_PLAIN);
				}

				vcardElement = null;

			}

			vcardElement = null;

			ap.display.setCurrent(vcardInfo);

			return ret;
		} catch (Exception ex) {
			ex = null;
		}

		return null;
	}

	// disco items parser
	public Vector parseDiscoItems(IqStanza element) throws Exception {
		// Returns one DiscoItem per child of the query element, in document order. An item child
		// contributes its jid attribute plus one entry per child element, keyed by tag name with
		// the element's text as value; a child with any other tag still yields a DiscoItem, with
		// an empty table.
		int j = 0;
		int k;
		XmlNode queryElement;
		Vector ret;

		ret = new Vector();

		Vector v;

		if ((v = element.getChildren()) == null)
			return null;

		k = v.size();

		// -- query element --
		do {
			queryElement = (XmlNode) v.elementAt(j++);
		} while (!queryElement.getTagName().equals("query") && j < k);

		if (!queryElement.getTagName().equals("query"))
			return null;

		v = queryElement.getChildren();

		if (v == null)
			return null;

		k = v.size();

		for (j = 0; j < k; j++) {
			queryElement = (XmlNode) v.elementAt(j);

			Hashtable attributes = new Hashtable();

			if (queryElement.getTagName().equals("item")) {
				attributes.put("jid", queryElement.getAttribute("jid"));

				Vector itemChildren = queryElement.getChildren();

				int itemChildCount = itemChildren != null ? itemChildren.size() : 0;

				for (int l = 0; l < itemChildCount; l++) {
					XmlNode curElement = (XmlNode) itemChildren.elementAt(l);

					// A repeated tag overwrites the earlier entry, so the last duplicate wins.
					attributes.put(curElement.getTagName(), curElement.getText());

					curElement = null;
				}

				itemChildren = null;
			}

			ret.addElement(new DiscoItem(attributes));

			attributes = null;
			queryElement = null;

		}

		return ret;
	}

	/**
	 * The browser is cleared before any check, so a reply without a query leaves it empty rather
	 * than showing an older listing.
	 */
	public void parseBrowseResult(IqStanza element, RosterScreen browser)
			throws Exception {
		int j = 0;
		int k;
		XmlNode queryElement;

		// clear browser (if has something)
		browser.clear();

		Vector v;

		if ((v = element.getChildren()) == null)
			return;

		k = v.size();

		// -- query element --
		do {
			queryElement = (XmlNode) v.elementAt(j++);
		} while (!queryElement.getTagName().equals("query") && j < k);

		if (!queryElement.getTagName().equals("query"))
			return;

		v = queryElement.getChildren();

		if (v == null)
			return;

		k = v.size();

		for (j = 0; j < k; j++) {
			queryElement = (XmlNode) v.elementAt(j);

			Hashtable attributes = new Hashtable();

			// Non-item children are still added to the browser, as DiscoItems with empty tables.
			if (queryElement.getTagName().equals("item")) {
				attributes.put("jid", queryElement.getAttribute("jid"));
				// An item without a name is listed by its jid.
				String name = queryElement.getAttribute("name");
				attributes.put("name", name != null ? name : queryElement.getAttribute("jid"));

			}

			// add contact to browser
			browser.addRoom(new DiscoItem(attributes));

			attributes = null;
			queryElement = null;
		}
	}

	/**
	 * Drops everything from the first slash and lowercases the rest, e.g. "Bob@Host/Phone" gives
	 * "bob@host"; null stays null.
	 */
	public String stripResource(String original_jid) {
		if (original_jid == null)
			return null;

		String n_jid;
		int slash_index = original_jid.indexOf('/');

		if (slash_index == -1)
			n_jid = original_jid.toLowerCase();
		else
			n_jid = original_jid.substring(0, slash_index).toLowerCase();

		return n_jid;
	}

	/**
	 * Merges a roster reply into ro.contacts: unknown jids are appended, items with subscription
	 * remove are taken off the visible list, and the others get name and subscription updated
	 * before updateContact gets the flags from before and after. Notifying is switched on before
	 * any check, so it is on even when the reply has no query.
	 */
	public synchronized void updateRoster(IqStanza element, RosterList2 ro,
			boolean empty_roster) throws Exception {
		int i = 0;
		int k;
		XmlNode queryElement;
		Vector contactsToAdd;

		contactsToAdd = new Vector();

		// notify form
		Vector v = element.getChildren();

		ro.setNotifying(true);
		ro.notifying = true;

		if (v == null)
			return;

		k = v.size();

		// -- query element --
		do {
			queryElement = (XmlNode) v.elementAt(i++);
		} while (!queryElement.getTagName().equals("query") && i < k);

		if (!queryElement.getTagName().equals("query"))
			return;

		v = queryElement.getChildren();

		if (v == null)
			return;

		k = v.size();

		for (i = 0; i < k; i++) {
			queryElement = (XmlNode) v.elementAt(i);

			// A jid without '@' counts as a server jid (as in RosterItem.isServerJid) and is
			// skipped.
			if (queryElement.getTagName().equals("item")) {
				int contactIndex;

				// ignore item
				if (queryElement.getAttribute("jid").indexOf('@') == -1)
					continue;

				// pre-search contact
				contactIndex = ro.findContactIndex(this
						.stripResource(queryElement
								.getAttribute("jid")
								.toLowerCase()));

				// Lookup uses the jid without its resource, but a new contact keeps the lowercased
				// jid as sent; a remove for an unknown jid is skipped here so nothing is added.
				if (contactIndex == -1) {
					if (queryElement.getAttribute("subscription") == null) {
						// ok
					} else if (queryElement.getAttribute("subscription")
							.toLowerCase().equals("remove")) {
						continue;
					}

					ro.contacts
							.addElement(new RosterItem(
									queryElement
											.getAttribute(
													"jid")
											.toLowerCase(),
									queryElement
											.getAttribute("name"),
									queryElement
											.getAttribute("subscription")));

					// The appended contact is last, so its index is size minus one; the update
					// steps below use this index.
					contactIndex = ro.contacts.size() - 1;
				}

				// item is to be deleted
				if (queryElement.getAttribute("subscription") != null
						&& queryElement.getAttribute("subscription")
								.toLowerCase().equals("remove")) {
					// remove contact
					try {
						// removeContact takes both the position within visibleIndexes and the
						// index in contacts; a contact that is not visible is skipped, and any
						// exception is swallowed so the remaining items are still processed.
						int visible_index = ro.visibleIndexes
								.indexOf(new Integer(contactIndex));

						if (visible_index == -1)
							continue;

						ro.removeContact(visible_index, contactIndex);
					} catch (Exception ex) {
					}

					continue;
				}

				try {
					if (queryElement.getAttribute("name") != null)
						((RosterItem) ro.contacts
								.elementAt(contactIndex)).setName(queryElement
								.getAttribute("name"));

					// setFlags(-1) leaves the flags unchanged and returns them; reading them
					// around setSubscription captures a change such as OFFLINE becoming
					// UNAVAILABLE when the subscription turns to both.
					int old_flags;

					// store old flags
					old_flags = ((RosterItem) ro.contacts
							.elementAt(contactIndex)).setFlags(-1);

					if (queryElement.getAttribute("subscription") != null)
						((RosterItem) ro.contacts
								.elementAt(contactIndex))
								.setSubscription(queryElement.getAttribute(
										"subscription").toLowerCase());

					// update contact
					int new_flags;
					new_flags = ((RosterItem) ro.contacts
							.elementAt(contactIndex)).setFlags(-1);

					ro.updateContact((RosterItem) ro.contacts
							.elementAt(contactIndex), contactIndex, old_flags,
							new_flags);
				} catch (Exception ex) {
				}
			}

			queryElement = null;
		}

	}

	/**
	 * Carries only type unavailable, with no to attribute and no children.
	 */
	public Presence createOfflinePresence() {
		Presence presenceElement = new Presence();

		presenceElement.setAttribute("type", "unavailable");

		return presenceElement;
	}

	/**
	 * A get iq holding an empty query child in the given namespace; only the recipient passes
	 * through TextUtil.escapeXml.
	 */
	public IqStanza createQueryGet(String to, String xmlns, String id) {
		IqStanza iqElement = new IqStanza(null, null);

		XmlNode queryElement = new XmlNode("query", iqElement, null);

		iqElement.setAttribute("id", id);
		iqElement.setAttribute("type", "get");
		iqElement.setAttribute("to", TextUtil.escapeXml(to));

		queryElement.setAttribute("xmlns", xmlns);

		iqElement.addChild(queryElement);

		return iqElement;
	}

	// createVCardRequest to JID
	public IqStanza createVCardRequest(String to) {
		// All vCard requests share the fixed id "vcard-caching" and a vCard child in the
		// vcard-temp namespace.
		IqStanza iqElement = new IqStanza(null, null);

		XmlNode vcardElement = new XmlNode("vCard", iqElement, null);

		iqElement.setAttribute("id", "vcard-caching");
		iqElement.setAttribute("type", "get");
		iqElement.setAttribute("to", TextUtil.escapeXml(to));

		vcardElement.setAttribute("xmlns", "vcard-temp");

		iqElement.addChild(vcardElement);

		return iqElement;
	}

	/**
	 * Requests the whole roster: a get iq with an empty roster query and no to attribute.
	 */
	public IqStanza createRosterRequest() {
		IqStanza iqElement = new IqStanza(null, null);

		iqElement.setAttribute("id", "1006");
		iqElement.setAttribute("type", "get");

		XmlNode queryElement = new XmlNode("query", iqElement, null);

		queryElement.setAttribute("xmlns", "jabber:iq:roster");

		iqElement.addChild(queryElement);

		return iqElement;
	}

	/**
	 * A set iq whose single item carries the escaped jid and subscription remove.
	 */
	public IqStanza createRosterRemove(String jid) {
		IqStanza iqElement = new IqStanza(null, null);

		iqElement.setAttribute("id", "1005");
		iqElement.setAttribute("type", "set");

		XmlNode queryElement = new XmlNode("query", iqElement, null);

		queryElement.setAttribute("xmlns", "jabber:iq:roster");

		iqElement.addChild(queryElement);

		XmlNode itemElement = new XmlNode("item", queryElement, null);
		itemElement.setAttribute("jid", TextUtil.escapeXml(jid));
		itemElement.setAttribute("subscription", "remove");

		queryElement.addChild(itemElement);

		return iqElement;
	}

	/**
	 * Sends the contact's bare jid and current name; no subscription attribute is set.
	 */
	public IqStanza createRosterUpdate(RosterItem updatedContact) {
		IqStanza iqElement = new IqStanza(null, null);

		iqElement.setAttribute("id", "1004");
		iqElement.setAttribute("type", "set");

		XmlNode queryElement = new XmlNode("query", iqElement, null);

		queryElement.setAttribute("xmlns", "jabber:iq:roster");
		iqElement.addChild(queryElement);

		XmlNode itemElement = new XmlNode("item", queryElement, null);

		itemElement.setAttribute("jid", TextUtil.escapeXml(updatedContact
				.getBareJid()));

		itemElement.setAttribute("name", updatedContact.getName());

		queryElement.addChild(itemElement);

		return iqElement;
	}

	// presence elements

	public Presence createSubscribe(String jid) {
		// Given null, this and the three builders below return a presence with no attributes at
		// all.
		Presence presenceElement = new Presence();

		if (jid == null)
			return presenceElement;

		presenceElement.setAttribute("to", TextUtil.escapeXml(jid));
		presenceElement.setAttribute("type", "subscribe");

		return presenceElement;
	}

	// subscribed to jid
	public Presence createSubscribed(String jid) {
		Presence presenceElement = new Presence();

		if (jid == null)
			return presenceElement;

		presenceElement.setAttribute("to", TextUtil.escapeXml(jid));
		presenceElement.setAttribute("type", "subscribed");

		return presenceElement;
	}

	public Presence createUnsubscribe(String jid) {
		Presence presenceElement = new Presence();

		if (jid == null)
			return presenceElement;

		presenceElement.setAttribute("to", TextUtil.escapeXml(jid));
		presenceElement.setAttribute("type", "unsubscribe");

		return presenceElement;
	}

	public Presence createUnsubscribed(String jid) {
		Presence presenceElement = new Presence();

		if (jid == null)
			return presenceElement;

		presenceElement.setAttribute("to", TextUtil.escapeXml(jid));
		presenceElement.setAttribute("type", "unsubscribed");

		return presenceElement;
	}

}
