/*
 * Decodes a lamp name reply. A payload under the first name code is turned from hex into bytes,
 * read as UTF-8 and written to the device; the second and third name codes are accepted but do
 * nothing.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.RequestCodeDictionnary.getCodeLampName1;
import static com.pellalia.petzl.appliances.RequestCodeDictionnary.getCodeLampName2;
import static com.pellalia.petzl.appliances.RequestCodeDictionnary.getCodeLampName3;
import static com.pellalia.petzl.tools.BleUtils.hexStringToByteArray;

import com.pellalia.petzl.appliances.LampVirtualDevice;

public class LightNameBleDataParser extends BleDataParser {

	public LightNameBleDataParser(){}

	/**
	 * Static, so one buffer is shared by every instance. It is set back to null after each write,
	 * so each name is built from a single frame.
	 */
	private static StringBuilder builder;

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {

		if(builder == null){
			builder = new StringBuilder();
		}

		try {
			if(commandId.equals(getCodeLampName1(true))){

				builder.append(new String(hexStringToByteArray(data), "UTF-8"));

				try {
					device.writeLampNameFromBleParser(builder.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				builder = null;
				
			} else if(commandId.equals(getCodeLampName2(true))){
				//DO NOTHING (should not occured)

			} else if(commandId.equals(getCodeLampName3(true))){
				//DO NOTHING (should not occured)

			}
		} catch(Exception e){

		}
	}
}
