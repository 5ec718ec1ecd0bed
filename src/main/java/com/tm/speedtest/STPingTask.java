package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs the system ping five times against a host. Posts 302 when the command runs, then 304 with
 * the STPingResult parsed from its output.
 */
public class STPingTask extends STTask {
	private final Handler handler;
	private final String host;
	private volatile Process process;

	public STPingTask(Handler handler, String host) {
		this.handler = handler;
		this.host = host;
	}

	@Override
	public void run() {
		int error = 0;
		String errorMsg = "";
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			process = Runtime.getRuntime().exec(new String[] {"ping", "-c", "5", host});
			handler.sendEmptyMessage(STConstants.PING_INIT);
			InputStream input = process.getInputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = input.read(buffer)) > -1) {
				output.write(buffer, 0, read);
			}
			process.waitFor();
		} catch (Exception e) {
			error = STConstants.ERROR_PING_FAILED;
			errorMsg = String.valueOf(e.getMessage());
		} finally {
			Process p = process;
			if (p != null) {
				try {
					p.getOutputStream().close();
					p.getInputStream().close();
					p.getErrorStream().close();
				} catch (Exception ignored) {
				}
				p.destroy();
			}
		}
		STPingResult result = STUtils.parseValues(output.toString(), host, error, errorMsg);
		handler.obtainMessage(STConstants.PING_FINISHED, result).sendToTarget();
	}

	@Override
	public void interrupt() {
		Process p = process;
		if (p != null) {
			p.destroy();
		}
	}
}
