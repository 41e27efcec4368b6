/**
 * Tests one character code read from the stream; true on a match.
 */
public interface CodeMatcher {

  /**
   * Matcher for input stream.
   *
   * @param code the character to compare
   */
  public boolean matches(int code);

}
