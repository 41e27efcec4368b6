/*
 * Collects search criteria in ten text fields and turns them into a jabber:iq:search set request.
 * buildQuery reads form item i as the value of element fieldNames[i]. It skips empty fields,
 * XML-escapes the rest, and appends them under one query element addressed to "icq." followed by
 * the given address.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Search form
 * 
 */
public class SearchForm extends Form {
	private String[] fieldNames = new String[] { "username", "email", "nick", "first",
			"last", "age_min", "age_max", "city", "sex", "online" };

	public SearchForm(String address) {
		super("Search");
		 // Uin
		 append(new TextField("UIN ", "", 50, TextField.NUMERIC));
		// Email
		append(new TextField("Email ", "", 50, TextField.ANY));
		        // Nick 
		        append(new TextField("Nick ", "", 50, TextField.ANY));
		        // First
		        append(new TextField("First ", "", 50, TextField.ANY));
		        // Last 
		        append(new TextField("Last ", "", 50, TextField.ANY));
		        // Age min
		         append(new TextField("Age Min ", "", 10, TextField.NUMERIC));
		            // Age max
		            append(new TextField("Age Max ", "", 10,TextField.NUMERIC));
		            // City
		        append(new TextField("City ", "", 256, TextField.ANY));
		            // Sex
		        append(new TextField("Sex ", "", 7, TextField.ANY));
		            // Online
		            append(new TextField("Online ", "", 7, TextField.ANY));
	}

	/**
	 * Construct query from search form
	 */
	public IqStanza buildQuery(String address) {
		// init stanza
		IqStanza query = new IqStanza(null, null);
		// create query
		XmlNode queryElem = new XmlNode("query", query, null);
		// set attributes
		query.setAttribute("id", "1010");
		query.setAttribute("type", "set");
		// ICQ gateway address
		String search_addr = new StringBuffer().append("icq.").append(address)
				.toString();
		// set "to" field
		query.setAttribute("to", search_addr);
		// get field values from form
		queryElem.setAttribute("xmlns", "jabber:iq:search");
		// Relies on the constructor appending exactly ten TextFields in fieldNames order: item 0
		// (UIN) becomes username, item 1 (Email) becomes email, and so on. Each get(i) is cast to
		// TextField, so any other item type at that index throws ClassCastException.
		for (int i = 0; i <= 9; i++) {
			XmlNode currNode = new XmlNode(fieldNames[i], null, null);
			String fieldStr = null;
			if (((TextField) get(i)).getString().length() != 0) {
				fieldStr = ((TextField) get(i)).getString();
				fieldStr = TextUtil.escapeXml(fieldStr);
				currNode.appendText(fieldStr);
				queryElem.addChild(currNode);
			}
                        fieldStr=null;
		}
		query.addChild(queryElem);
		return query;
	}
}
