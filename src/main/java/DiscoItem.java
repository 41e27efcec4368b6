/*
 * Wraps one discovery item's attribute table and derives parts of the jid stored under "jid".
 */
import java.util.Hashtable;

public class DiscoItem {
	private Hashtable attributes;

	public DiscoItem(Hashtable attributes) {
		this.attributes = attributes;
	}

	/**
	 * Cuts at the first slash, so "a@b/c" gives "a@b"; a jid with no slash is returned whole.
	 */
	public String getBareJid() {
		String cur_jid;
		int slash_index;
		String jid;

		cur_jid = ((String) attributes.get("jid")).toString();
		slash_index = cur_jid.indexOf('/');

		if (slash_index == -1)
			jid = cur_jid;
		else
			jid = cur_jid.substring(0, slash_index);

		return jid;
	}

	public String getUsername() {
		String cur_jid;
		int at_index;
		String ret;

		cur_jid = ((String) attributes.get("jid")).toString();
		at_index = cur_jid.indexOf('@');

		if (at_index == -1)
			ret = null;
		else
			ret = cur_jid.substring(0, at_index);

		return ret;
	}

	public String getField(String name) {
		return ((String) attributes.get(name)).toString();
	}
}
