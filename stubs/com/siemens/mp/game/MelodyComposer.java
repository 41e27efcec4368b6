// Stand-in for the Siemens phone's melody composer (com.siemens.mp.game.MelodyComposer) so the MIDlet
// runs in MicroEmulator: collects notes and turns them into a Melody of tones with lengths in ms.
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {
	private int bpm = 120;
	private Vector<int[]> notes = new Vector<int[]>();

	public void resetMelody() {
		notes.removeAllElements();
	}

	public void setBPM(int bpm) {
		this.bpm = bpm;
	}

	/**
	 * @param note tone as a MIDI note number (60 = middle C)
	 * @param length 0 whole note, 1 half, 2 quarter, 3 eighth, ... (each code halves the length)
	 */
	public void appendNote(int note, int length) {
		notes.addElement(new int[] { note, length });
	}

	public Melody getMelody() {
		int[] tones = new int[notes.size()];
		int[] ms = new int[notes.size()];
		int whole = 240000 / Math.max(bpm, 1);	// a whole note is four beats
		for (int i = 0; i < tones.length; i++) {
			int[] n = notes.elementAt(i);
			tones[i] = Math.max(0, Math.min(127, n[0]));
			ms[i] = Math.max(1, whole >> Math.max(0, Math.min(10, n[1])));
		}
		return new Melody(tones, ms);
	}
}
