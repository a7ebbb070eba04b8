package org.welnetra.services.ehs;

/**
 * Stand-in for the listener interface of the EHS base driver, told of the messages,
 * status changes and send errors of an EHSDevice.
 */
public interface EHSDeviceListener{
	
	public void handleMessage(EHSDevice device, EHSMessage message);
	
	public void deviceStatusChanged(EHSDevice device);
	
	public void handleError(EHSDevice device, EHSMessage msg, EHSException exc);
}
