/*
 * Decodes a NAO+ mode key of at least two characters: "00" is off, other keys starting with "0"
 * are reactive, "1" plus a digit is constant and "1" plus a non-digit is red. The second character
 * or digits give the variant.
 */
package com.pellalia.petzl.appliances.naoPlus;

import com.pellalia.petzl.appliances.info.GeneralInfo;

public class NaoPlusGeneralInfo extends GeneralInfo
{
	private String redMode;

	public NaoPlusGeneralInfo(final String key, final String redMode)
	{
		super(key);

		this.redMode = redMode;
	}

	public boolean isReactive()
	{
		return mKey.startsWith("0") && !mKey.equals("00");
	}

	public boolean isConstante()
	{
		return mKey.startsWith("1") && Character.isDigit(mKey.charAt(1));
	}

	@Override
	public boolean isRed()
	{
		return mKey.startsWith("1") && !Character.isDigit(mKey.charAt(1));
	}

	@Override
	public boolean isOff()
	{
		return mKey.equals("00");
	}

	@Override
	public int getNumeroVariant()
	{
		if (isReactive() || isConstante())
		{
			// "03" gives 3 and "12" gives 2; "1B" gives 1, "1C" gives 2, and "00" falls through to
			// -1.
			return Integer.parseInt(mKey.substring(1));
		}
		else if (mKey.charAt(1) == 'B')
		{
			return 1;
		}
		else if (mKey.charAt(1) == 'C')
		{
			return 2;
		}

		return -1;
	}

	public int getRedMode()
	{
		if (this.redMode != null && this.redMode.length() >= 2)
		{
			return Integer.valueOf(this.redMode);
		}

		return -1;
	}
}
