package com.tm.util;

import java.util.Hashtable;

/**
 * Utility class to compare Network mcc and SIM Card mcc
 */
public class Roaming {

	private static final Integer ANTIGUA_AND_BARBUDA = 1;
	private static final Integer BERMUDA = 2;
	private static final Integer GEORGIA = 3;
	private static final Integer GUAM = 4;
	private static final Integer HAITI = 5;
	private static final Integer INDIA = 6;
	private static final Integer CAYMAN_ISLANDS = 7;
	private static final Integer MONTENEGRO = 8;
	private static final Integer KOSOVO = 9;
	private static final Integer TURKS_AND_CAICOS_ISLANDS = 10;
	private static final Integer USA = 11;

	/**
	 * Keyed by MCC. Each value lists the groups that MCC belongs to. Two different MCCs count as
	 * home when they share at least one group.
	 */
	private static final Hashtable<String, Integer[]> roamingMap = new Hashtable<String, Integer[]>();

	static {

		roamingMap.put("338", new Integer[] { ANTIGUA_AND_BARBUDA, BERMUDA,
				HAITI, CAYMAN_ISLANDS, TURKS_AND_CAICOS_ISLANDS });
		roamingMap.put("344", new Integer[] { ANTIGUA_AND_BARBUDA });
		roamingMap.put("350", new Integer[] { BERMUDA });
		roamingMap.put("282", new Integer[] { GEORGIA });
		roamingMap.put("289", new Integer[] { GEORGIA });
		roamingMap.put("310", new Integer[] { GUAM, USA });
		roamingMap.put("311", new Integer[] { GUAM, USA });
		roamingMap.put("372", new Integer[] { HAITI });
		roamingMap.put("404", new Integer[] { INDIA });
		roamingMap.put("405", new Integer[] { INDIA });
		roamingMap.put("346", new Integer[] { CAYMAN_ISLANDS });
		roamingMap.put("220", new Integer[] { MONTENEGRO });
		roamingMap.put("297", new Integer[] { MONTENEGRO });
		roamingMap.put("212", new Integer[] { KOSOVO });
		roamingMap.put("293", new Integer[] { KOSOVO });
		roamingMap.put("376", new Integer[]{ TURKS_AND_CAICOS_ISLANDS });
		roamingMap.put("200", new Integer[]{ USA });
		roamingMap.put("316", new Integer[]{ USA });
		roamingMap.put("890", new Integer[]{ USA });
	}


	/**
	 * For some special mccs (e.g. USA) we can have registered
	 * networks tha currently are not roaming, but the network mcc is different
	 * from the sim mcc, this function makes comparison and decides if we are in
	 * a roaming state or not.
	 *
	 * @param _NetworkMCC From Network
	 * @param _SimMCC     From Sim Card
	 * @return True if roaming
	 */
	public static boolean isRoamingMCC(String _NetworkMCC, String _SimMCC) {
		boolean roaming;
		// A missing MCC on either side is treated as not roaming.
		if (_NetworkMCC != null && _SimMCC != null) {
			if (!_SimMCC.equals(_NetworkMCC)) {
				// A SIM MCC outside the map has no group, so any different network MCC means
				// roaming, even one that is in the map.
				if(roamingMap.containsKey(_SimMCC)) {


					Integer[] simgroups = roamingMap.get(_SimMCC);
					Integer[] networkgroups = roamingMap.get(_NetworkMCC);
					roaming = true;
					if(networkgroups != null) {
						// For example, SIM "338" on network "350" shares BERMUDA, so it is not
						// roaming. SIM "404" on network "310" shares nothing, so it is roaming.
						exit: for(Integer sim_group:simgroups){
							for(Integer key_group:networkgroups){
								// Groups are compared by identity. This matches only because every
								// array holds the shared constants above, so new entries must
								// reuse those constants.
								if(sim_group == key_group){
									roaming = false;
									break exit;
								}
							}
						}
					}
				}else{
					roaming = true;
				}
			} else {
				roaming = false;
			}
		} else {
			roaming = false;
		}
		return roaming;
	}
}
