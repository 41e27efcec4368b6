/*
 * Tracks occupants of the joined conference room from presence stanzas and lists those present.
 * handlePresence maps each stanza to a state code, then finds or creates the RosterItem whose full
 * JID matches. It then hands the old and new states to updateContact, which adds, replaces or
 * removes rows. Row r of the list shows contacts element visibleIndexes[r], so both vectors must
 * change together. States below STATE_THRESHOLD count as present.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class RosterList extends ItemList implements PresenceHandler, CommandListener
{
  private Colibry client = null;
  public Vector contacts;
  public Vector visibleIndexes;
    
  private boolean sorted;
  private int onlineCount;
  private int participantCount;
    
  public boolean refreshPending;
    
  /**
   * Present states are kept numerically below STATE_THRESHOLD and absent ones above it, since
   * updateContact decides by comparing against it.
   */
  public static int STATE_AVAILABLE = 0;
  public static int STATE_CHAT      = 1;
  public static int STATE_AWAY      = 2;
  public static int STATE_XA        = 3;
  public static int STATE_DND       = 4;
  public static int STATE_THRESHOLD = 5;
  public static int STATE_OFFLINE   = 6;
  public static int STATE_PENDING   = 7;   
    
  public RosterList(String caption, Colibry client)
  {
    super(caption);
                                                                                              
    this.client = client;
                
    contacts        = new Vector();
    visibleIndexes  = new Vector();
    sorted          = true;  
    onlineCount     = 0;
    participantCount = 0;  
    refreshPending  = false;

    setImageList(client.roster.getIcons());
  }
  
  public void commandAction(Command command, Displayable displayable)  
  {

  }
       
  protected void onKeyPressed(int keyCode)
  {       
    switch(keyCode)
    { 
      case Canvas.KEY_POUND:
      {
        client.display.setCurrent(client.groupChatScreen);
        break;
      }   
    }
    
  }
  
  protected void onFireAction()
  {   
    // Starts a room message prefilled with the selected occupant's resource and a space, for
    // example "nick ". It requires a selected row.
    client.chatStarter.editNew(client.conferenceJid.getUsername(), new StringBuffer(String.valueOf(getSelectedContact().getResource())).append(" ").toString() , client.conferenceJid.getBareJid(), "groupchat");
  }
       
  public RosterItem getSelectedContact()
  {
    int selected = getSelectedRow();
    if(selected != -1)
    {
      // Translates the visible row into an index in contacts.
      int index = ((Integer) visibleIndexes.elementAt(selected)).intValue();
      return (RosterItem) contacts.elementAt(index);
    }
    else
    {
      return null;
    }
  }
    
  public void updateContact(RosterItem _contact, int _index, int _oldState, int _newState)
  {
    boolean hasMessages = _contact.getMessageCount() > 0;
    // -1 when the contact has no row.
    int visibleIndex = visibleIndexes.indexOf(new Integer(_index));
        
    beginBatch();
    if(visibleIndex != -1)
    {
      // A move from present to absent, or the reverse, removes the row. For example, 2 (away) to 6
      // (offline) removes it and, since 6 is not below the threshold, nothing is reinserted.
      if( (_oldState < STATE_THRESHOLD && _newState > STATE_THRESHOLD) ||
      (_oldState > STATE_THRESHOLD && _newState < STATE_THRESHOLD))
      {
        visibleIndexes.removeElementAt(visibleIndex);
        removeItem(visibleIndex);
      }
      else if(_oldState > STATE_THRESHOLD && _newState > STATE_THRESHOLD && _oldState != _newState)
      {
        visibleIndexes.removeElementAt(visibleIndex);
        removeItem(visibleIndex);
      }
      // A visible contact that was present is uncounted here and counted again below if still
      // present; the count is clamped at zero.
      if(_oldState < STATE_THRESHOLD)
      {
        participantCount--;
      }
      if(participantCount < 0)
        participantCount = 0;
    }                
    // Only contacts with a username and a present state get a row.
    if(_contact.getUsername() != null && _newState < STATE_THRESHOLD )
    {
      participantCount++;
      if(hasMessages)
      {
        // A contact with stored messages is drawn with the STATE_THRESHOLD icon instead of its
        // presence state.
        _newState = STATE_THRESHOLD;
      }
      if(_oldState < STATE_THRESHOLD)
      {
        // Old and new states are both present, so the row was not removed above and is replaced in
        // place. For example, 0 to 2 keeps the row at the same position.
        replaceItem(visibleIndex, _contact.getResource(), _newState, false);
      }
      else
      {
        // A newly present occupant goes to the top, and its index is inserted at position 0 of
        // visibleIndexes to keep rows and indexes aligned.
        insertItem(0, _contact.getResource(), _newState, false);      
        visibleIndexes.insertElementAt(new Integer(_index), 0);
      }
    }
    endBatch();
  }
  
  public static String getResource(String _jid)
  {
    // For "room@host/nick" this returns "nick"; a JID without '/' yields null.
    int idx = _jid.indexOf('/');
    if(idx == -1)
        return null;
    return _jid.substring(idx + 1);
  }
    
  public synchronized void handlePresence(Presence _presence)
  {
    int state, childCount = 0;
    int count = 0;
    state = 0;
    String who = _presence.getAttribute("from");
    String type = _presence.getAttribute("type");
    // A missing type counts as available; any type other than available or unavailable is ignored.
    if(type == null || type.equals("available"))
    {
      state = this.STATE_AVAILABLE;
    }
    else if(type.equals("unavailable"))
    {
      state = this.STATE_OFFLINE;
    }
    else
      return;
    // The last show child overrides the type-based state; an exception leaves the state taken from
    // the type.
    String show = "";
    try
    {
      Vector children = _presence.getChildren();
      if(children != null)
      {
        childCount = children.size();
        for(int i = 0; i < childCount; i++)
        {
          XmlNode child = (XmlNode) children.elementAt(i);
          if(child.getTagName().equals("show"))
          {
            show = child.getText();
          }
        }
      }                         
      if (show.equals("away"))
        state = this.STATE_AWAY;
      else if (show.equals("xa"))
        state = this.STATE_XA;
      else if (show.equals("chat"))
        state = this.STATE_CHAT;
      else if(show.equals("dnd"))
        state = this.STATE_DND;
    }      
    catch(Exception e)
    {
    }
    count = contacts.size();
    int i = 0;
    for(; i < count; i++)
    {
      RosterItem contact = (RosterItem) contacts.elementAt(i);
      // Occupants are matched on the full JID, including the resource.
      if(!who.equals(contact.getJid()))
        continue;
      String subscription = contact.getSubscription();
      // An offline occupant whose subscription is neither "both" nor "to" is marked pending
      // instead.
      if(state == this.STATE_OFFLINE && !subscription.equals("both") && !subscription.equals("to"))
      {
        state = this.STATE_PENDING;
      }
      // Called with -1 to obtain the previous state before the new one is stored.
      int oldState = contact.setFlags(-1);
      contact.setFlags(state);    
      updateContact(contact, i, oldState, state);
      break;
    }        
    // The loop ran to the end without a match, so the sender is new and its index is the last
    // position in contacts.
    if(i == count)
    {
      RosterItem item = new RosterItem(who);
      contacts.addElement(item);
      String subscription = item.getSubscription();
      if(state == this.STATE_OFFLINE && !subscription.equals("both") && !subscription.equals("to"))
      {
        state = this.STATE_PENDING;
      }
      int oldState = item.setFlags(-1);
      item.setFlags(state);
      who = null;    
      updateContact(item, contacts.size() - 1, oldState, state);        
    }
  }  
}
