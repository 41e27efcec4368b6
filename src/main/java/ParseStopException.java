/**
 * Thrown by XmlParser when the input ends or the root element closes, to stop parsing.
 */
public class ParseStopException extends Exception {
}
