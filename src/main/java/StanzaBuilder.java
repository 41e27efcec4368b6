/*
 * Builds outgoing XMPP stanzas as XmlNode trees and reads fields out of incoming ones. The create
 * methods start from an empty IqStanza or PresenceStanza, set id, type and to attributes (passing
 * JIDs through JidUtil.escape), and nest children with setAttribute, appendText and addChild. The
 * reading methods share one pattern: a do-while scans the stanza's children for the first child
 * with a given tag, returns null or empty on a miss, then walks that child's children. showVCard
 * also builds an InfoScreen and makes it current, while parseRoster and parseRosterTo turn query
 * items into RosterItem objects, the latter feeding a RosterSink. The class has no fields, so one
 * instance can serve every caller.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StanzaBuilder 
{
   /**
    * Builds a jabber:iq:version reply carrying the caller's id, with a query holding name, version
    * and os children; os joins the microedition.platform and microedition.locale properties with a
    * space.
    */
   public IqStanza createVersionRequest(String to,String id)
   { IqStanza iq = new IqStanza(null,null);
     XmlNode query = new XmlNode("query",iq,null);
     // A reply must carry the id of the request it answers, so the caller passes that id in.
     iq.setAttribute("id",id);
     iq.setAttribute("type","result");
     iq.setAttribute("to",JidUtil.escape(to));
     query.setAttribute("xmlns","jabber:iq:version");
     iq.addChild(query);
     XmlNode name = new XmlNode("name",null,null);
     name.appendText(JidUtil.escape("Colibry IM (C) Example Corp. 1995-2005"));
     query.addChild(name);
     XmlNode ver = new XmlNode("version",null,null);
     ver.appendText(JidUtil.escape("6.0"));
     query.addChild(ver);
     XmlNode os = new XmlNode("os",null,null);
     // A missing property shows up as the text null, since string concatenation converts null that
     // way.
     os.appendText(JidUtil.escape(System.getProperty("microedition.platform")+" "+System.getProperty("microedition.locale")));
     query.addChild(os);
     return iq;
   }
   /**
    * show 0 sends no show element; 1, 2 and 3 send away, xa and dnd. 4 sends an empty show and
    * sets type invisible, and any other value also sends an empty show, because the node is added
    * for every non-zero value. Priority is always added as decimal text, so 5 gives a priority
    * element holding 5.
    */
   public PresenceStanza createPresence(int show, int priority) 
   { PresenceStanza presence = new PresenceStanza();
     XmlNode sh = new XmlNode("show", null, null);
     if (show == 0)
      {; }
     else if(show == 1 )
      sh.appendText("away");
     else if(show == 2)
      sh.appendText("xa");
     else if(show == 3 )
      sh.appendText("dnd");
     else if (show == 4) 
     { sh.appendText("");
       presence.setAttribute("type", "invisible");
     }
     if(show!= 0)
      presence.addChild(sh);
     XmlNode pr = new XmlNode("priority", null, null);
     pr.appendText(Integer.toString(priority));
     presence.addChild(pr);
     return presence;
   }
   /**
    * Asks for jid's current presence; XmppConnection.onEndTag sends one for each contact once the
    * roster query ends.
    */
   public PresenceStanza createProbe(String jid) 
   { PresenceStanza presence = new PresenceStanza();
     presence.setAttribute("type", "probe");
     presence.setAttribute("to", JidUtil.escape(jid));
     return presence;
   }
   /**
    * Joins the type, code and text of the first error child with no separator: type cancel, code
    * 404 and text Not found give cancel404Not found. Returns "" when iq has no children or no
    * error child.
    */
   public String getErrorText(XmlNode iq) 
   { String result = "";
     int i 	= 0;
     Vector 	children = iq.getChildren(); 
     if(children	== null) return "";
     int 	l = children.size(); 
     XmlNode n;
     // The do-while reads a child before testing, so it stops on the first error child or after
     // the last child; the tag is tested again below because the loop can end on a non-error
     // child.
     do {	n = (XmlNode)(children.elementAt(i++));
        } while(!n.getTagName().equals("error") && i < l);
     if(!n.getTagName().equals("error")) return "";
     String error_text	= n.getText();
     String error_type	= n.getAttribute("type");
     String error_code	= n.getAttribute("code");
     if(error_type		!= null) result = error_type; 
     if(error_code		!= null) result += error_code;
     if(error_text		!= null) result += error_text;
     return result; 
   }
   /**
    * Returns the first error child's type and code attributes, or null when iq has no error child.
    * An attribute the error lacks reads as "".
    */
   public Hashtable getErrorDetails(XmlNode iq) 
   { Hashtable h	= new Hashtable();
     int i 	        = 0;
     Vector 	children = iq.getChildren(); 
     if(children	== null) return null;
     int 	l = children.size(); 
     XmlNode n;
     // Same first-match scan as getErrorText.
     do{	n = (XmlNode)(children.elementAt(i++));
        } while(!n.getTagName().equals("error") && i < l);
     if(!n.getTagName().equals("error")) return null;
     // Hashtable.put throws NullPointerException on a null value, so a missing attribute goes in
     // as "".
     String error_type	= n.getAttribute("type");
     String error_code	= n.getAttribute("code");
     h.put("type",error_type != null ? error_type : "");
     h.put("code",error_code != null ? error_code : "");
     return h; 
   }
   /**
    * Shows the first vcard child of iq on a new InfoScreen whose back target is the screen current
    * at call time, and returns a table with JID and, when a nickname child exists, Nick. It
    * returns null without showing anything when iq has no children, no vcard child or an empty
    * vcard. Any exception inside, such as a missing from attribute reaching new String, is caught
    * and also gives null.
    */
   public Hashtable showVCard(IqStanza iq,Colibry ms)throws Exception
   {  try {
           int i 			= 0;
           Hashtable h			= new Hashtable();
           StringBuffer b 		= new StringBuffer("");
           BaseScreen f			= new InfoScreen(this,"Info",ms.display,ms.display.getCurrent());
	   Vector 	children =  iq.getChildren(); 
           if(children == null) return null;
           String from 			= iq.getAttribute("from");
           int    l 			= children.size(); 
           XmlNode n 	=	null;
           do {	n = (XmlNode)(children.elementAt(i++));}while(!n.getTagName().equals("vcard")&&(i < l));
           if(!n.getTagName().equals("vcard")) return null;
           Vector ch 			= n.getChildren();
	   if(ch == null) return null;
	   int size 			= 10,j =0;
	   int sch = (ch.size());
	   h.put("JID",new String(from));
           f.addLabel("JID",255,1);
           f.addValue(from,0,0);
           while (j < sch)
           { XmlNode child = (XmlNode)(ch.elementAt(j++));
            if (child.getTagName().equals("fn"))
            { f.addLabel("Name:",255,1);
              f.addValue(child.getText(),0,0);
            }
            else
            if (child.getTagName().equals("nickname"))
            {if (child.getText().length() > 0)
             { f.addLabel("Nick:",255,1);
               f.addValue(child.getText(),0,0);
               // An empty nickname gets no label but is still stored as "" in the branch below.
               h.put("Nick",new String(child.getText()));
             }
             else
             h.put("Nick",new String(""));
            }
            else 
            if (child.getTagName().equals("bday"))
            { f.addLabel("BirthDay:",255,1);
              f.addValue(child.getText(),0,0);
            }
            else
            if (child.getTagName().equals("adr"))
            { Vector address    = child.getChildren();
              String istr = "";
              for (int x=0;address != null && x < address.size();x++)
              { XmlNode addrNode = (XmlNode)(address.elementAt(x));
                if (addrNode.getTagName().equals("locality"))
                { f.addLabel("City:",255,1);
                  f.addValue(addrNode.getText(),0,0);
                }
                else
                if (addrNode.getTagName().equals("country"))
                { f.addLabel("Country:",255,1);
                  f.addValue(addrNode.getText(),0,0);
                }
                addrNode = null; System.gc();
              }
             }
             else
             if (child.getTagName().equals("desc"))
             { f.addLabel("Description:",255,1);
               f.addValue(child.getText(),0,0);
             }
             child = null; System.gc();
            }
            // The screen is shown only after every child has been added.
            ms.display.setCurrent(f);
            return h;
          }
          catch(Exception e) {return null;}
   }
   /**
    * Returns one RosterItem per child of the first query child. It returns null when there are no
    * children, no query child or an empty query. For an item, the table holds the jid attribute
    * and maps each child tag to its text, so a group child gives group mapped to its text. A
    * non-item child still yields a RosterItem, built from an empty table.
    */
   public Vector parseRoster(IqStanza iq) throws Exception
   { Vector roster		= new Vector();
	 { int i 			= 0;
           Vector 	children =  iq.getChildren(); 
           if(children == null) return null;
           int    l 			= children.size(); 
           XmlNode n 	=	null;
           do {	n = (XmlNode)(children.elementAt(i++));}while(!n.getTagName().equals("query")&&(i < l));
           if(!n.getTagName().equals("query")) return null;
           Vector ch 			= n.getChildren();
	   if(ch == null) return null;
	   int sch = (ch.size());
	   int j = 0;
	   while (j < sch)
           { n = (XmlNode)(ch.elementAt(j++));
             Hashtable hash = new Hashtable();
             if (n.getTagName().equals("item"))
              { hash.put("jid",n.getAttribute("jid")); 
                Vector params  = n.getChildren();
                int    plen    = params != null ? params.size() : 0;
                int    pj =0;
                while(pj < plen)
	        { XmlNode node = (XmlNode)(params.elementAt(pj++));
                  // A later child with the same tag replaces the earlier one in the table.
                  hash.put(node.getTagName(),node.getText());
                }
               }
               roster.addElement(new RosterItem(hash));
             hash = null;
             System.gc();
           }
          }
         return roster;
    }
    /**
     * Clears the sink first, so every early return leaves it empty. It then adds one RosterItem
     * per query child, holding jid and, when present, name; unlike parseRoster, children of items
     * are not read.
     */
    public void parseRosterTo(IqStanza iq,RosterSink r) throws Exception
    { r.clear();
      { int i 			= 0;
        Vector 	children =  iq.getChildren(); 
        if(children == null) return;
        int    l 			= children.size(); 
        XmlNode n 	=	null;
        do {	n = (XmlNode)(children.elementAt(i++));}while(!n.getTagName().equals("query")&&(i < l));
        if(!n.getTagName().equals("query")) return;
        Vector ch 			= n.getChildren();
	if(ch == null) return;
	int sch = (ch.size());
	int j = 0;
	while (j < sch)
        { n = (XmlNode)(ch.elementAt(j++));
          Hashtable hash = new Hashtable();
          // name is put only when present, since Hashtable rejects null values.
          if (n.getTagName().equals("item"))
          { hash.put("jid",n.getAttribute("jid"));
            if(n.getAttribute("name") != null) hash.put("name",n.getAttribute("name"));
          }
          r.add(new RosterItem(hash)); 
          hash = null;
          System.gc();
         }
      }
    }
   /**
    * Cuts at the first slash and lowercases: User@Host/Phone gives user@host. Null stays null.
    */
   public static String getBareJid(String jid)
   { if(jid == null) return null;
     String bare		= jid;
     int 	idx		= jid.indexOf('/');
     if(idx == -1) return jid.toLowerCase();
     else	bare	= jid.substring(0,idx);
     return bare.toLowerCase();
   }
   public PresenceStanza createUnavailable() 
   { PresenceStanza presence = new PresenceStanza();
     presence.setAttribute("type", "unavailable");
     return presence;
   }
   /**
    * Each params entry becomes a query child named by its key, with its value as text. Keys and
    * values must be Strings or the casts throw. Children follow the Hashtable's enumeration order,
    * not insertion order.
    */
   public IqStanza createRegister(Hashtable params,String service,String id) 
   { IqStanza iq = new IqStanza(null,null);
     XmlNode q = new XmlNode("query",iq,null);
     q.setAttribute("xmlns", "jabber:iq:register");
     iq.setAttribute("id",id);
     iq.setAttribute("type", "set");
     iq.setAttribute("to", JidUtil.escape(service));
     Enumeration  e	= params.keys();
     while(e.hasMoreElements())
     { String key	= (String)(e.nextElement());
       XmlNode param = new XmlNode(key,iq,null);
       param.appendText((String)params.get(key));
       q.addChild(param);
     } 
     iq.addChild(q);
     return iq;
   }
   
   /**
    * Plain get with an empty query whose namespace is q_val.
    */
   public IqStanza createGetQuery(String to,String q_val, String id) 
   { IqStanza iq = new IqStanza(null,null);
     XmlNode q = new XmlNode("query",iq,null);
     iq.setAttribute("id",id);
     iq.setAttribute("type","get");
     iq.setAttribute("to",JidUtil.escape(to));
     q.setAttribute("xmlns",q_val);
     iq.addChild(q);
     return iq;
    }
   /**
    * The id is fixed, so every vCard request sent from here carries the same id.
    */
   public IqStanza createVCardRequest(String to)
   { IqStanza iq = new IqStanza(null,null);
     XmlNode q = new XmlNode("vCard",iq,null);
     iq.setAttribute("id","vcard-caching");
     iq.setAttribute("type","get");
     iq.setAttribute("to",JidUtil.escape(to));
     q.setAttribute("xmlns","vcard-temp");
     iq.addChild(q);
     return iq;
   }
   /**
    * Maps each child's tag to its text; with duplicate tags the last one wins.
    */
   public Hashtable  toHashtable(XmlNode n)
   { Hashtable f				= new Hashtable();
     Vector children		= n.getChildren(); 
     int 	size	= children.size(); 
      for(int x=0;x < size;x++)
     { XmlNode node = (XmlNode)(children.elementAt(x));
       f.put(node.getTagName(),node.getText());
     }
     return f;
   }
   /**
    * Roster request, remove and add use the fixed ids 1006, 1005 and 1004, which tell their
    * replies apart.
    */
   public IqStanza createRosterRequest() 
   { IqStanza iq = new IqStanza(null, null);
     iq.setAttribute("id", "1006");
     iq.setAttribute("type", "get");
     XmlNode q = new XmlNode("query", iq, null);
     q.setAttribute("xmlns", "jabber:iq:roster");
     iq.addChild(q);
     return iq;
    }
    /**
     * With enable true, the active element names the colibry list and makes it the active privacy
     * list. With false it has no name, which under the XMPP privacy protocol declines any active
     * list.
     */
    public IqStanza createActivePrivacy(boolean enable, String nick)
    { IqStanza iq = new IqStanza(null,null);
      iq.setAttribute("id","antispam");
      iq.setAttribute("type","set");
      iq.setAttribute("from",JidUtil.escape(nick));
      XmlNode query = new XmlNode("query",iq,null);
      query.setAttribute("xmlns","jabber:iq:privacy");
      iq.addChild(query);
      XmlNode active = new XmlNode("active",query,null);
      if (enable)
       active.setAttribute("name","colibry");
      query.addChild(active);
      return iq;
    }
    /**
     * Defines the colibry list with one rule at order 5: deny messages from contacts whose
     * subscription is none. The empty message child limits the deny to message stanzas.
     */
    public IqStanza createPrivacyList(String nick)
    { IqStanza iq = new IqStanza(null,null);
      iq.setAttribute("id","newas");
      iq.setAttribute("type","set");
      XmlNode query = new XmlNode("query",iq,null);
      query.setAttribute("xmlns","jabber:iq:privacy");
      iq.addChild(query);
      XmlNode list = new XmlNode("list",query,null);
      list.setAttribute("name","colibry");
      XmlNode item = new XmlNode("item",list,null);
      item.setAttribute("type","subscription");
      item.setAttribute("value","none");
      item.setAttribute("action","deny");
      item.setAttribute("order","5");
      XmlNode msg = new XmlNode("message",item,null);
      list.addChild(item);
      item.addChild(msg);
      query.addChild(list);
      return iq;
    }

   public IqStanza createRosterRemove(String jid) 
   { IqStanza iq 	= new IqStanza(null,null);
     iq.setAttribute("id", "1005");
     iq.setAttribute("type", "set");
     XmlNode q 	= new XmlNode("query", iq, null);
     q.setAttribute("xmlns", "jabber:iq:roster");
     iq.addChild(q);
     XmlNode item 	= new XmlNode("item", q, null);
     item.setAttribute("jid", JidUtil.escape(jid));
     // subscription remove asks the server to delete jid from the roster.
     item.setAttribute("subscription", "remove");
     q.addChild(item);
     return iq;
   }
   
    public IqStanza createRosterAdd(Contact c) 
    { IqStanza iq 	= new IqStanza(null,null);
      iq.setAttribute("id", "1004");
      iq.setAttribute("type", "set");
      XmlNode q 	= new XmlNode("query", iq, null);
      q.setAttribute("xmlns", "jabber:iq:roster");
      iq.addChild(q);
      XmlNode item 	= new XmlNode("item", q, null);
      item.setAttribute("jid", JidUtil.escape(c.getJid()));
      item.setAttribute("name",JidUtil.escape(c.getName()));
      q.addChild(item);
      return iq;
    }
   
    /**
     * A null receiver gives a bare presence with neither to nor type; the three methods below
     * behave the same.
     */
    public PresenceStanza createSubscribe(String receiver) 
    { PresenceStanza ps = new PresenceStanza();
      if(receiver == null) return ps;
      ps.setAttribute("to", JidUtil.escape(receiver));
      // subscribe asks receiver for presence permission; subscribed grants it, and unsubscribe and
      // unsubscribed withdraw each side.
      ps.setAttribute("type", "subscribe");
      return ps;
    }
    public PresenceStanza createSubscribed(String receiver) 
    { PresenceStanza ps = new PresenceStanza();
      if(receiver == null) return ps;
      ps.setAttribute("to", JidUtil.escape(receiver));
      ps.setAttribute("type", "subscribed");
      return ps;
    }
    public PresenceStanza createUnsubscribe(String receiver) 
    { PresenceStanza ps = new PresenceStanza();
      if(receiver == null) return ps;
      ps.setAttribute("to", JidUtil.escape(receiver));
      ps.setAttribute("type", "unsubscribe");
      return ps;
    }
    public PresenceStanza createUnsubscribed(String receiver) 
    { PresenceStanza ps = new PresenceStanza();
      if(receiver == null) return ps;
      ps.setAttribute("to", JidUtil.escape(receiver));
      ps.setAttribute("type", "unsubscribed");
      return ps;
    }

}
