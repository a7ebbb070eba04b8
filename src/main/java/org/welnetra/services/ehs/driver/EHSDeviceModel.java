package org.welnetra.services.ehs.driver;

import com.prosyst.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.device.abstractdriver.AbstractDeviceDriver;
import org.welnetra.services.device.abstractdriver.AbstractDeviceModel;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceListener;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A DeviceModel implementation for EHS devices. Handles incoming EHS messages. If there
 * are init commands defined in the device driver the model will handle the pre-initialization.
 * It will send messages via the device driver and handle the replies.
 */
public class EHSDeviceModel extends AbstractDeviceModel 
implements EHSDeviceListener{
	
	//Static variables for these model
	public static final String SVAR_INSTANCE_ID = "instanceId";
	public static final String SVAR_DEVICE_DESCRIPTOR = "deviceDescriptor";
	public static final String SVAR_DEVICE_NUMBER = "deviceNumber";
	public static final String SVAR_DEVICE_UID = "deviceUId";
	public static final String SVAR_DEVICE_TYPE = "deviceType";
	public static final String SVAR_DEVICE_STATUS = "deviceStatus";
	public static final String SVAR_HANDLE_MESSAGES = "handleEHSMessages";
	
	/**
	 * Status is compared by reference (==) elsewhere, so the status state variable must hold these
	 * exact instances, not equal new Integer objects.
	 */
	public static final Integer DEVICE_STATUS_ONLINE = 
		AbstractDeviceModel.INTEGER_ZERO;
	public static final Integer DEVICE_STATUS_INITIALIZING = 
		AbstractDeviceModel.INTEGER_ONE;
	/**
	 * A separate instance from the two inherited constants, so reference checks tell offline apart
	 * from online and initializing.
	 */
	public static final Integer DEVICE_STATUS_OFFLINE = 
		new Integer(2);
	
	//More Initial values
	public static final Byte BYTE_ZERO = new Byte((byte)0);
	public static final Short SHORT_ZERO = new Short((short)0);
	
	//The EHS Device
	protected EHSDevice ehsDevice;
	
	//The driver for the device
	protected EHSDeviceDriver driver;
	
	//The intialization thread == initializer run
	protected InitializationRun initializer = null;
	
	//Sent init commands still waiting for a reply
	private Vector initReplies;
	
	/**
	 * Registers as listener before the properties are read, so status changes after this point
	 * reach deviceStatusChanged.
	 */
	public EHSDeviceModel(EHSDeviceDriver driver, 
			EHSDevice ehsDevice, String type, String id){
		super(ehsDevice, type, id);
		this.ehsDevice = ehsDevice;
		this.driver = driver;
		this.ehsDevice.addEHSDeviceListener(this);
		
		//init the propteres (but only the properties) of the device
		this.reinitProperties(this.stateVarValues);
	}
	
	/**
	 * If this runs before the constructor assigns ehsDevice, only placeholder values are put; the
	 * constructor then overwrites them via reinitProperties.
	 */
	protected Hashtable getModelInitValues(Hashtable initialValues){
		initialValues = super.getModelInitValues(initialValues);
		
		//Add the init values for the DS (initial Values) or reinit the 
		// properties of the device
		if (this.ehsDevice == null){
			initialValues.put(SVAR_INSTANCE_ID, BYTE_ZERO);
			initialValues.put(SVAR_DEVICE_DESCRIPTOR, SHORT_ZERO);
			initialValues.put(SVAR_DEVICE_NUMBER, SHORT_ZERO);
			initialValues.put(SVAR_DEVICE_UID, INTEGER_ZERO);
			initialValues.put(SVAR_DEVICE_TYPE, "DO NOT USE, WILL BE REMOVED");
			initialValues.put(SVAR_DEVICE_STATUS, DEVICE_STATUS_INITIALIZING);
			initialValues.put(SVAR_HANDLE_MESSAGES, "");
		} else{
			this.reinitProperties(initialValues);
		}
		
		return initialValues;
	}
	
	/**
	 * Will fill in the properties into the passed state variable values Hashtable. If
	 * the device is online the initialization is started, otherwise the status
	 * in the properties will be DEVICE_STATUS_OFFLINE.
	 * @param stateVarValues The state variable values Hashtable.
	 */
	protected void reinitProperties(Hashtable stateVarValues){
		//get the device properties
		EHSDeviceProperties ehsProps = this.ehsDevice.getEHSDeviceProperties();
		
		//Put the basic EHS Specific properties into the DSObj
		stateVarValues.put(SVAR_INSTANCE_ID, 
				new Byte(ehsProps.getInstanceId()));
		stateVarValues.put(SVAR_DEVICE_DESCRIPTOR, 
				new Short(ehsProps.getDeviceDescriptor()));
		stateVarValues.put(SVAR_DEVICE_NUMBER, 
				new Short(ehsProps.getDeviceNumber()));
		stateVarValues.put(SVAR_DEVICE_UID, 
				new Integer(ehsProps.getDeviceUId()));
		stateVarValues.put(SVAR_DEVICE_TYPE, 
		"DO NOT USE, WILL BE REMOVED");
		
		//Run the initializer runnable
		int status = this.ehsDevice.getStatus();
		// Device status 1 is online (see deviceStatusChanged); the status value is then set by
		// startInitialization or by the initializer thread, not here.
		if (status == 1){
			this.startInitialization();
		}else{
			stateVarValues.put(SVAR_DEVICE_STATUS, DEVICE_STATUS_OFFLINE);
		}
	}
	
	protected void handleInconsistency(){
		Object status = this.stateVarValues.get(SVAR_DEVICE_STATUS);
		// Skipped while an initialization is running, so a second init sequence never overlaps the
		// first, and while the device is offline, as coming online runs the init.
		if (status != DEVICE_STATUS_INITIALIZING && status != DEVICE_STATUS_OFFLINE){
			try{
				this.init();
			} catch (Exception e){
				if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logError(this.getLogHeader(), 
						4, "Error in init.", e);
				return;
			}
			// If init returned without the device going offline, the status is still initializing
			// and is promoted to online here.
			synchronized (this){
				if (this.queryStateVariable(SVAR_DEVICE_STATUS) == DEVICE_STATUS_INITIALIZING){
					this.updateSV(SVAR_DEVICE_STATUS, DEVICE_STATUS_ONLINE);
				}
			}
		}
	}
	
	/**
	 * Handle a EHSMessage. If enabled in the driver the message is published as a
	 * hex string in the handleEHSMessages state variable. 
	 * If the model is currently in a pre-initialization phase the message will
	 * be checked if it is a resonse for an init command.
	 * @param device The EHSDecive.
	 * @param message The EHS message.
	 */
	public void handleMessage(EHSDevice device, EHSMessage message){
		if (this.driver != null && this.driver.handleEHSMessages){
			StringBuffer sb = new StringBuffer();
			int msgTopic = message.getMessageTopic();
			// Pads topics up to 0xFFF with one leading zero, e.g. topic 0x123, service 0x40,
			// confirmation 1, data {0x05, 0xFF} gives "0123-40-1-05ff".
			if (msgTopic <= 0xFFF) sb.append('0');
			sb.append(Integer.toHexString(msgTopic));
			sb.append('-').append(Integer.toHexString(message.getService()));
			sb.append('-').append(
					Integer.toHexString(message.getConfirmationByte()));
			byte[] command = message.getData();
			if (command != null){
				sb.append('-');
				int bs = 0;
				for (int i = 0; i < command.length; i++){
					// Masking stops sign extension: byte -1 becomes "ff", not "ffffffff".
					bs = command[i] & 0xFF;
					if (bs <= 0xF) sb.append('0');
					sb.append(Integer.toHexString(bs));
				}
			}
			this.updateSV(SVAR_HANDLE_MESSAGES, sb.toString());
		}
		// Runs whether or not the message was published, so init replies are matched even with
		// publishing disabled.
		this.handleInitResponses(device, message);
	}
	
	/**
	 * Handles the received message if the model is in the pre-initialization
	 * phase. Checks if the message is a reply for an init command.
	 * @param device The EHSDevice.
	 * @param message The EHSMessage.
	 */
	protected void handleInitResponses(EHSDevice device, EHSMessage message){
		//check for reply for init command
		if (DEVICE_STATUS_INITIALIZING.equals(
				this.queryStateVariable(SVAR_DEVICE_STATUS)) &&
				this.initReplies != null && !this.initReplies.isEmpty()){
			synchronized (this.initReplies){
				int size = this.initReplies.size();
				for (int i = 0; i < size; i++){
					EHSMessage curr = 
						(EHSMessage)this.initReplies.elementAt(i);
					if (this.isReply(curr, message)){
						// Only the first matching open command is removed per reply; duplicates of
						// one command need one reply each.
						this.initReplies.removeElementAt(i);
						break;
					}
				}
				
				//if no response needed check if waiting for response
				if (this.initReplies.isEmpty()){
					// Wakes init() or waitForReply, which wait on this Vector until it is empty or
					// rrTimeout passes.
					this.initReplies.notifyAll();
				}
			}
		}
	}
	
	/**
	 * Checks if an open init command has the same topic, confirmation type and
	 * service as the received data transfer result message.
	 * @param sent The sent message / the open init command.
	 * @param received The received message.
	 * @return True if the received message is a reply for the sent message.
	 */
	protected boolean isReply(EHSMessage sent, EHSMessage received){
		// Only messages of type 4 count as replies; the confirmation byte is not compared.
		return (4 ==	
				received.getMessageType() &&
				sent.getMessageTopic() == received.getMessageTopic() &&
				sent.getConfirmationType() == received.getConfirmationType() &&
				sent.getService() == received.getService());
	}
	
	/**
	 * Update the status of the device. If the there are pre-initialization commands
	 * defined in the drv and the device changes its status to online the pre-
	 * initialization sequence is started.
	 * @param device The Device.
	 */
	public void deviceStatusChanged(EHSDevice device){
		Integer status;
		int devStatus = device.getStatus();
		// Maps device status 0 to offline and 1 to online; any other raw value is published
		// unchanged.
		if (devStatus == 0){
			status = DEVICE_STATUS_OFFLINE;
		} else if (devStatus == 1){
			status = DEVICE_STATUS_ONLINE;
		} else{
			status = new Integer(devStatus);
		}
		
		// Coming online from offline starts the init sequence instead of publishing online at
		// once.
		if (DEVICE_STATUS_ONLINE == status && 
				DEVICE_STATUS_OFFLINE.equals(
						this.queryStateVariable(SVAR_DEVICE_STATUS))){
			this.startInitialization();
		} else{
			synchronized (this){
				this.updateSV(SVAR_DEVICE_STATUS, status);
			}
			if (status == DEVICE_STATUS_OFFLINE){
				// Blocks the caller until the initializer ends, because init() returns early once
				// it sees the offline status.
				this.waitForInitializer();
			}
		}
	}
	
	/**
	 * If we change to status offline wait until the init thread returns or
	 * the timeout is over.
	 */
	private void waitForInitializer(){
		synchronized (this){
			if (this.initializer != null){
				try{
					// Woken by InitializationRun.notifyAll; waits at most rrTimeout plus one
					// second.
					this.wait(this.driver.rrTimeout + 1000L);
				} catch (Exception e){
					if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logError(this.getLogHeader(), 
							4, 
							"Error while waiting for initizlizer to finish", e);
				}
			}
		}
	}
	
	/**
	 * Test if we need to init the device.
	 * @return True if we need an initialization sequence of the device.
	 */
	protected boolean performInit(){
		return this.driver != null && this.driver.initCommands != null;
	}
	
	/**
	 * Initialization of this device == send init commands.
	 */
	protected void init(){
		this.updateSV(SVAR_DEVICE_STATUS, DEVICE_STATUS_INITIALIZING);
		EHSMessage[] initCommands = this.driver!=null?this.driver.initCommands:null;
		EHSMessage[] toRepeat = null;
		int toRepeatLength = -1;
		if (initCommands != null){
			//send all init commands
			if (this.initReplies != null){
				// Replies left from an earlier, aborted sequence are dropped so they are not
				// resent.
				this.initReplies.removeAllElements();
			}
			for (int i = 0; i < initCommands.length; i++){
				// Checked before each send so going offline stops the sequence between commands.
				if (this.queryStateVariable(SVAR_DEVICE_STATUS) == DEVICE_STATUS_OFFLINE) return;
				this.sendInitCommand(initCommands[i], true);
			}
			
			if (this.initReplies != null){
				//now repeat open ones until no one can be answered
				int maxRetries = this.driver.rrRetries;
				// With rrRetries = 3: first send, wait, resend, wait, resend, wait, return, i.e.
				// three waits and two resends. With 0 nothing is waited for.
				for (int i = 1; i <= maxRetries; i++){
					synchronized (this.initReplies){
						//check current state - READ only access
						if (this.queryStateVariable(SVAR_DEVICE_STATUS) == DEVICE_STATUS_OFFLINE) return;

						if (!this.initReplies.isEmpty()){
							//we have open replies
							try{
								this.initReplies.wait(this.driver.rrTimeout);
							} catch (InterruptedException e){
								if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logError(this.getLogHeader(), 
										4, 
										"Error while waiting for init responses", e);
							}
						}

						//if no response needed check if waiting for response
						//or try again before we are finished
						if (this.initReplies.isEmpty() || 
								i == maxRetries){
							return;
						} else{
							//if we reach this points we have open init commands
							//send open commands again
							//make copy of replies vector to array for iteration
							if (toRepeat == null){
								// Sized once on the first pass; resends use store=false, so the
								// open set only shrinks and the array stays large enough.
								toRepeat = new EHSMessage[this.initReplies.size()];
							} 
							toRepeatLength = this.initReplies.size();
							// Snapshot taken under the lock; resends run outside it so replies can
							// be handled meanwhile.
							this.initReplies.copyInto(toRepeat);
						}
					}

					//if we reach here we have open replies which we repeat
					for (int j = 0; j < toRepeatLength; j++){
						//check current state - READ only access
						if (this.queryStateVariable(SVAR_DEVICE_STATUS) == DEVICE_STATUS_OFFLINE) return;
						//send message
						this.sendInitCommand(toRepeat[j], false);
					}
				}
			}
		}
	}
	
	/**
	 * Send a init command.
	 * @param msg The init command that needs to be send.
	 * @param store True if the msg needs to be stored. In case hte reply did not 
	 * arrive we resend the open commands.
	 */
	private void sendInitCommand(EHSMessage msg, boolean store){
		if (msg != null){
			if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logDebug(this.getLogHeader(), 
					4, 
					"Sending init command: " + msg, null);
			// Only commands with service 64 expect a reply and are kept for matching and
			// resending.
			if (store && msg.getService() == 64){
				//create holder for replies if necessary - dynaminc
				if (this.initReplies == null){
					this.initReplies = new Vector(5);
				} 
				//store reply instance if needed
				this.initReplies.addElement(msg);
			}
			try{
				this.ehsDevice.sendRequest(msg, this.driver.syncSend);
			} catch (EHSException e){
				if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logError(this.getLogHeader(), 
						4, 
						"Error while sending init command: " +
						msg, e);
			}
		}
	}
	
	/**
	 * Replaces all open commands with this one message, then sends it up to rrRetries times,
	 * stopping at the first reply.
	 */
	protected void sendReadCommand(EHSMessage msg){
		if (msg != null){
			if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logDebug(this.getLogHeader(), 
					4, 
					"Sending init command: " + msg, null);
			//create holder for replies if necessary - dynamic
			if (this.initReplies == null){
				this.initReplies = new Vector(5);
			} else{
				this.initReplies.removeAllElements();
			}
			//store reply instance if needed
			this.initReplies.addElement(msg);
			//now repeat open ones until no one can be answered
			int maxRetries = this.driver.rrRetries;
			for (int i = 0; i < maxRetries; i++){
				//check current state - READ only access
				if (this.queryStateVariable(SVAR_DEVICE_STATUS) == DEVICE_STATUS_OFFLINE) return;
				try{
					this.ehsDevice.sendRequest(msg, this.driver.syncSend);
					if (this.waitForReply(msg)) return;
				} catch (EHSException e){
					if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logError(this.getLogHeader(), 
							4, 
							"Error while sending init command: " +
							msg, e);
				}
			}
		}
	}
	
	private boolean waitForReply(EHSMessage msg){
		//wait for open replies under sync
		synchronized (this.initReplies){
			if (!this.initReplies.isEmpty()){
				try{
					this.initReplies.wait(this.driver.rrTimeout);
				} catch (Exception e){
					if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logError(this.getLogHeader(), 
							4, 
							"Error while waiting for init response for " +
							msg, e);
				}
			}
		}
		
		//test if the initReplies contains now the msg == if it does this means
		//we have no reply
		return this.initReplies.isEmpty();
	}
	
	/**
	 * Handle an error on a message sent to the EHS Device. Logs the error.
	 * @param device The EHSDevice.
	 * @param msg the EHSMessage which was not sent.
	 * @param exc The EHSException
	 */
	public void handleError(EHSDevice device, EHSMessage msg, EHSException exc){
		if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logError(this.getLogHeader(), 
				4, 
				"Error on message " + msg, exc);
	}
	
	/**
	 * Check and set under the model lock allow only one initializer; the thread is started outside
	 * the lock.
	 */
	protected void startInitialization(){
		if (this.performInit()){
			synchronized (this){
				if (this.initializer != null) return;
				
				this.initializer = new InitializationRun(this);
			}
			String runName = "EHS Model Pre-Init Thread: " + this.getId();
			this.startThread(this.initializer, runName);
		} else{
			// With no init commands the device goes straight to online.
			this.updateSV(SVAR_DEVICE_STATUS, DEVICE_STATUS_ONLINE);
		}
	}	
	
	/**
	 * Starts a thread through the ThreadPoolManager if available. Otherwise starts
	 * a new Thread.
	 * @param run The runnable for the new thread.
	 * @param name Name of the thread.
	 */
	protected void startThread(Runnable run, String name){
		BundleContext bc = this.driver.getBundleContext();
		ServiceReference servRef = 
			bc.getServiceReference(ThreadPoolManager.class.getName());
		ThreadPoolManager threadPool = null;
		if (servRef != null){
			threadPool = (ThreadPoolManager)bc.getService(servRef);
		}
		if (threadPool != null){
			threadPool.execute(run, name);
			// The pool service is released right after handing over the runnable.
			bc.ungetService(servRef);
		} else{
			// Without a registered ThreadPoolManager service a plain thread is used.
			Thread t = new Thread(run, name);
			t.start();
		}
	}
	
	/**
	 * Release the model and remove the listener if existent.
	 */
	public void release(){
		super.release();
		if (this.ehsDevice != null){
			this.ehsDevice.removeEHSDeviceListener(this);
			this.ehsDevice = null;
		}
		// A running initializer may afterwards hit a NullPointerException, which InitializationRun
		// swallows.
		this.driver = null;
	}
	
	protected String getLogHeader(){
		try{
			if (this.driver != null){
				return this.driver.getDriverID();
			}
		} catch (Exception ex){}
		return getId();
	}
}
