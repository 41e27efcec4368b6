/*
 * Builds outgoing message stanzas with a recipient, a type and an optional body child, and reads
 * incoming ones by searching their child nodes. getBody returns the text of the first body child.
 * getFormattedDelay finds a delay child, parses its stamp by fixed character positions, shifts it
 * by a given number of hours and formats it as day.month.year hours:minutes. Every read returns an
 * empty string when nothing matches or an exception occurs.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Message stanza element.
 * @see XmlNode
 */
public class MessageElement extends XmlNode 
{
    
    /**   
     * The message body is optional and may be set later.
     */
    public MessageElement(String to, String message, String type) 
    {
        super();
        setAttribute("to", to);
        setAttribute("type", type);

        // With a null message no body child is added; setBody can add one later.
        if (message != null) 
            setBody(message);
    }
    
    
    public MessageElement(XmlNode parent, Hashtable attrs)
    {
        super(parent, attrs);
    }
    
    
    public void setBody(String body) 
    {
        // Each call appends a new body child, and getBody returns only the first, so calling it
        // twice leaves the later text unread.
        XmlNode ele = new XmlNode("body", null, null);
        ele.appendText(body);
        addChild(ele);
    }

    
    /**
     * @return the text of the first child node with the given name
     * 
     */
    
    private String getChildText(String name) 
    {
        try 
        {
            if (children == null)  
                return "";

            // Returns at the first child whose name matches, so later children with the same name
            // are ignored.
            for(int i = 0 ; i < children.size(); i++) 
            {
                XmlNode ele = (XmlNode)children.elementAt(i);

                if (ele.getTagName().equals(name)) 
                    return ele.getText();
            }

            return "";
        }
        catch (Exception e) 
        {
            // Any exception is reported as an empty string, the same result as a missing child.
            return "";
        }
    }

    
    /**
     * Returns the body of this message element, if any
     * @return string
     */
    
    public synchronized String getBody() 
    {
        return this.getChildText("body");
    }


    /**
     * Returns the timestamp of this message element, if any
     * @return string
     */
    
    public synchronized String getFormattedDelay(int localGmt) 
    {
        String fd = "";
        
        try 
        {
            String delay = "";

            if (children == null)  
                return "";

            for(int i = 0 ; i < children.size(); i++) 
            {
                XmlNode ele = (XmlNode)children.elementAt(i);

                // The loop does not stop at a match, so when several delay children exist the last
                // one's stamp is used.
                if (ele.getTagName().equals("x") && ele.getAttribute("xmlns").equals("jabber:x:delay"))
                    delay = ele.getAttribute("stamp");
            }

            if (delay.length() > 0)
            {
                Calendar calendar = Calendar.getInstance();
                
                // Fixed positions: characters 0-3 are the year, 4-5 the month, 6-7 the day, 9-10
                // the hour, 12-13 the minutes and 15-16 the seconds. A shorter or non-numeric
                // stamp throws, and the method returns an empty string.
                calendar.set(Calendar.YEAR,         Integer.parseInt(delay.substring(0, 4)));
                // Calendar months are zero-based, so a stamp month of 01 is stored as 0.
                calendar.set(Calendar.MONTH,        Integer.parseInt(delay.substring(4, 6)) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(delay.substring(6, 8)));
                calendar.set(Calendar.HOUR_OF_DAY,  Integer.parseInt(delay.substring(9, 11)));
                calendar.set(Calendar.MINUTE,       Integer.parseInt(delay.substring(12, 14)));
                calendar.set(Calendar.SECOND,       Integer.parseInt(delay.substring(15, 17)));

                Date d = calendar.getTime();

                // Shifts by whole hours: localGmt 3 adds 3*60*60*1000 = 10,800,000 ms.
                d.setTime(d.getTime() + ((localGmt * 60 * 60) * 1000));

                calendar.setTime(d);
                d = null;            
                System.gc();
                String time = MessageElement.twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + MessageElement.twoDigits(calendar.get(Calendar.MINUTE));

                // The month is raised by one again for display; the result reads like 05.11.2023
                // 14:07 with zero-padded fields.
                fd = MessageElement.twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + MessageElement.twoDigits(calendar.get(Calendar.MONTH) + 1) + "." + String.valueOf(calendar.get(Calendar.YEAR)) + " " + time;
            }
        }
        catch (Exception e) {}

        return fd;
    }

    
    public static String twoDigits(int value)
    {
        // Pads single digits, so 7 becomes "07" while 12 stays "12".
        if (value < 10)
            return new StringBuffer("0").append(String.valueOf(value)).toString();
        else
            return String.valueOf(value);
    }


    /**
     * @return the name of this element, as a string
     * 
     */
    
    public String getTagName() 
    {
        // Always "message", whatever name the parsed element had.
        return "message";
    }
}
