package org.welnetra.services.ehs;

/**
 * Stand-in for the message class of the EHS base driver: a plain value of message type,
 * topic, service, confirmation and data. The one confirmation value serves as both
 * confirmation byte and confirmation type.
 */
public class EHSMessage{
	
	private int messageType;
	private int messageTopic;
	private int service;
	private int confirmation;
	private byte[] data;
	
	public EHSMessage(int messageType, int messageTopic, int service, 
			int confirmation, byte[] data){
		this.messageType = messageType;
		this.messageTopic = messageTopic;
		this.service = service;
		this.confirmation = confirmation;
		this.data = data;
	}
	
	public int getMessageType(){
		return this.messageType;
	}
	
	public int getMessageTopic(){
		return this.messageTopic;
	}
	
	public int getService(){
		return this.service;
	}
	
	public int getConfirmationByte(){
		return this.confirmation;
	}
	
	public int getConfirmationType(){
		return this.confirmation;
	}
	
	public byte[] getData(){
		return this.data;
	}
	
	/**
	 * @return The hex form topic-service-confirmation[-data] in which the driver publishes
	 * messages, e.g. "0123-40-1-05ff".
	 */
	public String toString(){
		String text = (this.messageTopic <= 0xFFF ? "0" : "") + String.format("%x-%x-%x", 
				this.messageTopic, this.service, this.confirmation);
		if (this.data == null) return text;
		text += '-';
		for (int i = 0; i < this.data.length; i++){
			text += String.format("%02x", this.data[i]);
		}
		return text;
	}
}
