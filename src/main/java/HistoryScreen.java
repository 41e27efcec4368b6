/*
 * Lists stored message history loaded from RecordStorage when the screen is built. The back target
 * is whatever screen is current at construction time. Delete edits only the in-memory list, Save
 * rewrites the store from that list, and Clear All empties both. Fire or 0 opens the selected text
 * in a MessageDetailScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class HistoryScreen extends ListCanvas implements CommandListener {
	private Displayable previousScreen;

	private Colibry app;
	

	private Command copyCommand=null;
    private Command deleteCommand=null;
	private Command saveCommand=null;
	private Command clearAllCommand=null;

	private Vector messages = new Vector();

	protected int getItemCount() {
		return messages.size();
	}

	protected void fillItem(int index, HistoryRecord message) {
		((HistoryRecord) messages.elementAt(index)).copyTo(message);
	}

	public HistoryRecord getMessage(int index) {
		return (HistoryRecord) messages.elementAt(index);
	}

	public HistoryScreen(String title, Colibry midlet) {
		super(title);
		 
		this.app=midlet;
		
		// loadMessages may return null, and an empty Vector is used then so getItemCount still
		// works.
		messages = RecordStorage.loadMessages();
		if (messages == null) {
			messages = new Vector();
		}
		// Taken when the constructor runs, not when the screen is first shown.
		previousScreen=midlet.display.getCurrent();
		copyCommand = new Command("Copy", Command.OK,1);
		saveCommand  = new Command("Save", Command.OK,3);
		clearAllCommand = new Command("Clear All", Command.OK,99);
		deleteCommand = new Command("Delete", Command.OK,2);
		addCommand(deleteCommand);
		addCommand(copyCommand);
		addCommand(saveCommand);
		addCommand(clearAllCommand);
		setCommandListener(this);
	}

	public int getSelectedRow() {
		if (getItemCount() > 0) {
			return getSelectedIndex();
		} else {
			return -1;
		}
	}

	public void commandAction(Command c, Displayable d) {

		if (c == saveCommand) {
			// The store is emptied first and then refilled with each record's text only, so sender
			// and timestamp are not written back.
			RecordStorage.deleteMessages();
			for (int i = 0; i < messages.size(); i++) {
				RecordStorage.saveMessage(getMessage(i).text);

			}
			this.app.display.setCurrent(new Alert("Save", "History was Saved", null, null));
		}

		else if (c == clearAllCommand) {
			// Memory is cleared before the try, so the list is empty even if deleteMessages
			// throws; in that case the alert is skipped and the error is dropped.
			messages.removeAllElements();
			setSelectedIndex(0);
			try {
				RecordStorage.deleteMessages();
				{
					this.app.display.setCurrent(new Alert("History", "All records deleted",
							null, null));
				}
				System.gc();

			} catch (Exception e) {
			}

		}else if (c == copyCommand && getSelectedRow() > -1) {
			this.app.clipboard = getMessage(getSelectedIndex()).text;
		}
		// Delete removes only the in-memory entry; the store changes only on Save or Clear All. An
		// invalid index, as on an empty list, is ignored; after the last row the selection moves up.
		if (c == deleteCommand) {
			try{
				messages.removeElementAt(getSelectedIndex());
				clampSelection();}
				catch (Exception e){}
					
		}
	}

	/**
	 * Used by the detail screen; the index comes from getSelectedRow, which is already checked to
	 * be above -1.
	 */
	public String getMessageText(int index) {
		return ((HistoryRecord) messages.elementAt(index)).text;

	}

	protected void onKeyPressed(int keyCode) {

		switch (getGameAction(keyCode)) {
		case Canvas.FIRE:
			// getSelectedRow is -1 on an empty list, so no detail screen opens.
			if (getSelectedRow() > -1) {
				new MessageDetailScreen("History", this.app).showText(getMessageText(getSelectedRow()),
						false);
			}
			break;

		}

		switch (keyCode) {

		case -12:
			// back
			this.app.display.setCurrent(previousScreen);
			// messages is loaded only in the constructor, so after back this instance holds no
			// list.
			messages = null;
			break;

		case Canvas.KEY_NUM0:
			if (getSelectedRow() > -1) {
				new MessageDetailScreen("History", this.app).showText(getMessageText(getSelectedRow()),
						false);
			}
			break;
		}

	}

}
