package com.pellalia.petzl.appliances.info;

import java.io.Serializable;

/**
 * Classe gerant les informations une batterie rechargeable connectee
 * a une lampe
 * */
public abstract class BatteryInfo implements Serializable
{
    public BatteryInfo()
    {

    }

	/**
	 * Retourne du niveau de batterie en pourcent (ex: 75)
	 */
    public float getLevelBase100()
	{
        float levelBase1 = getLevelBase1();

        // -1 means the level is unknown and is returned unscaled, so callers get -1 rather than
        // -100. Otherwise 0.75 becomes 75.
        if (levelBase1 != -1)
            levelBase1 *= 100;

        return levelBase1;
    }

    public abstract float getLevelBase1();

	public abstract double getCapacite(final int nbHeuresFonctionnement);

	/**
     * Retourne si la batterie est fiable.
     */
    public abstract boolean isBatterieFiable();

}
