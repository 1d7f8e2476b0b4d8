/*
 * Starts once with settings naming COM5, UDP port 1234 and Rion but with no port attached, checks
 * the window against those settings, then attaches COM9 and waits for the port list to show only
 * it.
 */
package com.zenvalia.daspOnSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: the window opens with the saved settings, and waits for a port until one comes. */
public class StartTest extends RunningProgram {

	@BeforeClass
	public static void startWithoutPorts() throws Exception {
		start("comport=COM5\nudpport=1234\ndevice=Rion\n", true);
	}

	@Test
	public void opensWindowWithSavedSettings() {
		// Passing the title as message shows it when the pattern of three dot-separated numbers
		// fails.
		assertTrue(window.getTitle(), window.getTitle().matches("DASP On Serial - version \\d+\\.\\d+\\.\\d+"));
		assertNotNull(window.getIconImage());
		assertEquals("1234", find(window, JTextField.class, null).getText());
	}

	@Test
	public void listsPortsWhenOneComes() throws Exception {
		awaitStatus("Waiting for port connection...");
		attach(null, "COM9");
		JComboBox<?> comboBox = find(window, JComboBox.class, null);
		await(() -> comboBox.getItemCount() == 1 && "COM9".equals(comboBox.getItemAt(0)));
		assertEquals("COM9", comboBox.getItemAt(0));
		assertEquals(1, comboBox.getItemCount());
	}
}
