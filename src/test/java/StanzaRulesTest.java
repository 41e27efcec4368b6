import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The rules messages rest on: escaping on the way out and in, and the delay stamp with its shift.
 */
public class StanzaRulesTest {

	/** What XmlParser hands on: open tags with their attributes, texts, close tags. */
	private static String parse(String xml) throws Exception {
		final StringBuffer events = new StringBuffer();
		new XmlParser(new ResponseListener() {
			public void onStartTag(String name, Hashtable attributes) {
				events.append("<" + name + (attributes == null ? "" : attributes.toString()) + ">");
			}

			public void onText(String text) {
				events.append(text);
			}

			public void onEndTag(String name) {
				events.append("</" + name + ">");
			}
		}).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return events.toString();
	}

	@Test
	public void textIsEscapedOnceOnTheWayOut() {
		String xml = new MessageStanza("bob@example.org", "don't & <b> \"q\"", "chat").toString();
		assertTrue(xml, xml.contains("<body>don&apos;t &amp; &lt;b&gt; &quot;q&quot;</body>"));
	}

	@Test
	public void entitiesAndUtf8AreDecodedOnTheWayIn() throws Exception {
		assertEquals("<stream:stream{id=s1}><message{from=bob@example.org/x y}><body>don't & <b> \"q\" \u00e9</body></message>",
				parse("<?xml version='1.0'?><stream:stream id='s1'><message from='bob@example.org/x y'>"
						+ "<body>don&apos;t &amp; &lt;b&gt; &quot;q&quot; \u00e9</body></message>"));
	}

	@Test
	public void parsingStopsWhenTheRootElementCloses() throws Exception {
		assertEquals("<stream:stream{}></stream:stream>", parse("<stream:stream ></stream:stream><message>"));
	}

	@Test
	public void numericReferencesAndFourByteCharactersAreDecodedToTheEnd() throws Exception {
		assertEquals("<stream:stream><body>\u00e9\u00e9 \uD83D\uDE00</body>end",
				parse("<stream:stream><body>&#233;&#xE9; \uD83D\uDE00</body>end"));
	}

	@Test
	public void quotesStayInTextAndDelimitAttributeValues() throws Exception {
		assertEquals("<stream:stream><message{from=bob@example.org/x y}><body>say \"hi</body><x{a=1}></x><item{name=O'Brien}></item></message>",
				parse("<stream:stream><message from=\"bob@example.org/x y\"><body>say \"hi</body><x a='1' /><item name='O&apos;Brien'/></message>"));
	}

	@Test
	public void repliesWithoutOptionalPartsAreRead() throws Exception {
		assertNull(new XmlNode("body", null, null).getAttribute("xmlns"));
		IqStanza iq = new IqStanza(null, null);
		XmlNode error = new XmlNode("error", iq, null);
		error.setAttribute("type", "cancel");
		iq.addChild(error);
		assertEquals("cancel", new JabberIq().getErrorDetails(iq).get("type"));
		XmlNode query = new XmlNode("query", iq, null);
		XmlNode item = new XmlNode("item", query, null);
		item.setAttribute("jid", "42@icq.example.org");
		query.addChild(item);
		iq.addChild(query);
		assertEquals("42@icq.example.org", ((DiscoItem) new JabberIq().parseDiscoItems(iq).elementAt(0)).getField("jid"));
	}

	private static MessageElement delayed(String stamp) {
		MessageElement message = new MessageElement(null, new Hashtable());
		Hashtable attributes = new Hashtable();
		attributes.put("xmlns", "jabber:x:delay");
		attributes.put("stamp", stamp);
		message.addChild(new XmlNode("x", message, attributes));
		return message;
	}

	@Test
	public void delayStampIsShiftedAcrossMidnight() {
		assertEquals("19.12.2026 01:30", delayed("20261218T23:30:05").getFormattedDelay(2));
		assertEquals("18.12.2026 20:30", delayed("20261218T23:30:05").getFormattedDelay(-3));
	}

	@Test
	public void missingOrShortStampGivesNoTime() {
		assertEquals("", new MessageElement("bob@example.org", "hi", "chat").getFormattedDelay(0));
		assertEquals("", delayed("2026121").getFormattedDelay(0));
	}
}
