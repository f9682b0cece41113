/*
 * A chat line with fixed sender and time. Only the text can change, which lets a status line be
 * rewritten in place.
 */
package com.quadaren.driverone.util;

/**
 * One line of the booking chat: its text, whether the driver sent it, and its time as shown.
 */
public class Message {

	private String message;
	private boolean isMine;
	private String time;
	/**
	 * A status line ("sending…") that ChatActivity overwrites with the server's answer.
	 */
	public boolean isStatusMessage;

	/**
	 * isStatusMessage starts false; callers set the public field after construction.
	 */
	public Message(String message, boolean isMine, String time) {
		this.message = message;
		this.isMine = isMine;
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Changing the text keeps the same object at the same list position, so the adapter only needs
	 * notifyDataSetChanged.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isMine() {
		return isMine;
	}

	public String getTime() {
		return time;
	}
}
