package org.welnetra.services.device.abstractdriver;

/**
 * The log of the device drivers and their models: debug messages go to standard output,
 * errors to standard error.
 */
public class DriverLog{
	
	public void logError(String header, int level, String message, Throwable exc){
		System.err.println("[" + header + "] ERROR " + message);
		if (exc != null) exc.printStackTrace();
	}
	
	public void logDebug(String header, int level, String message, Throwable exc){
		System.out.println("[" + header + "] " + message);
		if (exc != null) exc.printStackTrace(System.out);
	}
}
