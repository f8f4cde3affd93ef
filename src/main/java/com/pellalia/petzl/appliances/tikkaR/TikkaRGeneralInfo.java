/*
 * Interprets a mode key held in mKey. Keys starting with "0" are reactive, except "00", which
 * means off. Keys starting with "1" are constant when the second character is a digit, and red
 * otherwise. A one-character key "1" makes charAt(1) throw.
 */
package com.pellalia.petzl.appliances.tikkaR;

import com.pellalia.petzl.appliances.info.GeneralInfo;

public class TikkaRGeneralInfo extends GeneralInfo {

    public TikkaRGeneralInfo(String key) {
        super(key);
    }

    public boolean isReactive() {
        return this.mKey.startsWith("0") && !this.mKey.equals("00");
    }

    public boolean isConstante() {
        return this.mKey.startsWith("1") && Character.isDigit(this.mKey.charAt(1));
    }

    @Override
    public boolean isRed() {
        return this.mKey.startsWith("1") && !Character.isDigit(this.mKey.charAt(1));
    }

    @Override
    public boolean isOff() {
        return this.mKey.equals("00");
    }

    @Override
    public int getNumeroVariant() {
        // Examples: "03" is reactive and gives 3. "12" is constant and gives 2. "1C" is red and
        // gives 2. "00" and "2X" fall through to the default and give -1.
        if (isReactive() || isConstante())
            return Integer.parseInt(mKey.substring(1));

        switch (mKey.charAt(1)) {
            case 'B':
                return 1;
            case 'C':
                return 2;
            default:
                // Mode inconnu
                return -1;
        }
    }

}
