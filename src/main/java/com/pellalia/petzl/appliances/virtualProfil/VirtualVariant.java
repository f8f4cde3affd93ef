/*
 * Base type for profile variants. It stores the guaranteed autonomy and behavior shared by static
 * and dynamic variants, leaves getDistance to each subclass, and computes remaining autonomy from
 * battery info through Autonomie.getRestant.
 */
package com.pellalia.petzl.appliances.virtualProfil;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.calculators.Autonomie;
import com.pellalia.petzl.appliances.info.BatteryInfo;

import java.io.Serializable;

public abstract class VirtualVariant implements Serializable {

    private int autonomieGarantie;
    /**
     * Set through setComportement and read through getBehavior; both names refer to this one
     * field.
     */
    private int comportement;

    public int getAutonomieGarantie() {
        return autonomieGarantie;
    }
    public void setAutonomieGarantie(int autonomieGarantie) {
        this.autonomieGarantie = autonomieGarantie;
    }

    public int getBehavior() {
        return comportement;
    }
    public void setComportement(int comportement) {
        this.comportement = comportement;
    }

    public int getAutonomieRestante(BatteryInfo bi) {
        return Autonomie.getRestant(bi, this.getAutonomieGarantie());
    }

    public abstract int getDistance(LampVirtualDevice device);
}
