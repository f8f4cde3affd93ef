/*
 * Collects a profile name sent in three fragments, in any order, in static fields shared by all
 * instances. Once all three are present, setName joins their hex and turns it into text without
 * NUL characters. It then requests the software and battery software info, writes the name and
 * custom flag to the device and clears the fragments. The third fragment also carries the custom
 * flag after one padding byte.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.RequestCodeDictionnary.getCodeProfilName1;
import static com.pellalia.petzl.appliances.RequestCodeDictionnary.getCodeProfilName2;
import static com.pellalia.petzl.appliances.RequestCodeDictionnary.getCodeProfilName3;
import static com.pellalia.petzl.tools.BleUtils.hexToIntegerLittleEndian;
import static com.pellalia.petzl.tools.BleUtils.hexToString;

import android.util.Log;

import com.pellalia.petzl.appliances.LampVirtualDevice;

public class ProfilNameBleDataParser extends BleDataParser {
	private static final String TAG = "ProfilNameParser";

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {

		if(commandId.equals(getCodeProfilName1(true))){
			string1 = data;
			Log.d(TAG, "profil.name.parts=\n"+string1+"\n"+string2+"\n"+string3);
			setName(device);

		} else if(commandId.equals(getCodeProfilName2(true))){
			string2 = data;
			Log.d(TAG, "profil.name.parts=\n"+string1+"\n"+string2+"\n"+string3);
			setName(device);

		} else if(commandId.equals(getCodeProfilName3(true))){
			string3 = data.substring(0, BYTE_SIZE_NAME_ON_LAST_FRAGMENT*2);
			
			// With 16 name bytes and one padding byte, the custom flag is read from hex characters
			// 34 to 36, so the third fragment needs at least 36 characters.
			isCustom = (int) hexToIntegerLittleEndian(data.substring((BYTE_SIZE_NAME_ON_LAST_FRAGMENT+BYTE_SIZE_PADDING)*2, 
					(BYTE_SIZE_NAME_ON_LAST_FRAGMENT+BYTE_SIZE_PADDING+BYTE_SIZE_IS_CUSTOM)*2));
			
			Log.d(TAG, "profil.name.parts=\n"+string1+"\n"+string2+"\n"+string3);
			setName(device);
		}

	}

	public static final int BYTE_SIZE_NAME_ON_LAST_FRAGMENT = 16;

	public static final int BYTE_SIZE_PADDING = 1;

	public static final int BYTE_SIZE_IS_CUSTOM = 1;

	public static StringBuilder builder = null;
	public static String string1 = null;
	public static String string2 = null;
	public static String string3 = null;

	public static int isCustom;

	private static final String CHAR_0 = String.valueOf('\0');

	public static int index = 0;

	public static void setName(LampVirtualDevice device) {
		if(string1 != null 
				&& string2 != null
				&& string3 != null){

			String name = "";
			try {

				// On parse la partie hexa en String ascii
				if(builder == null){
					builder = new StringBuilder();
				}

				builder.append(string1)
				.append(string2)
				.append(string3);


				name = new String(hexToString(builder.toString()).getBytes(), "UTF-8")
				.replaceAll(CHAR_0, "");

				name = new String(name.getBytes(), "UTF-8");

			} catch (Exception e) {
				e.printStackTrace();
			}
			// A name beginning with My is treated as custom even when the flag byte said
			// otherwise. If decoding threw, name stays empty and is still written.
			if(name.startsWith("My ")){
				isCustom = 1;
			}

			
			//On demande la suite des infos à la lampe
			device.requestSoftwareInfo();
			device.requestBatterieSoftwareInfo();

			device.writeProfilNameFromBleParser(name, (isCustom==1) ? true : false);


			// Clearing these means the next name needs all three fragments again; isCustom is not
			// cleared here.
			builder = null;
			string1 = null;
			string2 = null;
			string3 = null;

		}
	}
}
