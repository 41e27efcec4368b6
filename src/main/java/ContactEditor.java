/*
 * Form that creates or edits a contact for one of five service types. Type 0 asks for user and
 * server, while types 1 to 4 ask only for a user, and the domain is taken from the existing
 * contact or from a service prefix added to the current domain. getContact builds a RosterItem
 * from the escaped user name, the domain and the nickname.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ContactEditor extends Form
{
    private TextField userField;
    private TextField serverField;
    private TextField nickField;
    
    /**
     * 0 is Jabber, 1 ICQ, 2 Yahoo!, 3 MSN and 4 AIM, going by the titles set below.
     */
    private int type;
    private String domain;
    
    // CONTRUCTOR FOR ADD 
    public ContactEditor(int _type, String currentDomain) 
    {
        super("Contact");
        type = _type;
        int pos = currentDomain.indexOf('.');
        currentDomain.substring(pos+1);

        if (type == 0)
        {
            this.setTitle("Jabber contact");
            userField = new TextField("User *", "", 256, TextField.ANY);
            serverField = new TextField("Server", "", 256, TextField.ANY);
            append(userField);
            append(serverField);
        }
        else if (type == 1)
        {
            this.setTitle("ICQ contact");
            // ICQ numbers are limited to 16 digits by a numeric field.
            userField = new TextField("ICQ# *", "", 16, TextField.NUMERIC);
            // The gateway domain is the service prefix plus currentDomain, so "icq." is put in
            // front of it.
            domain = "icq." + currentDomain;
            append(userField);
        }
        else if (type == 2)
        {
            this.setTitle("Yahoo! Messenger contact");
            userField = new TextField("User *", "", 256, TextField.ANY);
            domain = "yahoo." + currentDomain;
            append(userField);
        }
        else if (type == 3)
        {
            this.setTitle("MSN contact");
            userField = new TextField("User *", "", 256, TextField.ANY);
            domain = "msn." + currentDomain;
            append(userField);
        }
        else if (type == 4)
        {
            this.setTitle("AIM contact");
            userField = new TextField("Screen *", "", 256, TextField.ANY);
            domain = "aim." + currentDomain;
            append(userField);
        }
        
        nickField  = new TextField("Nick", "", 64, TextField.ANY);
        append(nickField);
    }
    
    // CONSTRUCTOR FOR EDIT
    public ContactEditor(RosterItem rItem) 
    {
        super("Contact");
        // The type comes from the existing contact, and for types 1 to 4 its server is kept as the
        // domain.
        type = rItem.getServiceType();
        
        if (type == 0)
        {
            this.setTitle("Jabber contact");
            userField = new TextField("User *", rItem.getUsername(), 256, TextField.ANY);
            serverField = new TextField("Server", rItem.getServer(), 256, TextField.ANY);
            append(userField);
            append(serverField);
        }
        else if (type == 1)
        {
            this.setTitle("ICQ contact");
            userField = new TextField("ICQ# *", rItem.getUsername(), 16, TextField.NUMERIC);
            domain = rItem.getServer();
            append(userField);
        }
        else if (type == 2)
        {
            this.setTitle("Yahoo! contact");
            userField = new TextField("User *", rItem.getUsername(), 256, TextField.ANY);
            domain = rItem.getServer();
            append(userField);
        }
        else if (type == 3)
        {
            this.setTitle("MSN contact");
            userField = new TextField("User *", rItem.getUsername(), 256, TextField.ANY);
            domain = rItem.getServer();
            append(userField);
        }
        else if (type == 4)
        {
            this.setTitle("AIM contact");
            userField = new TextField("User *", rItem.getUsername(), 256, TextField.ANY);
            domain = rItem.getServer();
            append(userField);
        }
        
        nickField  = new TextField("Nick", rItem.getDisplayName(), 64, TextField.ANY);
        append(nickField);        
    }
    
    public RosterItem getContact()
    {
        if (type == 0)
        {
            // Only Jabber contacts take the domain from the editable server field.
            domain = serverField.getString();
            
            // An empty or very short server, such as "ab" with fewer than 4 characters, is
            // replaced by "jabber.org".
            if (domain == null || domain.length() < 4)
                domain = "jabber.org";
        }
        
        // The user part is escaped for XML before the domain is added; the domain itself is not
        // escaped. The nick stays as typed: the stanza escapes it when it is written.
        String jid = TextUtil.escapeXml(userField.getString()) + '@' + domain;
        String nick = nickField.getString();
        
        return new RosterItem(jid, nick);
    }
}
