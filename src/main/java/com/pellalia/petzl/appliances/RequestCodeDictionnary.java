/*
 * Builds the hex-string request codes used with the lamp, two hex characters per byte, by joining
 * a one-byte command prefix with a suffix. Most methods take isGet and choose between two
 * prefixes: GET_PARAM or SET_PARAM for parameters, a NAO_ code or the older code for bootloader
 * commands, or the enum's get or set prefix for battery data. BleParserManager calls the isGet
 * forms to build its parser keys, so changing a value here changes which incoming frames are
 * recognised.
 */
package com.pellalia.petzl.appliances;

/**
 * Dictionnaire public des codes possibles pour les requêtes sur les BLE
 *
 */

public class RequestCodeDictionnary {


    /**
     * Prefix for parameter reads; the suffix methods below append a two-character parameter index
     * to it or to SET_PARAM.
     */
    private static final String GET_PARAM 				= "73";

    private static final String TEST_MODE 				= "71";

    private static final String EMERGENCY_CODE 			= "75";

    private static final String STOP_EMERGENCY_CODE 	= "76";

    private static final String SYNC_PARAM 				= "65";

    private static final String SET_PARAM 				= "74";

    
    private static final String BLE 				= "63";
    
    private static final String SET_BOOTLOADER_BYTE_ACCU  = "23";
    private static final String RESET_DEVICE              = "61";
    private static final String RESET_DEVICE_ACCU         = "0B";
    
    private static final String PROGRAM_SIZE 			    = "12";

    private static final String BOOTLOADER_KEY 			    = "A5";
  
    
    private static final String	 NAO_SET_BOOTLOADER_BYTE_ACCU  = "70";
    
    private static final String	 NAO_RESET_DEVICE_ACCU  = "61";
     
    
    /**
     * Single-byte bootloader codes. Each has a counterpart in the NAO_ list below, and both forms
     * are also entries in BleParserManager's bootByteCodes.
     */
    public static final String QUERY_DEVICE       ="02";
    public static final String UNLOCK_DEVICE      ="03";
    public static final String ERASE_DEVICE       ="05";
    public static final String PROGRAM_DEVICE     ="07";
    public static final String  START_PROGRAM_DEVICE     ="06";
    public static final String END_PROGRAM_DEVICE        ="08";
    
    public static final String NAO_QUERY_DEVICE       ="52";
    public static final String NAO_UNLOCK_DEVICE      ="53";
    public static final String NAO_ERASE_DEVICE       ="55";
    public static final String NAO_START_PROGRAM_DEVICE     ="56";
    public static final String NAO_PROGRAM_DEVICE           ="57";
    public static final String NAO_END_PROGRAM_DEVICE       ="58";
    public static final String NAO_CHECK_CRC16_DEVICE       ="5B";              
                                    

    public static final String RAZ_DEVICE = "6155";


    /**
     * Enumérés des noms des types de batteries possibles.
     */
    public enum TypeBatterie {

        /**
         * Only battery type; its get prefix "20" and set prefix "21" take the place of GET_PARAM
         * and SET_PARAM in the battery code methods.
         */
        BatterieTikkaR  (0, "20", "21");

        private final int    id;

        private final String get;                   // préfixe pour GET_BATTERY_INFO

        private final String set;                  // préfixe pour SET_BATTERY_INFO


        TypeBatterie(int I, String g, String s) {
            id          = I;
            get         = g;
            set         = s;
        }

        public int getId() {
            return id;
        }

        public String getGet() {
            return get;
        }

        public String getSet() {
            return set;
        }

    }

    /**
     * isGet true selects the NAO code: true gives "70A5", false gives "23A5".
     */
    public static String getSetBootloaderByte(boolean isGet) {

        return ((isGet ? NAO_SET_BOOTLOADER_BYTE_ACCU :  SET_BOOTLOADER_BYTE_ACCU ) + BOOTLOADER_KEY);
    }
    
     
    /**
     * Example: true gives "7300", false gives "7400".
     */
    public static String getCodeLampName1(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "00");
    }

    
    public static String getCodeLampName2(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "01");
    }
    
    public static String getCodeLampName3(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "02");
    }
    
    public static String getCodeProfilName1(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "20");
    }
    
    public static String getCodeProfilName2(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "21");
    }
    
    public static String getCodeProfilName3(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "22");
    }

    public static String getCodeGeneralInfo(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "03");
    }

    public static String getCodeSoftwareInfo(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "08");
    }
    
    public static String getCodeDeviceInfo(boolean isGet) {

        return ((isGet ? GET_PARAM : SET_PARAM) + "10");
    }

    /**
     * The sum is appended in decimal, so variantNumber 1 gives "7326" for a get. Numbers 1 to 3
     * give "7326" to "7328", and a number of 75 or more would add a third digit.
     */
    public static String getCodeVariantStatic(boolean isGet, int variantNumber) {

        return ((isGet ? GET_PARAM : SET_PARAM) + (25 + variantNumber));
    }

    /**
     * Same scheme with base 22: variant 1 gives "7323" and variant 3 gives "7325", right after the
     * profile-name suffixes "20" to "22".
     */
    public static String getCodeVariantDynamic(boolean isGet, int variantNumber) {

        return ((isGet ? GET_PARAM : SET_PARAM) + (22 + variantNumber));
    }

    /**
     * With BatterieTikkaR, true gives "2003" and false gives "2103". The suffix is the same "03"
     * as getCodeGeneralInfo, but the prefix comes from the battery type.
     */
    public static String getCodeBatteryInfo(boolean isGet, TypeBatterie batterieType) {

        return ((isGet ? batterieType.getGet() : batterieType.getSet()) + "03");
    }
    
    public static String getCodeSoftBatteryInfo(boolean isGet, TypeBatterie batterieType) {

        return ((isGet ? batterieType.getGet() : batterieType.getSet()) + "08");
    }
    

    /**
     * Returns "61AA" for true and "0BAA" for false.
     */
    public static String getCodeResetBatteryDevice(boolean isGet) {

        return ((isGet ? NAO_RESET_DEVICE_ACCU : RESET_DEVICE_ACCU) + "AA");
    }
    
    /**
     * Appends PROGRAM_SIZE: "5712" for true, "0712" for false. getCodeProgramWithoutData returns
     * the bare prefix.
     */
    public static String getCodeProgram(boolean isGet) {
    	
    	return ((isGet ? NAO_PROGRAM_DEVICE : PROGRAM_DEVICE) + PROGRAM_SIZE);
    }
   
    public static String getCodeDesactiverBle( ) {
    	
    	return BLE + "00";
    }
      
    // Without param
       
        public static String getCodeResetDevice(){
           // RESET_DEVICE and NAO_RESET_DEVICE_ACCU are both "61", so this returns the same "61AA"
           // as getCodeResetBatteryDevice(true).
           return RESET_DEVICE + "AA";
       }
        
        /**
         * The methods without data return the one-byte code alone, the form BleParserManager uses
         * as a key when a frame starts with it.
         */
        public static String getCodeEndProgram(boolean isGet){
        	return isGet ? NAO_END_PROGRAM_DEVICE : END_PROGRAM_DEVICE;
        }
        
        public static String getCodeUnlockDevice(boolean isGet){
        	return isGet ? NAO_UNLOCK_DEVICE : UNLOCK_DEVICE;
        }
        
        public static String getCodeEraseDevice(boolean isGet){
        	
        	return isGet ? NAO_ERASE_DEVICE : ERASE_DEVICE;
        }
                
        public static String getCodeStartProgram(boolean isGet){
        	return isGet ? NAO_START_PROGRAM_DEVICE : START_PROGRAM_DEVICE;
        }
        public static String getCodeProgramWithoutData(boolean isGet){
        	
        	return isGet ? NAO_PROGRAM_DEVICE : PROGRAM_DEVICE;
        }
        
        /**
         * The older verify code is the literal "0A" rather than a named constant.
         */
        public static String getCodeVerify(boolean isGet){
        	return isGet ? NAO_CHECK_CRC16_DEVICE : "0A";
        }
        
        public static String getCodeQueryDevice(boolean isGet){
            return isGet ? NAO_QUERY_DEVICE : QUERY_DEVICE;
        } 
        
        
        public static String getCodeResetBatteryDeviceWithoutData(boolean isGet){
            return isGet ? NAO_RESET_DEVICE_ACCU : RESET_DEVICE_ACCU;
        } 
        
        
        /**
         * Start and stop of live mode differ only in the suffix: "7101" and "7100".
         */
        public static String getCodeStartModeLive() {

            return TEST_MODE + "01";
        }

        public static String getCodeStopModeLive() {

            return TEST_MODE + "00";
        }

        public static String getCodeSynchronisation() {

            return SYNC_PARAM + "01";
        }

       
        /**
         * Unlike the stop code below ("7600"), the emergency code is returned without a suffix.
         */
        public static String getEmergencyCode() {

            return EMERGENCY_CODE;
        }

        public static String getStopEmergencyCode() {

            return STOP_EMERGENCY_CODE + "00";
        }

       
}
