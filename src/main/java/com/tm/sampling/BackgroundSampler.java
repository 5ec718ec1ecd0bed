/*
 * Samples device-wide rx and tx byte counters from TrafficStats in short bursts and turns bursts
 * with enough traffic into text segments for a report. start() records an opening snapshot with
 * per-uid counters and schedules ticks every SAMPLING_INTERVAL ms on a private HandlerThread. Each
 * tick in handleMessage adds a plain snapshot until the stats counter has moved past
 * MAX_SAMPLING_DURATION; then stop() adds a closing per-uid snapshot and encodes the burst.
 * Encoding keeps a burst only if it spans long enough and moved at least 3,000,000 bytes, and
 * writes the samples up to the first traffic drop, start and end entries, and the top app.
 * Segments pile up until appendResult wraps them in bgds{...} and resets, while shouldReport
 * compares current counters with the last saved snapshot under an hourly session cap.
 */
package com.tm.sampling;

import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.DataTable;
import com.tm.util.DateHelper;
import com.tm.util.SystemInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BackgroundSampler implements Handler.Callback
{
	/**
	 * start moves IDLE to STARTING, the first timer tick sets RUNNING, and stop, captureLastSample
	 * and reset set IDLE again.
	 */
	public enum SamplerState
	{
		UNKNOWN(0),
		IDLE(1),
		STARTING(2),
		RUNNING(3),
		WAITING_FOR_LAST_SAMPLE(4);

		private final int value;

		private SamplerState(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Limit on how far SystemInfo.getStatsCounterD() may move from startTime before a tick ends
	 * the burst; sample timestamps play no part in it.
	 */
	private static final int			MAX_SAMPLING_DURATION			= 10000;
	private static final int			MSG_TIMER						= 0x01;
	/**
	 * Delay between timer ticks in milliseconds, since it is passed to
	 * Handler.sendEmptyMessageDelayed.
	 */
	private static final int			SAMPLING_INTERVAL				= 200;
	private SamplerState				state							= SamplerState.IDLE;
	private Handler						handler							= null;
	/**
	 * Snapshots of the burst in progress, oldest first; start and stop add ones with per-uid
	 * counters, while ticks add device totals only.
	 */
	private List<SampleSnapshot>		samples							= null;
	/**
	 * Encoded e{...} strings waiting for appendResult; several bursts can pile up here between
	 * reports.
	 */
	private List<String>				encodedSegments					= null;
	private long						startTime						= 0;
	private final int					mode							= 1;
	private final int					SEGMENTS_COUNT					= 4;
	/**
	 * Minimum spread between the first and last sample timestamps for a burst to be encoded.
	 */
	private final int					MIN_SAMPLE_DURATION_TO_ENCODE	= 2000;
	/**
	 * Decimal megabytes: isSampleWorthwhile needs 3,000,000 bytes over the burst, and
	 * findSegmentBoundary needs a quarter of that, 750,000 bytes, in the first segment.
	 */
	private final int					MIN_SESSION_MB_TO_ENCODE		= 3;
	/**
	 * hasEnoughTraffic refuses once the current hour's count exceeds this, that is from the sixth
	 * encoded session on.
	 */
	private final int					MAX_SESSIONS_COUNT				= 5;
	/**
	 * Multiplied by 1000 in hasEnoughTraffic, so more than 1,000,000 bytes beyond the baseline are
	 * required.
	 */
	private final int					MIN_TRACED_DATA_FOR_REPORT_KB	= 1000;

	/**
	 * Number of encoded sessions, keyed by the start of the current hour.
	 */

	private HashMap<Long, Integer>	sessionCounts			= new HashMap<Long, Integer>(1);


	/**
	 * Baseline for shouldReport, set by stop and captureLastSample; until then it is a blank
	 * snapshot with zero counters, so the first check measures the full device totals.
	 */
	private SampleSnapshot lastSample = new SampleSnapshot();

	/**
	 * The HandlerThread delivers MSG_TIMER to handleMessage; if it yields no looper, handler stays
	 * null, and every use of handler below is guarded.
	 */
	BackgroundSampler()
	{
		samples = new ArrayList<SampleSnapshot>();
		encodedSegments = new ArrayList<String>();

		HandlerThread thread = new HandlerThread("HandlerThread_BackgroundDetailedSampling");
		thread.start();
		Looper loop = thread.getLooper();
		if (loop != null)
		{
			handler = new Handler(loop, this);
		}

	}

	/**
	 * Only an IDLE sampler starts, so a call during a burst is ignored.
	 */
	public synchronized void start()
	{
		if (state != SamplerState.IDLE)
		{
			return;
		}

		state = SamplerState.STARTING;
		startTime = SystemInfo.getStatsCounterD();

		// The opening snapshot carries per-uid counters, which appendTopApp later diffs against
		// the closing one.
		addSample(takeSnapshotWithApps());
		if (handler != null)
		{
			handler.sendEmptyMessageDelayed(MSG_TIMER, SAMPLING_INTERVAL);
		}
	}

	/**
	 * Stops the background sampling, if running and triggers encoding of
	 * collected samples.
	 */
	public synchronized void stop()
	{
		// A stop before the first tick finds STARTING and does nothing; the burst then ends
		// through the timer.
		if (state != SamplerState.RUNNING)
		{
			return;
		}

		if (handler != null)
		{
			// Dropping the pending tick keeps it from adding a sample or setting RUNNING again
			// after this burst is encoded.
			handler.removeMessages(MSG_TIMER);
		}

		// The closing snapshot also becomes the shouldReport baseline.
		lastSample = takeSnapshotWithApps();
		addSample(lastSample);

		encodeSamples();
		state = SamplerState.IDLE;
	}

	private void addSample(SampleSnapshot sample)
	{

		samples.add(sample);
	}

	/**
	 * Appends background sampling results to {@code StringBuilder}.
	 * 
	 * @param buffer
	 *            String buffer.
	 */
	void appendResult(StringBuilder buffer)
	{
		// With no encoded segments nothing is written and nothing is reset.
		if (encodedSegments.isEmpty())
		{
			return;
		}

		buffer.append("bgds{");
		for (String segment : encodedSegments)
		{
			buffer.append(segment);
		}
		buffer.append("}");

		// Clearing here means each encoded segment is reported once.
		reset();
	}

	/**
	 * Resets sampler after reporting finishes.
	 */
	private void reset()
	{
		samples.clear();
		encodedSegments.clear();
		state = SamplerState.IDLE;
	}

	/**
	 * Encodes samples and stores the result. If the samples cover too short a
	 * time or too little traffic, nothing is stored.
	 */
	private void encodeSamples()
	{
		// Rejected bursts are dropped without touching the hourly session count.
		if (!isSampleWorthwhile())
		{
			samples.clear();
			return;
		}

		// Counted before encoding, so a burst whose appenders throw still counts toward
		// MAX_SESSIONS_COUNT.
		incrementSessionCount();
		
		int segment = findSegmentBoundary(SEGMENTS_COUNT);
		
		StringBuilder builder = new StringBuilder();
		builder.append("e{");
		try
		{
			builder.append("n{");
			// The boundary goes out as n{...}; 0 means the samples were too few or too quiet to
			// split, and appendDetailedTraffic then writes no rows.
			builder.append(segment);
			builder.append("}");
			appendTimeRange(builder);
			
			appendDetailedTraffic(builder, segment);
			appendTopApp(builder);
		}
		catch (Exception ex)
		{
			CoreMediator.reportException(ex);
		}
		finally
		{
			// The e{ brace is closed even when an appender throws, and the partial string is still
			// stored below.
			builder.append("}");
		}

		encodedSegments.add(builder.toString());
		samples.clear();
	}

	/**
	 * @return {@code true} if sample must be encoded or {@code false} if it is
	 *         being denied.
	 */
	private boolean isSampleWorthwhile()
	{
		if (samples.isEmpty())
		{
			return false;
		}

		int count = samples.size();
		SampleSnapshot firstSample = samples.get(0);
		// This local shadows the lastSample field; only the collected samples are compared here.
		SampleSnapshot lastSample = samples.get(count - 1);

		long duration = lastSample.timestamp - firstSample.timestamp;
		if (duration < MIN_SAMPLE_DURATION_TO_ENCODE)
		{
			return false;
		}

		// Example: rx grows by 2,500,000 and tx by 600,000 between the first and last sample,
		// giving 3,100,000, which passes the 3,000,000 threshold.
		long bytesSpent = lastSample.rxBytes + lastSample.txBytes - firstSample.rxBytes - firstSample.txBytes;

		return bytesSpent >= MIN_SESSION_MB_TO_ENCODE * 1000000L;
	}

	/**
	 * Increments current hour counter. If sessionCounts does not contain the
	 * current hour, clears it and puts a new entry to the map.
	 */
	private void incrementSessionCount()
	{
		long timestamp = SystemInfo.getCurrentTimestamp();
		long startHour = DateHelper.getStartOfHour(timestamp);

		// Only the current hour is kept: a new hour clears older counts before starting at 0.
		if (!sessionCounts.containsKey(startHour))
		{
			sessionCounts.clear();
			sessionCounts.put(startHour, 0);
		}

		int count = sessionCounts.get(startHour);
		sessionCounts.put(startHour, ++count);
	}

	/**
	 * Looks for the first segment with much less traffic than the first one.
	 * 
	 * @param segmentCount
	 *            total number of segments.
	 * @return {@code 0} if there is too little data or traffic, the start index
	 *         of the first segment with less than half the traffic of the
	 *         first segment, or the number of samples if there is none.
	 */
	private int findSegmentBoundary(int segmentCount)
	{
		// With four segments at least five samples are needed; fewer gives 0.
		int count = samples.size();

		// not enough data for sensible segmentation
		if (count <= segmentCount || segmentCount <= 0)
		{
			return 0;
		}

		// Boundaries are sample indexes spaced by count / segmentCount, with the last fixed at
		// count - 1 so the final segment absorbs the remainder; 10 samples and 4 segments give 0,
		// 2, 4, 6, 9.
		int[] segments = new int[segmentCount + 1];
		segments[0] = 0;
		segments[segmentCount] = count - 1;

		int segmentSize = count / segmentCount;
		for (int segment = 1; segment < segmentCount; ++segment)
		{
			segments[segment] = segment * segmentSize;
		}

		// collect data for segments
		long[] segmentData = new long[segmentCount];
		for (int s = 0; s < segmentCount; ++s)
		{
			// A segment's traffic is the rx plus tx counter growth between its two boundary
			// samples.
			segmentData[s] += samples.get(segments[s + 1]).rxBytes - samples.get(segments[s]).rxBytes;
			segmentData[s] += samples.get(segments[s + 1]).txBytes - samples.get(segments[s]).txBytes;
		}

		// sample was not interesting enough
		// should be at least 3MB for whole sample
		if (segmentData[0] < (MIN_SESSION_MB_TO_ENCODE * 1000000) / segmentCount)
		{
			return 0;
		}

		// A later segment counts as a drop when the first carries more than twice its bytes:
		// 1,000,000 against 400,000 gives 1,000,000 > 800,000, so segments[1], 2 with 10 samples,
		// is returned; with no drop, count is returned and every sample is encoded.
		for (int s = 1; s < segmentCount; ++s)
		{
			if (segmentData[0] > segmentData[s] * 2)
			{
				return segments[s];
			}
		}

		// no drop in traffic found, use all samples
		return segments[segmentCount] + 1;
	}

	/**
	 * Captures last snapshot and sets the state to IDLE.
	 */
	void captureLastSample()
	{
		// Sets the shouldReport baseline from device totals only, without encoding or collecting
		// per-uid counters.
		lastSample = takeSnapshot();
		state = SamplerState.IDLE;
	}

	boolean shouldReport()
	{
		// Never reports while a burst is starting or running.
		if (state != SamplerState.IDLE)
		{
			return false;
		}

		return hasEnoughTraffic(lastSample, takeSnapshot());
	}

	private boolean hasEnoughTraffic(SampleSnapshot first, SampleSnapshot second)
	{
		if (first == null || second == null)
		{
			return false;
		}

		// Uses the same hour key as incrementSessionCount, so a count left from an earlier hour
		// does not match and does not limit this check.
		long timestamp = SystemInfo.getCurrentTimestamp();
		long startHour = DateHelper.getStartOfHour(timestamp);

		if (sessionCounts.containsKey(startHour))
		{
			int count = sessionCounts.get(startHour);
			if (count > MAX_SESSIONS_COUNT)
			{
				return false;
			}
		}

		// Example: a baseline rx plus tx of 5,000,000 and a current 6,200,000 give 1,200,000,
		// above 1,000,000, so reporting is allowed.
		long total = (second.rxBytes + second.txBytes) - (first.rxBytes + first.txBytes);
		return total > (1000 * MIN_TRACED_DATA_FOR_REPORT_KB);
	}

	@Override
	public synchronized boolean handleMessage(Message msg)
	{
		try
		{
			if (msg.what == MSG_TIMER)
			{
				// Each tick marks the burst RUNNING, which is what lets stop() proceed.
				state = SamplerState.RUNNING;

				addSample(takeSnapshot());

				// Math.abs makes the check use the size of the counter change whichever way it
				// moved.
				if (Math.abs((SystemInfo.getStatsCounterD() - startTime)) > MAX_SAMPLING_DURATION)
				{

					// stop() re-enters the monitor this thread already holds, removes the pending
					// tick and encodes the burst.
					stop();
				}
				else if (handler != null)
				{
					handler.sendEmptyMessageDelayed(MSG_TIMER, SAMPLING_INTERVAL);
				}
			}

		}
		catch (Exception e)
		{
			CoreMediator.reportException(e);
		}
		// Returning false lets the Handler also run its own handleMessage.
		return false;
	}

	private SampleSnapshot takeSnapshot()
	{
		SampleSnapshot snapshot = new SampleSnapshot();
		snapshot.timestamp = SystemInfo.getCurrentTimestamp();
		snapshot.rxBytes = TrafficStats.getTotalRxBytes();
		snapshot.txBytes = TrafficStats.getTotalTxBytes();
		return snapshot;
	}

	private SampleSnapshot takeSnapshotWithApps()
	{
		// Per-uid counters are collected first; takeSnapshot then adds the timestamp and device
		// totals.
		HashMap<Integer, UidSample> appSamples = TrafficSampler.collectUidSamples(true);

		SampleSnapshot sample = takeSnapshot();
		sample.appSamples = appSamples;

		return sample;
	}

	private void appendTimeRange(StringBuilder buffer)
	{
		if (samples.isEmpty())
		{
			return;
		}

		// Keyed by timestamp, so entries come out in time order and a later sample with an equal
		// timestamp replaces an earlier one.
		TreeMap<Long, SampleSnapshot> orderedStats = new TreeMap<Long, SampleSnapshot>();

		for (SampleSnapshot sample : samples)

		{
			if (sample.stats != null && sample.detail != null)
				orderedStats.put(sample.timestamp, sample);
		}

		if (orderedStats.size() > 0)
		{
			// A single qualifying sample is written twice, as both first and last.
			appendSnapshotEntry(buffer, orderedStats.firstEntry());
			appendSnapshotEntry(buffer, orderedStats.lastEntry());
		}
	}

	/**
	 * Writes nwi{time|stats|detail|active|sampleCount|flag}, the time in DateHelper's hex format
	 * and booleans as 1 or 0.
	 */
	private void appendSnapshotEntry(StringBuilder buffer, Map.Entry<Long, SampleSnapshot> entry)
	{
		buffer.append("nwi{");
		buffer.append(DateHelper.formatHexTime(entry.getValue().timestamp));
		buffer.append("|");
		buffer.append(entry.getValue().stats);
		buffer.append("|");
		buffer.append(entry.getValue().detail);
		buffer.append("|");
		buffer.append((entry.getValue().active == true) ? "1" : "0");
		buffer.append("|");
		buffer.append(entry.getValue().sampleCount);
		buffer.append("|");
		buffer.append((entry.getValue().flag == true) ? "1" : "0");
		buffer.append("}");
	}

	/**
	 * Appends traffic history as encoded DataTable.
	 * 
	 * @param buffer
	 *            string builder.
	 * @param segment
	 *            index of the segment boundary; the samples before it are
	 *            encoded.
	 */
	private void appendDetailedTraffic(StringBuilder buffer, int segment)
	{
		if (samples.isEmpty())
		{
			return;
		}

		ByteArrayOutputStream baosInter = null;
		ByteArrayOutputStream rxInter = null;
		ByteArrayOutputStream txInter = null;

		DataOutputStream dosInter = null;
		DataOutputStream rxData = null;
		DataOutputStream txData = null;

		try
		{
			// The first sample's timestamp anchors the table; the interval column counts forward
			// from it.
			long startTime = samples.get(0).timestamp;

			buffer.append("dt{");
			buffer.append(DateHelper.formatHexTime(startTime));
			buffer.append("}");

			// Capacities match the row sizes: 2 bytes per interval and 4 per rx or tx value.
			baosInter = new ByteArrayOutputStream(2 * segment);
			rxInter = new ByteArrayOutputStream(4 * segment);
			txInter = new ByteArrayOutputStream(4 * segment);

			dosInter = new DataOutputStream(baosInter);
			rxData = new DataOutputStream(rxInter);
			txData = new DataOutputStream(txInter);

			// Rows are deltas between consecutive samples below the boundary, so a boundary of 2
			// gives one row for samples 0 to 1, and 0 or 1 gives none.
			for (int i = 1; i < segment; ++i)
			{
				long interval = samples.get(i).timestamp - samples.get(i - 1).timestamp;
				long rxIntervalData = samples.get(i).rxBytes - samples.get(i - 1).rxBytes;
				long txIntervalData = samples.get(i).txBytes - samples.get(i - 1).txBytes;

				// writeShort keeps only the low 16 bits of the interval, and writeInt the low 32
				// bits of each delta.
				dosInter.writeShort((int) interval);
				rxData.writeInt((int) rxIntervalData);
				txData.writeInt((int) txIntervalData);
			}

			dosInter.flush();
			rxData.flush();
			txData.flush();

			DataTable dt = new DataTable("DetailedBGT", segment > 0 ? segment - 1 : 0, 0, 0);
			dt.addColumn("Timestamp", "ms", "ui16", Base64.encodeToString(baosInter.toByteArray(), Base64.NO_WRAP));
			dt.addColumn("Rx", "bytes", "i32", Base64.encodeToString(rxInter.toByteArray(), Base64.NO_WRAP));
			dt.addColumn("Tx", "bytes", "i32", Base64.encodeToString(txInter.toByteArray(), Base64.NO_WRAP));

			dt.appendTo(buffer);
		}
		catch (Exception exception)
		{
			CoreMediator.reportException(exception);
		}
		finally
		{
			DataCodec.closeQuietly(baosInter);
			DataCodec.closeQuietly(rxInter);
			DataCodec.closeQuietly(txInter);

			DataCodec.closeQuietly(dosInter);
			DataCodec.closeQuietly(rxData);
			DataCodec.closeQuietly(txData);
		}
	}

	private void appendTopApp(StringBuilder buffer)
	{
		if (samples.isEmpty())
		{
			return;
		}

		TreeMap<Long, SampleSnapshot> appSamples = new TreeMap<Long, SampleSnapshot>();

		// Create an ordered list of samples containing application statistics
		// (rx/tx)
		for (SampleSnapshot sample : samples)
		{
			// Tick snapshots come from takeSnapshot and keep the empty map from SampleSnapshot, so
			// normally only the start and stop snapshots qualify.
			if (sample.appSamples != null && !sample.appSamples.isEmpty())
			{
				appSamples.put(sample.timestamp, sample);
			}
		}

		// Only record if we have at least two samples, otherwise the values
		// will be misleading
		if (appSamples.size() > 1)
		{
			SampleSnapshot firstAppSample = appSamples.firstEntry().getValue();
			SampleSnapshot lastAppSample = appSamples.lastEntry().getValue();

			// Find the package which used the most bytes
			Integer topAppUid = findTopAppUid(firstAppSample, lastAppSample);

			// A null uid means no app grew between the two snapshots, and no app block is written.
			if (topAppUid != null)
			{
				// Add entries for first and last snapshot
				appendAppDetails(buffer, firstAppSample, topAppUid);
				appendAppDetails(buffer, lastAppSample, topAppUid);
			}
		}
	}

	/**
	 * Returns the uid found in both snapshots whose rx plus tx counters grew most, or null if none
	 * grew; if uid A grows by 300 and uid B by 900, B is returned.
	 */
	private Integer findTopAppUid(SampleSnapshot firstSample, SampleSnapshot secondSample)
	{
		Integer topAppUid = null;
		long mostBytes = 0;

		// Iterate through the samples and find the uid of the package which
		// used the most (Rx/Tx)
		for (Map.Entry<Integer, UidSample> appSample : secondSample.appSamples.entrySet())
		{
			// Uids found only in the later snapshot are skipped, having nothing to diff against.
			if (firstSample.appSamples.containsKey(appSample.getKey()))
			{
				UidSample oldAppData = firstSample.appSamples.get(appSample.getKey());
				long rxDiff = appSample.getValue().rxBytes - oldAppData.rxBytes;
				long txDiff = appSample.getValue().txBytes - oldAppData.txBytes;
				long total = rxDiff + txDiff;

				// The strict comparison from 0 ignores zero or negative growth, and on a tie the
				// uid met first in HashMap order wins.
				if (total > mostBytes)
				{
					mostBytes = total;
					topAppUid = appSample.getKey();
				}
			}
		}

		return topAppUid;
	}

	/**
	 * Writes app{dt{time}...} for one snapshot, with at most one table row holding the top app's
	 * process name and that snapshot's own rx and tx counters, not the growth.
	 */
	private void appendAppDetails(StringBuilder buffer, SampleSnapshot sample, int topAppUid)
	{
		// These returns come before app{ is written, so they leave no open brace.
		if (samples.isEmpty())
		{
			return;
		}
		PackageManager pm = CoreMediator.getContext().getPackageManager();
		if (pm == null)
		{
			return;
		}

		buffer.append("app{");

		ByteArrayOutputStream baosUtf8App = null;
		ByteArrayOutputStream baosRx = null;
		ByteArrayOutputStream baosTx = null;

		DataOutputStream dosApp = null;
		DataOutputStream dosRx = null;
		DataOutputStream dosTx = null;

		try
		{
			int segmentSize = samples.size();

			baosUtf8App = new ByteArrayOutputStream();
			baosRx = new ByteArrayOutputStream(4 * segmentSize);
			baosTx = new ByteArrayOutputStream(4 * segmentSize);

			dosApp = new DataOutputStream(baosUtf8App);
			dosRx = new DataOutputStream(baosRx);
			dosTx = new DataOutputStream(baosTx);

			buffer.append("dt{");
			buffer.append(DateHelper.formatHexTime(sample.timestamp));
			buffer.append("}");

			int itemCount = 0;
			if (sample.appSamples != null)
			{
				// The table gets one row when this snapshot has the top uid and none otherwise.
				itemCount = sample.appSamples.containsKey(topAppUid) ? 1 : 0;
				if (sample.appSamples.containsKey(topAppUid))
				{
					UidSample appSample = sample.appSamples.get(topAppUid);
					String firstApp = SystemInfo.getProcessName(pm, appSample.uid);
					firstApp = SystemInfoBuilder.escapeBraces(firstApp);

					// writeUTF prefixes the name with its two-byte length before the modified
					// UTF-8 bytes.
					dosApp.writeUTF(firstApp);
					// Only the low 32 bits of the absolute counters are written.
					dosRx.writeInt((int) appSample.rxBytes);
					dosTx.writeInt((int) appSample.txBytes);
				}
			}

			dosApp.flush();
			dosRx.flush();
			dosTx.flush();

			// Without a row the block holds only its dt{...} entry.
			if (itemCount > 0)
			{
				DataTable dt = new DataTable("DetailedBGT_Apps", itemCount, 0, 0);
				dt.addColumn("PackageName", "", "utf8", Base64.encodeToString(baosUtf8App.toByteArray(), Base64.NO_WRAP));
				dt.addColumn("Rx", "bytes", "i32", Base64.encodeToString(baosRx.toByteArray(), Base64.NO_WRAP));
				dt.addColumn("Tx", "bytes", "i32", Base64.encodeToString(baosTx.toByteArray(), Base64.NO_WRAP));

				dt.appendTo(buffer);
			}
		}
		catch (Exception exception)
		{
			CoreMediator.reportException(exception);
		}
		finally
		{
			// Closes the app{ brace opened above, even if encoding threw.
			buffer.append("}");

			DataCodec.closeQuietly(baosUtf8App);
			DataCodec.closeQuietly(baosRx);
			DataCodec.closeQuietly(baosTx);

			DataCodec.closeQuietly(dosApp);
			DataCodec.closeQuietly(dosRx);
			DataCodec.closeQuietly(dosTx);
		}
	}
}
