/*
 * Holds the threshold settings of a dynamic profile variant and computes its distance through
 * Distances.getForDynamicVariant, using the guaranteed autonomy and behavior inherited from
 * VirtualVariant.
 */
package com.pellalia.petzl.appliances.virtualProfil;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.calculators.Distances;

public class VirtualDynamicVariant extends VirtualVariant {

    /**
     * Every threshold is 0 until its setter runs. Only seuil_max_pointu and seuil_max_large feed
     * getDistance; the others are read only through their getters.
     */
    private int debut_pointu;
    private int seuil_max_pointu;
    private int seuil_max_large;
    private int seuil_max_quand_pointu_max;
    private int seuil_lecture;

    public int getDebut_pointu() {
        return debut_pointu;
    }
    public void setDebut_pointu(int debut_pointu) {
        this.debut_pointu = debut_pointu;
    }

    public int getSeuil_max_pointu() {
        return seuil_max_pointu;
    }
    public void setSeuil_max_pointu(int seuil_max_pointu) {
        this.seuil_max_pointu = seuil_max_pointu;
    }

    public int getSeuil_max_large() {
        return seuil_max_large;
    }
    public void setSeuil_max_large(int seuil_max_large) {
        this.seuil_max_large = seuil_max_large;
    }

    public int getSeuil_max_quand_pointu_max() {
        return seuil_max_quand_pointu_max;
    }
    public void setSeuil_max_quand_pointu_max(int seuil_max_quand_pointu_max) {
        this.seuil_max_quand_pointu_max = seuil_max_quand_pointu_max;
    }

    public int getSeuil_lecture() {
        return seuil_lecture;
    }
    public void setSeuil_lecture(int seuil_lecture) {
        this.seuil_lecture = seuil_lecture;
    }

    @Override
    public int getDistance(LampVirtualDevice device) {
        // The argument order here puts the guaranteed autonomy first, unlike VirtualStaticVariant,
        // where it comes fourth. The device is passed last in both.
        return Distances.getForDynamicVariant(getAutonomieGarantie(), getSeuil_max_pointu(), getSeuil_max_large(), getBehavior(),device);
    }
}
