/*
 * Shows one contact's message history as a selectable list, drawing rows from the Vector that the
 * contact's getMessages returns. setContact binds the contact, takes its messages, icon and saved
 * row, remembers the current screen and then shows this one. The key and command handlers use that
 * contact, so setContact runs before them. Commands save or copy the selected message or clear the
 * contact's messages. Fire and 0 open the chat canvas at the selected row, and -11 starts a reply.
 * removeCurrentContact writes the selection back and shuts off flashing and the LED once no open
 * chats remain.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ChatLogScreen extends ListCanvas implements
		CommandListener {

	private Command copyCommand = null;
	private Command saveCommand = null;
	private Command clearCommand = null;

	private RosterItem contact = null;
	public Displayable previousScreen;
	Colibry app ;
	/**
	 * Empty until setContact, so getItemCount is 0 before a contact is bound; set to null again on
	 * back.
	 */
	private Vector messages = new Vector();

	protected int getItemCount() {
		return messages.size();
	}

	/**
	 * Copies the stored record into the caller's HistoryRecord instead of handing out the stored
	 * object.
	 */
	protected void fillItem(int index, HistoryRecord message) {
		((HistoryRecord) messages.elementAt(index)).copyTo(message);
	}

	public HistoryRecord getMessage(int index) {
		return (HistoryRecord) messages.elementAt(index);
	}

	public ChatLogScreen(String title, Colibry midlet) {
		super(title);
		this.app=midlet;
		setSubtitlesVisible(true);
		setMiddleIcon(this.app.roster.getIcons().getImage(RosterList2.MESSAGE));

		copyCommand = new Command("Copy", Command.OK, 1);
		saveCommand = new Command("Save", Command.OK, 2);
		clearCommand = new Command("Clear", Command.OK, 99);

		addCommand(copyCommand);
		addCommand(saveCommand);
		addCommand(clearCommand);
		setCommandListener(this);

	}

	public void refreshView() {
		if ((contact != null) && (isShown())) {
			setMiddleIconVisible(contact.hasNewItems());
		}
		repaintIfVisible();
	}

	/**
	 * Saves the row into the contact and refreshes it in the roster; only when the contact then
	 * has no new items does it leave openChatJids.
	 */
	protected void removeCurrentContact() {
		contact.setCurrentIndex(getSelectedRow());
		this.app.roster.refreshContact(contact);
		setMiddleIconVisible(contact.hasNewItems());
		if (!contact.hasNewItems()) {
			if (this.app.openChatJids.indexOf(contact.getJid()) != -1) {
				this.app.openChatJids.removeElement(contact.getJid());
			}
			// Flashing and the LED stop only when the last open chat is gone, and the LED only
			// when ledMode is above 0.
			if (this.app.openChatJids.size() < 1) {
				this.app.roster.setFlashing(false);
				if(this.app.ledMode > 0)
					Notifier.setLed(false);
			}
			repaintIfVisible();
		}
	}

	/**
	 * Returns -1 for an empty list, which the save and copy branches test before reading a
	 * message.
	 */
	public int getSelectedRow() {
		if (getItemCount() > 0) {
			return getSelectedIndex();
		} else {
			return -1;
		}
	}

	public void setContact(RosterItem c) {
		contact = c;
		setHeaderTitle(contact.getDisplayName());
		messages = contact.getMessages();
		ImageList images = this.app.roster.getIcons();
		setLeftIcon(images.getImage(c.setFlags(-1)));
		// Restores the row that removeCurrentContact last stored in the contact.
		setSelectedIndex(c.getCurrentIndex());
		refreshView();
		// Read before setCurrent(this), so it holds the screen that was showing before this one,
		// which back returns to.
		previousScreen = this.app.display.getCurrent();
		this.app.display.setCurrent(this);
	}

	public RosterItem getContact() {
		return contact;
	}

	public void commandAction(Command c, Displayable d) {

		// Saved as sender, space, timestamp, newline, then the text.
		if (c == saveCommand && getSelectedRow() > -1) {
			HistoryRecord msg = getMessage(getSelectedIndex());
			RecordStorage.saveMessage(msg.sender + " " + msg.timestamp + "\n"
					+ msg.text);
			this.app.display.setCurrent(new Alert("Save", "Message was Saved", null, null));
		}

		else if (c == clearCommand) {

			contact.clearMessages();
			setSelectedIndex(0);
		}

		else if (c == copyCommand && getSelectedRow() > -1) {
			this.app.clipboard = getMessage(getSelectedIndex()).text;
		}

	}

	protected void onKeyPressed(int keyCode) {

		switch (getGameAction(keyCode)) {

		case Canvas.FIRE:

			this.app.chatCanvas.showContact(contact, getSelectedIndex(), true);

			break;

		}
		switch (keyCode) {
		case -12:
			// back
			this.app.display.setCurrent(previousScreen);
			// Both are cleared after leaving, so setContact must run again before this screen is
			// used.
			messages = null;
			contact = null;
			break;
		case Canvas.KEY_NUM0:

			this.app.chatCanvas.showContact(contact, getSelectedIndex(), true);

			break;
		case -11:
			this.app.chatStarter.editReply(contact,"","chat");

			break;
		}

	}

}
