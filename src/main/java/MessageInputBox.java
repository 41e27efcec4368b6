/*
 * Lets the user compose a message to one jid, opened over the current screen by openForContact or
 * openWithText, which record that screen, the recipient and the message type. Send passes the text
 * to the connection and, when a contact was given, adds it to that contact's history and refreshes
 * the chat canvas arrows. Cancel returns to the recorded screen; Paste appends the app's clipboard
 * text.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MessageInputBox extends TextBox implements CommandListener {
	private int state = 0;
	private int lastAction = 0;
	private Colibry app = null;
	private Command cancelCommand;
	private Command sendCommand;
	private Command pasteCommand;
	private Displayable previousScreen;
	private String toJid;
	private String type;
	private RosterItem contact;

	public MessageInputBox(String title, Colibry ap) {
		// Accepts at most 1024 characters of any input kind.
		super(title, "", 1024, TextField.ANY);

		this.app = ap;
		this.cancelCommand = new Command("Cancel", Command.CANCEL, 99);
		this.sendCommand = new Command("Send", Command.OK, 95);
		this.pasteCommand = new Command("Paste", Command.OK, 97);

		this.addCommand(this.sendCommand);
		this.addCommand(this.pasteCommand);
		this.addCommand(this.cancelCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == this.sendCommand) {
			String body = getString();
			String to = toJid;

			// Empty text or no recipient skips sending but still returns to the previous screen.
			if ((body != null && to != null) && (body.length() > 0)
					&& (to.length() > 0)) {
				try {
					// a closed connection drops what it is given: that is a failed send too
					if (app.connection.isClosed())
						throw new Exception("not connected");
					// send message
					app.connection
							.sendElement(new MessageElement(toJid, body,
									type));

					if (this.contact != null) { // from chat screen
						// add message to chat screen
						contact.addMessage(body, app.loginScreen
								.formatTime(false), app.ownJid
								.getDisplayName(), 255,
								false);

						if (app.chatCanvas.getContact() != null) {
							// reset arrow status
							app.chatCanvas.setHasNext(false);
							app.chatCanvas.setHasPrev(false);

							// mark middle and right arrows
							if (app.chatCanvas.getContact()
									.getCurrentIndex() < app.chatCanvas
									.getContact().getMessageCount() - 1)
								app.chatCanvas.setHasNext(true);

							if (app.chatCanvas.getContact()
									.getCurrentIndex() != 0)
								app.chatCanvas.setHasPrev(true);

							app.chatCanvas.repaint(); // refresh chat screen
						}

					}

				} catch (Exception ex) {
					// keep the text: back to this box after the alert
					app.display.setCurrent(new Alert("Error", "Message not sent!", null, AlertType.ERROR), this);
					return;
				}
			}

			// free memory
			System.gc();

			// back to previous screen
			app.display.setCurrent(previousScreen);
		} else if (c == this.cancelCommand) {
			// free memory
			System.gc();
			app.display.setCurrent(previousScreen);
		} else if (c == this.pasteCommand) {
			// free memory
			System.gc();
			this.appendText(app.clipboard);
		}
	} // public void commandAction

	/**
	 * The added text is trimmed at both ends; the existing text is kept as it is.
	 */
	public void appendText(String body) {
		setString(getString() + body.trim());
	}

	/**
	 * The screen that is current when this is called becomes the return target; the recipient is
	 * the contact's lowercased bare jid.
	 */
	public void openForContact(RosterItem selContact, String initialText,
			String type) {
		previousScreen = app.display.getCurrent();

		this.type = new String(type);

		this.contact = selContact;
		setString(initialText);
		setTitle(selContact.getDisplayName());
		this.toJid = new String(selContact.getBareJid());

		app.display.setCurrent(this);
	} // public void openForContact

	/**
	 * Without a contact, a send adds no history entry and leaves the chat canvas untouched.
	 */
	public void openWithText(String title, String initialText, String to,
			String type) {
		// contact is null !
		this.contact = null;
		previousScreen = app.display.getCurrent();

		this.type = new String(type);

		setString(initialText);
		setTitle(title);
		this.toJid = new String(to);

		app.display.setCurrent(this);
	}
}// End class
