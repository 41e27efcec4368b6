import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A list canvas of text rows. Each row is kept as a HistoryRecord: its text, the index of its
 * icon in the image list (-1 for none), its colour and its font style.
 */
public class ItemList extends ListCanvas {

	private Vector items = new Vector();

	public ItemList(String title) {
		super(title);
	}

	protected int getItemCount() {
		return items.size();
	}

	protected void fillItem(int index, HistoryRecord lc) {
		((HistoryRecord) items.elementAt(index)).copyTo(lc);
	}

	/**
	 * Builds one row; a null text is shown as an empty row.
	 */
	protected HistoryRecord createItem(String text, int icon, int colour, int style) {
		HistoryRecord item = new HistoryRecord(text == null ? "" : text);
		item.iconIndex = icon;
		item.color = colour;
		item.fontStyle = style;
		return item;
	}

	private HistoryRecord createItem(String text, int icon, boolean bold) {
		return createItem(text, icon, 0, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
	}

	protected synchronized void addItem(int index, HistoryRecord item) {
		items.insertElementAt(item, index);
		itemsChanged();
	}

	public void appendItem(String text, int icon, boolean bold) {
		addItem(items.size(), createItem(text, icon, bold));
	}

	public void insertItem(int index, String text, int icon, boolean bold) {
		addItem(index, createItem(text, icon, bold));
	}

	public synchronized void replaceItem(int index, String text, int icon, boolean bold) {
		items.setElementAt(createItem(text, icon, bold), index);
		repaintIfVisible();
	}

	public synchronized void removeItem(int index) {
		items.removeElementAt(index);
		itemsChanged();
	}

	public synchronized void clearItems() {
		items.removeAllElements();
		itemsChanged();
	}

	public String getItemText(int index) {
		return ((HistoryRecord) items.elementAt(index)).text;
	}

	public int getSize() {
		return items.size();
	}

	/**
	 * The selected row, or -1 when the list is empty.
	 */
	public int getSelectedRow() {
		if (items.size() == 0) {
			return -1;
		}
		return getSelectedIndex();
	}

	public void beginBatch() {
		suspend();
	}

	public void endBatch() {
		resume();
	}

	public void setImageList(ImageList images) {
		setIconProvider(images);
	}

	public String getTitle() {
		return getHeaderTitle();
	}

	public void setTitle(String title) {
		setHeaderTitle(title);
	}

	/**
	 * Keeps the selection on an existing row after rows were added or removed.
	 */
	private void itemsChanged() {
		int size = items.size();
		if (getSelectedIndex() >= size) {
			setSelectedIndex(size - 1);
		}
		if (getSelectedIndex() < 0 && size > 0) {
			setSelectedIndex(0);
		}
		repaintIfVisible();
	}
}
