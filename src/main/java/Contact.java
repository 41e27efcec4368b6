import java.util.Vector;

/**
 * Holds one roster entry: a lower-cased jid, nick, subscription text, an int flag word and a queue
 * of pending message bodies.
 */
public class Contact {

  /** Full jid */
  private String jid;

  private String nick;

  /** Subscription types. */
  private String subscription;

  /**
   * Every constructor sets this to 7; only a subscription of "both" or "to" moves it to 6, and
   * only while it is still 7.
   */
  private int flags = 0;

  /** Message queue. */
  private Vector queue = new Vector();

  public Contact() {
    jid = "";
    nick = "";
    flags = 7;
    subscription = "none";
  }

  /**
   * A null jid throws here, since the jid is lower-cased at once.
   */
  public Contact(String jid, String nick) {
    this.jid = jid.toLowerCase();
    this.nick = nick;
    flags = 7;
    subscription = "none";
  }

  public Contact(String jid, String nick, String subscription) {
    this.jid = jid.toLowerCase();
    this.nick = nick;
    flags = 7;
    if (subscription != null) {
      if (subscription.toLowerCase().equals("both") || subscription.equals("to")) {
        if (flags == 7) {
          flags = 6;
        }
      }
      this.subscription = new String(subscription);
    } else {
      this.subscription = "none";
    }
  }

  /**
   * The nick is the part before '@', or null when there is none; getDisplayName covers the null
   * case.
   */
  public Contact(String jid) {
    this.jid = jid.toLowerCase();
    this.nick = getUsername();
    flags = 7;
    subscription = "none";
  }

  public String getServer() {
    // Avoid substring exception.
    int start = jid.indexOf('@') + 1;
    int stop = jid.indexOf('/');
    if (stop == -1) {
      stop = jid.length();
    }
    return jid.substring(start, stop);
  }

  public String getJid() {
    return jid.toLowerCase();
  }

  public String getBareJid() {
    int stop = jid.indexOf('/');
    if (stop == -1) {
      return jid.toLowerCase();
    }
    return jid.substring(0, stop).toLowerCase();
  }

  public String getNick() {
    return nick;
  }

  /**
   * A place holder in case we want to keep the display name different from
   * the nick some day.
   */
  public String getDisplayName() {
    if (nick == null) {
      return getUsername();
    }
    return nick;
  }

  public String getSubscriptionKey() {
    return subscription.toLowerCase();
  }

  /**
   * Calculate network type from server name.
   */
  public int getNetworkType() {
    String server = getServer();
    if (server.indexOf("icq.") != -1) {
      return 1;
    }
    if (server.indexOf("yahoo.") != -1) {
      return 2;
    }
    if (server.indexOf("msn.") != -1) {
      return 3;
    }
    if (server.indexOf("aim.") != -1) {
      return 4;
    }
    return 0;
  }

  public String getUsername() {
    // e.g. "x@jabber.org"
    int stop = jid.indexOf('@');
    if (stop == -1) {
      return null;
    }
    return jid.substring(0, stop).toLowerCase();
  }

  /**
   * Returns true if this jid is just a server, e.g. "jabber.org".
   */
  public boolean isServerOnly() {
    int stop = jid.indexOf('@');
    if (stop == -1) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if this jid is just a server, e.g. "jabber.org".
   */
  public static boolean isServerText(String jid) {
    int stop = jid.indexOf('@');
    if (stop == -1) {
      return true;
    }
    return false;
  }

  /**
   * A null nick throws here.
   */
  public void setNick(String nick) {
    this.nick = new String(nick);
  }

  public void setSubscription(String sub) {
    if (sub == null) {
      return;
    }
    if (sub.toLowerCase().equals("both") || sub.equals("to")) {
      if (flags == 7) {
        flags = 6;
      }
    }
    this.subscription = new String(sub);
  }

  /**
   * Add a message to the queue.
   */
  public void enqueue(String body) {
    queue.addElement(body);
  }

  /**
   * Get the oldest message from the queue.
   */
  public String dequeue() {
    String res = "";
    if (queueSize() > 0) {
      res = (String)queue.elementAt(0);
      queue.removeElementAt(0);
    }
    return res;
  }

  /**
   * The size of the message queue.
   */
  public int queueSize() {
    return queue.size();
  }

  /**
   * A negative argument only reads the flags; 0 or more replaces them.
   */
  public int flags(int newFlags) {
    if (newFlags > -1) {
      flags = newFlags;
    }
    return flags;
  }

}
