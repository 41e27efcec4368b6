/*
 * Persists the client's data in record stores, each written through a DataOutputStream and read
 * back in the same field order. The roster is split across stores named own jid + "cl" + n, with
 * the number of chunk stores kept in the cl0 store, and loadRecords rebuilds the roster from them.
 * Message history lives in "messages" as one string per record, appended on save and read back as
 * HistoryRecords. Account and settings each occupy the single record of their own store, which is
 * deleted and rewritten on every save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage {

/**
 * Example with 120 contacts: the first chunk writes 0–49 and returns 50; 50 < 119 writes chunk 2
 * with 50–99 and returns 100; 100 < 119 writes chunk 3 with 100–119 and returns 120, so a count of
 * 3 is stored.
 */
public static void saveRecords(Colibry colibry) throws IOException,RecordStoreException{        
    int size=colibry.roster.contacts.size();
    int i=1;
    // An empty roster deletes chunk store 1 and writes none, but still records a count of 1.
    int pos=RecordStorage.writeRecordChunk(colibry,colibry.ownJid.getJid()+"cl"+String.valueOf(i),0,size);
    while(pos<size-1){
        i++;
        pos=RecordStorage.writeRecordChunk(colibry,colibry.ownJid.getJid()+"cl"+String.valueOf(i),pos,size);
    }
    // the number of chunk stores goes into <prefix>cl0
    RecordStorage.writeRecordCount(colibry,colibry.ownJid.getJid()+"cl0",i);
}


/**
 * Deletes and recreates the store, then adds one record holding count as a four-byte int, so
 * readRecordCount finds it at record ID 1.
 */
public static void writeRecordCount(Colibry colibry,String fileName,int count) throws IOException,RecordStoreException{
    byte[] byteArray=null;
    RecordStore rs=null;
    try{RecordStore.deleteRecordStore(fileName);}catch(Exception e){}
    rs=RecordStore.openRecordStore(fileName,true);
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    DataOutputStream dos=new DataOutputStream(baos);
    dos.writeInt(count);
    if(baos.size()>0){
        byteArray=baos.toByteArray();
        rs.addRecord(byteArray,0,byteArray.length);
    }

    rs.closeRecordStore();
}

/**
 * pos is the first contact index to write and end the roster size. Returns the index after
 * the last contact written.
 */
public static int writeRecordChunk(Colibry colibry,String fileName,int pos,int end) throws IOException,RecordStoreException{
    byte[] byteArray=null;
    RecordStore rs=null;
    // Deleting first keeps records from an earlier, longer save out of this chunk, and an empty
    // roster from loading an earlier save's contacts.
    try{RecordStore.deleteRecordStore(fileName);}catch(Exception e){}
    // With no contacts the store stays deleted and 0 is returned, and saveRecords' loop then runs
    // no further chunks.
    if(end==0)
        return 0;

    System.out.println("Begin "+String.valueOf(pos)+" "+fileName);

    rs=RecordStore.openRecordStore(fileName,true);
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    DataOutputStream dos=new DataOutputStream(baos);

    // at most 50 contacts go into one store
    if(end-1>pos+50)
        end=pos+50;
    // The chunk covers pos up to end, e.g. pos 50 with 120 contacts: 119 > 100 cuts end to 100, so
    // contacts 50–99 are written and 100 is returned.
    for(int i=pos;i<end;i++){
        RosterItem c=(RosterItem)colibry.roster.contacts.elementAt(i);
        dos.writeUTF(c.getJid());
        dos.writeUTF(c.getName());
        dos.writeUTF(c.getSubscription());
        // A record is cut after the contact that brings the buffer to 4096 bytes or more. Each
        // record therefore holds whole jid/name/subscription triples and may run slightly over 4096.
        pos++;if (baos.size()>=4096){
            byteArray=baos.toByteArray();
            rs.addRecord(byteArray,0,byteArray.length);
            dos.close();
            baos.close();
            baos= new ByteArrayOutputStream();
        
            dos=new DataOutputStream(baos);
        }
    }
    // Adds the bytes left under 4096 as the last record; nothing is added when the last contact
    // had just flushed a full record.
    if(baos.size()>0){
        byteArray=baos.toByteArray();
        rs.addRecord(byteArray,0,byteArray.length);
    }

    dos.close();
    baos.close();
    rs.closeRecordStore();
    return pos;
}
/**
 * Returns false without touching the roster when this account has no count store. Otherwise the
 * roster is cleared and chunks 1 to count are appended in order, so contacts come back in saved
 * order; a missing chunk store is skipped without error, and read failures propagate to the
 * caller.
 */
public static boolean loadRecords(Colibry colibry) throws Exception,IOException,RecordStoreException{
    String[] list=RecordStore.listRecordStores();
    int idx=-1,j=0;
    for(int i=0;i<list.length;i++)
        if(list[i].equals(colibry.ownJid.getJid()+"cl0")){
            idx=i;
            break;
        }
    System.out.println(colibry.ownJid.getJid()+"cl0");
    if(idx==-1)
        return false;
    System.out.println("Begin Load");
    j=1;
    if(colibry.roster.contacts.size()>0)
        colibry.roster.clearAll();
    int count=RecordStorage.readRecordCount(colibry,colibry.ownJid.getJid()+"cl0");
    System.out.println(count);
    for(j=1;j<=count;j++){
        RecordStorage.loadRecordChunk(colibry,colibry.ownJid.getJid()+"cl"+String.valueOf(j));
    }
    return true;
}
/**
 * Reads record ID 1, the first ID a newly created store hands out; writeRecordCount deletes the
 * store before adding its one record. An empty record leaves count at 0, and loadRecords then
 * loads no chunks. The free-memory figures only feed the debug print.
 */
public static int readRecordCount(Colibry colibry,String fileName) throws Exception,IOException,RecordStoreException{
    byte[] byteArray;
    RecordStore.listRecordStores();
    int recordId=0;
    RecordStore rs;
    int count=0, i;
    rs=RecordStore.openRecordStore(fileName,false);
    System.out.println(fileName);
    recordId=1;
    System.gc();
    long sysfreebytes=Runtime.getRuntime().freeMemory();

    System.out.println("bg cl0");

    System.out.println("rec cl0");
    byteArray=rs.getRecord(recordId);
    ByteArrayInputStream bais=new ByteArrayInputStream(byteArray);
    DataInputStream dis=new DataInputStream(bais);
    if(dis.available()>0){
        System.out.println("val cl0");
        i=dis.readInt();
        System.out.println(i);
        count=i;
    }
    dis.close();
    bais.close();
    System.gc();
    System.out.println("clload mem used: "+String.valueOf(sysfreebytes-Runtime.getRuntime().freeMemory()));
    rs.closeRecordStore();
    System.out.println("end cl0");
    return count;
}
/**
 * Reads record IDs 1 to getNumRecords in turn, which matches the stores writeRecordChunk builds,
 * since each is deleted first and records are only added. Each record is a run of jid, name and
 * subscription triples read while bytes remain; Java evaluates arguments left to right, so the jid
 * read first is RosterItem's first argument.
 */
public static boolean loadRecordChunk(Colibry colibry,String fileName) throws Exception,IOException,RecordStoreException{
    byte[] byteArray;
    int idx=-1,recordId=0;
    String[] list;
    list=RecordStore.listRecordStores();
    for(int i=0;i<list.length;i++)
        if(list[i].equals(fileName)){
            idx=i;
            break;
        }
    // false means the chunk store does not exist; loadRecords ignores this result.
    if(idx==-1)
        return false;
    RecordStore rs= RecordStore.openRecordStore(fileName,false);
    System.out.println(fileName);
    recordId=1;
    System.gc();
    long sysfreebytes=Runtime.getRuntime().freeMemory();
    System.out.println(rs.getNumRecords());
    while(recordId<=rs.getNumRecords()){
        byteArray=rs.getRecord(recordId++);
        ByteArrayInputStream bais=new ByteArrayInputStream(byteArray);
        DataInputStream dis=new DataInputStream(bais);
        while(dis.available()>0){
            RosterItem buddy=new RosterItem(dis.readUTF(),dis.readUTF(),dis.readUTF());
            colibry.roster.contacts.addElement(buddy);
        }
        dis.close();
        bais.close();
    }
    System.out.println(recordId);
    System.gc();
    System.out.println("clload mem used: "+String.valueOf(sysfreebytes-Runtime.getRuntime().freeMemory()));
    rs.closeRecordStore();
    return true;
}
  /**
   * Removes the whole history store; a store that does not exist is ignored.
   */
  public static void deleteMessages() {
    try {
      RecordStore.deleteRecordStore("messages");
    } catch (Exception e) {
    }
  }

  /**
   * Returns null when the history store is empty (creating it if absent), otherwise a Vector with
   * one HistoryRecord per record, built from the stored string with surrounding whitespace
   * trimmed. With no comparator the enumeration order is left to the implementation. An exception
   * stops reading and the records gathered so far are returned.
   */
  public static Vector loadMessages() {
    RecordStore rs = null;
    Vector vc = new Vector();
    byte[] msg;
    try {
      rs = RecordStore.openRecordStore("messages", true);
       if (rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return null;
      }
       RecordEnumeration re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        msg = rs.getRecord(re.nextRecordId());
        ByteArrayInputStream bais = new ByteArrayInputStream(msg);
        DataInputStream dis = new DataInputStream(bais);
        vc.addElement(new HistoryRecord(dis.readUTF().trim()));
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
    msg = null;
    System.gc();
    return vc;
  }

  /**
   * Appends one record holding value as a UTF string, the format loadMessages reads. If the store
   * cannot be opened, the stack trace is printed and the message is dropped.
   */
  public static void saveMessage(String value) {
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
      dos.writeUTF(value);
    } catch (IOException e) {
      e.printStackTrace();
    }
    byte[] bytearray = baos.toByteArray();
    try {
      rs.addRecord(bytearray, 0, bytearray.length);
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the account as one record: username, server, password (empty unless savePassword), the
   * flag, then the IP string; loadAccount reads them in the same order.
   */
  public static void saveAccount(String usernamevar, String serverVar, String passwordVar, boolean savePassword, String ipVar) {
    byte[] bytearray;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(usernamevar);
      dos.writeUTF(serverVar);
      dos.writeUTF(savePassword ? passwordVar : "");
      dos.writeBoolean(savePassword);
      dos.writeUTF(ipVar);

    } catch (IOException e) {
      e.printStackTrace();
    }
    bytearray = baos.toByteArray();
    RecordStore rs = null;
    try {
      RecordStore.deleteRecordStore("mimaccount");
    } catch (Exception e) {
    }
    try {
      rs = RecordStore.openRecordStore("mimaccount", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      // The store was just deleted, so it normally has no records and the add branch runs;
      // setRecord overwrites the first record only when that delete failed.
      if (rs.getNumRecords() == 0){
        rs.addRecord(bytearray, 0, bytearray.length);
      }else{
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bytearray, 0, bytearray.length);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    baos = null;
    dos = null;
  }


  /**
   * Returns null when no account has been saved; otherwise a table with login, server and ip, plus
   * pass only when the password was saved. Every put follows all the reads, so a record that ends
   * early throws EOFException first and an empty table comes back.
   */
  public static Hashtable loadAccount() {
    Hashtable accountTable = new Hashtable();
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("mimaccount", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      if (rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return null;
      }
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
      DataInputStream dis = new DataInputStream(bais);
      String usernamevar = dis.readUTF();
      String serverVar = dis.readUTF();
      String passwordVar = dis.readUTF();
      boolean savePassword = dis.readBoolean();
      String ipVar = dis.readUTF();
      // The password (empty when not saved) is always read to keep the stream in step, then
      // dropped when the flag is false.
      if (savePassword == false) {
        passwordVar = null;
      }
      accountTable.put("login", new String(usernamevar));
      accountTable.put("server", new String(serverVar));
      if (passwordVar != null) {
        accountTable.put("pass", new String(passwordVar));
      }
      accountTable.put("ip", new String(ipVar));
    } catch (EOFException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    return accountTable;
  }

  /**
   * Every key must be present with the type cast here: a missing one gives null, and unwrapping it
   * or writing it throws NullPointerException, which is not caught and leaves the method before
   * the store is touched. The field order must match loadSettings.
   */
  public static void saveSettings(Hashtable optionsTable) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(((Integer) optionsTable.get("Sound")).intValue());
      dos.writeBoolean(((Boolean) optionsTable.get("Leds")).booleanValue());
      dos.writeBoolean(((Boolean) optionsTable.get("viewAll")).booleanValue());
      dos.writeInt(((Integer) optionsTable.get("serverPort")).intValue());
      dos.writeBoolean(((Boolean) optionsTable.get("AutoLogin")).booleanValue());
      dos.writeBoolean(((Boolean) optionsTable.get("Vibra")).booleanValue());
      dos.writeUTF(((String) optionsTable.get("GSServ")));
      dos.writeUTF(((String) optionsTable.get("GSNick")));
      dos.writeInt(((Integer) optionsTable.get("gmt")).intValue());
      dos.writeInt(((Integer) optionsTable.get("gmtl")).intValue());
      dos.writeBoolean(((Boolean) optionsTable.get("antispam")).booleanValue());
    } catch (IOException e) {
      e.printStackTrace();
    }
    byte[] bytearray = baos.toByteArray();
    RecordStore rs = null;
    try {
      RecordStore.deleteRecordStore("mimsettings");
    } catch (Exception e) {
    }
    try {
      rs = RecordStore.openRecordStore("mimsettings", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      if (rs.getNumRecords() == 0){
        rs.addRecord(bytearray, 0, bytearray.length);
      }else{
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bytearray, 0, bytearray.length);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    baos = null;
    dos = null;
    bytearray = null;
  }

  /**
   * Unlike loadAccount, returns an empty table rather than null when nothing is saved, and also
   * when the record is shorter than the eleven fields read here, since every put follows the
   * reads.
   */
  public static Hashtable loadSettings() {
    Hashtable optionsVar = new Hashtable();
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("mimsettings", true);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    try {
      if (rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return optionsVar;
      }
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
      DataInputStream dis = new DataInputStream(bais);
      int soundVar = dis.readInt();
      boolean leds = dis.readBoolean();
      boolean viewAll = dis.readBoolean();
      int serverPort = dis.readInt();
      boolean AutoLogin = dis.readBoolean();
      boolean Vibra = dis.readBoolean();
      String GSServ = dis.readUTF();
      String GSNick = dis.readUTF();
      int GMT = dis.readInt();
      int GMTL = dis.readInt();
      boolean antispam = dis.readBoolean();
      optionsVar.put("Sound", new Integer(soundVar));
      optionsVar.put("Leds", new Boolean(leds));
      optionsVar.put("viewAll", new Boolean(viewAll));
      optionsVar.put("serverPort", new Integer(serverPort));
      optionsVar.put("AutoLogin", new Boolean(AutoLogin));
      optionsVar.put("Vibra", new Boolean(Vibra));
      optionsVar.put("GSServ", new String(GSServ));
      optionsVar.put("GSNick", new String(GSNick));
      optionsVar.put("gmt", new Integer(GMT));
      optionsVar.put("gmtl", new Integer(GMTL));
      optionsVar.put("antispam", new Boolean(antispam));
    } catch (EOFException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    return optionsVar;
  }
}
