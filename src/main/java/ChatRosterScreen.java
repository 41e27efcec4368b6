import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Screen that lists the messages of the current group chat room.
 */
public class ChatRosterScreen extends BaseScreen implements CommandListener {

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
		app.composer.compose(app.conference.getRoom(), "", app.conference.getAddress(), "groupchat");
	}

	protected void handleKey(int keyCode) {
		int action = getGameAction(keyCode);
		switch (action) {
		case Canvas.FIRE:
			if (getSelectedRow() > -1) {
				MessageDetailScreen x = new MessageDetailScreen(getSelectedLabel(), this.app);
				x.showText(getRowText(getSelectedRow()), false);
			}
			break;
		}

		switch (keyCode) {
		// Back only hides the screen. groupChatActive stays true, so the room stays joined.
		case -12:
			// back
			app.groupChatShown = false;
			app.display.setCurrent(app.mainScreen);
			break;
		case '0':
			if (getSelectedRow() > -1) {
				MessageDetailScreen x = new MessageDetailScreen(getSelectedLabel(), this.app);
				x.showText(getRowText(getSelectedRow()), false);
			}
			break;
		}

	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			if (getSelectedRow() > -1) {
				Alert x = new Alert(getSelectedLabel(), getRowText(getSelectedRow()), null, null);
				app.display.setCurrent(x);
			}
		}else 
		if (c == contactsCommand) {
			app.display.setCurrent(app.contactsScreen);
		} else
		if (c == exitCommand) {
			
				// leave the room
				PresenceStanza ps = new PresenceStanza();
				// Leaves the room by sending unavailable presence to the room's full JID. Send
				// errors are ignored so the rows and flags are still reset and the screen still
				// closes.
				ps.setAttribute("to",JidUtil.toFullJid(app.conference.getAddress()));
				ps.setAttribute("type","unavailable");
				try{
					app.connection.send(ps);
				}catch(Exception x)
				{}
				
			clearRows();
			app.groupChatShown = false;
			app.groupChatActive = false;
			app.display.setCurrent(app.mainScreen);
		}
		else if (c == saveCommand) {
			RecordStorage.saveMessage(getSelectedLabel() + " "
					+ getRowText(getSelectedRow()));
			app.display.setCurrent(new Alert("Save", "Message was Saved", null, null));
 		}


	}

	public void addMessage(String message) {
		beginUpdate();
		// drop the oldest line once the list grows past 50
		if (getRowCount() > 50) {

			removeRow(0);
		}
		// The check runs before the add, so at 51 rows one is removed and one is added, and the
		// list stays at 51. beginUpdate and endUpdate group both changes.
		addRow(new String(message), -1, false);
		endUpdate();

	}

}
