/*
 * Starts the program once for the class with Orion on COM7 and the shipped settings, and waits
 * until it routes COM7 to UDP port 1876. Tests then talk to it through one loopback UDP client:
 * send joins its parts into a single datagram, and each receive takes one datagram back. So a test
 * expecting two receives expects the program to split one chunk into two messages.
 */
package com.zenvalia.daspOnSerial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 5 and 6: Auto finds the Orion stand-in at launch and routes UDP through it. */
public class AutoConnectTest extends RunningProgram {
	private static DatagramSocket client;

	@BeforeClass
	public static void routing() throws Exception {
		attach("Orion", "COM7");
		start(null, true);
		awaitStatus("Routing Orion:\nCOM7 <--> UDP port 1876");
		client = new DatagramSocket();
		// A five-second timeout makes receive throw instead of blocking the test forever when
		// nothing comes back.
		client.setSoTimeout(5000);
	}

	private static byte[] send(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part);
		byte[] chunk = out.toByteArray();
		client.send(new DatagramPacket(chunk, chunk.length, InetAddress.getLoopbackAddress(), 1876));
		return chunk;
	}

	private static byte[] header(int seqNum) {
		// Read by DaspMsg.decode this is session id 0x1234, sequence number seqNum (only its low
		// byte is kept) and message type 6.
		return new byte[] { 0x12, 0x34, 0, (byte) seqNum, 0x60, 0 };
	}

	@Test
	public void passesShortChunkWhole() throws Exception {
		assertArrayEquals(send("hello".getBytes()), receive(client));
	}

	@Test
	public void splitsJoinedMessages() throws Exception {
		send(header(5), "Sab".getBytes(), header(6), "Ux".getBytes());
		assertArrayEquals(new byte[] { 0x12, 0x34, 0, 5, 0x60, 0, 'S', 'a', 'b' }, receive(client));
		assertArrayEquals(new byte[] { 0x12, 0x34, 0, 6, 0x60, 0, 'U', 'x' }, receive(client));
	}

	@Test
	public void seeksJoinedMessageAfterUnknownCommand() throws Exception {
		// The payload starts with '?', yet the second header must still be found and sent on as
		// its own datagram.
		send(header(9), "?xyz".getBytes(), header(10), "Ux".getBytes());
		assertArrayEquals(new byte[] { 0x12, 0x34, 0, 9, 0x60, 0, '?', 'x', 'y', 'z' }, receive(client));
		assertArrayEquals(new byte[] { 0x12, 0x34, 0, 10, 0x60, 0, 'U', 'x' }, receive(client));
	}

	@Test
	public void keepsRoutingWhenDevconAlsoListsAnEntryWithoutPort() throws Exception {
		// e.g. a composite device's parent entry, which carries the hardware id but no "(COMn)"
		Path script = Files.createTempFile(DEVCON.getParentFile().toPath(), "devcon", "");
		// The wrapper prints an extra line built from its second argument with no "(COMn)", then
		// runs the devcon stub with the same arguments.
		Files.write(script, ("#!/bin/sh\nprintf '%s\\\\5&1A2B&0&1 : USB Composite Device\\n' \"$2\"\nexec " + STUBS + "devcon \"$@\"\n").getBytes());
		script.toFile().setExecutable(true);
		// Moving into place atomically means the program never runs a half-written script.
		Files.move(script, DEVCON.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		Thread.sleep(5000); // each 2 s receive timeout asks devcon for the port again
		assertEquals("Routing Orion:\nCOM7 <--> UDP port 1876", status());
		assertArrayEquals(send("hello".getBytes()), receive(client));
	}
}
