package org.welnetra.services.ehs.standin;

import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceListener;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;

/**
 * Stand-in for a device of the EHS base driver. It keeps its properties, status and
 * listeners, prints the requests it gets and, while online, answers a request of service
 * 0x40 with a message of type 4 of the same topic, service and confirmation.
 */
public class EHSDeviceStandIn implements EHSDevice{
	
	private EHSDeviceProperties properties;
	private int status;
	private Vector listeners = new Vector();
	
	public EHSDeviceStandIn(EHSDeviceProperties properties, int status){
		this.properties = properties;
		this.status = status;
	}
	
	public EHSDeviceProperties getEHSDeviceProperties(){
		return this.properties;
	}
	
	public int getStatus(){
		return this.status;
	}
	
	public void addEHSDeviceListener(EHSDeviceListener listener){
		this.listeners.addElement(listener);
	}
	
	public void removeEHSDeviceListener(EHSDeviceListener listener){
		this.listeners.removeElement(listener);
	}
	
	public void sendRequest(EHSMessage msg, boolean sync) throws EHSException{
		System.out.println(this.getName() + " got request " + msg);
		if (this.status != 1){
			EHSException exc = new EHSException(this.getName() + " is not online");
			if (sync) throw exc;
			EHSDeviceListener[] current = this.getListeners();
			for (int i = 0; i < current.length; i++){
				current[i].handleError(this, msg, exc);
			}
		} else if (msg.getService() == 0x40){
			this.report(new EHSMessage(4, msg.getMessageTopic(), msg.getService(), 
					msg.getConfirmationByte(), null));
		}
	}
	
	/**
	 * Sets the status, 1 online and 0 offline, and tells the listeners.
	 */
	public void setStatus(int status){
		this.status = status;
		EHSDeviceListener[] current = this.getListeners();
		for (int i = 0; i < current.length; i++){
			current[i].deviceStatusChanged(this);
		}
	}
	
	/**
	 * Hands a message from the device to the listeners.
	 */
	public void report(EHSMessage msg){
		System.out.println(this.getName() + " reports message of type " + 
				msg.getMessageType() + ": " + msg);
		EHSDeviceListener[] current = this.getListeners();
		for (int i = 0; i < current.length; i++){
			current[i].handleMessage(this, msg);
		}
	}
	
	public EHSDeviceListener[] getListeners(){
		EHSDeviceListener[] current = new EHSDeviceListener[this.listeners.size()];
		this.listeners.copyInto(current);
		return current;
	}
	
	private String getName(){
		return "EHS device " + this.properties.getDeviceUId();
	}
}
