/**
 * Callback interface through which the connection reports the opened stream, each
 * received top-level XmlNode and its end (onError, with null when it ended without an exception).
 */
public interface TaskListener
{
    public void onStreamOpened();
    public void onResult(XmlNode resultNode);
    public void onError(Exception e);
}
