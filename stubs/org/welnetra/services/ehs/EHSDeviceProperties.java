package org.welnetra.services.ehs;

/**
 * Stand-in for the device properties of the EHS base driver: the identity of a device
 * on the EHS bus.
 */
public class EHSDeviceProperties{
	
	private byte instanceId;
	private short deviceDescriptor;
	private short deviceNumber;
	private int deviceUId;
	
	public EHSDeviceProperties(byte instanceId, short deviceDescriptor, 
			short deviceNumber, int deviceUId){
		this.instanceId = instanceId;
		this.deviceDescriptor = deviceDescriptor;
		this.deviceNumber = deviceNumber;
		this.deviceUId = deviceUId;
	}
	
	public byte getInstanceId(){
		return this.instanceId;
	}
	
	public short getDeviceDescriptor(){
		return this.deviceDescriptor;
	}
	
	public short getDeviceNumber(){
		return this.deviceNumber;
	}
	
	public int getDeviceUId(){
		return this.deviceUId;
	}
}
