/*
 * Holds the UUID strings of three custom GATT services, their write and read characteristics, and
 * the static attributes table mapping UUID strings to display names. The static block fills the
 * table once at class load, and lookup reads it, falling back to a name supplied by the caller for
 * any UUID not listed.
 */
package com.pellalia.petzl.appliances;

import java.util.HashMap;
import java.util.UUID;

// tikkaR

public class GattAttributes {
	
    /**
     * Filled only by the static block below. Keys are the lowercase UUID strings exactly as
     * written, so lookup matches them case-sensitively.
     */
    private static HashMap<String, String> attributes = new HashMap<>();


    public static final String UUID_SECURITY_SERVICE =		"13172bf6-8ab6-11e4-b116-123b93f75cba";

    public static final String UUID_LIGHT_SERVICE =		"09b6b382-7b08-11e4-b116-123b93f75cba";	  
    public static final String UUID_BATTERY_SERVICE =		"68866e2a-7b08-11e4-b116-123b93f75cba";


    public static final String UUID_SECURITY_WRITE_CHARACTERISTIC =		"131731d2-8ab6-11e4-b116-123b93f75cba";

    public static final String UUID_SECURITY_READ_CHARACTERISTIC	=		"1317304c-8ab6-11e4-b116-123b93f75cba";

    public static final String UUID_LIGHT_WRITE_CHARACTERISTIC   =		"09b6b5da-7b08-11e4-b116-123b93f75cba";

    public static final String UUID_LIGHT_READ_CHARACTERISTIC	  =		"09b6b72e-7b08-11e4-b116-123b93f75cba";
    

    public static final String UUID_BATTERY_WRITE_CHARACTERISTIC =		"68867230-7b08-11e4-b116-123b93f75cba";

    public static final String UUID_BATTERY_READ_CHARACTERISTIC	  =		"6886738e-7b08-11e4-b116-123b93f75cba";
    
    
    /**
     * These are kept as two-character hex strings, the same form BleParserManager builds from
     * incoming frames.
     */
    public static final String SECURITY_KEY_VALID_RESPONSE_ALREADY_BONDING  =		"AA";
    
    public static final String SECURITY_KEY_VALID_RESPONSE_FIRST_BONDING	 =		"A5";
    

    /**
     * Unlike the constants above, this is a parsed UUID object rather than a string, and it is not
     * entered in the attributes table.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    static {
        // Sample Services.
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        

        // Custom services and characteristics.
        attributes.put(UUID_SECURITY_SERVICE, "Security Service");
        // The custom entries reuse the constants above, so changing a UUID value also changes its
        // table key.
        attributes.put(UUID_LIGHT_SERVICE, "Lampe Service");
        attributes.put(UUID_BATTERY_SERVICE, "Batterie Service");
        
        attributes.put(UUID_SECURITY_WRITE_CHARACTERISTIC,		"Security Write access");
        attributes.put(UUID_SECURITY_READ_CHARACTERISTIC,		"Security Notify/Read access");
        attributes.put(UUID_LIGHT_WRITE_CHARACTERISTIC,			"Light Write access");
        attributes.put(UUID_LIGHT_READ_CHARACTERISTIC, 			"Light Notify/Read access");
        attributes.put(UUID_BATTERY_WRITE_CHARACTERISTIC, 		"Battery Write access");
        attributes.put(UUID_BATTERY_READ_CHARACTERISTIC,		"Battery Notify/Read access");
        
       
    }

    /**
     * Returns defaultName, which may itself be null, when uuid is absent; an uppercase form of a
     * listed UUID also misses, because the keys are stored in lowercase.
     */
    public static String lookup(String uuid, String defaultName) {
    	
    	String name = attributes.get(uuid);
    	
    	if(name == null)
    	{
    		name	= defaultName;
    		
    	}
    	return name;
    	
    	
    }
}
