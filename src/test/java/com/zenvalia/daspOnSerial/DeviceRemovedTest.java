package com.zenvalia.daspOnSerial;

import org.junit.Test;

/** Job 10: a device removed while routing is noticed, and routing resumes when it is back. */
public class DeviceRemovedTest extends RunningProgram {

	@Test
	public void rediscoversRemovedDevice() throws Exception {
		attach("Orion", "COM7");
		start(null, true);
		awaitStatus("Routing Orion:\nCOM7 <--> UDP port 1876");
		detach("COM7");
		awaitStatus("Discovering connected device...");
		attach("Orion", "COM7");
		awaitStatus("Routing Orion:\nCOM7 <--> UDP port 1876");
	}
}
