package com.zenvalia.daspOnSerial;

import java.net.DatagramSocket;

import org.junit.Test;

/** Job 9: a UDP port already taken moves routing to the next UDP port. */
public class UdpPortTakenTest extends RunningProgram {

	@Test
	public void routesOnNextUdpPort() throws Exception {
		try (DatagramSocket taken = new DatagramSocket(1876)) {
			attach("Orion", "COM7");
			start(null, true);
			awaitStatus("Routing Orion:\nCOM7 <--> UDP port 1877");
		}
	}
}
