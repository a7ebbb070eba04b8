package org.welnetra.services.device.abstractdriver;

/**
 * Base of the device drivers. Holds the log that the drivers and their models write to; a
 * driver sets it when it starts.
 */
public abstract class AbstractDeviceDriver{
	
	public static DriverLog log = null;
}
