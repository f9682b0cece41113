/*
 * An immutable info message. Action and url become "" rather than null when only a title is given.
 */
package com.quadaren.driverone.model;

/**
 * A driver info message: its title, and the action and url it carries ("" when it carries none).
 */
public class InfoMessage {

	private String title;
	private String action;
	private String url;

	/**
	 * Passes "" for both extras, so callers can test with isEmpty() without checking for null.
	 */
	public InfoMessage(String title) {
		this(title, "", "");
	}

	public InfoMessage(String title, String action, String url) {
		this.title = title;
		this.action = action;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getAction() {
		return action;
	}

	public String getUrl() {
		return url;
	}
}
