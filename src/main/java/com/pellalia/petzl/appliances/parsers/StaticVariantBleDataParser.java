/*
 * Builds and reads static-variant frames for numbered variant slots. buildTrameSetter encodes a
 * variant as a write: the request code, then narrow-beam power, wide-beam power and guaranteed
 * autonomy as two bytes each, one behaviour byte, and zero padding. parseData decodes
 * notifications for variants 1 to 3. After variant 1 or 2 it queues the read of the next one, so a
 * read chain started at variant 1 continues up to 3. NaoPlus devices use a different byte handling
 * both when writing and when reading.
 */
package com.pellalia.petzl.appliances.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.RequestCodeDictionnary;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.virtualProfil.VirtualStaticVariant;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.tools.BleUtils;

public class StaticVariantBleDataParser extends BleDataParser {

    private static final int NBE_BYTES_POINTU = 2;
    private static final int NBE_BYTES_LARGE = 2;
    private static final int NBE_BYTES_AUTONOMIE = 2;
    private static final int NBE_BYTES_COMPORTEMENT = 1;

    private static final  String TAG = "StaticVariantParser";


    /**
     * numero picks the slot through the request code. The result is a hex string, two characters
     * per byte, ready to be written.
     */
    public static  String buildTrameSetter(StaticVariant staticVariant, int numero, LampVirtualDevice device){
        StringBuilder stringBuilder = new StringBuilder();

        // A null variant writes the request code followed by 18 zero bytes (9 * 2 iterations of
        // one byte each), with no further padding.
        if(staticVariant == null) {
            stringBuilder.append(RequestCodeDictionnary.getCodeVariantStatic(false, numero));
            for (int i = 0; i < 9 * 2; i++) {
                stringBuilder.append(BleUtils.intToHex(0, 1));
            }
        } else {
            String pointu =null;
            String large=null;
            String autonomie = null;
            // For NaoPlus, each two-byte field has its halves swapped by the substrings: "012C"
            // becomes "2C01".
            if(device instanceof NaoPlusVirtualDevice){
                String pointuString = BleUtils.intToHex(staticVariant.getBeamPowerNarrow(), 2);
                pointu = pointuString.substring(2, 4) + pointuString.substring(0, 2);
                String largeString = BleUtils.intToHex(staticVariant.getBeamPowerWide(), 2);
                large = largeString.substring(2, 4) + largeString.substring(0, 2);
                String autonomieString = BleUtils.intToHex(staticVariant.getAutonomyGuaranteed(),2);
                autonomie = autonomieString.substring(2, 4) + autonomieString.substring(0, 2);
                stringBuilder.append(RequestCodeDictionnary.getCodeVariantStatic(false,numero));
                stringBuilder.append(pointu);
                stringBuilder.append(large);
                stringBuilder.append(autonomie);
                stringBuilder.append(BleUtils.intToHex(staticVariant.getBehavior(), 1));
            }else {
                // Other devices get the three two-byte fields in the order intToHex produces them,
                // unswapped.
                stringBuilder.append(RequestCodeDictionnary.getCodeVariantStatic(false, numero));
                stringBuilder.append(BleUtils.intToHex(staticVariant.getBeamPowerNarrow(), 2));
                stringBuilder.append(BleUtils.intToHex(staticVariant.getBeamPowerWide(), 2));
                stringBuilder.append(BleUtils.intToHex(staticVariant.getAutonomyGuaranteed(), 2));
                stringBuilder.append(BleUtils.intToHex(staticVariant.getBehavior(), 1));
            }
            // pad the frame with zero bytes up to 20 bytes
            int nbe_bytes = 20;
            // The loop adds one zero byte per byte still missing. For example, with a request code
            // of two hex characters plus 7 data bytes, the builder holds 16 characters (8 bytes),
            // so i runs from 11 down to 0 and adds 12 bytes. If the frame already has 20 bytes or
            // more, the start index is negative and nothing is added.
            for (int i = (nbe_bytes - (stringBuilder.length() / 2)) - 1; i >= 0; i--) {
                stringBuilder.append(BleUtils.intToHex(0, 1));
            }
        }
        return stringBuilder.toString();
    }




    /**
     * requestCode identifies which variant the notification carries. Codes other than those for
     * variants 1 to 3 leave notificationNbe at 0, and the frame is then ignored.
     */
    @Override
    public void parseData(String requestCode, LampVirtualDevice lampVirtualDevice, String trame) {
        int notificationNbe = 0;
        // Each read of variant 1 or 2 queues the read of the next variant, so the variants arrive
        // one at a time, in order. Variant 3 queues nothing and ends the chain.
        if (requestCode.equals(RequestCodeDictionnary.getCodeVariantStatic(true, 1))) {
            lampVirtualDevice.enqueueLightServiceOperation(RequestCodeDictionnary.getCodeVariantStatic(true, 2));
            notificationNbe = 1;
        } else if (requestCode.equals(RequestCodeDictionnary.getCodeVariantStatic(true, 2))) {
            lampVirtualDevice.enqueueLightServiceOperation(RequestCodeDictionnary.getCodeVariantStatic(true, 3));
            notificationNbe = 2;
        } else if (requestCode.equals(RequestCodeDictionnary.getCodeVariantStatic(true, 3))) {
            notificationNbe = 3;
        }
        if (notificationNbe != 0) {
            VirtualStaticVariant variant = new VirtualStaticVariant();
            int beginBytesPointu = 0;
            // Offsets count hex characters, two per byte: narrow beam 0-4, wide beam 4-8, autonomy
            // 8-12, behaviour 12-14. The frame must therefore hold at least 14 characters, or
            // substring throws.
            int endBytesPointu = ( NBE_BYTES_POINTU * 2);
            int beginLarge = beginBytesPointu + (NBE_BYTES_LARGE * 2);
            int endLarge = beginLarge + (NBE_BYTES_LARGE * 2);
            int beginAutonomie  = beginLarge + (NBE_BYTES_AUTONOMIE * 2) ;
            int endAutonomie = beginAutonomie + (NBE_BYTES_AUTONOMIE * 2) ;
            int beginComportement = beginAutonomie + (NBE_BYTES_AUTONOMIE * 2);
            int endComportement = beginComportement + (NBE_BYTES_COMPORTEMENT * 2);
            String pointuHexValue = trame.substring(beginBytesPointu, endBytesPointu);
            // Each field is first read little-endian. For NaoPlus it is then overwritten with the
            // big-endian reading of the same characters, so only the last setter call counts.
            variant.setPointu((int) BleUtils.hexToIntegerLittleEndian(pointuHexValue));
            if(lampVirtualDevice instanceof NaoPlusVirtualDevice)
                variant.setPointu((int) BleUtils.hexToIntegerBigEndian(pointuHexValue));
            String largeHexValue = trame.substring(beginLarge, endLarge);
            variant.setLarge((int) BleUtils.hexToIntegerLittleEndian(largeHexValue));
            if(lampVirtualDevice instanceof NaoPlusVirtualDevice)
                variant.setLarge((int) BleUtils.hexToIntegerBigEndian(largeHexValue));

            String autoGarantHexValue = trame.substring(beginAutonomie, endAutonomie);
            variant.setAutonomieGarantie((int) BleUtils.hexToIntegerLittleEndian(autoGarantHexValue));
            if(lampVirtualDevice instanceof NaoPlusVirtualDevice)
                variant.setAutonomieGarantie((int) BleUtils.hexToIntegerBigEndian(autoGarantHexValue));

            String comportementHexValue = trame.substring(beginComportement, endComportement);
            variant.setComportement((int) BleUtils.hexToIntegerLittleEndian(comportementHexValue));
            if(lampVirtualDevice instanceof NaoPlusVirtualDevice)
                variant.setComportement((int) BleUtils.hexToIntegerBigEndian(comportementHexValue));

            // notificationNbe (1 to 3) tells the device which slot the decoded variant belongs to.
            lampVirtualDevice.writeStaticVariantFromBleParser(variant, notificationNbe);
        }
    }

}
