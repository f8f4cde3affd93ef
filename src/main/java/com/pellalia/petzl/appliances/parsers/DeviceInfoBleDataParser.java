/*
 * Splits a 17-byte device info frame, given as 34 hex characters, into five fields that stay raw
 * hex text. It wraps them in a DeviceInfoBleData and stores that on the device. DeviceInfoBleData
 * is a non-static inner class, so each instance is created inside parseData and keeps a reference
 * to the parser. The stored object also maps its product type to a Drawable.
 */
package com.pellalia.petzl.appliances.parsers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

/**
 * Sur lecture on reçoit une trame dans cet ordre:
 * - Numéro de série (4o)
 * - Type de produit (1o)
 * - Date de fabrication (3o)
 * - Cal Vbat (1o)
 * - Cal Cur (8o)
 *
 * On recoit un String avec cette forme
 * xxxxxxxx xx xxxxxx xx xxxxxxxxxxxxxxxx
 */
public class DeviceInfoBleDataParser extends BleDataParser {
	private static final String TAG = DeviceInfoBleDataParser.class.getSimpleName();

	/**
	 * Field sizes in bytes. Each field takes twice as many hex characters, and the sizes sum to
	 * 17, which sets the minimum payload at 34 characters.
	 */
	private static final int SERIAL_NUMBER_BYTES_NB = 4;
	private static final int PRODUCT_TYPE_BYTES_NB = 1;
	private static final int MANUFACTURING_DATE_BYTES_NB = 3;
	private static final int VBAT_CALIBRATION_BYTES_NB = 1;
	private static final int CURRENT_CALIBRATION_BYTES_NB = 8;



	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {

		// cpt is the running character offset, advanced inside each substring call: serial 0-8,
		// product type 8-10, date 10-16, Vbat 16-18, current 18-34. Anything past 34 characters is
		// ignored, and less throws StringIndexOutOfBoundsException before the device is updated.
		int cpt = 0;
		String serialNumber = data.substring(cpt, 
				cpt += SERIAL_NUMBER_BYTES_NB*2);

		String productType = data.substring(cpt, 
				cpt += PRODUCT_TYPE_BYTES_NB*2);

		String manufacturingDate = data.substring(cpt, 
				cpt += MANUFACTURING_DATE_BYTES_NB*2);
		String vbatCalibration = data.substring(cpt, 
				cpt += VBAT_CALIBRATION_BYTES_NB*2);

		String currentCalibration = data.substring(cpt, 
				cpt += CURRENT_CALIBRATION_BYTES_NB*2);


		DeviceInfoBleData deviceInfoBleData = new DeviceInfoBleData(
				serialNumber,
				productType,
				manufacturingDate,
				vbatCalibration,
				currentCalibration);

		device.setmDeviceInfoBleData(deviceInfoBleData);
		LogUtils.logDebug(TAG, deviceInfoBleData.toString());
	}



	/**
	 * Utilisé pour simplifier la carriere et interaction avec les données deviceInfo
	 */
	public class DeviceInfoBleData{
		/**
		 * All fields are the hex text as cut from the frame, with no number conversion, so checks
		 * such as the product type test below compare hex text.
		 */
		final String serialNumber;
		final String productType;
		final String manufacturingDate;
		final String vbatCalibration;
		final String currentCalibration;


		public DeviceInfoBleData(String serialNumber, String productType, String manufacturingDate, String vbatCalibration,
				String currentCalibration) {
			this.serialNumber = serialNumber;
			this.productType = productType;
			this.manufacturingDate = manufacturingDate;
			this.vbatCalibration = vbatCalibration;
			this.currentCalibration = currentCalibration;
		}
		

		/**
		 * Picks the image from the product type and isNao: type 3B takes the black branch and
		 * every other type the corail branch. The match is an exact, case-sensitive String
		 * comparison, so 3b falls to the corail branch. On API 21 and above, the theme-aware
		 * getDrawable overload is used and isNao selects the nao image; below 21, the one-argument
		 * overload is used.
		 */
		public Drawable getImageForProductType(Context context, boolean isNao){
			int sdk = Build.VERSION.SDK_INT;

			if(productType.equals("3B")){
				//on a reactik+ black
				if(sdk >= Build.VERSION_CODES.LOLLIPOP){
					if(isNao){
						return context.getResources().getDrawable(R.drawable.nao, context.getTheme());
					}
					return context.getResources().getDrawable(R.drawable.reactik_plus_black, context.getTheme());
				} else {
					if(isNao){
						return context.getResources().getDrawable(R.drawable.reactik_plus_black);
					}
					return context.getResources().getDrawable(R.drawable.reactik_plus_black);
				}
			}
			//Sinon c'est le reaktik rouge
			if(sdk >= Build.VERSION_CODES.LOLLIPOP){
				if(isNao){
					return context.getResources().getDrawable(R.drawable.nao, context.getTheme());
				}
				return context.getResources().getDrawable(R.drawable.reactik_plus_corail, context.getTheme());
			} else {
				if(isNao){
					return context.getResources().getDrawable(R.drawable.reactik_plus_corail);
				}
				return context.getResources().getDrawable(R.drawable.reactik_plus_corail);
			}
		}

		@Override
		public String toString(){
			return new StringBuilder()
			.append("\n")
			.append("DEVICE INFO")
			.append("\n")
			.append("  --> Serial number: "+serialNumber)
			.append("\n")
			.append("  --> Product type: "+productType)
			.append("\n")
			.append("  --> Manufacturing date: "+manufacturingDate)
			.append("\n")
			.append("  --> Vbat calibration: "+vbatCalibration)
			.append("\n")
			.append("  --> Current calibration: "+currentCalibration)
			.toString();
		}


		public String getCurrentCalibration() {
			return currentCalibration;
		}

		public String getManufacturingDate() {
			return manufacturingDate;
		}

		public String getProductType() {
			return productType;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public String getVbatCalibration() {
			return vbatCalibration;
		}
	}
}
