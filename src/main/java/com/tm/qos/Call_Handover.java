/*
 * Holds one serving-cell observation made during a call. appendTo writes it as
 * H{operator#roaming#timestamp|cell|signal|network type|type}, and Call_Entry.append calls it for
 * each stored handover.
 */
package com.tm.qos;

import com.tm.util.CellLocationContainer;

public class Call_Handover {

	CellLocationContainer cell = new CellLocationContainer();
	String mNetworkOperator = null;
	boolean mRoaming = false;

	String signal = null;
	int timestamp = 0;
	int mNetworkType = 0;

	int Type = 0;

	public final static int TYPE_IN_CALL=1;
	public final static int TYPE_POSTPROCESSING=2;


	@Override
	public String toString() {
		return "MCC/MNC: " +this.mNetworkOperator +"Cell: " +this.cell.toString()+
				" Signal: " +this.signal+ " Time[sec rel. to start]:" +this.timestamp+
				" NetworkType: " + this.mNetworkType;
	}

	public void appendTo(StringBuilder sb) {
		sb.append("H{");
		sb.append(mNetworkOperator);
		// Roaming is written as 1 or 0 between '#' separators.
		if (mRoaming)
			sb.append("#1#");
		else
			sb.append("#0#");

		sb.append(timestamp + "|");
		sb.append(cell.toString() + "|");

		// A null signal leaves an empty field between the pipes, so the fields after it keep their
		// positions.
		if (signal != null)
			sb.append(signal);

		sb.append("|"+mNetworkType);
		sb.append("|"+Type);

		sb.append("}");
	}

}
