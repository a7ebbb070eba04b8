package org.welnetra.services.device.abstractdriver;

import java.util.Hashtable;

/**
 * Base of the device models. A model publishes the state of one device as state variables;
 * each update is reported through the driver log.
 */
public abstract class AbstractDeviceModel{
	
	public static final Integer INTEGER_ZERO = new Integer(0);
	public static final Integer INTEGER_ONE = new Integer(1);
	
	//The state variable values by name
	protected Hashtable stateVarValues;
	
	private String id;
	
	/**
	 * Fills the state variables from getModelInitValues; subclasses keep the device themselves.
	 */
	public AbstractDeviceModel(Object device, String type, String id){
		this.id = id;
		this.stateVarValues = this.getModelInitValues(new Hashtable());
	}
	
	/**
	 * Puts the initial state variable values of the model.
	 * @param initialValues The Hashtable to fill.
	 * @return The filled Hashtable.
	 */
	protected Hashtable getModelInitValues(Hashtable initialValues){
		return initialValues;
	}
	
	public Object queryStateVariable(String name){
		return this.stateVarValues.get(name);
	}
	
	/**
	 * Stores the new value of a state variable and reports it.
	 */
	public void updateSV(String name, Object value){
		this.stateVarValues.put(name, value);
		if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logDebug(this.getId(), 
				4, name + " = " + value, null);
	}
	
	/**
	 * Called when the device no longer matches the model, e.g. its service properties changed.
	 */
	protected abstract void handleInconsistency();
	
	/**
	 * The model is no longer used.
	 */
	public void release(){
		if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logDebug(this.getId(), 
				4, "Model released", null);
	}
	
	public String getId(){
		return this.id;
	}
}
