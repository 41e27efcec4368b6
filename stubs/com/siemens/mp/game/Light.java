// Stand-in for the Siemens phone's display light (com.siemens.mp.game.Light) so the MIDlet runs in
// MicroEmulator: prints what the phone would do.
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
		System.out.println("[phone] light on");
	}

	public static void setLightOff() {
		System.out.println("[phone] light off");
	}
}
