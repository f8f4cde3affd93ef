package com.pellalia.petzl.appliances;

import android.bluetooth.BluetoothGatt;

/**
 * Classe simple permettant de faire transiter des infos sur la trame reçue entre les BLE DATA PARSER
 * et le BLE DATA MANAGER.
 *
 * Ici on ajoute ce qu'il faut pour faire des récupérer des choses sur la trame
 */

public class BleResponseData {

    /**
     * ID correspondantes au type de la donnée contenue
     */
    public static final int CONNECTION_STATE = 0;

    /**
     * Type ids are compared by receivers; value 1 is not used.
     */
    public static final int LAMP_NAME = 2;

    public static final int GENERAL_INFO = 3;

    public static final int SOFTWARE_INFO = 4;

    public static final int BATTERY_INFO = 5;

	public static final int PROFIL = 6;
   
    /**
     * Distinguishes first bonding from an existing bond, matching the A5 and AA responses in
     * GattAttributes.
     */
    public static final int SECURITY_KEY_RESPONSE_FIRST_BONDING = 7;
    
    public static final int SECURITY_KEY_RESPONSE_ALREADY_BONDING = 8;
    
    public static final int SOFTWARE_BATTERY_INFO = 9;

    private final int mType;
    private final Object mData;
    private final int mStatus;

    public BleResponseData(int classCode, Object data){
    	
        // Without an explicit status the response is treated as a successful GATT operation.
        this(classCode, data, BluetoothGatt.GATT_SUCCESS);
    }
    
    /**
     * Contructeur
     * @param classCode  Type de la valeur contenue
     * @param data  Valeur
     * @param status  Statut
     */
    public BleResponseData(int classCode, Object data, int status){
        mType = classCode;
        mData = data;
        mStatus = status;
    }

    public int getType() { return mType; }

    public Object getData() { return mData; }

	public int getStatus() {
		return mStatus;
	}
}
