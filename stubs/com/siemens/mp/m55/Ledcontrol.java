// Stand-in for the Siemens M55's coloured LED (com.siemens.mp.m55.Ledcontrol) so the MIDlet runs in
// MicroEmulator: prints what the phone would do.
package com.siemens.mp.m55;

public class Ledcontrol {
	public static void playPattern(int pattern) {
		System.out.println("[phone] led pattern " + pattern + " on");
	}

	public static void stopPattern() {
		System.out.println("[phone] led pattern off");
	}
}
