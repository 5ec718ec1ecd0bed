/*
 * Turns a queue of traffic records into a map from readable label to percentage of a given total,
 * for at most ten entries. buildTrafficMap copies the queue, sorts the copy with the queue's own
 * comparator (such as TrafficComparator), labels each record, computes its share for the chosen
 * TrafficType, and then reorders the map by percentage, largest first, through sortByValue.
 */
package com.tm.corelib;

import com.tm.traffic.TrafficIds;
import com.tm.traffic.TrafficRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class ROUtils {

	/**
	 * This method returns the string traffic identifier
	 * @param id
	 * 			Id of the traffic
	 * @return String traffic Id
	 */
	private static String getTrafficLabel(String id) {
		if (id != null) {
			// A key with a colon keeps only the text before the first colon, e.g. "abc:12" becomes
			// "abc".
			if(id.contains(":")){
				id=id.substring(0, id.indexOf(":"));
			} else {
				// A non-numeric key makes parseInt throw and is returned unchanged, as is a number
				// that matches none of the known ids.
				try {
					int intId = Integer.parseInt(id);
					if (intId == TrafficIds.getSystemTrafficId())
						id = "System Traffic";
					else if (intId == TrafficIds.getUsbTetheringId())
						id = "Tethering Traffic (USB)";
					else if (intId == TrafficIds.getWifiTetheringId())
						id = "Tethering Traffic (Wifi)";
					else if (intId == TrafficIds.getBluetoothTetheringId())
						id = "Tethering Traffic (Bluetooth)";
					else if (intId == TrafficIds.getOtherTetheringId())
						id = "Tethering Traffic (Unknown)";
				} catch (Exception e) {
					// Do nothing
				}
			}
		} else {
			// A null key yields an empty label.
			id = "";
		}
		
		return id;
	}

	static LinkedHashMap<String, Double> buildTrafficMap(PriorityQueue<TrafficRecord> queue, long totalTraffic, TrafficType trafficType) {

		LinkedHashMap<String, Double> trafficMap = new LinkedHashMap<String, Double>(10);

		if (queue != null && !queue.isEmpty()) {
			// Iterating a PriorityQueue does not follow its order, so a copy is sorted with the
			// same comparator; the queue itself is not drained.
			List<TrafficRecord> sortedRecords = new ArrayList<TrafficRecord>(queue);
			Collections.sort(sortedRecords, queue.comparator());
			Iterator<TrafficRecord> trafficRecordQueueIter = sortedRecords.iterator();

			while (trafficRecordQueueIter.hasNext()) {
				TrafficRecord trafficRecord = trafficRecordQueueIter.next();

				String value = getTrafficLabel(trafficRecord.getKey());

				// An owner's id replaces the label from the key.
				if (trafficRecord.getOwner() != null) {
					value = String.valueOf(trafficRecord.getOwner().getId());
				}

				// Example: 250 mobile bytes of a 1000-byte total gives 25.0; a zero total gives
				// Infinity or NaN instead of an exception.
				double percentage = 0.0D;
				if (trafficType == TrafficType.MOBILE)
					percentage = (trafficRecord.getMobileBytes() * 100.0D / totalTraffic);
				else if (trafficType == TrafficType.WIFI)
					percentage = (trafficRecord.getWifiBytes() * 100.0D / totalTraffic);
				else
					percentage = ((trafficRecord.getMobileBytes() + trafficRecord.getWifiBytes()) * 100.0D / totalTraffic);
				// A repeated label overwrites the earlier value without growing the map, so more
				// than ten records can be read.
				trafficMap.put(value, percentage);

				// at most ten entries are collected
				if (trafficMap.size() > 9) {
					// Stops once ten distinct labels are held.
					break;
				}
			}
		}

		// sort the map before return
		return sortByValue(trafficMap);
	}

	/**
	 * method for sorting a linkedHashMap
	 * @param trafficList
	 * 			LinkedHashMap to sort
	 * @return LinkedHashMap with values sorted
	 */
	private static LinkedHashMap<String, Double> sortByValue(LinkedHashMap<String, Double> trafficList) {

		List<Map.Entry<String, Double>> entries = new ArrayList<Map.Entry<String, Double>>(trafficList.entrySet());

		Collections.sort(entries, new Comparator<Map.Entry<String, Double>>() {
			public int compare(final Map.Entry<String, Double> entry1, final Map.Entry<String, Double> entry2) {
				// Comparing entry2 to entry1 sorts by value, largest first.
				return (entry2.getValue()).compareTo(entry1.getValue());
			}
		});

		// Insertion order of a LinkedHashMap keeps the sorted order for callers.
		LinkedHashMap<String, Double> result = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Double> entry : entries) {
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Enum TrafficType 
	 */
	enum TrafficType {
		MOBILE, WIFI, ALL;
	}

	/**
	 * Comparator class for traffic records 
	 */
	static class TrafficComparator implements Comparator<TrafficRecord> {
		/**
		 * ALL compares the sum of mobile and wifi bytes.
		 */
		TrafficType trafficType = TrafficType.ALL;

		/**
		 * Values comparisson
		 */
		public int compare(TrafficRecord trafficRecord1, TrafficRecord trafficRecord2) {
			long value1 = trafficRecord1.getMobileBytes();
			value1 += trafficRecord1.getWifiBytes();
			long value2 = trafficRecord2.getMobileBytes();
			value2 += trafficRecord2.getWifiBytes();

			if (trafficType == TrafficType.MOBILE) {
				value1 = trafficRecord1.getMobileBytes();
				value2 = trafficRecord2.getMobileBytes();
			} else if (trafficType == TrafficType.WIFI) {
				value1 = trafficRecord1.getWifiBytes();
				value2 = trafficRecord2.getWifiBytes();
			}

			// Reversed order puts the record with more bytes first, so a queue using this
			// comparator has the largest consumer at its head.
			if (value1 > value2) {
				return -1;
			} else if (value1 < value2) {
				return 1;
			}

			return 0;
		}

		/**
		 * Constructor of the class TrafficComparator
		 * @param trafficType
		 * 		Type of traffic
		 */
		TrafficComparator(TrafficType trafficType) {
			this.trafficType = trafficType;
		}
	}
}
