import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents an XML node or XML element. Each node can have any
 * number of child nodes (including text nodes) and can also have attributes.
 */
public class XmlNode {
	// tag name of this node
	private String tagName;
	// child objects (XmlNodes)
	protected Vector children;
	// text that surrounds the child nodes
	protected StringBuffer text = null;
	// the parent node of this node
	protected XmlNode parent;
	// name/value pairs for this nodes attributes
	protected Hashtable attributes;

	/**
	 * Non-arg contstructor, creates an element with a tagname of unknown
	 */
	public XmlNode() {
		// Starts with tag "unknown", no parent and no attributes; attributes stays null until the
		// first setAttribute call.
		this("unknown", null, null);
	}

	/**
	 * Creates an XmlNode with tagname="unknown".
	 * 
	 * @param parent
	 *            the parent node of this node
	 * @param attributes
	 *            a Hastable of name/value pairs for this nodes attributes
	 */
	public XmlNode(XmlNode parent, Hashtable attributes) {
		this("unknown", parent, attributes);
	}

	/**
	 * @param tagName
	 *            the tag name of the XmlNode
	 * @param parent
	 *            the parent node of this node
	 * @param attributes
	 *            a Hastable of name/value pairs for this nodes attributes
	 * 
	 */
	public XmlNode(String tagName, XmlNode parent, Hashtable attributes) {
		this.parent = parent;
		this.attributes = attributes;
		this.tagName = tagName;
	}

	/**
	 * Add a new child node to this node
	 * 
	 * @param child
	 *            the child node to add
	 */
	public synchronized void addChild(XmlNode child) {
		// Children are created lazily, so getChildren returns null, not an empty Vector, until the
		// first addChild.
		if (this.children == null) {
			this.children = new Vector();
		}
		children.addElement(child);
	}

	/**
	 * append text to this node
	 * 
	 * @param t
	 *            the text to append
	 */
	public synchronized void appendText(String t) {
		if (text == null) {
			text = new StringBuffer();
		}
		text.append(t);
	}

	/**
	 * @return the parent node.
	 */
	public synchronized XmlNode getParent() {
		return parent;
	}

	/**
	 * @return the text of this node, or an empty string if there is none.
	 */
	public synchronized String getText() {
		// Text is null until the first appendText, so a node with no text reads as "".
		if (text == null) {
			return "";
		} else
			return text.toString();
	}

	public synchronized String getAttribute(String name) {
		// A node made without attributes has none until the first setAttribute.
		if (this.attributes == null)
			return null;
		return (String) this.attributes.get(name);
	}

	/**
	 * Sets a new attribute in this node
	 * 
	 * @param name
	 *            the name of the attribute
	 * @param value
	 *            the value of the attribute
	 */
	public synchronized void setAttribute(String name, String value) {
		// A null name or value is ignored rather than stored, since Hashtable rejects null keys
		// and values. The table is created on the first accepted pair.
		if (name == null || value == null) {
			return;
		}
		if (this.attributes == null) {
			this.attributes = new Hashtable();
		}
		attributes.put(name, value);
	}

	/**
	 * @return the children of this XmlNode
	 */
	public Vector getChildren() {
		return children;
	}

	/**
	 * @return the xml content of this object
	 */
	public synchronized String toString() {
		// All text is written before any child, so text that sat between children is not kept in
		// place. A node "a" with text "x<" and child "b" gives <a>x&lt;<b></b></a>.
		StringBuffer xmlBuf = new StringBuffer(openTag());
		if (text != null) {
			xmlBuf.append(escape(text.toString()));
		}
		if (children != null) {
			Enumeration enumer = children.elements();
			while (enumer.hasMoreElements()) {
				xmlBuf.append(((XmlNode) enumer.nextElement()).toString());
			}
		}
		xmlBuf.append(closeTag());
		return xmlBuf.toString();
	}

	/**
	 * Appends attribute names/values from the attributes Hastable to a
	 * StringBuffer
	 * 
	 * @param openTag
	 *            the string buffer that will receive the attribute
	 *            names/values
	 */
	protected synchronized void appendAttributes(StringBuffer openTag) {
		// Attributes come out in Hashtable enumeration order, not in the order they were set.
		Enumeration enumer = this.attributes.keys();
		while (enumer.hasMoreElements()) {
			String attrName = (String) enumer.nextElement();
			String attrValue = (String) this.attributes.get(attrName);
			openTag.append(' ');
			openTag.append(attrName);
			openTag.append("=\"");
			openTag.append(escape(attrValue));
			openTag.append('"');
		}
	}

	/**
	 * Null becomes "". Only the five XML special characters are replaced, so a&"b becomes
	 * a&amp;&quot;b.
	 */
	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Returns the opening XML tag of this node : <tag><\tag> you can override
	 * this method for special treatment of the start tag
	 * 
	 * @return the xml content of this object
	 */
	public String openTag() {
		// Uses getTagName() rather than the field, so subclasses that override it get their own
		// name in both the open and the close tag.
		StringBuffer openTag = new StringBuffer("<");
		openTag.append(getTagName());
		if (this.attributes != null) {
			appendAttributes(openTag);
		}
		openTag.append('>');
		return openTag.toString();
	}

	/**
	 * Returns the closing XML tag of this node : <tag><\tag> you can override
	 * this method for special treatment of the closing tag
	 * 
	 * @return the xml content of this object
	 */
	public String closeTag() {
		StringBuffer closeTag = new StringBuffer("</");
		closeTag.append(getTagName());
		closeTag.append('>');
		return closeTag.toString();
	}

	/**
	 * @return the tag name of this node
	 */
	public String getTagName() {
		return tagName;
	}
}
