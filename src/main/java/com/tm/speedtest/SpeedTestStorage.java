package com.tm.speedtest;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The middle generation's speed-test history, kept in the core's result store.
 */
public final class SpeedTestStorage {

	private SpeedTestStorage() {
	}

	public static void clear() {
		SpeedTestResultStore.deleteAll();
	}

	public static void save(SpeedTestRecord record) {
		SpeedTestResultStore.store(record.getResult());
	}

	public static void delete(List<SpeedTestRecord> records) {
		final CoreMediator core = CoreMediator.getInstance();
		final DataStore store = core != null ? core.getDataStore() : null;
		if (store != null) {
			final List<NetworkType> results = new ArrayList<>(records.size());
			for (SpeedTestRecord record : records) {
				results.add(record.getResult());
			}
			store.deleteSpeedtestList(results);
		}
	}

	/**
	 * The stored results, oldest first; the id threshold is that of the store.
	 */
	public static SpeedTestRecord[] getRecords(int idThreshold) {
		final CoreMediator core = CoreMediator.getInstance();
		final NetworkType[] results = core != null ? core.getDataStore().loadSpeedtests(idThreshold) : new NetworkType[0];
		final SpeedTestRecord[] records = new SpeedTestRecord[results.length];
		for (int i = 0; i < results.length; i++) {
			records[i] = new SpeedTestRecord(results[i]);
		}
		return records;
	}

	/**
	 * The stored results as the middle generation's speed samples, oldest first.
	 */
	public static SpeedSample[] getSamples() {
		final List<NetworkType> results = SpeedTestResultStore.getResults();
		final SpeedSample[] samples = new SpeedSample[results.size()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = new SpeedSample(results.get(i));
		}
		return samples;
	}
}
