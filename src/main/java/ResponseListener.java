import java.util.Hashtable;

/**
 * Response Listener interface
 * 
 */
public interface ResponseListener {
	/**
	 * Receives the outcome: sender and attributes on success, or a message text.
	 */
	public void onResult(String from, Hashtable attribs);
	public void onError(String message);
	public void onNotify(String message);	
}
