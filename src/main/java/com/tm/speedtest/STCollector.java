/*
 * Measures multi-stream download or upload throughput and reports progress to an Android Handler.
 * download() or upload() resets the shared state, starts one processing thread through restart(),
 * then starts two worker tasks, each filling its own STEntryList with timed byte chunks. The
 * processing thread in process() polls a queue that carries progress percentages from
 * isLimitReached() and the done signal from decrement() or cancel(). For each step it merges both
 * streams into windows of at least 100 ms, stores the window as an STValue, pairs it with a
 * TrafficStats snapshot and posts the live speed. done() posts the finish messages and interrupts
 * the workers, and appendSamples() serialises the collected samples into four Base64 columns.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.DataTable;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

		public final class STCollector
{
	// LIMITS - CONSTANTS (DURATION in milliseconds)
	private static final int MAX_ENTRY = 2048;
	/**
	 * Time cap in ms: calcStep maps it to 100 percent, isLimitReached stops at it, and process()
	 * forces a stop at MAX_DUR + 10000 ms of wall time.
	 */
	private static final int MAX_DUR = 10000; // 10sec
	/**
	 * Number of most recent STValue windows averaged into the live speed that next() posts.
	 */
	private static final int MAX_WINDOW = 15;

	// LIMITS
	private static final int MAX_STREAMS = 2;
	/**
	 * Lower bound on the summed window duration for live upload speed over WiFi, e.g. 3750 bytes
	 * in 300 ms is divided by 750 ms, giving 40 instead of 100.
	 */
	private static final int MIN_DUR = 750; // 0.75sec of fixed time

	// upload endpoints, one per stream
	private static final String URL_UL_01 = "/testfolder/ds3jhgs7_01.php";
	private static final String URL_UL_02 = "/testfolder/ds3jhgs7_02.php";

	/**
	 * Upload stream idx posts to the base url plus URL_URL_ALL[idx % 2], so each of the two
	 * streams has its own endpoint.
	 */
	private static final String[] URL_URL_ALL = { URL_UL_01, URL_UL_02 };

	// SIGNALS
	private static final Integer SIGNAL_DONE = -999;

	private String TAG;

	private final Handler handler;
	private final STEntryList[] lists;
	private final STTask[] tasks;
	private final Thread[] threads;

	/**
	 * Carries progress percentages (1..100) and SIGNAL_DONE to process(); isLimitReached uses
	 * offer, so a step is dropped when all 100 slots are full, while cancel and decrement use put
	 * and wait for space.
	 */
	private final ArrayBlockingQueue<Integer> queue;

	/**
	 * Next free slot in apiTimes/apiRxTxBytes; next() and both apiSamples overloads advance it.
	 */
	private int apiCount;
	int valueCount;
	/**
	 * Highest progress percentage published so far; it only rises between resets, so each
	 * percentage is queued at most once.
	 */
	private int step;
	/**
	 * Streams not yet reported through decrement(); SIGNAL_DONE is queued once it reaches zero.
	 */
	private int waitCount;

	/**
	 * elapsedRealtime at test start, used only for the hard stop in process().
	 */
	private long elapsedTs;
	/**
	 * Wall-clock start time, written as hex into the dt{} block of appendSamples.
	 */
	private long sampleTs;

	/**
	 * End timestamp of the last emitted window; zero until nextValue seeds it from beginTime().
	 */
	private long prevTs;
	/**
	 * Cached earliest first-chunk timestamp over both streams, so beginTime() scans only until
	 * data arrives.
	 */
	private long firstByteTs;

	private int[] errors;
	private String[] errorMsgs;

	private long[] apiRxTxBytes;
	private long[] apiTimes;
	private STValue[] values;

	private boolean wifi;

	private boolean running;
	private boolean isDownload;

	private int maxBytes;
	String strURL;

	public STCollector(final Handler h, final boolean isDownload)
	{
		this.handler = h;
		this.isDownload = isDownload;
		this.TAG = isDownload ? "RO.STCollectorDL" : "RO.STCollectorUL";

		this.lists = new STEntryList[MAX_STREAMS];
		this.tasks = new STTask[MAX_STREAMS];
		this.threads = new Thread[MAX_STREAMS];

		this.errors = new int[MAX_STREAMS];
		this.errorMsgs = new String[MAX_STREAMS];

		// MAX_ENTRY / 16 = 128 slots, which bounds both the TrafficStats snapshots and the stored
		// windows.
		this.apiRxTxBytes = new long[MAX_ENTRY / 16];
		this.apiTimes = new long[MAX_ENTRY / 16];
		this.values = new STValue[MAX_ENTRY / 16];

		this.queue = new ArrayBlockingQueue<Integer>(100);
	}

	/**
	 * reset() must run before restart() and before the tasks are built, because the tasks receive
	 * the freshly allocated lists[idx]; every thread is created before any starts.
	 */
	public void download(final String url, final int maxBytes)
	{
		this.sampleTs = System.currentTimeMillis();
		this.elapsedTs = SystemClock.elapsedRealtime();
		this.strURL = url;
		this.reset();
		this.restart();
		this.maxBytes = maxBytes;
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			tasks[idx] = new DLMultiTask(this, lists[idx], url);
			threads[idx] = new Thread(tasks[idx]);
		}
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			threads[idx].start();
		}
	}

	public void upload(String url, int _bytes)
	{
		LOG.dd(TAG, "upload");
		this.sampleTs = System.currentTimeMillis();
		this.elapsedTs = SystemClock.elapsedRealtime();
		// Recorded here so next() can apply the MIN_DUR floor to live upload speed on WiFi.
		this.wifi = ToolsApi.isCurrentConnectionWiFi();
		this.reset();
		this.restart();
		this.maxBytes = _bytes;
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			final String strURL = url + URL_URL_ALL[idx % 2];
			tasks[idx] = new ULMultiTask(this, lists[idx], strURL);
			threads[idx] = new Thread(tasks[idx]);
		}
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			threads[idx].start();
		}
	}

	/**
	 * Ends the test early: process() takes SIGNAL_DONE, calls done() and exits; a failed put is
	 * ignored.
	 */
	public void cancel()
	{
		try
		{
			queue.put(SIGNAL_DONE);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Called from done() on the processing thread; clearing the slots lets the next
	 * download()/upload() start from empty arrays.
	 */
	private void cleanUp()
	{
		LOG.ii(TAG, "cleanUp()");
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			if (tasks[idx] != null)
			{
				LOG.ii(TAG, "interrupt task " + idx);
				tasks[idx].interrupt();
				tasks[idx] = null;
			}
			if (threads[idx] != null)
			{
				try
				{
					LOG.ii(TAG, "interrupt thread " + idx);
					threads[idx].interrupt();
					threads[idx] = null;
				} catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Synchronized because the worker threads report here. A positive code fills every slot still
	 * zero, since the loop does not break, so the first error lands in all empty slots. A code of
	 * 0 only counts the stream as finished.
	 */
	public synchronized void decrement(final int errorCode, final String errorMsg)
	{
		if (errorCode > 0)
		{
			for (int idx = 0; idx < MAX_STREAMS; idx++)
			{
				if (errors[idx] == 0)
				{
					errors[idx] = errorCode;
					errorMsgs[idx] = errorMsg;
				}
			}
		}
		waitCount--;
		if (waitCount <= 0)
		{
			try
			{
				queue.put(SIGNAL_DONE);
			} catch (Exception ex)
			{
			}
		}
	}

	private void reset()
	{
		for (int idx = 0; idx < MAX_STREAMS; ++idx)
		{
			lists[idx] = new STEntryList(MAX_ENTRY);
		}
		Arrays.fill(apiTimes, 0);
		Arrays.fill(apiRxTxBytes, 0);
		Arrays.fill(values, null);
		Arrays.fill(errors, 0);
		Arrays.fill(errorMsgs, null);
		apiCount = 0;
		valueCount = 0;
		// Both streams must call decrement() before SIGNAL_DONE is queued.
		waitCount = MAX_STREAMS;
		step = 0;
		prevTs = 0;
		firstByteTs = 0;
		queue.clear();
	}

	/**
	 * Returns the percentage of whichever limit is nearer. Example: 2500 ms of 10000 gives 25, and
	 * 3,000,000 of 10,000,000 bytes gives 30, so 30 is returned; results above 100 are capped.
	 */
	private int calcStep(int elapsedTs, int totalBytes)
	{
		final int stepDur = (int) (elapsedTs * 100.0 / (double) MAX_DUR);
		final int stepBytes = (int) (totalBytes * 100.0 / (double) maxBytes);
		final int maxStep = Math.max(stepDur, stepBytes);
		return Math.min(100, Math.min(100, maxStep));
	}

	/**
	 * Besides answering whether either limit is hit, it queues the progress percentage whenever it
	 * has risen, which drives next() on the processing thread.
	 */
	public boolean isLimitReached()
	{
		final int elapsedTs = elapsedTime();
		final int totalBytes = totalBytes();
		final int currentStep = calcStep(elapsedTs, totalBytes);
		if (currentStep > step)
		{
			step = currentStep;
			try
			{
				queue.offer(step);
			} catch (Exception ex)
			{
			}
		}
		return ((elapsedTs >= MAX_DUR) || (totalBytes >= maxBytes));
	}

	public int totalBytes()
	{
		int amount = 0;
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			amount += lists[idx].totalBytes;
		}
		return amount;
	}

	/**
	 * Latest lastTs minus earliest firstTs over both streams, so the time before the first chunk
	 * is excluded; 0 while no data exists.
	 */
	public int elapsedTime()
	{
		return (int) (endTime() - beginTime());
	}

	/**
	 * The largest recorded code wins, and 0 means no error.
	 */
	public int error()
	{
		int code = 0;
		for (int val : errors)
		{
			code = Math.max(code, val);
		}
		return code;
	}

	/**
	 * Returns the message of the highest-index slot that has one, or an empty string.
	 */
	public String errorMsg()
	{
		String msg = null;
		for (String val : errorMsgs)
		{
			if (val != null)
				msg = val;
		}
		if (msg == null)
			msg = "";
		return msg;
	}

	public void apiSamples(long times, long bytes)
	{
		if (apiCount < 0 || apiCount >= apiTimes.length)
			return;

		apiTimes[apiCount] = times;
		apiRxTxBytes[apiCount] = bytes;
		apiCount++;
	}

	/**
	 * Writes only into a slot whose byte count is still zero, so the first value for an index is
	 * kept; apiCount grows to cover index + 1.
	 */
	public void apiSamples(int index, long times, long bytes)
	{
		if (index < 0 || index >= apiRxTxBytes.length)
			return;

		if (apiRxTxBytes[index] != 0)
			return;

		apiTimes[index] = times;
		apiRxTxBytes[index] = bytes;
		apiCount = Math.max(apiCount, index + 1);
	}

	/**
	 * Smallest positive firstTs of the two streams; it is cached once positive, so later streams
	 * with an earlier firstTs do not move it.
	 */
	private long beginTime()
	{
		if (firstByteTs > 0)
			return firstByteTs;

		long dur = 0;
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			final long currDur = lists[idx].firstTs;
			if (currDur > 0)
			{
				if (dur == 0)
				{
					dur = currDur;
				} else if (currDur < dur)
				{
					dur = currDur;
				}
			}
		}
		firstByteTs = dur;
		return dur;
	}

	/**
	 * Largest positive lastTs of the two streams, recomputed on every call because chunks keep
	 * arriving.
	 */
	private long endTime()
	{
		long dur = 0;
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			final long currDur = lists[idx].lastTs;
			if (currDur > 0)
			{
				if (dur == 0)
				{
					dur = currDur;
				} else if (currDur > dur)
				{
					dur = currDur;
				}
			}
		}
		return dur;
	}

	/**
	 * Builds one window from prevTs. For each stream it finds the first chunk end at least 100 ms
	 * past prevTs and takes the later of these, then consumes every chunk ending by that time
	 * through each list's iterator. The chunks' bytes go into the window, so chunks are never
	 * counted twice.
	 */
	private STValue nextValue()
	{
		if (prevTs == 0)
		{
			prevTs = beginTime();
		}

		long nextTs = 0;
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			final long lastTs = firstTs(lists[idx], prevTs, 100);
			if (nextTs == 0)
				nextTs = lastTs;
			if (lastTs > nextTs)
				nextTs = lastTs;
		}

		// Neither stream has a chunk ending 100 ms past prevTs yet, so no window is produced for
		// this step.
		if (nextTs <= 0)
			return null;

		int bytes = 0;
		for (int idx = 0; idx < MAX_STREAMS; idx++)
		{
			final STEntryList list = lists[idx];
			final int count = list.count;
			while (list.iterator < count)
			{
				if (list.ends[list.iterator] <= nextTs)
				{
					bytes += list.numOfBytes[list.iterator];
					list.iterator++;
				} else
				{
					break;
				}
			}
		}

		final int maxDur = (int) (nextTs - prevTs);
		final STValue result = new STValue();
		result.dur = maxDur;
		result.numOfBytes = bytes;

		if (maxDur > 0)
		{
			// Bits per millisecond equals kbit/s, e.g. 12,500 bytes over 100 ms gives 1000; prevTs
			// advances only for a positive duration.
			result.speed = (int) (8.0 * bytes / maxDur);
			prevTs = nextTs;
		}

		return result;
	}

	public int getAvgSpeed()
	{
		return getAvgSpeed(values, 0, valueCount);
	}

	/**
	 * Ascending by speed with null entries sorted to the end.
	 */
	private final Comparator<STValue> speedAscOrder = new Comparator<STValue>() {
		@Override
		public int compare(STValue lhs, STValue rhs)
		{
			return (lhs == null ? 1 : (rhs == null ? -1 : (lhs.speed - rhs.speed)));
		}
	};

	/**
	 * Averages the sorted windows from the median to the 90th percentile, both inclusive: with 20
	 * values it uses indices 10 through 18 of the slowest-first copy.
	 */
	public int getAvgSpeed50()
	{
		final int from = valueCount / 2;
		final int to = (int) (0.9 * valueCount);
		final STValue[] sortValues = new STValue[valueCount];
		System.arraycopy(values, 0, sortValues, 0, valueCount);
		Arrays.sort(sortValues, speedAscOrder);
		return getAvgSpeed(sortValues, from, to);
	}

	/**
	 * Averages total bits over total duration in the inclusive range, rather than the mean of
	 * per-window speeds; `to` is clamped to the last index and null slots are skipped, so passing
	 * valueCount is accepted.
	 */
	private static int getAvgSpeed(final STValue[] values, int from, int to)
	{
		int result = 0;

		from = Math.max(0, from);
		to = Math.min(values.length - 1, to);

		int dur = 0;
		int bytes = 0;
		for (int idx = from; idx <= to; idx++)
		{
			final STValue val = values[idx];
			if (val != null)
			{
				dur += val.dur;
				bytes += val.numOfBytes;
			}
		}

		if (dur > 0)
		{
			result = (int) (8.0 * bytes / dur);
		}

		return result;
	}

	/**
	 * Same as above, but the summed duration is raised to at least fixedDur before dividing.
	 */
	private static int getAvgSpeed(final STValue[] values, int from, int to, int fixedDur)
	{
		int result = 0;

		from = Math.max(0, from);
		to = Math.min(values.length - 1, to);

		int dur = 0;
		int bytes = 0;
		for (int idx = from; idx <= to; idx++)
		{
			final STValue val = values[idx];
			if (val != null)
			{
				dur += val.dur;
				bytes += val.numOfBytes;
			}
		}

		dur = Math.max(dur, fixedDur);

		if (dur > 0)
		{
			result = (int) (8.0 * bytes / dur);
		}

		return result;
	}

	public int getAvgSpeedAPI()
	{
		return getAvgSpeedAPI(values, apiRxTxBytes, 0, valueCount);
	}

	/**
	 * Pairs window idx with the TrafficStats delta ending at slot idx + 5, the same offset
	 * appendSamples uses, and divides the OS-counted bytes by the summed window durations.
	 */
	private static int getAvgSpeedAPI(final STValue[] values, long[] rxTxBytes, int from, int to)
	{
		int result = 0;

		from = Math.max(0, from);
		to = Math.min(values.length - 1, to);

		int dur = 0;
		int bytes = 0;
		for (int idx = from; idx <= to; idx++)
		{
			final STValue val = values[idx];
			final int apiIdx = idx + 5;
			if (val != null && apiIdx > 0 && apiIdx < rxTxBytes.length)
			{
				dur += val.dur;
				bytes += (rxTxBytes[apiIdx] - rxTxBytes[apiIdx - 1]);
			}
		}

		if (dur > 0)
		{
			result = (int) (8.0 * bytes / dur);
		}

		return result;
	}

	/**
	 * Scans only from the list's iterator, returning the first chunk end at least minDur ms after
	 * startTs, or 0 if none has arrived yet.
	 */
	private static long firstTs(final STEntryList list, final long startTs, final int minDur)
	{
		int idx;
		final int count = list.count;
		for (idx = list.iterator; idx < count; ++idx)
		{
			final int dur = (int) (list.ends[idx] - startTs);
			if (dur >= minDur)
			{
				return list.ends[idx];
			}
		}
		return 0;
	}

	/**
	 * Posts the FINISHED message before DONE, then interrupts the workers.
	 */
	void done()
	{
		LOG.ii(TAG, "done()");
		final int what = isDownload ? STConstants.DL_MULTI_FINISHED : STConstants.UL_MULTI_FINISHED;
		handler.sendEmptyMessage(what);
		handler.sendEmptyMessage(isDownload ? STConstants.DL_MULTI_DONE
				: STConstants.UL_MULTI_DONE);
		cleanUp();
	}

	/**
	 * Runs on the processing thread for each queued step. The TrafficStats snapshot is taken
	 * together with the window, so slot apiCount lines up with the window's index as the idx + 5
	 * pairing expects. The posted speed averages the last MAX_WINDOW windows.
	 */
	void next(final int _step)
	{
		final STValue value = nextValue();
		if (value != null)
		{
			if (apiCount >= 0 && apiCount < apiTimes.length)
			{
				apiTimes[apiCount] = SystemClock.elapsedRealtime();
				if (isDownload)
					apiRxTxBytes[apiCount] = TrafficStats.getTotalRxBytes();
				else
					apiRxTxBytes[apiCount] = TrafficStats.getTotalTxBytes();
				apiCount++;
			}

			if (valueCount >= 0 && valueCount < values.length)
			{
				values[valueCount] = value;
				valueCount++;
			}

			final int current;

			if (!isDownload && wifi)
			{
				current = getAvgSpeed(values, valueCount - MAX_WINDOW, valueCount, MIN_DUR);
			} else
			{
				current = getAvgSpeed(values, valueCount - MAX_WINDOW, valueCount);
			}

			final int[] obj;
			final int what;

			obj = new int[] { _step, current };
			what = isDownload ? STConstants.DL_MULTI_RECEIVED : STConstants.UL_MULTI_RECEIVED;
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}

	/**
	 * The loop waits up to 1 s for a step. On timeout it checks the limits itself, so the test
	 * ends even when nothing is queued, and exceptions are swallowed so the loop keeps running.
	 */
	void process()
	{
		final Thread thread = Thread.currentThread();
		while ((running) && (!thread.isInterrupted()))
		{
			try
			{
				Integer _step = queue.poll(1000, TimeUnit.MILLISECONDS);
				if (_step == null)
				{
					// hard stop after twice the regular test duration
					final int elapsed = (int) (SystemClock.elapsedRealtime() - elapsedTs);
					// Hard stop at 20000 ms of wall time, even if the limits are never reached.
					if (isLimitReached() || elapsed > MAX_DUR + 10000)
						_step = SIGNAL_DONE;
				}
				if (SIGNAL_DONE.equals(_step))
				{
					done();
					break;
				}
				if (_step != null)
				{
					next(_step);
				}
			} catch (Exception ex)
			{
			}
		}
		// Cleared on exit so the next restart() starts a fresh processing thread.
		running = false;
	}

	private void restart()
	{
		if (!running)
		{
			// Started only when no loop is running, so repeated tests reuse an active processing
			// thread instead of starting a second one.
			final Thread thread = new Thread(new Runnable() {
				public void run()
				{
					process();
				}
			});
			running = true;
			thread.start();
		}
	}

	private void appendExt(final StringBuilder dst)
	{
		// Layout: mul{streams#elapsed#bytes, then per stream
		// |firstTs#lastTs#count#totalDur#totalBytes}.
		dst.append("mul{").append(MAX_STREAMS).append("#").append(elapsedTime())
				.append("#")
				.append(totalBytes());
		for (int idx = 0; idx < MAX_STREAMS; ++idx)
		{
			dst.append("|").append(lists[idx].firstTs).append("#").append(lists[idx].lastTs)
					.append("#").append(lists[idx].count).append("#").append(lists[idx].totalDur)
					.append("#").append(lists[idx].totalBytes);
		}
		dst.append("}");
	}

	public void appendSamples(final StringBuilder dst)
	{
		appendExt(dst);
		try
		{
			// Constant requested-buffer value written into every row of the fourth column.
			final int bufferReq = isDownload ? 131072 : 1024;
			final String tableName = isDownload ? "TableDL" : "TableUL";
			// Used only to size the output buffers: four lead rows, one per window, and two tail
			// rows for upload.
			final int totalSamples = (valueCount + 4) + (isDownload ? 0 : 2);

			dst.append("dt{");
			dst.append(Tools.timeToHex(sampleTs));
			dst.append("}");

			final ByteArrayOutputStream aoDelay = new ByteArrayOutputStream(totalSamples * 2);
			final ByteArrayOutputStream aoBUF = new ByteArrayOutputStream(totalSamples * 4);
			final ByteArrayOutputStream aoAPI = new ByteArrayOutputStream(totalSamples * 4);
			final ByteArrayOutputStream aoBUFreq = new ByteArrayOutputStream(totalSamples * 4);

			final DataOutputStream daoDelay = new DataOutputStream(aoDelay);
			final DataOutputStream daoBUF = new DataOutputStream(aoBUF);
			final DataOutputStream daoAPI = new DataOutputStream(aoAPI);
			final DataOutputStream daoBUFreq = new DataOutputStream(aoBUFreq);

			// Four lead rows come from the deltas between API slots 0..4, with BUF fixed at 0.
			for (int idx = 1; idx < 5; ++idx)
			{
				int delay = (int) (apiTimes[idx] - apiTimes[idx - 1]);
				daoDelay.writeShort(delay);

				int buf = (int) (apiRxTxBytes[idx] - apiRxTxBytes[idx - 1]);
				daoBUF.writeInt(0);
				daoAPI.writeInt(buf);
				daoBUFreq.writeInt(bufferReq);
			}

			for (int idx = 0; idx < valueCount; ++idx)
			{
				final STValue value = values[idx];
				daoDelay.writeShort(value.dur);
				daoBUF.writeInt(value.numOfBytes);
				int apiIdx = idx + 5;
				int buf = 0;
				// A window whose paired snapshot slot has not been filled gets an API delta of 0.
				if (apiIdx > 0 && apiIdx < apiCount)
					buf = (int) (apiRxTxBytes[apiIdx] - apiRxTxBytes[apiIdx - 1]);
				daoAPI.writeInt(buf);
				daoBUFreq.writeInt(bufferReq);
			}

			// Upload adds two tail rows from the last two snapshots, marked -1 and -2 in the API
			// column. The real deltas are used only if those slots lie beyond the window-paired
			// ones, otherwise zeros are written.
			if (!isDownload)
			{
				int apiIdx;
				int delay;
				int buf;

				apiIdx = apiCount - 2;
				if (apiIdx > valueCount && apiIdx > 0)
				{
					delay = (int) (apiTimes[apiIdx] - apiTimes[apiIdx - 1]);
					daoDelay.writeShort(delay);

					buf = (int) (apiRxTxBytes[apiIdx] - apiRxTxBytes[apiIdx - 1]);
					daoBUF.writeInt(buf);
					daoAPI.writeInt(-1);
					daoBUFreq.writeInt(bufferReq);
				} else
				{
					daoDelay.writeShort(0);
					daoBUF.writeInt(0);
					daoAPI.writeInt(-1);
					daoBUFreq.writeInt(bufferReq);
				}

				apiIdx = apiCount - 1;
				if (apiIdx > valueCount && apiIdx > 0)
				{
					delay = (int) (apiTimes[apiIdx] - apiTimes[apiIdx - 1]);
					daoDelay.writeShort(delay);
					buf = (int) (apiRxTxBytes[apiIdx] - apiRxTxBytes[apiIdx - 1]);
					daoBUF.writeInt(buf);
					daoAPI.writeInt(-2);
					daoBUFreq.writeInt(bufferReq);
				} else
				{
					daoDelay.writeShort(0);
					daoBUF.writeInt(0);
					daoAPI.writeInt(-2);
					daoBUFreq.writeInt(bufferReq);
				}
			}

			daoDelay.flush();
			daoBUF.flush();
			daoAPI.flush();
			daoBUFreq.flush();

			// The row count passed is valueCount, although the columns also hold the lead and tail
			// rows.
			final DataTable myTable = new DataTable(tableName, valueCount, 0, 0);
			myTable.addColumn("Delay", "ms", "ui16",
					Base64.encodeToString(aoDelay.toByteArray(), Base64.NO_WRAP));
			myTable.addColumn("BUF", "bytes", "i32",
					Base64.encodeToString(aoBUF.toByteArray(), Base64.NO_WRAP));
			myTable.addColumn("API", "bytes", "i32",
					Base64.encodeToString(aoAPI.toByteArray(), Base64.NO_WRAP));
			myTable.addColumn("BUF requested", "bytes", "i32",
					Base64.encodeToString(aoBUFreq.toByteArray(), Base64.NO_WRAP));
			myTable.appendTo(dst);
		} catch (Exception ex)
		{
			TMCoreMediator.onException(ex);
		}
	}

	/**
	 * Per-stream chunk log in parallel arrays; the iterator marks how far nextValue() has consumed
	 * it.
	 */
	public class STEntryList
	{
		int size;
		int count;
		int totalDur;
		int totalBytes;
		long firstTs;
		long lastTs;

		long[] begins;
		long[] ends;
		int[] numOfBytes;

		// ITERATOR
		int iterator;

		public STEntryList(final int size)
		{
			this.size = size;
			begins = new long[this.size];
			ends = new long[this.size];
			numOfBytes = new int[this.size];
		}

		/**
		 * When full, all three arrays double. firstTs is set by the first add with a nonzero
		 * begin, and lastTs is always the most recent end, not the maximum.
		 */
		public void add(long _begin, long _end, int _bytes)
		{
			if (count >= size)
			{
				int newSize = size * 2;
				long tmpLong[] = begins;
				begins = new long[newSize];
				System.arraycopy(tmpLong, 0, begins, 0, tmpLong.length);

				tmpLong = ends;
				ends = new long[newSize];
				System.arraycopy(tmpLong, 0, ends, 0, tmpLong.length);

				int tmpInt[] = numOfBytes;
				numOfBytes = new int[newSize];
				System.arraycopy(tmpInt, 0, numOfBytes, 0, tmpInt.length);

				size = newSize;
			}
			begins[count] = _begin;
			ends[count] = _end;
			numOfBytes[count] = _bytes;
			totalBytes += _bytes;
			totalDur += (int) (_end - _begin);
			if (firstTs == 0)
			{
				firstTs = _begin;
			}
			lastTs = _end;

			++count;
		}
	}

	/**
	 * One merged window: duration in ms, bytes in it and speed in kbit/s.
	 */
	public class STValue
	{
		int dur;
		int numOfBytes;
		int speed;
	}
}
