/*
 * A variant with fixed pointu and large values. Its distance comes from
 * Distances.getForStaticVariant, together with the behavior and guaranteed autonomy inherited from
 * VirtualVariant.
 */
package com.pellalia.petzl.appliances.virtualProfil;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.calculators.Distances;

public class VirtualStaticVariant extends VirtualVariant {

    private int pointu;
    private int large;

    public int getPointu() {
        return pointu;
    }
    public void setPointu(int pointu) {
        this.pointu = pointu;
    }

    public int getLarge() {
        return large;
    }
    public void setLarge(int large) {
        this.large = large;
    }

    @Override
    public int getDistance(LampVirtualDevice device) {
        return Distances.getForStaticVariant(getPointu(), getLarge(), getBehavior(), getAutonomieGarantie(), device);
    }
}
