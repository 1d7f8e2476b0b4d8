/*
 * Bridges a serial-attached device and a UDP socket, run as a thread whose loop drives a state
 * machine from idle through port discovery, serial open and UDP bind to a connected routing state.
 * Discovery reads button, checkbox and port-selection state from MainWindow and matches ports
 * against USB hardware ids found through CommUtil, while changes to state, port name and device
 * type are mirrored to the UI interface. In the connected state the run thread forwards each
 * received datagram to the serial port and records its sender as the reply address. Bytes from the
 * serial port are handled on the port's event thread, where DASP messages whose payload may hold
 * several joined messages are split and each part is sent back over UDP. Failures close both
 * channels and return to idle, or move on to another UDP or COM port and retry.
 */
package com.zenvalia.daspOnSerial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TooManyListenersException;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.PureJavaSerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

public class DaspOnSerial implements Runnable, SerialPortEventListener {
	private String portName = null;
	/**
	 * Monitor held by doPortDiscovery while polling; its timed wait makes each discovery pass
	 * repeat about every 2 seconds until a port name is set.
	 */
	private Object  lock = new Object();
	private IDaspOnSerialInterface ui;
	/**
	 * Maps the device names Rion and Orion to the USB hardware id strings that CommUtil searches
	 * for; every device lookup in this class goes through it.
	 */
	HashMap<String, String> hardwareIds;

	private static final int serialRcvBufferSize=2048;
	/**
	 * Static and reused by every serialEvent call; each read is copied out to an exact-length
	 * array before parsing, so the next read does not overwrite a message still being processed.
	 */
	private static byte[] serialRcvBuffer = new byte[serialRcvBufferSize];
	  
	private PureJavaSerialPort serialPort;
	private InputStream serialIn;
	private OutputStream serialOut;

	private static final int udpBufferSize=1024;
	private static byte[] udpRcvBuffer = new byte[udpBufferSize];
	private static byte[] udpsendBuffer = new byte[udpBufferSize];
	
	/**
	 * The send packet gets its address only in doUdpRoute, from the sender of the received
	 * datagram, so replies go to the peer that sent the latest datagram.
	 */
	private static DatagramPacket udpSendPacket = new DatagramPacket(udpsendBuffer, udpBufferSize);
	private static DatagramPacket udpReceivepacket = new DatagramPacket(udpRcvBuffer, udpBufferSize);

	private static DatagramSocket datagramSocket;

	/**
	 * Current STATE_* value; the run loop reads it on every pass, and setState writes it together
	 * with the matching UI text.
	 */
	public int state;
	static final int STATE_IDLE=0;
	static final int STATE_PORT_DISCOVERY=1;
	static final int STATE_CONNECT_TO_PORT=2;
	static final int STATE_CONNECT_TO_UDP=3;
	static final int STATE_CONNECTED=4;
	static final int STATE_DEVCON_ERROR = 5;
	
	public static String[] availablePorts;
	private static int availablePortsNum = 0;
	/**
	 * Port list from the previous scan; takePorts refreshes the combobox only when the new list
	 * differs, and disconnect sets it to null to force the next refresh.
	 */
	private static String[] oldPorts = new String[0];
	
	/**
	 * Set when a manually selected port matches neither device; the next uiStateControl pass
	 * clears it and leaves the warning text in portDiscoveryInfo on screen.
	 */
	private static boolean differentPort = false;
	private static boolean manuelmode = false;
	private static String portDiscoveryInfo;
	private static String lastComPort;
	private static int lastUdpPort;
	private static String lastDevice;
	private static boolean startWithoutCOMPort = false;
	
	private static boolean isSameDeviceError;
	/**
	 * Counts failed serial opens across retries; its parity chooses between closing everything
	 * (odd) and trying another UDP or COM port (even), and jumpNextComPort resets it.
	 */
	private static int deviceConnectionAttempt = 0;
	private static int maxAttemptNumber = 2;

		

	public DaspOnSerial(IDaspOnSerialInterface ui) {
		this.ui = ui;
		hardwareIds = new HashMap<String, String>();
		hardwareIds.put("Rion","USB\\VID_03EB&PID_2404");
		hardwareIds.put("Orion","USB\\VID_0483&PID_5740"); 
		
	}
	
	
	@Override
	public void run() {
			// Pushes the text for the starting state, idle unless set earlier through
			// setter_State, to the UI before the loop begins.
			setState (state);
			// Each handler changes state or returns, so the checks in sequence can advance several
			// steps in one pass; in the connected state a pass runs one receive that waits at most
			// 2 seconds.
			while (true) {
				if (state == STATE_IDLE) executeIdleProcess();  
				if (state == STATE_PORT_DISCOVERY) doPortDiscovery();
				if (state == STATE_CONNECT_TO_PORT) doSerialPortConnect();
				if (state == STATE_CONNECT_TO_UDP) doUdpConnect();
				if (state == STATE_CONNECTED) 
				{
					// Runs on every routing pass, so the last-connection fields follow the current
					// selection and device.
					saveConnectionSettings();
					MainWindow.setStopButtonText("Disconnect");
					doUdpRoute();
				}
			}
	}
	
	/**
	 * Starts discovery when either the start or the stop button reports true; when neither does,
	 * MainWindow is asked to auto-start instead.
	 */
	private void executeIdleProcess()
	{
		
		if(isConnected())
		{
			doPortDiscovery();
		}
		else
		{
			if(!isDisconnected())
			{
				MainWindow.setAutoStart();
			}
			else
			{
				doPortDiscovery();
			}
		}
		
	}
	
	/**
	 * Blocks the run thread until a port name exists: in idle it rescans ports, in discovery it
	 * tries to match a device, and between tries it waits up to 2 seconds. In any other state only
	 * the wait runs.
	 */
	private void doPortDiscovery() {
		synchronized (lock) {
			while (portName == null) {
				if (state == STATE_IDLE)
					scanPorts();
				else if (state == STATE_PORT_DISCOVERY)
				{
					discoverDevicePort();
				}
				try {
					lock.wait(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
			portDiscovery_NextStep();
		}
	}
	
	  /**
	   * From idle, the port name set by scanPorts only ends the wait; it is cleared so the
	   * discovery state must pick the device port. From discovery, the found port goes on to be
	   * opened.
	   */
	  private void portDiscovery_NextStep() {
		  if (state == STATE_IDLE)
		  {
			  setPortName(null);
			  setState (STATE_PORT_DISCOVERY);
		  }
		  else if (state == STATE_PORT_DISCOVERY)
		  {
			  setState (STATE_CONNECT_TO_PORT);
		  }
	  }
	  
	  private void doSerialPortConnect() {
		  try {
			  CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
			  // Opens with a 1000 ms timeout at 115200 baud, 8 data bits, 1 stop bit and no
			  // parity; the listener makes incoming bytes arrive through serialEvent on the port's
			  // event thread.
			  serialPort = (PureJavaSerialPort)portId.open("DaspOnSerial", 1000);
			  serialPort.setSerialPortParams(115200, 8, 1, PureJavaSerialPort.PARITY_NONE);
			  serialIn = serialPort.getInputStream();
			  serialOut = serialPort.getOutputStream();
			  serialPort.addEventListener(this);
			  serialPort.notifyOnDataAvailable(true);
			  setState (STATE_CONNECT_TO_UDP);
		  } catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException | TooManyListenersException | NullPointerException e) {
			  deviceConnectionAttempt++;
			  // Example: the first failure gives attempt 1, odd, so everything closes and
			  // discovery restarts; the second gives 2, even, so the state stays at connect while
			  // the UDP port, and for a port in use the COM port, move on before the next try.
			  isSameDeviceError = deviceConnectionAttempt % 2 == 0;  
			  e.printStackTrace();
			  String err = e.getClass().getName();
			  MainWindow.setStopButtonState(true);
			  if(isSameDeviceError)
			  {
				  // change udpPort
				  jumpNextUdpPort();
				  // change COM Port
				  if(err.equals("purejavacomm.PortInUseException"))
					  jumpNextComPort();
			  }
			  else
			  {
				  closeComms();
			  }
		  }
	  }
	  
	  private void doUdpConnect() {
		  try {
			  // Binds to the UDP port currently shown in MainWindow; the 2 second timeout lets
			  // doUdpRoute wake periodically to check that the device is still present.
			  datagramSocket = new DatagramSocket(MainWindow.getUdpPort());
			  datagramSocket.setSoTimeout(2000);
			  setState (STATE_CONNECTED);
			  MainWindow.setStopButtonState(true);
		  } catch (SocketException e) {
			  e.printStackTrace();
			  String err = e.getClass().getName();
			  // A port that is already bound sends the machine back to reopen the serial side; any
			  // other socket error tears the whole connection down.
			  if (err.equals("java.net.BindException"))
			  {
				  setState(STATE_CONNECT_TO_PORT);
			  }
			  else
			  {
				  closeComms();
			  }
		  }
	  }
	  
	  private void doUdpRoute() {
		  try {

			  // Waits up to 2 seconds for one datagram in the shared receive packet.
			  datagramSocket.receive(udpReceivepacket);  
		  } catch (SocketTimeoutException e) {
			  
			  // On timeout, looks up the port that now carries the current device's hardware id;
			  // if the device is gone or on another port, equals fails and the connection closes.
			  String comPort = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get(deviceType));
			  if(portName.equals(comPort))
			  {
				  return;
			  }
			  else
			  {
				  closeComms();
				  return;
			  }
		  } catch (IOException e) {
			  e.printStackTrace();
			  return;
		  }
		  
		  // A negative native descriptor is taken to mean the serial port is no longer open, so
		  // the bridge is closed.
		  if (serialPort.getNativeFileDescriptor() < 0 ) 
		  {
			 closeComms();
			 return;
		  }
		  
		  try {
			  // Records the datagram's sender so sendOnUdp replies to it, then writes only the
			  // received length to the device.
			  udpSendPacket.setSocketAddress(udpReceivepacket.getSocketAddress());
			  serialOut.write(udpReceivepacket.getData(),0,udpReceivepacket.getLength());
		  } catch (IOException e) {
			  e.printStackTrace();
			  closeComms();
		  }			 
	}
	
	private String deviceType;
	
	/**
	 * Clears port name and device type first, then picks the next state: the devcon error state
	 * when the file flag is false, otherwise idle, re-showing the discovery warning when
	 * differentPort is set. Socket, streams and port are closed afterwards, each skipped when
	 * null.
	 */
	private void closeComms()
	{	
		setPortName(null);
		setDeviceType("");
		if(!isDevconExist())
		{
			setState(STATE_DEVCON_ERROR);
		}
		else if(differentPort)
		{
			setState(STATE_IDLE);
			ui.setState(portDiscoveryInfo);
		}
		else 
		{
			setState(STATE_IDLE);
		}
		
		if (datagramSocket != null)
			datagramSocket.close();
		try {
			if (serialOut != null)
				serialOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (serialIn != null)
				serialIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		if (serialPort != null)
			serialPort.close();
	}

	/**
	 * Stores the state and shows its text; the messages are built from the current deviceType,
	 * portName and UDP port, so those must be set before the state changes.
	 */
	private void setState(int state)
	{
		this.state = state;
		if (ui != null) {
			switch (state) {
			case STATE_IDLE:
				ui.setState("");
				break;
			case STATE_PORT_DISCOVERY:
				ui.setState(portDiscoveryInfo);
				break;
			case STATE_CONNECT_TO_PORT:
				ui.setState("Connecting to "+deviceType+" on "+this.portName);
				break;
			case STATE_CONNECT_TO_UDP:
				ui.setState(deviceType+" on "+this.portName+" to be routed to UDP port "+Integer.toString(MainWindow.getUdpPort()));
				break;
			case STATE_CONNECTED:
				ui.setState("Routing "+deviceType+":\n"+this.portName+" <--> UDP port "+Integer.toString(MainWindow.getUdpPort()));
				break;
			case STATE_DEVCON_ERROR:
				ui.setState("Devcon.exe file not found! Please check file and restart DaspOnSerial.");
				break;
			}
		}
	}
	
	private void setPortName(String portName)
	{
		this.portName = portName;
		if (ui != null)
			ui.setPortName(portName);
	}

	private void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
		if (ui != null)
			ui.setDeviceType(deviceType);
	}
	
	public void setter_PortName(String portName)
	{
		setPortName(portName);
	}

	protected void setter_DeviceType(String deviceType)
	{
		setDeviceType(deviceType);
	}

	public void setter_State (int state)
	{
		setState(state);
	}

	public int getState ()
	{
		return state;
	}
	
	/**
	 * Does anything only while the start button reports true; a match sets a port name and device
	 * type, which ends the wait in doPortDiscovery.
	 */
	public void discoverDevicePort()
	{
		if(isConnected()) 
		{
			// Manual mode: the selected port is accepted only if an Orion or Rion device is found
			// on it by hardware id; otherwise a warning is stored and the stop button is clicked.
			if(!isCheckboxSelected())
			{
					manuelmode = true;
					String portName = MainWindow.getSelectedPort();
					
						if(portName.equals(CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion"))))
						{
							ui.setState("Checking "+portName+"....");
							setDeviceType("Orion");
							setPortName(portName);
							MainWindow.setComboboxState(false);
						}
						else if(portName.equals(CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Rion"))))
						{
							ui.setState("Checking "+portName+"....");
							setDeviceType("Rion");
							setPortName(portName);
							MainWindow.setComboboxState(false);
						}
						else
						{
							differentPort = true;
							portDiscoveryInfo = portName+" is not available for use ! Please try another port.";
							ui.setState(portDiscoveryInfo);
							MainWindow.setStopButtonState(true);
							MainWindow.stopButtonClick();
						}
					
					manuelmode = false;
	
			}
			else
			{
				// Automatic mode: the last connected device is tried first, then the other one;
				// when neither is found, the buttons are reset so Connect can be pressed again.
				String portName = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion"));
				if(!isDevconExist())
				{
					// devconError closes everything with the state set to the devcon error; the
					// port name is then cleared below.
					devconError();
				}
				else
				{
					switch (MainWindow.getLastConnectedDevice())
					{
					case "Orion":
						portName = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion"));
						if(portName != null)
						{
							MainWindow.setSelectedPort(portName);
							setPortName(portName);
							ui.setState("Checking "+portName+"....");
							setDeviceType("Orion");
							return;
						}
						else
						{
							if(CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Rion")) != null)
							{
								portName = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Rion"));
								if(portName != null)
								{
									MainWindow.setSelectedPort(portName);
									ui.setState("Checking "+portName+"....");
									setPortName(portName);
									setDeviceType("Rion");
									return;
								}
							}
							else
							{
								MainWindow.setButtonsEnable(false, true, "Connect");
								return;
							}
						}
					case "Rion":
						portName = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Rion"));
						if(portName != null)
						{
							MainWindow.setSelectedPort(portName);
							ui.setState("Checking "+portName+"....");
							setPortName(portName);
							setDeviceType("Rion");
							return;
						}
						else
						{
							if(CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion")) != null)
							{
								portName = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion"));
								if(portName != null)
								{
									MainWindow.setSelectedPort(portName);
									setPortName(portName);
									ui.setState("Checking "+portName+"....");
									setDeviceType("Orion");
									return;
								}
							}
							else
							{
								MainWindow.setButtonsEnable(false, true, "Connect");
								return;
							}
						}
					// Any other last device, including the unknown label, tries Orion before Rion.
					case "Unknown Device !": 
					default:
						portName = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion"));
						if(portName != null)
						{
							MainWindow.setSelectedPort(portName);
							setPortName(portName);
							ui.setState("Checking "+portName+"....");
							setDeviceType("Orion");
							return;
						}
						else if(CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Rion")) != null)
						{
							portName = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Rion"));
							if(portName != null)
							{
								MainWindow.setSelectedPort(portName);
								ui.setState("Checking "+portName+"....");
								setPortName(portName);
								setDeviceType("Rion");
								return;
							}
						}								
						else
						{
							MainWindow.setButtonsEnable(false, true, "Connect");
							return;
						}
					}
	
				}
	
				setPortName(null);
			}
		}
	}
	
	
	
	/**
	 * Unless the stop button reports true, sets the selected port so the wait in doPortDiscovery
	 * ends and discovery can begin; then refreshes the status text.
	 */
	private void scanPorts() { // A method that is used when DaspOnSerial is started for the first time and in idle connection state !!!
		takePorts();
		if(!isDisconnected())
		{
			setPortName(MainWindow.getSelectedPort());
		}
		else
		{
			setPortName(null);
		}
		uiStateControl();	
	}
	  
	/**
	 * availablePortsNum is kept alongside the array for the loops in jumpNextComPort.
	 */
	private void takePorts() {
		availablePorts = CommUtil.discoverSerialPorts();
		availablePortsNum = availablePorts.length;
		if(!Arrays.equals(availablePorts, oldPorts))
		{
			MainWindow.comboboxUpdate(availablePorts);
			oldPorts = Arrays.copyOf(availablePorts, availablePorts.length);
		}
		return;
	}
	
	/**
	 * With no ports, shows a waiting message and marks that the app started without a COM port;
	 * once ports appear, that mark enables Connect and shows a ready message, and it is cleared
	 * once the start button reports true.
	 */
	private void uiStateControl()
	{
		if (availablePorts.length == 0)
		{
			MainWindow.setButtonsEnable(false, true, "Connect");
			ui.setState("Waiting for port connection...");
			startWithoutCOMPort = true;
		}
		else 
		{
			if(isConnected() && isCheckboxSelected())
			{
				portDiscoveryInfo = "Discovering connected device...";
			}
			else
			{
				// A pending differentPort warning is shown once as it stands, then the flag is
				// cleared.
				if(differentPort)
				{
					differentPort = false;
				}
				else if(!isCheckboxSelected() && isConnected())
				{
					portDiscoveryInfo = MainWindow.getCheckingSituation();
				}
				else if(startWithoutCOMPort)
				{
					MainWindow.setButtonsEnable(true, false, "Connect");
					portDiscoveryInfo = "Port connection is ready"; 
					if(isConnected())
						startWithoutCOMPort = false;
				}
				else
					portDiscoveryInfo = "";
			}
			ui.setState(portDiscoveryInfo);
		}		
	}
	
	private static boolean isConnected() {
		return MainWindow.getStartButtonState();
	}
	
	private static boolean isDisconnected() {
		return MainWindow.getStopButtonState();
	}
	
	/**
	 * Nulling oldPorts makes Arrays.equals false on the next scan, so the combobox is repopulated
	 * after a disconnect.
	 */
	public void disconnect()
	{
		closeComms();
		oldPorts = null;
	}
	private static boolean isCheckboxSelected() {
		return MainWindow.getCheckBoxState();
	}

	private static boolean isDevconExist()  {
		return MainWindow.isDevconFileExist;
	}
	
	/**
	 * The error port name lasts only briefly; disconnect then clears it and, with the file flag
	 * false, leaves the state at STATE_DEVCON_ERROR.
	 */
	private void devconError()  {
		setPortName("error");  
		MainWindow.setButtonsEnable(false, false, "Not connected !");
		disconnect();
	}
	
	public static boolean isManulMode() {
		return manuelmode;
	}
	
	private void saveConnectionSettings() {
		lastComPort = MainWindow.getSelectedPort();
		lastUdpPort = MainWindow.getUdpPort();
		lastDevice = deviceType;
	}
	
	/**
	 * Returns the COM port name, the UDP port boxed as an Integer and the device name, in that
	 * order, as recorded on the last routing pass.
	 */
	public Object[] getLastConnectionSettings() {
		return new Object[] {lastComPort,lastUdpPort,lastDevice};
	}
	
	private static boolean isInOpeningScreen() {
		return MainWindow.isInOpeningState;
	}
	
	/**
	 * Picks the device to try next: the one other than the last connected device when it is found,
	 * else the unknown label; with no known last device, Orion if found, else Rion.
	 */
	private String getDeviceType()
	{
		String devName;
		lastDevice = MainWindow.getLastConnectedDevice();
		if(lastDevice.equals("Orion"))
		{
			if(CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Rion")) != null)
				devName = "Rion";
			else
				devName = "Unknown Device !";
		}
		else if(lastDevice.equals("Rion"))
		{
			if(CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion")) != null)
				devName = "Orion";
			else
				devName = "Unknown Device !";
		}
		else
		{
			if(CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion"))!= null)
				devName = "Orion";
			else 
				devName = "Rion";
		}
		return devName;
	}
	
	/**
	 * Moves the UDP port on only while it still equals the initial value from MainWindow, wrapping
	 * 9999 to 1876; e.g. 5000 becomes 5001, and a later call leaves 5001 as it is. The field is
	 * enabled just long enough to write the new number.
	 */
	private void jumpNextUdpPort()
	{
		int nextUdpPort = MainWindow.getUdpPort(); 
		lastUdpPort = Integer.valueOf(MainWindow.udpInitVal);
		if(nextUdpPort == lastUdpPort)
		{
			if(nextUdpPort != 9999)
				nextUdpPort++;
			else
				nextUdpPort = 1876;
			
			MainWindow.setUdpPortEnabled();
			MainWindow.setUdpPortNumber(nextUdpPort);
			MainWindow.setUdpPortDisabled();
		}	
	}
	
	/**
	 * Acts only when both device ids are found; the run loop then retries the open from
	 * STATE_CONNECT_TO_PORT with the chosen port and an attempt count of zero.
	 */
	private void jumpNextComPort() {
		if(isSameDeviceError)
		{
			boolean isPortMatched = false;
			takePorts();
			
			String rion = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Rion"));
			String orion = CommUtil.discoverSerialPortWithHardwareId(hardwareIds.get("Orion"));
			boolean isRion = rion != null;
			boolean isOrion = orion != null;
			boolean isOntrolDevice = isRion&isOrion;
			if(isOntrolDevice)
			{
				for(int i=0; i < availablePortsNum; i++)
				{
					if(!isPortMatched)
						if(MainWindow.getSelectedPort().equals(availablePorts[i]))
							for(int j = i; j < availablePortsNum; j++)
							{
							   	// Candidates run from the port after the selected one to the end,
							   	// with the last index wrapping to 0; e.g. with COM1, COM3, COM5
							   	// and COM3 selected, COM5 is tried, then COM1. Only a port
							   	// carrying one of the two hardware ids is chosen.
							   	int tobeSelectedPort = (j != availablePortsNum-1) ? (j+1) : 0; 
					    	 
								if(!(availablePorts[tobeSelectedPort].equals(rion)||availablePorts[tobeSelectedPort].equals(orion)))
								{
									//Skip inappropriate ports
								}
							 	else 
							 	{
							 		MainWindow.setSelectedPort(availablePorts[tobeSelectedPort]);
							 		setPortName(availablePorts[tobeSelectedPort]);
							 		setDeviceType(getDeviceType());
							 		isPortMatched = true;
							 		// Setting i to the count ends the outer loop as well, after
							 		// the inner break.
							 		i = availablePortsNum;
							 		break;
							 	}
							}
				}
				deviceConnectionAttempt = 0;
				setState(STATE_CONNECT_TO_PORT);
			}
		}	
	}
	
	@Override
	public void serialEvent(SerialPortEvent event) {
		int len = 0;

		if(event.getEventType() != SerialPortEvent.DATA_AVAILABLE){
			return;
		}

		try {
			// Reads at most 2048 bytes, so a longer burst arrives over several events, each parsed
			// on its own.
			len = serialIn.read(serialRcvBuffer,0,serialRcvBufferSize);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		if (len <= 0)
			return;

		byte[] buf = new byte[len];
		System.arraycopy(serialRcvBuffer, 0, buf, 0, len);
		
		try {
			processSerialIncoming (buf);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
	}	

	/**
	 * Messages that are not type 6, or have no payload, go out on UDP unchanged. For type 6 the
	 * first payload byte decides where a second message would begin; when the payload runs past
	 * that offset, the DASP head plus the first message is sent and the rest is decoded again as a
	 * message of its own, recursively.
	 */
	void processSerialIncoming (byte[] buf) throws UnsupportedEncodingException {
		DaspMsg daspMsg = DaspMsg.decode(buf);
		
		if (daspMsg.msgType != 6 || daspMsg.payload == null || daspMsg.payload.length == 0)
		{
			sendOnUdp (buf, buf.length);
			return;
		}

		byte[] payload = daspMsg.payload; //decoded payload
		//Now, payload is available, but Payload can be joined messages
		//We must detect "where joined messages start"
		
		int joinedMsgStart = -1;

		switch (payload[0])
		{
		case 'k': {
			if (payload.length < 6)
				break;
			// Bytes 4 and 5 are a big-endian length; e.g. 0x01 and 0x02 give 258, so the next
			// message starts at 264.
			int bidLength = ((payload[4] & 0xff) << 8) | (payload[5]&0xff);
			joinedMsgStart = 6 + bidLength;
			break;
		}
		case '!':
			int pos=2;
			while (pos < payload.length){
				// The last zero byte at index 2 or later wins, and the next message begins right
				// after it; a payload with no zero there keeps -1 and is sent whole.
				if (payload[pos]==0) joinedMsgStart=pos+1;
				pos+=1;
			}
			break;
		case 'S':
			joinedMsgStart = 3; 
			break;
		case 'F':
			joinedMsgStart = 9;
			break;
		case 'U':
		case 'W':
		case 'B':
		case 'D':
		case 'I':
		case 'L':
		case 'N':
		case 'O':
		case 'Z':
			joinedMsgStart = 2; 
			break;
		case 'A':
			joinedMsgStart = 4;
			break;
		default:
			joinedMsgStart = seekJoinedMessageStart (daspMsg);
			break;
		}

		if (joinedMsgStart > 0 && payload.length > joinedMsgStart)
		{
			//may have multiple messages joined.
			if (isJoinedMessage (payload, joinedMsgStart))
			{
				// Treats the payload as the tail of buf; e.g. a 20-byte buf with a 12-byte payload
				// and a start of 2 gives an 8-byte head and sends the first 10 bytes.
				int daspHeadLength = buf.length - payload.length;
				int sendlength = daspHeadLength + joinedMsgStart;
				sendOnUdp (buf, sendlength); //send dasp head, but cut off the first message.
				int remainingLength = payload.length - joinedMsgStart;
				byte[] remainingContent = new byte[remainingLength];
				System.arraycopy(payload,joinedMsgStart, remainingContent, 0, remainingLength);
				processSerialIncoming(remainingContent);
				return;
			}
			//else just pass through ...
		}
		
		sendOnUdp (buf, buf.length); 
		return;
	}
	
	//if starting byte cannot be determined, use this method to loop through the payload
	//to see if a message might be used to fill the gap
	int seekJoinedMessageStart (DaspMsg daspMsg)
	{
		// Looks for the header the following message would carry: the same session id, the
		// sequence number plus one, then a byte whose high nibble is 6. E.g. session 0x1234 and
		// sequence 7 look for 12 34 00 08 6x; sequence 0xffff wraps to 00 00.
		int sessionIdLo = daspMsg.sessionId & 0xff;
		int sessionIdHi = (daspMsg.sessionId >> 8) & 0xff;
						
		int seqNum = (daspMsg.seqNum & 0xffff) + 1;
		int seqNumLo = seqNum&0xff;
		int seqNumHi = (seqNum>>8)&0xff;

		byte[] payload = daspMsg.payload; //decoded payload
		
		// Stopping at length minus 8 keeps all five checked bytes inside the payload, with at
		// least three bytes after them.
		for (int i=2; i < payload.length - 7; i++) {
			if ((payload[i]&0xff) != sessionIdHi) continue;
			if ((payload[i+1]&0xff) != sessionIdLo) continue;
			if ((payload[i+2]&0xff) != seqNumHi) continue;
			if ((payload[i+3]&0xff) != seqNumLo) continue;
			if ((payload[i+4]&0xf0) != 0x60) continue;
			if (isJoinedMessage(payload, i))
				return i;
		}
		return -1;		
	}
	
	boolean isJoinedMessage (byte[] payload, int start)
	{
		//TODO: there must be something to look for, e.g. a message body length check?
		return true;
	}
	
	/**
	 * Drops a null buffer or a length outside 0..buf.length without sending. The shared send
	 * buffer grows to fit longer data and is rebound to the packet; sending before any datagram
	 * has arrived fails because the packet has no address yet.
	 */
	void sendOnUdp (byte[] buf, int len)
	{
		if (buf == null || len < 0 || len > buf.length)
			return;
		if (len > udpsendBuffer.length)
		{
			udpsendBuffer = new byte[len];
			udpSendPacket.setData(udpsendBuffer);
		}
		System.arraycopy(buf, 0, udpsendBuffer,0,len);
		udpSendPacket.setLength(len);
		try {
			datagramSocket.send(udpSendPacket);
		} catch (IOException | IllegalArgumentException e) { // no reply address before the first datagram
			e.printStackTrace();
		}			
	}
	
	private void dumpMsg (byte[] buf)
	{
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<buf.length; i++) 
		{
			builder.append(String.format("%02x", buf[i]));
		}
		System.out.println(builder.toString());
	}
	
}
