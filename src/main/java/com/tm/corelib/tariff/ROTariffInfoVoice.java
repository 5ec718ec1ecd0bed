/*
 * Voice-tariff snapshot with optional totals and usage for outgoing and incoming minutes, set
 * through chainable setters and written after the base fields only when set.
 */
package com.tm.corelib.tariff;

import android.support.annotation.NonNull;

public class ROTariffInfoVoice extends ROTariffInfo
{
	/**
	 * Boxed so that null can mark a counter that was never set, which is then left out of the
	 * server string.
	 */
	private Integer	totalMinutesOutgoing	= null;
	private Integer	usedMinutesOutgoing		= null;
	private Integer	totalMinutesIncoming	= null;
	private Integer	usedMinutesIncoming		= null;
	
	public ROTariffInfoVoice(ContractType pCtType, ContractRegion pCtRegion)
	{
		super(pCtType, pCtRegion);
		type = ServiceType.VOICE;
	}

	public ROTariffInfoVoice setTotalMinutesOutgoing(int pMinutes)
	{
		totalMinutesOutgoing = pMinutes;
		return this;
	}

	public ROTariffInfoVoice setUsedMinutesOutgoing(int pMinutes)
	{
		usedMinutesOutgoing = pMinutes;
		return this;
	}
	
	public ROTariffInfoVoice setTotalMinutesIncoming(int pMinutes)
	{
		totalMinutesIncoming = pMinutes;
		return this;
	}

	public ROTariffInfoVoice setUsedMinutesIncoming(int pMinutes)
	{
		usedMinutesIncoming = pMinutes;
		return this;
	}
	
	/**
	 * Valid only after the matching setter. Unboxing a null field throws NullPointerException, and
	 * the same holds for the other getters.
	 */
	public int getTotalMinutesOutgoing()
	{
		return totalMinutesOutgoing;
	}

	public int getUsedMinutesOutgoing()
	{
		return usedMinutesOutgoing;
	}

	public int getTotalMinutesIncoming()
	{
		return totalMinutesIncoming;
	}

	public int getUsedMinutesIncoming()
	{
		return usedMinutesIncoming;
	}
	
	/**
	 * Incoming minutes use the keys tMt and uMt; for example, totalMinutesOutgoing 100 and
	 * usedMinutesIncoming 5 add tMo{100}uMt{5}.
	 */
	@Override
	public void toServerString(@NonNull final StringBuilder pSb)
	{
		super.toServerString(pSb);
		if (totalMinutesOutgoing != null)
			pSb.append("tMo{").append(String.valueOf(totalMinutesOutgoing)).append("}");

		if (usedMinutesOutgoing != null)
			pSb.append("uMo{").append(String.valueOf(usedMinutesOutgoing)).append("}");
		
		if (totalMinutesIncoming != null)
			pSb.append("tMt{").append(String.valueOf(totalMinutesIncoming)).append("}");

		if (usedMinutesIncoming != null)
			pSb.append("uMt{").append(String.valueOf(usedMinutesIncoming)).append("}");
	}
}
