/*
 * Data-tariff snapshot whose optional byte counts, bit-rate caps and throttling flag are set
 * through chainable setters and appended to the server string only when set.
 */
package com.tm.corelib.tariff;

import android.support.annotation.NonNull;

public class ROTariffInfoData extends ROTariffInfo
{
	/**
	 * Each boxed field stays null until its setter runs; null means not reported, and
	 * toServerString skips it.
	 */
	private Long	totalBytes				= null;
	private Long	usedBytes				= null;
	private Long	maximumBitRateDownload	= null;
	private Long	maximumBitRateUpload	= null;
	private Boolean	throttled				= null;

	public ROTariffInfoData(ContractType pCtType, ContractRegion pCtRegion)
	{
		super(pCtType, pCtRegion);
		type = ServiceType.DATA;
	}

	public ROTariffInfoData setTotalBytes(long pAll)
	{
		totalBytes = pAll;
		return this;
	}

	public ROTariffInfoData setUsedBytes(long pUsed)
	{
		usedBytes = pUsed;
		return this;
	}

	public ROTariffInfoData setMaximumBitRateDownload(long pSize)
	{
		maximumBitRateDownload = pSize;
		return this;
	}

	public ROTariffInfoData setMaximumBitRateUpload(long pSize)
	{
		maximumBitRateUpload = pSize;
		return this;
	}

	public ROTariffInfoData setThrottled(boolean pFlag)
	{
		throttled = pFlag;
		return this;
	}
	
	/**
	 * Call only after setTotalBytes. Before that the field is null and unboxing it throws
	 * NullPointerException; the same holds for every getter below.
	 */
	public long getTotalBytes()
	{
		return totalBytes;
	}

	public long getUsedBytes()
	{
		return usedBytes;
	}

	public long getMaximumBitRateDownload()
	{
		return maximumBitRateDownload;
	}

	public long getMaximumBitRateUpload()
	{
		return maximumBitRateUpload;
	}

	public boolean isThrottled()
	{
		return throttled;
	}
	
	/**
	 * Appends after the base fields in a fixed order; for example, totalBytes 1000 and throttled
	 * true add tB{1000}thr{1}.
	 */
	@Override
	public void toServerString(@NonNull final StringBuilder pSb)
	{
		super.toServerString(pSb);
		if (totalBytes != null)
			pSb.append("tB{").append(String.valueOf(totalBytes)).append("}");

		if (usedBytes != null)
			pSb.append("uB{").append(String.valueOf(usedBytes)).append("}");

		if (maximumBitRateDownload != null)
			pSb.append("capdl{").append(String.valueOf(maximumBitRateDownload)).append("}");

		if (maximumBitRateUpload != null)
			pSb.append("capul{").append(String.valueOf(maximumBitRateUpload)).append("}");

		if (throttled != null)
			pSb.append("thr{").append(throttled ? "1" : "0").append("}");
	}
}
