/**
 * Converts strings for the XML stream. encodeUtf8 turns each char into one to three UTF-8 byte
 * values, and escapeXml replaces markup characters with entities.
 */
public class TextUtil
{
  // Encodes each character as UTF-8 bytes, one byte per char of the result
    public static String encodeUtf8(String text)
  {
    StringBuffer buf = new StringBuffer();
    int len = text.length();
    for(int i = 0; i < len; i++)
    {
      char c = text.charAt(i);
      if(c >= 0x0001 && c <= 0x007F)
      {
        buf.append(c);
      }
      // U+0000 takes the two-byte form C0 80 rather than a zero byte. For U+00E9, 0xE9>>6 is 3,
      // giving C3, and 0xE9&0x3F is 0x29, giving A9.
      if((c >= 0x0080 && c <= 0x07FF) || c == 0x0000)
      {
        buf.append((char) (0xC0 | ((c >> 6) & 0x1F)));
        buf.append((char) (0x80 | (c & 0x3F)));
      }
      // Each half of a surrogate pair falls in this range and is encoded separately as three
      // bytes.
      if(c >= 0x0800 && c <= 0xFFFF)
      {
        buf.append((char) (0xE0 | (c >> 12 & 0xF)));
        buf.append((char) (0x80 | ((c >> 6) & 0x3F)));
        buf.append((char) (0x80 | ((c) & 0x3F)));
      }
    }
    return buf.toString();
  }
  
  /**
   * The five markup characters become entities, and other printable ASCII passes through. Codes 1
   * to 31 and 127 become a space, while NUL and every non-ASCII char are appended unchanged.
   */
  public static String escapeXml(String text)
  {
    StringBuffer s = new StringBuffer();
    int len = text.length();
    for(int i = 0; i < len; i++)
    {
      char c = text.charAt(i);
      if(c >= 0x0001 && c <= 0x007F)
      {
        if(c == '\'')
          s.append("&apos;");
        else if(c == '&')
          s.append("&amp;");
        else if(c == '<')
          s.append("&lt;");
        else if(c == '>')
          s.append("&gt;");
        else if(c == '\"')
          s.append("&quot;");
        else if(c >= ' ' && c <= '~')
          s.append(c);
        else 
          s.append(" ");
      }
      else
      {
        s.append(c);
      }
    }
    return s.toString();    
  }
}
