/*
 * Base for tariff snapshots of a single service, holding the service type, contract type, contract
 * region and an optional name. It writes these into a brace-delimited server string that
 * subclasses extend with their own counters. Each subclass sets the package-private type field in
 * its constructor, after this base constructor has run.
 */
package com.tm.corelib.tariff;

import android.support.annotation.NonNull;
import android.util.Base64;

public abstract class ROTariffInfo
{
	public static enum ContractType
	{
		UNKNOWN(-1), PREPAID(0), POSTPAID(1);

		private final int value;

		private ContractType(int pType)
		{
			value = pType;
		}

		public int toInteger()
		{
			return value;
		}
	}

	public static enum ContractRegion
	{
		UNKNOWN(-1), NATIONAL(0), ROAMING(1);

		private final int value;

		private ContractRegion(int pType)
		{
			value = pType;
		}

		public int toInteger()
		{
			return value;
		}
	}

	enum ServiceType
	{
		UNKNOWN(-1), VOICE(0), DATA(1), SMS(2);

		private final int value;

		private ServiceType(int pType)
		{
			value = pType;
		}

		public int getValue()
		{
			return value;
		}
	}

	ServiceType		type			= ServiceType.UNKNOWN;

	private String			tariffName		= null;

	private ContractType	contractType	= ContractType.UNKNOWN;

	private ContractRegion	contractRegion	= ContractRegion.UNKNOWN;

	protected ROTariffInfo(ContractType pCtType, ContractRegion pCtRegion)
	{
		contractType = pCtType;
		contractRegion = pCtRegion;
	}

	public ROTariffInfo setTariffName(String pName)
	{
		tariffName = pName;
		return this;
	}

	/**
	 * Appends the type, contract type and region as integer codes, then the encoded name when one
	 * is set; a null builder is left untouched. For a prepaid national data tariff with no name
	 * the output is type{1}ctType{0}ctRegion{0}.
	 */
	public void toServerString(@NonNull final StringBuilder pSb)
	{
		if (pSb != null)
		{
			pSb.append("type{").append(String.valueOf(type.getValue())).append("}");
			pSb.append("ctType{").append(String.valueOf(contractType.toInteger())).append("}");
			pSb.append("ctRegion{").append(String.valueOf(contractRegion.toInteger())).append("}");
			
			if(tariffName != null)
				pSb.append("name{").append((encodeTariffName())).append("}");			
		}
	}

	private String encodeTariffName()
	{
		String _res = "";
		if (tariffName != null)
		{
			// Only the first 50 characters are encoded. The bytes use the platform default
			// charset, and NO_WRAP keeps the Base64 on one line.
			String _str = tariffName.length() > 50 ? tariffName.substring(0, 50) : tariffName;
			_res = Base64.encodeToString(_str.getBytes(), Base64.NO_WRAP);
		}
		return _res;
	}

	@Override
	public boolean equals(Object pOther)
	{
		// Only the four base fields are compared, so subclass counters such as used bytes or
		// minutes do not affect equality. hashCode below hashes the same four fields to stay
		// consistent with this.
		if ((pOther instanceof ROTariffInfo))
		{
			String _otherName = ((ROTariffInfo) pOther).tariffName;
			return ((ROTariffInfo) pOther).type == this.type && ((ROTariffInfo) pOther).contractRegion == this.contractRegion && ((ROTariffInfo) pOther).contractType == this.contractType && (_otherName == null ? this.tariffName == null : _otherName.equals(this.tariffName));
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + (tariffName != null ? tariffName.hashCode() : 0);
		result = 31 * result + (contractType != null ? contractType.hashCode() : 0);
		result = 31 * result + (contractRegion != null ? contractRegion.hashCode() : 0);
		return result;
	}
}
