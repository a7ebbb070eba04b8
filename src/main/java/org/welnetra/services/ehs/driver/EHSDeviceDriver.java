package org.welnetra.services.ehs.driver;

import org.welnetra.services.device.abstractdriver.AbstractDeviceDriver;
import org.welnetra.services.device.abstractdriver.DriverLog;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSMessage;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The driver for EHS devices and the activator of its bundle. Keeps an EHSDeviceModel for
 * each EHSDevice service of the EHS base driver. Its settings are read from the framework
 * properties when it starts.
 */
public class EHSDeviceDriver extends AbstractDeviceDriver 
implements BundleActivator, ServiceTrackerCustomizer{
	
	public static final String DRIVER_ID = "org.welnetra.services.ehs.driver";
	
	//Publish incoming messages in the handleEHSMessages state variable
	protected boolean handleEHSMessages;
	
	//Time to wait for the replies of init commands in ms
	protected long rrTimeout;
	
	//How often an init command is sent without a reply
	protected int rrRetries;
	
	//Send the requests synchronously
	protected boolean syncSend;
	
	//The pre-initialization commands, null if there are none
	protected EHSMessage[] initCommands = null;
	
	private BundleContext bc;
	
	private ServiceTracker tracker;
	
	public void start(BundleContext bc) throws Exception{
		this.bc = bc;
		log = new DriverLog();
		this.handleEHSMessages = Boolean.valueOf(
				this.getProperty("ehs.handleEHSMessages", "true")).booleanValue();
		this.rrTimeout = Long.parseLong(this.getProperty("ehs.rrTimeout", "1000"));
		this.rrRetries = Integer.parseInt(this.getProperty("ehs.rrRetries", "3"));
		this.syncSend = Boolean.valueOf(
				this.getProperty("ehs.syncSend", "false")).booleanValue();
		String commands = this.getProperty("ehs.initCommands", "").trim();
		if (commands.length() > 0){
			String[] texts = commands.split(",");
			this.initCommands = new EHSMessage[texts.length];
			for (int i = 0; i < texts.length; i++){
				this.initCommands[i] = parseMessage(0, texts[i]);
			}
		}
		this.tracker = new ServiceTracker(bc, EHSDevice.class.getName(), this);
		this.tracker.open();
	}
	
	/**
	 * Releases the models of all devices.
	 */
	public void stop(BundleContext bc) throws Exception{
		this.tracker.close();
	}
	
	private String getProperty(String name, String defaultValue){
		String value = this.bc.getProperty(name);
		return value != null ? value : defaultValue;
	}
	
	/**
	 * Reads a message in the hex form that EHSDeviceModel publishes, 
	 * topic-service-confirmation[-data], e.g. "0123-40-1-05ff".
	 * @param messageType The message type of the new message.
	 * @param text The hex form.
	 * @return The message.
	 */
	public static EHSMessage parseMessage(int messageType, String text){
		String[] parts = text.trim().split("-");
		byte[] data = null;
		if (parts.length > 3){
			data = new byte[parts[3].length() / 2];
			for (int i = 0; i < data.length; i++){
				data[i] = (byte)Integer.parseInt(parts[3].substring(2 * i, 2 * i + 2), 16);
			}
		}
		return new EHSMessage(messageType, Integer.parseInt(parts[0], 16), 
				Integer.parseInt(parts[1], 16), Integer.parseInt(parts[2], 16), data);
	}
	
	public BundleContext getBundleContext(){
		return this.bc;
	}
	
	public String getDriverID(){
		return DRIVER_ID;
	}
	
	public Object addingService(ServiceReference ref){
		EHSDevice device = (EHSDevice)this.bc.getService(ref);
		String id = "EHSDevice-" + device.getEHSDeviceProperties().getDeviceUId();
		return new EHSDeviceModel(this, device, "EHSDevice", id);
	}
	
	public void modifiedService(ServiceReference ref, Object model){
		((EHSDeviceModel)model).handleInconsistency();
	}
	
	public void removedService(ServiceReference ref, Object model){
		((EHSDeviceModel)model).release();
		this.bc.ungetService(ref);
	}
}
