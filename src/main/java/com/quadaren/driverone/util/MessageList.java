/*
 * A process-wide, oldest-first queue of InfoMessages reached through the single instance.
 */
package com.quadaren.driverone.util;

import com.quadaren.driverone.model.InfoMessage;

import java.util.ArrayList;

/**
 * The info messages waiting to be shown, oldest first. MyAH removes a message once it was closed
 * or its time ran out, so every message still listed is new.
 */
public class MessageList extends ArrayList<InfoMessage> {

	private static MessageList instance;

	public static synchronized MessageList getInstance() {
		if (instance == null) {
			instance = new MessageList();
		}
		return instance;
	}

	/**
	 * Being non-empty is enough to mean "new", because removed messages are no longer listed.
	 */
	public boolean anyNewMessages() {
		return !isEmpty();
	}

	/**
	 * Index of the oldest new message, or -1 when there is none.
	 */
	public int getFirstNew() {
		// Always 0 when non-empty, because the oldest entry sits at the front.
		return isEmpty() ? -1 : 0;
	}
}
