/*
 * Saves and restores the contact list, message history, account and settings as MIDP record
 * stores, each value encoded with DataOutputStream and read back with DataInputStream in the same
 * field order. Contacts are stored as jid, display name and subscription triples packed into
 * records of about 4 KB, and loading them replaces the roster's contents. Messages are appended
 * one string per record. Account and settings each keep one record, rebuilt by deleting and
 * recreating their store on every save.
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

public class RecordStoreStorage {
	
	public static void saveContacts(Colibry c) throws IOException, RecordStoreException {
		try {
			// Deleting first leaves only the current list in the store; the exception when no
			// store exists yet is ignored.
			RecordStore.deleteRecordStore("contactlist");	
		} catch (Exception e) {}
		
		RecordStore contacts = RecordStore.openRecordStore("contactlist",true);
	
		// used to cache the output
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] data;
		// The size check runs only after a whole contact is written, so a record can pass 4096
		// bytes: at 4000 bytes, a 150-byte contact is flushed as a 4150-byte record. Each record
		// therefore holds only whole triples, which the loader relies on.
		int maxbaos = 1024 * 4;

		// write out the contacts
		RosterItem currentroster = null;
		int contactscnt = c.roster.contacts.size();
		for (int i = 0; i < contactscnt; i++) {
			currentroster = ((RosterItem) c.roster.contacts.elementAt(i));
			dos.writeUTF(currentroster.getJid());
			dos.writeUTF(currentroster.getDisplayName());
			dos.writeUTF(currentroster.getSubscription());

			if (baos.size() >= maxbaos) {
				data = baos.toByteArray();
				contacts.addRecord(data, 0, data.length);
				// toByteArray does not empty the buffer, so a new stream starts each record.
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
			}
		}

		// Flushes the contacts left under the threshold; with zero contacts no record is added and
		// the store stays empty.
		if (baos.size() > 0) {
			data = baos.toByteArray();
			contacts.addRecord(data, 0, data.length);
		}
		contacts.closeRecordStore();
	}

	
	/**
	 * Throws a plain Exception when no contact store exists. Records are read by id from 1 to
	 * getNumRecords, which matches the ids a freshly recreated store receives from saveContacts.
	 */
	public static void loadContacts(Colibry c) throws Exception, IOException,
			RecordStoreException {

		int i = 0;
		String[] stores = null;
		boolean rsok = false;
		stores = RecordStore.listRecordStores();
		// check whether the contact store exists
		for (i = 0; i < stores.length; i++) {
			if (stores[i].equals("contactlist"))
				rsok = true;
		}
		// if not there, fail
		if (rsok == false) {
			throw new Exception();
		}
		// else read the rs
		else {
			RecordStore rs = RecordStore.openRecordStore("contactlist", false);
				String jid, displayName, subscription;
			// get the bytes
			byte[] data = null;
			int k;
			k = 1;
			// The collections and free-memory readings only feed the usage figure printed after
			// loading.
			System.gc();
			long memorystarty = Runtime.getRuntime().freeMemory();
			// the stored list replaces the roster once, before its first record
			if (c.roster.contacts.size() > 0) {
				c.roster.clearAll();
			}
			// loop through the records
			while (k <= rs.getNumRecords()) {
				// get the next record
				data = rs.getRecord(k++);
				// Create a stream
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				// get contacts
				while (dis.available() > 0) {
					jid = dis.readUTF();
					displayName = dis.readUTF();
					subscription = dis.readUTF();
					c.roster.contacts
							.addElement(new RosterItem(jid, displayName, subscription));
				}
			}
			System.gc();
			long memoryendy = Runtime.getRuntime().freeMemory();
			System.out.println("clload mem used: " + (memorystarty - memoryendy));
			// close the rs
			rs.closeRecordStore();
		}
	}
	
	
	/**
	 * Drops the whole history; the exception for a missing store is ignored.
	 */
	public static void deleteMessages() {
		try {
			RecordStore.deleteRecordStore("messages");	
		} catch (Exception e) {}
	}


	/**
	 * Returns null both when there are no messages and on any failure, otherwise one HistoryRecord
	 * per record with the text trimmed. With no comparator, the enumeration order is left to the
	 * implementation.
	 */
	public static Vector loadMessages() {
		byte[] data = null;
		ByteArrayInputStream bais;
		DataInputStream dis;
		RecordStore rs = null;
		Vector vc = new Vector();
		try {
			// Opening with create set makes the first call create an empty store and return null.
			rs = RecordStore.openRecordStore("messages", true);
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return null;
			}
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				data = rs.getRecord(re.nextRecordId());
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				vc.addElement(new HistoryRecord(dis.readUTF().trim()));
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			return null;
		}
		System.gc();
		return vc;
	}

	
	/**
	 * Appends one record per message; failures are printed, not thrown, and nothing is written if
	 * the store cannot be opened.
	 */
	public static void saveMessage(String message) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("messages", true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		byte[] data;

		try {
			dos.writeUTF(message);
		} catch (IOException e) {
			e.printStackTrace();
		}

		data = baos.toByteArray();
		try {
			rs.addRecord(data, 0, data.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

	}

	
	public static void saveAccount(String username, String domain, String pass,
			boolean save, String ip) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		byte[] by;

		try {
			dos.writeUTF(username);
			dos.writeUTF(domain);
			// An unsaved password is stored as an empty string; the flag written next lets the
			// loader tell it apart.
			dos.writeUTF(save ? pass : "");
			dos.writeBoolean(save);
			dos.writeUTF(ip);
		} catch (IOException e) {
			e.printStackTrace();
		}

		by = baos.toByteArray();

		RecordStore rs = null;
		try {
			// Deleting the old store keeps a single account record.
			RecordStore.deleteRecordStore("mimaccount");
		} catch (Exception e) {
		}
		// open the account store, creating it if needed
		try {
			rs = RecordStore.openRecordStore("mimaccount", true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		try {
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(by, 0, by.length);

			}
			else
			{
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				int recid = re.nextRecordId();
				rs.setRecord(recid, by, 0, by.length);
			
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
	 * Returns null when no account is stored; otherwise a table with login, server and ip, plus
	 * pass only when it was saved. A read failure leaves the table partly filled or empty.
	 */
	public static Hashtable loadAccount() {
		byte[] data = null;
		ByteArrayInputStream bais;
		DataInputStream dis;
		RecordStore rs = null;
		Hashtable h = new Hashtable();

		try {
			rs = RecordStore.openRecordStore("mimaccount", true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		String username;
		String domain;
		String pass;
		boolean save;
		String ip;
		try {
			// first, check that we have an account set
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return null;
			}

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			data = rs.getRecord(re.nextRecordId());
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			username = dis.readUTF();
			domain = dis.readUTF();
			pass = dis.readUTF();
			save = dis.readBoolean();
			ip = dis.readUTF();
			// Clearing the password here makes the check below drop the pass key.
			if (save == false)
				pass = null;
			// get the information we need
			h.put("login", new String(username));
			h.put("server", new String(domain));
			// an unsaved password is left out of the table
			if (pass != null)
				h.put("pass", new String(pass));
			h.put("ip", new String(ip));
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// close the record store
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		return h;
	}

	
	/**
	 * Writes eleven fields in the order loadSettings reads them. Every key must be present with
	 * the cast type; a missing key throws NullPointerException out of the method, as only
	 * IOException is caught.
	 */
	public static void saveSettings(Hashtable h) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		byte[] by;

		try {
			dos.writeInt(((Integer) h.get("Sound")).intValue());
			dos.writeInt(((Integer) h.get("Leds")).intValue());
			dos.writeBoolean((Boolean) h.get("viewAll"));
			dos.writeInt(((Integer) h.get("serverPort")).intValue());
			dos.writeBoolean(((Boolean) h.get("AutoLogin")).booleanValue());
			dos.writeBoolean(((Boolean) h.get("Vibra")).booleanValue());
			dos.writeUTF(((String) h.get("GSServ")));
			dos.writeUTF(((String) h.get("GSNick")));
			dos.writeInt((Integer) h.get("gmt"));
			dos.writeInt((Integer) h.get("gmtl"));
			dos.writeInt((Integer) h.get("priority"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		by = baos.toByteArray();

		RecordStore rs = null;
		try {
			RecordStore.deleteRecordStore("mimsettings");
		} catch (Exception e) {
		}
		// open the settings store, creating it if needed
		try {
			rs = RecordStore.openRecordStore("mimsettings", true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		try {
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(by, 0, by.length);
			
			}
			else
			{
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				int recid = re.nextRecordId();
				rs.setRecord(recid, by, 0, by.length);
			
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
	 * Returns an empty table when no settings record exists. All fields are read before any is
	 * put, except priority.
	 */
	public static Hashtable loadSettings() {
		byte[] data = null;
		ByteArrayInputStream bais;
		DataInputStream dis;
		RecordStore rs = null;
		Hashtable h = new Hashtable();
		try {
			rs = RecordStore.openRecordStore("mimsettings", true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		String GSServer;
		String GSNick;
		int sound;
		int leds;
		boolean viewAll;
		int port;
		boolean confLogin;
		boolean vibra;
		int gmt, gmtl;
		try {
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return h;
			}

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			data = rs.getRecord(re.nextRecordId());
			// now, parse the settings
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			sound = dis.readInt();
			leds = dis.readInt();
			viewAll = dis.readBoolean();
			port = dis.readInt();
			confLogin = dis.readBoolean();
			vibra = dis.readBoolean();
			GSServer = dis.readUTF();
			GSNick = dis.readUTF();
			gmt = dis.readInt();
			gmtl = dis.readInt();
			// put the info in hashtable
			h.put("Sound", new Integer(sound));
			h.put("Leds", new Integer(leds));
			h.put("viewAll", new Boolean(viewAll));
			h.put("serverPort", new Integer(port));
			h.put("AutoLogin", new Boolean(confLogin));
			h.put("Vibra", new Boolean(vibra));
			h.put("GSServ", new String(GSServer));
			h.put("GSNick", new String(GSNick));
			h.put("gmt", new Integer(gmt));
			h.put("gmtl", new Integer(gmtl));
			// read last: settings saved without a priority keep the rest
			h.put("priority", new Integer(dis.readInt()));
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// close the record store
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		return h;
	}
}
