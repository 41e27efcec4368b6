/*
 * Holds one roster contact: jid, name, subscription and status flags, plus a message history with
 * a current position for scrolling. The jid accessors split at '@' and the first '/', mostly
 * lowercasing. A subscription of both or to moves a contact from OFFLINE to UNAVAILABLE, and
 * setFlags(-1) reads flags without changing them. anchorIndex marks the latest anchored message
 * and maxIndex the furthest index viewed, so hasNewItems tells whether an anchored message lies
 * beyond what was viewed.
 */
import java.util.Vector;

public class RosterItem {

	private Vector messages; // message history
	private int currentIndex = 0;
	private int anchorIndex = -1;
	private int maxIndex = -1;

	private String jid;
	private String name; // name assigned to conctact
	private String subscription; // contact status type
	private int flags = 0; // contact flags

	public RosterItem() {
		messages = new Vector();

		jid = "";
		name = "";
		flags = RosterList2.OFFLINE;
		subscription = "none";
	}

	public RosterItem(String jid, String name) {
		messages = new Vector();

		this.jid = jid;
		this.name = name;
		this.flags = RosterList2.OFFLINE;
		this.subscription = "none";
	}

	/**
	 * sub is lowercased before storing; both or to start the contact UNAVAILABLE, and null becomes
	 * none.
	 */
	public RosterItem(String jid, String name, String sub) {
		messages = new Vector();

		this.jid = jid;
		this.name = name;

		this.flags = RosterList2.OFFLINE;
		if (sub != null) {
			if ((sub.toLowerCase().equals("both") || sub.toLowerCase()
					.equals("to"))
					&& flags == RosterList2.OFFLINE)
				flags = RosterList2.UNAVAILABLE;

			this.subscription = new String(sub.toLowerCase());
		} else {
			this.subscription = "none";
		}

	}

	public RosterItem(String jid) {
		messages = new Vector();

		this.jid = jid;
		name = this.getUsername();
		flags = RosterList2.OFFLINE;
		subscription = "none";
	}

	/**
	 * Returns the lowercased text between '@' and the first '/'; with no '@' the start index
	 * becomes 0, so "host/x" gives "host".
	 */
	public String getServer() {
		int at_index = jid.indexOf('@') + 1;

		int slash_index = jid.indexOf('/');

		// Is there a slash?
		if (slash_index == -1)
			slash_index = jid.length();

		return jid.substring(at_index, slash_index).toLowerCase();
	}

	public String getJid() {
		return jid;
	}

	public String getBareJid() {
		String n_jid;
		int slash_index = jid.indexOf('/');

		if (slash_index == -1)
			return jid.toLowerCase();
		else
			n_jid = jid.substring(0, slash_index).toLowerCase();

		return n_jid;
	}

	public String getName() {
		return name;
	}

	/**
	 * Falls back to the username when the name is null or only whitespace; that is itself null for
	 * a jid without '@'.
	 */
	public String getDisplayName() {
		if (name == null) {
			return this.getUsername();
		}

		if (name.trim().length() == 0) {
			return this.getUsername();
		}

		return name;
	}

	public String getResource() {
		String res = null;
		int slash_index = jid.indexOf('/');

		if (slash_index == -1) {
			res = null;
		} else {
			res = jid.substring(slash_index + 1);
		}

		return res;
	}

	public String getSubscription() {
		return subscription.toLowerCase();
	}

	// 1 = icq, 2 = yahoo, 3 = msn, 4 = aim, 0 = other
	public int getServiceType() {
		String server = this.getServer();
		int service = 0;

		if (server.indexOf("icq.") != -1) {
			service = 1;
		} else if (server.indexOf("yahoo.") != -1) {
			service = 2;
		} else if (server.indexOf("msn.") != -1) {
			service = 3;
		} else if (server.indexOf("aim.") != -1) {
			service = 4;
		}

		return service;
	}

	public String getUsername() {
		int at_index = jid.indexOf('@');

		if (at_index == -1)
			return null;

		return jid.substring(0, at_index).toLowerCase();
	}

	public boolean isServer() {
		int at_index = jid.indexOf('@');

		if (at_index == -1)
			return true;
		else
			return false;
	}

	public static boolean isServerJid(String jid) {
		int at = jid.indexOf('@');

		if (at == -1)
			return true;
		else
			return false;
	}

	public void setJid(String jid) {
	}

	public void setName(String name) {
		this.name = new String(name);
	}

	public void setSubscription(String sub) {
		if (sub == null)
			return;

		if ((sub.toLowerCase().equals("both") || sub.equals("to"))
				&& flags == RosterList2.OFFLINE) {
			flags = RosterList2.UNAVAILABLE;
		}

		subscription = new String(sub);
	}

	public void addMessage(String body, String time, String sender, int colour,
			boolean anchor) {
		HistoryRecord item = new HistoryRecord();

		item.subtitleColor = colour;
		item.text = body;
		item.timestamp = time;
		item.sender = sender;

		messages.addElement(item);
		item = null;

		if (anchor)
			anchorIndex = messages.size() - 1;
	}

	public void clearMessages() {
		messages.removeAllElements();
		anchorIndex = -1;
		maxIndex = -1;
		currentIndex = 0;
	}

	public boolean hasNewItems() {
		return (anchorIndex > maxIndex);
	}

	/**
	 * Passing true leaves the position alone; false jumps to the last message when there is one.
	 */
	public void scrollToEnd(boolean to_anchor) {
		if ((to_anchor != true) && (messages.size() > 0))
			currentIndex = messages.size() - 1;
	}

	/**
	 * maxIndex only grows, recording the furthest message shown; -1 sets the position but never
	 * raises it.
	 */
	public void setCurrentIndex(int i) {
		// update maxIndex
		if ((maxIndex < i) && (i != -1))
			maxIndex = i;

		currentIndex = i;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public Vector getMessages() {
		return messages;
	}

	public HistoryRecord getMessageAt(int idx) {
		return (HistoryRecord) messages.elementAt(idx);
	}

	public int getMessageCount() {
		return messages.size();
	}

	/**
	 * Any negative argument leaves the flags unchanged, which is why callers pass -1 to read them.
	 */
	public int setFlags(int flags) {
		if (flags > -1)
			this.flags = flags;

		return this.flags;
	}
} // public class RosterItem
