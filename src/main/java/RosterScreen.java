/*
 * Lists discovered conference rooms and joins the selected one. addRoom keeps the rooms vector and
 * the rows aligned, so a row index selects its DiscoItem. Joining goes through openChat, which
 * sets the client's conference fields and builds a fresh message screen and occupant list. It then
 * shows that screen and sends presence to the room. The 0 key shows the selected room's JID and
 * name, and Exit clears the list and returns to the roster.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class RosterScreen extends ItemList implements CommandListener
{
  private Vector rooms;        
  private int xxl;
  private int xxx;
  private Colibry client = null;
  private Command exitCommand;
      
  public RosterScreen(String caption, Colibry client)
  {  
    super(caption);
    
    this.client = client;
    
    rooms = new Vector();
    
    exitCommand = new Command("Exit", Command.OK, 99);
      
    addCommand(exitCommand);
    setCommandListener(this);
  }
  
  public DiscoItem getSelectedRoom()
  {
    int selected = getSelectedRow();
    if(selected != -1)
    {
      return (DiscoItem) rooms.elementAt(selected);
    }
    else
    {
      return null;
    }
  }
   
  public void openChat(String jid)
  {    
    Presence p = new Presence();
    // Falls back to the account username when no chat nick is set.
    if(client.chatNick == null || client.chatNick.equals(""))
    client.chatNick = client.username;
    // The room JID plus the nick, for example "room@host" and "me" give "room@host/me".
    client.conferenceJid = new RosterItem(jid +"/"+ client.chatNick);
    p.setAttribute("to", TextUtil.escapeXml(client.conferenceJid.getJid()));
    // Set before sending, so it stays true even if the send below fails.
    client.groupchatJoined = true;
    String roomName    = null;
    
    // The caption is the lowercased part before '@', for example "Lobby@host" gives "lobby"; with
    // no '@' it is empty.
    int pos = jid.indexOf('@');
    if(pos == -1)
      roomName = new String("");
    else
    {
      roomName = jid.substring(0, pos);
      roomName = roomName.toLowerCase();
    }
    // Any previous room's screens are released and collection is requested before the new ones are
    // built.
    client.roomOccupants = null;
    client.groupChatScreen = null;
    System.gc();
    client.groupChatScreen = new ContactsScreen(roomName, client);
    client.roomOccupants = new RosterList(roomName, client);
    client.display.setCurrent(client.groupChatScreen);
    try
    {
      // Presence goes out after the message screen is shown; send errors are swallowed.
      client.connection.sendElement(p);
    }
    catch(Exception e)
    {
    }
  }
          
  protected void onFireAction()
  {
    // Requires a selected room, since getSelectedRoom returns null otherwise.
    openChat(new String(getSelectedRoom().getField("jid")));
  }
  
  protected void onKeyPressed(int keyCode)
  {
    int action = getGameAction(keyCode);
             
    switch(keyCode)
    {   
      case Canvas.KEY_NUM0:
      {
        // Shows the room's JID on the first line and its listed name below it; this also needs a
        // selected row.
        Alert al = new Alert(getTitle(), (new StringBuffer(String.valueOf(getSelectedRoom().getField("jid")))).append("\n").append(getItemText(getSelectedRow())).toString(), null, null);
        client.display.setCurrent(al);  
        break;
      }
    }   
  }
      
  public void commandAction(Command command, Displayable displayable)
  {
    if(command == List.SELECT_COMMAND)
    {
    }
    else if(command == exitCommand)
    {
      // Unlike ContactsScreen's Exit, no presence is sent here.
      clear();
      client.display.setCurrent(client.roster);
      client.groupchatJoined = false;
    }
  }
  
  public synchronized void clear()
  {
    try
    {
      rooms.removeAllElements();
      clearItems();
    }
    catch(Exception e)
    {
    }
  }
   
  public void addRoom(DiscoItem _room)
  {
    rooms.addElement(_room);   
    // The room's name field becomes the row text, with icon index -1.
    appendItem(new String(_room.getField("name")), -1, false);  
  }  
  
}
