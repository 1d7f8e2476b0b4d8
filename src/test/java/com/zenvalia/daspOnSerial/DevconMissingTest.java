/*
 * Starts without the devcon link, on a port that holds no device, and expects the missing-file
 * message with both buttons disabled.
 */
package com.zenvalia.daspOnSerial;

import static org.junit.Assert.assertFalse;

import javax.swing.JButton;

import org.junit.Test;

/** Job 11: without devcon.exe the program says so and disables its buttons. */
public class DevconMissingTest extends RunningProgram {

	@Test
	public void reportsMissingDevcon() throws Exception {
		attach(null, "COM9");
		// False skips creating lib/devcon.exe.
		start(null, false);
		awaitStatus("Devcon.exe file not found! Please check file and restart DaspOnSerial.");
		assertFalse(find(window, JButton.class, "Not connected !").isEnabled());
		assertFalse(find(window, JButton.class, "Disconnect").isEnabled());
	}
}
