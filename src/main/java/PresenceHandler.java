/**
 * Receives the presence stanzas of the contacts a list shows.
 */
public interface PresenceHandler {
	public void handlePresence(Presence presence);
}
