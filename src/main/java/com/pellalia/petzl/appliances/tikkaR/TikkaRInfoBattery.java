/*
 * Holds one battery reading and derives level, usable capacity and reliability from it. The
 * constructor stores the fuel-gauge counters, total charge count, ageing and charge state in final
 * fields. getLevelBase1 divides the two counters. getCapacite subtracts fixed margins and an
 * ageing-scaled loss from a nominal capacity. isBatterieFiable accepts at most 300 charges.
 */
package com.pellalia.petzl.appliances.tikkaR;

import com.pellalia.dbmodule.tools.LogTools;
import com.pellalia.petzl.appliances.info.BatteryInfo;

public class TikkaRInfoBattery extends BatteryInfo {

	public TikkaRInfoBattery(long _lastCptFuel, long _maxCptFuel, int _totalCharge, int _ageing, String _chargeState) {
		lastCptFuel = _lastCptFuel;
		maxCptFuel = _maxCptFuel;
		totalCharge = _totalCharge;
		ageing = _ageing;
		chargeState = _chargeState;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nBATTERY INFO");
		sb.append("\n  --> Last Cpt Fuel: " + lastCptFuel);
		sb.append("\n  --> Max Cpt Fuel: " + maxCptFuel);
		sb.append("\n  --> Total charge: " + this.totalCharge);
		sb.append("\n  --> Ageing: " + this.ageing);
		sb.append("\n  --> Charge state: " + this.chargeState);
		return sb.toString();
	}
	
	
	/** compteur fuelgauge restant. */
	private final long lastCptFuel;
	
	/** compteur fuelgauge maximum. */
	private final long maxCptFuel;
	
	private final int totalCharge;
	
	private final int ageing;
	
	private final String chargeState;


    @Override
    public float getLevelBase1() {
        // A zero maximum would make the ratio infinite or NaN, so a full level of 1 is reported
        // instead.
        if(maxCptFuel == 0)
            return 1;

        // The result is in 0..1 whenever lastCptFuel is at most maxCptFuel. For example, 900 of
        // 1800 gives 0.5.
        return (float)((double) this.lastCptFuel / (double) this.maxCptFuel);
    }

    private final static double CAPACITE_NOMINALE = 1800.;
    private final static double CAPACITE_DE_RESERVE = 100.0;
    private final static double MARGE = 95.0;

    @Override
    public double getCapacite(int nbHeuresFonctionnement) {
        // If the result is negative, capacity falls back to CAPACITE_NOMINALE. The nbHeuresFonctionnement
        // argument is not used.
        double capacite = CAPACITE_NOMINALE - MARGE - (100.0 - ageing) * CAPACITE_NOMINALE / 100.0 - CAPACITE_DE_RESERVE;
        // Ageing 100 gives 1800 - 95 - 0 - 100 = 1605, and ageing 90 gives 1800 - 95 - 180 - 100 =
        // 1425. Below about 10.8 the value turns negative (ageing 10 gives -15), and the nominal
        // 1800 is returned instead.
        if (capacite < 0.0) {
            capacite = CAPACITE_NOMINALE;
        }
        return capacite;
    }

    @Override
    public boolean isBatterieFiable() {
        LogTools.log("nbe charge : "+totalCharge);
        // The charge count is logged on every call. A count of 300 or fewer counts as reliable,
        // and 301 does not.
        return (totalCharge <= 300);
    }




}
