/*
 * Runs a Swing window where the user picks a UDP port and a serial port, then starts or cancels a
 * connection handled by a DaspOnSerial worker on its own thread. main builds the window on the
 * event thread, then creates the worker with the window as its IDaspOnSerialInterface and starts
 * it. Widgets, the selected port, the checked UDP text and the Connect/Disconnect flags are static
 * fields, so other classes read and drive the window through the static getters, setters and
 * simulated clicks. Settings are read from lib/settings.properties at construction and written
 * back only while the worker reports STATE_CONNECTED.
 */
package com.zenvalia.daspOnSerial;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The static widget fields are assigned in the constructor, so every static helper below needs one
 * constructed window first, and a second instance would replace the shared widgets.
 */
public class MainWindow extends JFrame implements IDaspOnSerialInterface {

	private static final long serialVersionUID = 5252514449383695073L;
	
	private JTextArea statusTextArea;
	
	private static JComboBox<String> comboBox;
	private static JButton startButton;
	private static JButton stopButton;
	private static JTextField textField;
	private static JCheckBox checkBox;
	
	
    /**
     * Starts true to match the Auto box, which is selected by default; the checkbox listener keeps
     * it in step.
     */
    protected static boolean isCheckBoxSelected = true;
    private static String selectedPort;
    private static String oldSelectedPort;
    /**
     * The start and stop handlers always set these two flags to opposite values; both start false,
     * so the first Connect click skips the port-check message.
     */
    protected static boolean isStartButtonPressed = false;
    protected static boolean isStopButtonPressed = false;
    private static String udpPortText;
    private static int udpPortNumber;
    protected static String udpInitVal;
    private static DaspOnSerial daspOnSerial;
    private static Thread daspOnSerialThread;
    public static boolean isDevconFileExist = true;
    private Properties properties;
    /**
     * True until the first comboboxUpdate call, which then prefers the saved port over the
     * previous selection.
     */
    public static boolean isInOpeningState = true;
    private static String propertiesComport;
    private static String lastDevice;
	
	private static final Color defaultColor = new Color(238, 238, 238);
	

    public MainWindow() {
    	// Stays "?" when ver.txt has no version key or cannot be read.
    	String version = "?";

    	try (InputStream input = MainWindow.class.getClassLoader().getResourceAsStream("ver.txt")) {
    		Properties prop = new Properties();
    		prop.load(input);
    		version = prop.getProperty("version", "?");
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    	
        setTitle("DASP On Serial - version " + version);
        ImageIcon img = new ImageIcon(this.getClass().getResource("/rc/ontrol_128.png"));
        setIconImage(img.getImage());
        setSize(600, 310);
        // With DO_NOTHING_ON_CLOSE the frame does not close on its own; only the window listener
        // below ends the program.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);                         
        setLocationRelativeTo(null);
        
        
        Font arialFont = new Font("Arial", Font.PLAIN, 12);

        // Create main panel with BoxLayout
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
       
        // Screen width is used as the row maximum so BoxLayout can stretch rows sideways, while
        // the fixed height of 40 stops them from growing vertically.
        int maxWidth = (int) screenSize.getWidth();
        int maxHeight = (int) screenSize.getHeight();

        // Panel for UDP Ports
        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row1.setPreferredSize(new Dimension(600, 40));
        row1.setMaximumSize(new Dimension(maxWidth, 40));
        JLabel label1 = new JLabel("UDP PORT  :");
        label1.setFont(arialFont);
        textField= new JTextField(5);
        textField.setFont(arialFont);
        // Set before the document listener exists, so it triggers no check; loadProperties later
        // overwrites it with the saved or default value.
        textField.setText("1876");
        row1.add(label1);
        row1.add(Box.createRigidArea(new Dimension(30, 0)));
        row1.add(textField);
        panel.add(row1);

        // Panel for Serial Port selection
        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row2.setPreferredSize(new Dimension(600, 40));
        row2.setMaximumSize(new Dimension(maxWidth, 40));
        comboBox = new JComboBox<>();
        comboBox.setFont(arialFont);
        checkBox = new JCheckBox("Auto");
        checkBox.setFont(arialFont); 
        checkBox.setSelected(true); // Default selected
        JLabel label2 = new JLabel("COM PORT :");
        label2.setFont(arialFont);
        row2.add(label2);
        row2.add(Box.createRigidArea(new Dimension(30, 0)));
        row2.add(comboBox);
        row2.add(checkBox);
        panel.add(row2);

        // Panel for buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setPreferredSize(new Dimension(600, 30));
        buttonPanel.setMaximumSize(new Dimension(maxWidth, 30));
        startButton = new JButton("Connect");
        startButton.setFont(arialFont);
        buttonPanel.add(startButton);
        panel.add(buttonPanel);
        stopButton=new JButton("Disconnect");
        stopButton.setFont(arialFont);
        buttonPanel.add(stopButton);
        panel.add(buttonPanel);

        // Text Area
        statusTextArea = new JTextArea();
        statusTextArea.setEditable(false); 
        JScrollPane statusScrollPane = new JScrollPane(statusTextArea);
        statusScrollPane.setPreferredSize(new Dimension(600, 200));
        statusTextArea.setBackground(Color.BLACK);
		statusTextArea.setForeground(Color.WHITE);
		statusScrollPane.setEnabled(false);
        panel.add(statusScrollPane);

    

        // WindowListener 
        addWindowListener(new WindowAdapter() {
        	@Override
            public void windowClosing(WindowEvent e) {
                // Settings are saved only when the worker is in STATE_CONNECTED. With
                // DO_NOTHING_ON_CLOSE this listener alone ends the program, and System.exit also
                // stops the worker thread.
                if (daspOnSerial.getState() == DaspOnSerial.STATE_CONNECTED) {
                    saveProperties();
                }
                System.exit(0);
            }
        });
        
        checkBox.addItemListener(new ItemListener() 
        {
            @Override
            public void itemStateChanged(ItemEvent e) {
            	// Selected means Auto, which locks the port list; unselected lets the user pick a
            	// port.
            	if(e.getStateChange() == ItemEvent.SELECTED)
                {
            		isCheckBoxSelected = true; 
            		setComboboxState(false);
                }else
                {
                	setComboboxState(true); 
                	isCheckBoxSelected = false;
                }
            }
        });
        
     // DocumentListener to track changes in the text field
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Each edit of the UDP text reruns checkFields, so Connect follows the text's
                // validity as it is typed.
                checkFields(comboBox, textField, startButton);
                    }

            @Override
            public void removeUpdate(DocumentEvent e) {
            	checkFields(comboBox, textField, startButton);
                    }

            @Override
            public void changedUpdate(DocumentEvent e) {
            	checkFields(comboBox, textField, startButton);
            }
        });

        // ItemListener to track changes in the combobox
        comboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
            	checkFields(comboBox, textField, startButton);
            }
        });
        
        startButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Clicking Connect locks the UDP field, the Auto box and, in manual mode, the port
				// list, so the settings cannot change while a connection is under way.
				setUdpPortDisabled();

				if(getCheckBoxState() == false )
				{
					setComboboxState(false);
				}

				
				checkBox.setEnabled(false);
				
				// Only after a Disconnect has been clicked is the chosen port re-read here, and in
				// manual mode the status shows, for example, "Checking COM3....".
				if(isStopButtonPressed == true)
				{
					selectedPort = comboBox.getSelectedItem().toString();
					
					if(getCheckBoxState() == false)
					{
						setState("Checking " + selectedPort + "....");
					}

				}
						
				       
		        startButton.setEnabled(false);        
		        setStopButtonText("Cancel");   
		        isStartButtonPressed = true;
		        isStopButtonPressed = false;
						
			}
		});
        
        stopButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				textField.setEnabled(true);
	            checkBox.setEnabled(true);
	            if(getCheckBoxState() == false)
				{
					setComboboxState(true);
				}  
	            
	            // Re-enables Connect and disables Disconnect, restoring its label from Cancel.
	            setButtonsEnable(true, false, "Connect");
	            
	            isStartButtonPressed = false;
	            isStopButtonPressed = true;
	            
	            // Saving and then reloading refreshes propertiesComport, udpInitVal and lastDevice
	            // from the file just written, and puts the saved port back into the list as the
	            // selected item.
	            if (daspOnSerial.getState() == DaspOnSerial.STATE_CONNECTED)
	            {
	            	saveProperties();  	            	
    	    		loadProperties();
	            }             
	            // Called whether or not the worker had connected, so a click also cancels an
	            // attempt in progress.
	            daspOnSerial.disconnect();
			}
		});
        
        // Loading happens after the listeners exist, so the setText it performs runs checkFields
        // and fills udpPortText.
        loadProperties();
        comboBox.setEnabled(false);
        
        add(panel);
        setVisible(true);
    }
    
    /**
     * Reads the relative path lib/settings.properties from the working directory; if the file is
     * missing the IOException is only printed, the UDP field keeps 1876 and the saved port and
     * device stay as before.
     */
    private void loadProperties() {

    	properties = new Properties();
    	
        try (InputStream input = new FileInputStream("lib/settings.properties")) {
        	                         
        	properties.load(input);
        	
            propertiesComport = properties.getProperty("comport");
            if (propertiesComport != null) {
            	comboBox.addItem(propertiesComport);
            	comboBox.setSelectedItem(propertiesComport);            	
            }

            // A file without udpport falls back to 1876.
            udpInitVal = properties.getProperty("udpport", "1876");
            textField.setText(udpInitVal);
            
            lastDevice = properties.getProperty("device", ""); // Never null
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes port, UDP port and device from indexes 0, 1 and 2 of the worker's last successful
     * settings into the loaded Properties, so other keys read from the file are kept.
     */
    private void saveProperties() {
        try (OutputStream output = new FileOutputStream("lib/settings.properties")) {
            Object[] lastSuccessConnection = daspOnSerial.getLastConnectionSettings();
            properties.setProperty("comport", lastSuccessConnection[0].toString());
            properties.setProperty("udpport", lastSuccessConnection[1].toString());
            properties.setProperty("device", lastSuccessConnection[2].toString());           
            properties.store(output, null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
	
        
    /**
     * Enables Connect only when the trimmed UDP text is exactly four digits, an item is selected
     * and no connection has been started. For example " 1876 " passes, while "80" and "65000"
     * fail. It also stores the trimmed text that getUdpPort later parses.
     */
    private static void checkFields(JComboBox<String> comboBox, JTextField textField, JButton startButton) {

    	udpPortText = textField.getText().trim();
        boolean isTextFieldValid = udpPortText.matches("\\d{4}");

        boolean isComboBoxSelected = comboBox.getSelectedIndex() != -1;

        if (getStartButtonState()) 
        {
            startButton.setEnabled(false); 
        }else
        {
        	startButton.setEnabled(isTextFieldValid && isComboBoxSelected);
        }
    }
	
	
	/**
	 * Replaces the port list and tries to restore a selection: on the first call the port saved in
	 * the settings file, later the port selected before. Trace with ports COM1 and COM3 and COM3
	 * saved: adding to the empty list selects COM1, so at i=0 selectedPort becomes COM1; at i=1
	 * COM3 matches, is selected, and the loop stops. With no match the first port stays selected.
	 * An empty array leaves selectedPort unchanged.
	 */
	public static void comboboxUpdate(String[] ports) {   
		
		// Only a non-null selection is remembered, so a null selectedPort does not erase the
		// previous choice.
		if(selectedPort != null)
		{
			oldSelectedPort = selectedPort;
		}
			                        
        comboBox.removeAllItems();
     
        for (String port : ports) {
        	comboBox.addItem(port);
        }
                    	
        if (comboBox.getItemCount() > 0) {            
            for (int i = 0; i < comboBox.getItemCount(); i++) 
            {
            	
            	if(isInOpeningState == true)
            	{
            		if(propertiesComport != null)
            		{
                		if (comboBox.getItemAt(i).equals(propertiesComport)) {
                			comboBox.setSelectedItem(comboBox.getItemAt(i));
                			selectedPort = comboBox.getItemAt(i);
                			break;
                			
                		}else
                		{
                			selectedPort = comboBox.getSelectedItem().toString();
                		}
            		}else
            		{
                			selectedPort = comboBox.getSelectedItem().toString();
            		}
            	}else
            	{
            		if (comboBox.getItemAt(i).equals(oldSelectedPort)) {
            			comboBox.setSelectedItem(comboBox.getItemAt(i));
            			selectedPort = comboBox.getItemAt(i);
            			break;
            			
            		}else
            		{
            			selectedPort = comboBox.getSelectedItem().toString();
            		}
            	}

			}
            
        }
        
        // Cleared after the first call even when no ports were given, so later calls never use the
        // saved port again.
        if(isInOpeningState == true)
        {
        	isInOpeningState = false;
        }
        
        // Clearing and refilling the list does not touch its enabled state, so during a connection
        // it is locked again here.
        if(getStartButtonState() == true)
        {
        	setComboboxState(false);
        }
           
    }	
	
	public static void main(String[] args) {
		  
		// The worker is created only after the window exists, so daspOnSerial is null until then
		// and the close and Disconnect handlers depend on this order.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainWindow mainWindow = new MainWindow();
				mainWindow.setVisible(true);
				daspOnSerial = new DaspOnSerial(mainWindow);                    
				
				daspOnSerialThread = new Thread(daspOnSerial);
				daspOnSerialThread.start();			
			}
		});		                                  
	}
	
	protected static boolean getCheckBoxState() {
        return isCheckBoxSelected;
    }
	
	protected static String getSelectedPort() {
        return selectedPort;
    }
	
	/**
	 * Passing a single-element array through comboboxUpdate leaves that port as the only entry in
	 * the list.
	 */
	protected static void setSelectedPort(String definedport) 
	{
		String[] ports = new String[1];
		ports[0] = definedport;
		comboboxUpdate(ports);	
	    comboBox.setSelectedItem(definedport);
	}
	
	protected static boolean getStartButtonState() {
        return isStartButtonPressed;
    }
	
	/**
	 * doClick runs the Connect handler at once, which already disables the button and sets the
	 * flag; the next two lines set the same state again.
	 */
	protected static void setAutoStart()
	{
		startButton.doClick();
        startButton.setEnabled(false);
        isStartButtonPressed = true;
	}
	
	protected static void setStopButtonState(boolean _state) {
		stopButton.setEnabled(_state);
    }
	
	protected static boolean getStopButtonState() {
        return isStopButtonPressed;
    }
		
	protected static void setComboboxState(boolean _state) {
		comboBox.setEnabled(_state);
    }
	
	protected static void setUdpPortDisabled() {
		textField.setEnabled(false); 
    }
	
	protected static void setUdpPortEnabled() {
		textField.setEnabled(true); 
    }
	
	/**
	 * Parses the text last stored by checkFields; four digits are ensured only when Connect was
	 * enabled through that check, and "0123" yields 123.
	 */
	protected static int getUdpPort() 
	{
		udpPortNumber = Integer.valueOf(udpPortText);
		return udpPortNumber;
    }
	
	protected static void setUdpPortNumber(int portNumber)
	{
		textField.setText(Integer.toString(portNumber));
		
	}
	
    /**
     * Sets the Connect label and both buttons' enabled states in one call, as the Disconnect
     * handler does with true, false and "Connect".
     */
    public static void setButtonsEnable(boolean startBut, boolean stopBut, String startText) {
    	
    	setStartButtonText(startText);
    	startButton.setEnabled(startBut);
    	stopButton.setEnabled(stopBut);       
    }
    
    protected static void setStartButtonText(String text) {
    	startButton.setText(text); 
    }
    
    protected static void setStopButtonText(String text) {
    	stopButton.setText(text); 
    }
    
    protected static void stopButtonClick() {
    	stopButton.doClick();
    }
    
    protected static void setCheckboxUnselect() {
    	checkBox.setSelected(false);
    }    
    
    protected static void setStopButtonVisiblity(boolean vis) 
    {	
    	stopButton.setVisible(vis);   	
    }
    
    protected static boolean getComboboxState() {	    	
    	return comboBox.isEnabled();
    }
    
    /**
     * Builds the same status text that the Connect handler shows in manual mode.
     */
    protected static String getCheckingSituation() 
    {
    	return "Checking " + selectedPort + "....";
    }
    
    protected static String getLastConnectedDevice()
    {
    	return lastDevice;
    }

	@Override
	public void setState(String state) {
		statusTextArea.setText(state);		
	}

	@Override
	public void setDeviceType(String deviceType) {				
	}

	@Override
	public void setPortName(String portName) {							
	}	
}
