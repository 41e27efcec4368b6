/*
 * Shows one roster contact's message history on a ListCanvas, which reads rows through
 * getItemCount and fillItem from the messages vector. setMessages binds a RosterItem: it takes its
 * messages and saved index, and showMessages also remembers the prior screen. Moving the selection
 * writes the index back into the contact and clears unread markers once nothing new remains. #
 * returns to the prior screen and drops the contact. Selection changes and commands therefore need
 * setMessages to run again first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MessageScreen extends ListCanvas implements CommandListener
{
  private Command copyCommand = null;
  private Command saveCommand = null;
  private Command clearCommand = null;
  private RosterItem currentItem = null;
  public Displayable previousScreen;
  Colibry client;

  private Vector messages = new Vector();

  protected int getItemCount()
  {
    return messages.size();
  }

  /**
   * Fills the caller's record with copies of the stored fields rather than handing out the stored
   * record itself.
   */
  protected void fillItem(int _index, HistoryRecord _item)
  {
   HistoryRecord item = (HistoryRecord) messages.elementAt(_index);
   item.copyTo(_item);
   item = null;
  }

  public HistoryRecord getItem(int _index)
  {
    return (HistoryRecord) messages.elementAt(_index);
  }

  public MessageScreen(String _caption, Colibry client)
  {
    super(_caption);
    this.client = client;
    setSubtitlesVisible(true);
    // The roster's MESSAGE icon marks unread messages; refresh and onSelectionChanged toggle its
    // visibility.
    setMiddleIcon(client.roster.getIcons().getImage(client.roster.MESSAGE));

    copyCommand = new Command("Copy", Command.OK, 1);
    saveCommand = new Command("Save", Command.OK, 2);
    clearCommand = new Command("Clear", Command.OK, 99);

    addCommand(copyCommand);
    addCommand(saveCommand);
    addCommand(clearCommand);
    setCommandListener(this);
  }

  public void refresh()
  {
    // The icon is updated only while the screen is shown and a contact is bound.
    if(currentItem != null && isShown())
      setMiddleIconVisible(currentItem.hasNewItems());
    repaintIfVisible();
  }

  protected void onSelectionChanged()
  {
    // Requires a bound contact, so it depends on setMessages having run.
    currentItem.setCurrentIndex(getSelectedRow());
    client.roster.refreshContact(currentItem);
    setMiddleIconVisible(currentItem.hasNewItems());
    if(!currentItem.hasNewItems())
    {
      // Once this contact has nothing new, its bare JID leaves the open-chat list. When that list
      // becomes empty, roster flashing stops, and the LED is switched off if ledMode is positive.
      if (client.openChatJids.indexOf(currentItem.getBareJid()) != -1)
        client.openChatJids.removeElement(currentItem.getBareJid());
      // Stop the unread indicators once no chat has pending messages
      if (client.openChatJids.size() < 1)
      {
        client.roster.setFlashing(false);
        if(client.ledMode > 0)
          Notifier.setLed(false);
      }
      repaintIfVisible();
    }
  }

  public int getSelectedRow()
  {
    if(getItemCount() > 0)
    {
      return getSelectedIndex();
    }
    else
    {
      return -1;
    }
  }

  public void showMessages(RosterItem _item)
  {
    setMessages(_item);
    // Saved before switching, so # can return to whichever screen opened this one.
    previousScreen = client.display.getCurrent();
    client.display.setCurrent(this);
  }

  public void setMessages(RosterItem _item)
  {
    currentItem = _item;
    setHeaderTitle(_item.getDisplayName());
    messages = currentItem.getMessages();
    // setFlags(-1) is used, as in RosterList, to obtain the contact's current state, which picks
    // the header icon.
    setLeftIcon(client.roster.getIcons().getImage(currentItem.setFlags(-1)));
    setSelectedIndex(currentItem.getCurrentIndex());
    refresh();
  }

  public RosterItem getContact()
  {
    return currentItem;
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if(command == saveCommand && getSelectedRow() > -1)
    {
      HistoryRecord msg = getItem(getSelectedIndex());

      // Saved as the sender, a space, the timestamp, a newline, then the text, for example "S
      // T\nhello".
      RecordStoreStorage.saveMessage(new String(msg.sender+" "+msg.timestamp+"\n"+msg.text));
      client.display.setCurrent(new Alert("Save", "Message was Saved", null ,null));
    }
    else if(command == clearCommand)
    {
      currentItem.clearMessages();
      // The selection goes back to the top after the history is emptied.
      setSelectedIndex(0);
    }
    else if(command == copyCommand && getSelectedRow() > -1)
    {
        client.clipboard = getItem(getSelectedIndex()).text;
    }
  }

  protected void onKeyPressed(int keyCode)
  {
    switch(getGameAction(keyCode))
    {
      case Canvas.FIRE:
      {
        // Opens the chat view on the bound contact at the selected message.
        if(getItemCount() > 0)
            client.chatCanvas.showContact(currentItem, getSelectedIndex(), true);
        break;
      }
    }
    switch(keyCode)
    {
      case Canvas.KEY_POUND:
      {
        client.display.setCurrent(previousScreen);
        // After these are nulled, refresh skips the icon update, but other handlers need
        // setMessages to run again.
        messages = null;
        currentItem = null;
        break;
      }
      case Canvas.KEY_STAR:
      {
        client.chatStarter.editReply(currentItem, "", "chat");
        break;
      }
    }

  }
}
