/*
 * Wraps one platform CellInfo in the matching GSM, WCDMA, LTE or CDMA identity type and exposes
 * that identity and its text description. The constructor picks the identity once, by the runtime
 * subclass of the CellInfo. Callers read it only through the getters afterwards.
 */
package com.tm.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import com.tm.cell.identity.CdmaCellIdentity;
import com.tm.cell.identity.CellIdentity;
import com.tm.cell.identity.GsmCellIdentity;
import com.tm.cell.identity.LteCellIdentity;
import com.tm.cell.identity.WcdmaCellIdentity;
import com.tm.platform.ServiceLocator;

public class CellInfoWrapper
{
	private CellIdentity cellIdentity = null;
		
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public CellInfoWrapper(CellInfo cellInfo)
	{
		// cellIdentity stays null in three cases: the input is null, the SDK level is below 18, or
		// the CellInfo is a subclass other than the four checked here.
		if (cellInfo != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			if (cellInfo instanceof CellInfoGsm)
			{
				CellInfoGsm ci = (CellInfoGsm)cellInfo;
				cellIdentity = new GsmCellIdentity(ci.getCellIdentity());
			}
			else if (cellInfo instanceof CellInfoWcdma)
			{
				CellInfoWcdma ci = (CellInfoWcdma)cellInfo;
				cellIdentity = new WcdmaCellIdentity(ci.getCellIdentity());
			}
			else if (cellInfo instanceof CellInfoLte)
			{
				CellInfoLte ci = (CellInfoLte)cellInfo;
				cellIdentity = new LteCellIdentity(ci.getCellIdentity());
			}
			else if (cellInfo instanceof CellInfoCdma)
			{
				CellInfoCdma ci = (CellInfoCdma)cellInfo;
				cellIdentity = new CdmaCellIdentity(ci.getCellIdentity());
			}
		}
	}
	
	public CellIdentity getCellIdentity()
	{
		return cellIdentity;
	}

    public String getIdentityString()
	{
		// When the constructor built no identity, this returns an empty string, not null.
		if (cellIdentity != null)
		{
			return cellIdentity.describe();
		}
		else return "";
	}
}
