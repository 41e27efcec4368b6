import java.util.Hashtable;

public class IqStanza extends XmlNode {
	public IqStanza(XmlNode parent,Hashtable attributes) {
		super(parent,attributes);
	}
	
	/**
   * @return the tag name of this node
   */
  public String getTagName() {
    // Every IqStanza serializes as <iq>...</iq>, whatever tag name was passed in.
    return "iq";
  }
	
	
}
