package com.zenvalia.daspOnSerial;

import org.junit.Test;

/** Job 3: with Orion and Rion both attached, Auto takes the device that was connected last. */
public class LastDeviceTest extends RunningProgram {

	@Test
	public void choosesLastConnectedDevice() throws Exception {
		attach("Orion", "COM7");
		attach("Rion", "COM8");
		start("udpport=1876\ndevice=Rion\n", true);
		awaitStatus("Routing Rion:\nCOM8 <--> UDP port 1876");
	}
}
