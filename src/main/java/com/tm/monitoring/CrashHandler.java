/*
 * Turns an uncaught exception into a brace-delimited crash record, sends it through CoreMediator,
 * then hands the exception on to the handler it wraps. The exception name and message are
 * Base64-encoded. The stack trace is gzip-compressed and then Base64-encoded. Base64 output has no
 * braces, so these fields cannot break the delimiters.
 */
package com.tm.monitoring;

import android.util.Base64;

import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.DateHelper;
import com.tm.util.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The previously installed handler; it may be null, in which case nothing runs after
	 * reporting.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Returning here also skips the wrapped handler, because the return leaves the whole
			// method.
			if (ex == null) return;

			Class<? extends Throwable> erroCls = ex.getClass();
			String exceptionName = erroCls != null ? ex.getClass().getName() : null;
			exceptionName = exceptionName != null && exceptionName.length() > 0 ? Base64.encodeToString(exceptionName.getBytes(), Base64.NO_WRAP) : "";

			String message = ex.getMessage();
			message = message != null && message.length() > 0 ? Base64.encodeToString(message.getBytes(), Base64.NO_WRAP) : "";

			byte[] trace = null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			ex.printStackTrace(new PrintStream(stream, true));
			// An empty trace is left null and written as an empty field.
			if (stream.size() > 0) trace = DataCodec.gzipCompress(stream.toByteArray());

			String traceZipped = trace != null ? Base64.encodeToString(trace, Base64.NO_WRAP) : "";

			StringBuilder record = new StringBuilder();

			record.append("exuc").append("{");
			record.append("ver{1}");
			record.append("na{").append(CoreMediator.getAppName()).append("}");
			record.append("np{").append(CoreMediator.getProcessName()).append("}");
			record.append("mfv{").append(CoreMediator.getAppId()).append("}");
			record.append("mfvc{").append(CoreMediator.getAppVersionCode()).append("}");

			// Version and config fields are written only when a client config exists; vn is also
			// skipped when it is empty.
			CoreConfig config = CoreMediator.getClientConfig();
			if (config != null) {
				record.append("v{").append(config.getAppVersion()).append("}");
				record.append("vc{").append(CoreMediator.getVersionCode()).append("}");

				String vn = config.getAppName();
				if (vn != null && vn.length() > 0) {
					record.append("vn{").append(vn).append("}");
				}

				record.append("libv{").append(config.getBuildVersion()).append("}");
				record.append("libvc{").append(config.getVersionCode()).append("}");
				record.append("cfgid{").append(config.getConfigId()).append("}");
			}

			record.append("dt{").append(DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp())).append("}");

			record.append("ut{").append(SystemInfo.getStatsCounterD() / 1000L).append("}");
			record.append("wt{").append((SystemInfo.getStatsCounterC() / 1000L)).append("}");
			record.append("caut{").append((CoreMediator.getUptime())).append("}");

			record.append("name{").append(exceptionName).append("}");
			record.append("msg{").append(message).append("}");

			record.append("trace{").append(traceZipped).append("}");
			record.append("}");

			// The record body is packed under the tag "Exception_UC" before it is sent.
			byte[] rec = FileStore.packRecord("Exception_UC".getBytes(), record.toString().getBytes());
			CoreMediator.instance.sendCrashReport(rec);

		} catch (Exception e) {

		}

		// Runs even when building or sending the report failed, since the catch above swallows
		// that exception.
		if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
	}

}
