/*
 * Drives a NAO+ lamp over BLE by turning each request into a hex command queued on the bound
 * service, with the device itself passed along with every operation. Every request method does
 * nothing while mBleService is null, so calls made before a service is bound are dropped rather
 * than queued for later. Most commands go to the battery service's write characteristic;
 * writeSecurityKey targets the security service, and requestSetGeneralInfo also writes to the
 * light service.
 */
package com.pellalia.petzl.appliances.naoPlus;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.quadera.ble.queue.Task;
import com.pellalia.petzl.appliances.GattAttributes;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.RequestCodeDictionnary;
import com.pellalia.petzl.tools.BleUtils;

import java.util.UUID;

public class NaoPlusVirtualDevice extends LampVirtualDevice
{
	/**
	 * Sent unchanged as the security write payload by writeSecurityKey.
	 */
	private static final String SECURITY_CHARACTERISTIC_KEY_VALUE = "5065747a6c5f33383932305f";

    public NaoPlusVirtualDevice(final Context context, final BluetoothDevice device)
	{
        super(context, device);
    }

    @Override
    public void requestBatteryInfo()
	{
		if (mBleService != null)
		{
			// Both the battery info request and the battery software info request are built with
			// the BatterieTikkaR battery type.
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,
						RequestCodeDictionnary.getCodeBatteryInfo(true, RequestCodeDictionnary.TypeBatterie.BatterieTikkaR), this);
		}
    }

    @Override
    public void requestSetBootByteLoader()
	{
		if (mBleService != null)
		{
			// The bootloader byte command carries no caller payload, unlike requestProgram and
			// requestVerify.
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,
					RequestCodeDictionnary.getSetBootloaderByte(true), this);
		}
	}

    @Override
    public void requestBatterieSoftwareInfo()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,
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
			mBleService.enqueueOperation(GattAttributes.UUID_SECURITY_SERVICE, GattAttributes.UUID_SECURITY_WRITE_CHARACTERISTIC, SECURITY_CHARACTERISTIC_KEY_VALUE, this);
			// Set right after enqueueing, so the flag records that the key was queued, not that
			// the write was confirmed.
			mKeySent = true;
		}
	}

    @Override
    public void requestResetAccuDevice()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeResetBatteryDevice(true), this);
		}
	}

    @Override
    public void requestQueryDevice()
	{
		if (mBleService != null)
		{
			// The query command gets a fixed "00" appended after the code returned by the
			// dictionary.
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeQueryDevice(true) + "00",
					this);
		}
	}

    @Override
    public void requestUnlockDevice()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeUnlockDevice(true),
					this);
		}
	}

    @Override
    public void requestEraseDevice()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeEraseDevice(true),
					this);
		}
	}

    @Override
    public void requestStartProgram()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeStartProgram(true), this);
		}
	}

    @Override
    public void requestProgram(String codeHexa)
	{
		if (mBleService != null)
		{
			// The caller's payload is appended directly after the program command code, so
			// codeHexa must already be hex text; it is not converted or checked here.
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,
					RequestCodeDictionnary.getCodeProgram(true) + codeHexa, this);
		}
	}

    @Override
    public void requestVerify(String partCodeHexa)
	{
		if (mBleService != null)
		{
			// Same pattern as requestProgram: the verify code is followed by the caller's hex
			// chunk unchanged.
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,
					RequestCodeDictionnary.getCodeVerify(true) + partCodeHexa, this);
		}
	}

    @Override
    public void requestEndProgram()
	{
		if (mBleService != null)
		{
			mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeEndProgram(true),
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
			// Built as Task objects rather than through enqueueOperation so the two can be
			// submitted as one group. This task carries getCodeGeneralInfo(false) plus the payload
			// to the battery service, and the next sends getCodeGeneralInfo(true) to the light
			// service's write characteristic.
			Task taskToWrite = Task.create(BleUtils.hexStringToByteArray(RequestCodeDictionnary.getCodeGeneralInfo(false) + codeHexa), this,
					UUID.fromString(GattAttributes.UUID_BATTERY_SERVICE), UUID.fromString(GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC));

			Task taskToNotify = Task.create(BleUtils.hexStringToByteArray(RequestCodeDictionnary.getCodeGeneralInfo(true)), this,
					UUID.fromString(GattAttributes.UUID_LIGHT_SERVICE), UUID.fromString(GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC));

			// Both tasks are handed over in one enqueuePriorityGroup call, write task first,
			// instead of as separate queue entries.
			mBleService.enqueuePriorityGroup(taskToWrite, taskToNotify);
		}
	}
}
