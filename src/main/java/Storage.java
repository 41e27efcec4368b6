/*
 * Persists the contact list, message history, account details and settings in MIDP record stores,
 * each written as DataOutputStream fields and read back in exactly the written order. The contact,
 * account and settings stores are deleted and rewritten on each save, while history grows by one
 * record per message. Each loader mirrors its saver field by field, so changing a writer's order
 * or types needs the matching reader change, or stored records decode wrongly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Storage {

  public static void saveContacts(Colibry col) throws IOException, RecordStoreException {
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    int size = col.roster.contacts.size();
    // An empty roster leaves any earlier saved list in place rather than clearing it.
    if (size == 0) {
      return;
    }
    try {
      // Deleting first gives a new store whose record ids run from 1 upward, which loadContacts
      // depends on; a missing store throws and is ignored.
      RecordStore.deleteRecordStore("contactlist");
    } catch (Exception ex) {}
    RecordStore rs = RecordStore.openRecordStore("contactlist", true);
    // Save in chunks of 4K bytes.
    baos = new ByteArrayOutputStream();
    dos = new DataOutputStream(baos);
    for (int i=0; i<size; i++) {
      RosterItem cont = (RosterItem)col.roster.contacts.elementAt(i);
      dos.writeUTF(cont.getJid());
      dos.writeUTF(cont.getDisplayName());
      dos.writeUTF(cont.getSubscription());
      if (baos.size() >= 4096) {
        byte[] buf = baos.toByteArray();
        rs.addRecord(buf, 0, buf.length);
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
      }
    }
    // Flushes the final partial chunk, skipped when the last entry pushed the previous record to
    // the threshold.
    if (baos.size() > 0) {
      byte[] buf = baos.toByteArray();
      rs.addRecord(buf, 0, buf.length);
    }
    rs.closeRecordStore();
  }

  /**
   * Rebuilds the roster from the contact store, returning false without touching the roster when
   * no store exists; the saved display name becomes each item's nick.
   */
  public static boolean loadContacts(Colibry col) throws IOException, RecordStoreException {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    String jid = null;
    String nick = null;
    String subscription = null;

    // Opening with create set to false throws for a missing store, so the store names are checked
    // first.
    String[] names = RecordStore.listRecordStores();
    boolean found = false;
    for (int i=0; i<names.length; i++) {
      if (names[i].equals("contactlist")) {
        found = true;
        break;
      }
    }

    if (!found) {
      return false;
    }
    RecordStore rs = RecordStore.openRecordStore("contactlist", false);
    int pos = 1;
    // Load in chunks of 4K bytes.
    System.gc();
    // Free memory is sampled after a collection before and after loading; the printed difference
    // estimates the heap taken by the loaded roster.
    long start = Runtime.getRuntime().freeMemory();
    if (col.roster.contacts.size() > 0) {
      col.roster.clearAll();
    }
    // Reads ids 1 through getNumRecords, matching the consecutive ids of a store freshly written
    // by saveContacts.
    while (pos <= rs.getNumRecords()) {
      byte[] buf = rs.getRecord(pos++);
      bais = new ByteArrayInputStream(buf);
      dis = new DataInputStream(bais);
      // Records hold whole triples only, so reading runs until a record's bytes are used up.
      while (dis.available() > 0) {
        jid = dis.readUTF();
        nick = dis.readUTF();
        subscription = dis.readUTF();
        col.roster.contacts.addElement(new RosterItem(jid, nick, subscription));
      }
    }
    System.gc();
    System.out.println("clload mem used: "+(start - Runtime.getRuntime().freeMemory()));
    rs.closeRecordStore();
    return true;
  }

  public static void clearMessages() {
    try {
      RecordStore.deleteRecordStore("messages");
    } catch(Exception ex) {
      // no record
    }
  }

  /**
   * Joins every history record, one UTF string each, with a newline after each; an empty store
   * returns fixed text instead. Any exception stops reading and returns what was gathered, and
   * with no comparator the enumeration order is not defined by the record store API.
   */
  public static String readMessages() {
    DataInputStream dis = null;
    String res = "";
    try {
      RecordStore rs = RecordStore.openRecordStore("messages", true);
      if(rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return "History is Empty";
      }
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        int id = re.nextRecordId();
        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
        dis = new DataInputStream(bais);
        res += dis.readUTF()+"\n";
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
    System.gc();
    return res;
  }


  /**
   * Adds one record per message; a failed open returns without writing.
   */
  public static void appendMessage(String msg) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("messages", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
      return;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(msg);
    } catch (IOException e) {
      e.printStackTrace();
    }
    byte[] buf = baos.toByteArray();
    try {
      rs.addRecord(buf, 0, buf.length);
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }


  /**
   * Writes login, server, password, proxy and the save flag in that order; an empty string fills
   * the password slot when savePass is false, keeping the layout fixed.
   */
  public static void saveAccount(String login,String server,String pass, String proxy,boolean savePass) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(login);
      dos.writeUTF(server);
      dos.writeUTF(savePass ? pass : "");
      dos.writeUTF(proxy);
      dos.writeBoolean(savePass);
    } catch (IOException e) {
      e.printStackTrace();
    }
    byte[] buf = baos.toByteArray();
    RecordStore rs = null;
    try {
      // After the delete the store is normally empty, so addRecord runs; setRecord only overwrites
      // the first record if the old store survived.
      RecordStore.deleteRecordStore("col2account");
    } catch (Exception ex) {}
    try {
      rs = RecordStore.openRecordStore("col2account", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      if (rs.getNumRecords()==0) {
        rs.addRecord(buf, 0, buf.length);
      } else {
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        int id = re.nextRecordId();
        rs.setRecord(id, buf, 0, buf.length);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when the account store is empty, otherwise a table with login, server and proxy.
   * A read failure midway returns the table holding only keys put before it.
   */
  public static Hashtable loadAccount() {
    RecordStore rs = null;
    Hashtable hash=new Hashtable();
    String login;
    String server;
    String proxy;
    String pass;
    boolean savePass;
    try {
      rs = RecordStore.openRecordStore("col2account", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      if(rs.getNumRecords()==0) { rs.closeRecordStore(); return null;};
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      int id = re.nextRecordId();
      ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
      DataInputStream dis = new DataInputStream(bais);
      login = dis.readUTF();
      server = dis.readUTF();
      pass = dis.readUTF();
      proxy = dis.readUTF();
      savePass = dis.readBoolean();
      if(!savePass && pass!=null) pass = null;
      hash.put("login", new String(login));
      hash.put("server", new String(server));
      // An unsaved password is left out of the table.
      if (pass != null) {
        hash.put("pass", new String(pass));
      }
      hash.put("proxy", new String(proxy));
    } catch(EOFException eofe) {
      eofe.printStackTrace();
    } catch(RecordStoreException rce) {
      rce.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    return hash;
  }

  /**
   * All eight keys must be present with Integer or Boolean values; a missing key fails in the cast
   * or unboxing before anything is stored. The record is 23 bytes: five four-byte ints and three
   * one-byte booleans.
   */
  public static void saveSettings(Hashtable hash) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(((Integer)hash.get("Sound")).intValue());
      dos.writeInt(((Integer)hash.get("Len")).intValue());
      dos.writeBoolean(((Boolean)hash.get("viewAll")).booleanValue());
      dos.writeInt(((Integer)hash.get("serverPort")).intValue());
      dos.writeBoolean(((Boolean)hash.get("AutoLogin")).booleanValue());
      dos.writeBoolean(((Boolean)hash.get("Vibra")).booleanValue());
      dos.writeInt(((Integer)hash.get("c100")).intValue());
      dos.writeInt(((Integer)hash.get("gmt")).intValue());
    } catch (IOException e) {
      e.printStackTrace();
    }

    byte[] buf = baos.toByteArray();
    RecordStore rs = null;
    try {
      RecordStore.deleteRecordStore("col2settings");
    } catch (Exception ex) {}
    try {
      rs = RecordStore.openRecordStore("col2settings", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      if (rs.getNumRecords()==0) {
        rs.addRecord(buf, 0, buf.length);
      } else {
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        int id = re.nextRecordId();
        rs.setRecord(id, buf, 0, buf.length);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns an empty table when nothing is saved. Every field is read before any is put, so a
   * record shorter than the eight-field layout raises EOFException and yields an empty table, not
   * a partial one.
   */
  public static Hashtable loadSettings() {
    RecordStore rs = null;
    Hashtable hash=new Hashtable();
    int Sound;
    int Len;
    boolean allCont;
    int port;
    boolean autoLogin;
    boolean Vibra;
    int c100;
    int gmt;

    try {
      rs = RecordStore.openRecordStore("col2settings", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      if (rs.getNumRecords()==0) { rs.closeRecordStore(); return hash;};
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      int id = re.nextRecordId();
      ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
      DataInputStream dis = new DataInputStream(bais);
      // Read order must match saveSettings exactly: int, int, boolean, int, boolean, boolean, int,
      // int.
      Sound = dis.readInt();
      Len = dis.readInt();
      allCont = dis.readBoolean();
      port = dis.readInt();
      autoLogin = dis.readBoolean();
      Vibra = dis.readBoolean();

      c100 = dis.readInt();
      gmt = dis.readInt();

      hash.put("Sound", new Integer(Sound));
      hash.put("Len", new Integer(Len));
      hash.put("viewAll", new Boolean(allCont));
      hash.put("serverPort",new Integer(port));
      hash.put("AutoLogin",new Boolean(autoLogin));
      hash.put("Vibra",new Boolean(Vibra));

      hash.put("c100", new Integer(c100));
      hash.put("gmt", new Integer(gmt));

    } catch(EOFException eofe) {
      eofe.printStackTrace();
    } catch(RecordStoreException rce) {
      rce.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    return hash;
  }

}
