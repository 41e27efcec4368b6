/*
 * Carries an XMPP stream over HTTP polling. Text given to send is queued, and the run loop moves
 * the queue into one buffer and posts it with sendPoll, prefixed by a session id and a comma. Each
 * response body goes to the XML parser, whose start, text and end callbacks build a node tree and
 * hand each finished top-level stanza to the dispatcher. In transport mode 2 the session id is
 * read from an "ID" cookie. openStream queues the stream header and starts the thread; disconnect
 * stops the loop, drops the dispatcher, parser and queue, and marks roster contacts offline or
 * unavailable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public class JabberHttpThread
    extends Thread implements ResponseListener {
       
	private EventDispatcher dispatcher;

    /**
     * Innermost element still open while parsing; its parent chain stands for the enclosing open
     * elements, and it is null between top-level stanzas.
     */
    private XmlNode currentElement;
    private String url;
    public boolean running = true;
    /**
     * Idle milliseconds allowed before a keep-alive is queued; sendPoll keeps it between 10000 and
     * 30000.
     */
    private int pollInterval = 10000;

    private final int connectTimeout = 10000;
   
	private final int readTimeout = 30000;
   
	/**
	 * Encoded strings queued by send from any thread and drained by run; the Vector is also the
	 * lock both sides use, and disconnect sets it to null.
	 */
	private Vector pendingStanzas;
	/**
	 * Set only after a successful poll; it drives keep-alives and the give-up checks. While it is
	 * still 0, the elapsed-time checks are already met.
	 */
	long lastActivityTime;
	
	/**
	 * Text taken from the queue but not yet delivered; it is cleared only when sendPoll returns
	 * true, so a failed post is retried with any later text appended.
	 */
	private String outgoingBuffer;

	private String sessionId = null;
	private String host;
	private XmlParser parser;
	private HttpConnection connection;
	private boolean contentLengthHeader;
	/**
	 * Mode 2 takes the session id from Set-Cookie; a non-zero mode also reads a reply without a
	 * length until end of stream, while mode 0 skips such a body.
	 */
	private int transportMode;
	
	private Colibry midlet = null; 
	
	public JabberHttpThread(String anHost, String anUrl, boolean aContentLengthHeader, int aTransportMode, Colibry xmppcl) throws 
	       IOException  {
		midlet = xmppcl;
	    contentLengthHeader = aContentLengthHeader;
		host = anHost;
	    url = anUrl;
        transportMode = aTransportMode;
        outgoingBuffer = new String("");
		parser = new XmlParser(this);
		  	
		dispatcher = new EventDispatcher();
		// Needs the dispatcher, so it must stay after the line that creates it.
		this.setListener(midlet);

		this.pendingStanzas = new Vector();
	}


	public void openStream(){
		StringBuffer buf = new StringBuffer("<stream:stream");
		buf.append(" to=\"");
		buf.append(host);
		buf.append("\" xmlns=\"jabber:client\"");
		buf.append(" xmlns:stream=\"http://etherx.jabber.org/streams\">");
		send(buf.toString());
		// The header is queued before the thread starts, so the first poll carries it.
		start();
	}

	/**
	 * Posts one request and parses the reply; returns true only for an HTTP 200 reply that gets
	 * past the rejected-session check, and false for other codes, a rejected session or an
	 * exception. The rejected-session path leaves closing the connection to disconnect.
	 */
	synchronized private boolean sendPoll(byte[] content) {
		OutputStream outStream = null;
		InputStream ins = null;
		try {
						
			if (connection != null) {
			}
				if (connection == null) {
					connection = (HttpConnection) Connector.open(this.url,
							Connector.READ_WRITE, true);
				}
			
			
			connection.setRequestMethod(HttpConnection.POST);
						
			connection.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Accept", "text/plain");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
				
			if (contentLengthHeader == true) {
			int l = 0;
			if (content != null) {
				l = content.length;
			}
			// The length counts the prefix too: "0," adds 2, otherwise the id plus a comma, so id
			// "abc" with 10 content bytes gives 14.
			if (sessionId == null) {
					connection.setRequestProperty("content-length", new Integer(l
						+ 2).toString());
			} else {
					connection.setRequestProperty("content-length", new Integer(l
						+ 1 + sessionId.length()).toString());
			}
			}
			
			
			
			
			// the body starts with the session id ("0" before one is known) and a comma
			outStream = connection.openOutputStream();
			if (sessionId == null) {
			   outStream.write("0,".getBytes());
			   } else {
				   outStream.write(sessionId.getBytes());
				   outStream.write(',');
			   }
			if (content != null) {
				outStream.write(content);
			}
			outStream.flush();

			 int currentChar;
			
                       
			// HttpConnection returns -1 here when the reply has no length header.
			int length = (int)connection.getLength();
			
			
		   // in this mode the session id arrives in the "ID" cookie
		   if (transportMode == 2) {
			   String cookie = connection.getHeaderField("Set-Cookie");
					
					// For "ID=12:ab; path=/" the id becomes "12:ab"; a cookie without ';' is taken
					// whole.
					if (cookie != null && cookie.startsWith("ID=")) {
						sessionId = cookie.substring(3);
						int semi_index = sessionId.indexOf(';');
						if (semi_index > 0)
							sessionId = sessionId.substring(0, semi_index);						
					}
				}


			int responseCode = connection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK) {
				if (outStream != null) {
					outStream.close();
				}
				if (connection != null) {
					connection.close();
				}
				connection = null;
				System.gc();
				// A non-200 reply is retried on later passes, because the buffer is kept; the
				// session is only dropped after 150 seconds without a successful poll.
				if ((System.currentTimeMillis() - this.lastActivityTime) >= 150000) {
					midlet.roster.updateTitle("Error Con");
					disconnect();
					midlet.display.setCurrent(new Alert("Error",

							"Connection failed!\nHTTP(WAP)Error: "
									+ Integer.toString(responseCode)
									+ "\nRestart please.", null,
							AlertType.ERROR));
				}

				return false;
			}

			
			ins = connection.openInputStream();


			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			// Reads exactly length bytes in chunks of at most 1024, stopping early if the stream
			// ends.
			if (length > 0) {				
				
				
				int size = 0;				
				
				byte[] tmp = new byte[length < 1024 ? length : 1024];
				while (size < length) {
				int count = ins.read(tmp, 0, Math.min(tmp.length, length - size));					
					if (count == -1) break;
					buffer.write(tmp, 0, count);
					size += count;
				}

			} else {
				// In mode 0 length stays at or below 0 here, so the body is not parsed.
				if (this.transportMode != 0) {
					
					length = 0;
					
					while ((currentChar = ins.read()) != -1) {
						buffer.write((char)currentChar);
						length++;
					}
				}
			}
			      if (length > 0) {            	  
			    	  ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray());				
				
			    	  // a session id ending in ":0" means the server rejected the session
			    	  if (sessionId != null && sessionId.endsWith(":0")) {
			    		   
			    		    midlet.roster.setStatus(RosterList2.UNAVAILABLE);
			    		    midlet.roster.updateTitle("Error Con");
			    		    disconnect();
							midlet.display.setCurrent(new Alert("Error",

									"Connection failed!\nPolling: "+sessionId+"\nRestart please.", null,
									AlertType.ERROR));

							
							return false;
					    }
			            bais.reset();
						parser.parse(bais);
			       }
				
	
				// poll more often while data flows, less often when idle
				int inc = (pollInterval / 10);
			


				// The adjustment runs on every successful poll. At 20000, a reply over 2 bytes
				// lowers it to 18000 and an empty one raises it to 22000, and then the result is
				// clamped.
				if (length > 2) {
				this.pollInterval -= inc;
				} else {
					this.pollInterval += inc;					
				}

				if (this.pollInterval > 30000) {
				this.pollInterval = 30000;
				}

				if (this.pollInterval < 10000) {
				this.pollInterval = 10000;
				}

				this.lastActivityTime = System.currentTimeMillis();
								
			if (outStream != null) {
				outStream.close();
			}
			if (ins != null) {
			ins.close();
			}
			// a used connection takes no new request: the next poll opens its own
			if (connection != null) {
				connection.close();
			}
			connection = null;
			System.gc();
			return true;
		}
		catch (Exception ex) {
			// Errors while closing are ignored; nulling the connection makes the next poll open a
			// fresh one.
			try {

				if (outStream != null) {
					outStream.close();
				}
				if (ins != null) {
				ins.close();
				}
				if (connection != null) {
				connection.close();
				}
				connection = null;
				System.gc();

			} catch (Exception exp) {
			}
			// Exceptions are tolerated for 250 seconds since the last success before the session
			// is dropped.
			if ((System.currentTimeMillis() - this.lastActivityTime) >= 250000) {

				midlet.roster.setStatus(RosterList2.UNAVAILABLE);
				midlet.roster.updateTitle("Error Con");
				disconnect();
				midlet.display.setCurrent(new Alert("Error",

						"Connection failed!\nUdefined Error\nRestart please.",
						null, AlertType.ERROR));
			}
		}
		return false;
	}
		
	/**
	 * Loops until running is false, which only disconnect sets. On a normal exit it reports
	 * onError(null); an escaping exception is passed to onError instead.
	 */
	public void run() {
		try {
			String s = null;			

			while (this.running) {
				   // All queued strings are appended oldest first under the same lock send uses,
				   // so no string is split.
				   synchronized (this.pendingStanzas) {
                     while (this.pendingStanzas.isEmpty() == false) {
                     s = (String) this.pendingStanzas.firstElement();
                     if (s.length() > 0)
						{
							try {
								outgoingBuffer =  outgoingBuffer + s;
							} catch (Exception ex) {
							}
						}

                     this.pendingStanzas.removeElementAt(0);
						}
					}

				try {
					if (outgoingBuffer != null && outgoingBuffer.length() > 0) {

						// On failure the buffer is kept and resent on the next pass.
						if (sendPoll(outgoingBuffer.getBytes())) {
							outgoingBuffer = "";
						}
					}
				} catch (Exception ex) {

				}


				// keep-alive when nothing was sent for a poll interval
				if ((System.currentTimeMillis() - this.lastActivityTime)
						>= this.pollInterval) {
					// The space gives the server a request to answer with pending data; while
					// polls keep failing, lastActivityTime does not move, so another space is
					// appended on each pass.
					send(" ");
				}

							
				// The loop never sleeps; between posts it spins and only yields.
				Thread.yield();
			}

			if (dispatcher != null) {
				dispatcher.onError(null);
			}
		} catch (Exception ex) {
			if (dispatcher != null) {
				dispatcher.onError(ex);
			}
		}
	}

	public void closeStream() {
		try {
			send("</stream:stream>");
		} catch (Exception ex) {
		}
	}

	/**
	 * Clearing running lets run stop at its next check. The parser, queue and dispatcher are
	 * dropped, and contacts with a "both" or "to" subscription are shown as unavailable, all
	 * others as offline.
	 */
	public void disconnect() {
		try {
			running = false;
			dispatcher.setListener(null);
			dispatcher.stop();
			dispatcher = null;
			parser = null;
			pendingStanzas = null;
		} catch (Exception ex) {
		}

		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (Exception ex) {
			}
		}
			
		midlet.roster.setIndicator(false);
       
        for (int i = 0; i < midlet.roster.contacts.size(); i++) {
           String aSubscription = ((RosterItem) midlet.roster.contacts
				.elementAt(i)).getSubscription();
		   int status = RosterList2.OFFLINE;
		   if (aSubscription.equals("both") || aSubscription.equals("to")) {
			status = RosterList2.UNAVAILABLE;
		   }
		  ((RosterItem) midlet.roster.contacts.elementAt(i)).setFlags(status);
		}
		
		midlet.roster.rebuildList();

	}

	/**
	 * Text is stored UTF-8 encoded; after disconnect the queue is null and the text is dropped.
	 */
	public void send(String text) {
		
		// disconnect may null the list meanwhile: lock and fill the one read here
		Vector pending = this.pendingStanzas;
		if (pending != null) {
			synchronized (pending) {
				pending.addElement(new String(TextUtil
						.encodeUtf8(text)));
			}
		}

	}

	public void sendElement(XmlNode element) {
		send(element.toString());
	}

	public void setListener(TaskListener listener) {
		dispatcher.setListener(listener);
	}


	/**
	 * The stream header only signals that the stream is open and creates no node; message, iq and
	 * presence get their own node types, and any other name becomes a plain node nested under the
	 * current one.
	 */
	public void onStartTag(String name, Hashtable attributes) {
		if (name.equals("stream:stream")) {
			dispatcher.signalStreamOpened();
		} else if (name.equals("message")) {
			currentElement = new MessageElement(currentElement, attributes);
		} else if (name.equals("iq")) {
			currentElement = new IqStanza(currentElement, attributes);
		} else if (name.equals("presence")) {
			currentElement = new Presence(currentElement, attributes);
		} else {
			currentElement = new XmlNode(name, currentElement, attributes);
		}
	}

	public void onText(String text) {
		if (currentElement != null) {
			currentElement.appendText(text);
		}
	}

	/**
	 * The closing stream tag ends the session. Otherwise the finished element is attached to its
	 * parent, or handed to the dispatcher when it is top-level, and its parent becomes current
	 * again.
	 */
	public void onEndTag(String name) {
		if (name.equals("stream:stream")) {
			midlet.roster.setStatus(RosterList2.UNAVAILABLE);

			disconnect();

			return;
		}
		if (currentElement == null) {
			return;
		}
		XmlNode parent = currentElement.getParent();
		if (parent == null) {
			dispatcher.enqueue(currentElement);
		} else {
			parent.addChild(currentElement);
		}
		currentElement = parent;
	}


	
	public boolean isClosed() {
		return !running;
	}
     
     
}
