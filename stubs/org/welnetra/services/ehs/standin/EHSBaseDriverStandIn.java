/*
 * Reads commands until end of input. A line whose command word or word count does not match, an
 * unknown uid, a number that does not parse, or a line of fewer than two words prints the usage
 * and the loop goes on, since each such case throws a RuntimeException that is caught.
 */
package org.welnetra.services.ehs.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.driver.EHSDeviceDriver;

/**
 * Stand-in for the EHS base driver and its host. Starts an embedded Felix framework whose
 * system bundle exports the stubs' packages, installs and starts the driver bundle jar
 * named by the first argument, and registers EHSDeviceStandIn devices as EHSDevice
 * services, driven by typed commands on standard input, one a line. End of input stops
 * the framework.
 */
public class EHSBaseDriverStandIn{
	
	public static final String USAGE = "usage: add <uid> <instanceId> <descriptor> <number> <status>"
		+ " | status <uid> <status> | message <uid> <type> <topic-service-confirmation[-data]>"
		+ " | modify <uid> <key> <value> | remove <uid>";
	
	public static void main(String[] args) throws Exception{
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, 
				"org.welnetra.services.ehs,com.prosyst.util.threadpool");
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, 
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix felix = new Felix(config);
		felix.start();
		BundleContext bc = felix.getBundleContext();
		bc.installBundle(new File(args[0]).toURI().toString()).start();
		
		Hashtable devices = new Hashtable();
		Hashtable registrations = new Hashtable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null){
			String[] words = line.trim().split("\\s+");
			try{
				String command = words[0];
				String uid = words[1];
				if (command.equals("add") && words.length == 6){
					EHSDeviceStandIn device = new EHSDeviceStandIn(new EHSDeviceProperties(
							Byte.parseByte(words[2]), Short.parseShort(words[3]), 
							Short.parseShort(words[4]), Integer.parseInt(uid)), 
							Integer.parseInt(words[5]));
					devices.put(uid, device);
					registrations.put(uid, bc.registerService(
							EHSDevice.class.getName(), device, null));
				} else if (command.equals("status") && words.length == 3){
					((EHSDeviceStandIn)devices.get(uid)).setStatus(Integer.parseInt(words[2]));
				} else if (command.equals("message") && words.length == 4){
					((EHSDeviceStandIn)devices.get(uid)).report(EHSDeviceDriver.parseMessage(
							Integer.parseInt(words[2]), words[3]));
				} else if (command.equals("modify") && words.length == 4){
					Hashtable properties = new Hashtable();
					properties.put(words[2], words[3]);
					((ServiceRegistration)registrations.get(uid)).setProperties(properties);
				} else if (command.equals("remove") && words.length == 2){
					((ServiceRegistration)registrations.remove(uid)).unregister();
					devices.remove(uid);
				} else{
					System.out.println(USAGE);
				}
			} catch (RuntimeException e){
				System.out.println(USAGE);
			}
		}
		felix.stop();
		felix.waitForStop(0);
	}
}
