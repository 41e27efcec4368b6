/*
 * Builds outgoing chat messages with to and type attributes and an optional body child, and reads
 * incoming ones. Both readers scan the node's child list: getBody takes the text of the first body
 * child, and formatDelayedStamp takes the stamp of the last jabber:x:delay child. The stamp is
 * parsed into a shifted local time. Both return an empty string when nothing matches or parsing
 * fails.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class MessageStanza extends XmlNode {
	public MessageStanza(String to, String body, String type) {
		// setAttribute ignores null values, so a null to or type leaves that attribute absent.
		setAttribute("to", to);
		setAttribute("type", type);
		if (body != null) {
			setBody(body);
		}
	}
	public MessageStanza(XmlNode parent,Hashtable attributes) {
		super(parent,attributes);
	}
	public void setBody(String b)
	{
		XmlNode t = new XmlNode("body",null,null);
		t.appendText(b);
		addChild(t);
	}
	/**
	 * Returns the first child whose tag matches; empty string when there are no children, no match
	 * or any exception.
	 */
	private String getChildText(String tag)
	{		
		try{
			if(children == null){return "";}
			for( int i = 0; i < children.size(); i++ )
			{
				XmlNode c = (XmlNode)children.elementAt(i);
				if(c.getTagName().equals(tag) )
				{ 
					return c.getText();	
				}
			}
			return "";
		}
		catch(Exception ex)
		{return "";}
	}
	public synchronized String getBody()
	{
		return getChildText("body");
	}
	/**
	 * Formats the jabber:x:delay stamp as "dd.mm.yyyy hh:mm", shifted by the
	 * given number of hours.
	 */
	public synchronized String formatDelayedStamp(int timezone)
	{
		try{
		String d = "";
		String t = "";
		if(children == null){return "";}
		// The loop does not stop at a match, so the last jabber:x:delay child wins.
		for( int i = 0; i < children.size(); i++ )
		{
			XmlNode c = (XmlNode)children.elementAt(i);
			if(c.getTagName().equals("x") && c.getAttribute("xmlns").equals("jabber:x:delay"))
			{ 
					d = c.getAttribute("stamp");
			}
		}
		if(d.length() > 0)
		{
			Calendar cal = Calendar.getInstance();
			// Read by fixed positions: year from characters 0-3, month 4-5, day 6-7, hour 9-10,
			// minute 12-13, second 15-16; the month is reduced by 1 because Calendar months count
			// from 0.
			cal.set(Calendar.YEAR,Integer.parseInt(d.substring(0,4)));
			cal.set(Calendar.MONTH,Integer.parseInt(d.substring(4,6))-1);
			cal.set(Calendar.DATE,Integer.parseInt(d.substring(6,8)));
			cal.set(Calendar.HOUR_OF_DAY,Integer.parseInt(d.substring(9,11)));
			cal.set(Calendar.MINUTE,Integer.parseInt(d.substring(12,14)));
			cal.set(Calendar.SECOND,Integer.parseInt(d.substring(15,17)));
			Date date = cal.getTime();
			// The shift is hours times 3,600,000 ms; with timezone 2, 23:30 becomes 01:30, and
			// Calendar rolls the day forward.
			date.setTime(date.getTime()+(timezone*60*60*1000) );
			cal.setTime(date);
			date=null;
			System.gc();
			t=padTwoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
			    padTwoDigits(cal.get(Calendar.MINUTE));
			return padTwoDigits(cal.get(Calendar.DAY_OF_MONTH))+"."+ 
			(padTwoDigits(cal.get(Calendar.MONTH) + 1))+"."+cal.get(Calendar.YEAR) + " "+ t;
		}	
		return "";
		}
		catch (Exception e){return ""; }
	}

	/**
	 * Pads 0-9 with a leading zero: 5 gives "05", 12 gives "12".
	 */
	public static String padTwoDigits(int value) {

		if (value < 10) {
			return "0" + String.valueOf(value);
		} else {
			return String.valueOf(value);
		}

	}

	/**
	 * @return the tag name of this node
	 */
	public String getTagName() {
		return "message";
	}
}
