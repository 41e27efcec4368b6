/**
 * Escapes the five XML special characters, keeps printable ASCII, turns other ASCII control
 * characters into spaces, and expands characters from 0x80 up, plus the zero char, into chars
 * carrying their UTF-8 byte values.
 */
public class XmlEscaper {

  public static String escapeXml(String text) {
    StringBuffer buf = new StringBuffer();
    int len = text.length();
    for (int i=0; i<len; i++) {
      int ch = text.charAt(i);
      if (ch >= 0x01 && ch <= 0x7F) {
        if ((char)ch == '\'') {
          buf.append("&apos;");
        } else if ((char)ch == '&') {
          buf.append("&amp;");
        } else if ((char)ch == '<') {
          buf.append("&lt;");
        } else if ((char)ch == '>') {
          buf.append("&gt;");
        } else if ((char)ch == '"') {
          buf.append("&quot;");
        } else if ((char)ch >= 0x21 && (char)ch <= 0x7E) {
          buf.append((char)ch);
        } else {
          buf.append(" ");
        }
      }
  		// For example 0xE9 becomes the chars 0xC3 and 0xA9, and a zero char becomes 0xC0 and 0x80.
  		if (ch >= 0x80 && ch <= 0x07FF || ch == 0x00000000) {  // 00000000 is just a flag for 2 bytes
  			buf.append( (char)(0xC0 | (0x1F & (ch >> 6))) );
  			buf.append( (char)(0x80 | (0x3F & (ch)))  );
  		}
  		if (ch >= 0x0800 && ch <= 0xFFFF) {
  			buf.append( (char)(0xE0 | (0x0F & (ch >> 12))) );
  			buf.append( (char)(0x80 | (0x3F & (ch >> 6)))  );
  			buf.append( (char)(0x80 | (0x3F & (ch)))  );
  		}
    }
    return buf.toString();
  }

}
