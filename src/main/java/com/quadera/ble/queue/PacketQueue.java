package com.quadera.ble.queue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.quadera.ble.BLECallback;
import com.pellalia.petzl.services.BluetoothLeService;
import com.pellalia.petzl.tools.BleUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * When do we push another packet to be sent?
 * 
 * - NEW PACKET -> on enqueue trigger push
 * 
 * <-- no output and no currentTask -->
 * - ACK -> on acknowledgement trigger push
 * 
 */
public class PacketQueue implements IQueue, BLECallback.IListeningQueue
{
	/**
	 * Not read anywhere in PacketQueue.
	 */
	public static final int BUSY_RETRY_DELAY = 3000;

	/**
	 * Writes are split into chunks of at most 20 bytes; a 45-byte packet goes out as 20, 20 and 5.
	 */
	private static final int MAX_PACKET_SIZE = 20;
	/**
	 * Default wait for a reply after the last chunk, and delay before retrying a failed write.
	 */
	static final int TIMEOUT_DELAY = 150;
	/**
	 * After the 6th timeout() call the task is given up: its listener hears of the failure and the
	 * next task is sent.
	 */
	private static final int MAX_COUNT_RETRY = 5;
	private static final String TAG = "packet.queue";

	/* PENDING ACK - FIFO */
	private ConcurrentLinkedQueue<Task> mWaitingQueue = new ConcurrentLinkedQueue<Task>();
	private Task mCurrentTask = null;

	/* DELAYED ACTION */
	private HandlerThread mHandlerThread;
	private Handler mHandler;

	/* SENDING OPERATION */
	private BluetoothLeService mBleService;
	private byte[] mOutputBuffer = null;
	private byte[] mInputBuffer = null;
	private int mCountRetry = 0;

	/**
	 * Each new PacketQueue replaces the one the static helpers use.
	 */
	private static PacketQueue sInstance; // Last created packet queue
	@SuppressWarnings("FieldCanBeLocal")
	private Runnable mTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			timeout();
		}
	};

	/**
	 * Creates a static instance for sending packets
	 * 
	 * 
	 * @param ble
	 *            instance of callback
	 */

	public PacketQueue(BluetoothLeService ble)
	{
		// Static queue(), ack() and emptyQueue() act on whichever instance was built last.
		sInstance = this;
		mBleService = ble;
	}

	public static void queue( byte[] packet, OnCommunicationListener callback, UUID serviceUuid, UUID charUuid )
	{
		if ( sInstance == null )
		{
			Log.e( TAG, "No instance of SynchronousPacketQUeue" );
			return;
		}
		
		Task queuedTask = Task.create( packet, callback, serviceUuid, charUuid );
		sInstance.queue( queuedTask );
	}

	/**
	 * Forwards a device response to the running queue
	 * 
	 * @param serviceUUID
	 * @param characteristic
	 * @param responsePacket
	 *            response from the device to the last sent packet
	 */

	public static void ack( UUID serviceUUID, BluetoothGattCharacteristic characteristic, byte[] responsePacket )
	{
		if ( sInstance == null )
		{
			Log.e( TAG, "no instance running" );
			return;
		}

		sInstance.acknowledge( serviceUUID, characteristic, responsePacket );
	}
	
	public static void emptyQueue()
	{
		if ( sInstance== null )
		{
			Log.e( TAG, "no instance running" );
			return;
		}
		
		sInstance.clear();
	}

	public synchronized void begin()
	{
		Log.d( TAG, "starting" );
		next();
	}

	public synchronized void clear()
	{
		cancelTimeout();
		// Clears only the waiting tasks; a timeout posted by send() through an anonymous Runnable
		// is not cancelled.
		if ( mWaitingQueue.size() > 0 )
		{
			mWaitingQueue.clear();
		}
		
		Log.d( TAG, TASK_CLEARED );
		mCurrentTask = null;
		mOutputBuffer = null;
		mCountRetry = 0;
		Log.d( TAG, "cleared" );
	}

	public void end()
	{
		Log.d(TAG,"end");
		if ( mHandlerThread != null )
		{
			// quitSafely drops messages that are not yet due, including a pending timeout.
			mHandlerThread.quitSafely();
		}
		
		mHandlerThread = null;
		cancelTimeout();
		// A later getQueueHandler() call builds a fresh HandlerThread.
		mHandler = null;
	}

	/**
	 * Adds a packet to the queue and start automatically to send
	 * 
	 * 
	 * @param task
	 *            packet to send
	 */
	public synchronized void queue( Task task )
	{
		Log.v( TAG, "Packet.queued[" + task.uuid().toString() + "]" );
		mWaitingQueue.add( task );
		next();
	}

	/**
	 * Rebuilds the queue with task at the head; a task already in flight keeps running first.
	 */
	public synchronized void queueFirst( Task task )
	{
		Log.w( TAG, "Packet.queued[FIRST][" + task.uuid().toString() + "]" );
		ConcurrentLinkedQueue<Task> sorted = new ConcurrentLinkedQueue<Task>();
		sorted.add( task );
		sorted.addAll( mWaitingQueue );
		mWaitingQueue = sorted;
		next();
	}
	
	/**
	 * Tasks keep their argument order, ahead of everything already waiting.
	 */
	public synchronized void queueFirstGroup( Task ...tasks )
	{
		Log.w( TAG, "Packet.queued[FIRST][" + tasks.length + "]");
		ConcurrentLinkedQueue<Task> sorted = new ConcurrentLinkedQueue<Task>();
		Collections.addAll( sorted, tasks);
		sorted.addAll( mWaitingQueue );
		mWaitingQueue = sorted;
		next();
	}

		
	/**
	 * Sends one chunk and keeps the rest in mOutputBuffer, to be sent by onDeliveryDone after each
	 * write succeeds.
	 */
	private void send()
	{
		if ( mOutputBuffer == null )
		{
			return;
		}
		
		byte[] next = mOutputBuffer;
		if ( mOutputBuffer.length > MAX_PACKET_SIZE )
		{
			next = Arrays.copyOfRange( mOutputBuffer, 0, MAX_PACKET_SIZE ); // 0 - 19
			mOutputBuffer = Arrays.copyOfRange( mOutputBuffer, MAX_PACKET_SIZE, mOutputBuffer.length ); // 20
																														// -
																														// end
			Log.v( TAG, "buffer.size[ " + mOutputBuffer.length + " ]" );
		}
		else
		{
			mOutputBuffer = null;
		}

		// The buffer is already consumed before this check, so with no current task the chunk is
		// dropped.
		int state;
		if (mCurrentTask == null )
		{
			return;
		}
		
		state = mBleService.getBLECallback().asyncSend( mCurrentTask.service(), mCurrentTask.characteristic(), next, this );
		// A non-zero status means the write never started; timeout() is scheduled instead of
		// waiting for onDeliveryDone.
		if ( state != BluetoothGatt.GATT_SUCCESS )
		{
			Log.e( TAG, "----------------------------" );
			Log.e( TAG, "PACKET NOT SENT" );
			Log.e( TAG, "status: " + state );
			Log.e( TAG, "PACKET NOT SENT" );
			Log.e( TAG, "----------------------------" );

			getQueueHandler().postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					timeout();
				}
			}, TIMEOUT_DELAY );
		}
		else
		{
			Log.v( TAG, "packet.sent[" + mCurrentTask.uuid().toString() + "] > " + Arrays.toString( mCurrentTask.packet() ) );
		}

		Log.v( TAG, "queue.still=" + mWaitingQueue.size() );
	}

	/**
	 * Restarts the whole packet from its first byte, not only the chunk that failed.
	 */
	private synchronized void timeout()
	{
		if ( mCurrentTask == null )
		{
			Log.v( TAG, "timeout.packet = null" );
			return;
		}

		mCountRetry++;
		if ( mCountRetry > MAX_COUNT_RETRY )
		{
			Log.e( TAG, "max retry exceeded" );
			Log.v( TAG, "packet: " + Arrays.toString( mCurrentTask.packet() ) );
			if ( mCurrentTask.getCallback() != null )
			{
				mCurrentTask.getCallback().onPacketDeliveringFail( mCurrentTask.packet() );
			}
			Log.d( TAG, TASK_CLEARED );
			mCurrentTask = null;
			mCountRetry = 0;
			next();
			return;
		}
		Log.v( TAG, "packet.retry[" + mCurrentTask.uuid().toString() + "]" );

		try
		{
			// Resetting the buffer means a retry resends every chunk.
			mOutputBuffer = mCurrentTask.packet();
			send();
		}
		catch ( NullPointerException ignore )
		{
			ignore.printStackTrace();
		}
	}

	/**
	 * Starts the background thread lazily on first use, including from cancelTimeout().
	 */
	private Handler getQueueHandler()
	{
		if ( mHandler == null )
		{
			mHandlerThread = new HandlerThread( "PacketQueue.HT" );
			mHandlerThread.start();
			mHandler = new Handler( mHandlerThread.getLooper() );
		}

		return mHandler;
	}

	@Override
	public synchronized void acknowledge( UUID serviceUUID, BluetoothGattCharacteristic characteristic, byte[] responsePacket )
	{

		// SPECIAL CASE: the device asks for authentication
		if (Arrays.equals( responsePacket, new byte[] { -91 } ))
		{
			Intent intent = new Intent("com.pellalia.petzl.ble.intent.DEVICE_AUTH_NEEDED");
			mBleService.getApplicationContext().sendBroadcast( intent );
		}

		/**
		 * ACK
		 * ====================
		 * We send a task and wait for an answer
		 * If the received indicate ACK or REJECT, we want to know
		 * but if the first packet of the oders are like
		 * 
		 * NOT SENT : SEND-ACK-NOSUCHLAMP, RECV [ 117, -11 ]
		 * NOT SENT : SEND-ACK-LAMPBUSY, RECV [ 118, -10 ]
		 */
		if ( mCurrentTask != null )
		{
			// Compares first bytes only, so an empty query or response throws here rather than
			// being ignored.
			if ( mCurrentTask.packet()[0] == 117 && responsePacket[0] == -11 )
			{
				cancelTimeout();
				Log.d( TAG, TASK_CLEARED );
				mCurrentTask = null;
				mCountRetry = 0;
				next();
			}
			else if ( mCurrentTask.packet()[0] == 118 && responsePacket[0] == -10 )
			{
				cancelTimeout();
				Log.d( TAG, TASK_CLEARED );
				mCurrentTask = null;
				mCountRetry = 0;
				next();
			}

			/**
			 * Authenticate Lamp
			 * =======================
			 * 
			 * Response: -86
			 */
			else if ( mCurrentTask.packet()[0] == 80 && Arrays.equals( responsePacket, new byte[] { -86 } ) )
			{
				Log.d( TAG, "AUTHENTICATION_COMPLETE" );
				cancelTimeout();
				// The key's listener broadcasts: device ready, then state 2 - STATE_CONNECTED, then auth complete
				if ( mCurrentTask.getCallback() != null )
				{
					mCurrentTask.getCallback().onResponseReceived( mCurrentTask.characteristic(), mCurrentTask.packet(), responsePacket );
				}

				Log.d( TAG, TASK_CLEARED );
				mCurrentTask = null;
				mCountRetry = 0;
				next();

			}

			/**
			 * First byte identical => Ack
			 */
			else if ( mCurrentTask.packet()[0] == responsePacket[0] )
			{
				Log.v( TAG, "> " + Arrays.toString( mCurrentTask.packet() ) );
				Log.v( TAG, "< " + Arrays.toString( responsePacket ) );
				cancelTimeout();
				if ( mCurrentTask.getCallback() != null )
				{
					mCurrentTask.getCallback().onResponseReceived( mCurrentTask.characteristic(), mCurrentTask.packet(), responsePacket );
				}
				Log.d( TAG, TASK_CLEARED );
				mCurrentTask = null;
				mCountRetry = 0;
				next();
			}
		}

		/**
		 * Was not part of the current pending task packet
		 */
		else
		{

			/**
			 * Data pushed by the lamp
			 * =========================
			 * 
			 * Packets starting with 115 or 32 are broadcast
			 */

			if ( responsePacket[0] == 115 || responsePacket[0] == 32 )
			{
				Log.v( TAG, "<<" + Arrays.toString( responsePacket ) );
				Intent intent = new Intent( "com.pellalia.petzl.ble.ACTION_DATA_NOTIFY" );
				intent.putExtra( "com.pellalia.petzl.ble.EXTRA_DATA", responsePacket );
				intent.putExtra( "com.pellalia.petzl.ble.EXTRA_UUID", characteristic.getUuid().toString() );
				intent.putExtra( "com.pellalia.petzl.ble.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS );
				mBleService.sendBroadcast( intent );
			}

			/**
			 * Unwanted data
			 */
			else
			{
				Log.e( TAG, "<=" + Arrays.toString( responsePacket ) );
			}
		}
	}

    /**
     * Removes only mTimeoutRunnable, not retries posted from send().
     */
    private void cancelTimeout()
    {
        getQueueHandler().removeCallbacks(mTimeoutRunnable);
    }
	
	/**
	 * Starts the head task only when none is in flight; otherwise the task is picked up after the
	 * current one finishes.
	 */
	private void next()
	{
		if ( mCurrentTask != null )
		{
			try
			{
				Log.v( TAG, "task.current RUNNING " + Arrays.toString( mCurrentTask.packet() ) );
			}
			catch ( NullPointerException ignore )
			{
			}

			return;
		}

		if ( mWaitingQueue.size() == 0 )
		{
			Log.v( TAG, "queue.waiting EMPTY" );
			return;
		}

		mCurrentTask = mWaitingQueue.poll();
		Log.v( TAG, "packet.send[" + mCurrentTask.uuid().toString() + "] > " + Arrays.toString( mCurrentTask.packet() ) );
		mOutputBuffer = mCurrentTask.packet();
		send();
	}

	@Override
	public synchronized void onDeliveryDone( boolean success )
	{
		if ( !success )
		{
			Log.e( TAG, "delivery.status = ERROR" );
			if ( mCurrentTask != null )
			{
				Log.v( TAG, "packet.send[" + mCurrentTask.uuid().toString() + "].delivery ERROR" );
			}

			// Retries right away instead of waiting for the pending timeout.
			cancelTimeout();
			timeout();
		}

		// Push next buffer
		else
		{
			// Buffer is empty, current job is done
			// we wait for a responsePacket from the device

			if ( mOutputBuffer == null )
			{
				onEmptyBuffer();
			}

			else
			{
				send();
			}
		}
	}

	/**
	 * All chunks are written: the timeout starts, and a reply must come back before it fires, or
	 * the task is resent.
	 */
	private void onEmptyBuffer()
	{
		if ( mCurrentTask == null )
		{
			next();
			return;
		}
		
		if ( mCurrentTask.getCallback() != null )
		{
			final Task task = mCurrentTask;
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					task.getCallback().onPacketDelivered( task.packet() );
				}
			} ).start();
		}

		int delay = TIMEOUT_DELAY;

		// This packet waits longer for its response
		if ( Arrays.equals( mCurrentTask.packet(), BleUtils.hexStringToByteArray( "5065747a6c5f33383932305f" ) ) )
		{
			delay = 10000;
		}

		Log.v( TAG, "packet.delay[" + mCurrentTask.uuid().toString() + "].delay " + delay + "ms" );
		getQueueHandler().postDelayed( mTimeoutRunnable, delay );
	}

	private static final String TASK_CLEARED = "TASK_CLEARED";

	public static class LampDataStream
	{
		public static final String EXTRA_DATA_STREAM = "com.quadera.ble.queue.LampDataStream.EXTRA_DATA_STREAM";
		public static final String LAMP_SIDE_DATA_STREAM = "com.quadera.ble.queue.LampDataStream.LAMP_SIDE_DATA_STREAM";
	}
}
