import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ChatLogScreen extends ListScreen implements
		CommandListener {

	private Command copyCommand = null;
	private Command saveCommand = null;
	private Command clearCommand = null;

	private Contact contact = null;
	public Displayable previousScreen;
	Colibry app ;
	/**
	 * Replaced by the contact's message Vector in setContact.
	 */
	private Vector messages = new Vector();

	protected int getMessageCount() {
		return messages.size();
	}

	protected void setMessage(int index, ChatMessage message) {
		((ChatMessage) messages.elementAt(index)).copyFrom(message);
	}

	public ChatMessage getMessage(int index) {
		return (ChatMessage) messages.elementAt(index);
	}

	public ChatLogScreen(String title, Colibry midlet) {
		super(title);
		this.app=midlet;
		setHeaderVisible(true);
		ImageList images = this.app.mainScreen.getImages();
		setHeaderIcon(images.getImage(ResourceIds.CHAT_ICON));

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
			setUnreadMark(contact.hasUnread());
		}
		refresh();
	}

	protected void removeCurrentContact() {
		// Marks the selected message read. Once the contact has no unread messages, its JID leaves
		// the unread list. When that list is empty, the unread indicator and the LED (if enabled)
		// are switched off.
		contact.markRead(getSelectedIndex());
		this.app.mainScreen.updateContact(contact);
		setUnreadMark(contact.hasUnread());
		if (!contact.hasUnread()) {
			if (this.app.unreadJids.indexOf(contact.getJid()) != -1) {
				this.app.unreadJids.removeElement(contact.getJid());
			}
			if (this.app.unreadJids.size() < 1) {
				this.app.mainScreen.setUnreadIndicator(false);
				if(this.app.ledEnabled)
					Notifier.setLed(false);
			}
			refresh();
		}
	}

	/**
	 * Returns -1 for an empty log so callers can skip row access.
	 */
	public int getSelectedIndex() {
		if (getMessageCount() > 0) {
			return getCurrentIndex();
		} else {
			return -1;
		}
	}

	public void setContact(Contact c) {
		contact = c;
		setHeaderText(contact.getTitle());
		messages = contact.getMessages();
		ImageList images = this.app.mainScreen.getImages();
		// The contact's current status value is used directly as the image index.
		setStatusIcon(images.getImage(c.updateStatus(-1)));
		setCurrentIndex(c.getReadPosition());
		refreshView();
		// The previous screen is captured before switching to this one, so Back returns there.
		previousScreen = this.app.display.getCurrent();
		this.app.display.setCurrent(this);
	}

	public Contact getContact() {
		return contact;
	}

	public void commandAction(Command c, Displayable d) {

		if (c == saveCommand) {
			ChatMessage x = getMessage(getCurrentIndex());
			RecordStorage.saveMessage(x.sender + " " + x.time + "\n"
					+ x.text);
			this.app.display.setCurrent(new Alert("Save", "Message was Saved", null, null));
		}

		else if (c == clearCommand) {

			contact.clearMessages();
			// Moves the cursor back to the first position after the messages are cleared.
			setCurrentIndex(0);
		}

		else if (c == copyCommand) {
			this.app.clipboard = getMessage(getCurrentIndex()).text;
		}

	}

	protected void handleKey(int keyCode) {

		int action = getGameAction(keyCode);
		switch (action) {

		case Canvas.FIRE:

			this.app.messageView.showMessage(contact, getCurrentIndex(), true);

			break;

		}
		switch (keyCode) {
		case -12:
			// back
			this.app.display.setCurrent(previousScreen);
			// Back drops the message list and the contact reference; setContact must be called
			// before this screen is used again.
			messages = null;
			contact = null;
			break;
		case '0':

			this.app.messageView.showMessage(contact, getCurrentIndex(), true);

			break;
		// Key -11 opens the composer to this contact as a "chat" message.
		case -11:
			this.app.composer.composeTo(contact,"","chat");

			break;
		}

	}

}
