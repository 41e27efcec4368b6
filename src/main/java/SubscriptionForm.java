/*
 * Shows one text item, replacing whatever the form held before on each setText call.
 */
import javax.microedition.lcdui.Form;

public class SubscriptionForm extends Form
{
    private String text = null;
    
    public SubscriptionForm()
    {
        super("");
    }

    public void setText(String newText)
    {
        text = new String(newText);

        while (this.size() > 0)
            delete(0);

        append(text);
    }
}
