package com.zenvalia.daspOnSerial;

/**
 * What DaspOnSerial reports to its window.
 */
public interface IDaspOnSerialInterface {

	void setState(String state);

	void setDeviceType(String deviceType);

	void setPortName(String portName);
}
