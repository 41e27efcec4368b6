import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * A screen of text lines, such as a contact's vCard. display and displayable, the screen shown
 * before, are kept for subclasses that return to it.
 */
public class TextCanvas extends ItemList {

	protected Display display;

	protected Displayable displayable;

	public TextCanvas(String title, Display display, Displayable displayable) {
		super(title);
		this.display = display;
		this.displayable = displayable;
	}

	public void appendText(String text, int colour, int style) {
		addItem(getSize(), createItem(text, -1, colour, style));
	}

	/**
	 * Adds the text as rows that fit the screen's width, broken at spaces where it can be and at
	 * line ends.
	 */
	public void wrapText(String text, int colour, int style) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_MEDIUM);
		int width = getWidth() - getScrollbarWidth() - 4;
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length() && text.charAt(end) != '\n'
					&& font.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
				end = lastSpace;
			} else if (end == start && text.charAt(end) != '\n') {
				end++;
			}
			appendText(text.substring(start, end), colour, style);
			start = end;
			if (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
				start++;
			}
		}
	}
}
