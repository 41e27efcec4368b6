/*
 * Callback for received message bodies with item tables, errors and status text.
 */
import java.util.Hashtable;

public interface MessageListener {

  public void handleMessage(String body, Hashtable itemHash);

  public void handleError(String description);

  public void handleStatus(String status);

}
