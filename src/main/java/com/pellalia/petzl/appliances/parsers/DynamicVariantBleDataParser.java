/*
 * Builds and parses the dynamic variant frame for up to three variants of a lamp profile.
 * buildTrameSetter writes a request code followed by the variant fields as hex, byte-swapping the
 * 16-bit fields for NaoPlus devices, and pads the result. parseData reads the same field layout
 * back from a reply, picks the variant number from the command id and hands the decoded values to
 * the device. Both methods use the same field order: behavior, narrow start, three 16-bit
 * thresholds, reading threshold, one padding byte, then guaranteed autonomy.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.RequestCodeDictionnary.getCodeVariantDynamic;
import static com.pellalia.petzl.tools.BleUtils.intToHex;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.virtualProfil.VirtualDynamicVariant;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.tools.BleUtils;

/**
 * Détails de la précon du dynamique
	Comportement 	1o
 	Beam Narrow start distance 	1o
	Beam Narrow threshold max 	2o (16b)
	Beam Wide threshold max 	2o (16b)
	Beam Wide threshold max when Beam Narrow is max 	2o (16b)
	ReadingThreshold 	1o
	(padding)  	1
	Autonomie Gar 	2o (16b)
 */
public class DynamicVariantBleDataParser extends BleDataParser {

	private static final String TAG = "DynamicVariantParser";

	// nombre de BYTES associés à chaque paramètres :
	// Taille en nombre de bytes des paramètres du comportement devant être converti en String
	private static final int NBE_BYTES_COMPORTEMENT = 1;

	private static final int NBE_BYTES_ARRIVE_POINTU = 1;
	private static final int NBE_BYTES_PADDING = 1;
	private static final int NBE_BYTES_SEUIL_LECTURE_EN_PAS = 1;

	private static final int NBE_BYTES_SEUIL_MAX_POINTU = 2;
	private static final int NBE_BYTES_SEUIL_MAX_LARGE = 2;
	private static final int NBE_BYTES_MAX_LARGE_QUAND_POINTU_MAX = 2;

	private static final int NBE_BYTES_AUTONOMIE = 2;


	/**
	 * Returns the whole frame as hex text, two characters per byte, starting with the write code
	 * from getCodeVariantDynamic(false, numVariant). Only the type of lampVirtualDevice is checked
	 * to choose the byte order.
	 */
	public static String buildTrameSetter(LampVirtualDevice lampVirtualDevice, DynamicVariant profilVariant, int numVariant, LampVirtualDevice lampVirtualDevice2) {
		StringBuilder stringBuilder = new StringBuilder();

		if(profilVariant == null){
			// trame vide : 18 octets à zéro
			stringBuilder.append(getCodeVariantDynamic(false, numVariant));
			// This branch appends exactly 18 zero bytes and skips the top-up to 20 bytes that is
			// done for a real variant.
			for (int i = 0; i < 18; i++) {
				stringBuilder.append(intToHex(0, 1));
			}

		} else {

			// intToHex gives the low byte first; NaoPlus expects the 16-bit fields high byte first,
			// so each 4-character hex value is emitted with its two halves swapped. 0x0102 gives
			// "0102".
			if(lampVirtualDevice instanceof NaoPlusVirtualDevice){
				// Each 2-byte field is converted once to four hex characters so that its halves
				// can be appended in the other order below.
				String seuil_max_pointu = intToHex(profilVariant.getBeamNarrowThresholdMax(), 2);
				String seuil_max_large = intToHex(profilVariant.getBeamWideThresholdMax() , 2);
				String seuil_max_quand_pointu_max = intToHex(profilVariant.getBeamWideThresholdMaxWhenNarrowIsMax() , 2);
				String autonomie_garanties = intToHex(profilVariant.getAutonomyGuaranteed(), 2);

				stringBuilder.append(getCodeVariantDynamic(false, numVariant))
				.append(intToHex(profilVariant.getBehavior(), 1))
				.append(intToHex(profilVariant.getBeamNarrowStartDistance(), 1))
				.append(seuil_max_pointu.substring(2, 4))
				.append(seuil_max_pointu.substring(0, 2))
				.append(seuil_max_large.substring(2, 4))
				.append(seuil_max_large.substring(0, 2))
				.append(seuil_max_quand_pointu_max.substring(2, 4))
				.append(seuil_max_quand_pointu_max.substring(0, 2))
				.append(intToHex(profilVariant.getReadindThreshold(), 1))
				// padding on 1 bytes
				.append(intToHex(0, 1))
				.append(autonomie_garanties.substring(2, 4))
				.append(autonomie_garanties.substring(0, 2));

			} else {

				// Other lamps take the 16-bit fields low byte first, exactly as intToHex returns
				// them.
				stringBuilder.append(getCodeVariantDynamic(false, numVariant))
				.append(intToHex(profilVariant.getBehavior(), 1))
				.append(intToHex(profilVariant.getBeamNarrowStartDistance(), 1))
				.append(intToHex(profilVariant.getBeamNarrowThresholdMax(), 2))
				.append(intToHex(profilVariant.getBeamWideThresholdMax() , 2))
				.append(intToHex(profilVariant.getBeamWideThresholdMaxWhenNarrowIsMax() , 2))
				.append(intToHex(profilVariant.getReadindThreshold(), 1))
				// padding on 1 bytes
				.append(intToHex(0, 1))
				.append(intToHex(profilVariant.getAutonomyGuaranteed(), 2));
			}

			// complète la trame à 20 octets
			int nbePaddingToAdd = 20 - stringBuilder.length()/2 - 1;
			// nbePaddingToAdd is one less than the number of bytes missing, and the loop runs from
			// it down to zero inclusive, so it appends exactly the missing count. With 13 bytes so
			// far, the value is 6, the loop runs seven times and the frame ends at 20 bytes. At 20
			// bytes or more, the value is negative and nothing is added.
			for (int i = nbePaddingToAdd; i >= 0; i--) {
				stringBuilder.append(intToHex(0, 1));
			}

		}

		return stringBuilder.toString();
	}


	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {


		int numVariant = 0; // valeur d'erreur
		// The command id is matched against the read codes for variants 1 to 3. Any other id
		// leaves numVariant at 0, and the reply is dropped without touching the device.
		if(commandId.equals(getCodeVariantDynamic(true, 1))){
			numVariant = 1;
		} else if(commandId.equals(getCodeVariantDynamic(true, 2))){
			numVariant = 2;
		} else if(commandId.equals(getCodeVariantDynamic(true, 3))){
			numVariant = 3;
		}

		if(numVariant != 0){

			VirtualDynamicVariant virtualDynamicVariant = new VirtualDynamicVariant();

			int compor;
			int arrive_pointu;
			int seuil_max_pointu;
			int seuil_max_large;
			int seuil_max_quand_pointu_max;
			int seuil_lecture;
			int autonomie_garantie;



			// Offsets are fixed in hex characters: behavior 0-2, narrow start 2-4, narrow max 4-8,
			// wide max 8-12, wide max when narrow is max 12-16, reading threshold 16-18, padding
			// 18-20 skipped, and autonomy 20-24. The payload therefore needs at least 24
			// characters. Each field is first decoded little-endian and set; on a NaoPlus device
			// it is then decoded again big-endian and the setter is called a second time, so the
			// second value wins.
			compor = (int) BleUtils.hexToIntegerLittleEndian(data.substring(0, 2));
			virtualDynamicVariant.setComportement(compor);
			if(device instanceof NaoPlusVirtualDevice){
				compor = (int) BleUtils.hexToIntegerBigEndian(data.substring(0, 2));
				virtualDynamicVariant.setComportement(compor);

			}

			arrive_pointu = (int) BleUtils.hexToIntegerLittleEndian(data.substring(2, 4));
			virtualDynamicVariant.setDebut_pointu(arrive_pointu);
			if(device instanceof NaoPlusVirtualDevice){
				arrive_pointu = (int) BleUtils.hexToIntegerBigEndian(data.substring(2, 4));
				virtualDynamicVariant.setDebut_pointu(arrive_pointu);

			}

			seuil_max_pointu = (int) BleUtils.hexToIntegerLittleEndian(data.substring(4, 8));
			virtualDynamicVariant.setSeuil_max_pointu(seuil_max_pointu);
			if(device instanceof NaoPlusVirtualDevice){
				seuil_max_pointu = (int) BleUtils.hexToIntegerBigEndian(data.substring(4, 8));
				virtualDynamicVariant.setSeuil_max_pointu(seuil_max_pointu);

			}

			seuil_max_large = (int) BleUtils.hexToIntegerLittleEndian(data.substring(8, 12));
			virtualDynamicVariant.setSeuil_max_large(seuil_max_large);
			if(device instanceof NaoPlusVirtualDevice){
				seuil_max_large = (int) BleUtils.hexToIntegerBigEndian(data.substring(8, 12));
				virtualDynamicVariant.setSeuil_max_large(seuil_max_large);

			}

			seuil_max_quand_pointu_max = (int) BleUtils.hexToIntegerLittleEndian(data.substring(12, 16));
			virtualDynamicVariant.setSeuil_max_quand_pointu_max(seuil_max_quand_pointu_max);
			if(device instanceof NaoPlusVirtualDevice){
				seuil_max_quand_pointu_max = (int) BleUtils.hexToIntegerBigEndian(data.substring(12, 16));
				virtualDynamicVariant.setSeuil_max_quand_pointu_max(seuil_max_quand_pointu_max);

			}

			seuil_lecture = (int) BleUtils.hexToIntegerLittleEndian(data.substring(16, 18));
			virtualDynamicVariant.setSeuil_lecture(seuil_lecture);
			if(device instanceof NaoPlusVirtualDevice){
				seuil_lecture = (int) BleUtils.hexToIntegerBigEndian(data.substring(16, 18));
				virtualDynamicVariant.setSeuil_lecture(seuil_lecture);

			}

			autonomie_garantie = (int) BleUtils.hexToIntegerLittleEndian(data.substring(20, 24));
			virtualDynamicVariant.setAutonomieGarantie(autonomie_garantie);
			if(device instanceof NaoPlusVirtualDevice){
				autonomie_garantie = (int) BleUtils.hexToIntegerBigEndian(data.substring(20, 24));
				virtualDynamicVariant.setAutonomieGarantie(autonomie_garantie);
			}
			// The device receives a new VirtualDynamicVariant object together with the variant
			// number 1, 2 or 3.
			device.writeDynamicVariantFromBleParser(virtualDynamicVariant, numVariant);

		}
	}

}
