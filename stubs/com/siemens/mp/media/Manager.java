// Stand-in for the Siemens phone's media manager (com.siemens.mp.media.Manager) so the MIDlet runs in
// MicroEmulator: makes players for sound resources of the MIDlet's jar.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Manager {
	/**
	 * @param name resource path ending in .wav, .mid or .midi
	 */
	public static Player createPlayer(String name) throws MediaException {
		String lower = name.toLowerCase();
		if (lower.endsWith(".wav"))
			return new Player(name, "audio/x-wav");
		if (lower.endsWith(".mid") || lower.endsWith(".midi"))
			return new Player(name, "audio/midi");
		throw new MediaException("unknown sound type: " + name);
	}
}
