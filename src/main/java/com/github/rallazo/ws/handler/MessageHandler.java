package com.github.rallazo.ws.handler;

/**
 * Specific handler that receives message and do stuff with it.  
 */
public interface MessageHandler {

	/**
	 * Receives message and execute appropriate action for it. 
	 * 
	 * @param message Received message from web-socket server.
	 */
	void onMessage(String message);
	
	/**
	 * Receives closing signal and execute appropriate action for it.
	 */
	void onClose();
	
	/**
	 * Receives opening signal and execute appropriate action for it.
	 */
	void onOpen();

	/**
	 * Receives any exception raised during communication. 
	 * 
	 * @param t Occurred exception.
	 */
	void onError(Throwable t);
	
}
