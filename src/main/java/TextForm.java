/*
 * Titleless Form whose setText replaces all of its items with one string item.
 */
import javax.microedition.lcdui.Form;

public class TextForm extends Form {
	
	private String text = null;
		
	public TextForm() {
		super("");
	}
	
	public void setText(final String s) {
		this.text = new String(s);
		while (this.size() > 0) {
			this.delete(0);
			
		}
		this.append(this.text);
	}
}
