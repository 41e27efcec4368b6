/*
 * Keeps one XMPP client connection over a socket. open builds the socket URL and starts a
 * low-priority thread whose run method connects. It then loops until closed: it writes the oldest
 * queued string, queues a single space after two minutes without a write, and polls the
 * StreamReader. Parse events come back through onStartTag, onText and onEndTag. These build stanza
 * trees on a stack held in currentElement and hand finished top-level elements to the XmlBuilder,
 * while roster items skip the tree and go straight to the app. disconnect tears down the streams
 * and resets every contact icon to pending or offline.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class XmppConnection implements ResponseListener, Runnable
{   private OutputStream output;
    private InputStream input;
    private XmlBuilder builder;
    private XmlNode currentElement;
    public boolean closed = false;
    public String streamId;
    private StreamReader reader;
    /**
     * 4 while a jabber:iq:roster query is open, so item tags go straight to app.onRosterItem; the
     * closing query resets it to 0.
     */
    private int rosterState = 0;
    private boolean initialized = false;
    private boolean pendingFlag = false;
    /**
     * Strings waiting to be written, oldest first; write appends them and run removes one per
     * pass.
     */
    private Vector outbox; 
    private StreamConnection connection;
    /**
     * Time of connect or of the last non-empty write; run queues a space once it is 120000 ms old.
     */
    long lastActivity; 
    private Colibry app = null;
    String url  = null;
    String host = null;
    public synchronized void connect()
    {  try
       {  connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE);
          synchronized (connection) 
          {  input = connection.openInputStream();
   	     output = connection.openOutputStream();
             outbox = new Vector();
	     builder = new XmlBuilder();
	     reader = new StreamReader(input, this);
             lastActivity = System.currentTimeMillis();
	     // addListener calls builder.setListener, so it must come after the builder is created.
	     addListener(app);		     
       	     // The stream header names the host domain passed to open, which may differ from the
       	     // socket server xmpp.
       	     StringBuffer sb = new StringBuffer("<stream:stream to=\"");
             sb.append(host);
             sb.append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">");	    
	     // write requires a connection, so the header can only be queued here, after
	     // Connector.open succeeded; the run loop sends it.
	     write(sb.toString());
           }
       } 
       catch(IOException e) 
       {  // the run loop is skipped, and what was opened is closed
          this.closed = true;
          try { if (input != null) input.close(); } catch(IOException ex) {;}
          try { if (connection != null) connection.close(); } catch(IOException ex) {;}
          app.onConnectionFailed();
       }
    }
    public synchronized void open(String host, String xmpp, int port, Colibry midlet) 
    {  app	= midlet;
       StringBuffer sb = new StringBuffer("socket://");
       sb.append(xmpp);
       sb.append(":");
       sb.append(port);
       url = sb.toString();
       this.host = host;
       // A null connection makes run call connect on the new thread.
       connection = null;
       this.closed = false;
       System.gc();
       Thread th = new Thread(this);
       th.setPriority(Thread.MIN_PRIORITY);
       th.start();
   }
   public void run()
   {  String data;
      if(connection == null)
      connect();
      try
      {
       	// Any exception in the loop, including one from reader.poll, ends it; disconnect then runs
       	// only if the connection is not already closed.
       	while ( ! (this.closed) ) 
        {  if (!(outbox.isEmpty())) 
           {  data = (String)(outbox.firstElement());
              if (!data.equals("")) 
              {  try 
	         { synchronized (this)
	        { output.write(data.getBytes());
                  output.flush();
                }
                }
                catch(IOException e) 
                {  app.rosterScreen.setStatus(6);
                   app.rosterScreen.setStatusText("Error Con");
                   this.disconnect();
                }
                this.lastActivity = System.currentTimeMillis();
             }	
             outbox.removeElementAt(0);
           }
           	   
           // keep-alive after two minutes of silence
           if ((System.currentTimeMillis() - this.lastActivity >= 120000)) outbox.addElement(new String(" "));
	   Thread.yield();
           reader.poll();
           Thread.yield();
         }
        }
        catch(Exception	e) { if (!this.closed) this.disconnect(); }
   }
   /**
    * Setting closed stops the run loop. If closing the connection throws IOException, the
    * remaining cleanup and UI updates are skipped.
    */
   public void disconnect() 
   {  try {  this.builder.fail(null);
             this.builder.setListener(null);
             this.closed = true;
	     try { input.close(); } catch(IOException e) {;}
	     try { output.close(); } catch(IOException e) {;}
             connection.close();
             this.input = null;
             this.output = null ;
             this.connection = null;
             this.reader = null;
             this.builder = null;
             this.rosterState = 0; 
             System.gc();
	     // The roster is marked disconnected, then every contact's icon is reset and the list
	     // redrawn.
	     app.rosterScreen.setConnected(false);
             for(int i = 0; i < (app.rosterScreen.contacts.size()) ; i++)
             {   int status 	= ((Contact)(app.rosterScreen.contacts.elementAt(i))).getState();
		 int 	show 	= Icons.PENDING;
		 // A contact in state 1 or 3 gets the PENDING icon, and every other contact gets OFFLINE.
		 if((status == 3)||(status == 1)) show = Icons.PENDING;
		 else show	= Icons.OFFLINE;
		 ((Contact)(app.rosterScreen.contacts.elementAt(i))).setIcon(show);
             }
             app.rosterScreen.refresh();
          }
          catch(IOException	e) {;}
   }
   /**
    * Queues the closing stream tag; with no connection the IOException is swallowed and nothing is
    * queued.
    */
   public void closeStream() 
   {  try { write("</stream:stream>"); }
      catch(IOException e){;}
   }
   /**
    * Without a connection nothing is queued and callers get an IOException; otherwise data passes
    * through JidUtil.encode and waits for the run loop.
    */
   public void write(String data) throws IOException 
   {  if(connection == null)
      throw new IOException();
      outbox.addElement(new String(JidUtil.encode(data)));
   }
   public void send(XmlNode node) throws IOException 
   {  write(node.toString());
   }
   public void addListener(Listener listener) 
   {  builder.setListener(listener);
   }
   public String getStreamId() 
   {  return streamId;
   }
   /**
    * Called on each start tag. Pushes a node for the element so onEndTag can pop it at the end
    * tag.
    */
   public void onStartTag(String name, Hashtable att) 
   { if (name.equals("stream:stream"))
     { streamId = new String(att.get("id").toString()); 
       builder.reset();
     }
     else
     if (name.equals("message"))
     {currentElement = new MessageStanza(currentElement, att);}
     else
     if (name.equals("iq"))
     {currentElement = new IqStanza(currentElement, att);}
     else
     if (name.equals("presence")) 
     { currentElement	= new PresenceStanza(currentElement, att); }
     else
     if(name.equals("query"))
     { String q_val = (String)(att.get("xmlns"));
       // Only the roster namespace switches item handling; other queries build nodes as usual.
       if(q_val != null)
        { if(q_val.equals("jabber:iq:roster"))
          { rosterState	= 4;  }
        }
        currentElement = new XmlNode(name, currentElement, att);
     }
     else
     if(name.equals("item")&&(rosterState == 4))
     {  String jid		= (String)(att.get("jid"));
        if(jid != null)
        { String nick	= (String)(att.get("name"));
          String subscription	= (String)(att.get("subscription"));
          app.onRosterItem(jid,subscription,nick);
        }
     }
     else
     {currentElement = new XmlNode(name, currentElement, att);}
   }
   /**
    * Text goes to the innermost open element; text outside any element is dropped.
    */
   public void onText(String s) 
   {  if (currentElement != null)
      currentElement.appendText(s);
   }
	
   public void onEndTag(String name) 
   {  if (name.equals("stream:stream"))
      { app.rosterScreen.setStatus(6);this.disconnect();}
      if((name.equals("item"))&&(rosterState == 4))
      return;
      // When a roster query ends, the list is refreshed and each contact is probed for presence; a
      // failed send is ignored.
      if(name.equals("query"))
      {if(rosterState == 4)  // we got roster!
       {  app.rosterScreen.refresh();
          for(int i = 0 ; i < app.rosterScreen.contacts.size(); i++)
          {    String jid 	= ((Contact)(app.rosterScreen.contacts.elementAt(i))).getJid();
               try{this.send(app.stanzaBuilder.createProbe(jid));} catch(Exception e){}
          }    
       }
       // Any query end resets rosterState, whether roster or not.
       rosterState = 0;
      }            
      // With no element open, as after the stream tag, there is nothing to pop.
      if (currentElement == null) return;
      XmlNode parent = currentElement.getParent();
      // A finished top-level element goes to the builder, while a nested one is attached to its
      // parent; either way the parent becomes current again.
      if (parent == null) 
      { builder.finish(currentElement);
      } 
      else 
      { parent.addChild(currentElement);
      }
      currentElement = parent;
   }
   public boolean isClosed() 
   { return closed;
   }
}
