import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class JabberIq {

	public IqElement createVersionReply(String to, String id) {
		IqElement iqElement = new IqElement(null, null);

		XmlElement queryElement = new XmlElement("query", iqElement, null);

		iqElement.setAttribute("id", id);
		iqElement.setAttribute("type", "result");
		iqElement.setAttribute("to", TextUtil
				.escapeXml(to));

		queryElement.setAttribute("xmlns", "jabber:iq:version");

		iqElement.addChild(queryElement);

		XmlElement name = new XmlElement("name", null, null);
		name.appendText(TextUtil
				.escapeXml("Colibry IM" + " (C) Acme Mobile inc. 1995-2004"));
		queryElement.addChild(name);

		XmlElement version = new XmlElement("version", null, null);
		version.appendText(TextUtil.escapeXml("5.0"));
		queryElement.addChild(version);

		XmlElement os = new XmlElement("os", null, null);
		os.appendText(TextUtil.escapeXml(System.getProperty("microedition.platform") + " "
				+ System.getProperty("microedition.locale")));
		queryElement.addChild(os);

		return iqElement;
	}

	public PresenceElement createPresence(int presence, int priority) {
		PresenceElement presenceElement = new PresenceElement();

		XmlElement show = new XmlElement("show", null, null);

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

		if (presence != 0)
			presenceElement.addChild(show);

		// -- priority --
		XmlElement priorityElement = new XmlElement("priority", null, null);
		priorityElement.appendText(Integer.toString(priority));

		presenceElement.addChild(priorityElement);

		return presenceElement;
	}

	public String getErrorMessage(XmlElement element) {
		int j = 0;
		int k;
		XmlElement errorElement;

		String ret = "";

		Vector children = element.getChildren();

		// -- no error --
		if (children == null)
			return "";

		k = children.size();

		// -- get error element --
		do {
			errorElement = (XmlElement) children.elementAt(j++);
		} while (!errorElement.getName().equals("error") && j < k);

		if (j > k)
			return "";

		String txt = errorElement.getText();
		String short_error = errorElement.getAttribute("type");
		String long_error = errorElement.getAttribute("code");

		if (short_error != null)
			ret = short_error;
		if (long_error != null)
			ret += long_error;
		if (txt != null)
			ret += txt;

		return ret;
	}

	public Hashtable getErrorDetails(XmlElement element) {
		int j = 0;
		int k;
		XmlElement errorElement;
		Hashtable ret = new Hashtable();

		Vector children = element.getChildren();

		// -- no error --
		if (children == null)
			return null;

		k = children.size();

		// -- get error element --
		do {
			errorElement = (XmlElement) children.elementAt(j++);
		} while (!errorElement.getName().equals("error") && j < k);

		if (j > k)
			return null;

		ret.put("type", errorElement.getAttribute("type"));
		ret.put("code", errorElement.getAttribute("code"));

		return ret;
	}

	public Hashtable parseVCard(IqElement element, Colibry ap) throws Exception {
		try {
			int j = 0;
			int k;
			XmlElement vcardElement;
			Hashtable ret;

			ret = new Hashtable();

			StringBuffer text = new StringBuffer();

			// -- vcard info --
			final TextCanvas vcardInfo = new TextCanvas(
					"Info", ap.display, ap.display
							.getCurrent()) {

				protected void onKeyPressed(int id) {
					switch (id) {
					case Canvas.KEY_POUND:
						display.setCurrent(displayable);
						clearItems();
						break;
					}
				}
			};

			// -- get query element --
			Vector v;
			if ((v = element.getChildren()) == null)
				return null;

			String jid = element.getAttribute("from");

			k = v.size();

			// -- vCard element --
			do {
				vcardElement = (XmlElement) v.elementAt(j++);
			} while (!vcardElement.getName().equals("vcard") && j < k);

			if (j > v.size())
				return null;

			v = vcardElement.getChildren();

			if (v == null)
				return null;

			k = v.size();

			int max_len = 10;

			ret.put("JID", new String(jid));

			vcardInfo.appendText("JID", 255, 1);
			vcardInfo
					.wrapText(jid, 0, 0);

			for (j = 0; j < k; j++) {
				vcardElement = (XmlElement) v.elementAt(j);

				if (vcardElement.getName().equals("fn")) {
					vcardInfo.appendText("Name:", 255, 1);
					vcardInfo.wrapText(vcardElement.getText(), 0, 0);
				} else if (vcardElement.getName().equals("nickname")) {
					if (vcardElement.getText().length() > 0) {
						vcardInfo.appendText("Nick:", 255, 1);
						vcardInfo.wrapText(vcardElement.getText(), 0, 0);

						ret.put("Nick", new String(vcardElement.getText()));
					} else {
						ret.put("Nick", new String(""));
					}
				} else if (vcardElement.getName().equals("bday")) {
					vcardInfo.appendText("BirthDay:", 255, 1);
					vcardInfo.wrapText(vcardElement.getText(), 0, 0);
				} else if (vcardElement.getName().equals("adr")) { // address
					Vector address = vcardElement.getChildren();
					XmlElement addrElement;

					text = new StringBuffer();
					int l;
					int m = address.size();

					for (l = 0; l < m; l++) {
						addrElement = (XmlElement) address
								.elementAt(l);

						if (addrElement.getName().equals("locality")) {
							vcardInfo.appendText("City:", 255, 1);
							vcardInfo.wrapText(addrElement.getText(), 0, 0);
						} else if (addrElement.getName().equals("country")) {
							vcardInfo.appendText("Country:", 255, 1);

							vcardInfo.wrapText(addrElement.getText(), 0, 0);
						}

						addrElement = null;
					}
				} else if (vcardElement.getName().equals("desc")) {
					vcardInfo.appendText("Description:", 255, 1);

					vcardInfo.wrapText(vcardElement.getText(), 0, 0);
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
	public Vector parseDiscoItems(IqElement element) throws Exception {
		int j = 0;
		int k;
		XmlElement queryElement;
		Vector ret;

		ret = new Vector();

		Vector v;

		if ((v = element.getChildren()) == null)
			return null;

		k = v.size();

		// -- query element --
		do {
			queryElement = (XmlElement) v.elementAt(j++);
		} while (!queryElement.getName().equals("query") && j < k);

		if (j > v.size())
			return null;

		v = queryElement.getChildren();

		if (v == null)
			return null;

		k = v.size();

		for (j = 0; j < k; j++) {
			queryElement = (XmlElement) v.elementAt(j);

			Hashtable stuff = new Hashtable();

			if (queryElement.getName().equals("item")) {
				stuff.put("jid", queryElement.getAttribute("jid"));

				Vector v2 = queryElement.getChildren();

				int k2 = v2.size();

				for (int l2 = 0; l2 < k2; l2++) {
					XmlElement curElement = (XmlElement) v2.elementAt(l2);

					stuff.put(curElement.getName(), curElement.getText());

					curElement = null;
				}

				v2 = null;
			}

			ret.addElement(new DiscoItem(stuff));

			stuff = null;
			queryElement = null;

		}

		return ret;
	}

	public void parseBrowseResult(IqElement element, BrowserScreen browser)
			throws Exception {
		int j = 0;
		int k;
		XmlElement queryElement;

		// clear browser (if has something)
		browser.clear();

		Vector v;

		if ((v = element.getChildren()) == null)
			return;

		k = v.size();

		// -- query element --
		do {
			queryElement = (XmlElement) v.elementAt(j++);
		} while (!queryElement.getName().equals("query") && j < k);

		if (j > v.size())
			return;

		v = queryElement.getChildren();

		if (v == null)
			return;

		k = v.size();

		for (j = 0; j < k; j++) {
			queryElement = (XmlElement) v.elementAt(j);

			Hashtable stuff = new Hashtable();

			if (queryElement.getName().equals("item")) {
				stuff.put("jid", queryElement.getAttribute("jid"));
				stuff.put("name", queryElement.getAttribute("name"));

			}

			// add contact to browser
			browser.addContact(new DiscoItem(stuff));

			stuff = null;
			queryElement = null;
		}
	}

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

	public synchronized void updateRoster(IqElement element, RosterScreen ro,
			boolean empty_roster) throws Exception {
		int i = 0;
		int k;
		XmlElement queryElement;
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
			queryElement = (XmlElement) v.elementAt(i++);
		} while (!queryElement.getName().equals("query") && i < k);

		if (i > v.size())
			return;

		v = queryElement.getChildren();

		if (v == null)
			return;

		k = v.size();

		for (i = 0; i < k; i++) {
			queryElement = (XmlElement) v.elementAt(i);

			if (queryElement.getName().equals("item")) {
				int contactIndex;

				// ignore item
				if (queryElement.getAttribute("jid").indexOf('@') == -1)
					continue;

				// pre-search contact
				contactIndex = ro.findContactIndex(this
						.stripResource(queryElement
								.getAttribute("jid")
								.toLowerCase()));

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

					contactIndex = ro.contacts.size() - 1;
				}

				// item is to be deleted
				if (queryElement.getAttribute("subscription") != null
						&& queryElement.getAttribute("subscription")
								.toLowerCase().equals("remove")) {
					// remove contact
					try {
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

	public PresenceElement createOfflinePresence() {
		PresenceElement presenceElement = new PresenceElement();

		presenceElement.setAttribute("type", "unavailable");

		return presenceElement;
	}

	public IqElement createQueryGet(String to, String xmlns, String id) {
		IqElement iqElement = new IqElement(null, null);

		XmlElement queryElement = new XmlElement("query", iqElement, null);

		iqElement.setAttribute("id", id);
		iqElement.setAttribute("type", "get");
		iqElement.setAttribute("to", TextUtil.escapeXml(to));

		queryElement.setAttribute("xmlns", xmlns);

		iqElement.addChild(queryElement);

		return iqElement;
	}

	// createVCardRequest to JID
	public IqElement createVCardRequest(String to) {
		IqElement iqElement = new IqElement(null, null);

		XmlElement vcardElement = new XmlElement("vCard", iqElement, null);

		iqElement.setAttribute("id", "vcard-caching");
		iqElement.setAttribute("type", "get");
		iqElement.setAttribute("to", TextUtil.escapeXml(to));

		vcardElement.setAttribute("xmlns", "vcard-temp");

		iqElement.addChild(vcardElement);

		return iqElement;
	}

	public IqElement createRosterRequest() {
		IqElement iqElement = new IqElement(null, null);

		iqElement.setAttribute("id", "1006");
		iqElement.setAttribute("type", "get");

		XmlElement queryElement = new XmlElement("query", iqElement, null);

		queryElement.setAttribute("xmlns", "jabber:iq:roster");

		iqElement.addChild(queryElement);

		return iqElement;
	}

	public IqElement createRosterRemove(String jid) {
		IqElement iqElement = new IqElement(null, null);

		iqElement.setAttribute("id", "1005");
		iqElement.setAttribute("type", "set");

		XmlElement queryElement = new XmlElement("query", iqElement, null);

		queryElement.setAttribute("xmlns", "jabber:iq:roster");

		iqElement.addChild(queryElement);

		XmlElement itemElement = new XmlElement("item", queryElement, null);
		itemElement.setAttribute("jid", TextUtil.escapeXml(jid));
		itemElement.setAttribute("subscription", "remove");

		queryElement.addChild(itemElement);

		return iqElement;
	}

	public IqElement createRosterUpdate(RosterItem updatedContact) {
		IqElement iqElement = new IqElement(null, null);

		iqElement.setAttribute("id", "1004");
		iqElement.setAttribute("type", "set");

		XmlElement queryElement = new XmlElement("query", iqElement, null);

		queryElement.setAttribute("xmlns", "jabber:iq:roster");
		iqElement.addChild(queryElement);

		XmlElement itemElement = new XmlElement("item", queryElement, null);

		itemElement.setAttribute("jid", TextUtil.escapeXml(updatedContact
				.getBareJid()));

		itemElement.setAttribute("name", TextUtil.escapeXml(updatedContact
				.getName()));

		queryElement.addChild(itemElement);

		return iqElement;
	}

	// presence elements

	public PresenceElement createSubscribe(String jid) {
		PresenceElement presenceElement = new PresenceElement();

		if (jid == null)
			return presenceElement;

		presenceElement.setAttribute("to", TextUtil.escapeXml(jid));
		presenceElement.setAttribute("type", "subscribe");

		return presenceElement;
	}

	// subscribed to jid
	public PresenceElement createSubscribed(String jid) {
		PresenceElement presenceElement = new PresenceElement();

		if (jid == null)
			return presenceElement;

		presenceElement.setAttribute("to", TextUtil.escapeXml(jid));
		presenceElement.setAttribute("type", "subscribed");

		return presenceElement;
	}

	public PresenceElement createUnsubscribe(String jid) {
		PresenceElement presenceElement = new PresenceElement();

		if (jid == null)
			return presenceElement;

		presenceElement.setAttribute("to", TextUtil.escapeXml(jid));
		presenceElement.setAttribute("type", "unsubscribe");

		return presenceElement;
	}

	public PresenceElement createUnsubscribed(String jid) {
		PresenceElement presenceElement = new PresenceElement();

		if (jid == null)
			return presenceElement;

		presenceElement.setAttribute("to", TextUtil.escapeXml(jid));
		presenceElement.setAttribute("type", "unsubscribed");

		return presenceElement;
	}

}
