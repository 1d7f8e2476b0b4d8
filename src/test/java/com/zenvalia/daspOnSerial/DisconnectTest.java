/*
 * Routes Orion on COM7, clicks Disconnect on the event thread, then checks that UDP port 1876 is
 * free and that the settings file holds the COM port, UDP port and device.
 */
package com.zenvalia.daspOnSerial;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.Test;

/** Job 7: Disconnect closes the UDP socket and saves the connection to lib/settings.properties. */
public class DisconnectTest extends RunningProgram {

	@Test
	public void savesConnectionOnDisconnect() throws Exception {
		attach("Orion", "COM7");
		start(null, true);
		awaitStatus("Routing Orion:\nCOM7 <--> UDP port 1876");
		onEdt(() -> find(window, JButton.class, "Disconnect").doClick());
		// Binding 1876 throws if the program still holds the socket.
		new DatagramSocket(1876).close();
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(SETTINGS)) {
			saved.load(in);
		}
		assertEquals("COM7", saved.getProperty("comport"));
		assertEquals("1876", saved.getProperty("udpport"));
		assertEquals("Orion", saved.getProperty("device"));
	}
}
