package com.cysato.android;

/**
 * Told by CysatoRemoteConnection.checkPendingMessages how many messages wait on the relay for
 * this device, or that the relay could not be asked.
 */
public interface CysatoPendingMessageListener {
	void pendingMessageCount(int count);

	void pendingMessageLookupFailed();
}
