/**
 * Callback interface through which the connection reports the opened stream (onComplete), each
 * received top-level XmlNode and its end (onError, with null when it ended without an exception).
 */
public interface TaskListener
{
    public void onComplete();
    public void onResult(XmlNode resultNode);
    public void onError(Exception e);
}
