import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Screen that lists the messages of the current group chat room.
 */
public class ChatRosterScreen extends ItemList implements CommandListener {

	private int selectionIndex = 0;
	private int scrollOffset = 0;
	private Colibry app = null;
	private Command saveCommand;
	private Command contactsCommand;
	private Command exitCommand;
	

	public ChatRosterScreen(String title, Colibry midlet) {
		super(title);
		this.app = midlet;
		// Lower priority values are placed first, so Contacts (97) comes before Save (98) and Exit
		// (99).
		saveCommand = new Command("Save", Command.OK, 98);
		contactsCommand = new Command("Contacts", Command.OK, 97);
		exitCommand = new Command("Exit", Command.OK, 99);
		addCommand(saveCommand);
		addCommand(contactsCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	protected void composeGroupMessage() {
		app.chatStarter.editNew(app.conferenceJid.getUsername(), "", app.conferenceJid.getBareJid(), "groupchat");
	}

	protected void onKeyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		switch (action) {
		case Canvas.FIRE:
			if (getSelectedRow() > -1) {
				MessageDetailScreen detail = new MessageDetailScreen(getTitle(), this.app);
				detail.showText(getItemText(getSelectedRow()), false);
			}
			break;
		}

		switch (keyCode) {
		// Back only hides the screen. groupchatJoined stays true, so the room stays joined.
		case -12:
			// back
			app.conferenceMode = false;
			app.display.setCurrent(app.roster);
			break;
		case Canvas.KEY_NUM0:
			if (getSelectedRow() > -1) {
				MessageDetailScreen detail = new MessageDetailScreen(getTitle(), this.app);
				detail.showText(getItemText(getSelectedRow()), false);
			}
			break;
		}

	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			if (getSelectedRow() > -1) {
				Alert alert = new Alert(getTitle(), getItemText(getSelectedRow()), null, null);
				app.display.setCurrent(alert);
			}
		}else 
		if (c == contactsCommand) {
			app.display.setCurrent(app.roomOccupants);
		} else
		if (c == exitCommand) {
			
				// leave the room
				PresenceStanza ps = new PresenceStanza();
				// Leaves the room by sending unavailable presence to the room's bare JID. Send
				// errors are ignored so the rows and flags are still reset and the screen still
				// closes.
				ps.setAttribute("to",TextUtil.escapeXml(app.conferenceJid.getBareJid()));
				ps.setAttribute("type","unavailable");
				try{
					app.connection.sendElement(ps);
				}catch(Exception e)
				{}
				
			clearItems();
			app.conferenceMode = false;
			app.groupchatJoined = false;
			app.display.setCurrent(app.roster);
		}
		else if (c == saveCommand) {
			RecordStorage.saveMessage(getTitle() + " "
					+ getItemText(getSelectedRow()));
			app.display.setCurrent(new Alert("Save", "Message was Saved", null, null));
 		}


	}

	public void addMessage(String message) {
		beginBatch();
		// drop the oldest line once the list grows past 50
		if (getSize() > 50) {

			removeItem(0);
		}
		// The check runs before the add, so at 51 rows one is removed and one is added, and the
		// list stays at 51. beginBatch and endBatch group both changes.
		appendItem(new String(message), -1, false);
		endBatch();

	}

}
