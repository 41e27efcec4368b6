import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main roster: a row for each contact shown, online contacts first, with its status icon, or
 * the message icon while it has unread messages. Row i shows contacts[visibleIndexes[i]]. The
 * title counts the online contacts and blinks while new messages wait.
 */
public class RosterList2 extends ItemList implements PresenceHandler {

	// Icons, indexed like RosterItem flags: 0-4 online states, 5 unread messages, 6 offline with
	// subscription both or to, 7 no subscription.
	public static final int ONLINE = 0;
	public static final int MESSAGE = 5;
	public static final int UNAVAILABLE = 6;
	public static final int OFFLINE = 7;

	public Vector contacts = new Vector();
	public Vector visibleIndexes = new Vector();
	public boolean notifying = false;
	public String titleBase;
	public String titleAlert = "New message";

	private Colibry client;
	private ImageList icons = new ImageList();
	private TitleBlinkThread blinker;
	private boolean showOffline = true;
	private boolean alerting = false;

	public RosterList2(String title, Colibry client) {
		super(title);
		this.client = client;
		titleBase = title;
		try {
			for (int i = 0; i <= OFFLINE; i++) {
				icons.addImage(Image.createImage("/images/status" + i + ".png"));
			}
			setMiddleIcon(icons.getImage(MESSAGE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		setImageList(icons);
		blinker = new TitleBlinkThread(this);
		blinker.start();
	}

	public ImageList getIcons() {
		return icons;
	}

	public void setShowOffline(boolean show) {
		showOffline = show;
	}

	public boolean isShowOffline() {
		return showOffline;
	}

	/**
	 * Shows the own status icon in the header.
	 */
	public void setStatus(int status) {
		setLeftIcon(icons.getImage(status));
		repaintIfVisible();
	}

	public void updateTitle(String title) {
		titleBase = title;
		setTitle(title);
	}

	public void resetRoster() {
		setStatus(ONLINE);
		setIndicator(false);
		setFlashing(false);
	}

	public boolean isAlerting() {
		return alerting;
	}

	public void setAlerting(boolean alerting) {
		this.alerting = alerting;
	}

	public void setNotifying(boolean notifying) {
		this.notifying = notifying;
	}

	/**
	 * Starts or stops blinking the title for new messages.
	 */
	public void setFlashing(boolean flashing) {
		blinker.setBlinking(flashing);
		if (!flashing) {
			setTitle(titleBase);
		}
	}

	/**
	 * Marks in the header that the group chat has new lines.
	 */
	public void setIndicator(boolean indicator) {
		setMiddleIconVisible(indicator);
		repaintIfVisible();
	}

	public static String getResource(String jid) {
		int idx = jid.indexOf('/');
		if (idx == -1) {
			return null;
		}
		return jid.substring(idx + 1);
	}

	public int findContactIndex(String jid) {
		String bareJid = jid.toLowerCase();
		if (bareJid.indexOf('/') != -1) {
			bareJid = bareJid.substring(0, bareJid.indexOf('/'));
		}
		for (int i = 0; i < contacts.size(); i++) {
			if (((RosterItem) contacts.elementAt(i)).getBareJid().equals(bareJid)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The contact with this jid; a sender that is not in the roster is added to it.
	 */
	public synchronized RosterItem findContact(String jid) {
		int index = findContactIndex(jid);
		if (index != -1) {
			return (RosterItem) contacts.elementAt(index);
		}
		RosterItem item = new RosterItem(new RosterItem(jid).getBareJid());
		if (!item.isServer()) {
			contacts.addElement(item);
			refreshContact(item);
		}
		return item;
	}

	/**
	 * Shows the nick from the contact's vCard as its name.
	 */
	public void setContactNick(int index, String nick) {
		RosterItem item = (RosterItem) contacts.elementAt(index);
		item.setName(nick);
		refreshContact(item);
	}

	public RosterItem getSelectedContact() {
		int selected = getSelectedRow();
		if (selected == -1) {
			return null;
		}
		int index = ((Integer) visibleIndexes.elementAt(selected)).intValue();
		return (RosterItem) contacts.elementAt(index);
	}

	public String getSelectedJid() {
		RosterItem item = getSelectedContact();
		return item == null ? null : item.getBareJid();
	}

	/**
	 * True when the contact lets us see its presence (subscription both or to).
	 */
	public boolean canSendTo(String jid) {
		int index = findContactIndex(jid);
		if (index == -1) {
			return false;
		}
		String subscription = ((RosterItem) contacts.elementAt(index)).getSubscription();
		return subscription.equals("both") || subscription.equals("to");
	}

	public synchronized void clearAll() {
		contacts.removeAllElements();
		visibleIndexes.removeAllElements();
		clearItems();
		countOnline();
	}

	private boolean isListed(RosterItem item) {
		return showOffline || item.setFlags(-1) < MESSAGE || item.hasNewItems();
	}

	private int iconOf(RosterItem item) {
		return item.hasNewItems() ? MESSAGE : item.setFlags(-1);
	}

	/**
	 * Lists the contacts anew: online ones first, then the others when offline ones are shown.
	 */
	public synchronized void rebuildList() {
		beginBatch();
		visibleIndexes.removeAllElements();
		clearItems();
		for (int online = 1; online >= 0; online--) {
			for (int i = 0; i < contacts.size(); i++) {
				RosterItem item = (RosterItem) contacts.elementAt(i);
				if ((item.setFlags(-1) < MESSAGE) == (online == 1) && isListed(item)) {
					visibleIndexes.addElement(new Integer(i));
					appendItem(item.getDisplayName(), iconOf(item), false);
				}
			}
		}
		countOnline();
		endBatch();
	}

	/**
	 * Shows the contact's row anew, e.g. with the message icon while it has unread messages.
	 */
	public void refreshContact(RosterItem item) {
		int index = contacts.indexOf(item);
		if (index != -1) {
			int flags = item.setFlags(-1);
			updateContact(item, index, flags, flags);
		}
	}

	/**
	 * Places the contact's row after its flags changed from oldFlags to newFlags: a row that
	 * changes between online and offline moves to the top or the end, or goes when it is no
	 * longer shown.
	 */
	public synchronized void updateContact(RosterItem item, int index, int oldFlags, int newFlags) {
		if (oldFlags >= MESSAGE && newFlags < MESSAGE) {
			client.notifier.playOnlineSound();
		}
		Integer key = new Integer(index);
		int row = visibleIndexes.indexOf(key);
		beginBatch();
		if (row != -1 && ((oldFlags < MESSAGE) != (newFlags < MESSAGE) || !isListed(item))) {
			visibleIndexes.removeElementAt(row);
			removeItem(row);
			row = -1;
		}
		if (row != -1) {
			replaceItem(row, item.getDisplayName(), iconOf(item), false);
		} else if (isListed(item)) {
			row = (newFlags < MESSAGE) ? 0 : visibleIndexes.size();
			visibleIndexes.insertElementAt(key, row);
			insertItem(row, item.getDisplayName(), iconOf(item), false);
		}
		countOnline();
		endBatch();
	}

	public synchronized void removeContact(int visibleIndex, int index) {
		visibleIndexes.removeElementAt(visibleIndex);
		removeItem(visibleIndex);
		contacts.removeElementAt(index);
		for (int i = 0; i < visibleIndexes.size(); i++) {
			int shown = ((Integer) visibleIndexes.elementAt(i)).intValue();
			if (shown > index) {
				visibleIndexes.setElementAt(new Integer(shown - 1), i);
			}
		}
		countOnline();
	}

	/**
	 * Title: online contacts / all contacts.
	 */
	private void countOnline() {
		int online = 0;
		for (int i = 0; i < contacts.size(); i++) {
			if (((RosterItem) contacts.elementAt(i)).setFlags(-1) < MESSAGE) {
				online++;
			}
		}
		updateTitle(online + "/" + contacts.size());
	}

	public synchronized void handlePresence(Presence presence) {
		String from = presence.getAttribute("from");
		String type = presence.getAttribute("type");
		int state;
		if (type == null || type.equals("available")) {
			state = ONLINE;
			Vector children = presence.getChildren();
			for (int i = 0; children != null && i < children.size(); i++) {
				XmlNode child = (XmlNode) children.elementAt(i);
				if (child.getTagName().equals("show")) {
					String show = child.getText();
					if (show.equals("chat")) {
						state = 1;
					} else if (show.equals("away")) {
						state = 2;
					} else if (show.equals("xa")) {
						state = 3;
					} else if (show.equals("dnd")) {
						state = 4;
					}
				}
			}
		} else if (type.equals("unavailable")) {
			state = UNAVAILABLE;
		} else {
			return;
		}
		int index = findContactIndex(from);
		if (index == -1) {
			return;
		}
		RosterItem item = (RosterItem) contacts.elementAt(index);
		String subscription = item.getSubscription();
		if (state == UNAVAILABLE && !subscription.equals("both") && !subscription.equals("to")) {
			state = OFFLINE;
		}
		int oldFlags = item.setFlags(-1);
		item.setFlags(state);
		updateContact(item, index, oldFlags, state);
	}

	protected void onFireAction() {
		client.commandAction(List.SELECT_COMMAND, this);
	}

	protected void onKeyPressed(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			client.openChat(true);
			break;
		case Canvas.KEY_STAR:
			client.loginScreen.lock();
			break;
		}
	}
}
