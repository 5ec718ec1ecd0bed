package com.tm.stlib;

/**
 * Network snapshot whose fields are filled from within com.tm.stlib. Null string fields mean the
 * value is not known.
 */
public class ROEnvironment {
	boolean wifi ;
	String mcc;
	String mnc;
	String lac;
	String cid;
	String rat;
	
	//Signal Strength set to  Integer.MIN_VALUE if not assigned
	private int signalStrength = Integer.MIN_VALUE;
	
	/**
	 * 
	 * @return true if current network connection was made via WIFI
	 */
	public boolean isWifi() {
		return wifi;
	}
	/**
	 * 
	 * @return Mobile Country Code
	 */
	public String getMCC()
	{
		return mcc;
	}
	/**
	 * 
	 * @return Mobile Network Code
	 */
	public String getMNC()
	{
		return mnc;
	}
	/**
	 * 
	 * @return Location Area Code
	 */
	public String getLAC()
	{
		return lac;
	}
	/**
	 * 
	 * @return Cell ID
	 */
	public String getCID()
	{
		return cid;
	}
	/**
	 * 
	 * @return Radio Access Technology
	 */
	public String getRAT()
	{
		return rat;
	}
	
	void setSignalStrength(int _value){
		signalStrength = _value;
	}
	
	/**
	 * @return the signal strength in dBm as set by #setSignalStrength;
	 * It returns null if no strength was set.
	 */
	public Integer getSignalStrength(){
		// Returns null instead of exposing the sentinel.
		return signalStrength > Integer.MIN_VALUE ? Integer.valueOf(signalStrength) : null;
	}
	
	@Override
	public String toString(){
		StringBuilder out_ = new StringBuilder();
			
		out_.append ("wifi: ").append(wifi);
		out_.append("\n").append("CID: ").append(cid != null ? cid : "N/A");
		out_.append("\n").append("LAC: ").append(lac != null ? lac : "N/A");
		out_.append("\n").append("MCC: ").append(mcc != null ? mcc : "N/A");
		out_.append("\n").append("MNC: ").append(mnc != null ? mnc : "N/A");
		out_.append("\n").append("RAT: ").append(rat != null ? rat : "N/A");
		out_.append("\n").append("Signal strength [dBm]: ");
		if(signalStrength > Integer.MIN_VALUE){
			out_.append(signalStrength);
		}else{
			out_.append("N/A");
		}
		
		return out_.toString();
	}
}
