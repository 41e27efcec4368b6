/**
 * Callback interface through which a task reports completion, XmlNode results and exceptions.
 */
public interface TaskListener
{
    public void onComplete();
    public void onResult(XmlNode resultNode);
    public void onError(Exception e);
}
