import java.util.Hashtable;

/**
 * Response Listener interface
 * 
 */
public interface ResponseListener {
	/**
	 * Parser callbacks: onResult for a start tag with its attributes, onError for the text
	 * between tags, onNotify for an end tag.
	 */
	public void onResult(String name, Hashtable attributes);
	public void onError(String text);
	public void onNotify(String name);	
}
