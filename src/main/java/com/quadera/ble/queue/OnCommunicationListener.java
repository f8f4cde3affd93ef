package com.quadera.ble.queue;

import java.util.UUID;

/**
 * Simple asynchronous method to notify on push
 * of a packet success or fail
 *
 */
public interface OnCommunicationListener
{
	/**
	 * Called only when the device's reply matches the task's first byte.
	 */
	void onResponseReceived(UUID characUUID, byte[] query, byte[] data);
	/**
	 * Runs on a fresh thread once the last chunk is written.
	 */
	void onPacketDelivered( byte[] packet );
	void onPacketDeliveringFail( byte[] packet );
}
