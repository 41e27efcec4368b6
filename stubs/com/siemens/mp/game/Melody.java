// Stand-in for the Siemens phone's melody (com.siemens.mp.game.Melody) so the MIDlet runs in
// MicroEmulator: prints its notes, and plays them through MIDP's Manager.playTone where the machine
// has a sound line.
package com.siemens.mp.game;

import javax.microedition.media.Manager;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class Melody {
	private int[] notes;
	private int[] durations;

	Melody(int[] notes, int[] durations) {
		this.notes = notes;
		this.durations = durations;
	}

	/**
	 * Returns when the last note has had its time.
	 */
	public void play() {
		StringBuffer line = new StringBuffer("[phone] melody");
		for (int i = 0; i < notes.length; i++)
			line.append(' ').append(notes[i]).append('/').append(durations[i]).append("ms");
		System.out.println(line);
		// MicroEmulator's playTone prints a stack trace for every note when there is no such line.
		boolean sound = AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class,
				new AudioFormat(16000f, 16, 1, true, true)));
		for (int i = 0; i < notes.length; i++) {
			try {
				if (sound)
					Manager.playTone(notes[i], durations[i], 100);
			} catch (Exception e) {
				sound = false;
			}
			try {
				Thread.sleep(durations[i]);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
