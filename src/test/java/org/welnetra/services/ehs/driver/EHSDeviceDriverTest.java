/*
 * Starts a Felix framework whose system bundle runs the driver as its activator, registers
 * TestDevice objects as EHSDevice services and checks the state variables of the model that the
 * driver attaches to each device. Settings reach the driver as framework properties built in
 * start, with the reply timeout shortened to 100 ms. Service events are delivered while
 * registerService, setProperties or unregister is still running, so a model can be read right
 * after attach. Steps that run on the init thread are awaited by polling the device status.
 */
package org.welnetra.services.ehs.driver;

import static org.junit.jupiter.api.Assertions.*;
import static org.welnetra.services.ehs.driver.EHSDeviceModel.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.standin.EHSDeviceStandIn;

import com.prosyst.util.threadpool.ThreadPoolManager;

/**
 * Runs the driver in a Felix framework against devices that stand for the devices of the
 * EHS base driver.
 */
class EHSDeviceDriverTest{
	
	/**
	 * Property read by EHSDeviceDriver.start; its value is a comma-separated list of messages in
	 * the form parsed by parseMessage.
	 */
	static final String INIT_COMMANDS = "ehs.initCommands";
	
	private Felix felix;
	
	/**
	 * A device that records the requests it is sent, the model status at each send and the
	 * sending thread; it answers like the stand-in device unless muted, or fails.
	 */
	static class TestDevice extends EHSDeviceStandIn{
		/**
		 * Each request in send order, next to the model status seen at that send; sendingThread
		 * keeps only the last sender's thread name.
		 */
		Vector sent = new Vector();
		Vector statusAtSend = new Vector();
		String sendingThread;
		boolean answering = true;
		/**
		 * Thrown before the request reaches the parent class, so no reply or error callback
		 * follows.
		 */
		RuntimeException failure;
		
		TestDevice(int uid, int status){
			super(new EHSDeviceProperties((byte)1, (short)2, (short)3, uid), status);
		}
		
		public void sendRequest(EHSMessage msg, boolean sync) throws EHSException{
			this.sent.addElement(msg);
			// Read before the parent class can reply, so it is the status during the wait, not
			// after the answer.
			this.statusAtSend.addElement(this.model().queryStateVariable(SVAR_DEVICE_STATUS));
			this.sendingThread = Thread.currentThread().getName();
			if (this.failure != null) throw this.failure;
			// The parent class answers only service 0x40 requests while online; the 0x20 command
			// gets no reply even here.
			if (this.answering) super.sendRequest(msg, sync);
		}
		
		EHSDeviceModel model(){
			// Takes the first listener as the driver's model, so it needs the model to be attached
			// and to be the only listener added first.
			return (EHSDeviceModel)this.getListeners()[0];
		}
	}
	
	private BundleContext start(String[] settings) throws Exception{
		Map config = new HashMap();
		// Passing the driver object as a system bundle activator runs its start inside
		// felix.start, with a context whose getProperty sees the entries of this map.
		config.put("felix.systembundle.activators", 
				Collections.singletonList(new EHSDeviceDriver()));
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, 
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Set before the loop so a test setting can replace it.
		config.put("ehs.rrTimeout", "100");
		// Settings are key and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2){
			config.put(settings[i], settings[i + 1]);
		}
		this.felix = new Felix(config);
		this.felix.start();
		return this.felix.getBundleContext();
	}
	
	@AfterEach
	void stop() throws Exception{
		// Stopping the framework stops the driver, whose tracker close releases every model still
		// attached.
		this.felix.stop();
		this.felix.waitForStop(5000);
	}
	
	private static ServiceRegistration attach(BundleContext bc, EHSDevice device){
		return bc.registerService(EHSDevice.class.getName(), device, null);
	}
	
	private static void awaitStatus(EHSDeviceModel model, Integer status) throws Exception{
		// Polls every 10 ms, at most 200 times (about 2 s). Status values are compared by
		// identity, as assertSame does below.
		for (int i = 0; i < 200 && model.queryStateVariable(SVAR_DEVICE_STATUS) != status; i++){
			Thread.sleep(10);
		}
		assertSame(status, model.queryStateVariable(SVAR_DEVICE_STATUS));
	}
	
	@Test
	void attachedDeviceGetsModelWithItsProperties() throws Exception{
		BundleContext bc = start(new String[0]);
		TestDevice online = new TestDevice(7, 1);
		TestDevice offline = new TestDevice(8, 0);
		attach(bc, online);
		attach(bc, offline);
		EHSDeviceModel model = online.model();
		assertEquals(new Byte((byte)1), model.queryStateVariable(SVAR_INSTANCE_ID));
		assertEquals(new Short((short)2), model.queryStateVariable(SVAR_DEVICE_DESCRIPTOR));
		assertEquals(new Short((short)3), model.queryStateVariable(SVAR_DEVICE_NUMBER));
		assertEquals(new Integer(7), model.queryStateVariable(SVAR_DEVICE_UID));
		// No init commands: online at once
		assertSame(DEVICE_STATUS_ONLINE, model.queryStateVariable(SVAR_DEVICE_STATUS));
		assertSame(DEVICE_STATUS_OFFLINE, 
				offline.model().queryStateVariable(SVAR_DEVICE_STATUS));
	}
	
	@Test
	void initCommandsAreSentAndUnansweredOnesResent() throws Exception{
		// The first command parses to topic 0x123, service 0x40, confirmation 1, data {0x05, 0xff}
		// = {5, -1}; the second to topic 0x200, service 0x20, confirmation 0 and no data.
		BundleContext bc = start(new String[]{INIT_COMMANDS, "0123-40-1-05ff,0200-20-0", 
				"ehs.rrRetries", "3"});
		TestDevice answering = new TestDevice(7, 1);
		TestDevice mute = new TestDevice(8, 1);
		mute.answering = false;
		attach(bc, answering);
		attach(bc, mute);
		awaitStatus(answering.model(), DEVICE_STATUS_ONLINE);
		awaitStatus(mute.model(), DEVICE_STATUS_ONLINE);
		
		EHSMessage first = (EHSMessage)answering.sent.elementAt(0);
		assertEquals(0x123, first.getMessageTopic());
		assertEquals(0x40, first.getService());
		assertEquals(1, first.getConfirmationType());
		assertArrayEquals(new byte[]{5, -1}, first.getData());
		assertEquals(0x20, ((EHSMessage)answering.sent.elementAt(1)).getService());
		assertEquals(2, answering.sent.size());
		// The 0x40 command is sent rrRetries times, the other one once
		assertEquals(4, mute.sent.size());
		assertEquals(0x40, ((EHSMessage)mute.sent.elementAt(3)).getService());
		// All four sends took place while the model showed initializing.
		assertEquals(Collections.nCopies(4, DEVICE_STATUS_INITIALIZING), mute.statusAtSend);
		// Without a thread pool a plain thread runs the sequence
		assertEquals("EHS Model Pre-Init Thread: EHSDevice-8", mute.sendingThread);
		
		// A failed init is not shown as online
		TestDevice failing = new TestDevice(9, 1);
		failing.failure = new IllegalStateException("bus error");
		attach(bc, failing);
		EHSDeviceModel model = failing.model();
		// Each wait times out after 100 ms, so the loop ends after at most about 5 s even without
		// a notify.
		synchronized (model){
			for (int i = 0; i < 50 && model.initializer != null; i++) model.wait(100);
		}
		assertSame(DEVICE_STATUS_INITIALIZING, model.queryStateVariable(SVAR_DEVICE_STATUS));
	}
	
	@Test
	void messagesArePublishedOnlyWhenEnabled() throws Exception{
		BundleContext bc = start(new String[]{INIT_COMMANDS, "0123-40-1-05ff", 
				"ehs.handleEHSMessages", "false"});
		TestDevice device = new TestDevice(7, 1);
		attach(bc, device);
		awaitStatus(device.model(), DEVICE_STATUS_ONLINE);
		// The reply was matched, so the command was not resent
		assertEquals(1, device.sent.size());
		// A type 3 message matching the init command, reported after init has ended.
		device.report(new EHSMessage(3, 0x123, 0x40, 1, new byte[]{5, -1}));
		assertEquals("", device.model().queryStateVariable(SVAR_HANDLE_MESSAGES));
		// Stops this framework to start another with other settings; the one started next is
		// stopped after the test.
		stop();
		
		bc = start(new String[]{INIT_COMMANDS, "0123-40-1-05ff"});
		device = new TestDevice(7, 1);
		attach(bc, device);
		awaitStatus(device.model(), DEVICE_STATUS_ONLINE);
		assertEquals(1, device.sent.size());
		device.report(new EHSMessage(3, 0x123, 0x40, 1, new byte[]{5, -1}));
		// The published form is toString of the message; topic 0x123 is at most 0xFFF, so a
		// leading 0 gives "0123".
		assertEquals("0123-40-1-05ff", device.model().queryStateVariable(SVAR_HANDLE_MESSAGES));
	}
	
	@Test
	void goingOfflineStopsInitAndComingBackRunsItAgain() throws Exception{
		BundleContext bc = start(new String[]{INIT_COMMANDS, "0123-40-1-05ff"});
		TestDevice device = new TestDevice(7, 1);
		device.answering = false;
		attach(bc, device);
		EHSDeviceModel model = device.model();
		while (device.sent.isEmpty()) Thread.sleep(10);
		// Offline while the reply is awaited: no resend, and the status stays offline
		device.setStatus(0);
		assertEquals(1, device.sent.size());
		assertSame(DEVICE_STATUS_OFFLINE, model.queryStateVariable(SVAR_DEVICE_STATUS));
		
		device.answering = true;
		device.setStatus(1);
		awaitStatus(model, DEVICE_STATUS_ONLINE);
		// The command is sent again after coming back online and is answered this time, so the
		// count goes from 1 to 2.
		assertEquals(2, device.sent.size());
	}
	
	@Test
	void changedServicePropertiesRunInitAgain() throws Exception{
		BundleContext bc = start(new String[]{INIT_COMMANDS, "0123-40-1-05ff"});
		TestDevice device = new TestDevice(7, 1);
		ServiceRegistration registration = attach(bc, device);
		awaitStatus(device.model(), DEVICE_STATUS_ONLINE);
		Hashtable properties = new Hashtable();
		properties.put("room", "kitchen");
		// A MODIFIED event makes the tracker call modifiedService; the checks follow without
		// polling, so they expect the new init to have ended when setProperties returns.
		registration.setProperties(properties);
		assertEquals(2, device.sent.size());
		assertSame(DEVICE_STATUS_INITIALIZING, device.statusAtSend.elementAt(1));
		assertSame(DEVICE_STATUS_ONLINE, device.model().queryStateVariable(SVAR_DEVICE_STATUS));
		
		// Not while the device is offline, and a failed init is not shown as online
		TestDevice offline = new TestDevice(8, 0);
		// Registering and modifying an offline device must not send anything.
		attach(bc, offline).setProperties(properties);
		assertEquals(0, offline.sent.size());
		assertSame(DEVICE_STATUS_OFFLINE, offline.model().queryStateVariable(SVAR_DEVICE_STATUS));
		device.failure = new IllegalStateException("bus error");
		registration.setProperties(properties);
		assertSame(DEVICE_STATUS_INITIALIZING, 
				device.model().queryStateVariable(SVAR_DEVICE_STATUS));
	}
	
	@Test
	void modelsAreReleasedWhenDeviceGoesOrDriverStops() throws Exception{
		BundleContext bc = start(new String[0]);
		TestDevice gone = new TestDevice(7, 1);
		TestDevice kept = new TestDevice(8, 1);
		ServiceRegistration registration = attach(bc, gone);
		attach(bc, kept);
		EHSDeviceModel model = gone.model();
		// Unregistering calls removedService, which releases the model and ungets the service.
		registration.unregister();
		assertEquals(0, gone.getListeners().length);
		assertNull(model.driver);
		assertEquals(1, kept.getListeners().length);
		stop();
		assertEquals(0, kept.getListeners().length);
	}
	
	@Test
	void initRunsThroughRegisteredThreadPool() throws Exception{
		BundleContext bc = start(new String[]{INIT_COMMANDS, "0123-40-1-05ff"});
		final Vector jobs = new Vector();
		// Registered after the driver has started, so the pool has to be looked up when init
		// starts, not at driver start.
		bc.registerService(ThreadPoolManager.class.getName(), new ThreadPoolManager(){
			public void execute(Runnable job, String name){
				jobs.addElement(name);
				super.execute(job, name);
			}
		}, null);
		TestDevice device = new TestDevice(7, 1);
		attach(bc, device);
		awaitStatus(device.model(), DEVICE_STATUS_ONLINE);
		// The name ends with the model id, built in addingService as "EHSDevice-" plus the uid.
		assertEquals(Collections.singletonList("EHS Model Pre-Init Thread: EHSDevice-7"), jobs);
		assertEquals(1, device.sent.size());
	}
	
	@Test
	void readCommandReturnsAtFirstReplyOrSendsRrRetriesTimes() throws Exception{
		BundleContext bc = start(new String[]{"ehs.rrRetries", "3"});
		TestDevice device = new TestDevice(7, 1);
		attach(bc, device);
		EHSDeviceModel model = device.model();
		// Replies are matched while the model initializes
		model.updateSV(SVAR_DEVICE_STATUS, DEVICE_STATUS_INITIALIZING);
		EHSMessage read = new EHSMessage(0, 0x123, 0x40, 1, null);
		model.sendReadCommand(read);
		assertEquals(1, device.sent.size());
		device.answering = false;
		model.sendReadCommand(read);
		// The first read is answered at once (1 send); the unanswered one is sent rrRetries = 3
		// times, giving 4.
		assertEquals(4, device.sent.size());
	}
}
