package org.welnetra.services.ehs.driver;

import org.welnetra.services.device.abstractdriver.AbstractDeviceDriver;

/**
 * Runnable to send the init commands to the device. After the init sequence finished
 * remove the init run from the EHSDeviceModel.
 */
public class InitializationRun implements Runnable{
	
	private EHSDeviceModel model = null;
	
	public InitializationRun(EHSDeviceModel model){
		this.model = model;
	}
	
	public void run(){
		boolean initDone = false;
		try{
			this.model.init();
			initDone = true;
		}catch(NullPointerException npE){
			//model might be released
		} catch (Exception e){
			if (AbstractDeviceDriver.log != null) 
				AbstractDeviceDriver.log.logError(this.model.getLogHeader(), 
						4, "Error in init.", e);
		}
		// Clearing initializer lets a later startInitialization run again, and notifyAll wakes
		// waitForInitializer.
		synchronized (this.model){
			if (this.model.initializer != null){
				this.model.initializer = null;
				this.model.notifyAll();
			}
			// Reaching here still initializing means init was not cut short by going offline; a
			// failed init is not promoted.
			if (initDone && this.model.queryStateVariable(EHSDeviceModel.SVAR_DEVICE_STATUS)
					== EHSDeviceModel.DEVICE_STATUS_INITIALIZING){
				this.model.updateSV(EHSDeviceModel.SVAR_DEVICE_STATUS, 
						EHSDeviceModel.DEVICE_STATUS_ONLINE);
			}
		}
	}
}
