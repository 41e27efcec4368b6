/**
 * Implements a  '<' character matcher for input stream.
 */
class LessThanMatcher implements CodeMatcher {

  final XmlStreamReader owner;

  /**
   * Accepts only the '<' code; every other value, including -1, fails.
   */
  public boolean matches(int code) {
    if (code == '<') {
      return true;
    }
    return false;
  }

  LessThanMatcher(XmlStreamReader owner) {
    this.owner = owner;
  }

}
