/*
 * Routes each incoming BLE frame to the parser class registered for its leading code.
 * findDataParserForBleData turns the frame bytes into an uppercase hex string. It takes the key
 * either from a one-byte bootloader code at the start or from the first two bytes, then looks that
 * key up in mParsersMap. That map is built once at class load from RequestCodeDictionnary codes
 * and a few literals. A new parser instance is created by reflection for every frame and is handed
 * the key, the device and the hex payload, so this class keeps no state between frames other than
 * the map.
 */
package com.pellalia.petzl.appliances;

import com.pellalia.dbmodule.tools.LogTools;
import com.pellalia.petzl.appliances.parsers.AccuNameBLEDataParser;
import com.pellalia.petzl.appliances.parsers.BleDataParser;
import com.pellalia.petzl.appliances.parsers.CodeDeviceBLEDataParser;
import com.pellalia.petzl.appliances.parsers.DeviceInfoBleDataParser;
import com.pellalia.petzl.appliances.parsers.DynamicVariantBleDataParser;
import com.pellalia.petzl.appliances.parsers.EndProgramBleDataParser;
import com.pellalia.petzl.appliances.parsers.EraseDeviceBLEDataParser;
import com.pellalia.petzl.appliances.parsers.LightNameBleDataParser;
import com.pellalia.petzl.appliances.parsers.ProfilNameBleDataParser;
import com.pellalia.petzl.appliances.parsers.ProgramStateBLEPDataParser;
import com.pellalia.petzl.appliances.parsers.QueryDeviceBLEDataParser;
import com.pellalia.petzl.appliances.parsers.ResetAccuDeviceBLEDataParser;
import com.pellalia.petzl.appliances.parsers.SetBootByteBLEDataParser;
import com.pellalia.petzl.appliances.parsers.SoftwareInfoBleDataParser;
import com.pellalia.petzl.appliances.parsers.StartProgramBLEDataParser;
import com.pellalia.petzl.appliances.parsers.StaticVariantBleDataParser;
import com.pellalia.petzl.appliances.parsers.UnlockDeviceBLEDataParser;
import com.pellalia.petzl.appliances.parsers.VerifyProgramBLEDataParser;
import com.pellalia.petzl.appliances.tikkaR.parsers.TikkaRBatteryInfoBleDataParser;
import com.pellalia.petzl.appliances.tikkaR.parsers.TikkaRBatterySoftwareInfosBleDataParser;
import com.pellalia.petzl.appliances.tikkaR.parsers.TikkaRGeneralInfoBleDataParser;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/***
 * Gestionnaire de parsing de tous les types de trames BLE venant des périphériques connectées.
 *
 * EX : mise à jour de la fréquence de batterie, chargement des variantes, etc ...
 *
 * Permet de retrouver et de déléguer le traitement de la trame venant du device au bon parser.
 *
 */

public class BleParserManager {

    // Tableau associatif des types de parser possible selon la trame reçu.
    // Ajouter ici le nouveau parser si besoin
    @SuppressWarnings("serial")
	private static final HashMap<String, Class<?>> mParsersMap = new HashMap<String, Class<?>>() {
        {
            // Each lamp-name GET code is GET_PARAM "73" plus a suffix, giving keys "7300", "7301"
            // and "7302"; all three share one parser, and the key is passed to it along with the
            // payload.
            put(RequestCodeDictionnary.getCodeLampName1(true), LightNameBleDataParser.class);
            put(RequestCodeDictionnary.getCodeLampName2(true), LightNameBleDataParser.class);
            put(RequestCodeDictionnary.getCodeLampName3(true), LightNameBleDataParser.class);
            
            // Profile names use the keys "7320" to "7322".
            put(RequestCodeDictionnary.getCodeProfilName1(true), ProfilNameBleDataParser.class);
            put(RequestCodeDictionnary.getCodeProfilName2(true), ProfilNameBleDataParser.class);
            put(RequestCodeDictionnary.getCodeProfilName3(true), ProfilNameBleDataParser.class);
            
            // General info is key "7303".
            put(RequestCodeDictionnary.getCodeGeneralInfo(true), TikkaRGeneralInfoBleDataParser.class);
            
            put(RequestCodeDictionnary.getCodeSoftwareInfo(true), SoftwareInfoBleDataParser.class);
            // Battery codes take the enum's get prefix: "20" plus "08" gives "2008". The next line
            // sends the literal "20FF" to the same parser.
            put(RequestCodeDictionnary.getCodeSoftBatteryInfo(true,  RequestCodeDictionnary.TypeBatterie.BatterieTikkaR), TikkaRBatterySoftwareInfosBleDataParser.class);
            put("20FF", TikkaRBatterySoftwareInfosBleDataParser.class);
            // Device info is key "7310".
            put(RequestCodeDictionnary.getCodeDeviceInfo(true), DeviceInfoBleDataParser.class);

            // Battery info is the enum prefix "20" plus "03", giving "2003".
            put(RequestCodeDictionnary.getCodeBatteryInfo(true, RequestCodeDictionnary.TypeBatterie.BatterieTikkaR), TikkaRBatteryInfoBleDataParser.class);
           
            // Variant codes add the variant number to a base and append the sum in decimal: static
            // 1 gives "73" + 26 = "7326", so the static keys are "7326" to "7328" and the dynamic
            // ones below are "7323" to "7325"; neither range overlaps the profile keys ending at
            // "7322".
            put(RequestCodeDictionnary.getCodeVariantStatic(true, 1), StaticVariantBleDataParser.class);
            put(RequestCodeDictionnary.getCodeVariantStatic(true, 2), StaticVariantBleDataParser.class);
            put(RequestCodeDictionnary.getCodeVariantStatic(true, 3), StaticVariantBleDataParser.class);
            
            put(RequestCodeDictionnary.getCodeVariantDynamic(true, 1), DynamicVariantBleDataParser.class);
            put(RequestCodeDictionnary.getCodeVariantDynamic(true, 2), DynamicVariantBleDataParser.class);
            put(RequestCodeDictionnary.getCodeVariantDynamic(true, 3), DynamicVariantBleDataParser.class);
            
            // From here the keys are one byte (two hex characters). The lookup builds such a key
            // only when the frame's first byte is in bootByteCodes, and every two-character key in
            // this map is in that list. Both isGet forms are registered, here "08" and "58".
            put(RequestCodeDictionnary.getCodeEndProgram(false), EndProgramBleDataParser.class);
            put(RequestCodeDictionnary.getCodeEndProgram(true), EndProgramBleDataParser.class);
            
            // Literal bootloader-byte keys, the same "23" and "70" prefixes that
            // getSetBootloaderByte puts before "A5".
            put("23", SetBootByteBLEDataParser.class);
            put("70", SetBootByteBLEDataParser.class);
            
            // Registers "0B" for false and "61" for true.
            put(RequestCodeDictionnary.getCodeResetBatteryDeviceWithoutData(false), ResetAccuDeviceBLEDataParser.class);
            put(RequestCodeDictionnary.getCodeResetBatteryDeviceWithoutData(true),ResetAccuDeviceBLEDataParser.class); 
            
            
            put(RequestCodeDictionnary.getCodeQueryDevice(true), QueryDeviceBLEDataParser.class);
            put(RequestCodeDictionnary.getCodeQueryDevice(false), QueryDeviceBLEDataParser.class);
            
            put(RequestCodeDictionnary.getCodeUnlockDevice(false), UnlockDeviceBLEDataParser.class);
            put(RequestCodeDictionnary.getCodeUnlockDevice(true), UnlockDeviceBLEDataParser.class);
            
            put(RequestCodeDictionnary.getCodeEraseDevice(true), EraseDeviceBLEDataParser.class);
            put(RequestCodeDictionnary.getCodeEraseDevice(false), EraseDeviceBLEDataParser.class);
          
            put(RequestCodeDictionnary.getCodeStartProgram(false), StartProgramBLEDataParser.class);
            put(RequestCodeDictionnary.getCodeStartProgram(true), StartProgramBLEDataParser.class);
           
            // Registers "57" and "07", the bare program codes without the size suffix.
            put(RequestCodeDictionnary.getCodeProgramWithoutData(true), ProgramStateBLEPDataParser.class);
            put(RequestCodeDictionnary.getCodeProgramWithoutData(false), ProgramStateBLEPDataParser.class);
           
            // Registers the verify codes "0A" and "5B".
            put(RequestCodeDictionnary.getCodeVerify(false), VerifyProgramBLEDataParser.class);
            put(RequestCodeDictionnary.getCodeVerify(true), VerifyProgramBLEDataParser.class);
           
            // Literal two-byte keys, reached through the general four-character path.
            put("2000",AccuNameBLEDataParser.class);
           
            put("2010",CodeDeviceBLEDataParser.class);
  
        }
    };

    /**
     * Private because the class is used only through its static method.
     */
    private BleParserManager() {

    }

    /***
     * Detection du type de données de la trame reçus et traitement par le parser associé.
     *  @param device la Lampe utilisée
     *  @param frame la trame
     *
     */
    public static void findDataParserForBleData(final LampVirtualDevice device, final byte[] frame)  {

        // int hexa => string (avec les 0 omis)
        StringBuilder sb = new StringBuilder(frame.length);
        // Each byte becomes exactly two uppercase hex digits, leading zero kept; a negative byte
        // such as (byte) 0xFF formats as "FF", so the string is always twice the frame length.
        for (byte b : frame) {

            sb.append(String.format("%02X", b));
        }

        // Example: bytes 73 00 41 42 give "73004142". The first byte is not a bootloader code, so
        // the key becomes "7300" (LightNameBleDataParser) and the payload "4142".
        String bleData = sb.toString();

        // An empty key means no bootloader code matched; the general path below tests for it.
        String keyFound = "";
        String valueToDeliverToParser = "";
        // On test que les 2 premier char si jamais c'est un boot byte de première génération du nao

        final String[] bootByteCodes = {"0A","0B","23","02","03","04","05","06","07","08","52","53","54","55","56","57","58","5B","61","70"};
        // Needs at least two bytes. On a match the whole hex string, code included, becomes the
        // payload: bytes 52 01 02 give key "52" and payload "520102".
        if (bleData.length() > 2) {
            String firstPart = bleData.substring(0, 2);
            for (int counter = 0; counter < bootByteCodes.length; counter++) {

                // The codes are distinct, so at most one matches although the loop never stops
                // early. A match takes precedence over the two-byte key, and "04" and "54" have no
                // map entry, so frames starting with them reach no parser.
                if (bootByteCodes[counter].equalsIgnoreCase(firstPart)) {

                    keyFound = bootByteCodes[counter];
                    valueToDeliverToParser = bleData;
                }
            }
        }

        // Frames of two bytes or fewer stop here and reach no parser, including a two-byte frame
        // that matched a bootloader code above.
        if (bleData.length() > 4) {

            // The general path: the first two bytes form the key and the rest is the payload.
            if (keyFound.equals("")) {
                keyFound = bleData.substring(0, 4);
                valueToDeliverToParser = bleData.substring(4);
            }

            // Keys absent from the map are ignored without any log.
            if (mParsersMap.containsKey(keyFound)) {

                try {

                    // Each registered class needs a public no-argument constructor; otherwise
                    // getConstructor throws and the catch below logs the key.
                    final Constructor<?> cons = mParsersMap.get(keyFound).getConstructor(new Class<?>[]{});

                    // The cast throws ClassCastException if the registered class is not a
                    // BleDataParser.
                    final BleDataParser dataParser = (BleDataParser) cons.newInstance();

                    // SI pas bootloader, c'est algo normal :
                    if( frame[0] == 's' &&  frame[1] != '(' && frame[1] != '\'' )
                    {
                        // A traiter selon le context de connection
                    }

                    // et on balance au parser pour que ça mette à jour la Lampe en fonction de la trame.
                    dataParser.parseData(keyFound, device, valueToDeliverToParser);

                } catch (Exception e) {
                    // The catch also covers exceptions thrown inside parseData, so a failing
                    // parser never reaches the caller; only the key and the stack trace are
                    // reported.
                    LogTools.log("Problème dans le traitement de la trame : " + keyFound);
                    e.printStackTrace();
                }
            }
        }
    }
}
