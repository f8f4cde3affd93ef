package com.pellalia.petzl.appliances;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.quadera.ble.queue.OnCommunicationListener;
import com.quadera.ble.queue.PacketQueue;
import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.dbmodule.interfaces.UseCursor;
import com.pellalia.dbmodule.tools.LogTools;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.activities.ProfilActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.appliances.info.BatterySoftwareInfo;
import com.pellalia.petzl.appliances.info.GeneralInfo;
import com.pellalia.petzl.appliances.info.SoftwareInfo;
import com.pellalia.petzl.appliances.parsers.DeviceInfoBleDataParser;
import com.pellalia.petzl.appliances.parsers.DynamicVariantBleDataParser;
import com.pellalia.petzl.appliances.parsers.ProfilNameBleDataParser;
import com.pellalia.petzl.appliances.parsers.StaticVariantBleDataParser;
import com.pellalia.petzl.appliances.virtualProfil.VirtualDynamicVariant;
import com.pellalia.petzl.appliances.virtualProfil.VirtualProfil;
import com.pellalia.petzl.appliances.virtualProfil.VirtualStaticVariant;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.services.BluetoothLeService;
import com.pellalia.petzl.tools.BleUtils;
import com.pellalia.petzl.tools.LightUtils;
import com.pellalia.petzl.tools.LogUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Observable;
import java.util.UUID;

import junit.framework.Assert;

/**
 * Remember not to instantiate more than one virtual device with same bluetooth
 * device
 */
public abstract class LampVirtualDevice extends Observable implements
		OnCommunicationListener {

	public static final String TAG = "LampVirtualDevice";

	public static final String PRODUCT_TYPE_REACTIK = "tikkarxp";
	public static final String PRODUCT_TYPE_NAO = "nao";

	protected static final int LAMP_NAME_PARTS_NUMBER = 3;
	protected static final int MAX_COMMAND_DATA_BYTES = 18;
	protected static final int PROFIL_NAME_PARTS_NUMBER = 3;

	/**
	 * Enumeration in order to track the state of the accumulator programming
	 */
	public enum AccuProgramState {
		ProgramStateNotBegun, ProgramStateSoftInfo,//
		ProgramStateBootByte, ProgramStateFirstReset, ProgramStateCheckVersion,//
		ProgramStateNameAQ, ProgramStateCodeDevice, ProgramStateCodeLampe,//
		ProgramStateQueryDevice, ProgramStateUnlocked, ProgramStateErasedDevice,//
		ProgramStateProgramStarted, ProgramStateProgram, ProgramStateVerify,//
		ProgramStateProgramEnded, ProgramStateResetDevice, ProgramStateError,//
		ProgramStateFinished
	}

	public boolean android4DecoBonding = false;

	/**
	 * Reference to the context linked to the hosting service
	 */
	protected final Context mContext;

	/**
	 * Reference to the DBContext
	 */
	protected final DBContext mDBContext;

	/**
	 * Represents a remote bluetooth device
	 */
	protected final BluetoothDevice mDevice;

	/**
	 * The bluetooth service
	 */
	protected BluetoothLeService mBleService;

	/**
	 * True if the key has been sent to the hydra
	 */
	protected boolean mKeySent;

	/**
	 * True if the device is currently registered from them
	 */
	protected boolean mRegistered;

	/**
	 * The lamp name as stored in the hydra
	 */
	private String mLampName = "";

	/**
	 * The current active profile
	 */
	private VirtualProfil mProfil = new VirtualProfil();
	/**
	 * Active profil representation in database
	 */
	private Profil mProfilBDD;
	private boolean mRequestingProfil = false;
	/**
	 * Last captured data set notified as general information
	 */
	private GeneralInfo mGeneralInfo;

	/**
	 * Last captured data set notified as battery information
	 */
	private BatteryInfo mBatteryInfo;

	/**
	 * Last captured data set notified as software information
	 */
	private SoftwareInfo mSoftwareInfo;
	
	
	/**
	 * Receives the GATT events broadcast by the bluetooth service
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The status defaults to GATT_FAILURE when the extra is absent. The value is read but
			// not used by any case.
			final int state = intent.getIntExtra(
					BluetoothLeService.EXTRA_STATUS,
					BluetoothGatt.GATT_FAILURE);
			switch (action) {
			case BluetoothLeService.ACTION_GATT_CONNECTED:
				onConnectionStateChanged(true);
				break;
			case BluetoothLeService.ACTION_GATT_DISCONNECTED:
				onConnectionStateChanged(false);
				break;
			case BluetoothLeService.ACTION_DATA_NOTIFY:
				final String uuid = intent
						.getStringExtra(BluetoothLeService.EXTRA_UUID);
				final byte[] data = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				// Reading data[0] throws if a notify broadcast arrives without a payload.
				byte comInv = data[0];
				onCharacteristicChanged(uuid, data);
				break;

			case PacketQueue.LampDataStream.LAMP_SIDE_DATA_STREAM:
				break;

			// After the device is ready, the full set of reads is queued in a fixed order, with
			// the profile first. The same sequence runs when the key reply reports that the device
			// is already paired.
			case BluetoothLeService.ACTION_DEVICE_READY:
				mKeySent = true;
				mRegistered = true;
				requestProfil();
				requestLampName();
				requestBatteryInfo();
				requestGeneralInfo();
				requestBatterieSoftwareInfo();
				 requestDeviceInfo();
				break;

			case BluetoothDevice.ACTION_ACL_DISCONNECTED:

				break;

			default:

			}
		}
	};

	/**
	 * The passed context must itself be a DBContext, or the cast throws. Only its application
	 * context is kept for Android use.
	 */
	public LampVirtualDevice(Context context, BluetoothDevice mDevice) {
		mContext = context.getApplicationContext();
		mDBContext = (DBContext) context;
		this.mDevice = mDevice;
		mKeySent = false;
		mRegistered = false;
	}

	/**
	 * Request a synchronisation with the lamp
	 */
	public void requestSynchronisate() {
		mBleService.enqueueOperation(GattAttributes.UUID_LIGHT_SERVICE,
				GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC,
				RequestCodeDictionnary.getCodeSynchronisation(), this);
	}

	/**
	 * Get the lamp name
	 */
	public void requestLampName() {
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeLampName1(true));
	}

	/**
	 * Request static variant profil
	 */
	private void requestProfilStaticVariant() {
		// Each slot is requested on its own, so a failure building one code does not stop the
		// other slots from being requested. Failures are ignored silently.
		try {
			enqueueLightServiceOperation(RequestCodeDictionnary
					.getCodeVariantStatic(true, 1));
		} catch (Exception e) {
		}
		try {
			enqueueLightServiceOperation(RequestCodeDictionnary
					.getCodeVariantStatic(true, 2));
		} catch (Exception e) {
		}
		try {
			enqueueLightServiceOperation(RequestCodeDictionnary
					.getCodeVariantStatic(true, 3));
		} catch (Exception e) {
		}
	}

	/**
	 * Request dynamic variant profil
	 */
	private void requestProfilDynamicVariant() {
		try {
			enqueueLightServiceOperation(RequestCodeDictionnary
					.getCodeVariantDynamic(true, 1));
		} catch (Exception e) {
		}
		try {
			enqueueLightServiceOperation(RequestCodeDictionnary
					.getCodeVariantDynamic(true, 2));
		} catch (Exception e) {
		}
		try {
			enqueueLightServiceOperation(RequestCodeDictionnary
					.getCodeVariantDynamic(true, 3));
		} catch (Exception e) {
		}
	}

	/**
	 * request the profil name - fait suivre ensuite les variantes
	 */
	private void requestProfilName() {
		// The parser's static buffers are cleared before the three name parts are requested, so
		// parts from an earlier read are not mixed into this one.
		Log.w(TAG, "--> request.profil.name");
		ProfilNameBleDataParser.builder = null;
		ProfilNameBleDataParser.string1 = null;
		ProfilNameBleDataParser.string2 = null;
		ProfilNameBleDataParser.string3 = null;
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeProfilName1(true));
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeProfilName2(true));
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeProfilName3(true));
	}

	// *******************************************************//
	public void requestGeneralInfo() {
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeGeneralInfo(true));
	}

	/**
	 * Get notified the software information
	 */
	public void requestSoftwareInfo() {
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeSoftwareInfo(true));
	}

	/**
	 * Get notified the device information
	 */
	public void requestDeviceInfo() {
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeDeviceInfo(true));
	}

	// ***********************************************//
	// REQUESTS TEMPLATE & OTHERS
	// ***********************************************//

	/**
	 * Utility operation : add input trame to the stack of operations existing in
	 * the bluetooth service
	 * 
	 * @param trame
	 */
	public void enqueueLightServiceOperation(String trame) {
		// Without a bound service the frame is dropped silently. Several other methods call
		// mBleService directly and would throw in that case.
		if (mBleService != null)
			mBleService.enqueueOperation(
					GattAttributes.UUID_LIGHT_SERVICE,
					GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC, trame, this);
	}

	public void sendEmergencyCode(String code) {
		enqueueLightServiceOperation(RequestCodeDictionnary.getEmergencyCode()
				+ code);
	}

	public void sendStopEmergency() {
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getStopEmergencyCode());
	}

	/**
	 * Request profil [profil name]
	 */
	public void requestProfil() {
		// The flag is set before any request is enqueued, so the final static slot-3 reply,
		// handled in writeStaticVariantFromBleParser, can tell that it belongs to this request.
		mRequestingProfil = true;
		requestProfilName();// request profil name
		Log.w(TAG, "request.dynamic");
		requestProfilDynamicVariant();// dynamic
		Log.w(TAG, "request.static");
		requestProfilStaticVariant();// static
	}

	/**
	 * Get notified software and hardware informations regarding the battery
	 */
	public abstract void requestBatterieSoftwareInfo();

	/**
	 * Get notified battery information
	 */
	public abstract void requestBatteryInfo();

	/**
	 * Reset hydra device
	 */
	public void reset() {
		enqueueLightServiceOperation(RequestCodeDictionnary.RAZ_DEVICE);

	}

	public void desactiverBLE() {
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeDesactiverBle());
	}

	/**
	 * Start and initialize the bluetoothService behavior
	 */

	public void resetService() {
		mBleService.initialize();
	}

	/**
	 * Start the live mode on the lamp
	 * 
	 * @param isStaticVariant
	 *            true for a static variant, false for a dynamic one
	 * @param behavior
	 *            behavior of the variant
	 * @param numeroVariante
	 *            number of the variant on the lamp
	 */
	public void startModeLive(boolean isStaticVariant, int behavior, int numeroVariante) {
		// start schedule
		mInitialisingLiveMode = true;
		ModeLive.startNewModeLive(isStaticVariant, behavior, numeroVariante, this);
		// send start transaction
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeStartModeLive());
	}

	/**
	 * Stop the live mode on the lamp
	 */
	public void stopModeLive() {
		// Send stop transaction
		enqueueLightServiceOperation(RequestCodeDictionnary
				.getCodeStopModeLive());
	}

	/**
	 * Register new autonomy to operate regarding live values
	 * 
	 * @param autonomie
	 *            The new autonomy
	 */
	public void updateModeLive(int autonomie) {
		ModeLive.updateAutonomie(autonomie);
	}

	public void setBleService(BluetoothLeService bleService) {
		this.mBleService = bleService;
	}

	/**
	 * delete current local profil and create new one
	 */
	public void reinitProfil() {
		mProfil = new VirtualProfil();
	}

	private boolean mInitialisingLiveMode = false;
	private AccuProgramState programState;

	/** Needed to trigger a display view */
	private LampActivity activityToPush;

	/** ===================== OVERSCANL SETTERS ================ */

	/**
	 * Set a new profile on this device
	 * 
	 * @param name
	 *            The profile name
	 * @param custom
	 *            true if the profile is a custom one
	 * @param statics
	 *            static variants, missing ones up to 3 are cleared
	 * @param dynamics
	 *            dynamic variants, missing ones up to 3 are cleared
	 * @param activityToPush
	 *            The activity to update once the profile is read back
	 */
	public void setProfil(String name, boolean custom,
			Collection<StaticVariant> statics,
			Collection<DynamicVariant> dynamics, LampActivity activityToPush) {
		Log.i(TAG, "profil.name.push + " + name + " (custom: " + custom + ")");
		setNameProfil(name, custom);
		this.activityToPush = activityToPush;

		// Variants are numbered from 1 in collection order. Slots after the last supplied variant,
		// up to 3, are written with null so earlier values do not stay on the lamp. If more than 3
		// variants are supplied, they are all sent, with slot numbers above 3.
		int i = 1;
		for (StaticVariant staticVariant : statics) {
			Log.i(TAG, "profil.variant.static.push +[" + i + "] "
					+ staticVariant.toString());
			setStaticVariant(staticVariant, i);
			i++;
		}
		for (; i <= 3; i++) {
			setStaticVariant(null, i);
		}
		i = 1;
		for (DynamicVariant dynaVariant : dynamics) {
			Log.i(TAG, "profil.variant.dynamic.push +[" + i + "] "
					+ dynaVariant.toString());
			setDynamicVariant(dynaVariant, i);
			i++;
		}
		for (; i <= 3; i++) {
			setDynamicVariant(null, i);
		}

		// Synchronisation follows all the writes in the queue. requestProfil() then reads the
		// profile back. Slot 3 of the static variants ends that read, which closes the progress
		// dialog on activityToPush.
		requestSynchronisate();
		requestProfil();
	}

	private void setNameProfil(String name, boolean isCustom) {
		String longNameHexa = BleUtils.stringToHex(name, "UTF-16LE",
				PROFIL_NAME_PARTS_NUMBER * MAX_COMMAND_DATA_BYTES);
		String[] nameParts = new String[PROFIL_NAME_PARTS_NUMBER];
		for (int i = 0; i < PROFIL_NAME_PARTS_NUMBER; i++) {
			// Each part is MAX_COMMAND_DATA_BYTES bytes, which is 36 hex characters. With 3 parts
			// the name hex is padded or cut to 54 bytes, so the parts cover characters 0-36, 36-72
			// and 72-108.
			nameParts[i] = longNameHexa.substring(i * 2
					* MAX_COMMAND_DATA_BYTES, (i + 1) * 2
					* MAX_COMMAND_DATA_BYTES);
		}
		// The third part keeps only 32 hex characters (16 bytes), which leaves room for the two
		// trailing flag bytes below. Any name bytes past 16 in that part are dropped, so the name
		// carries at most 18+18+16 = 52 UTF-16 bytes.
		nameParts[2] = nameParts[2].substring(0, 32);
		// Two trailing bytes are appended: a fixed 0 and then the custom flag (1 or 0). This
		// brings the third frame back to 18 data bytes.
		nameParts[2] += BleUtils.intToHex(0, 1)
				+ BleUtils.intToHex((isCustom ? 1 : 0), 1);
		mBleService.enqueueOperation(
				GattAttributes.UUID_LIGHT_SERVICE,
				GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC,
				RequestCodeDictionnary.getCodeProfilName1(false) + nameParts[0],
				this);
		mBleService.enqueueOperation(
				GattAttributes.UUID_LIGHT_SERVICE,
				GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC,
				RequestCodeDictionnary.getCodeProfilName2(false) + nameParts[1],
				this);
		mBleService.enqueueOperation(
				GattAttributes.UUID_LIGHT_SERVICE,
				GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC,
				RequestCodeDictionnary.getCodeProfilName3(false) + nameParts[2],
				this);
	}

	protected void setStaticVariant(StaticVariant statique, int numero) {
		String trame = StaticVariantBleDataParser.buildTrameSetter(statique,
				numero, this);

		Log.w(TAG, "profil.static[" + numero + "]="
				+ Arrays.toString(BleUtils.hexStringToByteArray(trame)));

		mBleService.enqueueOperation(
				GattAttributes.UUID_LIGHT_SERVICE,
				GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC,
				trame, this);

	}

	protected void setDynamicVariant(DynamicVariant dynamic, int numero) {

		String trame = DynamicVariantBleDataParser.buildTrameSetter(this,
				dynamic, numero, this);

		Log.w(TAG, "profil.dynamic[" + numero + "]="
				+ Arrays.toString(BleUtils.hexStringToByteArray(trame)));

		mBleService.enqueueOperation(
				GattAttributes.UUID_LIGHT_SERVICE,
				GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC,
				trame, this);

	}

	/** ===================== PARSED DATA WRITTING ================ */

	/**
	 * Store the lamp name as given
	 */
	public void writeLampNameFromBleParser(String lampName) {
		mLampName = lampName;
		BleResponseData data = new BleResponseData(
				BleResponseData.LAMP_NAME, mLampName);
		setChanged();
		notifyObservers(data);
	}

	/**
	 * Write down the profile name
	 * 
	 * @param name
	 *            The profile name to save
	 */
	public void writeProfilNameFromBleParser(String name, boolean isCustom) {
		Log.d(TAG, "writeProfilNameFromBleParser: " + name + ", custom: "
				+ isCustom);
		// An empty name is always processed, even when it equals the current name. Otherwise the
		// name is processed only when it differs from the stored one, so repeated replies do not
		// trigger more database work.
		if (!name.equals(mProfil.getName()) || name.equals("")) {
			mProfil.setName(name);
			mProfil.setCustom(isCustom);
			// The stored profile of the previous name is no longer the lamp's: the variant replies
			// must not save it until the lookup below finds the one of this name.
			mProfilBDD = null;

			// The profile is saved before the lookup below, so the lookup can find it.
			Profil.isAnExistingProfil(mDBContext, mProfil, this);// save profil
																	// in base
																	// if not
																	// already
																	// there

			// Get profil from name and custom
			UseCursor cursorReader = new UseCursor() {

				@Override
				public void use(Cursor cursor) {
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// If several rows match, the last one wins.
							do {
								mProfilBDD = Profil.getElement(cursor,
										Profil.class);
							} while (cursor.moveToNext());
						}
					}
				}

			};

			// The lookup always asks for custom = true, whatever isCustom was. A profile that is
			// not custom may therefore leave mProfilBDD null.
			Profil.getByNameAndCustom(mDBContext, mProfil.getName(), true,
					cursorReader);

			// Notify observers profil code
			BleResponseData data = new BleResponseData(
					BleResponseData.PROFIL, mProfil);
			setChanged();
			notifyObservers(data);
		}
	}
	public abstract String getProductName();

	/**
	 * Write a VirtualStaticVariant into the existing VirtualProfil. Proceed in
	 * the background to the creation of corresponding MODEL's profil objects
	 * directly in DB
	 * 
	 * @param newVariant
	 *            input VirtualStaticVariant
	 * @param numero
	 *            (1-3)
	 */
	public void writeStaticVariantFromBleParser(VirtualStaticVariant newVariant,
			int numero) {
		// Write in virtual profil
		mProfil.addStaticVariant(newVariant, numero);

		// Corresponding MODEL variant
		if (mProfilBDD != null) {
			StaticVariant modelVariant = new StaticVariant();
			modelVariant.setBeamPowerNarrow(newVariant.getPointu());
			modelVariant.setBeamPowerWide(newVariant.getLarge());
			modelVariant.setBehavior(newVariant.getBehavior());
			modelVariant.setAutonomyGuaranteed(newVariant
					.getAutonomieGarantie());
			modelVariant.saveElement(mDBContext);

			mProfilBDD.addStatic(modelVariant);
			mProfilBDD.saveElement(mDBContext);
		}

		// si toutes les variantes statiques ont ete recu, la synchro est
		// terminee
		if (mRequestingProfil && numero == 3) {

			if (activityToPush != null) {
				activityToPush.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TabHostActivity.instance.goToMainView();
						activityToPush.stopProgressDialog();
						// Only a ProfilActivity is finished and released. Any other activity stays
						// referenced and is pushed again on the next completed profile read.
						if (activityToPush instanceof ProfilActivity) {
							activityToPush.finish();
							activityToPush = null;
						}
						
					}
					
				});
			}

			BleResponseData data = new BleResponseData(
					BleResponseData.PROFIL, mProfil);
			setChanged();
			notifyObservers(data);

			// Cleared last, so a later slot-3 reply that is not part of a profile request does not
			// notify again.
			this.mRequestingProfil = false;
		}
	}

	/**
	 * Write a VirtualDynamicVariant into the existing VirtualProfil. Proceed in
	 * the background to the creation of corresponding MODEL's profil objects
	 * directly in DB
	 * 
	 * @param newVariant
	 *            input VirtualDynamicVariant
	 * @param numero
	 *            (1-3)
	 */
	public void writeDynamicVariantFromBleParser(
			VirtualDynamicVariant newVariant, int numero) {
		// Write in virtual profil
		mProfil.addDynamicVariant(newVariant, numero);
		// Corresponding MODEL variant
		if (mProfilBDD != null) {
			DynamicVariant modelVariant = new DynamicVariant();
			modelVariant.setBeamNarrowStartDistance(newVariant
					.getDebut_pointu());
			modelVariant.setAutonomyGuaranteed(newVariant
					.getAutonomieGarantie());
			modelVariant.setBehavior(newVariant.getBehavior());
			modelVariant.setBeamWideThresholdMax(newVariant
					.getSeuil_max_large());
			modelVariant.setBeamNarrowThresholdMax(newVariant
					.getSeuil_max_pointu());
			modelVariant
					.setBeamWideThresholdMaxWhenNarrowIsMax(newVariant
							.getSeuil_max_quand_pointu_max());
			modelVariant
					.setReadindThreshold(newVariant.getSeuil_lecture());
			modelVariant.saveElement(mDBContext);

			mProfilBDD.addDynamic(modelVariant);
			mProfilBDD.saveElement(mDBContext);
		}
	}

	public void writeGeneralInfoFromBleParser(GeneralInfo data) {
		mGeneralInfo = data;

		// Basic static variables
		LightUtils.setRed(data.isRed());

		// The live flag is set to the opposite of the red flag.
		TabHostActivity.getInstance().setLiveRed(!data.isRed());

		setChanged();
		notifyObservers(new BleResponseData(BleResponseData.GENERAL_INFO,
				mGeneralInfo));
	}

	/**
	 * Set the battery information
	 * 
	 * @param data
	 */
	public void writeBatteryInfoFromBleParser(BatteryInfo data) {
		mBatteryInfo = data;
		setChanged();
		notifyObservers(new BleResponseData(BleResponseData.BATTERY_INFO,
				mBatteryInfo));
	}

	/**
	 * Set the software information
	 * 
	 * @param data
	 */
	public void writeSoftwareInfoFromBleParser(SoftwareInfo data) {
		mSoftwareInfo = data;
		setChanged();
		notifyObservers(new BleResponseData(BleResponseData.SOFTWARE_INFO,
				mSoftwareInfo));
	}

	/**
	 * Open a connection to the bluetooth GATT service.
	 * 
	 * @return true if the device connection initialization has been performed.
	 */
	public final boolean connect() {
		LogUtils.logDebug(TAG, "Before connect request BLE service: "
				+ mBleService);
		if (mBleService != null && mDevice != null) {
			LogUtils.logDebug(TAG, "Before connect request BLE service2: "
					+ mBleService);
			final boolean result = mBleService.connectGatt(mDevice.getAddress());
			LogUtils.logDebug(TAG, "Connect request result: " + result);
			return result;
		}

		return false;
	}


	/**
	 * Disconnect from the remote GATT device
	 */
	public final void disconnect() {
		mBleService.disconnectGatt();
	}

	/**
	 * Change the current remote connection state
	 * 
	 * @param connected
	 *            true is the device is currently connected to the lamp
	 */
	private void onConnectionStateChanged(boolean connected) {
		// Once a connection is made, both flags are cleared until ACTION_DEVICE_READY or the
		// security-key reply sets them. A disconnect sets them to true.
		mKeySent = !connected;
		mRegistered = !connected;
		BleResponseData data = new BleResponseData(
				BleResponseData.CONNECTION_STATE, connected);
		setChanged();
		notifyObservers(data);
	}

	/**
	 * Services discovered: clears the pending operation queue
	 */

	private void onServicesDiscovered() {
		LogTools.log("onServiceDiscovered : status : "
				+ mDevice.getBondState());

		if (mBleService != null) {
			mBleService.clearQueue();
			LogTools.log("onServiceDiscovered clear queue");
		}
		Assert.fail();
	}

	protected abstract void writeSecurityKey();

	private void onBondStateChange(int newState) {
		int currentSdk = Build.VERSION.SDK_INT;

		Assert.fail();

		switch (newState) {
		case BluetoothDevice.BOND_NONE:
			LogTools.log("onBondStateChange : NONE");
			break;
		case BluetoothDevice.BOND_BONDED:
			LogTools.log("onBondStateChange : BONDED");
			LogUtils.logDebug(TAG, "Writing security key");
			writeSecurityKey();
			break;
		case BluetoothDevice.BOND_BONDING:
			// SDK surpasse 4.4.2
			if (currentSdk >= Build.VERSION_CODES.KITKAT)
				android4DecoBonding = true;
			LogTools.log("onBondStateChange : BONDING");
			break;
		default:
			break;
		}

	}

	/**
	 * Handle bytes received from the device: checks the security key answer
	 * then hands the bytes to the matching parser
	 * 
	 * @param uuid
	 *            The characteristic the bytes come from
	 * @param bytes
	 *            corresponding bytes received from the device
	 */
	private void onCharacteristicChanged(String uuid, byte[] bytes) {
		
		// The reply on this characteristic is turned into uppercase hex for comparison. Replies
		// that are neither A5 nor AA produce no notification. All bytes, including the key reply,
		// still go to the parser manager.
		if (GattAttributes.UUID_SECURITY_READ_CHARACTERISTIC.equals(uuid)) {
			StringBuilder stringBuilder = new StringBuilder(bytes.length);
			for (byte byteChar : bytes) {
				// %02X on a signed byte still prints two digits, for example (byte)0xA5 prints as
				// "A5".
				stringBuilder.append(String.format("%02X", byteChar));
			}
			if (GattAttributes.SECURITY_KEY_VALID_RESPONSE_FIRST_BONDING
					.equals(stringBuilder.toString())) {
				Log.e(TAG, "VALID SECURITY KEY, CORRECTLY PAIRED");
				setChanged();
				notifyObservers(new BleResponseData(
						BleResponseData.SECURITY_KEY_RESPONSE_FIRST_BONDING, null));
			} else if (GattAttributes.SECURITY_KEY_VALID_RESPONSE_ALREADY_BONDING
					.equals(stringBuilder.toString())) {// alredy paired
				Log.e(TAG, "VALID SECURITY KEY, ALREADY PAIRED");
				setChanged();
				notifyObservers(new BleResponseData(
						BleResponseData.SECURITY_KEY_RESPONSE_ALREADY_BONDING,
						null));
				
				Log.w("LampVirtual", "requests");
				requestProfil();
				requestLampName();
				requestBatteryInfo();
				requestGeneralInfo();
				requestBatterieSoftwareInfo();
				requestDeviceInfo();
			}
		}
		BleParserManager.findDataParserForBleData(this, bytes);
	}

	/**
	 * This filter includes bond-state, service-discovery, read and write actions, but the receiver
	 * ignores them in its default case.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_READ);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
		intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_READY);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(PacketQueue.LampDataStream.LAMP_SIDE_DATA_STREAM);

		return intentFilter;
	}

	/**
	 * @return the mGattUpdateReceiver
	 */
	public BroadcastReceiver getGattUpdateReceiver() {
		return mGattUpdateReceiver;
	}

	/**
	 * @return the mLampName
	 */
	public String getLampName() {
		return mLampName;
	}

	/**
	 * Mise a jour de nom de la lampe et envoi vers lampe
	 * 
	 * @param mLampName
	 */
	public void setLampName(String mLampName) {

		// The name is encoded in UTF-8 here, unlike the UTF-16 used for profile names. It is split
		// the same way into 3 parts of 18 bytes.
		String longNameHexa = BleUtils.stringToHex(mLampName, "utf-8",
				PROFIL_NAME_PARTS_NUMBER * MAX_COMMAND_DATA_BYTES);
		String[] nameParts = new String[PROFIL_NAME_PARTS_NUMBER];
		for (int i = 0; i < PROFIL_NAME_PARTS_NUMBER; i++) {
			nameParts[i] = longNameHexa.substring(i * 2
					* MAX_COMMAND_DATA_BYTES, (i + 1) * 2
					* MAX_COMMAND_DATA_BYTES);
		}

		// Only the first 18-byte part is sent; nameParts[1] and nameParts[2] are computed but
		// never enqueued. Any name bytes beyond 18 never reach the lamp.
		mBleService.enqueueOperation(
				GattAttributes.UUID_LIGHT_SERVICE,
				GattAttributes.UUID_LIGHT_WRITE_CHARACTERISTIC,
				RequestCodeDictionnary.getCodeLampName1(false) + nameParts[0],
				this);

		// The synchronisation is enqueued after the name write and before the read-back. The lamp
		// name is then requested again, and its reply updates mLampName and notifies observers.
		requestSynchronisate();

		requestLampName();

	}

	/**
	 * @return the mProfil
	 */
	public VirtualProfil getProfil() {
		return mProfil;
	}

	/**
	 * @return the mGeneralInfo
	 */
	public GeneralInfo getGeneralInfo() {
		return mGeneralInfo;
	}

	/**
	 * @return the mBatteryInfo
	 */
	public BatteryInfo getBatteryInfo() {
		return mBatteryInfo;
	}

	/**
	 * @return the mSoftwareInfo
	 */
	public SoftwareInfo getSoftwareInfo() {
		return mSoftwareInfo;
	}

	/**
	 * @param softwareInfo
	 *            the mSoftwareInfo to set
	 */
	public void setmSoftwareInfo(SoftwareInfo softwareInfo) {
		this.mSoftwareInfo = softwareInfo;
	}

	/**
	 * Get the bluetooth device represented by this virtual device
	 * 
	 * @return
	 */
	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/***************************************************************
	 * OVERSCAN4MINE
	 * **********************************************************************
	 */

	// get current virtual device's programState
	public AccuProgramState getProgramState() {
		return programState;
	}

	// update the previous one and display in the right fragment
	public void setProgramState(AccuProgramState programState) {
		this.programState = programState;
		// Observers hear of state changes only while TabHostActivity reports that the accumulator
		// update is active. The stored state is updated in every case.
		if (TabHostActivity.getInstance().isAccuUpdt()) {
			setChanged();
			notifyObservers(programState);
		}
	}

	// Add to achievable method for LampVirtualDevice
	public abstract void requestEndProgram();

	public abstract void requestEraseDevice();

	public abstract void requestProgram(String command);

	public abstract void requestQueryDevice();

	public abstract void requestResetAccuDevice();

	public abstract void requestSetBootByteLoader();

	public abstract void requestStartProgram();

	public abstract void requestUnlockDevice();

	public abstract void requestVerify(String command);

	// Implement an automatic order request
	public void requestAccuName() {
		mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE,
				GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, "2000", this);
	}

	// Implement an automatic order request
	public void requestCodeDevice() {
		mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE,
				GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, "2010", this);
	}

	/***************************************************************
	 * !OVERSCAN4MINE
	 * **********************************************************************
	 */

	private BatterySoftwareInfo mBatterySofwareInfo;
	private DeviceInfoBleDataParser.DeviceInfoBleData mDeviceInfoBleData;

	/**
	 * @return the mBatterySofwareInfo
	 */
	public BatterySoftwareInfo getmBatterySofwareInfo() {
		return mBatterySofwareInfo;
	}

	/**
	 * @param mBatterySofwareInfo
	 *            the mBatterySofwareInfo to set
	 */
	public void setmBatterySofwareInfo(BatterySoftwareInfo mBatterySofwareInfo) {
		// A null value keeps the previous info, but observers are still notified with code 9.
		if (mBatterySofwareInfo != null)
			this.mBatterySofwareInfo = mBatterySofwareInfo;

		BleResponseData data = new BleResponseData(
				BleResponseData.SOFTWARE_BATTERY_INFO,
				true);
		setChanged();
		notifyObservers(data);
	}

	public DeviceInfoBleDataParser.DeviceInfoBleData getmDeviceInfoBleData() {
		return mDeviceInfoBleData;
	}

	public void setmDeviceInfoBleData(DeviceInfoBleDataParser.DeviceInfoBleData mDeviceInfoBleData) {
		this.mDeviceInfoBleData = mDeviceInfoBleData;
	}

	public void setmLampNameWithoutSendSync(String mLampName) {
		if (mLampName != null) {
			this.mLampName = mLampName;
		}
	}

	public void refreshGatt() {
		mBleService.refreshDeviceCache();
	}

	@Override
	public void onResponseReceived(UUID uuid, byte[] command,
			byte[] responseBytes) {
		// Queue responses go through the same path as notify broadcasts, so a reply can arrive by
		// either route.
		onCharacteristicChanged(uuid.toString(), responseBytes);
	}

	@Override
	public void onPacketDelivered(byte[] packet) {
	}

	@Override
	public void onPacketDeliveringFail(byte[] packet) {
	}

}
