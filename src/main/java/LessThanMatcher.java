/**
 * Implements a  '<' character matcher for input stream.
 */
class LessThanMatcher implements CodeMatcher {

  final XmlParser owner;

  /**
   * Accepts only the '<' code; every other value, including -1, fails.
   */
  public boolean matches(int code) {
    if (code == '<') {
      return true;
    }
    return false;
  }

  LessThanMatcher(XmlParser owner) {
    this.owner = owner;
  }

}
