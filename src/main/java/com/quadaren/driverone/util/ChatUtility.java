/*
 * Spanish chat texts shared as public arrays. The array references are final, but their elements
 * can still be reassigned.
 */
package com.quadaren.driverone.util;

/**
 * Texts of the booking chat: sender names, and the answers given when a message was not stored.
 */
public class ChatUtility {

	public static final String[] sender = { "Conductor", "Taxista", "Smart Taxista" };

	public static final String[] messages = { "No enviado", "Mensaje no enviado", "Sin conexión, mensaje no enviado" };
}
