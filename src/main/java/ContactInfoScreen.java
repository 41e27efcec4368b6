/*
 * Lists contacts returned by a search and, on fire, shows the selected contact's details in an
 * Alert. addContacts filters incoming DiscoItems by authorization and status. For each item it
 * keeps, it appends a row with a state icon and stores the item in the contacts vector. Row i and
 * element i therefore describe the same contact, which is how getSelectedContact maps a selection
 * back to its item.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;

public class ContactInfoScreen extends ItemList
{   
  private Vector contacts;    
  private int xxl;
  private int xxx;
   
  /**
   * The info text lists fields in this order, and buildInfoText walks exactly six entries by a
   * fixed count.
   */
  private String[] fieldNames = {"email", "nick", "first", "last", "status","authreq"};
   
  private Colibry client;
  
  
  protected void onFireAction()
  {
    // Requires a selected row, because buildInfoText dereferences the selected contact directly.
    Alert al = new Alert("Show", buildInfoText(), null, null);
    client.display.setCurrent(al);  
  }
      
  public ContactInfoScreen(String caption, Colibry client)
  {     
    super(caption);
    
    contacts = new Vector();
    // Shares the roster's icons, so the state values passed to appendItem pick images from that
    // list.
    setImageList(client.roster.getIcons());
    this.client = client;
  }
  
  public synchronized void clear()
  {
    try
    {
      // Rows and stored items are emptied together to keep their indexes aligned; any exception is
      // swallowed.
      clearItems();
      contacts.removeAllElements();
    }
    catch(Exception e)
    {
    }
  }
  
  public DiscoItem getSelectedContact()
  {
    int selected = getSelectedRow();
    
    if(selected != -1)
    {
      return (DiscoItem)contacts.elementAt(selected);
    }
    else
    {
      return null;
    }
  }
  
  public String buildInfoText()
  {
    StringBuffer tmp = new StringBuffer("");
    tmp.append(getSelectedContact().getUsername());
    tmp.append('\n');
    
    for(int i = 0; i < 6; i++)
    {
      tmp.append(fieldNames[i]);
      tmp.append(": ");
      tmp.append(getSelectedContact().getField(fieldNames[i]));
      tmp.append('\n');
    }
    
    return tmp.toString();
  }      
  
  public synchronized void addContacts(Vector _contact)
  {
    if((_contact != null) && (_contact.size() >= 1))
    {
      if(contacts == null)
      {
        contacts = new Vector();
      }
      
      int count = _contact.size();
      
      for(int i = 0; i < count; i++)
      {
        // authreq is checked first, so a contact with authreq "yes" shows as unavailable whatever
        // its status. For example, authreq "no" with status "online" shows as online, and status
        // "away" is skipped.
        DiscoItem item = (DiscoItem)_contact.elementAt(i);
        // Contacts matching none of these states are not listed
        if((item.getField("authreq")).equals("yes"))
          appendItem(item.getUsername(), RosterList2.UNAVAILABLE, false);
        else if((item.getField("status")).equals("online"))
          appendItem(item.getUsername(), RosterList2.ONLINE, false);
        else if((item.getField("status")).equals("offline"))
          appendItem(item.getUsername(), RosterList2.OFFLINE, false);
        else
          continue;
        // Stored only after a row is appended, so skipped items appear in neither list and the
        // indexes stay paired.
        contacts.addElement(item);
                
        item = null;
      }
      
      _contact = null;
    }  
  }  
}
