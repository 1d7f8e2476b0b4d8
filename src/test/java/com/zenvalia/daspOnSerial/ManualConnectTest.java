/*
 * With a port that holds no device, discovery never finishes, so setup clicks Disconnect once
 * before any test runs. Both tests then share the components found there and drive the UDP field,
 * port list, Auto box and Connect button on the event thread.
 */
package com.zenvalia.daspOnSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 and 8: after Disconnect stops the discovery, the fields decide Connect, and a port that no device holds is refused. */
public class ManualConnectTest extends RunningProgram {
	private static JButton connect;
	private static JButton stop;
	private static JTextField udpPort;
	private static JComboBox<?> comboBox;

	@BeforeClass
	public static void cancelAutoConnect() throws Exception {
		attach(null, "COM9");
		start(null, true);
		awaitStatus("Discovering connected device...");
		connect = find(window, JButton.class, "Connect");
		stop = find(window, JButton.class, "Disconnect");
		udpPort = find(window, JTextField.class, null);
		comboBox = find(window, JComboBox.class, null);
		onEdt(() -> stop.doClick());
		Thread.sleep(3000); // the worker lists the ports again once disconnected
	}

	@Test
	public void enablesConnectOnlyForFourDigitsAndAPort() throws Exception {
		// Two digits and five digits both leave Connect disabled; "1876" with COM9 selected
		// enables it.
		onEdt(() -> udpPort.setText("80"));
		assertFalse(connect.isEnabled());
		onEdt(() -> udpPort.setText("18760"));
		assertFalse(connect.isEnabled());
		onEdt(() -> udpPort.setText("1876"));
		assertTrue(connect.isEnabled());
		// Index -1 clears the selection, which disables Connect even with a valid UDP port.
		onEdt(() -> comboBox.setSelectedIndex(-1));
		assertFalse(connect.isEnabled());
		onEdt(() -> comboBox.setSelectedItem("COM9"));
		assertTrue(connect.isEnabled());
	}

	@Test
	public void refusesPortThatNoDeviceHolds() throws Exception {
		// One event, so the worker cannot change the fields between unchecking Auto and the click.
		onEdt(() -> {
			find(window, JCheckBox.class, "Auto").setSelected(false);
			comboBox.setSelectedItem("COM9");
			connect.doClick();
		});
		awaitStatus("COM9 is not available for use ! Please try another port.");
		// await polls up to 300 times at 100 ms, 30 s in all, before the asserts below run.
		await(() -> connect.isEnabled());
		assertEquals("Connect", connect.getText());
		assertTrue(connect.isEnabled());
		assertFalse(stop.isEnabled());
	}
}
