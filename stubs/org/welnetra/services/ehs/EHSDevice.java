package org.welnetra.services.ehs;

/**
 * Stand-in for the device service interface of the EHS base driver: one service of this
 * type is registered for each device on the EHS bus.
 */
public interface EHSDevice{
	
	public EHSDeviceProperties getEHSDeviceProperties();
	
	/**
	 * @return 1 while the device is online, 0 while it is offline.
	 */
	public int getStatus();
	
	public void addEHSDeviceListener(EHSDeviceListener listener);
	
	public void removeEHSDeviceListener(EHSDeviceListener listener);
	
	/**
	 * Sends a request to the device. A synchronous send throws the error, an asynchronous
	 * one reports it through EHSDeviceListener.handleError.
	 */
	public void sendRequest(EHSMessage msg, boolean sync) throws EHSException;
}
