/*
 * Keeps a list of contacts currently online, driven by presence stanzas. rosterItems holds every
 * contact seen, and rosterIndexes maps each visible row to that contact's index in rosterItems.
 * handlePresence turns a presence into a status code, then finds the contact or creates one. It
 * then calls placeContact, which adds, replaces or removes the row and adjusts onlineCount. The
 * constructor reads midlet.roster, so the roster must exist first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class RosterForm extends ItemList implements PresenceHandler,
		CommandListener {

	private Colibry app = null;

	public Vector rosterItems; // Contacts
	/**
	 * Parallel to the list rows: every insertItem or removeItem in placeContact makes the same
	 * change here, so row n maps to entry n.
	 */
	public Vector rosterIndexes; // roster item index for each list row

	private boolean visible;
	private int pendingCount;
	private int onlineCount;
	public boolean dirty;
	public static int STATUS_ONLINE = 0;
	public static int STATUS_CHAT = 1;
	public static int STATUS_AWAY = 2;
	public static int STATUS_XA = 3;
	public static int STATUS_DND = 4;

	/**
	 * Statuses 0-4 are online and get rows; 6 and 7 are offline or hidden. 5 itself is used only
	 * as the row icon for contacts with pending messages.
	 */
	public static int STATUS_GROUP_BOUNDARY = 5;
	public static int STATUS_OFFLINE = 6;
	public static int STATUS_HIDDEN = 7;

	public RosterForm(String title, Colibry midlet) {
		super(title);
		app = midlet;

		rosterItems = new Vector();
		rosterIndexes = new Vector();
		visible = true;
		pendingCount = 0;
		onlineCount = 0;
		dirty = false;

		// roster must already exist, because its image list is shared with this form.
		setImageList(midlet.roster.getIcons());

	}

	public void commandAction(Command c, Displayable d) {

	}

	protected void onKeyPressed(int keyCode) {

		switch (keyCode) {
		case -12:
			// back
			app.display.setCurrent(app.roster);
			break;
		}

	}

	protected void composeGroupMessage() {
		app.chatStarter.editNew(app.conferenceJid.getUsername(),
				getSelectedContact().getDisplayName() + " ", app.conferenceJid.getBareJid(),
				"groupchat");
	}

	public RosterItem getSelectedContact() {
		int index = getSelectedRow();
		if (index != -1) {
			int itemIndex = ((Integer) rosterIndexes.elementAt(index)).intValue();
			return (RosterItem) rosterItems.elementAt(itemIndex);
		} else {
			return null;
		}
	}

	/**
	 * Example: a contact at index 3 going from away (2) to online (0) keeps its row. The count
	 * drops then rises again, and replaceItem updates the row in place. Going from offline (6) to
	 * online (0), no row exists, so the contact is inserted at row 0 and Integer(3) goes to the
	 * front of rosterIndexes.
	 */
	public void placeContact(RosterItem c, int index, int oldstatus, int newstatus) {
		boolean isPending = (c.getMessageCount() > 0);
		int row = rosterIndexes.indexOf(new Integer(index));
		beginBatch();
		if (row != -1) {
			// the contact had changed category
			if (((oldstatus < STATUS_GROUP_BOUNDARY) && (newstatus > STATUS_GROUP_BOUNDARY))
					|| ((oldstatus > STATUS_GROUP_BOUNDARY) && (newstatus < STATUS_GROUP_BOUNDARY))) {
				rosterIndexes.removeElementAt(row);
				removeItem(row);

			}
			// same category diff status
			else if ((oldstatus > STATUS_GROUP_BOUNDARY)
					&& (newstatus > STATUS_GROUP_BOUNDARY)
					&& (oldstatus != newstatus)) {
				rosterIndexes.removeElementAt(row);
				removeItem(row);

			}
			if (oldstatus < STATUS_GROUP_BOUNDARY) {
				onlineCount--;
			}
			// Keeps the count from going below zero.
			if (onlineCount < 0) {
				onlineCount = 0;
			}
		}
		// A contact without a resource gets no row even with an online status.
		if ((c.getResource() != null) && (newstatus < STATUS_GROUP_BOUNDARY)) {
			onlineCount++;
			if (isPending) {
				// A contact with messages gets status 5 as its row icon, while its flags keep the
				// real status.
				newstatus = STATUS_GROUP_BOUNDARY;
			}
			if (oldstatus < STATUS_GROUP_BOUNDARY) {
				replaceItem(row, c.getDisplayName(), newstatus, false);

			} else {
				insertItem(0, c.getDisplayName(), newstatus, false);
				rosterIndexes.insertElementAt(new Integer(index), 0);

			}

		}
		endBatch();

	}

	/**
	 * Returns the part after the first slash, so "x@y/res" gives "res", and null when there is no
	 * slash.
	 */
	public static String getResource(String jid) {
		int i = jid.indexOf('/');
		if (i == -1) {
			return null;
		} else {
			return jid.substring(i + 1);
		}
	}

	public synchronized void handlePresence(Presence p) {
		int status = 0;
		String from = p.getAttribute("from");
		int existingContact = 0;
		String p_type = p.getAttribute("type");
		// A missing type or "available" means online and "unavailable" means offline; any other
		// type returns at once without change.
		if ((p_type == null) || p_type.equals("available")) {
			status = STATUS_ONLINE;
		} else if (p_type.equals("unavailable")) {
			status = STATUS_OFFLINE;
		} else {
			return;
		}
		String show = "";
		// The last show child wins; an unknown show value keeps STATUS_ONLINE, and an exception
		// keeps whatever status was set so far.
		try {
			Vector children = p.getChildren();
			if (children != null) {
				int childSize = children.size();
				for (int i = 0; i < childSize; i++) {
					XmlNode child = (XmlNode) children.elementAt(i);
					if (child.getTagName().equals("show")) {
						show = child.getText();
					}
				}
			}
			if (show.equals("away")) {
				status = STATUS_AWAY;
			} else if (show.equals("xa")) {
				status = STATUS_XA;
			} else if (show.equals("chat")) {
				status = STATUS_CHAT;
			} else if (show.equals("dnd")) {
				status = STATUS_DND;
			}
		} catch (Exception e) {
		}
		int itemSize = rosterItems.size();
		int i = 0;
		for (; i < itemSize; i++) {
			RosterItem c = (RosterItem) rosterItems.elementAt(i);
			// Matched when from contains the contact's bare JID anywhere, and the first match in
			// rosterItems wins.
			if (from.indexOf(c.getBareJid()) != -1) {
				String subscription = c.getSubscription();

				// An offline contact whose subscription is neither both nor to is marked hidden.
				if ((status == STATUS_OFFLINE) && !subscription.equals("both") && !subscription.equals("to")) {
					status = STATUS_HIDDEN;
				}
				int oldstatus = c.setFlags(-1);
				c.setFlags(status);
				placeContact(c, i, oldstatus, status);
				break;
			}
		}
		// i reaches itemSize only when the loop ended without a break, which means no contact
		// matched, so a new one is built from the full from value.
		if (i == itemSize) {
			RosterItem c = new RosterItem(from);
			rosterItems.addElement(c);
			String subscription = c.getSubscription();
			if ((status == STATUS_OFFLINE) && !subscription.equals("both") && !subscription.equals("to")) {
				status = STATUS_HIDDEN;
			}
			int oldstatus = c.setFlags(-1);
			c.setFlags(status);
			placeContact(c, rosterItems.size() - 1, oldstatus, status);
		}
	}

}
