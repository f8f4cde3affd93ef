package com.pellalia.petzl.appliances.naoPlus;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.quadera.ble.queue.Task;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.RequestCodeDictionnary;
import com.pellalia.petzl.tools.BleUtils;

import java.util.UUID;

/**
 * NAO+ lamp. Every command goes to the same service and characteristic, except the security key
 * write and the notify half of requestSetGeneralInfo().
 */
public class NaoPlusVirtualDevice extends LampVirtualDevice
{
	private static final String SECURITY_CHARACTERISTIC_KEY_VALUE = "5065747a6c5f33383932305f";

    public NaoPlusVirtualDevice(final Context context, final BluetoothDevice device)
	{
        super(context, device);
    }

    @Override
    public void requestBatteryInfo()
	{
		// With no BLE service bound, every request here is dropped without error.
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba",
						RequestCodeDictionnary.getCodeBatteryInfo(true, RequestCodeDictionnary.TypeBatterie.BatterieTikkaR), this);
		}
    }

    @Override
    public void requestSetBootByteLoader()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba",
					RequestCodeDictionnary.getSetBootloaderByte(true), this);
		}
	}

    @Override
    public void requestBatterieSoftwareInfo()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba",
					RequestCodeDictionnary.getCodeSoftBatteryInfo(true, RequestCodeDictionnary.TypeBatterie.BatterieTikkaR),
					this);
		}
	}

    @Override
    public void writeSecurityKey()
	{
		// The key is sent only once per device instance. With no service bound the flag stays
		// clear, so the key is sent on a later call.
		if (!mKeySent && mBleService != null)
		{
			mBleService.enqueueOperation("13172bf6-8ab6-11e4-b116-123b93f75cba", "131731d2-8ab6-11e4-b116-123b93f75cba", SECURITY_CHARACTERISTIC_KEY_VALUE, this);
			mKeySent = true;
		}
	}

    @Override
    public void requestResetAccuDevice()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba", RequestCodeDictionnary.getCodeResetBatteryDevice(true), this);
		}
	}

    @Override
    public void requestQueryDevice()
	{
		if (mBleService != null)
		{
			// The query code gets an extra "00" byte appended before sending.
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba", RequestCodeDictionnary.getCodeQueryDevice(true) + "00",
					this);
		}
	}

    @Override
    public void requestUnlockDevice()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba", RequestCodeDictionnary.getCodeUnlockDevice(true),
					this);
		}
	}

    @Override
    public void requestEraseDevice()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba", RequestCodeDictionnary.getCodeEraseDevice(true),
					this);
		}
	}

    @Override
    public void requestStartProgram()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba", RequestCodeDictionnary.getCodeStartProgram(true), this);
		}
	}

    @Override
    public void requestProgram(String codeHexa)
	{
		if (mBleService != null)
		{
			// The hex payload is appended directly after the program command code. The verify
			// request is built the same way.
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba",
					RequestCodeDictionnary.getCodeProgram(true) + codeHexa, this);
		}
	}

    @Override
    public void requestVerify(String partCodeHexa)
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba",
					RequestCodeDictionnary.getCodeVerify(true) + partCodeHexa, this);
		}
	}

    @Override
    public void requestEndProgram()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation("68866e2a-7b08-11e4-b116-123b93f75cba", "68867230-7b08-11e4-b116-123b93f75cba", RequestCodeDictionnary.getCodeEndProgram(true),
					this);
		}
	}

    @Override
    public String getProductName()
	{
        return "NAO+";
    }

    public void requestSetGeneralInfo(String codeHexa)
	{
		if (mBleService != null)
		{
			// Builds the write with the non-notify general-info code followed by the payload. The
			// matching notify task is on a second service.
			Task taskToWrite = Task.create(BleUtils.hexStringToByteArray(RequestCodeDictionnary.getCodeGeneralInfo(false) + codeHexa), this,
					UUID.fromString("68866e2a-7b08-11e4-b116-123b93f75cba"), UUID.fromString("68867230-7b08-11e4-b116-123b93f75cba"));

			Task taskToNotify = Task.create(BleUtils.hexStringToByteArray(RequestCodeDictionnary.getCodeGeneralInfo(true)), this,
					UUID.fromString("09b6b382-7b08-11e4-b116-123b93f75cba"), UUID.fromString("09b6b5da-7b08-11e4-b116-123b93f75cba"));

			// Both tasks are enqueued as one priority group, so the write and its notify stay
			// paired.
			mBleService.enqueuePriorityGroup(taskToWrite, taskToNotify);
		}
	}
}
