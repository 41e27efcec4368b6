import java.util.Hashtable;

public class PresenceStanza extends XmlNode {
	public PresenceStanza(XmlNode parent,Hashtable attributes) {
		super(parent,attributes);
	}
	/**
	 * No parent and no attributes; the table is created on the first setAttribute, and the node
	 * serializes as <presence>.
	 */
	public PresenceStanza() {
		this(null,null);
	}

	
	/**
   * @return the tag name of this node
   */
  public String getTagName() {
    return "presence";
  }
	
	
}
