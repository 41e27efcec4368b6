public class TextUtil
{
  // Encodes each character as UTF-8 bytes, one byte per char of the result
    public static String encodeUtf8(String tmp)
  {
    StringBuffer buf = new StringBuffer();
    int len = tmp.length();
    for(int i = 0; i < len; i++)
    {
      char c = tmp.charAt(i);
      if(c >= 0x0001 && c <= 0x007F)
      {
        buf.append((char)c);
      }
      if((c >= 0x0080 && c <= 0x07FF) || c == 0x0000)
      {
        buf.append((char) (0xC0 | ((c >> 6) & 0x1F)));
        buf.append((char) (0x80 | (c & 0x3F)));
      }
      if(c >= 0x0800 && c <= 0xFFFF)
      {
        buf.append((char) (0xE0 | (c >> 12 & 0xF)));
        buf.append((char) (0x80 | ((c >> 6) & 0x3F)));
        buf.append((char) (0x80 | ((c) & 0x3F)));
      }
    }
    return buf.toString();
  }
  
  public static String escapeXml(String tmp)
  {
    StringBuffer s = new StringBuffer();
    int len = tmp.length();
    for(int i = 0; i < len; i++)
    {
      char c = tmp.charAt(i);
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
          s.append((char)c);
        else 
          s.append(" ");
      }
      else
      {
        s.append((char)c);
      }
    }
    return s.toString();    
  }
}
