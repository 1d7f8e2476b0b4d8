/*
 * Finds serial port names in two ways: by listing every port of serial type that purejavacomm
 * reports, or by running devcon.exe from the lib folder under the working directory with a
 * hardware ID and taking the port from the first matching output line that has one. The second way
 * also sets MainWindow.isDevconFileExist. It returns null when devcon.exe is absent, fails to
 * start, or prints no such line.
 */
package com.zenvalia.daspOnSerial;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;

import purejavacomm.CommPortIdentifier;

public class CommUtil
{
	public static String[] discoverSerialPorts()
	{
		ArrayList<String> portNames = new ArrayList<String>();

		Enumeration<CommPortIdentifier> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		while(portIdentifiers.hasMoreElements())
		{
			CommPortIdentifier portId = portIdentifiers.nextElement();

			// Other port types, such as parallel ports, are skipped.
			if(portId.getPortType() != CommPortIdentifier.PORT_SERIAL)
				continue;

			portNames.add(portId.getName());
		}

		return portNames.toArray(new String[0]);
	}

	public static String discoverSerialPortWithHardwareId(String hwId)
	{
		String curDir;
		String devConFileName;
		Process pr;

		curDir = System.getProperty("user.dir");
		devConFileName = curDir + "\\lib\\devcon.exe";

		String comCommand[] = new String[3];

		comCommand[0] = devConFileName;
		comCommand[1] = "find";
		comCommand[2] = hwId;

		File devConFile = new File(devConFileName);

		if(devConFile.exists())
			MainWindow.isDevconFileExist = true;
		else
		{
			MainWindow.isDevconFileExist = false;
			return null;
		}

		try{
			pr = Runtime.getRuntime().exec(comCommand);
		} catch (IOException e1)
		{
			e1.printStackTrace();
			return null;
		}

		try(BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
			String line = "";

			while ((line = reader.readLine()) != null) {
				if (line.contains(hwId))
				{
					// devcon lists the device with its port in parentheses, e.g. "... (COM3)"
					int startPos = line.indexOf("(COM");
					if (startPos < 0)
						continue; // e.g. a composite device's parent entry, which has no port
					// For a line ending "... (COM3)", startPos points at "(", so the substring
					// runs from startPos+1 up to the closing parenthesis and yields "COM3".
					return line.substring(startPos + 1, line.length() - 1);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
