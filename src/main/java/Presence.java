/*
 * Models a presence stanza as an XML node that always reports the element name presence, from
 * parsed attributes or empty.
 */
import java.util.Hashtable;

/**
 * User status representation class
 * @see XmlNode
 */
public class Presence extends XmlNode 
{
    /**
     * Constructs a presence object with the given attributes
     */
    public Presence(XmlNode parent, Hashtable attrs) 
    {
        super(parent, attrs);
    }

    public Presence() 
    {
        // Delegates with no parent and no attributes.
        this(null, null);
    }

    public String getTagName() 
    {
        return "presence";
    }
}
