import java.util.Hashtable;

/**
 * Response Listener interface
 * 
 */
public interface ResponseListener {
	/**
	 * Parser callbacks: onStartTag for a start tag with its attributes, onText for the text
	 * between tags, onEndTag for an end tag.
	 */
	public void onStartTag(String name, Hashtable attributes);
	public void onText(String text);
	public void onEndTag(String name);	
}
