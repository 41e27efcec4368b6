/*
 * Streaming XML parser that alternately reads text up to '<' and a tag up to '>', reporting each
 * to the ResponseListener as onText, onStartTag or onEndTag. It decodes UTF-8 by hand, turns
 * entity references into characters in text and attribute values, and splits tag attributes into a
 * Hashtable. The first opened tag is taken as the root; closing it, or reaching end of stream,
 * stops parse.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class XmlParser {

	private InputStream is;
	private ResponseListener dataDispatcher;
	private String rootTag = null;
	private boolean utf8Mode = true;
	private boolean running = false;

	public XmlParser(ResponseListener dataDispatcher) {
		this.dataDispatcher = dataDispatcher;
	}

	private boolean isWhitespace(char c) {
		if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
			return true;
		else
			return false;
	}

	/**
	 * Returns -1 at end of stream, otherwise one code point built from one to four bytes, with the
	 * lead byte's high nibble picking the length. Bytes C3 A9 give (0x03 << 6) + 0x29 = 0xE9.
	 */
	public int readUtf8Char() throws IOException {

		int result = -1;
		int c1 = is.read();

		if (c1 == -1)
			return result;

		if (!utf8Mode)
			return c1;

		c1 = c1 & 0xff;

		// Determine number of bytes in the utf-8 character.
		int length = 0;
		// A lead byte with nibble 8 to 11 matches no case and returns -1, which callers treat as
		// end of stream.
		switch (c1 >> 4) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			result = c1;
			break;
		case 12:
		case 13:
			result = ((c1 & 0x1F) << 6);
			// End of stream here yields -1, whose 0xC0 bits fail the continuation check and throw.
			c1 = is.read();
			if ((c1 & 0xC0) != 0x80)
				throw new IOException("Bad UTF-8 Encoding encountered");
			result += (c1 & 0x3F);
			break;
		case 14:
			result = ((c1 & 0x0F) << 6);
			c1 = is.read();
			if ((c1 & 0xC0) != 0x80)
				throw new IOException("Bad UTF-8 Encoding encountered");
			result = (result + (c1 & 0x3F)) << 6;
			c1 = is.read();
			if ((c1 & 0xC0) != 0x80)
				throw new IOException("Bad UTF-8 Encoding encountered");
			result += (c1 & 0x3F);
			break;
		case 15:
			result = ((c1 & 0x07) << 6);
			c1 = is.read();
			if ((c1 & 0xC0) != 0x80)
				throw new IOException("Bad UTF-8 Encoding encountered");
			result = (result + (c1 & 0x3F)) << 6;
			c1 = is.read();
			if ((c1 & 0xC0) != 0x80)
				throw new IOException("Bad UTF-8 Encoding encountered");
			result = (result + (c1 & 0x3F)) << 6;
			c1 = is.read();
			if ((c1 & 0xC0) != 0x80)
				throw new IOException("Bad UTF-8 Encoding encountered");
			result += (c1 & 0x3F);
			break;
		}
		return result;
	}

	// A code above U+FFFF goes in as its UTF-16 surrogate pair.
	private void appendCode(StringBuffer output, int c) {
		// For 0x1F600: 0xD7C0 + 0x7D = 0xD83D, then 0xDC00 + 0x200 = 0xDE00.
		if (c > 0xFFFF) {
			output.append((char) (0xD7C0 + (c >> 10)));
			output.append((char) (0xDC00 + (c & 0x3FF)));
		} else
			output.append((char) c);
	}

	/**
	 * Reads until endMatcher matches, leaving the delimiter out of the result. With tagEndMatcher
	 * a '>' inside double quotes does not end the read; with textEndMatcher entities are decoded
	 * as they arrive.
	 */
	private String readText(CodeMatcher endMatcher) throws IOException,
			ParseStopException {

		StringBuffer output = new StringBuffer();
		StringBuffer entityBuf = new StringBuffer();
		boolean quoteMode = false;
		boolean escapeMode = false;

		// Nothing left to read at the start stops the whole parse through ParseStopException.
		int c = readUtf8Char();
		if (c == -1)
			throw new ParseStopException();

		// Handle Attribute Values
		if (c == '"')
			quoteMode = true;
		// Handle Escape Sequences
		else if (c == '&')
			escapeMode = true;

		// Quotes hold a '>' inside an attribute value; in text they are plain characters.
		while (c != -1 && ((quoteMode && endMatcher == tagEndMatcher) || escapeMode || !endMatcher.matches(c))) {
			if (escapeMode) {
				// For &#xE9; the entity text is #xE9, parsed as hex to 0xE9. A named entity not
				// listed, such as &nbsp;, adds nothing; an unparsable number adds a space.
				if (c == ';') {
					escapeMode = false;
					String entity = entityBuf.toString();
					entityBuf = new StringBuffer();
					if (entity.equals("amp")) {
						output.append('&');
					} else if (entity.equals("gt")) {
						output.append('>');
					} else if (entity.equals("lt")) {
						output.append('<');
					} else if (entity.equals("apos")) {
						output.append('\'');
					} else if (entity.equals("quot")) {
						output.append('"');
					} else {
						// Try processing as a character code (&#233; or &#xE9;).
						int sharpOffset = entity.indexOf('#');
						if (sharpOffset == 0) {
							String codeString = entity.substring(sharpOffset + 1);
							try {
								int code = codeString.startsWith("x") ? Integer
										.parseInt(codeString.substring(1), 16)
										: Integer.parseInt(codeString);
								appendCode(output, code);
							} catch (NumberFormatException nfe) {
								output.append(' ');
							}
						}
					}
				} else if (c != '&')
					entityBuf.append((char) c);
			} else {
				if (c == '"') {
					quoteMode = (quoteMode ? false : true);
				}
				// A tag keeps its entities until its attributes are split.
				if (c == '&' && endMatcher != tagEndMatcher)
					escapeMode = true;
				else
					appendCode(output, c);
			}
			c = readUtf8Char();
		}

		if (c != -1 && c != '<' && c != '>')
			output.append((char) c);

		return output.toString();
	}

	// Decodes the entities of an attribute value, so an &apos; or &quot; in
	// it does not end the value.
	private String decodeValue(String value) throws IOException,
			ParseStopException {
		// Returned directly because readText throws on an empty stream.
		if (value.length() == 0)
			return value;
		// A second parser over the value's bytes decodes entities with the text rules, so a raw
		// '<' in the value ends it there. No listener call is made.
		XmlParser valueParser = new XmlParser(null);
		valueParser.is = new ByteArrayInputStream(value.getBytes("UTF-8"));
		return valueParser.readText(textEndMatcher);
	}

	/**
	 * Splits name=value pairs whose values are in double quotes, single quotes, or unquoted up to
	 * whitespace. For to='a@b' type="chat" the table holds to to a@b and type to chat. A name with
	 * no '=' after it ends the scan.
	 */
	private Hashtable parseAttributes(String input) throws IOException,
			ParseStopException {

		Hashtable results = new Hashtable();
		int offset = 0;
		int inputLength = input.length();

		while (offset < inputLength) {
			StringBuffer sb = new StringBuffer();
			char c = input.charAt(offset);
			while (isWhitespace(c) && ++offset < inputLength)
				c = input.charAt(offset);
			if (c == '>' || offset == inputLength)
				break;
			while (c != '=' && ++offset < inputLength) {
				sb.append(c);
				c = input.charAt(offset);
			}
			if (++offset >= inputLength)
				break;
			String k = sb.toString();
			c = input.charAt(offset);
			while (isWhitespace(c) && ++offset < inputLength)
				c = input.charAt(offset);
			// Value
			int quote = 0;
			if (c == '"')
				quote = 1;
			else if (c == '\'')
				quote = 2;

			sb = new StringBuffer();
			// An unquoted value's first character was already read, so it is kept here.
			if (quote == 0)
				sb.append(c);
			offset++;
			while (offset < inputLength) {
				c = input.charAt(offset++);
				if ((quote == 0 && isWhitespace(c))
						|| (quote == 1 && c == '"')
						|| (quote == 2 && c == '\''))
					break;
				sb.append(c);
			}

			results.put(k, decodeValue(sb.toString()));
		}

		return results;
	}

	class TagOpenMatcher implements CodeMatcher {
		public boolean matches(int c) {
			if (c == '<')
				return true;
			else
				return false;
		}
	}

	class TagCloseMatcher implements CodeMatcher {
		public boolean matches(int c) {
			if (c == '>')
				return true;
			else
				return false;
		}
	}

	private final TagOpenMatcher textEndMatcher = new TagOpenMatcher();

	private final TagCloseMatcher tagEndMatcher = new TagCloseMatcher();

	/**
	 * Reads one tag body without its '>'. Tags starting with '?' are skipped, a leading '/' marks
	 * an end tag, and a trailing '/' reports both start and end: <message to='x'/> gives
	 * onStartTag("message", {to=x}) then onEndTag("message"). Names are lowercased, and attributes
	 * stay null when the name has no whitespace after it.
	 */
	private void parseTag() throws IOException, ParseStopException {

		boolean openTag = true;
		boolean closeTag = false;
		boolean lookFor = true;
		Hashtable attributes = null;
		String input = this.readText(tagEndMatcher);

		// Handle empty tags like <? .. ?>
		if (input.startsWith("?"))
			return;

		int begin = 0;
		int end = input.length();

		// Handle open/close tags
		if (input.startsWith("/")) {
			openTag = false;
			begin++;
		}

		// Handle one-piece open/close tags
		if (input.endsWith("/")) {
			closeTag = true;
			end--;
		}

		input = input.substring(begin, end);

		begin = 0;
		end = input.length();
		while (begin < end && !isWhitespace(input.charAt(begin)))
			begin++;

		String label = input.substring(0, begin).toLowerCase();

		if (begin != input.length())
			attributes = parseAttributes(input.substring(begin + 1));

		String tagName = label.toLowerCase();

		if (openTag) {
			// A self-closing root tag stops parsing as soon as it is read.
			if (rootTag == null)
				rootTag = tagName;
			dataDispatcher.onStartTag(tagName, attributes);
		}

		if (closeTag || !openTag) {
			dataDispatcher.onEndTag(tagName);
			if (rootTag != null && tagName.equals(rootTag)) {
				throw new ParseStopException();
			}
		}
	}

	private void parseText() throws IOException, ParseStopException {
		dataDispatcher.onText(readText(textEndMatcher));
	}

	/**
	 * Text and tag reads alternate, so onText receives an empty string between adjacent tags. The
	 * loop ends on ParseStopException from end of stream or the root's end tag; IOException passes
	 * to the caller.
	 */
	synchronized public void parse(InputStream is) throws IOException {
		this.is = is;
		this.running = true;
		while (running) {
			try {
				parseText();
				parseTag();
				Thread.yield();
			} catch (ParseStopException pse) {
				break;
			}
		}
	}

}
