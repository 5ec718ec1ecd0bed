/*
 * Splits a GSM cell location into the location area code and a 16-bit cell ID, plus any upper bits
 * as an extension. getCellString joins them as "LAC.cell" or "LAC.cell.ext".
 */
package com.tm.device;

import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

public class TMGsmCell {
    public int iCellId;
    public int iCellIdExt;
    public int iLAC;

    public TMGsmCell(CellLocation _cellLoc){
        // The argument must be a GsmCellLocation, otherwise the cast throws.
        GsmCellLocation c = (GsmCellLocation) _cellLoc;

        iLAC   = c.getLac();

        int cid = c.getCid();
        if(cid >= 0) {
            // Example: cid 0x1A0005 gives iCellId 5 and iCellIdExt 0x1A (26). A cid of 0xFFFF or
            // less has no extension (-1), and a negative cid sets both to -1.
            iCellId = cid & 0xFFFF;
            if(iCellId != cid) iCellIdExt = ((cid & 0xFFFF0000) >> 16);
            else iCellIdExt = -1;
        }
        else {
            iCellId		= -1;
            iCellIdExt	= -1;
        }
    }

    public String getCellString() {
        String sCell = iLAC + "." + iCellId;
        if(iCellIdExt >= 0) 	sCell +=  "." + iCellIdExt;
        return sCell;
    }
}
