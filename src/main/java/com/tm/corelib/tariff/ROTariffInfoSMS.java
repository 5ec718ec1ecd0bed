/*
 * SMS-tariff snapshot with optional totals and usage for sent and received messages, set through
 * chainable setters and written after the base fields only when set.
 */
package com.tm.corelib.tariff;

import android.support.annotation.NonNull;

public class ROTariffInfoSMS extends ROTariffInfo
{
	/**
	 * Null means not set; each counter is stored boxed so that an unset value can be left out of
	 * the server string.
	 */
	private Integer	totalMessagesSent 		= null;
	private Integer	usedMessagesSent		= null;
	private Integer	totalMessagesReceived	= null;
	private Integer	usedMessagesReceived	= null;
	
	public ROTariffInfoSMS(ContractType pCtType, ContractRegion pCtRegion)
	{
		super(pCtType, pCtRegion);
		type = ServiceType.SMS;
	}

	public ROTariffInfoSMS setTotalMessagesReceived(int pValue)
	{
		totalMessagesReceived = pValue;
		return this;
	}

	public ROTariffInfoSMS setTotalMessagesSent(int pValue)
	{
		totalMessagesSent = pValue;
		return this;
	}

	public ROTariffInfoSMS setUsedMessagesSent(int pValue)
	{
		usedMessagesSent = pValue;
		return this;
	}
	
	public ROTariffInfoSMS setUsedMessagesReceived(int pValue)
	{
		usedMessagesReceived = pValue;
		return this;
	}
	
	/**
	 * Valid only after the matching setter. A null field makes the unboxing throw
	 * NullPointerException, as in every getter here.
	 */
	public int getTotalMessagesSent()
	{
		return totalMessagesSent;
	}

	public int getUsedMessagesSent()
	{
		return usedMessagesSent;
	}

	public int getTotalMessagesReceived()
	{
		return totalMessagesReceived;
	}

	public int getUsedMessagesReceived()
	{
		return usedMessagesReceived;
	}
	
	/**
	 * Keys are tMs, uMs, tMr and uMr, in that order; for example, setting only usedMessagesSent to
	 * 3 adds uMs{3} after the base fields.
	 */
	@Override
	public void toServerString(@NonNull final StringBuilder pSb)
	{
		super.toServerString(pSb);
		if (totalMessagesSent != null)
			pSb.append("tMs{").append(String.valueOf(totalMessagesSent)).append("}");

		if (usedMessagesSent != null)
			pSb.append("uMs{").append(String.valueOf(usedMessagesSent)).append("}");
		
		if (totalMessagesReceived != null)
			pSb.append("tMr{").append(String.valueOf(totalMessagesReceived)).append("}");

		if (usedMessagesReceived != null)
			pSb.append("uMr{").append(String.valueOf(usedMessagesReceived)).append("}");
	}
}
