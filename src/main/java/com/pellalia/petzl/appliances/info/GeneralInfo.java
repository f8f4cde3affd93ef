/*
 * Abstract base storing a mode key that subclasses decode into off, red and variant answers.
 */
package com.pellalia.petzl.appliances.info;

public abstract class GeneralInfo
{
    protected String mKey;

    protected GeneralInfo(final String key)
	{
        mKey = key;
    }

	public abstract boolean isRed();

	public abstract boolean isOff();

	public abstract int getNumeroVariant();
}
