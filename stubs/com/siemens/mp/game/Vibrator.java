// Stand-in for the Siemens phone's vibrator (com.siemens.mp.game.Vibrator) so the MIDlet runs in
// MicroEmulator: prints what the phone would do.
package com.siemens.mp.game;

public class Vibrator {
	public static void startVibrator() {
		System.out.println("[phone] vibrator on");
	}

	public static void stopVibrator() {
		System.out.println("[phone] vibrator off");
	}
}
