package com.pellalia.petzl.appliances.naoPlus;

import com.pellalia.dbmodule.tools.LogTools;
import com.pellalia.petzl.appliances.info.BatteryInfo;

public class NaoPlusInfoBattery extends BatteryInfo
{
	private static final double	CAPACITE_NOMINALE		= 2600.0;
	private static final double	MARGE					= 104.0;
	private static final double	CAPACITE_DE_RESERVE		= 140.0;

	private final long lastCptFuel;
	private final long maxCptFuel;
	private final int totalCharge;
	private final int ageing;

	private final String chargeState;

	public NaoPlusInfoBattery(final long lastCptFuel, final long maxCptFuel, final int nbCharge, final int wear, final String chargeState)
	{
		this.lastCptFuel = lastCptFuel;
		this.maxCptFuel = maxCptFuel;
		this.totalCharge = nbCharge;
		this.ageing = wear;
		this.chargeState = chargeState;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("\nBATTERY INFO");
		sb.append("\n  --> Last Cpt Fuel: ").append(lastCptFuel);
		sb.append("\n  --> Max Cpt Fuel: ").append(maxCptFuel);
		sb.append("\n  --> Total charge: ").append(totalCharge);
		sb.append("\n  --> Ageing: ").append(ageing);
		sb.append("\n  --> Charge state: ").append(chargeState);

		return sb.toString();
	}

	@Override
	public float getLevelBase1()
	{
		// Pas de compteur max : niveau inconnu
		if (maxCptFuel == 0)
			return -1;

		// For example, 1300 / 2600 gives 0.5. A counter above the max is clamped to 1, so the
		// level never exceeds 100 %.
		float level = (float) lastCptFuel / maxCptFuel;
		if (level > 1)
			level = 1;
		return level;
	}

	@Override
	public double getCapacite(final int nbHeuresFnt)
	{
		// Capacite nominale moins la marge, la part liee au vieillissement et la reserve
		final double vieillissement = 100f - ageing;
		// With ageing 80, vieillissement is 20, so capacite = 2600 - 104 - 520 - 140 = 1836.
		final double capacite = CAPACITE_NOMINALE - MARGE - vieillissement * CAPACITE_NOMINALE / 100 - CAPACITE_DE_RESERVE;

		// On deduit 45 par heure de fonctionnement
		final float nbHeures = nbHeuresFnt / 60f;
		return capacite - (45 * nbHeures);
	}

	/**
	 * La batterie est consideree fiable tant que le nombre de charges ne depasse pas 300.
	 */
	@Override
	public boolean isBatterieFiable()
	{
		LogTools.log("nbe charge : " + this.totalCharge);

		// The bound is inclusive, so exactly 300 still counts as fiable.
		return totalCharge <= 300;
	}
}
