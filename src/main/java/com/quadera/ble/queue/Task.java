/*
 * Holds one queued BLE write: the packet bytes, target service and characteristic UUIDs, an
 * optional listener and a random per-task ID that the queue prints in its log lines. The fluent
 * setters return the same instance, so a task built by the empty factory can be filled in by
 * chaining.
 */
package com.quadera.ble.queue;

import java.util.UUID;

public class Task
{
	private UUID mTaskID = UUID.randomUUID();

	private byte[] mPacket;
	/**
	 * Starts at the queue's 150 ms response wait; setCustomTimeout replaces it.
	 */
	private int mTimeout = PacketQueue.TIMEOUT_DELAY; // default is 150ms
	private OnCommunicationListener mCallback = null;

	private UUID mService;
	private UUID mCharac;

	private Task()
	{
	}

	private Task(byte[] data, OnCommunicationListener callback, UUID serviceUUID, UUID characUUID)
	{
		mPacket = data;
		mCallback = callback;
		mService = serviceUUID;
		mCharac = characUUID;
	}

	public static Task create()
	{
		return new Task();
	}

	public static Task create(byte[] data, OnCommunicationListener callback, UUID serviceUUID, UUID charac)
	{
		return new Task(data, callback, serviceUUID, charac);
	}

	public void setCustomTimeout(int timeout)
	{
		mTimeout = timeout;
	}

	public int getTimeout()
	{
		return mTimeout;
	}

	public Task packet(byte[] packet)
	{
		mPacket = packet;
		return this;
	}

	public UUID service()
	{
		return mService;
	}

	public UUID characteristic()
	{
		return mCharac;
	}

	public Task callback(OnCommunicationListener callback)
	{
		mCallback = callback;
		return this;
	}

	public byte[] packet()
	{
		return mPacket;
	}

	/**
	 * Runs the listener's onResponseReceived on a new thread for each call, so the caller never
	 * blocks; a null listener is skipped.
	 */
	public void callback(final byte[] data)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mCallback != null)
				{
					try
					{
						mCallback.onResponseReceived(mCharac, mPacket, data);
					}
					catch (NullPointerException ignore)
					{
						ignore.printStackTrace();
					}
				}
			}
		}).start();
	}

	public OnCommunicationListener getCallback()
	{
		return mCallback;
	}

	public UUID uuid()
	{
		return mTaskID;
	}

}
