package org.welnetra.services.ehs;

/**
 * Stand-in for the exception of the EHS base driver, thrown when a request can't be sent.
 */
public class EHSException extends Exception{
	
	public EHSException(String message){
		super(message);
	}
}
