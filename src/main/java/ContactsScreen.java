/*
 * Shows the joined conference room's messages as list rows and handles the keys and commands used
 * there. appendMessage adds each message, keeping at most 50 rows. FIRE or 0 opens the selected
 * message in a new ChatCanvas, # returns to the roster, and * starts a groupchat message to the
 * room. The Contacts command shows the occupant list, and Exit leaves the room. Every path that
 * uses client.conferenceJid needs a room set by RosterScreen.openChat beforehand.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ContactsScreen extends ItemList implements CommandListener
{   
  private int xxl;
  private int xxx;
  private Colibry client = null;
  private Command contactsCommand;
  private Command exitCommand;
      
  public ContactsScreen(String caption, Colibry client)
  {     
    super(caption);
    
    this.client = client;
       
    // In MIDP, lower priority values are placed more prominently, so Contacts ranks ahead of Exit.
    contactsCommand = new Command("Contacts", Command.OK, 97);
    exitCommand = new Command("Exit", Command.OK, 99);

    addCommand(contactsCommand);
    addCommand(exitCommand);
    setCommandListener(this);
  }
          
  protected void onFireAction()
  {
  } 
  
  protected void onKeyPressed(int keyCode)
  {
    // Both switches run for every key, so a key whose game action is FIRE and whose code also
    // matches a case below triggers both branches.
    int action = getGameAction(keyCode);
             
    switch(action)
    {      
      case Canvas.FIRE:
      {
        if(getSelectedRow() > -1)
        {
          ChatCanvas chat = new ChatCanvas(getTitle(), client);
          chat.showText(getItemText(getSelectedRow()), false);
        }
        break;
      }
    } 
    
    switch(keyCode)
    { 
      case Canvas.KEY_POUND:
      {
        // Unlike Exit, this only switches screens: no presence is sent and groupchatJoined stays
        // unchanged.
        client.conferenceMode = false;
        client.roster.setIndicator(false);
        client.display.setCurrent(client.roster);
        break;
      }  
      case Canvas.KEY_STAR:
      {
        // Composes a new groupchat message addressed to the room's bare JID.
        client.chatStarter.editNew(client.conferenceJid.getUsername(), "", client.conferenceJid.getBareJid(), "groupchat");
        break;
      }  
      case Canvas.KEY_NUM0:
      {
        if(getSelectedRow() > -1)
        {
          ChatCanvas chat = new ChatCanvas(getTitle(), client);
          chat.showText(getItemText(getSelectedRow()), false);
        }  
        break;
      }
    }   
  }
 
  public void commandAction(Command command, Displayable displayable)
  {
    if(command == List.SELECT_COMMAND)
    {
      if(getSelectedRow() > -1)
      {
        Alert al = new Alert(getTitle(), getItemText(getSelectedRow()), null, null);
        client.display.setCurrent(al);
      }      
    }
    else if(command == contactsCommand)
    {
      // roomOccupants is the RosterList created by RosterScreen.openChat for this room.
      client.display.setCurrent(client.roomOccupants);
    }
    else if(command == exitCommand)
    {
      Presence p = new Presence();
      // The room JID is escaped before it becomes an attribute value.
      p.setAttribute("to", TextUtil.escapeXml(client.conferenceJid.getBareJid()));
      p.setAttribute("type","unavailable");
      // A send failure is swallowed, so the local cleanup below still runs.
      try
      {
        client.connection.sendElement(p);
      }
      catch(Exception e)
      {
      }
      clearItems();
      client.roster.setIndicator(false);
      client.display.setCurrent(client.roster);
      client.groupchatJoined = false;
    }
  }   
  
  public void appendMessage(String _message)
  {    
    // The removal and the append sit inside one batch on the list.
    beginBatch();
    
    // Keep the list from growing without bound
    if(getSize() >= 50)
    {
      // At 50 rows, row 0, the oldest, is dropped before the append, so the size stays at 50.
      removeItem(0);
    }
    
    // An icon index of -1 is passed for message rows.
    appendItem(new String(_message), -1, false);
    endBatch();
  }
}
