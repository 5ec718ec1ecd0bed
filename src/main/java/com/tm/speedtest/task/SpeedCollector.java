/*
 * Measures download or upload throughput by running several worker tasks, each filling its own
 * SampleBuffer with timed byte chunks, while one poll thread turns those chunks into rate samples.
 * The poll thread waits on eventQueue, which carries progress percentages from checkFinished and
 * STOP_SIGNAL from requestStop, onTaskDone or a timeout. Each progress event makes reportSample
 * read the buffers, snapshot the system traffic counter and post current rates to the handler. A
 * stop posts the final rate and interrupts the workers. writeReport serializes the collected
 * samples and counter deltas afterwards.
 */
package com.tm.speedtest.task;

import android.net.TrafficStats;
import android.os.Handler;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.DateHelper;
import com.tm.util.DataTable;
import com.tm.util.Logger;
import com.tm.stlib.ROSpeedTest.ThroughputCalculationMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SpeedCollector {

	private static final String			UPLOAD_PATHS[]				= 	{
																	"/testfolder/ds3jhgs7_01.php",
																	"/testfolder/ds3jhgs7_02.php",
																	"/testfolder/ds3jhgs7_03.php",
																	"/testfolder/ds3jhgs7_04.php"
																};

	/**
	 * Negative, so it can never be confused with a progress value, which checkFinished only
	 * enqueues in the range 1 to 100.
	 */
	private static final Integer		STOP_SIGNAL					= -999;
	
	private ThroughputCalculationMethod method;

	/**
	 * One interval of traffic; rate is bytes times 8 divided by duration, and 0 when duration is
	 * not positive, e.g. 5000 bytes over 200 gives 200.
	 */
	private class Sample {
		
		private int 					duration;
		private int 					bytes;
		private int 					rate;

		void computeRate() {
			rate = 0;
			if (duration > 0)
				rate = (int) (bytes * 8.0 / duration);
		}
		
		void set(final int duration, final int bytes) {
			this.duration = duration;
			this.bytes = bytes;
			computeRate();
		}
		
	}

	/**
	 * Append-only log of chunks for one worker, with parallel arrays indexed up to size; readIndex
	 * marks how far collectSample has already consumed it.
	 */
	public class SampleBuffer {

		int								capacity;
		long[]							starts;
		long[]							ends;
		int[]							bytes;
		int								size;
		int								readIndex;
		int								totalBytes;
		int								totalTime;							// sum duration of (end - start)
		long							firstTime;
		long							lastTime;

		SampleBuffer(int size) {
			capacity = size;
			starts = new long[capacity];
			ends = new long[capacity];
			bytes = new int[capacity];
		}

		public void add(long start, long end, int n) {
			// Doubles capacity when full, so add never fails for lack of room, e.g. 2048 slots
			// grow to 4096 on the 2049th chunk.
			if (size >= capacity) {
				final int newCap = capacity * 2;
				long[] old = starts;
				starts = new long[newCap];
				System.arraycopy(old, 0, starts, 0, old.length);

				old = ends;
				ends = new long[newCap];
				System.arraycopy(old, 0, ends, 0, old.length);

				int[] old2 = bytes;
				bytes = new int[newCap];
				System.arraycopy(old2, 0, bytes, 0, old2.length);

				capacity = newCap;
			}
			starts[size] = start;
			ends[size] = end;
			bytes[size] = n;
			totalBytes += n;
			totalTime += (int) (end - start);
			// Only the first chunk's start is taken, while lastTime follows the most recently
			// added end, not the largest.
			if (firstTime == 0)
				firstTime = start;
			lastTime = end;
			size++;
		}

	}

	private final SampleBuffer[]		sampleBuffers;
	private final SpeedTestTask[]		tasks;
	private final Thread[]				threads;
	private int[]						errorCodes;
	private String[]					errorMessages;
	
	private long[]						sampleTimes;
	private long[]						sampleBytes;
	private int              timeIndex;

	private Sample[]					samples;
	private int							sampleCount;

	private Sample[]					mergedSamples;
	private int							mergedCount;

	/**
	 * Orders by rate, highest first, with nulls last, so trimmedRateOf meets the fastest intervals
	 * first.
	 */
	private final Comparator<Sample>	rateOrder					= new Comparator<Sample>() {
																		@Override
																		public int compare(Sample s1, Sample s2) {
																			int retval = 1;
																			if (s1 == null || s2 == null) {
																				if (s1 == null && s2 == null)		// both are null, same
																					retval = 0;
																				else if (s1 == null)				// that means s2 != null
																					retval = 1;							// we need the null sample at the end of the sorted list
																				else if (s2 == null)				// that means s1 != null
																					retval = -1;						// we need the null sample at the end of the sorted list
																			} else {
																				if (s2.rate == s1.rate)
																					retval = 0;
																				else if (s1.rate > s2.rate)
																					retval = -1;
																				else
																					retval = 1;
																			}
																			return retval;
																		}
																	};

	private final Handler				handler;
	private String						baseUrl;
	private String						logTag;
	private boolean						downlink;
	private int							threadCount					= 2;
	/**
	 * Bounded at 100; checkFinished uses offer, which drops a progress event when full, while the
	 * stop paths use put, which waits for room.
	 */
	private final ArrayBlockingQueue<Integer>	eventQueue;
	private long						baseline;
	private long						startTime;
	private long						startStamp;
	private long						firstTime;
	private int							previousBytes;
	private boolean						running;
	private int							remainingThreads;
	private int							targetBytes;
	private int							lastProgress;
	private int							recentRate;

	private ArrayList<String>			hostNames;
	private Set<InetAddress>			addresses;

	/**
	 * Arrays are sized by threads; mergedSamples is prefilled because mergeSamples overwrites its
	 * entries in place, while samples stays null until reportSample fills it.
	 */
	public SpeedCollector(Handler handler, int threads, ThroughputCalculationMethod method, boolean downlink) {
		this.handler = handler;
		this.method = method;
		threadCount = threads;
		this.downlink = downlink;
		logTag = downlink ? "RO.STCollectorDL" : "RO.STCollectorUL";
		sampleBuffers = new SampleBuffer[threadCount];
		tasks = new SpeedTestTask[threadCount];
		this.threads = new Thread[threadCount];
		errorCodes = new int[threadCount];
		errorMessages = new String[threadCount];
		sampleBytes = new long[150];
		sampleTimes = new long[150];
		samples = new Sample[150];
		mergedSamples = new Sample[150];
		for (int i = 0; i < mergedSamples.length; i++)
			mergedSamples[i] = new Sample();
		eventQueue = new ArrayBlockingQueue<Integer>(100);
		hostNames = new ArrayList<String>(threadCount);
		addresses = new HashSet<InetAddress>(threadCount);
	}

	/**
	 * Whole mebibytes, rounded down: 15,000,000 bytes gives 14.
	 */
	public int getTargetMb() {
		return targetBytes>>20;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public ArrayList<String> getHostNames() {
		return hostNames;
	}

	public Set<InetAddress> getAddresses() {
		return addresses;
	}

	public void startDownload(String baseUrl, int targetBytes) {
		startStamp = SystemInfo.getCurrentTimestamp();
		startTime = SystemInfo.getStatsCounterD();
		this.baseUrl = baseUrl;
		// reset must run before the poll thread starts and before tasks are built, since it clears
		// the queue and creates the buffers handed to each task.
		reset();
		startPollThread();

		this.targetBytes = targetBytes;
		for (int i = 0; i < threadCount; ++i) {
			tasks[i] = new DownloadMultiTask(this, sampleBuffers[i], baseUrl, hostNames, addresses);	
			threads[i] = new Thread(tasks[i]);
		}
		for (int i = 0; i < threadCount; ++i) {
			threads[i].start();
		}
	}

	public void startUpload(String baseUrl, int targetBytes) {
		Logger.log(logTag, "upload");
		startStamp = SystemInfo.getCurrentTimestamp();
		startTime = SystemInfo.getStatsCounterD();
		reset();
		startPollThread();

		this.targetBytes = targetBytes;
		// The stored base URL names a single script, while each worker below uploads to one of
		// four scripts chosen by index modulo 4, so a fifth worker reuses the first.
		this.baseUrl = baseUrl + "/testfolder/ds3jhgs7.php";
		for (int i = 0; i < threadCount; ++i) {
			String url = baseUrl + UPLOAD_PATHS[i % UPLOAD_PATHS.length];
			tasks[i] = new UploadMultiTask(this, sampleBuffers[i], url, hostNames, addresses);	
			threads[i] = new Thread(tasks[i]);
		}
		for (int i = 0; i < threadCount; ++i) {
			threads[i].start();
		}
	}

	/**
	 * Queues the stop; the poll thread then reports completion and interrupts the workers.
	 */
	public void requestStop() {
		try {
			eventQueue.put(STOP_SIGNAL);
		} catch (Exception e) {
		}
	}

	/**
	 * Interrupts every task and its thread and drops both references, so a later start builds
	 * fresh ones.
	 */
	private void cleanUp2() {
		Logger.d(logTag, "cleanUp()");
		for (int i = 0; i < threadCount; ++i) {
			if (tasks[i] != null) {
				Logger.d(logTag, "interrupt task " + i);
				tasks[i].interrupt();
				tasks[i] = null;
			}
			if (threads[i] != null) {
				try {
					Logger.d(logTag, "interrupt thread " + i);
					threads[i].interrupt();
					threads[i] = null;
				} catch (Exception exc) {
				}
			}
		}
	}

	/**
	 * Synchronized because workers call it from their own threads.
	 */
	synchronized void onTaskDone(int errorCode, String errorMessage) {
		// A positive code is written into every slot still at 0, so after the first failure all
		// slots hold it and later codes are not stored.
		if (errorCode > 0) {
			for (int counter = 0; counter < threadCount; counter++)
				if (errorCodes[counter] == 0) {
					errorCodes[counter] = errorCode;
					errorMessages[counter] = errorMessage;
				}
		}
		// The last worker to finish queues the stop.
		--remainingThreads;
		if (remainingThreads <= 0) {
			try {
				eventQueue.put(STOP_SIGNAL);
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Every count, cursor and error slot is cleared; mergedSamples is left as is because
	 * mergeSamples rewrites it from mergedCount 0.
	 */
	private void reset() {
		for (int i = 0; i < threadCount; ++i) {
			sampleBuffers[i] = new SampleBuffer(2048);
		}
		Arrays.fill(sampleTimes, 0);
		Arrays.fill(sampleBytes, 0);
		Arrays.fill(samples, null);
		Arrays.fill(errorCodes, 0);
		Arrays.fill(errorMessages, null);
		timeIndex = 0;
		sampleCount = 0;
		previousBytes = 0;
		remainingThreads = threadCount;
		lastProgress = 0;
		baseline = 0;
		firstTime = 0;
		eventQueue.clear();
	}

	/**
	 * Progress is the larger of time progress against 10000 and byte progress against targetBytes,
	 * capped at 100: elapsed 4000 gives 40 and 6 of 10 target MiB gives 60, so 60.
	 */
	private int progressOf(final int elapsed, final int totalBytes) {
		final int timePc = (int)(100 * (double)elapsed / 10000);
		final int bytePc = (int)(100 * (double)totalBytes / targetBytes);
		return Math.min(100, Math.min(100, Math.max(timePc, bytePc)));
	}
	  
	/**
	 * Finished once the span from the earliest chunk start to the latest chunk end reaches 10000,
	 * or the byte target is met; a progress event is queued only when progress rises.
	 */
	boolean checkFinished() {
		boolean res = false;
		int elapsed = getElapsed();
		int totalBytes = getTotalBytes();
		// determine current progress in percent
		int currentProgress = progressOf(elapsed, totalBytes);
		if(currentProgress > lastProgress) {
			lastProgress = currentProgress;
			try {
				eventQueue.offer(currentProgress);
			} catch (Exception exc) {
			}
		}
		res = (elapsed >= 10000) || (totalBytes >= targetBytes);
		return res;
	}
	
	public int getTotalBytes() {
		int totalBytes = 0;
		for (int counter = 0; counter < threadCount; counter++)
			totalBytes += sampleBuffers[counter].totalBytes;
		return totalBytes;
	}

	private int getElapsed() {
		return (int) (getLastTimestamp() - getFirstTimestamp());
	}

	/**
	 * The loop overwrites on each slot, so the result is the last slot's code, or 0 when it is not
	 * positive.
	 */
	public int getErrorCode() {
		int lastErrorCode = 0;
		for (int e : errorCodes)
			lastErrorCode = e > 0 ? e : 0;
		return lastErrorCode;
	}

	/**
	 * Returns the last non-null message, or an empty string when there is none.
	 */
	public String getErrorMessage() {
		String lastErrorMessage = null;
		for (String em : errorMessages)
			if (em != null)
				lastErrorMessage = em;
		return lastErrorMessage == null ? "" : lastErrorMessage;
	}

	/**
	 * Appends a time and counter snapshot, ignored once all 150 slots are used.
	 */
	void addSample(long time, long bytes) {
		if ( timeIndex >= 0 &&  timeIndex < sampleTimes.length) {
			sampleTimes[ timeIndex] = time;
			sampleBytes[ timeIndex] = bytes;
			 timeIndex++;
		}
	}

	/**
	 * Writes only into a slot whose byte value is still 0, and moves timeIndex past it so later
	 * appends do not overwrite it.
	 */
	void setSample(int idx, long time, long bytes) {
		if (idx >= 0 && idx < sampleBytes.length && sampleBytes[idx] == 0) {
			sampleTimes[idx] = time;
			sampleBytes[idx] = bytes;
			timeIndex = Math.max(timeIndex, idx + 1);
		}
	}

	/**
	 * Cached once positive; until any worker has recorded a chunk it returns 0 and keeps
	 * rescanning.
	 */
	private long getFirstTimestamp() {
		if (firstTime > 0)
			return firstTime;
		long first = 0;
		for (int counter = 0; counter < threadCount; counter++) {
			long taskFirstTime = sampleBuffers[counter].firstTime;
			if (taskFirstTime > 0 && (first == 0 || taskFirstTime < first))
				first = taskFirstTime;
		}
		firstTime = first;
		return firstTime;
	}

	private long getLastTimestamp() {
		long last = 0;
		for (int counter = 0; counter < threadCount; counter++) {
			long taskLastTime = sampleBuffers[counter].lastTime;
			if (taskLastTime > 0 && (last == 0 || taskLastTime > last))
				last = taskLastTime;
		}
		return last;
	}

	/**
	 * Cuts the next interval, starting at baseline, across all workers; returns null until at
	 * least one buffer has an unread chunk ending 100 or more after baseline.
	 */
	private Sample collectSample() {
		if (baseline == 0)
			baseline = getFirstTimestamp();
		long limit = 0;
		for (int counter = 0; counter < threadCount; counter++) {
			// limit becomes the latest of those first qualifying ends, e.g. ends of 1120 and 1150
			// after a baseline of 1000 give 1150 and a duration of 150.
			long time = findTimeAtOffset(sampleBuffers[counter], baseline, 100);
			if (limit == 0)
				limit = time;
			if (time > limit)
				limit = time;
		}
		if (limit <= 0)
			return null;
		
		int totalNumBytes = 0;
		for (int counter = 0; counter < threadCount; counter++) {
			SampleBuffer buf = sampleBuffers[counter];
			int n = buf.size;
			// Consumes every unread chunk ending by limit, so each chunk is counted in exactly one
			// sample.
			while (buf.readIndex < n && buf.ends[buf.readIndex] <= limit) {
				totalNumBytes += buf.bytes[buf.readIndex];
				++buf.readIndex;
			}
		}

		int actualSamplingTime = (int) (limit - baseline);
		Sample sample = new SpeedCollector.Sample();
		// Upload samples carry the byte total of the previous interval, so upload bytes lag one
		// interval behind their duration.
		if (downlink)
			sample.set(actualSamplingTime, totalNumBytes);
		else {
			sample.set(actualSamplingTime, previousBytes);
			previousBytes = totalNumBytes;
		}
		// baseline only moves forward when the interval had length, so a zero-length cut is
		// retried from the same point.
		if (actualSamplingTime > 0)
			baseline = limit;
		return sample;
	}

	public int getRate() {
		return selectRate(-1);
	}

	/**
	 * Picks the rate method given at construction; any method other than the two trimmed ones
	 * averages all samples.
	 */
	private int selectRate(int minDuration) {
		int rate = 0;
		switch (method) {
		case SKIP_BEST10_WORST40:
			rate = rateSkip10Worst40(minDuration);
			break;
		case SKIP_BEST10_WORST30:
			rate = rateSkip10Worst30(minDuration);
			break;
		default:
			rate = getRateAll();
			break;
		}
		return rate;
	}

	public int getRateAll() {
		return rateOfRange(samples, 0, sampleCount, -1);
	}

	public int getRateSkip10Worst40() {
		return rateSkip10Worst40(-1);
	}

	public int getRateSkip10Worst30() {
		return rateSkip10Worst30(-1);
	}

	private int rateSkip10Worst40(final int minDuration) {
		return trimmedRate(0.1, 0.4, minDuration);
	}

	private int rateSkip10Worst30(final int minDuration) {
		return trimmedRate(0.1, 0.3, minDuration);
	}

	/**
	 * Sums samples from start to end inclusive, with indices clamped and nulls skipped, over at
	 * least minDuration: three upload samples of 100 and 10000 bytes each give 30000*8/750 = 320
	 * instead of 800.
	 */
	private static int rateOfRange(Sample[] samples, int start, int end, final int minDuration) {
		start = Math.max(0, start);
		end = Math.min(samples.length - 1, end);
		int totalDuration = 0;
		int totalBytes = 0;
		for (int i = start; i <= end; i++) {
			Sample s = samples[i];
			if (s != null) {
				totalDuration += s.duration;
				totalBytes += s.bytes;
			}
		}
		int rate = 0;
		final int denominator = Math.max(totalDuration, minDuration);
		if (denominator > 0)
			rate = (int) (totalBytes * 8.0 / denominator);
		return rate;
	}

	/**
	 * With fewer than 10 merged intervals there is too little data to trim, so the plain average
	 * over all samples is used.
	 */
	private int trimmedRate(final double pcFirst, final double pcLast, final int minDuration) {
		final int totalDuration = mergeSamples();
		if (mergedCount < 10)
			return rateOfRange(samples, 0, sampleCount, minDuration);
		Sample[] sortedSamples = new Sample[mergedCount];
		System.arraycopy(mergedSamples, 0, sortedSamples, 0, mergedCount);
		Arrays.sort(sortedSamples, rateOrder);
		return trimmedRateOf(sortedSamples, totalDuration, pcFirst, pcLast);
	}

	/**
	 * Joins consecutive samples until they span at least 200 and carry bytes; the last sample
	 * always closes a group. Durations 120, 120, 90 and 150 become two groups of 240. Returns the
	 * summed duration of all samples.
	 */
	private int mergeSamples() {
		mergedCount = 0;
		int totalDuration = 0;
		int b = 0;
		int d = 0;
		for (int i = 0; i < sampleCount; i++) {
			Sample s = samples[i];
			totalDuration += s.duration;
			d += s.duration;
			b += s.bytes;
			boolean save = (d >= 200 && b > 0) || i == sampleCount - 1;
			if (save) {
				mergedSamples[mergedCount].set(d, b);
				mergedCount++;
				d = 0;
				b = 0;
			}
		}
		return totalDuration;
	}

	/**
	 * Over samples sorted fastest first, skips about pcFirst of the total duration, then averages
	 * about the next 1 - pcFirst - pcLast. With a total of 10000 and groups of 250 each, the
	 * worst-40 method skips 4 groups to reach 1000, then takes 20 groups to reach 5000.
	 */
	private static int trimmedRateOf(Sample[] samples, final int totalDuration, final double pcFirst,
			final double pcLast) {
		int rate = 0;
		final int skipTime = (int) (pcFirst * (float) totalDuration);
		final int takeTime = (int) ((1 - pcFirst - pcLast) * (float) totalDuration);
		int skippedTime = 0;
		boolean skip = skipTime > 0;
		int takenTime = 0;
		int takenBytes = 0;
		for (Sample s : samples) {
			if (skip) {
				skippedTime += s.duration;
				// The group that crosses skipTime is itself skipped, and the group that crosses
				// takeTime is still taken.
				if (skippedTime >= skipTime) {
					skip = false;
					continue;
				}
			} else {
				takenTime += s.duration;
				takenBytes += s.bytes;
				if (takenTime >= takeTime)
					break;
			}
		}
		if (takenTime > 0)
			rate = (int) (takenBytes * 8.0 / takenTime);
		return rate;
	}

	public int getRateFromTimes() {
		return rateWithTimes(samples, sampleBytes, 0, sampleCount);
	}

	/**
	 * Pairs sample i with the counter delta between snapshots i+4 and i+5, the layout writeReport
	 * uses, where snapshots 0 to 4 form four rows ahead of the samples.
	 */
	private static int rateWithTimes(Sample[] samples, long[] timeToBytes, int start, int end) {
		start = Math.max(0, start);
		end = Math.min(samples.length - 1, end);
		int totalDuration = 0;
		int totalBytes = 0;
		for (int i = start; i <= end; i++) {
			Sample s = samples[i];
			int idx = i + 5;
			if (s != null && idx > 0 && idx < timeToBytes.length) {
				totalDuration += s.duration;
				totalBytes += (int) (timeToBytes[idx] - timeToBytes[idx - 1]);
			}
		}
		int rate = 0;
		if (totalDuration > 0)
			rate = (int) (totalBytes * 8.0 / totalDuration);
		return rate;
	}

// Linear search for the first end time at least the given offset after baseline
	private static long findTimeAtOffset(SampleBuffer output, long baseline, int offset) {
		// Starts at readIndex, so chunks already consumed are ignored; 0 means none qualifies yet.
		int n = output.size;
		for (int i = output.readIndex; i < n; ++i) {
			int delta = (int) (output.ends[i] - baseline);
			if (delta >= offset)
				return output.ends[i];
		}
		return 0;
	}

	/**
	 * Posts code 103 or 203 if any error was recorded, otherwise 102 or 202, with the latest
	 * window rate, then stops the workers.
	 */
	private void reportDone() {
		Logger.d(logTag, "done()");
		final int msgCode;
		if (getErrorCode() > 0)
			msgCode = downlink ? 103 : 203;
		else
			msgCode = downlink ? 102 : 202;
		handler.obtainMessage(msgCode, recentRate).sendToTarget();
		cleanUp2();
	}

	/**
	 * Snapshots the system traffic counter next to each new sample, so sample i lines up with
	 * snapshot index i+5 when five snapshots were taken beforehand. Nothing is posted while
	 * collectSample returns null.
	 */
	private void reportSample(final int currentProgress) {
		final Sample sample = collectSample();
		if (sample != null) {
			if(timeIndex >= 0 && timeIndex < sampleTimes.length) {
				sampleTimes[timeIndex] = SystemInfo.getStatsCounterD();
				if (downlink)
					sampleBytes[timeIndex] = TrafficStats.getTotalRxBytes();
				else
					sampleBytes[timeIndex] = TrafficStats.getTotalTxBytes();
				++timeIndex;
			}
			if(sampleCount >= 0 && sampleCount < samples.length) {
				samples[sampleCount] = sample;
				++sampleCount;
			}
			final int minDuration = downlink ? 0 : 750;
			// Averages the last 15 samples; upload uses a floor of 750 so a short window does not
			// inflate the rate.
			recentRate = rateOfRange(samples, sampleCount - 3 * 5, sampleCount, minDuration);
			final int selectedRate = selectRate(minDuration);
			final int[] params = new int[] { currentProgress, recentRate, selectedRate };
			final int msgCode;
			if (downlink)
				msgCode = 101;
			else
				msgCode = 201;
			handler.obtainMessage(msgCode, params).sendToTarget();
		}
	}

	/**
	 * Polls once a second; a timeout checks completion and also forces a stop once 20000 has
	 * passed on the stats counter since start.
	 */
	private void pollLoop() {
		Thread current = Thread.currentThread();
		while (running && !current.isInterrupted()) {
			try {
				Integer nextEvent = eventQueue.poll(1000, TimeUnit.MILLISECONDS);
				if(nextEvent == null) {
					int elapsed = (int)(SystemInfo.getStatsCounterD() - startTime);
					if (checkFinished() || elapsed > 20000)
						nextEvent = STOP_SIGNAL;
				}
				if (!(STOP_SIGNAL.equals(nextEvent))) {
					if (nextEvent != null)
						reportSample(nextEvent);
				} else {
					reportDone();
					break;
				}
			} catch (Exception exc) {
			}
		}
		// Cleared on exit so a later start can launch a new poll thread.
		running = false;
	}

	/**
	 * running is set before the thread starts, so a second call meanwhile does not start another
	 * poll thread.
	 */
	private void startPollThread() {
		if (!running) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					pollLoop();
				}
			});
			running = true;
			th.start();
		}
	}

	/**
	 * Writes threadCount, span and total bytes, then per worker the first time, last time, chunk
	 * count, summed chunk time and bytes, joined by '#' and '|'.
	 */
	private void appendState(StringBuilder report) {
		report.append("mul{");
		report.append(threadCount);
		report.append("#");
		report.append(getElapsed());
		report.append("#");
		report.append(getTotalBytes());
		for (int i = 0; i < threadCount; i++) {
			report.append("|");
			report.append(sampleBuffers[i].firstTime);
			report.append("#");
			report.append(sampleBuffers[i].lastTime);
			report.append("#");
			report.append(sampleBuffers[i].size);
			report.append("#");
			report.append(sampleBuffers[i].totalTime);
			report.append("#");
			report.append(sampleBuffers[i].totalBytes);
		}
		report.append("}");
	}

	/**
	 * Emits the state string, the hex start stamp, and a four-column binary table encoded as
	 * Base64, one entry per row in each column.
	 */
	public void writeReport(final StringBuilder report) {
		appendState(report);
		int threadId = downlink ? 131072 : 1024;
		ByteArrayOutputStream baos1 = null;
		ByteArrayOutputStream baos2 = null;
		ByteArrayOutputStream baos3 = null;
		ByteArrayOutputStream baos4 = null;
		DataOutputStream dos1 = null;
		DataOutputStream dos2 = null;
		DataOutputStream dos3 = null;
		DataOutputStream dos4 = null;
		try {
			String tableName = downlink ? "TableDL" : "TableUL";
			int offset = downlink ? 0 : 2;
			int rows = sampleCount + 4 + offset;
			report.append("dt{");
			report.append(DateHelper.formatHexTime(startStamp));
			report.append("}");
			// Initial sizes assume 2 bytes per short and 4 per int for each row.
			baos1 = new ByteArrayOutputStream(rows * 2);
			baos2 = new ByteArrayOutputStream(rows * 4);
			baos3 = new ByteArrayOutputStream(rows * 4);
			baos4 = new ByteArrayOutputStream(rows * 4);
			dos1 = new DataOutputStream(baos1);
			dos2 = new DataOutputStream(baos2);
			dos3 = new DataOutputStream(baos3);
			dos4 = new DataOutputStream(baos4);

			// Four leading rows hold deltas between snapshots 0 to 4, with 0 in the buffer-bytes
			// column.
			for (int i = 1; i < 5; i++) {
				// writeShort keeps only the low 16 bits, so a delay above 65535 wraps.
				dos1.writeShort((int) (sampleTimes[i] - sampleTimes[i - 1]));
				dos2.writeInt(0);
				dos3.writeInt((int) (sampleBytes[i] - sampleBytes[i - 1]));
				dos4.writeInt(threadId);
			}

			// One row per sample; the counter column stays 0 when snapshot i+5 was never taken.
			for (int i = 0; i < sampleCount; i++) {
				final Sample sample = samples[i];
				dos1.writeShort(sample.duration);
				dos2.writeInt(sample.bytes);
				
				int idx = i+5;
				if(idx > 0 && idx < timeIndex) {
					dos3.writeInt((int)(sampleBytes[idx] - sampleBytes[idx - 1]));
				} else {
					dos3.writeInt(0);
				}
				
				dos4.writeInt(threadId);
			}
			
			// uplink adds two trailing rows after the samples
			if (!downlink) {
				// The last two snapshots are used only if they lie past the sample rows, and their
				// rows are marked -1 and -2 in the counter column.
				int idx = timeIndex - 2;
				if(idx > sampleCount + 4 && idx > 0) {
					dos1.writeShort((int)(sampleTimes[idx] - sampleTimes[idx-1]));
					dos2.writeInt((int) (sampleBytes[idx] - sampleBytes[idx - 1]));
					dos3.writeInt(-1);
					dos4.writeInt(threadId);
				} else {
					dos1.writeShort(0);
					dos2.writeInt(0);
					dos3.writeInt(-1);
					dos4.writeInt(threadId);
				}

				idx = timeIndex - 1;
				if(idx > sampleCount + 4 && idx > 0) {
					dos1.writeShort((int)(sampleTimes[idx] - sampleTimes[idx-1]));
					dos2.writeInt((int) (sampleBytes[idx] - sampleBytes[idx - 1]));
					dos3.writeInt(-2);
					dos4.writeInt(threadId);
				} else {
					dos1.writeShort(0);
					dos2.writeInt(0);
					dos3.writeInt(-2);
					dos4.writeInt(threadId);
				}
			}

			dos1.flush();
			dos2.flush();
			dos3.flush();
			dos4.flush();
			// Columns are flushed first so each ByteArrayOutputStream holds all rows before
			// encoding.
			DataTable table = new DataTable(tableName, sampleCount, 4, offset);
			table.addColumn("Delay", "ms", "ui16", Base64.encodeToString(baos1.toByteArray(), Base64.NO_WRAP));
			table.addColumn("BUF", "bytes", "i32", Base64.encodeToString(baos2.toByteArray(), Base64.NO_WRAP));
			table.addColumn("API", "bytes", "i32", Base64.encodeToString(baos3.toByteArray(), Base64.NO_WRAP));
			table.addColumn("BUF requested", "bytes", "i32", Base64.encodeToString(baos4.toByteArray(), Base64.NO_WRAP));
			table.appendTo(report);
		} catch (Exception e) {
			CoreMediator.reportException(e);
		} finally {
			DataCodec.closeQuietly(baos1);
			DataCodec.closeQuietly(baos2);
			DataCodec.closeQuietly(baos3);
			DataCodec.closeQuietly(baos4);
			DataCodec.closeQuietly(dos1);
			DataCodec.closeQuietly(dos2);
			DataCodec.closeQuietly(dos3);
			DataCodec.closeQuietly(dos4);
		}
	}

	public int getFixedWindow() {
		return 10;
	}

}
