package com.sps.switchled;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the LED driver of the Philips dictation device, which is not here. It keeps the
 * state each LED was switched to, so that the recorder's calls can be seen.
 */
public class SwitchLed {
	public static final AtomicBoolean redOn = new AtomicBoolean(false);
	public static final AtomicBoolean greenOn = new AtomicBoolean(false);

	public static void turnOnRedLED() {
		redOn.set(true);
	}

	public static void turnOffRedLED() {
		redOn.set(false);
	}

	public static void turnOnGreenLED() {
		greenOn.set(true);
	}

	public static void turnOffGreenLED() {
		greenOn.set(false);
	}
}
