// Stand-in for the Siemens phone's media player (com.siemens.mp.media.Player) so the MIDlet runs in
// MicroEmulator: hands each call on to a MIDP player from javax.microedition.media.Manager, and only
// prints what it would play where the machine has no sound.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.MediaException;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

public class Player {
	public static final int STARTED = javax.microedition.media.Player.STARTED;

	// Without a sound line MicroEmulator's players print stack traces, and its MIDI player then stays
	// STARTED for ever.
	private static final boolean SOUND = AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class));

	// getState stops reporting STARTED after this long, so a caller waiting for the end is never held
	// by a player that does not end.
	private static final long MAX_PLAY_MS = 10000;

	private String name, type;
	private javax.microedition.media.Player player;	// null where there is no sound
	private long startTime;

	Player(String name, String type) throws MediaException {
		if (Player.class.getResource(name) == null)
			throw new MediaException("no resource " + name);
		this.name = name;
		this.type = type;
		open();
	}

	private void open() throws MediaException {
		if (!SOUND)
			return;
		try {
			InputStream in = Player.class.getResourceAsStream(name);
			player = javax.microedition.media.Manager.createPlayer(in, type);
			in.close();
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		if (player == null)
			throw new MediaException("cannot play " + name);
	}

	public void realize() throws MediaException {
		// MicroEmulator's players close themselves when they have played; a new one plays again.
		if (player != null && startTime != 0) {
			player.close();
			startTime = 0;
			open();
		}
		if (player != null)
			player.realize();
	}

	public void prefetch() throws MediaException {
		if (player != null)
			player.prefetch();
	}

	public void start() throws MediaException {
		System.out.println("[phone] play " + name + (player == null ? " (no sound)" : ""));
		startTime = System.currentTimeMillis();
		if (player != null)
			player.start();
	}

	public int getState() {
		if (player == null)
			return javax.microedition.media.Player.PREFETCHED;
		int state = player.getState();
		if (state == STARTED && System.currentTimeMillis() - startTime > MAX_PLAY_MS) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
			state = javax.microedition.media.Player.PREFETCHED;
		}
		return state;
	}
}
