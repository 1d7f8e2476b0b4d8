package com.zenvalia.daspOnSerial;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;

/**
 * Starts the program as MainWindow.main does, in the test working directory (target/run), with the
 * stand-ins of stubs/ for devcon.exe and the devices. Each test class runs in a JVM of its own.
 */
public abstract class RunningProgram {
	private static final String DIR = System.getProperty("user.dir");
	static final File SETTINGS = new File(DIR, "lib/settings.properties");
	static final File DEVCON = new File(DIR + "\\lib\\devcon.exe");
	private static final String BASEDIR = System.getProperty("basedir");
	static final String STUBS = BASEDIR + "/stubs/";
	private static final Map<String, Process> ports = new HashMap<>();
	static MainWindow window;

	/** Settings null starts from the shipped lib/settings.properties. */
	static void start(String settings, boolean devcon) throws Exception {
		SETTINGS.getParentFile().mkdirs();
		if (settings == null)
			Files.copy(Paths.get(BASEDIR, "lib/settings.properties"), SETTINGS.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.write(SETTINGS.toPath(), settings.getBytes());
		Files.deleteIfExists(DEVCON.toPath());
		if (devcon)
			Files.createSymbolicLink(DEVCON.toPath(), Paths.get(STUBS, "devcon"));
		MainWindow.main(new String[0]);
		onEdt(() -> {}); // main builds the window and starts the worker in one event
		window = (MainWindow) Frame.getFrames()[0];
	}

	/** An Orion or Rion stand-in on the port, or with device null a port that no device holds. */
	static void attach(String device, String port) throws Exception {
		ProcessBuilder pb = device == null ? new ProcessBuilder("socat", "pty,link=/dev/" + port + ",rawer", "pipe")
				: new ProcessBuilder(STUBS + "device", device, port);
		ports.put(port, pb.inheritIO().start());
		await(() -> new File("/dev/" + port).exists());
	}

	static void detach(String port) throws Exception {
		Process p = ports.remove(port);
		p.destroy();
		p.waitFor();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (String port : ports.keySet().toArray(new String[0]))
			detach(port);
		Files.deleteIfExists(DEVCON.toPath());
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	static String status() {
		return find(window, JTextArea.class, null).getText();
	}

	static void awaitStatus(String expected) throws InterruptedException {
		await(() -> expected.equals(status()));
		assertEquals(expected, status());
	}

	/** The component of that type, and with that text unless text is null. */
	static <T extends Component> T find(Container in, Class<T> type, String text) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static byte[] receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}
}
