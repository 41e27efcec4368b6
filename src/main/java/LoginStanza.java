/**
 * Builds the jabber:iq:auth login request. It is not for use with messages
 * received from the server.
 */
public class LoginStanza extends XmlNode {
  /**
   * Holds the full request built once in the constructor; toString returns it, so the inherited
   * node fields play no part in the output.
   */
  private String xml;
  
  /**
   * Create the login message
   */
  public LoginStanza(String username, String password, String resource) {
    StringBuffer data = new StringBuffer();
    // The id is fixed at 1000 and the type is set.
    data.append("<iq id=\"1000\" type=\"set\">");   data.append("<query xmlns=\"jabber:iq:auth\">");
    
    // Each of username, password and resource is written only when non-null, so a null argument
    // leaves out that element.
    if (username!=null){
      data.append("<username>");
      data.append(escape(username));
      data.append("</username>");}
    if (password!=null){
      // The password argument goes into digest as given, escaped but not hashed here.
      data.append("<digest>");
      data.append(escape(password));
      data.append("</digest>");}
    if (resource!=null){
      data.append("<resource>");
      data.append(escape(resource));
      data.append("</resource>");}
    data.append("</query></iq>");
    xml=data.toString();
    
  }
  
  /**
   * return the xml string below this element
   */
  public String toString() {
    return xml;
  }
  public String openTag() {
    return "<login>";
  }
  public String closeTag() {
    return "</login>";
  }

  /**
   * Replaces only the five XML special characters, so a<b becomes a&lt;b; the callers above pass
   * only non-null strings.
   */
  private static String escape(String s) {
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
      case '&': out.append("&amp;"); break;
      case '<': out.append("&lt;"); break;
      case '>': out.append("&gt;"); break;
      case '"': out.append("&quot;"); break;
      case '\'': out.append("&apos;"); break;
      default: out.append(ch);
      }
    }
    return out.toString();
  }
  
  
  
}
